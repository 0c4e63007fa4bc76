/*
 * Tests TCAppGalleryActivity for the lite Google Play variant, called from a package the list
 * doesn't contain. The tests cover the counts and the seen-count bookkeeping, the start intent,
 * paging through the five pages, the Install and vk links, starting without a variant, and
 * openStore for each store. startGallery and nextStartedUri are package-level helpers that the
 * other gallery test classes also call.
 */
package com.quanetia.shared.appgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

import com.quanetia.trainchinese.appgallery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Google Play in English, called from a package that the gallery doesn't list. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	private final Activity app = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * openGallery only records an intent on the caller's shadow; building the activity from that
	 * intent delivers the variant extra to onCreate as a real start would.
	 */
	static TCAppGalleryActivity startGallery(Activity caller, int variant) {
		TCAppGalleryActivity.openGallery(caller, variant);
		Intent started = shadowOf(caller).getNextStartedActivity();
		return Robolectric.buildActivity(TCAppGalleryActivity.class, started).setup().get();
	}

	static String nextStartedUri(Activity activity) {
		// Each call takes one recorded start off the shadow, so two calls read two different
		// starts; a start with no data URI would make toString throw NullPointerException.
		return shadowOf(activity).getNextStartedActivity().getData().toString();
	}

	/** Presses Next and lets the pager's scroller run to the end, as frames would. */
	private static void next(TCAppGalleryActivity gallery) {
		gallery.findViewById(R.id.app_gallery_next).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		gallery.findViewById(R.id.app_gallery_pager).computeScroll();
	}

	@Test
	public void openGalleryRecordsSeenCountAndStartsTheScreenWithTheVariant() {
		int variant = TCAppGalleryActivity.VARIANT_LITE_GOOGLE_PLAY;
		// All 5 apps count as unseen before the gallery has ever been opened.
		assertEquals(5, TCAppGalleryActivity.getPackageCount(app, variant));
		assertEquals(5, TCAppGalleryActivity.getPackageUnseenCount(app, variant));

		TCAppGalleryActivity.openGallery(app, variant);

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(TCAppGalleryActivity.class.getName(), started.getComponent().getClassName());
		// The extra key is written out here, so it must match the key the activity reads.
		assertEquals(variant, started.getIntExtra("TCAppGalleryActivity.EXTRA_VARIANT", -1));
		// openGallery records the current count as seen, so the unseen count drops to 0.
		assertEquals(0, TCAppGalleryActivity.getPackageUnseenCount(app, variant));
		// -1 because the caller's package isn't in the list.
		assertEquals(-1, TCAppGalleryActivity.APP_ID);
	}

	@Test
	public void galleryScreenPagesAndInstallsTheCurrentApp() {
		TCAppGalleryActivity gallery = startGallery(app, TCAppGalleryActivity.VARIANT_LITE_GOOGLE_PLAY);
		TextView description = gallery.findViewById(R.id.app_gallery_description_text);
		assertEquals(app.getString(R.string.app_gallery_trainchinese), description.getText().toString());
		// Previous is disabled on the first page.
		assertFalse(gallery.findViewById(R.id.app_gallery_previous).isEnabled());

		next(gallery);
		assertTrue(gallery.findViewById(R.id.app_gallery_previous).isEnabled());
		gallery.findViewById(R.id.app_gallery_install).performClick();
		// The second page is the Chinese writer lite app.
		assertEquals("market://details?id=com.quanetia.chinesewriterlite", nextStartedUri(gallery));

		// 1 + 1 + 3 = 5 moves the pager to the last of the five pages, where Next is disabled and
		// the numbers app is described.
		for (int i = 0; i < 3; i++) {
			next(gallery);
		}
		assertFalse(gallery.findViewById(R.id.app_gallery_next).isEnabled());
		assertEquals(app.getString(R.string.app_gallery_numbers), description.getText().toString());

		gallery.findViewById(R.id.app_gallery_vk).performClick();
		assertEquals("http://www.vk.com/vendorapp", nextStartedUri(gallery));
	}

	@Test
	public void galleryRefusesToStartWithoutAVariant() {
		// Built without the variant extra, so onCreate must fail.
		assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(TCAppGalleryActivity.class).create());
	}

	@Test
	public void openStoreUsesTheVariantsStoreAndFallsBackToTheWebPage() {
		// Amazon and Samsung get their own store URIs, which start with no check.
		TCAppGalleryActivity.openStore(app, "p.q", TCAppGalleryActivity.VARIANT_FULL_AMAZON);
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=p.q", nextStartedUri(app));
		TCAppGalleryActivity.openStore(app, "p.q", TCAppGalleryActivity.VARIANT_LITE_SAMSUNG);
		assertEquals("samsungapps://ProductDetail/p.q", nextStartedUri(app));

		String web = "http://market.android.com/details?id=p.q";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// With checkActivities on, Robolectric throws ActivityNotFoundException for any intent
		// that no activity resolves. Only the web address has a registered browser, so the web
		// page is what starts for Google Play.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		TCAppGalleryActivity.openStore(app, "p.q", TCAppGalleryActivity.VARIANT_FULL_GOOGLE_PLAY);
		assertEquals(web, nextStartedUri(app));
	}
}
