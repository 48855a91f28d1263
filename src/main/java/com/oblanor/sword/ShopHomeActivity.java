/*
 * Shows a home screen with two buttons that open the member-adding and dashboard screens, and a
 * four-page ViewPager carousel that moves forward by itself every five seconds. The timer runnable
 * and the page-change listener share mCurrIndex. The timer advances it and wraps from 3 back to 0,
 * and swipes overwrite it through onPageSelected. The timer is rescheduled in onResume and
 * cancelled in onPause. A back press goes through a confirmation dialog before the activity
 * finishes.
 */
package com.oblanor.sword;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblanor.sword.comp.AlterDialog2Btn;
import com.oblanor.sword.dashboard.ShopDashBoardActivity;
import com.oblanor.sword.shop.AddMemberActivity;

import java.util.ArrayList;

public class ShopHomeActivity extends Activity{

	private static String TAG = "HomeActivity";

	private Intent intent;
	float startX = 0;

	private ViewPager mViewPager;
	private ImageView mPage0;
	private ImageView mPage1;
	private ImageView mPage2;
	private ImageView mPage3;

	/**
	 * Ranges 0..3, matching the four views that initViewer gives the adapter.
	 */
	private int mCurrIndex = 0;// 当前页面

	private Handler handler = new Handler();
	/**
	 * Each run moves the pager one page and reposts itself 5000 ms later, so once started it keeps
	 * cycling until removeCallbacks in onPause.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// At index 3 it wraps to 0 instead of going to 4, which would be past the last of the
			// four pages.
			if (mCurrIndex >= 3) {
				mCurrIndex = 0;
			} else {
				mCurrIndex += 1;
			}
			mViewPager.setCurrentItem(mCurrIndex, true);
			handler.postDelayed(runnable, 5000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.activity_home);
	   Log.d(TAG," onCreate ");
	   initBtn();
	   initViewer();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Rebuilds the layout and rebinds the buttons and the pager in the same way onCreate does;
		// the runnable.run() inside initViewer posts another callback.
		setContentView(R.layout.activity_home);
		initBtn();
		initViewer();

	}

	private void initBtn() {
		LinearLayout ly = (LinearLayout) findViewById(R.id.ly_homeview);
		ly.setBackgroundResource(R.drawable.shop_home_view);
		Button btn_left = (Button) findViewById(R.id.btn_order);
		Button btn_right = (Button) findViewById(R.id.btn_dashbd);
		// Each listener replaces the shared intent field with a new Intent before starting the
		// target screen.
		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(ShopHomeActivity.this,
						AddMemberActivity.class);
				startActivity(intent);
			}

		});
		btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(ShopHomeActivity.this,
						ShopDashBoardActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// Pairs with removeCallbacks in onPause so the carousel only advances while the activity
		// is in the foreground.
		handler.postDelayed(runnable, 5000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			handler.removeCallbacks(runnable);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		// Null texts keep the dialog layout's own labels; only onOk calls the real onBackPressed,
		// so cancelling leaves the activity open.
		new AlterDialog2Btn(this,null,null,null) {
			@Override
			public void onOk() {
				ShopHomeActivity.super.onBackPressed();
			}
		};
	}
	
	/**
	 * 初始页面
	 */
	private void initViewer() {
		// Must run after setContentView, since every view looked up here comes from activity_home.
		mViewPager = (ViewPager) findViewById(R.id.intr);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		mPage0 = (ImageView) findViewById(R.id.page0);
		mPage1 = (ImageView) findViewById(R.id.page1);
		mPage2 = (ImageView) findViewById(R.id.page2);
		mPage3 = (ImageView) findViewById(R.id.page3);
		
		LayoutInflater mLi = LayoutInflater.from(this);
		// Four copies of the same layout; their index in views is the pager position they are
		// shown at.
		View view1 = mLi.inflate(R.layout.layout_intr, null);
		View view2 = mLi.inflate(R.layout.layout_intr, null);
		View view3 = mLi.inflate(R.layout.layout_intr, null);
		View view4 = mLi.inflate(R.layout.layout_intr, null);
		final ArrayList<View> views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// instantiateItem returns the page View itself as the key, so an identity
				// comparison is enough.
				return arg0 == arg1;
			}
			@Override
			public int getCount() {
				return views.size();
			}
			@Override
			public void destroyItem(View container, int position, Object object) {
				View view = views.get(position % views.size());
				ImageView img = (ImageView) view.findViewById(R.id.img);
				// Clears the bitmap before detaching the page, so the removed view no longer holds
				// its image.
				img.setImageBitmap(null);
				((ViewPager) container).removeView(view);
			}
			@Override
			public Object instantiateItem(View container, int position) {
		        ImageView img = (ImageView)views.get(position).findViewById(R.id.img);
		        // b1 is set first and then replaced by the drawable looked up by name, for example
		        // position 2 asks for "sys_intr_2".
		        img.setImageDrawable(getResources().getDrawable(R.drawable.b1));
		        String drawable_img = "sys_intr_"+position;
		        img.setImageDrawable(AbladeApp.getInstance().getAndroidDrawable(drawable_img));
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		};
		mViewPager.setAdapter(mPagerAdapter);
		// Starts the cycle at once: mCurrIndex goes from 0 to 1, the pager scrolls to page 1, and
		// the next step is queued for 5000 ms later.
		runnable.run();
	}
	
	/**
     * Menu返回按钮点击监听方法
     * @param v
     */
	public void onBackClick(View v) {
		// The public View-parameter signature matches what a layout onClick attribute calls.
		onBackPressed();
	}
	
	public void onAbout(View v) {
		Intent intent = new Intent(this,AboutActivity.class);
		startActivity(intent);
	}

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
	    @Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
	    }
	
	    @Override
		public void onPageSelected(int arg0) {
			// Marks the selected dot with page_now and resets the neighbouring dots to page.
			switch (arg0) {
			case 0:
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.page_now));
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.page));
				mPage3.setImageDrawable(getResources().getDrawable(
						R.drawable.page));
				break;
			case 1:
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.page_now));
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.page));
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.page));
				break;
			case 2:
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.page_now));
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.page));
				mPage3.setImageDrawable(getResources().getDrawable(
						R.drawable.page));
				break;
			case 3:
				mPage3.setImageDrawable(getResources().getDrawable(
						R.drawable.page_now));
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.page));
				break;
			default:
				break;
			}
			// Keeps the timer in step with swipes, so the next tick continues from the page the
			// user chose.
			mCurrIndex = arg0;
		}
	
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

}
