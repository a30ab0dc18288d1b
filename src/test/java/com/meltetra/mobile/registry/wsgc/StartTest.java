/*
 * Starts SplashActivity from the launcher intent and from giftregistry deep links, and runs
 * TutorialActivity, then checks which activity each one starts and which URL HomeActivity loads.
 * In a fresh test the tutorial flag is not set, so the first launch leads to the tutorial. Once
 * the flag is set, splash goes straight to HomeActivity.
 */
package com.meltetra.mobile.registry.wsgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.synnapps.carouselview.CarouselView;
import com.ws.giftregistry.ca.R;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app from its launcher activity, as Android does, and goes through the tutorial.
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private static final String REGISTRY = "https://www.kitchenstore.example/m/registry";

	private Intent opened(Class<? extends Activity> activityClass, Intent intent) {
		// setup runs the activity through create, start and resume, and the next started intent
		// has to name HomeActivity.
		Intent next = shadowOf(Robolectric.buildActivity(activityClass, intent).setup().get()).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	private String homePageFor(String link) {
		// The key store provider is registered before HomeActivity is built, because its setup
		// creates a key.
		Security.addProvider(new AndroidKeyStoreProvider());
		Intent home = opened(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("giftregistry://open?linkedUrl=" + link)));
		return shadowOf(Robolectric.buildActivity(HomeActivity.class, home).setup().get().webView).getLastLoadedUrl();
	}

	@Test
	public void opensTutorialFirstThenHomeScreenOrLinkedPage() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get()).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());

		context.getSharedPreferences("registryapp_pref", Context.MODE_PRIVATE).edit().putBoolean("xbrFirstTime", true).commit();
		assertEquals(REGISTRY, opened(SplashActivity.class, launcher).getStringExtra("KEY_ARG_WEB_PAGE_URL"));
		// Only an https link on the homestore host is passed through; another host, plain http or
		// an empty link all fall back to REGISTRY.
		assertEquals("https://www.homestore.example/m/registry", homePageFor("https://www.homestore.example/m/registry"));
		assertEquals(REGISTRY, homePageFor("https://www.elsewhere.example/m/registry"));
		assertEquals(REGISTRY, homePageFor("http://www.homestore.example/m/registry"));
		assertEquals(REGISTRY, homePageFor(""));
	}

	@Test
	public void tutorialShowsBothImagesThenContinueOpensHome() {
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		CarouselView carousel = tutorial.findViewById(R.id.carouselView);
		assertEquals(2, carousel.getAdapter().getCount());
		// ViewPager keeps one page on each side of the current one by default, so both tutorial
		// images exist as children 0 and 1.
		assertEquals(R.drawable.xbr_tutorial1, shadowOf(((ImageView) carousel.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.xbr_tutorial2, shadowOf(((ImageView) carousel.getChildAt(1)).getDrawable()).getCreatedFromResId());

		((ViewGroup) carousel.getParent()).getChildAt(1).performClick();
		assertEquals(REGISTRY, shadowOf(tutorial).getNextStartedActivity().getStringExtra("KEY_ARG_WEB_PAGE_URL"));
		// Continuing also finishes the tutorial, so it is not left on the back stack.
		assertTrue(tutorial.isFinishing());
	}
}
