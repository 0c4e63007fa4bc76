/*
 * Shows a swipeable gallery of companion apps and provides static helpers that open a store page,
 * show an upgrade dialog and verify a user account against a server. The gallery, upgrade,
 * verification and count entry points first call removePackagesAndSetAppIDOnce. On its first
 * successful run it trims the shared static PACKAGES, PAGES, ICONS and DESCRIPTIONS arrays for the
 * variant and the running package, and sets APP_ID; after that it returns at once. The account
 * path runs from openUpgrade to openUpgradeWithAccount to verifyAccountDetails. That last step
 * fetches a server date, sends a hashed password, an encrypted username and a hashed device
 * identifier, and hands a VERIFY_ code to a listener on the UI thread. The activity binds the
 * trimmed arrays to a ViewPager whose pages and description fade as they scroll.
 */
package com.quanetia.shared.appgallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import com.quanetia.shared.utils.TCStringUtils;
import com.quanetia.trainchinese.appgallery.R;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TCAppGalleryActivity extends Activity {
	/**
	 * Intent extra that carries the variant into onCreate, which throws when it is absent.
	 */
	private static final String EXTRA_VARIANT = "TCAppGalleryActivity.EXTRA_VARIANT";
	
	/**
	 * Variant codes are compared only by value: openStore picks its URL scheme from them, the
	 * BlackBerry pair drops the lite apps, and four of them switch the main app to its localized
	 * package.
	 */
	public static final int VARIANT_FULL_BLACKBERRY = 117;
	public static final int VARIANT_FULL_GOOGLE_PLAY = 27;
	public static final int VARIANT_FULL_AMAZON = 57;
	public static final int VARIANT_FULL_SAMSUNG = 87;
	public static final int VARIANT_LITE_BLACKBERRY = 120;
	public static final int VARIANT_LITE_GOOGLE_PLAY = 30;
	public static final int VARIANT_LITE_AMAZON = 60;
	public static final int VARIANT_LITE_SAMSUNG = 90;
	
	/**
	 * Alpha endpoints used by the previous/next button fades.
	 */
	private static final float ALPHA_DISABLED = 0.5f;
	private static final float ALPHA_ENABLED = 1.0f;
	private static final int ANIMATION_DURATION = 300;
	/**
	 * Used both as the shrunken scale and as the alpha of pages that are not centred.
	 */
	private static final float RATIO_SCALE = 0.5f;
	
	public static final String APP_AUDIO_TRAINER = "com.quanetia.chineselistener";
	public static final String APP_AUDIO_TRAINER_LITE = "com.quanetia.chineselistenerlite";
	public static final String APP_CHINESE_WRITER = "com.quanetia.chinesewriter";
	public static final String APP_CHINESE_WRITER_LITE = "com.quanetia.chinesewriterlite";
	public static final String APP_NUMBER_TRAINER = "com.quanetia.numbertrainer";
	public static final String APP_NUMBER_TRAINER_LITE = "com.quanetia.numbertrainerlite";
	public static final String APP_PINYIN_TRAINER = "com.quanetia.pinyintrainer";
	public static final String APP_PINYIN_TRAINER_LITE = "com.quanetia.pinyintrainerlite";
	
	public static String APP_TRAINCHINESE = "com.quanetia.trainchinese";

	/**
	 * A value of -1 means setup has not completed; it doubles as the run-once flag. If the running
	 * package is not in PACKAGES_AND_APP_IDS, it stays -1 and setup runs again on the next call.
	 */
	static int APP_ID = -1;
	/**
	 * Index i here lines up with PAGES[i], ICONS[i] and DESCRIPTIONS[i]; removePackage deletes the
	 * same index from all four so they stay aligned, while modifyPackage only renames an entry.
	 */
	private static String[] PACKAGES = { APP_TRAINCHINESE, APP_CHINESE_WRITER_LITE, APP_AUDIO_TRAINER_LITE, APP_PINYIN_TRAINER_LITE, APP_NUMBER_TRAINER_LITE };
	/**
	 * Flat list of pairs: even indexes hold a package name and the following odd index holds its
	 * app id as a string; a full app and its lite form share one id.
	 */
	private static String[] PACKAGES_AND_APP_IDS = {	APP_TRAINCHINESE, "11",
														APP_TRAINCHINESE+".ru", "10",
														APP_TRAINCHINESE+".es", "12",
														APP_PINYIN_TRAINER, "13",
														APP_PINYIN_TRAINER_LITE, "13",
														APP_NUMBER_TRAINER, "14",
														APP_NUMBER_TRAINER_LITE, "14",
														APP_CHINESE_WRITER, "15",
														APP_CHINESE_WRITER_LITE, "15",
														APP_AUDIO_TRAINER, "17",
														APP_AUDIO_TRAINER_LITE, "17" };
	private static int[] PAGES = { R.drawable.app_gallery_trainchinese, R.drawable.app_gallery_writer, R.drawable.app_gallery_listener, R.drawable.app_gallery_pinyin, R.drawable.app_gallery_numbers };
	private static int[] ICONS = { R.drawable.app_gallery_trainchinese_icon, R.drawable.app_gallery_writer_icon, R.drawable.app_gallery_listener_icon, R.drawable.app_gallery_pinyin_icon, R.drawable.app_gallery_numbers_icon };
	private static int[] DESCRIPTIONS = { R.string.app_gallery_trainchinese, R.string.app_gallery_writer, R.string.app_gallery_listener, R.string.app_gallery_pinyin, R.string.app_gallery_numbers };

	private ViewPager pager;
	
	/**
	 * Cached page views indexed by position. They are sized when the activity is constructed,
	 * which can be before trimming, so they may be longer than PAGES; every access is bounded by
	 * PAGES.length.
	 */
	private final ImageView[] pageViews = new ImageView[PAGES.length];
	/**
	 * Last alpha the description was faded to, used as the start of the next fade.
	 */
	private float descriptionAlpha = 0;
	private float[] pageScales = new float[PAGES.length];
	private float[] pageAlphas = new float[PAGES.length];
	/**
	 * Stays -1 until onCreate reads the intent extra.
	 */
	private int variant = -1;

	public static void openStore(Context context, String packageName, int variant) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		switch (variant) {
		case VARIANT_FULL_AMAZON:
		case VARIANT_LITE_AMAZON:
			intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="+packageName));
			break;
			
		case VARIANT_FULL_SAMSUNG:
		case VARIANT_LITE_SAMSUNG:
			intent.setData(Uri.parse("samsungapps://ProductDetail/"+packageName));
			break;
			
		default:
			intent.setData(Uri.parse("market://details?id=" + packageName));
			break;
		}
		
		try {
			context.startActivity(intent);
		} catch(ActivityNotFoundException anfe) {
			// If the store app isn't available, just go to the web page
			context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://market.android.com/details?id=" + packageName)));
		}
	}
	
	/**
	 * Setup runs first so the log shows the real APP_ID. The seen count is then stored as the
	 * current package count, so getPackageUnseenCount returns 0 until the list grows.
	 */
	public static void openGallery(Context context, int variant) {
		removePackagesAndSetAppIDOnce(context, variant);
		Log.w("!!!", "OPENING GALLERY | APP ID: "+APP_ID+"; DEVICE: "+deviceIdentifier(context));
		setPackageSeenCount(context, variant);
		context.startActivity(new Intent(context, TCAppGalleryActivity.class).putExtra(TCAppGalleryActivity.EXTRA_VARIANT, variant));
	}
	
	/** Interested in verification and expiration result callback */
	public static interface VerificationListener {
		/**
		 * status is one of the VERIFY_ codes; the expiration is set only for a paying account.
		 */
		void onVerificationFinished(int status, String username, String password, Date expirationOrNull);
	}

	/**
	 * The date endpoint's reply must hold a tab, and its first tab-separated field becomes the
	 * date sent with the verification request.
	 */
	public static final String URL_VERIFY = "http://www.vendor.example/v1/synch/verifyUser.php";
	public static final String URL_SERVER_DATE = "http://www.vendor.example/v1/synch/search.php";
	
	// 
	// Result codes for account verification
	// 
	public static final int VERIFY_SUCCEEDED_PAYING_ACCOUNT = 0;	// successful verification of paying status.
	public static final int VERIFY_SUCCEEDED_FREE_ACCOUNT = 1;		// successful verification of free status
	public static final int VERIFY_FAILED_UNKNOWN_ACCOUNT = 2;		// account is simply unknown
	public static final int VERIFY_FAILED_NETWORK = 3;				// couldn't connect at all, or couldn't get server date
	public static final int VERIFY_FAILED_SERVER = 4;				// server returned a fatal or unknown error
	
	
	/** Types of sub upgrade offered by openUpgrade */
	public static final int SUB_UPGRADE_WEBSITE = 0;
	public static final int SUB_UPGRADE_VERIFY = 1;
	
	public static interface SubscriberUpgradeListener {
		/** Params: the sub upgrade value and account credentials the user entered */
		void onSubUpgraded(int subUpgrade, boolean verified, String username, String password, Date expiration);
	}
	
	/**
	 * Shows an upgrade dialog offering the store page of packageNameOfFullUpgrade and a second
	 * button. The second button either opens the website or starts account verification, which
	 * then reports through subUpgradeListener.
	 */
	public static void openUpgrade(
			final Context context,
			final String packageNameOfFullUpgrade,
			final int variant,
			
			final String blurbText,
			final String subText,
			final int subUpgradeType,
			final SubscriberUpgradeListener subUpgradeListener
	) {
		removePackagesAndSetAppIDOnce(context, variant);
		Log.w("!!!", "OPENING UPGRADE | APP ID: "+APP_ID+"; DEVICE: "+deviceIdentifier(context));
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the dialog supplies one when shown, so the view is wired up
        // in onShow.
        final View view = inflater.inflate(R.layout.app_gallery_upgrade_dialog, null);
        
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_gallery_upgrade_title);
		builder.setView(view);
        builder.setPositiveButton(R.string.app_gallery_upgrade_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		final AlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
		        // The parent exists only once the dialog is showing, which is why this runs in
		        // onShow rather than before show().
		        ViewGroup parent = (ViewGroup) view.getParent(); 
		        parent.setPadding(0, 0, 0, 0);
		        
		        // display the blurb text with links
		        TextView textView = (TextView) view.findViewById(R.id.text_upgrade_blurb);
		        // Html.fromHtml turns the blurb's markup into spans, and LinkMovementMethod makes
		        // its links respond to taps.
		        textView.setText(Html.fromHtml(blurbText));
		        textView.setMovementMethod(LinkMovementMethod.getInstance());
		        
		        // display the store icon
				switch (variant) {
				// Only the three lite variants get a store icon; any other variant keeps whatever
				// the layout defines.
				case VARIANT_LITE_GOOGLE_PLAY:
					((ImageView) view.findViewById(R.id.image_upgrade_store)).setImageResource(R.drawable.google_play);
					break;
					
				case VARIANT_LITE_AMAZON:
					((ImageView) view.findViewById(R.id.image_upgrade_store)).setImageResource(R.drawable.amazon);
					break;
					
				case VARIANT_LITE_SAMSUNG:
					((ImageView) view.findViewById(R.id.image_upgrade_store)).setImageResource(R.drawable.samsung);
					break;
				}
				view.findViewById(R.id.button_upgrade_store).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						// The dialog is dismissed first so it does not stay behind the store
						// screen.
						openStore(context, packageNameOfFullUpgrade, variant);
					}
				});

		        // populate and hook up the sub upgrade link
		        Button subButton = (Button) view.findViewById(R.id.button_upgrade_sub);
		        subButton.setText(subText);
		        subButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						// Only SUB_UPGRADE_WEBSITE opens the site; any other value, not just
						// SUB_UPGRADE_VERIFY, leads to the account dialog.
						if (subUpgradeType == SUB_UPGRADE_WEBSITE)
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example")));
						else
							openUpgradeWithAccount(context, variant, subUpgradeListener);
					}
				});
			}
		});
		
		alertDialog.show();
	}
	
	/**
	 * The bytes of this string become the AES key in encrypt; AES accepts keys of only 16, 24 or
	 * 32 bytes.
	 */
	private static final String AS_KEY = "AES_KEY_PLACEHOLDER_32_CHARS_XXX";
	
	/**
	 * Shows a progress dialog while the account is verified in the background.
	 * @param timeoutMillis - 0 or negative means no timeout/default, otherwise will be used as the connection timeout.
	 */
	public static final void verifyAccountDetails(final Context context, final int variant, final String username, final String password, final int timeoutMillis, final VerificationListener listener) {
		// The network work starts in the progress dialog's onShow, so it begins only once the
		// dialog is visible. The result returns through onPostExecute on the UI thread, which
		// dismisses the dialog and then calls the listener exactly once.
		removePackagesAndSetAppIDOnce(context, variant);
		
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.app_gallery_upgrade_connecting));
		progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
		        // Runs off the UI thread and yields a VERIFY_ code paired with an expiration date,
		        // which is null for every outcome except a paying account.
		        new AsyncTask<Void, Void, Pair<Integer, Date>>() {
					@Override
					protected Pair<Integer, Date> doInBackground(Void... params) {
				        HttpParams httpParameters = new BasicHttpParams();
				        // A timeout of 0 or less leaves the HTTP client's own defaults in place.
				        if (timeoutMillis > 0) {
				        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutMillis);
				        	HttpConnectionParams.setSoTimeout(httpParameters, timeoutMillis);
				        }
				    	HttpClient client = new DefaultHttpClient(httpParameters);
						
					    try {
					    	String response;
					    	
					    	// request the date from the server
					    	String dateStr = null;
					    	try {
						    	response = client.execute(new HttpGet(URL_SERVER_DATE), new BasicResponseHandler());
						    	// A reply such as "X\tY" gives the date "X"; a null or tab-less
						    	// reply is turned into an IOException so it is reported as a
						    	// network failure.
						    	if (response != null && response.indexOf("\t") != -1)
							    	dateStr = response.split("\t")[0];
						    	else
						    		throw new IOException();
					    	} catch (IOException e) {
					    		return new Pair<Integer, Date>(VERIFY_FAILED_NETWORK, null);
					    	}

					        // hash the parameters
					        String deviceId = deviceIdentifier(context);
					    	// The password is hashed together with the server's date rather than
					    	// sent as typed, and the same date goes out as the date parameter.
					    	String auth = TCStringUtils.hashTwoStringsForServer(password, dateStr);
					        // encrypt returns an empty string if encryption fails, and the request
					        // is still sent with that value.
					        String encUser = encrypt(username).trim();
					    	
					    	// build up URL to verify the user with the server
		    		        String URL = URL_VERIFY +
		    		        		"?tcAppId="+APP_ID +
		    		        		"&deviceId="+URLEncoder.encode(deviceId, "utf-8") +
		    		        		"&encUser="+URLEncoder.encode(encUser, "utf-8") +
		    		        		"&auth="+URLEncoder.encode(auth, "utf-8") +
		    		        		"&date="+URLEncoder.encode(dateStr, "utf-8");
		    		                		
							// The markers are checked in order, so a reply containing
							// UnknownAccount wins over the others. A paying reply carries the
							// expiration in seconds after its first tab; for example "86400"
							// becomes Date(86400000) in milliseconds.
							response = client.execute(new HttpGet(URL), new BasicResponseHandler());
							if (response == null)
								return new Pair<Integer, Date>(VERIFY_FAILED_NETWORK, null);
		    		        else if (response.contains("UnknownAccount"))
		    		        	return new Pair<Integer, Date>(VERIFY_FAILED_UNKNOWN_ACCOUNT, null);
		    		        else if (response.contains("PayingAccount") && response.indexOf('\t') > -1) {
								String stringExpiration = response.split("\t")[1];
		    		        	Date expiration = new Date(Long.parseLong(stringExpiration)*1000);
		    		        	return new Pair<Integer, Date>(VERIFY_SUCCEEDED_PAYING_ACCOUNT, expiration);
		    		        }
		    		        else if (response.contains("FreeAccount"))
		    		        	return new Pair<Integer, Date>(VERIFY_SUCCEEDED_FREE_ACCOUNT, null);
		    		        else
		    		        	return new Pair<Integer, Date>(VERIFY_FAILED_SERVER, null);
					    } catch (IOException e) {
					    	return new Pair<Integer, Date>(VERIFY_FAILED_NETWORK, null);
					    } finally {
					    	// Runs on every return path, including the early date failure, so
					    	// connections are always released.
					    	client.getConnectionManager().shutdown();
					    }
					}
		
					@Override
					protected void onPostExecute(Pair<Integer, Date> result) {
						// handle the result
						try { progressDialog.dismiss(); } catch (Exception e) { }
						listener.onVerificationFinished(result.first, username, password, result.second);
					}
		        }.execute();
			}
		});
		progressDialog.show();
	}
	
	/**
	 * Same dialog with empty username and password fields.
	 */
	public static void openUpgradeWithAccount(final Context context, final int variant, final SubscriberUpgradeListener subUpgradeListener) {
		openUpgradeWithAccount(context, variant, subUpgradeListener, null, null);
	}
	
	/**
	 * Shows a non-cancelable account form with four buttons that share one listener. A submit runs
	 * verifyAccountDetails and shows the result; unless the account is paying or free, it reopens
	 * this form filled with the entered credentials so the user can retry.
	 */
	public static void openUpgradeWithAccount(final Context context, final int variant, final SubscriberUpgradeListener subUpgradeListener, String preUsername, String prePassword) {
		
		removePackagesAndSetAppIDOnce(context, variant);
		
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Wrapping the form in a ScrollView lets it scroll when it is taller than the dialog.
		ScrollView sv = new ScrollView(context);
		final LinearLayout commonLayout = (LinearLayout) li.inflate(R.layout.app_gallery_account_dialog, null);
		sv.addView(commonLayout);
		
		// Pre-populate with args, if present.
		if (preUsername != null)
			((EditText) commonLayout.findViewById(R.id.editUsername)).setText(preUsername);
		if (prePassword != null)
			((EditText) commonLayout.findViewById(R.id.editPassword)).setText(prePassword);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(sv);
		// Back and outside taps do nothing, so the dialog closes only through its buttons.
		builder.setCancelable(false);
		
		final AlertDialog alertDialog = builder.create();
		// An "en" code keeps the base package; any other code is appended, so "ru" opens the base
		// package with ".ru" added.
		final String language = context.getString(R.string.app_gallery_language_code);
		
		// Dispatches on the clicked view's id; ids other than the four buttons do nothing.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				
				if (id == R.id.btnAccount) {
					// go to our website to create account 
					alertDialog.dismiss();
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example")));
					
				} else if (id == R.id.btnInstall) {
					// go to install the full app in the store
					alertDialog.dismiss();
					
		            // determine the store package ID
					String packageID = "com.quanetia.trainchinese";
					if (!language.equals("en")) 
						packageID = packageID+"."+language;

					openStore(context, packageID, variant);

				} else if (id == R.id.btnCancel) {
					// just go away
					alertDialog.dismiss();
					
				} else if (id == R.id.btnSubmit) {
					// attempt to contact server for authorization
					final String username = (v.getId()==R.id.btnSubmit) ? ((EditText) commonLayout.findViewById(R.id.editUsername)).getText().toString() : "";
					final String password = (v.getId()==R.id.btnSubmit) ? ((EditText) commonLayout.findViewById(R.id.editPassword)).getText().toString() : "";

					// The return comes before the dismiss, so the form stays open behind the alert
					// and keeps what was typed.
					if (username.length() == 0 || password.length() == 0) {
						upgradeAlert(context, R.string.app_gallery_verify_failed_empty, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						});
						return;
					}
					
					// Dismissed before verifying; a retry shows a fresh form built by a new call
					// rather than this one.
					alertDialog.dismiss();
					
		            // A timeout of 0 means the HTTP client's default timeouts.
		            verifyAccountDetails(context, variant, username, password, 0, new VerificationListener() {
						@Override
						public void onVerificationFinished(final int verificationResult, final String username, final String password, final Date expirationOrNull) {
							// Show the result in an alert with a Close button
							int upgradeAlertMessage = R.string.app_gallery_verify_failed_network;
							switch(verificationResult) {
							case VERIFY_SUCCEEDED_PAYING_ACCOUNT: upgradeAlertMessage = R.string.app_gallery_verify_succeeded_paid; break;
							case VERIFY_SUCCEEDED_FREE_ACCOUNT: upgradeAlertMessage = R.string.app_gallery_verify_succeeded_free; break;
							case VERIFY_FAILED_UNKNOWN_ACCOUNT: upgradeAlertMessage = R.string.app_gallery_verify_failed_user; break;
							case VERIFY_FAILED_SERVER: upgradeAlertMessage = R.string.app_gallery_verify_failed_server; break;
							// default falls into the network case, so any unrecognised code shows
							// the network failure message.
							default:
							case VERIFY_FAILED_NETWORK: upgradeAlertMessage = R.string.app_gallery_verify_failed_network; break;
							}
							
							upgradeAlert(context, upgradeAlertMessage, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The listener runs only when the result alert's button is
									// pressed. Paying accounts report verified=true. All other
									// results report false, and every result except a free account
									// then reopens the form with the same credentials.
									if (verificationResult == VERIFY_SUCCEEDED_PAYING_ACCOUNT)
										subUpgradeListener.onSubUpgraded(SUB_UPGRADE_VERIFY, true, username, password, expirationOrNull);
									else {
										subUpgradeListener.onSubUpgraded(SUB_UPGRADE_VERIFY, false, username, password, expirationOrNull);
										if (verificationResult != VERIFY_SUCCEEDED_FREE_ACCOUNT) {
											openUpgradeWithAccount(context, variant, subUpgradeListener, username, password); // Let user retry entering.								
										}
									}
								}
							});
						}
					});
				}
			}
		};
				
		Button btnAccount = (Button) commonLayout.findViewById(R.id.btnAccount);
		btnAccount.setOnClickListener(listener);
		Button btnInstall = (Button) commonLayout.findViewById(R.id.btnInstall);
		btnInstall.setOnClickListener(listener);
		Button btnSubmit = (Button) commonLayout.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(listener);
		Button btnCancel = (Button) commonLayout.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(listener);
		
		alertDialog.show();
	}
	
	/**
	 * A non-cancelable alert whose single neutral button both closes it and runs listener, so the
	 * listener fires exactly when the alert is closed.
	 */
	static final void upgradeAlert(Context context, int stringIDText, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
			.setTitle(R.string.app_gallery_upgrade_title)
			.setMessage(stringIDText)
			.setCancelable(false) 
			.setNeutralButton(context.getString(R.string.app_gallery_upgrade_close), listener)
			.create().show();
	}
	
	/**
	 * Once computed, the identifier is cached for the life of the process; the method is
	 * synchronized so only one thread computes it.
	 */
	private static String deviceIdentifier;
	/**
	 * Tries the Android ID, then Build.SERIAL, then the ro.serialno system property, and finally a
	 * concatenation of Build fields. Empty values and the listed placeholder values are rejected
	 * along the way. The chosen string is hashed, and the last 16 characters of the hash are kept.
	 */
	public static final synchronized String deviceIdentifier(Context context) {
		if (deviceIdentifier != null)
			return deviceIdentifier;
				
		// attempt to get the Android ID
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			deviceIdentifier = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// ignore the known shared Android ID and empty values
		if ("9774d56d682e549c".equals(deviceIdentifier) || "".equals(deviceIdentifier))
			deviceIdentifier = null;
		
		// Build.SERIAL is read through reflection; a missing field or a null value throws, the
		// exception is swallowed, and the identifier stays null.
		if (deviceIdentifier == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				Field field = Build.class.getDeclaredField("SERIAL");
				field.setAccessible(true);
		        deviceIdentifier = field.get(Build.class).toString();
			} catch (Exception e) { }
		}
		
		if ("unknown".equals(deviceIdentifier) || "".equals(deviceIdentifier))
			deviceIdentifier = null;
		
		// SystemProperties.get(key, default) is reached through reflection and returns the given
		// default when the property is unset, which is why that default is checked right after.
		if (deviceIdentifier == null) {
			try {
				// try to get it via the serial number system property
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);
				String unknown = "00000000000";
				deviceIdentifier = (String) (get.invoke(c, "ro.serialno", unknown));
				if (unknown.equals(deviceIdentifier) || "".equals(deviceIdentifier))
					deviceIdentifier = null;
			} catch (Exception e) {
			}
		}
		
		// This last fallback always yields a non-null string, so the hash below always receives
		// input.
		if (deviceIdentifier == null) {
			// if all options failed, just construct an id from some device features
			deviceIdentifier = Build.BOARD + Build.BRAND + Build.ID + Build.MODEL + Build.TAGS + Build.USER + Build.PRODUCT + Build.TYPE;
		}
		
		// hash the device ID string
		deviceIdentifier = TCStringUtils.hashSingleStringForServer(deviceIdentifier);

		// keep only the last 16 characters
		deviceIdentifier = deviceIdentifier.substring(Math.max(deviceIdentifier.length() - 16, 0), deviceIdentifier.length());

		// A 40-character hash, for example, keeps characters 24 to 39; a hash shorter than 16
		// characters is kept whole because of the Math.max.
		return deviceIdentifier;
	}

	/**
	 * Created once and reused by every encrypt call; each doFinal returns it to its initialized
	 * state with the same key and IV.
	 */
	private static Cipher asCipher = null;
	
	public static String encrypt(String unencryptedString) {
		// If creating or initializing the cipher throws, the trace is printed and the doFinal
		// below fails, so encrypt returns "".
		if (asCipher == null) {
			try {
				//Initialization vector 
				byte[] iv = new byte[16]; 
				IvParameterSpec ivspec = new IvParameterSpec(iv);
	            SecretKeySpec skeySpec = new SecretKeySpec(AS_KEY.getBytes(), "AES");
				asCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				asCipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivspec);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String encryptedVal = "";
		try {
			// UTF-8 bytes are padded to whole 16-byte blocks and then base64 encoded; a 5-byte
			// username gives one block, which becomes 24 characters ending in "==".
			encryptedVal = new String(base64(asCipher.doFinal(unencryptedString.getBytes("UTF-8"))));
		} catch (Exception e) { }

		return encryptedVal;
	}
	
	/**
	 * Renames the first matching entry in place; nothing happens if preModified is absent, and the
	 * parallel arrays are left as they are.
	 */
	private static void modifyPackage(String preModified, String postModified) {
		int packageIndex = -1;
		for (int i=0; i < PACKAGES.length; i++) {
			if (preModified.equals(PACKAGES[i])) {
				packageIndex = i;
				break;
			}
		}
		
		if (packageIndex > -1)
			PACKAGES[packageIndex] = postModified;
	}
	
	/**
	 * Deletes the matching index from PACKAGES and from the three parallel arrays together, so an
	 * index still picks the same app, icon and description in each.
	 */
	private static int removePackage(String packageToRemove) {
		for (int i=0; i < PACKAGES.length; i++) {
			if (packageToRemove.equals(PACKAGES[i])) {
				// remove that index from the package list...
				PACKAGES = (String[])remove(PACKAGES, i);
				// ...and from the arrays that run parallel to it
				PAGES = (int[])remove(PAGES, i);
				ICONS = (int[])remove(ICONS, i);
				DESCRIPTIONS = (int[])remove(DESCRIPTIONS, i);
			}
		}
		
		return -1;
	}
    
	/**
	 * Removes element from existing array
	 * @param array Non-null
	 * @param elemIdx Index of element to remove
	 * @return a new array without that element, or the same array if the index is out of range
	 */
	static private Object remove(Object array, int elemIdx) {
		// Array.newInstance keeps the component type, so an int[] stays int[] and the casts in
		// removePackage hold. Removing index 2 of 5 copies elements 0–1, then 3–4 into slots 2–3.
		int size = Array.getLength(array);
				
		if (elemIdx >= 0 && elemIdx < size) {
			Object newArray = Array.newInstance(array.getClass().getComponentType(), size - 1);
			System.arraycopy(array, 0, newArray, 0, elemIdx);
			// When the last element is removed there is nothing after it to copy.
			if (elemIdx < size - 1)
				System.arraycopy(array, elemIdx + 1, newArray, elemIdx, size - elemIdx - 1);
			return newArray;
		} else {
			return array;
		}
	}
	
	/**
	 * The count is taken after setup, so it excludes the running app and, for the BlackBerry
	 * variants, the lite apps.
	 */
	public static int getPackageCount(Context context, int variant) {
		removePackagesAndSetAppIDOnce(context, variant);
		return PACKAGES.length;
	}
	
	/**
	 * Before the gallery has ever been opened the stored seen count is 0, so every package counts
	 * as unseen; the result is floored at 0 if the list has shrunk since.
	 */
	public static int getPackageUnseenCount(Context context, int variant) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int seenCount = prefs.getInt(PREF_PACKAGE_SEEN_COUNT, 0);
		return Math.max(getPackageCount(context, variant)-seenCount, 0);
	}
	
	private static final String PREF_PACKAGE_SEEN_COUNT = "PREF_PACKAGE_SEEN_COUNT";
	/**
	 * commit writes synchronously, so the new count is stored before the gallery activity starts.
	 */
	private static int setPackageSeenCount(Context context, int variant) {
		// get prefs
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		int packageCount = getPackageCount(context, variant);
		editor.putInt(PREF_PACKAGE_SEEN_COUNT, packageCount);
        editor.commit();

        return packageCount;
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot trim the shared arrays twice.
	 */
	private static synchronized void removePackagesAndSetAppIDOnce(Context context, int variant) {
		if (APP_ID != -1)
			return;
		
		String language = context.getString(R.string.app_gallery_language_code);
		
		// BlackBerry variants don't list the lite apps
		if (variant == VARIANT_LITE_BLACKBERRY || variant == VARIANT_FULL_BLACKBERRY) {
			removePackage(APP_CHINESE_WRITER_LITE);
			removePackage(APP_AUDIO_TRAINER_LITE);
			removePackage(APP_PINYIN_TRAINER_LITE);
			removePackage(APP_NUMBER_TRAINER_LITE);
		}
		
		String packageName = context.getPackageName();

		// Only these four variants, and only the "ru" and "es" language codes, switch the main
		// entry to its localized package. This happens before the self-removal below, so a
		// localized app finds and removes its own renamed entry.
		if (variant == VARIANT_FULL_AMAZON || variant == VARIANT_FULL_GOOGLE_PLAY || variant == VARIANT_LITE_AMAZON || variant == VARIANT_LITE_GOOGLE_PLAY) {
			// use the localized package of the main app
			if (language.equals("ru")) 
				modifyPackage(APP_TRAINCHINESE, APP_TRAINCHINESE+".ru");
			else if (language.equals("es"))
				modifyPackage(APP_TRAINCHINESE, APP_TRAINCHINESE+".es");
		}
		
		// Steps two at a time through the pairs; the first package that matches sets APP_ID.
		for (int i=0; i < PACKAGES_AND_APP_IDS.length; i += 2) {
			if (packageName.equals(PACKAGES_AND_APP_IDS[i])) {
				APP_ID = Integer.parseInt(PACKAGES_AND_APP_IDS[i+1]);
				break;
			}
		}
		
		// remove the package we're in (and its lite and localized forms), so this app isn't listed
		removePackage(packageName);
		// A full app also hides its lite form; for example, a package "p" removes "plite" too.
		removePackage(packageName+"lite");
		// A localized package such as "p.ru" also removes the base "p" by dropping its last three
		// characters.
		if (packageName.endsWith(".es") || packageName.endsWith(".ru"))
			removePackage(packageName.substring(0, packageName.length()-3));
	}
	
	/**
	 * Reads the variant, runs setup so PAGES has its final length before the adapter reports it,
	 * then wires the pager, buttons, fades and the fixed-speed scroller.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null)
			variant = intent.getIntExtra(EXTRA_VARIANT, -1);
		
		// A variant of -1 also covers a null intent or a missing extra.
		if (variant == -1)
			throw new RuntimeException("Can't initialize gallery activity without a variant. Call TCAppGallery.openGallery instead.");
		
		removePackagesAndSetAppIDOnce(this, variant);
		
		setContentView(R.layout.app_gallery_activity);
		
		// Every page starts at half scale and alpha; instantiateItem raises page 0 to full.
		for (int i=0; i < PAGES.length; i++) {
			pageScales[i] = RATIO_SCALE;
			pageAlphas[i] = RATIO_SCALE;
		}

		pager = (ViewPager)findViewById(R.id.app_gallery_pager);
		// Keeps two pages on each side attached to the pager.
		pager.setOffscreenPageLimit(2);
		
		// manage button disabled state
		final View previousButton = findViewById(R.id.app_gallery_previous);
		final View nextButton = findViewById(R.id.app_gallery_next);
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(pager.getCurrentItem() - 1, true);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(pager.getCurrentItem() + 1, true);
			}
		});
		// The pager starts at page 0, so the previous button starts disabled.
		fadeSetEnabled(previousButton, false);

		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				fadeSetEnabled(previousButton, page > 0);
				fadeSetEnabled(nextButton, page < PAGES.length - 1);
			}
			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The description swaps at the halfway point: position 1 with offset 0.4 rounds to
				// 1, and with offset 0.6 rounds to 2. Its alpha falls from 1 to 0 over the first
				// half and rises back to 1 over the second, reaching 0 at offset 0.5 as the text
				// changes.
				setDescription(Math.round(position + positionOffset));
				if (positionOffset < 0.5)
					setDescriptionAlpha(1.f - positionOffset*2);
				else 
					setDescriptionAlpha((positionOffset-0.5f)*2);
				// The leaving page goes from 1 to 0.5 and the arriving page from 0.5 to 1; at
				// offset 0.5 both are at 0.75.
				setPageScale(position, 1.f - positionOffset *RATIO_SCALE);
				setPageScale(position+1, RATIO_SCALE + positionOffset*RATIO_SCALE);
			};
			
			public void onPageScrollStateChanged(int state) {
				// When scrolling stops, the values snap to their rest state: the current page
				// full, its neighbours at half, and the description fully visible.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					setDescriptionAlpha(1);
					setPageScale(pager.getCurrentItem(), 1);
					setPageScale(pager.getCurrentItem()-1, RATIO_SCALE);
					setPageScale(pager.getCurrentItem()+1, RATIO_SCALE);
				}
			};
		});
		
		pager.setAdapter(new PagerAdapter() {
	        @Override
	        public boolean isViewFromObject(View view, Object object) {
	            return view == object;
	        }

			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public Object instantiateItem(View collection, int position) {
				ImageView result;
				if (pageViews[position] != null) {
					((ViewPager) collection).addView(pageViews[position], 0);
					result = pageViews[position];
				} else {
					ImageView imageView = new ImageView(TCAppGalleryActivity.this);
					imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setImageResource(PAGES[position]);
					((ViewPager) collection).addView(imageView, 0);
					pageViews[position] = imageView;
					setPageScale(position, position==0?1:RATIO_SCALE);
					result = imageView;
				}
				return result;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The view leaves the pager but stays cached in pageViews for later reuse.
				container.removeView((View) object);
			}
		});
		pager.setCurrentItem(0);
		
		// Onscroll callbacks set the description later; this shows the first one before any
		// scroll.
		setDescription(0);

		findViewById(R.id.app_gallery_install).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The current pager index selects the package because PACKAGES is aligned
						// with PAGES.
						TCAppGalleryActivity.openStore(TCAppGalleryActivity.this,
								PACKAGES[pager.getCurrentItem()], variant);
					}
				});
		
		findViewById(R.id.app_gallery_twitter).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/vendorapp")));
			}
		});
		findViewById(R.id.app_gallery_facebook).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/vendorapp")));
			}
		});
		findViewById(R.id.app_gallery_vk).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vk.com/vendorapp")));
			}
		});
		
		// how to control viewpager swipe speed
	     FixedSpeedScroller scroller = new FixedSpeedScroller(this, 500);
	     // Replaces the pager's scroller so button-driven page changes animate over 500 ms.
	     scroller.makeScrollerOfViewPager(pager);
	}

	/**
	 * Clamps the position into the description range; position 5 with 5 entries shows entry 4, and
	 * -1 shows entry 0.
	 */
	private void setDescription(int position) {
		int arrayPos = Math.max(Math.min(position, DESCRIPTIONS.length - 1), 0);
		((TextView) findViewById(R.id.app_gallery_description_text)).setText(DESCRIPTIONS[arrayPos]);
		((ImageView) findViewById(R.id.app_gallery_description_icon)).setImageResource(ICONS[arrayPos]);
	}
	
	/**
	 * Fades from the last recorded alpha so consecutive calls continue smoothly instead of
	 * jumping.
	 */
	private void setDescriptionAlpha(float alpha) {
		fadeFromTo(findViewById(R.id.app_gallery_description), descriptionAlpha, alpha);
		descriptionAlpha = alpha;
	}
	
	/**
	 * The scale is shown as an alpha fade from the page's last alpha. Pages outside the range, or
	 * not yet built, are ignored; this covers the -1 neighbour when the scroll stops on page 0.
	 */
	private void setPageScale(int page, float scale) {
		if (page >= 0 && page <= PAGES.length - 1 && pageViews[page] != null) {
			fadeFromTo(pageViews[page], pageAlphas[page], scale);
			pageScales[page] = scale;
			pageAlphas[page] = scale;
		}
	}
	
	/**
	 * Sets the window's pixel format to 32-bit RGBA.
	 */
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Returns its argument, and null when given null.
	 */
	private static View fadeSetEnabled(View view, boolean enable) {
		if (view == null)
			return null;
		
		if (!enable)
			fadeDisable(view);
		else
			fadeEnable(view);

		return view;
	}
	
	/**
	 * Acts only when the enabled state actually changes, so repeated calls from onPageSelected
	 * don't restart the fade.
	 */
	private static void fadeEnable(View view) {
		if (view != null && !view.isEnabled()) {
			fadeFromTo(view, ALPHA_DISABLED, ALPHA_ENABLED);
			view.setEnabled(true);
		}
	}
	
	/**
	 * Disabled before the fade starts, so clicks stop at once.
	 */
	private static void fadeDisable(View view) {
		if (view != null && view.isEnabled()) {
			view.setEnabled(false);
			fadeFromTo(view, ALPHA_ENABLED, ALPHA_DISABLED);
		}
	}
	
	/**
	 * AlphaAnimation does not change the view's own alpha, so fillAfter is what keeps the end
	 * value visible after the animation.
	 */
	private static void fadeFromTo(View view, float from, float to) {
		if (view != null) {
			AlphaAnimation animation = new AlphaAnimation(from, to);
			animation.setDuration(ANIMATION_DURATION);
			animation.setFillAfter(true);
			view.startAnimation(animation);
		}
	}
	
	/**
	 * A Scroller that ignores the requested duration and always uses the one given to its
	 * constructor.
	 */
	class FixedSpeedScroller extends Scroller {
	    private int duration;
		public FixedSpeedScroller(Context context, int duration) {
			super(context, new DecelerateInterpolator());
			this.duration = duration;
		}

	    public void makeScrollerOfViewPager(ViewPager viewPager) {
	        try {
	            // Sets the pager's private mScroller through reflection; if the field is missing
	            // or not accessible, the exception is swallowed and the pager keeps its own
	            // scroller.
	            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
	            mScroller.setAccessible(true);
	            mScroller.set(viewPager, this);	
	        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
	        }

	    }
	    
		/**
		 * The duration passed in by the caller is replaced with the fixed one.
		 */
		@Override
		public void startScroll(int startX, int startY, int dx, int dy,
				int duration) {
			// always scroll with the fixed duration
			super.startScroll(startX, startY, dx, dy, this.duration);
		}
		
	}

	private static char base64Map[] = null;

	/**
	 * Encodes a byte array into base64 characters.
	 * 
	 * @param input a byte array with length >= 0
	 * @return the Base64 encoded characters
	 */
	private static char[] base64(byte[] input) {
		// The 64-character alphabet is built on first use: A–Z, a–z, 0–9, then '+' and '/'.
		if (base64Map == null) {
			base64Map = new char[64];
			int i = 0;
			for (char c = 'A'; c <= 'Z'; c++) base64Map[i++] = c;
			for (char c = 'a'; c <= 'z'; c++) base64Map[i++] = c;
			for (char c = '0'; c <= '9'; c++) base64Map[i++] = c;
			base64Map[i++] = '+';
			base64Map[i++] = '/';
		}

		int offset = 0;
		int len = input.length;

		// oDataLen counts the characters that carry data and oLen the padded total; for 4 input
		// bytes these are 6 and 8, giving six characters followed by "==".
		int oDataLen = (len * 4 + 2) / 3;
		int iLen = offset + len;
		int oLen = ((len + 2) / 3) * 4;
		char[] out = new char[oLen];
		int ip = offset;
		int op = 0;
		while (ip < iLen) {
			// Each pass reads up to three bytes, using 0 for bytes past the end, and the masks
			// make them unsigned.
			int i0 = input[ip++] & 0xff;
			int i1 = ip < iLen ? input[ip++] & 0xff : 0;
			int i2 = ip < iLen ? input[ip++] & 0xff : 0;
			// The 24 bits split into four 6-bit indexes into the alphabet.
			int i3 = i0 >>> 2;
			int i4 = ((i0 & 3) << 4) | (i1 >>> 4);
			int i5 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int i6 = i2 & 0x3f;
			out[op++] = base64Map[i3];
			out[op++] = base64Map[i4];
			// Slots at or beyond oDataLen are padding and get '=' instead of an alphabet
			// character.
			out[op] = op < oDataLen ? base64Map[i5] : '='; op++;
			out[op] = op < oDataLen ? base64Map[i6] : '='; op++;
		}
		return out;
	}
}
