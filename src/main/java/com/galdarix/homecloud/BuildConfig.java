package com.galdarix.homecloud;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
