/*
 * Checks the full Amazon variant in a Russian locale, with a caller whose package name is the
 * pinyin trainer's. Counting drops the caller's own entry, leaving 4, and sets APP_ID to 13.
 * Install on the first page then opens the Amazon link for the main app with ".ru" appended.
 */
package com.quanetia.shared.appgallery;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContextWrapper;

import org.robolectric.Robolectric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A fresh process (surefire forks one per class): the lists are trimmed once per process. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class GalleryLocalizedCallerTest {
	@Test
	public void callerIsDroppedAndSetsTheAppIdAndTheMainAppIsLocalized() {
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		// Only getPackageName is overridden, so every other call still reaches the real activity.
		ContextWrapper pinyinTrainer = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.quanetia.pinyintrainer";
			}
		};
		assertEquals(4, TCAppGalleryActivity.getPackageCount(pinyinTrainer, TCAppGalleryActivity.VARIANT_FULL_AMAZON));
		// APP_ID is set as a side effect of getPackageCount seeing the caller's package in the
		// list.
		assertEquals(13, TCAppGalleryActivity.APP_ID);

		TCAppGalleryActivity gallery = GalleryTest.startGallery(app, TCAppGalleryActivity.VARIANT_FULL_AMAZON);
		gallery.findViewById(com.quanetia.trainchinese.appgallery.R.id.app_gallery_install).performClick();
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.quanetia.trainchinese.ru", GalleryTest.nextStartedUri(gallery));
	}
}
