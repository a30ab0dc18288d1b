package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.meltetra.mobile.registry.wsgc.HomeActivity;
import com.meltetra.mobile.registry.wsgc.web.NonLeakingWebView;
import com.ws.giftregistry.ca.R;

import webclient.AndroidJsBridge;
import webclient.CustomWebViewClient;

/*
	This shows the page given by the arguments web_url, from_screen and store_number,
	with pull-to-refresh and its own page history.
 */
public class WebFragment extends Fragment {
	private NonLeakingWebView webView;
	private SwipeRefreshLayout refreshLayout;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_fragment, container, false);
		Bundle args = requireArguments();
		ProgressBar progressBar = view.findViewById(R.id.progress_bar);
		refreshLayout = view.findViewById(R.id.swiperefresh);
		webView = view.findViewById(R.id.webview);
		webView.setWebViewClient(new CustomWebViewClient(getContext(), progressBar,
				args.getBoolean("from_screen"), args.getString("store_number")));
		webView.addJavascriptInterface(new AndroidJsBridge((HomeActivity) requireActivity(), webView), "Android");
		webView.loadUrl(args.getString("web_url"));
		refreshLayout.setOnRefreshListener(this::reloadPage);
		return view;
	}

	// This handles page reload when a user swipes the screen downwards
	private void reloadPage() {
		webView.reload();
		refreshLayout.setRefreshing(false);
	}

	// This turns pull-to-refresh off on pages whose body has the class show-shop or no-scroll
	public void handleTouch() {
		webView.evaluateJavascript("javascript:(function() { return document.getElementsByTagName('body')[0].className;})()",
				bodyClasses -> refreshLayout.setEnabled(!bodyClasses.contains("show-shop") && !bodyClasses.contains("no-scroll")));
	}

	// This goes back in the page history; the web view does nothing when there is none
	public void handleBackPressed() {
		webView.goBack();
	}
}
