/*
 * Exposes a hashed device identifier and a storage path to the app, and points the volume keys at
 * the music stream. onAppCreate should run first, because it fills two static caches that the
 * instance getters then read. The identifier tries ANDROID_ID, Build.SERIAL, the ro.serialno
 * property and finally build fields, dropping empty or rejected values at each step.
 */
package com.quanetia.quiztrainer.module;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class QuiznativeModule extends KrollModule {
	// Standard Debugging variables
	private static final String TAG = "QuiznativeModule";

	/**
	 * These are static so every module instance shares the values that onAppCreate sets; they stay
	 * null until then.
	 */
	private static String deviceIdentifier = null;
	private static String storageDirectory = null;

	public static void onAppCreate(TiApplication app) {
		Log.d(TAG, "inside onAppCreate");
		deviceIdentifier = deviceIdentifier(app);
		storageDirectory = getStorageDirectory(app);
	}

	/**
	 * If no activity is in front, this only logs an error and changes nothing.
	 */
	public void setStream() {
		TiApplication appContext = TiApplication.getInstance();
		Activity activity = appContext.getCurrentActivity();
		if (activity != null) {
			Log.v(TAG, "activity is not NULL, setting volume stream! ");
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		} else {
			Log.e(TAG, "ERROR.. activity is NULL ");
		}
	}

	/**
	 * Returns "unknown" while the cache is null, for example before onAppCreate runs.
	 */
	public String getDeviceId() {
		return (deviceIdentifier == null ? "unknown" : deviceIdentifier);
	}

	/**
	 * An unset or empty cache is filled with the root of shared external storage, not the app's
	 * own folder, and that value is kept.
	 */
	public String getStorageDirectory() {
		if (storageDirectory == null || storageDirectory.equals("")) {
			storageDirectory = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}
		
		return storageDirectory;
	}

	public static String getStorageDirectory(Context context) {
		File storageFolder;

		if (isExternalStorageWritable()) {
			storageFolder = context.getExternalFilesDir(null);
			
			if (!storageFolder.exists()) {
				storageFolder.mkdirs();
			}
		} else {
			storageFolder = context.getFilesDir();
		}

		return storageFolder.getAbsolutePath();
	}

	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}

		return false;
	}

	/**
	 * Once the identifier is cached, it is returned at once, so the lookup and hashing happen only
	 * on the first call.
	 */
	public static String deviceIdentifier(Context context) {
		String devIdentity = null;
		if (deviceIdentifier != null) {
			devIdentity = deviceIdentifier;
		} else {
			// using the ANDROID_ID as the first way to generate the key
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				deviceIdentifier = Settings.Secure
						.getString(context.getApplicationContext()
								.getContentResolver(), "android_id");
			// A fixed ANDROID_ID value or an empty one is discarded so that the next source is
			// tried.
			if ("9774d56d682e549c".equals(deviceIdentifier)
					|| "".equals(deviceIdentifier)) {
				deviceIdentifier = null;
			}

			// Any reflection failure here is swallowed and leaves the identifier null.
			if (deviceIdentifier == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				// seeing if we can get the serial number of the device
				try {
					Field field = Build.class.getDeclaredField("SERIAL");
					field.setAccessible(true);
					deviceIdentifier = field.get(Build.class).toString();
				} catch (Exception e) {
				}
			}

			if ("unknown".equals(deviceIdentifier) || "".equals(deviceIdentifier)) {
				deviceIdentifier = null;
			}

		 // Asks the SystemProperties class for ro.serialno. The default string comes back when the
		 // property is unset, and that or an empty result counts as no value.
		 if (deviceIdentifier == null ) {
		 try {
		 Class<?> systemPropertiesClass =
		 Class.forName("android.os.SystemProperties");
		 Method get = systemPropertiesClass.getMethod("get", String.class,
		 String.class);
		 String unknown = "00000000000";
		 deviceIdentifier = (String) get.invoke(systemPropertiesClass, "ro.serialno",
					unknown);
		 if (unknown.equals(deviceIdentifier) || "".equals(deviceIdentifier)) {
		 deviceIdentifier = null;
		 }
		 }  catch (Exception e) {}
		 }
		 
		// As a last resort, devices of the same model and build produce the same identifier here.
		if (deviceIdentifier == null) {
			deviceIdentifier = Build.BOARD +
					Build.BRAND +
					Build.ID +
					Build.MODEL +
					Build.TAGS +
					Build.USER +
					Build.PRODUCT +
					Build.TYPE;
		}

		// hash the collected identifier and keep its last 16 characters
		deviceIdentifier = com.quanetia.shared.utils.TCStringUtils
				.hashSingleStringForServer(deviceIdentifier);
		// Keeps the last 16 characters, and the index clamped at 0 keeps shorter hashes whole; a
		// 40-character hash keeps indices 24 to 39.
		deviceIdentifier = deviceIdentifier.substring(Math.max(deviceIdentifier.length() - 16,
						0), deviceIdentifier.length());
		devIdentity = deviceIdentifier;
		}
		return devIdentity;
	}
}
