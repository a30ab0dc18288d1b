/*
 * Hosts the registry web pages and a scan screen, with a brand switcher that changes which store's
 * registry URL is loaded. onCreate binds the views, registers the brands in brandItems and applies
 * the default brand. It then loads either a deep-linked brand URL or the URL passed through
 * createIntent into the embedded WebView, and prepares an AES key that needs user authentication
 * along with a matching Cipher. Bottom navigation and brand picks swap a fresh WebFragment or a
 * cached ScanFragment into fragment_container and hide the home WebView. The registryapp_pref
 * preferences carry the chosen brand, the store number and the first-run flag, which this activity
 * shares with SplashActivity.
 */
package com.meltetra.mobile.registry.wsgc;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ws.giftregistry.ca.R;
import com.meltetra.mobile.registry.wsgc.web.NonLeakingWebView;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

import base.BaseActivity;

import fragments.ScanFragment;
import fragments.WebFragment;

import model.BrandItem;

import webclient.AndroidJsBridge;
import webclient.CustomWebViewClient;

public class HomeActivity extends BaseActivity implements ScanFragment.OnScanResultListener {
	public NonLeakingWebView webView;
	private View storeNumberView;
	private EditText storeNumberInput;

	/**
	 * Request code that onRequestPermissionsResult matches to recognise the reply to the
	 * fingerprint permission request.
	 */
	public static final int PERMISSION_REQ_CODE = 300;

	private View homeWebContainer, fragmentContainer, optionsView, closeMenuView;
	private ProgressBar progressBar;
	private ImageView topMenuIcon, leftMenuIcon, rightMenuIcon, brandSelectorIcon;
	private TextView topMenuText, leftMenuText, rightMenuText;
	private BottomNavigationView bottomNavigation;
	private ScanFragment scanFragment;
	private WebFragment webFragment;
	private FingerprintManager fingerprintManager;
	private KeyguardManager keyguardManager;
	private SharedPreferences prefs;
	/**
	 * webUrl is the page for the home WebView or the last brand page, linkedUrl comes from
	 * SplashActivity's deep link, and pendingUrl holds a store URL from onStoreSelected until the
	 * registry tab loads it.
	 */
	private String webUrl, linkedUrl, pendingUrl;
	/**
	 * True from onStoreSelected until the next registry-tab selection; loadWebFragment copies it
	 * into each WebFragment's arguments as from_screen.
	 */
	private boolean fromScreen;

	private KeyGenerator keyGenerator;
	/**
	 * Static, so they are shared across instances and readable without one; they stay null until
	 * onCreate sets them, and each onCreate replaces them.
	 */
	public static KeyStore keyStore;
	public static Cipher cipher;

	private static final String DEFAULT_KEY_NAME = "fingerprint_key";

