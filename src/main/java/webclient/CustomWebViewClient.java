package webclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/*
	This shows the progress bar while a page loads and keeps the page's URL. A page opened
	from the scan screen gets the store number as the cookie inStoreNumber.
 */
public class CustomWebViewClient extends WebViewClient {
	public String currentUrl;
	private final ProgressBar progressBar;
	private final boolean fromScreen;
	private final String storeNumber;

	public CustomWebViewClient(Context context, ProgressBar progressBar, boolean fromScreen, String storeNumber) {
		this.progressBar = progressBar;
		this.fromScreen = fromScreen;
		this.storeNumber = storeNumber;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		currentUrl = url;
		if (fromScreen && !storeNumber.isEmpty())
			CookieManager.getInstance().setCookie(url, "inStoreNumber=" + storeNumber);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		progressBar.setVisibility(View.GONE);
	}
}
