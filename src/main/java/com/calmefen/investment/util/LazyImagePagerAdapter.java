package com.calmefen.investment.util;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Pages of images given by URL. A page's image is only requested when the pager creates the page,
 * and the request is dropped when the page is destroyed. A page with an empty URL stays blank.
 */
public class LazyImagePagerAdapter extends PagerAdapter {

	private final Activity activity;
	private final String[] urls;
	private final String[] titles;

	/**
	 * @param urls one image URL per page
	 * @param titles one title per page, at the same index
	 */
	public LazyImagePagerAdapter(Activity activity, String[] urls, String[] titles) {
		this.activity = activity;
		this.urls = urls;
		this.titles = titles;
	}

	@Override
	public int getCount() {
		return urls.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = new ImageView(activity);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		String url = urls[position];
		if (url != null && url.length() > 0) {
			Picasso.with(activity).load(url).into(image);
		}
		container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ImageView image = (ImageView) object;
		Picasso.with(activity).cancelRequest(image);
		container.removeView(image);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
