package com.meltetra.mobile.registry.wsgc.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/*
	A WebView made from layouts. It turns JavaScript on, which the site's script and the
	Android bridge need, and destroys itself once it is detached from its window, so that
	a replaced page does not leak.
 */
public class NonLeakingWebView extends WebView {
	public NonLeakingWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		destroy();
	}
}
