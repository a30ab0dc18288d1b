/*
	Stand-in for the carousel library com.synnapps:carouselview, which no registry serves:
	a swipeable pager of image pages, each filled by the ImageListener by its position.
 */
package com.synnapps.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * In this stub the carousel is itself the ViewPager, with no page indicator; the library's
 * CarouselView is a FrameLayout that holds its own pager and indicator.
 */
public class CarouselView extends ViewPager {
	private int pageCount;
	private ImageListener imageListener;

	private final PagerAdapter pages = new PagerAdapter() {
		@Override
		public int getCount() {
			return imageListener == null ? 0 : pageCount;
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			return view == object;
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			ImageView imageView = new ImageView(container.getContext());
			imageListener.setImageForPosition(position, imageView);
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			container.removeView((View) object);
		}
	};

	public CarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
		setAdapter(pages);
	}

	public void setImageListener(ImageListener imageListener) {
		this.imageListener = imageListener;
		setAdapter(pages);
	}
}
