/*
 * Intro screen built from a ViewPager of four pages, each inflated from the same layout and given
 * its own image. Four dot images mark the current page. Only the fourth page shows the start
 * button, whose startbutton handler opens GuideActivity. MyOnPageChangeListener swaps the dot
 * images as pages are selected.
 */
package com.oblanor.sword;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class FlashActivity extends Activity {
	
	private static String TAG = "FlashActivity";
	/**
	 * Updated on every page selection.
	 */
	private int currIndex = 0;//当前页卡编号  
	private ViewPager mViewPager;
	private ImageView mPage0;
	private ImageView mPage1;
	private ImageView mPage2;
	private ImageView mPage3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flash);

		// get layout info
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		
		mPage0 = (ImageView) findViewById(R.id.page0);
		mPage1 = (ImageView) findViewById(R.id.page1);
		mPage2 = (ImageView) findViewById(R.id.page2);
		mPage3 = (ImageView) findViewById(R.id.page3);

		LayoutInflater mLi = LayoutInflater.from(this);
		View view1 = mLi.inflate(R.layout.layout_flash, null);
		View view2 = mLi.inflate(R.layout.layout_flash, null);
		View view3 = mLi.inflate(R.layout.layout_flash, null);
		View view4 = mLi.inflate(R.layout.layout_flash, null);

		// Every page's layout has this button, so it is made visible on the last page only.
		View startbtn = view4.findViewById(R.id.btn_start);
		startbtn.setVisibility(View.VISIBLE);

		// view list
		final ArrayList<View> views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);

		// viewpager adapter
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// instantiateItem returns the page view itself, so an identity check matches a key
				// to its page.
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {

				// The image is cleared before removal to drop the bitmap, while the view stays in
				// the list for reuse.
				View view = views.get(position % views.size());
				ImageView img = (ImageView) view.findViewById(R.id.img);
				img.setImageBitmap(null);

				((ViewPager) container).removeView(view);
			}

			@Override
			public Object instantiateItem(View container, int position) {
				ImageView img = (ImageView) views.get(position).findViewById(
						R.id.img);
				img.setImageDrawable(FlashActivity.this.getResources().getDrawable(
						R.drawable.b1));
				
				String drawable_img = "b" + position;
				// The drawable is looked up by name built from the position, so position 2 loads
				// "b2".
				img.setImageDrawable(AbladeApp.getInstance().getAndroidDrawable(drawable_img));
				
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		};

		mViewPager.setAdapter(mPagerAdapter);
	}

	@Override
	protected void onDestroy() {
		mViewPager.destroyDrawingCache();
		super.onDestroy();
	}
	
	public void startbutton(View v){		
		
		Intent intent = new Intent(this, GuideActivity.class);
    	this.startActivity(intent);

		// Finishing removes the intro from the back stack, so Back from GuideActivity does not
		// return here.
		this.finish();
	}
	

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			
			// Each case marks the chosen dot page_now and resets its neighbours to page. Moving
			// from page 1 to page 2 turns dot 2 on and dots 1 and 3 off.
			switch (arg0) {
			
			case 0:
				FlashActivity.this.mPage0.setImageDrawable(FlashActivity.this.getResources().getDrawable(
						R.drawable.page_now));
				FlashActivity.this.mPage1.setImageDrawable(FlashActivity.this.getResources().getDrawable(
						R.drawable.page));
				break;
				
			case 1:
				// change status
				FlashActivity.this.mPage1.setImageDrawable(FlashActivity.this.getResources().getDrawable(
						R.drawable.page_now));
				FlashActivity.this.mPage0.setImageDrawable(FlashActivity.this.getResources().getDrawable(
						R.drawable.page));
				FlashActivity.this.mPage2.setImageDrawable(FlashActivity.this.getResources().getDrawable(
						R.drawable.page));
				break;
				
			case 2:
				FlashActivity.this.mPage2.setImageDrawable(FlashActivity.this.getResources().getDrawable(
						R.drawable.page_now));
				FlashActivity.this.mPage1.setImageDrawable(FlashActivity.this.getResources().getDrawable(
						R.drawable.page));
				FlashActivity.this.mPage3.setImageDrawable(FlashActivity.this.getResources().getDrawable(
						R.drawable.page));
				break;
				
			case 3:
				FlashActivity.this.mPage3.setImageDrawable(FlashActivity.this.getResources().getDrawable(
						R.drawable.page_now));
				FlashActivity.this.mPage2.setImageDrawable(FlashActivity.this.getResources().getDrawable(
						R.drawable.page));
				break;
			}
			
			currIndex = arg0;
		}
	}
}
