/*
 * Starts a barcode scan from its button, saves the scanned contents in the app's preferences under
 * inStoreNumber, and passes the managed-registry URL for the host to the activity it is attached
 * to. The activity must implement OnScanResultListener, and setHost must be called before a result
 * arrives, or the URL is built with null as its host.
 */
package fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ws.giftregistry.ca.R;

/*
	This scans the barcode that holds the store number, keeps the number as inStoreNumber
	and hands the registry page on to the activity it is attached to.
 */
public class ScanFragment extends Fragment {
	private String host;
	private OnScanResultListener listener;

	public interface OnScanResultListener {
		void onStoreSelected(String url);
	}

	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException when the hosting activity does not implement
		// OnScanResultListener.
		listener = (OnScanResultListener) context;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.scan_fragment, container, false);
		view.findViewById(R.id.scan_button).setOnClickListener(v -> IntentIntegrator.forSupportFragment(this).initiateScan());
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		// A null result means the request was not a scan, so it gets the default handling; a
		// cancelled scan gives null contents and does nothing, so the stored number stays as it
		// was.
		if (result == null) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if (result.getContents() != null) {
			requireContext().getSharedPreferences("registryapp_pref", Context.MODE_PRIVATE).edit()
					.putString("inStoreNumber", result.getContents()).apply();
			listener.onStoreSelected(String.format("https://%s/m/registry/manage-registry.html", host));
		}
	}
}
