package com.calravio.pickit;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The 4 pages of the first-run intro (WelcomeActivity).
 */
public class CustomPagerAdapter extends PagerAdapter {
	final String[] pageTexts = {
			"Pair your printer over Bluetooth",
			"Take a photo or pick one from your gallery",
			"Edit it with filters, stickers, text and frames",
			"Print it"};

	Context context;

	public CustomPagerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return pageTexts.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View pageView = inflater.inflate(com.calravio.instant.R.layout.layout_welcome_page, null);
		((TextView) pageView.findViewById(com.calravio.instant.R.id.textview_welcome_page)).setText(pageTexts[position]);
		container.addView(pageView);
		return pageView;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
