package com.galdarix.homecloud.test;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Robolectric resolves a public directory type that starts with "/" (the app asks for
 * "/HomeCloud/downloads") to the filesystem root; Android puts it under external storage, as here.
 */
@Implements(Environment.class)
public class ShadowExternalStorage extends ShadowEnvironment {

	@Implementation
	protected static File getExternalStoragePublicDirectory(String type) {
		// File(parent, child) joins even a child that starts with "/", so this gives external
		// storage plus /HomeCloud/downloads.
		return new File(Environment.getExternalStorageDirectory(), type);
	}
}
