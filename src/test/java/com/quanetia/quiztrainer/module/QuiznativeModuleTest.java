/*
 * Tests QuiznativeModule under Robolectric, with TiApplication as the app: the device id built
 * from the Android id, the storage folder chosen by the external-storage state, loading through
 * KrollRuntime, and the volume stream set on the activity in front. The module keeps the device id
 * and the storage folder in static fields, so @Before clears both by reflection and every test
 * computes them afresh. expectedId gives the value that a usable Android id should produce.
 */
package com.quanetia.quiztrainer.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Environment;
import android.provider.Settings;

import com.quanetia.shared.utils.TCStringUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.titanium.TiApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TiApplication.class)
public class QuiznativeModuleTest {
	private final TiApplication app = TiApplication.getInstance();

	@Before
	public void emptyCaches() throws Exception {
		// Starts each test with writable external storage; the storage test unmounts it partway
		// through.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both fields are static caches, so without this a value from an earlier test would be
		// returned unchanged; field.set(null, …) works only because they are static.
		for (String name : new String[] { "deviceIdentifier", "storageDirectory" }) {
			Field field = QuiznativeModule.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/**
	 * Last 16 of the 40 hex characters of the SHA-1, so the substring starts at index 40 - 16 =
	 * 24.
	 */
	private static String expectedId(String androidId) {
		String hash = TCStringUtils.hashSingleStringForServer(androidId);
		return hash.substring(hash.length() - 16);
	}

	@Test
	public void onAppCreateFillsDeviceIdAndStorageFolder() {
		QuiznativeModule module = new QuiznativeModule();
		// A module made before onAppCreate still sees the new values afterwards, because it reads
		// the static fields rather than copying them.
		assertEquals("unknown", module.getDeviceId());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), module.getStorageDirectory());

		Settings.Secure.putString(app.getContentResolver(), "android_id", "3f2a9c1b7d4e6f80");
		QuiznativeModule.onAppCreate(app);

		assertEquals(expectedId("3f2a9c1b7d4e6f80"), module.getDeviceId());
		assertEquals(16, module.getDeviceId().length());
		assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), module.getStorageDirectory());
	}

	@Test
	public void fixedOrEmptyAndroidIdIsNotUsed() throws Exception {
		for (String rejected : new String[] { "9774d56d682e549c", "" }) {
			// @Before runs once per test, not once per loop pass, so the caches are cleared by
			// hand for each value.
			emptyCaches();
			Settings.Secure.putString(app.getContentResolver(), "android_id", rejected);
			String id = QuiznativeModule.deviceIdentifier(app);
			assertEquals(16, id.length());
			// The id is still 16 characters long but is not the hash of the rejected value, so
			// that value was replaced before hashing.
			assertNotEquals(expectedId(rejected), id);
		}
	}

	@Test
	public void runtimeLoadsLibraryAndCreatesModuleById() throws Exception {
		// Loads the native library and calls the bootstrap, which must call registerModule with
		// this id; otherwise createModule throws IllegalStateException.
		KrollRuntime.loadExternalModule("quiznative", QuiznativeBootstrap.class.getName());
		assertTrue(KrollRuntime.createModule("com.quanetia.quiztrainer.module") instanceof QuiznativeModule);
	}

	@Test
	public void storageFolderIsInternalWhenExternalIsNotWritable() {
		File external = new File(QuiznativeModule.getStorageDirectory(app));
		assertTrue(external.isDirectory());
		assertEquals(app.getExternalFilesDir(null), external);

		// Once external storage is unmounted, the module falls back to the internal files folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(app.getFilesDir().getAbsolutePath(), QuiznativeModule.getStorageDirectory(app));
	}

	@Test
	public void setStreamGivesTheActivityInFrontTheMusicStream() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		new QuiznativeModule().setStream();
		assertEquals(AudioManager.STREAM_MUSIC, controller.get().getVolumeControlStream());

		// Trace: setting up second makes it the current activity, and pausing it clears the
		// current activity. Pausing the first activity changes nothing, because it is no longer
		// current. setStream therefore finds no activity, logs an error and leaves the stream as
		// it was.
		Activity second = Robolectric.buildActivity(Activity.class).setup().pause().get();
		int before = second.getVolumeControlStream();
		controller.pause();
		new QuiznativeModule().setStream();
		assertEquals(before, second.getVolumeControlStream());
		assertTrue(ShadowLog.getLogsForTag("QuiznativeModule").stream().anyMatch(log -> log.type == android.util.Log.ERROR));
	}
}
