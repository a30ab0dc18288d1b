/*
 * Shows a two-page carousel of tutorial images, and on continue opens HomeActivity on the default
 * registry page and finishes itself.
 */
package com.meltetra.mobile.registry.wsgc;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;
import com.ws.giftregistry.ca.R;

public class TutorialActivity extends AppCompatActivity {
	int[] tutorialImages = {R.drawable.xbr_tutorial1, R.drawable.xbr_tutorial2};

	/**
	 * The carousel calls this for each page position from 0 to the page count minus 1, which
	 * indexes tutorialImages.
	 */
	ImageListener imageListener = (position, imageView) -> setTutorialImage(position, imageView);

	private void setTutorialImage(int position, ImageView imageView) {
		// The 100 is in pixels, not dp.
		imageView.setPadding(0, 100, 0, 0);
		imageView.setImageResource(tutorialImages[position]);
	}

	public void handleContinue(View view) {
		startActivity(HomeActivity.createIntent(this, "", String.format("https://%s.%s.%s/m/registry", "www", "kitchenstore", "example")));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_layout);
		CarouselView carouselView = findViewById(R.id.carouselView);
		carouselView.setPageCount(tutorialImages.length);
		carouselView.setImageListener(imageListener);
	}
}
