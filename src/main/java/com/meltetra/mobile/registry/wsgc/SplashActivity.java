/*
 * Routes each launch: a data URI containing linkedUrl= opens HomeActivity with the linked URL, a
 * first run shows the tutorial, and other launches open the default registry page; each path
 * finishes this activity.
 */
package com.meltetra.mobile.registry.wsgc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Open the linked page, the tutorial on first launch, or the home screen
		SharedPreferences prefs = getSharedPreferences("registryapp_pref", Context.MODE_PRIVATE);

		String linkedUrl = null;
		Uri linkedUrlUri = getIntent().getData();

		if (linkedUrlUri != null && linkedUrlUri.toString().contains("linkedUrl=")) {
			// A limit of 2 keeps everything after the first marker, so data ending in
			// linkedUrl=abc yields abc.
			linkedUrl = linkedUrlUri.toString().split("linkedUrl=", 2)[1];
		}

		Intent intent = HomeActivity.createIntent(this, "", String.format("https://%s.%s.%s/m/registry", "www", "kitchenstore", "example"));

		if (linkedUrl != null) {
			intent.putExtra("linkedUrl=", linkedUrl);
			startActivity(intent);
			finish();
		} else if (!prefs.getBoolean("xbrFirstTime", false)) {
			startActivity(new Intent(this, TutorialActivity.class));
			finish();
		} else {
			startActivity(intent);
			finish();
		}
	}
}