	CustomWebViewClient webViewClient;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Keyed by each brand's borderless icon drawable id, the same id applyBrand stores as the
	 * option icons' tags, so brandItems.get(tag) finds the brand behind an option icon.
	 */
	private SparseArray<BrandItem> brandItems = new SparseArray<>();
	/**
	 * String resource id of the current brand title, saved to prefs as selected_brand_nameId.
	 */
	private int brandNameId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to run before setContentView, because a window throws once its
		// content has been added.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.main_activity);
		homeWebContainer = findViewById(R.id.homeWebView);
		fragmentContainer = findViewById(R.id.fragment_container);
		refreshLayout = findViewById(R.id.swiperefresh);
		webView = findViewById(R.id.webview);
		progressBar = findViewById(R.id.progress_bar);
		storeNumberView = findViewById(R.id.instore_store_number_view);
		storeNumberInput = findViewById(R.id.instore_store_number);
		// WebChromeClient reports progress from 0 to 100, so the bar's maximum is set to match.
		progressBar.setMax(100);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			webUrl = extras.getString("KEY_ARG_WEB_PAGE_URL");
			// The key includes the trailing '=' because SplashActivity stores the extra under that
			// exact key.
			linkedUrl = extras.getString("linkedUrl=");
		}

		// prefs must be set before initViews, since applyBrand writes the selected brand into it.
		prefs = getSharedPreferences("registryapp_pref", Context.MODE_PRIVATE);
		bottomNavigation = findViewById(R.id.bottom_navigation);

		refreshLayout.setOnRefreshListener(this::reloadPage);
		// The saved store number defaults to an empty string when none has been stored.
		webViewClient = new CustomWebViewClient(this, progressBar, false, prefs.getString("inStoreNumber", ""));

		storeNumberView.setVisibility(View.GONE);

		// initViews fills brandItems and binds the brand views, and both setupListeners and the
		// isBrandUrl check below depend on it having run.
		initViews();

		// Once the brand options have been toggled, they start hidden on later launches instead of
		// open.
		if (prefs.getBoolean("xbrFirstTime", false))
			optionsView.setVisibility(View.GONE);
		setupListeners();
		webView.setWebViewClient(webViewClient);
		webView.getSettings().setBuiltInZoomControls(true);
		// Remote WebView debugging follows the app's debuggable flag, so it is off in builds
		// without that flag.
		WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
			}
		});
		
		// A deep link is loaded only when it is an https URL on a registered brand host; otherwise
		// the URL from createIntent is used.
		if (linkedUrl != null && isBrandUrl(linkedUrl))
			webView.loadUrl(linkedUrl);
		else
			webView.loadUrl(webUrl);
		// Exposes the bridge to page scripts under the name Android.
		webView.addJavascriptInterface(new AndroidJsBridge(this, webView), "Android");

		// Initializing both Android Keyguard Manager and Fingerprint Manager
		fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
		keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

		// Runs after fingerprintManager is assigned, because the already-granted branch calls it.
		requestFingerprintPermission();
		initKeyStore();

		// Access the Cipher instance
		try {
			// The transformation matches the key spec in initKeyStore (AES, CBC, PKCS7) so the
			// cipher can be used with that key; a missing algorithm or padding is treated as
			// fatal.
			cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
					+ KeyProperties.BLOCK_MODE_CBC + "/"
					+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new RuntimeException("Failed to get an instance of Cipher", e);
		}

		bottomNavigation.setOnNavigationItemSelectedListener(this::onNavItemSelected);
	}

	/**
	 * Asks for USE_FINGERPRINT when it is not yet granted, and the answer arrives in
	 * onRequestPermissionsResult under PERMISSION_REQ_CODE. When it is already granted, it only
	 * queries whether hardware is present and keeps no result.
	 */
	private void requestFingerprintPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FINGERPRINT},
					PERMISSION_REQ_CODE);
		} else {
			fingerprintManager.isHardwareDetected();
		}
	}

	/**
	 * Creates an AES key named fingerprint_key in the Android key store for encryption and
	 * decryption with CBC and PKCS7, usable only after user authentication. Each failing step
	 * prints its exception and the method moves on, and the key is generated only when the
	 * generator was initialised.
	 */
	private void initKeyStore() {
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		try {
			keyGenerator = KeyGenerator
					.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			e.printStackTrace();
		}
		boolean keyStoreInit = false;
		try {
			keyGenerator.init(new KeyGenParameterSpec.Builder(DEFAULT_KEY_NAME,
					KeyProperties.PURPOSE_ENCRYPT |
							KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(true)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.build());
			keyStoreInit = true;
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		if (keyStoreInit)
			keyGenerator.generateKey();
	}

	private boolean isBrandUrl(String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null)
			return false;
		for (int i = 0; i < brandItems.size(); i++) {
			String brandHost = String.format("%s.%s.%s", "www", brandItems.valueAt(i).brandName, "example");
			if (brandHost.equalsIgnoreCase(host))
				return true;
		}
		return false;
	}

	/**
	 * Maps a bordered brand icon id to that brand's borderless icon id, which is also its
	 * brandItems key. For example, pk_icon_border returns pk_noborder_icn, and an id that matches
	 * no brand returns 0.
	 */
	private int findBrandIdByIcon(int brandIconId) {
		int brandId = 0;
		for (int i = 0; i < brandItems.size(); i++) {
			BrandItem brandItem = brandItems.valueAt(i);
			if (brandItem.borderIconId == brandIconId)
				brandId = brandItem.noBorderIconId;
		}

		return brandId;
	}

	/**
	 * Reads back the drawable id that applyBrand or handleXbrOption stored as the view's tag; the
	 * cast unboxes an Integer, so a view whose tag was never set throws NullPointerException.
	 */
	private int getIconTagId(ImageView view) {
		return (int) view.getTag();
	}

	/*
	   This method shows the web page within an instance of the WebFragment
	 */
	private void showWebFragment(String url) {
		// calling method to load WebFragment
		loadWebFragment(url);
		// commitAllowingStateLoss lets the swap go through even after the activity state has been
		// saved, where commit would throw.
		getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.fragment_container, webFragment)
			.commitAllowingStateLoss();
	}

	/*
		This registers the four brands (PB, PK, WE, and WS), binds the brand
		selector and the brand option views, and shows the default brand.
	 */
	private void initViews() {
		brandSelectorIcon = findViewById(R.id.xbr_brand_selector);

		// SparseArray keeps its keys sorted, so iteration in isBrandUrl and findBrandIdByIcon
		// follows resource id order rather than this listing order.
		brandItems.append(R.drawable.pk_noborder_icn, new BrandItem(R.drawable.pk_noborder_icn,
				R.string.pk_title, R.drawable.pk_icon_border, "kidsstore"));
		brandItems.append(R.drawable.pb_noborder_icn, new BrandItem(R.drawable.pb_noborder_icn,
				R.string.pb_title, R.drawable.pb_icon_border, "homestore"));
		brandItems.append(R.drawable.we_noborder_icn, new BrandItem(R.drawable.we_noborder_icn,
				R.string.we_title, R.drawable.we_icon_border, "modernstore"));
		brandItems.append(R.drawable.ws_noborder_icn, new BrandItem(R.drawable.ws_noborder_icn,
				R.string.ws_title, R.drawable.ws_icon_border, "kitchenstore"));

		closeMenuView = findViewById(R.id.closeXbrMenu);
		optionsView = findViewById(R.id.xbr_options_view);
		topMenuIcon = findViewById(R.id.xbr_top_menu_icn);
		leftMenuIcon = findViewById(R.id.xbr_left_menu_icn);
		rightMenuIcon = findViewById(R.id.xbr_right_menu_icn);
		topMenuText = findViewById(R.id.xbr_top_menu_txt);
		leftMenuText = findViewById(R.id.xbr_left_menu_txt);
		rightMenuText = findViewById(R.id.xbr_right_menu_txt);

		// wsCan lower-cases to one of the ws aliases, so the selector starts on that brand.
		applyBrand("wsCan");
	}

	/**
	 * Receives the body class list from the script in dispatchTouchEvent as a JSON-quoted string,
	 * which contains() handles unchanged. Pull-to-refresh is off when the list has show-shop, and
	 * otherwise off only when it has no-scroll; for example "page no-scroll" disables it and
	 * "page" enables it.
	 */
	private void updateRefreshEnabled(String bodyClasses) {
		if (!bodyClasses.contains("show-shop")) {
			refreshLayout.setEnabled(!bodyClasses.contains("no-scroll"));
		} else {
			refreshLayout.setEnabled(false);
		}
	}

	// This handles hiding the xbr_options_view, usually called after the animation for hiding the view completes.
	private void hideOptionsView() {
		optionsView.setVisibility(View.GONE);
	}

	// This handles page reload when a user swipes the screen downwards
	private void reloadPage() {
		// reload() returns before the page finishes loading, so the spinner is cleared as soon as
		// the reload has been started.
		refreshLayout.setRefreshing(true);
		webView.reload();
		refreshLayout.setRefreshing(false);
	}

	/*
		This handles item selection in the bottom navigation.
	 */
	private boolean onNavItemSelected(@NonNull MenuItem item) {
		// Every tab swaps the home WebView for fragment_container and closes the brand options.
		homeWebContainer.setVisibility(View.GONE);
		fragmentContainer.setVisibility(View.VISIBLE);

		if (optionsView != null)
			if (optionsView.getVisibility() == View.VISIBLE)
				optionsView.setVisibility(View.GONE);
		Fragment fragment = null;
		switch (item.getItemId()) {
			case R.id.action_scan:
				// The scan fragment is created once and reused, and it is given host when it is
				// created.
				fragment = scanFragment;
				if (fragment == null) {
					fragment = new ScanFragment();
					this.scanFragment = ((ScanFragment) fragment);
					scanFragment.setHost(host);
				}
				break;

			case R.id.action_registry:
				// A pending store URL from onStoreSelected takes priority; fromScreen is cleared
				// only after loadWebFragment, so the new fragment's arguments still carry
				// from_screen true.
				if (fromScreen) {
					loadWebFragment(pendingUrl);
					fromScreen = false;
				} else {
					// Without a pending URL, the tab resets to the default brand's manage-registry
					// page and brand.
					webUrl = String.format("https://%s.%s.%s/m/registry/manage-registry.html", "www", "kitchenstore", "example");
					loadWebFragment(webUrl);
					applyBrand("wsCan");
				}
				fragment = webFragment;
				break;
		}
		// For any item other than scan or registry, no fragment is swapped, although the
		// containers above have already been switched.
		if (fragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, fragment);
			transaction.commit();
		}

		return true;
	}

	// This selects the registry tab in the bottom navigation bar
	private void selectRegistryTab() {
		// Selecting the item in code fires onNavItemSelected, and that is how onStoreSelected's
		// pending URL gets loaded.
		bottomNavigation.setSelectedItemId(R.id.action_registry);
	}

	// This handles hiding the xbr_options_view
	private void hideXbrOptions() {
		optionsView.setVisibility(View.GONE);
	}

	/*
	   Handles the toggle (through click) animation a user can use to show or hide the brand options
	 */
	private void toggleOptionsView(View v) {
		// Marks the options as seen, which makes onCreate start them hidden and lets
		// SplashActivity skip the tutorial.
		prefs.edit().putBoolean("xbrFirstTime", true).apply();
		ViewPropertyAnimator viewPropertyAnimator;
		if (optionsView.getVisibility() == View.VISIBLE) {
			// Hiding shrinks the panel to zero scale over 300 ms and sets it GONE only at the end,
			// so the animation stays visible.
			viewPropertyAnimator = optionsView.animate().scaleX(0).scaleY(0)
					.setInterpolator(new AccelerateDecelerateInterpolator())
					.setDuration(300)
					.withEndAction(this::hideXbrOptions);
		} else {
			// The panel is made visible before it scales back to 1 so the grow animation can be
			// seen; the overshoot interpolator adds a bounce.
			optionsView.setVisibility(View.VISIBLE);
			viewPropertyAnimator = optionsView.animate().setStartDelay(0).scaleX(1).scaleY(1)
					.setInterpolator(new OvershootInterpolator())
					.setDuration(300);
		}
		viewPropertyAnimator.start();
	}

	// This handles logout confirmation
	private void onLogoutConfirmed(MaterialDialog dialog, DialogAction dialogAction) {
		// Confirming logout puts a new WebFragment on the default brand's account not-me page into
		// the fragment container.
		loadWebFragment(String.format("https://%s.%s.%s/account/not-me.html", "www", "kitchenstore", "example"));
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, webFragment);
		transaction.commit();
	}

	// This dismisses the logout alert dialog upon cancellation
	private static void dismissDialog(MaterialDialog dialog, DialogAction dialogAction) {
		dialog.dismiss();
	}

	// This presents the logout alert dialog to the user when the brand selector is long-pressed
	private boolean showLogoutDialog(View view) {
		// Returning true consumes the long press, so the click listener that toggles the options
		// does not also fire.
		new MaterialDialog.Builder(this).content(R.string.logout_msg_scan).contentGravity(GravityEnum.CENTER)
				.title(R.string.logout_title).positiveText(R.string.act_ok)
				.negativeText(R.string.act_cancel).onPositive(this::onLogoutConfirmed)
				.onNegative(HomeActivity::dismissDialog).show();
		return true;
	}

	/**
	 * A new Intent has no extras, so a fresh Bundle is created; onCreate reads the URL back under
	 * KEY_ARG_WEB_PAGE_URL.
	 */
	public static Intent createIntent(Context ctx, String title, String url) {
		Intent intent = new Intent(ctx, HomeActivity.class);
		Bundle args = intent.getExtras();
		if (args == null) {
			args = new Bundle();
		}
		args.putString("KEY_ARG_TOOLBAR_TITLE", title);
		args.putString("KEY_ARG_WEB_PAGE_URL", url);
		intent.putExtras(args);
		return intent;
	}

	/*
		This method shows the given brand on the brand selector and the
		other three brands in the brand options.
	 */
	private void applyBrand(String brand) {
		// Matching ignores case and accepts four aliases per brand, such as pb, pbcan, pbinstore
		// and pbcaninstore. Each icon's tag gets the same drawable id as its image so getIconTagId
		// and handleXbrOption can tell which brand it shows. An unknown value changes no view but
		// still saves the current brandNameId, which is 0 before any brand has been applied.
		switch (brand.toLowerCase()) {
			case "pk":
			case "pkcan":
			case "pkinstore":
			case "pkcaninstore":
				brandSelectorIcon.setImageResource(R.drawable.pk_icon_border);
				brandSelectorIcon.setTag(R.drawable.pk_icon_border);
				topMenuIcon.setImageResource(R.drawable.pb_noborder_icn);
				topMenuIcon.setTag(R.drawable.pb_noborder_icn);
				topMenuText.setText(R.string.pb_title);
				leftMenuIcon.setImageResource(R.drawable.we_noborder_icn);
				leftMenuIcon.setTag(R.drawable.we_noborder_icn);
				leftMenuText.setText(R.string.we_title);
				rightMenuIcon.setImageResource(R.drawable.ws_noborder_icn);
				rightMenuIcon.setTag(R.drawable.ws_noborder_icn);
				rightMenuText.setText(R.string.ws_title);
				brandNameId = R.string.pk_title;
				break;
			case "pb":
			case "pbcan":
			case "pbcaninstore":
			case "pbinstore":
				brandSelectorIcon.setImageResource(R.drawable.pb_icon_border);
				brandSelectorIcon.setTag(R.drawable.pb_icon_border);
				topMenuIcon.setImageResource(R.drawable.pk_noborder_icn);
				topMenuIcon.setTag(R.drawable.pk_noborder_icn);
				topMenuText.setText(R.string.pk_title);
				leftMenuIcon.setImageResource(R.drawable.we_noborder_icn);
				leftMenuIcon.setTag(R.drawable.we_noborder_icn);
				leftMenuText.setText(R.string.we_title);
				rightMenuIcon.setImageResource(R.drawable.ws_noborder_icn);
				rightMenuIcon.setTag(R.drawable.ws_noborder_icn);
				rightMenuText.setText(R.string.ws_title);
				brandNameId = R.string.pb_title;
				break;
			case "we":
			case "wecan":
			case "weinstore":
			case "wecaninstore":
				brandSelectorIcon.setImageResource(R.drawable.we_icon_border);
				brandSelectorIcon.setTag(R.drawable.we_icon_border);
				topMenuIcon.setImageResource(R.drawable.pk_noborder_icn);
				topMenuIcon.setTag(R.drawable.pk_noborder_icn);
				topMenuText.setText(R.string.pk_title);
				leftMenuIcon.setImageResource(R.drawable.ws_noborder_icn);
				leftMenuIcon.setTag(R.drawable.ws_noborder_icn);
				leftMenuText.setText(R.string.ws_title);
				rightMenuIcon.setImageResource(R.drawable.pb_noborder_icn);
				rightMenuIcon.setTag(R.drawable.pb_noborder_icn);
				rightMenuText.setText(R.string.pb_title);
				brandNameId = R.string.we_title;
				break;
			case "ws":
			case "wscan":
			case "wscaninstore":
			case "wsinstore":
				brandSelectorIcon.setImageResource(R.drawable.ws_icon_border);
				brandSelectorIcon.setTag(R.drawable.ws_icon_border);
				topMenuIcon.setImageResource(R.drawable.pk_noborder_icn);
				topMenuIcon.setTag(R.drawable.pk_noborder_icn);
				topMenuText.setText(R.string.pk_title);
				leftMenuIcon.setImageResource(R.drawable.we_noborder_icn);
				leftMenuIcon.setTag(R.drawable.we_noborder_icn);
				leftMenuText.setText(R.string.we_title);
				rightMenuIcon.setImageResource(R.drawable.pb_noborder_icn);
				rightMenuIcon.setTag(R.drawable.pb_noborder_icn);
				rightMenuText.setText(R.string.pb_title);
				brandNameId = R.string.ws_title;
				break;
		}
		prefs.edit().putInt("selected_brand_nameId", brandNameId).apply();
	}

	/*
		This method sets the onclick and onLongClick listeners for multiple View
		elements to help with the animation that surfaces/closes the buttons for
		selecting a different brand.
	 */
	private void setupListeners() {
		// The selector and the close view share one toggle listener.
		View.OnClickListener onClickListener = this::toggleOptionsView;

		brandSelectorIcon.setOnClickListener(onClickListener);
		brandSelectorIcon.setOnLongClickListener(this::showLogoutDialog);
		closeMenuView.setOnClickListener(onClickListener);
	}

	/*
		This method instantiates a new instance of the webFragment. It also
		wraps a bundle with the webUrl, fromScreen and storeNumber for the
		fragment to use.
	 */
	private void loadWebFragment(String webUrl) {
		// A new fragment is created on every call and replaces the field; callers still have to
		// put it into fragment_container themselves.
		webFragment = new WebFragment();
		Bundle bundle = new Bundle();
		bundle.putString("web_url", webUrl);
		bundle.putBoolean("from_screen", fromScreen);
		bundle.putString("store_number", prefs.getString("inStoreNumber", ""));
		webFragment.setArguments(bundle);
	}

	/*
		We are overriding the dispatchTouchEvent() to adjust the soft input mode
		for the current page, and to either pass the touch on to the web fragment
		or enable pull-to-refresh based on the classes of the page's body.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Pages whose URL contains favorites pan the window for the keyboard, and other pages
		// resize it.
		if (webViewClient.currentUrl != null) {
			getWindow().setSoftInputMode(webViewClient.currentUrl.contains("favorites") ?
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN :
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		// Runs on every touch. While the web fragment is visible it handles the touch; otherwise
		// the home page's body classes are fetched asynchronously and updateRefreshEnabled applies
		// them when the result arrives.
		if (webFragment != null && webFragment.isVisible()) {
			webFragment.handleTouch();
		} else {
			webView.evaluateJavascript(
					"javascript:(function() { return document.getElementsByTagName('body')[0].className;})()", this::updateRefreshEnabled);
		}
		// The event is passed on in every case, whatever the branches above did.
		return super.dispatchTouchEvent(ev);
	}

	/*
		This method implements the onCickListeners for the buttons
		we show when a user wants to switch between brands.
	 */
	public void handleXbrOption(View view) {
		// pressedBrand stays null unless one of the three option icons was pressed.
		String pressedBrand = null;
		int newBrandIconId = 0;
		int oldBrandIcon = 0;
		boolean brandPressed = true;
		homeWebContainer.setVisibility(View.GONE);
		fragmentContainer.setVisibility(View.VISIBLE);
		// The selector brand's borderless icon moves into the pressed slot, and the pressed
		// brand's bordered icon moves onto the selector. For example, with the selector on ws and
		// the top slot tagged pk_noborder_icn, the top slot becomes ws_noborder_icn, the selector
		// shows pk_icon_border and pressedBrand is kidsstore.
		int newBrandIcon = findBrandIdByIcon(getIconTagId(brandSelectorIcon));
		switch (view.getId()) {
			case R.id.xbr_top_menu_icn:
				oldBrandIcon = getIconTagId(topMenuIcon);
				newBrandIconId = brandItems.get(oldBrandIcon).borderIconId;
				topMenuIcon.setImageResource(newBrandIcon);
				topMenuIcon.setTag(newBrandIcon);
				topMenuText.setText(brandItems.get(newBrandIcon).titleId);
				break;
			case R.id.xbr_left_menu_icn:
				oldBrandIcon = getIconTagId(leftMenuIcon);
				newBrandIconId = brandItems.get(oldBrandIcon).borderIconId;
				leftMenuIcon.setImageResource(newBrandIcon);
				leftMenuIcon.setTag(newBrandIcon);
				leftMenuText.setText(brandItems.get(newBrandIcon).titleId);
				break;
			case R.id.xbr_right_menu_icn:
				oldBrandIcon = getIconTagId(rightMenuIcon);
				newBrandIconId = brandItems.get(oldBrandIcon).borderIconId;
				rightMenuIcon.setImageResource(newBrandIcon);
				rightMenuIcon.setTag(newBrandIcon);
				rightMenuText.setText(brandItems.get(newBrandIcon).titleId);
				break;
			default:
				brandPressed = false;
				break;
		}
		if (brandPressed) {
			brandSelectorIcon.setImageResource(newBrandIconId);
			brandSelectorIcon.setTag(newBrandIconId);
			pressedBrand = brandItems.get(oldBrandIcon).brandName;
			brandNameId = brandItems.get(oldBrandIcon).titleId;
		}
		// The options close whether or not a brand icon was pressed.
		optionsView.animate().scaleX(0).scaleY(0)
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.setDuration(300).withEndAction(this::hideOptionsView).start();
		// onStoreSelected later reads selected_brand to decide whether to add the extra query.
		prefs.edit().putString("selected_brand", pressedBrand).apply();
		prefs.edit().putInt("selected_brand_nameId", brandNameId).apply();
		// The manage-registry URL is built from the chosen brand name, and modernstore also gets
		// extra query parameters.
		webUrl = String.format("https://%s.%s.%s/m/registry/manage-registry.html", "www", pressedBrand, "example");
		if (pressedBrand.equals("modernstore")) {
			webUrl += "?beta-redirect=false&mboxDisable=1";
		}
		showWebFragment(webUrl);
	}

	@Override
	public void onStoreSelected(String url) {
		// Held in pendingUrl until the registry tab loads it; with no saved brand the kitchenstore
		// name is assumed, so no extra query is added.
		pendingUrl = url;
		String brand = prefs.getString("selected_brand", "kitchenstore");
		if (brand.equals("modernstore")) {
			pendingUrl += "?beta-redirect=false&mboxDisable=1";
		}
		fromScreen = true;
		// Posts the tab switch to the UI thread; the selection fires onNavItemSelected, which
		// reads fromScreen and pendingUrl.
		runOnUiThread(this::selectRegistryTab);
	}

	@Override
	public void onBackPressed() {
		// A visible web fragment handles back itself. Otherwise, when the home WebView container
		// is showing, back walks its history and closes the activity at the first page; in any
		// other state the press does nothing.
		if (webFragment != null && webFragment.isVisible()) {
			webFragment.handleBackPressed();
		} else {
			if (homeWebContainer != null && webView != null && homeWebContainer.getVisibility() == View.VISIBLE) {
				if (webView.canGoBack())
					webView.goBack();
				else
					super.onBackPressed();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQ_CODE) {
			// Only the first result is checked, and an empty result array shows no message.
			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, R.string.permission_refused, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Switches the shown brand, accepting the aliases listed in applyBrand in any case.
	 */
	public void setBrand(String brand) {
		brand = brand.toLowerCase();

		applyBrand(brand);
	}
}
