package com.baidu.frontia;

import android.app.Application;

/**
 * Stand-in for the Baidu Frontia SDK's application class (a proprietary jar that no registry
 * serves). The app only extends it; it is a plain Application.
 */
public class FrontiaApplication extends Application {
}
