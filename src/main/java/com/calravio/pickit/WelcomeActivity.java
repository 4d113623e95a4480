/*
 * Welcome flow that first shows an intro layout with begin and skip buttons. On begin it hides the
 * intro and shows a ViewPager filled by CustomPagerAdapter, together with a row of four page dots.
 * A page-change listener keeps the dot for the current page filled. Both buttons get a translucent
 * rounded background built in code. Leaving by close or back uses the slide-up/slide-down
 * transition.
 */
package com.calravio.pickit;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.PickitActivity;

public class WelcomeActivity extends PickitActivity {
	/**
	 * Intro layout, hidden by begin.
	 */
	RelativeLayout main;
	/**
	 * Pager of welcome pages, made visible by begin.
	 */
	ViewPager viewPager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.calravio.instant.R.layout.activity_welcome);

		main = (RelativeLayout) findViewById(com.calravio.instant.R.id.welcome_main);

		viewPager = (ViewPager) findViewById(com.calravio.instant.R.id.welcome_viewpager);
		viewPager.setAdapter(new CustomPagerAdapter(this));

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Every dot is reset to empty first, so only the current page's dot ends up
				// filled; e.g. moving from page 0 to page 2 empties dot 1 and fills dot 3. A
				// position above 3 matches no case and leaves all four empty, and a missing dot
				// view is swallowed by the catch.
				try {
					ImageView iv1 = (ImageView) findViewById(com.calravio.instant.R.id.welcome_tabdot1);
					iv1.setImageResource(com.calravio.instant.R.drawable.welcome_tab_dot_empty);
					iv1 = (ImageView) findViewById(com.calravio.instant.R.id.welcome_tabdot2);
					iv1.setImageResource(com.calravio.instant.R.drawable.welcome_tab_dot_empty);
					iv1 = (ImageView) findViewById(com.calravio.instant.R.id.welcome_tabdot3);
					iv1.setImageResource(com.calravio.instant.R.drawable.welcome_tab_dot_empty);
					iv1 = (ImageView) findViewById(com.calravio.instant.R.id.welcome_tabdot4);
					iv1.setImageResource(com.calravio.instant.R.drawable.welcome_tab_dot_empty);

					switch (position) {
						case 0:
							iv1 = (ImageView) findViewById(com.calravio.instant.R.id.welcome_tabdot1);
							iv1.setImageResource(com.calravio.instant.R.drawable.welcome_tab_dot_filled);
							break;
						case 1:
							iv1 = (ImageView) findViewById(com.calravio.instant.R.id.welcome_tabdot2);
							iv1.setImageResource(com.calravio.instant.R.drawable.welcome_tab_dot_filled);
							break;
						case 2:
							iv1 = (ImageView) findViewById(com.calravio.instant.R.id.welcome_tabdot3);
							iv1.setImageResource(com.calravio.instant.R.drawable.welcome_tab_dot_filled);
							break;
						case 3:
							iv1 = (ImageView) findViewById(com.calravio.instant.R.id.welcome_tabdot4);
							iv1.setImageResource(com.calravio.instant.R.drawable.welcome_tab_dot_filled);
							break;
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		Button begin = (Button) findViewById(com.calravio.instant.R.id.welcome_begin);
		Button skip = (Button) findViewById(com.calravio.instant.R.id.welcome_skip);
		// Any Exception or Error while styling leaves the buttons with their layout backgrounds
		// and lets onCreate finish.
		try {
			GradientDrawable gd1 = new GradientDrawable();
			// 0xaa000000 is ARGB: black with alpha 0xaa (170 of 255), about two-thirds opaque, so
			// content behind the button shows through.
			gd1.setColor(0xaa000000);
			Utils.setCornerRadius(gd1, 60, 60, 60, 60);
			begin.setBackground(gd1);
			GradientDrawable gd2 = new GradientDrawable();
			gd2.setColor(0xaa000000);
			Utils.setCornerRadius(gd2, 60, 60, 60, 60);
			skip.setBackground(gd2);
		} catch (Exception e) {
		} catch (java.lang.Error er) {
		}
	}

	/**
	 * Switches from the intro to the pager: GONE removes the intro from layout entirely, then the
	 * pager and the dot row become visible.
	 */
	public void begin(View view) {
		main.setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);

		View v = findViewById(com.calravio.instant.R.id.welcome_tabdots);
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * Finishes first and then sets the exit slide, the same order used for the back key.
	 */
	public void close(View view) {
		this.finish();
		overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
	}
}
