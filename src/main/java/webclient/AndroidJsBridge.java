package webclient;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.meltetra.mobile.registry.wsgc.HomeActivity;

// The page's script reaches the app through this object, named Android.
public class AndroidJsBridge {
	private final HomeActivity activity;
	private final WebView webView;

	public AndroidJsBridge(HomeActivity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	// The page names its brand; the brand selector shows it.
	@JavascriptInterface
	public void setBrand(String brand) {
		webView.post(() -> activity.setBrand(brand));
	}
}
