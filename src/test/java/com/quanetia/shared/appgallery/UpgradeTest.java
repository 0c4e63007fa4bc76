/*
 * Drives the upgrade dialog, the account dialog and verifyAccountDetails against a local
 * AccountServer on port 80 over HTTP. Replies arrive on the server's threads, but the dialogs
 * advance only on the main looper, so runUntil polls by idling the looper with a 10-second limit,
 * and awaitDialog uses it to wait for the next real dialog. The listener records each report as
 * "sub verified username" in upgrades. @Before starts a fresh server and @After stops it, because
 * port 80 can be bound by only one server at a time.
 */
package com.quanetia.shared.appgallery;

import static com.quanetia.shared.appgallery.GalleryTest.nextStartedUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.quanetia.stubs.AccountServer;
import com.quanetia.trainchinese.appgallery.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The upgrade and account dialogs against the account-server stand-in, reached over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	private static final int LITE = TCAppGalleryActivity.VARIANT_LITE_GOOGLE_PLAY;
	private final Activity app = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> upgrades = new ArrayList<String>();
	private final TCAppGalleryActivity.SubscriberUpgradeListener listener =
			(sub, verified, username, password, expiration) -> upgrades.add(sub + " " + verified + " " + username);
	private AccountServer server;

	@Before
	public void startServer() throws Exception {
		// Paying and unreadable answers are set here, among the tests only.
		server = new AccountServer(80) {
			@Override
			protected String accountAnswer(String username) {
				return username.equals("paula") ? "PayingAccount\t1800000000"
						: username.equals("bob") ? "Fatal" : super.accountAnswer(username);
			}
		};
		server.addAccount("anna", "secret");
		server.addAccount("paula", "paid");
		server.addAccount("bob", "b");
	}

	@After
	public void stopServer() {
		// Frees port 80 for the next test's server.
		server.stop();
	}

	/** Runs the main looper, while the server answers on its own threads, until `done` holds. */
	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		// The looper is idled once before the first check, so work already posted runs, and again
		// after every 20 ms sleep, which gives replies from the server's threads time to be
		// posted.
		for (shadowOf(Looper.getMainLooper()).idle(); !done.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Waits for a dialog other than `previous` and the progress dialog to show. */
	private static AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
		runUntil(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// The progress dialog shows while a request is in flight, and `previous` is the dialog
			// just left, so neither counts; a dismissed dialog doesn't count either.
			return latest != null && latest != previous && !(latest instanceof ProgressDialog) && latest.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Opens the account dialog, fills it in, submits it and returns the dialog that shows the
	 * result.
	 */
	private AlertDialog submit(String username, String password) throws InterruptedException {
		TCAppGalleryActivity.openUpgradeWithAccount(app, LITE, listener);
		AlertDialog account = awaitDialog(null);
		((EditText) account.findViewById(R.id.editUsername)).setText(username);
		((EditText) account.findViewById(R.id.editPassword)).setText(password);
		account.findViewById(R.id.btnSubmit).performClick();
		return awaitDialog(account);
	}

	private static String message(AlertDialog alert) {
		return shadowOf(alert).getMessage().toString();
	}

	private int verify(String username, String password, Date[] expiration) throws InterruptedException {
		// -1 means no callback yet; the arrays let the lambda write its results, and the wait ends
		// once a code of 0 or more is stored.
		int[] status = {-1};
		TCAppGalleryActivity.verifyAccountDetails(app, LITE, username, password, 2000, (result, u, p, date) -> {
			status[0] = result;
			expiration[0] = date;
		});
		runUntil(() -> status[0] >= 0);
		return status[0];
	}

	@Test
	public void upgradeDialogShowsTheBlurbAndLeadsToStoreWebsiteOrAccount() throws Exception {
		TCAppGalleryActivity.openUpgrade(app, "com.quanetia.pinyintrainer", LITE,
				"Get <a href=\"http://x.example\">all</a>", "Subscriber?", TCAppGalleryActivity.SUB_UPGRADE_VERIFY, listener);
		AlertDialog upgrade = awaitDialog(null);
		TextView blurb = upgrade.findViewById(R.id.text_upgrade_blurb);
		// The anchor is rendered as its text, with one URLSpan over the 7 characters of "Get all".
		assertEquals("Get all", blurb.getText().toString());
		assertEquals(1, ((Spanned) blurb.getText()).getSpans(0, 7, URLSpan.class).length);
		ImageView store = upgrade.findViewById(R.id.image_upgrade_store);
		// The lite Google Play variant shows the Google Play badge.
		assertEquals(R.drawable.google_play, shadowOf(store.getDrawable()).getCreatedFromResId());
		upgrade.findViewById(R.id.button_upgrade_store).performClick();
		// The store button dismisses the dialog and opens the market page of the package passed
		// in, not of the caller.
		assertFalse(upgrade.isShowing());
		assertEquals("market://details?id=com.quanetia.pinyintrainer", nextStartedUri(app));

		TCAppGalleryActivity.openUpgrade(app, "p.q", LITE, "b", "Subscriber?", TCAppGalleryActivity.SUB_UPGRADE_WEBSITE, listener);
		// In website mode, the subscriber button opens the vendor site.
		awaitDialog(upgrade).findViewById(R.id.button_upgrade_sub).performClick();
		assertEquals("http://www.vendor.example", nextStartedUri(app));

		TCAppGalleryActivity.openUpgrade(app, "p.q", LITE, "b", "Subscriber?", TCAppGalleryActivity.SUB_UPGRADE_VERIFY, listener);
		upgrade = awaitDialog(upgrade);
		// In verify mode, the subscriber button opens the account dialog, recognised by its
		// username field.
		upgrade.findViewById(R.id.button_upgrade_sub).performClick();
		assertTrue(awaitDialog(upgrade).findViewById(R.id.editUsername) != null);
	}

	@Test
	public void freeAccountIsReportedToTheListenerWithoutRetry() throws Exception {
		AlertDialog result = submit("anna", "secret");
		assertEquals(app.getString(R.string.app_gallery_verify_succeeded_free), message(result));
		result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The free account is reported with verified false, and no further dialog follows once the
		// result is dismissed.
		assertEquals("[1 false anna]", upgrades.toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == result);
	}

	@Test
	public void unknownAccountIsReportedAndTheDialogOpensAgainFilledIn() throws Exception {
		AlertDialog result = submit("anna", "wrong");
		// A wrong password gets the same server answer as an unknown name.
		assertEquals(app.getString(R.string.app_gallery_verify_failed_user), message(result));
		result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AlertDialog retry = awaitDialog(result);
		// The failure is still reported to the listener before the dialog opens again with the
		// entered values.
		assertEquals("[1 false anna]", upgrades.toString());
		assertEquals("anna", ((EditText) retry.findViewById(R.id.editUsername)).getText().toString());
		assertEquals("wrong", ((EditText) retry.findViewById(R.id.editPassword)).getText().toString());
	}

	@Test
	public void accountDialogButtons() throws Exception {
		AlertDialog empty = submit("anna", "");
		// An empty password is refused before any request, so no progress dialog is ever shown.
		assertEquals(app.getString(R.string.app_gallery_verify_failed_empty), message(empty));
		assertFalse(ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));

		// Each button dismisses the dialog: Install opens the market page of the main app, Account
		// opens the vendor site and Cancel starts nothing. None of them calls the listener.
		for (int button : new int[] {R.id.btnInstall, R.id.btnAccount, R.id.btnCancel}) {
			TCAppGalleryActivity.openUpgradeWithAccount(app, LITE, listener);
			AlertDialog account = awaitDialog(empty);
			account.findViewById(button).performClick();
			assertFalse(account.isShowing());
			empty = account;
		}
		// the latest start comes first
		assertEquals("http://www.vendor.example", nextStartedUri(app));
		assertEquals("market://details?id=com.quanetia.trainchinese", nextStartedUri(app));
		assertTrue(upgrades.isEmpty());
	}

	@Test
	public void verifyAccountDetailsReadsEachServerAnswer() throws Exception {
		Date[] expiration = new Date[1];
		assertEquals(TCAppGalleryActivity.VERIFY_SUCCEEDED_PAYING_ACCOUNT, verify("paula", "paid", expiration));
		// The expiration is the answer's seconds × 1000: 1800000000 s gives 1800000000000 ms.
		assertEquals(new Date(1800000000000L), expiration[0]);
		assertEquals(TCAppGalleryActivity.VERIFY_FAILED_UNKNOWN_ACCOUNT, verify("nobody", "paid", expiration));
		// bob's unreadable answer counts as a server failure.
		assertEquals(TCAppGalleryActivity.VERIFY_FAILED_SERVER, verify("bob", "b", expiration));
		server.stop();
		// With the server stopped the connection fails, which gives the network failure code.
		assertEquals(TCAppGalleryActivity.VERIFY_FAILED_NETWORK, verify("anna", "secret", expiration));
	}
}
