package com.quanetia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import com.quanetia.quiztrainer.module.QuiznativeBootstrap;
import com.quanetia.quiztrainer.module.QuiznativeModule;
import com.quanetia.shared.appgallery.TCAppGalleryActivity;
import com.quanetia.stubs.AccountServer;
import com.quanetia.trainchinese.appgallery.R;

import java.time.Duration;

import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The project's start, run under Robolectric by the README's start command. It plays Titanium (the
 * host of the native module) and a trainer app (the caller of the gallery library) and prints what
 * each step returned. -Dvariant, -Duser and -Dpassword choose the variant and the account submitted
 * to the account-server stand-in, which holds the account demo / demo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TiApplication.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		// As Titanium: the app starts, the runtime loads the native module and creates it by id.
		TiApplication app = TiApplication.getInstance();
		QuiznativeModule.onAppCreate(app);
		KrollRuntime.loadExternalModule("quiznative", QuiznativeBootstrap.class.getName());
		QuiznativeModule module = (QuiznativeModule) KrollRuntime.createModule("com.quanetia.quiztrainer.module");
		Activity front = Robolectric.buildActivity(Activity.class).setup().get();
		System.out.println("device id: " + module.getDeviceId());
		System.out.println("storage folder: " + module.getStorageDirectory());
		module.setStream();
		System.out.println("volume control stream of the activity in front (3 = music): " + front.getVolumeControlStream());

		// As a trainer app: the gallery, then the upgrade and account dialogs.
		int variant = Integer.getInteger("variant", TCAppGalleryActivity.VARIANT_LITE_GOOGLE_PLAY);
		System.out.println("unseen apps: " + TCAppGalleryActivity.getPackageUnseenCount(front, variant));
		TCAppGalleryActivity.openGallery(front, variant);
		TCAppGalleryActivity gallery = Robolectric.buildActivity(TCAppGalleryActivity.class,
				shadowOf(front).getNextStartedActivity()).setup().get();
		gallery.findViewById(R.id.app_gallery_next).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		gallery.findViewById(R.id.app_gallery_pager).computeScroll();
		gallery.findViewById(R.id.app_gallery_install).performClick();
		System.out.println("Install opened: " + shadowOf(gallery).getNextStartedActivity().getData());

		AccountServer server = new AccountServer(80);
		server.addAccount("demo", "demo");
		TCAppGalleryActivity.openUpgrade(front, "com.quanetia.trainchinese", variant, "Get the <b>full</b> version",
				"I have an account", TCAppGalleryActivity.SUB_UPGRADE_VERIFY,
				(sub, verified, username, password, expiration) -> System.out.println("listener: verified " + verified));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_upgrade_sub).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog account = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) account.findViewById(R.id.editUsername)).setText(System.getProperty("user", "demo"));
		((EditText) account.findViewById(R.id.editPassword)).setText(System.getProperty("password", "demo"));
		account.findViewById(R.id.btnSubmit).performClick();
		AlertDialog result = account;
		for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline
				&& (result == account || result instanceof ProgressDialog); Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			result = ShadowAlertDialog.getLatestAlertDialog();
		}
		System.out.println("verification result: " + shadowOf(result).getMessage());
		result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}
}
