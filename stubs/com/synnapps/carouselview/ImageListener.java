/*
	Stand-in for the carousel library com.synnapps:carouselview, which no registry serves:
	fills the ImageView of the carousel's page at a position.
 */
package com.synnapps.carouselview;

import android.widget.ImageView;

public interface ImageListener {
	void setImageForPosition(int position, ImageView imageView);
}
