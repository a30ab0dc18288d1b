/*
 * Robolectric tests that drive HomeActivity after the tutorial has been marked as seen, and check
 * what each action loads, shows or stores. Every test builds the activity in start, which first
 * registers the in-memory key store provider, because the activity's setup creates a key that the
 * fingerprint test reads. Actions go through small helpers that click or select a tab and then
 * advance the main looper, so posted work has run before any assertion. Pages are checked through
 * the shadows of the home web view and of the web view inside whichever fragment fills
 * fragment_container.
 */
package com.meltetra.mobile.registry.wsgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.client.android.Intents;
import com.ws.giftregistry.ca.R;

import java.lang.reflect.Field;
import java.security.Security;
import java.time.Duration;

import fragments.ScanFragment;
import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import webclient.CustomWebViewClient;

// Uses the home screen as a person would, after the tutorial.
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private static final String REGISTRY = "https://www.kitchenstore.example/m/registry";
	private static final String MANAGE = "https://www.%s.example/m/registry/manage-registry.html";
	/**
	 * The tests expect this query on the registry URL whenever the selected brand is modernstore.
	 */
	private static final String MODERN_QUERY = "?beta-redirect=false&mboxDisable=1";

	private HomeActivity activity;
	private SharedPreferences prefs;

	@Before
	public void start() {
		Security.addProvider(new AndroidKeyStoreProvider());
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("registryapp_pref", Context.MODE_PRIVATE);
		// commit writes at once, so the flag is in place before the activity is built on the next
		// line.
		prefs.edit().putBoolean("xbrFirstTime", true).commit();
		activity = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(
				RuntimeEnvironment.getApplication(), "", REGISTRY)).setup().get();
	}

	private void idle() {
		// Advancing the clock by 500 ms runs the tasks that are due by then, such as fragment
		// transactions and the bridge's webView.post.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	private void selectTab(int id) {
		((BottomNavigationView) view(R.id.bottom_navigation)).setSelectedItemId(id);
		idle();
	}

	private Fragment shownFragment() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private ShadowWebView fragmentPage() {
		return shadowOf((WebView) shownFragment().requireView().findViewById(R.id.webview));
	}

	// A pull ends in the listener that the refresh layout was given; a touch asks the page for its body's classes
	private void pullAndTouch(SwipeRefreshLayout refreshLayout, ShadowWebView page, String bodyClasses) throws Exception {
		// SwipeRefreshLayout has no getter for its listener, so this reads the private field, and
		// it depends on that field's name in the library.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(refreshLayout)).onRefresh();
		// Each call gets a page that has not been reloaded before, so exactly one reload is
		// expected.
		assertEquals(1, page.getReloadInvocations());
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// evaluateJavascript hands back a JSON-encoded string, so the classes arrive wrapped in
		// quotes, as in "\"show-shop\"".
		page.getLastEvaluatedJavascriptCallback().onReceiveValue(bodyClasses);
	}

	@Test
	public void homePageLoadsShowsProgressAndRefreshes() throws Exception {
		ShadowWebView page = shadowOf(activity.webView);
		assertEquals(REGISTRY, page.getLastLoadedUrl());
		// The client is called directly, as the shadow does not run page loads.
		page.getWebViewClient().onPageStarted(activity.webView, REGISTRY, null);
		assertEquals(REGISTRY, ((CustomWebViewClient) page.getWebViewClient()).currentUrl);
		assertEquals(View.VISIBLE, view(R.id.progress_bar).getVisibility());
		page.getWebViewClient().onPageFinished(activity.webView, REGISTRY);
		assertEquals(View.GONE, view(R.id.progress_bar).getVisibility());

		SwipeRefreshLayout refreshLayout = view(R.id.swiperefresh);
		// The same callback is fed three times in a row: no-scroll turns refreshing off, a plain
		// page turns it back on, and show-shop turns it off again.
		pullAndTouch(refreshLayout, page, "\"page no-scroll\"");
		assertFalse(refreshLayout.isEnabled());
		page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"page\"");
		assertTrue(refreshLayout.isEnabled());
		page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"show-shop\"");
		assertFalse(refreshLayout.isEnabled());

		selectTab(R.id.action_registry);
		// The registry tab's WebFragment has its own refresh layout, apart from the home screen's.
		refreshLayout = shownFragment().requireView().findViewById(R.id.swiperefresh);
		pullAndTouch(refreshLayout, fragmentPage(), "\"show-shop\"");
		assertFalse(refreshLayout.isEnabled());
	}

	@Test
	public void brandSelectorShowsAndHidesOptions() {
		assertEquals(View.GONE, view(R.id.xbr_options_view).getVisibility());
		click(R.id.xbr_brand_selector);
		assertEquals(View.VISIBLE, view(R.id.xbr_options_view).getVisibility());
		// Clearing first means the final assertion can pass only if closing the menu writes
		// xbrFirstTime again, rather than finding the value written in start.
		prefs.edit().clear().commit();
		click(R.id.closeXbrMenu);
		assertEquals(View.GONE, view(R.id.xbr_options_view).getVisibility());
		assertTrue(prefs.getBoolean("xbrFirstTime", false));
	}

	@Test
	public void optionSwapsBrandAndOpensItsRegistry() {
		click(R.id.xbr_brand_selector);
		// Picking the top option swaps it with the selector: the selector now shows the kidsstore
		// border icon, and the option shows the first brand's icon without a border.
		click(R.id.xbr_top_menu_icn);
		assertEquals(R.drawable.pk_icon_border, view(R.id.xbr_brand_selector).getTag());
		assertEquals(R.drawable.ws_noborder_icn, view(R.id.xbr_top_menu_icn).getTag());
		assertEquals("kidsstore", prefs.getString("selected_brand", null));
		assertEquals(R.string.pk_title, prefs.getInt("selected_brand_nameId", 0));
		assertEquals(String.format(MANAGE, "kidsstore"), fragmentPage().getLastLoadedUrl());
		// The old shadow is kept so that the next switch can check that the replaced web view was
		// destroyed when it was detached.
		ShadowWebView replaced = fragmentPage();

		click(R.id.xbr_brand_selector);
		click(R.id.xbr_left_menu_icn);
		assertEquals(R.drawable.we_icon_border, view(R.id.xbr_brand_selector).getTag());
		// The modernstore brand gets MODERN_QUERY after its URL.
		assertEquals(String.format(MANAGE, "modernstore") + MODERN_QUERY, fragmentPage().getLastLoadedUrl());
		assertTrue(replaced.wasDestroyCalled());
	}

	@Test
	public void longPressAsksToLogOut() {
		view(R.id.xbr_brand_selector).performLongClick();
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		dialog.getActionButton(DialogAction.NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// Declining only closes the dialog, so no fragment has been opened.
		assertNull(shownFragment());

		view(R.id.xbr_brand_selector).performLongClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		idle();
		// Accepting opens the not-me page on the activity's own host.
		assertEquals("https://www.kitchenstore.example/account/not-me.html", fragmentPage().getLastLoadedUrl());
	}

	@Test
	public void bottomNavigationOpensRegistryAndScan() {
		selectTab(R.id.action_scan);
		assertTrue(shownFragment() instanceof ScanFragment);
		selectTab(R.id.action_registry);
		assertEquals(String.format(MANAGE, "kitchenstore"), fragmentPage().getLastLoadedUrl());
		// While a fragment is shown, the home web view is hidden.
		assertEquals(View.GONE, view(R.id.homeWebView).getVisibility());
	}

	// The camera's part: the started scan gets its result
	private void scan(String contents) {
		selectTab(R.id.action_scan);
		shownFragment().requireView().findViewById(R.id.scan_button).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The integrator starts the scanner's capture screen; the test plays the camera's part by
		// returning a result to that intent.
		assertEquals("com.journeyapps.barcodescanner.CaptureActivity", started.getComponent().getClassName());
		// A null contents gives RESULT_CANCELED, which the integrator reports with null contents,
		// so ScanFragment stores nothing.
		shadowOf(activity).receiveResult(started, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
		idle();
	}

	private String storeCookie() {
		ShadowWebView page = fragmentPage();
		// Calling onPageStarted by hand runs the client's cookie step for the loaded URL.
		page.getWebViewClient().onPageStarted(null, page.getLastLoadedUrl(), null);
		return CookieManager.getInstance().getCookie(page.getLastLoadedUrl());
	}

	@Test
	public void scannedStoreOpensRegistryWithStoreNumber() {
		scan("1234");
		assertEquals(String.format(MANAGE, "kitchenstore"), fragmentPage().getLastLoadedUrl());
		assertEquals("inStoreNumber=1234", storeCookie());

		prefs.edit().putString("selected_brand", "modernstore").commit();
		scan("5678");
		assertEquals("5678", prefs.getString("inStoreNumber", null));
		// The host still comes from the activity (kitchenstore), yet the query is appended because
		// selected_brand is modernstore.
		assertEquals(String.format(MANAGE, "kitchenstore") + MODERN_QUERY, fragmentPage().getLastLoadedUrl());

		scan(null);
		assertEquals("5678", prefs.getString("inStoreNumber", null));
		// After a cancelled scan the number from the previous scan remains and the scan screen
		// stays shown.
		assertTrue(shownFragment() instanceof ScanFragment);

		CookieManager.getInstance().removeAllCookies(null);
		selectTab(R.id.action_registry);
		// A page opened from the registry tab is not from the scan screen, so once the cookies
		// have been cleared no store cookie is set again.
		assertNull(storeCookie());
	}

	@Test
	public void pageNamesItsBrand() throws Exception {
		assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
		Object bridge = shadowOf(activity.webView).getJavascriptInterface("Android");
		// The method is called by reflection, as the page's script would call it; the bridge posts
		// to the web view, so the looper must run before the check.
		bridge.getClass().getMethod("setBrand", String.class).invoke(bridge, "PK");
		idle();
		assertEquals(R.drawable.pk_icon_border, view(R.id.xbr_brand_selector).getTag());
		// "weInStore" selects the same brand whose border icon the MODERN branch uses.
		bridge.getClass().getMethod("setBrand", String.class).invoke(bridge, "weInStore");
		idle();
		assertEquals(R.drawable.we_icon_border, view(R.id.xbr_brand_selector).getTag());
	}

	@Test
	public void backGoesBackInPageHistory() {
		ShadowWebView home = shadowOf(activity.webView);
		home.pushEntryToHistory(REGISTRY);
		home.pushEntryToHistory(REGISTRY + "/gift.html");
		// With no fragment shown, back goes back in the home page's history.
		activity.onBackPressed();
		assertEquals(1, home.getGoBackInvocations());

		selectTab(R.id.action_registry);
		ShadowWebView page = fragmentPage();
		page.pushEntryToHistory(REGISTRY);
		page.pushEntryToHistory(REGISTRY + "/gift.html");
		activity.onBackPressed();
		assertEquals(1, page.getGoBackInvocations());
		// While a fragment is shown, back moves only that fragment's page, so the home count stays
		// at 1.
		assertEquals(1, home.getGoBackInvocations());
	}

	@Test
	public void asksForFingerprintAndMakesKey() throws Exception {
		assertEquals("android.permission.USE_FINGERPRINT", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// -1 is PackageManager.PERMISSION_DENIED, which shows the refusal toast.
		activity.onRequestPermissionsResult(HomeActivity.PERMISSION_REQ_CODE, new String[]{"android.permission.USE_FINGERPRINT"}, new int[]{-1});
		assertEquals(activity.getString(R.string.permission_refused), ShadowToast.getTextOfLatestToast());
		// A KeyStore must be loaded before getKey, or it throws KeyStoreException.
		HomeActivity.keyStore.load(null);
		assertNotNull(HomeActivity.keyStore.getKey("fingerprint_key", null));
		assertNotNull(HomeActivity.cipher);
	}
}
