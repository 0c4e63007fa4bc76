/*
 * Checks the full BlackBerry variant in a Spanish locale. getPackageCount lists a single app, and
 * Install on that one page opens the market link of the main package with no language suffix. The
 * main app keeps its unlocalized id even in a localized configuration.
 */
package com.quanetia.shared.appgallery;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.robolectric.Robolectric;

import com.quanetia.trainchinese.appgallery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A fresh process (surefire forks one per class): the lists are trimmed once per process. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class GalleryBlackBerryTest {
	@Test
	public void blackBerryDropsTheLiteAppsAndKeepsTheMainAppUnlocalized() {
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		// The BlackBerry variant drops the lite apps, which leaves 1 entry.
		assertEquals(1, TCAppGalleryActivity.getPackageCount(app, TCAppGalleryActivity.VARIANT_FULL_BLACKBERRY));

		TCAppGalleryActivity gallery = GalleryTest.startGallery(app, TCAppGalleryActivity.VARIANT_FULL_BLACKBERRY);
		gallery.findViewById(R.id.app_gallery_install).performClick();
		assertEquals("market://details?id=com.quanetia.trainchinese", GalleryTest.nextStartedUri(gallery));
	}
}
