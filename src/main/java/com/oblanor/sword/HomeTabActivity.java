/*
 * Hosts the app's main screen. A ViewPager shows the decor views of child activities run inside a
 * LocalActivityManager. A bottom bar of icons and labels, with a sliding indicator, follows the
 * selected page. On create it either logs in with a demo account and builds the tabs once the auth
 * reply arrives, or builds the tabs and loads base data at once. Each request opens one shared
 * ProgressDialog, and whichever callback finishes closes it.
 */
package com.oblanor.sword;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.sword.comp.AlterDialog2Btn;
import com.oblanor.sword.comp.AlterDialogException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;

public class HomeTabActivity extends Activity implements BCHttpResultInterface{
	private static String TAG = "HomeTabActivity";
	private ViewPager mTabPager;
	private ImageView mTab1;
	private ImageView mTab2;
	private ImageView mTab3;
	private ImageView mTab4;
	private ImageView mTabImg;// 动画图片
	private View bottom_btn_view;
	private TextView t1, t2, t3;
	private int zero = 0;// 动画图片偏移量
	private int currIndex = 0;// 当前页卡编号
	private int one ;// 单个水平动画位移
	/**
	 * Set in initTabItem to twice one, the x offset of the indicator under the third tab.
	 */
	private int two ;
	private int three;
	
	private ProgressDialog mDialog; 
	/**
	 * Runs the tab activities embedded in this one; it must get dispatchCreate before getView
	 * starts any of them, and dispatchDestroy in onDestroy.
	 */
	LocalActivityManager manager = null;
	
	private String demopass= "DEMO_PASSWORD_PLACEHOLDER";
    private PopupWindow mPopWindow;  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home_tab);
		// Passing true puts the manager in single mode, so only one embedded activity is resumed
		// at a time.
		manager = new LocalActivityManager(this, true);

		manager.dispatchCreate(savedInstanceState);	
		// Opens the shared dialog before any request, so the waiting() calls inside the request
		// methods then do nothing because mDialog is already set.
		waiting();
		// In demo mode the tabs and base data wait for the login reply; procExpLogin builds them
		// after the user is stored.
		if(AbladeApp.getInstance().isDemo) {
			doLoginExp(null);
		}else {
			initTabItem();
			getBaseData();
		}
		
		MobclickAgent.onError(this);
		if(this.getIntent().hasExtra("isFirst")){
			// With the "isFirst" extra, the welcome popup is posted one second later instead of
			// shown here, so showAtLocation runs after onCreate has returned and the window
			// exists.
			popupHandler.sendEmptyMessageDelayed(0, 1000);
		}
		
		UmengUpdateAgent.update(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Dismisses any open dialog, including the one opened in onCreate, since onResume always
		// follows it.
		hideWaiting();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		hideWaiting();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passes whether the activity is finishing so the manager can destroy its embedded tab
		// activities; app data is then cached through AbladeApp.
		manager.dispatchDestroy(isFinishing());
		AbladeApp.getInstance().cacheData();
	}

	/**
	 * Shows the dialog only when none is open, so nested requests share one; hideWaiting clears
	 * mDialog so the next request can open a fresh dialog.
	 */
	protected final void waiting() {
		if (mDialog == null) {
			mDialog = ProgressDialog
					.show(this, "", Constants.loading, true);
			mDialog.setInverseBackgroundForced(true);
		}
	}

	private final void hideWaiting() {
		try {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a successful /auth.json reply. It stores the reply as the current user and only then
	 * builds the tabs and requests base data. A reply that is not a JSONObject throws
	 * ClassCastException, which is caught and logged, and the tabs are not built.
	 */
	private void procExpLogin(JSON result) {
		try {
			AbladeApp.getInstance().setmUser((JSONObject)result);
			this.initTabItem();
			this.getBaseData();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches app settings with GET and hands the reply's "p" string to doLoginExp; on error or
	 * fault it closes the dialog and leaves through back2Guide. The request body is the one-entry
	 * object {"null":"null"}.
	 */
	private void fetchPass() {
		String url = "/base/init/get_app.json";
		BCHttpService svc = new BCHttpService(url, BCHttpService.HttpRequestType.GET);
		svc.setCallback(new BCHttpResultInterface() {
			@Override
			public void resultHandler(JSON result) {
				JSONObject retObj = (JSONObject) result;
				HomeTabActivity.this.doLoginExp(retObj
						.getString("p").toString());
			}
			
            @Override
            public void errorHandler(String errorMsg) {
            	HomeTabActivity.this.hideWaiting();
            	HomeTabActivity.this.back2Guide();
            }
			
            @Override
            public void faultHandler(String faultMsg) {
            	HomeTabActivity.this.hideWaiting();
            	HomeTabActivity.this.back2Guide();
            }
            
		});
		
		JSONObject para = new JSONObject();
		para.put("null", "null");

		svc.send(para);

		this.waiting();	
	}
	
	/**
	 * Builds {"user":{"login":L,"password":demopass}}, where L is the deliver-version demo user or
	 * the shop demo user. It posts this to /auth.json with this activity as callback, so the reply
	 * lands in resultHandler, faultHandler or errorHandler below.
	 */
	private void doLoginExp(final String encpassword) {		
		String login;
		if(AbladeApp.isDiliverVersion()){
			login=Constants.demo_user;
		}else {
			login=Constants.shop_demo_user;
		}
		
		try {
			JSONObject item = new JSONObject();
			item.put("login", login);
			item.put("password", demopass);
			
			JSONObject user = new JSONObject();
			user.put("user", item);
			
			BCHttpService svc = new BCHttpService("/auth.json", BCHttpService.HttpRequestType.POST);
			svc.setCallback(this);
			
			svc.send(user);
			this.waiting();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * These activity-level handlers serve only the auth request sent by doLoginExp; every other
	 * request sets its own anonymous callback.
	 */
	@Override
	public void resultHandler(JSON result) {
		this.procExpLogin(result);
	}

	/**
	 * Either failure closes the dialog and shows the retry message; the tabs stay unbuilt.
	 */
	@Override
	public void faultHandler(String faultMsg) {
		this.hideWaiting();
		new AlterDialogException(this, "登陆失败！请重试");
	}
	
	@Override
	public void errorHandler(String errorMsg) {
		this.hideWaiting();
		new AlterDialogException(this, "登陆失败！请重试");
	}
	
	/**
	 * Requests base data with the app id parameters; success goes to procBaseData, and failure
	 * closes the dialog and asks the user to log in again.
	 */
	private void getBaseData(){
		JSONObject para = AbladeApp.getInstance().getAppid();
		
		BCHttpService svc = new BCHttpService("/base/init/base_data.json", BCHttpService.HttpRequestType.GET);
		svc.setCallback(new BCHttpResultInterface() {
			
			@Override
			public void resultHandler(JSON result) {
				HomeTabActivity.this.procBaseData(result);
			}
			
            @Override
            public void faultHandler(String faultMsg) {
            	HomeTabActivity.this.hideWaiting();
            	new AlterDialogException(HomeTabActivity.this, "网络异常,请重新登陆");
            }

            @Override
            public void errorHandler(String errorMsg) {
            	HomeTabActivity.this.hideWaiting();
            	new AlterDialogException(HomeTabActivity.this, "网络异常,请重新登陆");
            }			
		});
		svc.send(para);
		
		this.waiting();
	}
	
	/**
	 * Stores only a JSONObject reply. It sets the loaded flag, keeps the whole object and its
	 * "videos" array on AbladeApp, then closes the dialog. Any other reply is logged and the
	 * dialog stays open.
	 */
	private void procBaseData(JSON result){
		try {
			if(result instanceof JSONObject){
					AbladeApp.getInstance().mBaseDataLoaded=true;
					AbladeApp.getInstance().mBaseData=(JSONObject)result;
					AbladeApp.getInstance().mVideos=((JSONObject)result).getJSONArray("videos");
				     this.hideWaiting();
			}else{
				Log.e(TAG, "recv base data error");
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Posts the app id parameters plus "ids" and appends the returned array to the "products"
	 * cache; when getAppid returns null, nothing is sent. On success the dialog is closed only
	 * outside the shop version.
	 */
	private void getProduct(JSONArray ids){
		JSONObject para = AbladeApp.getInstance().getAppid();
		if(para != null){
			BCHttpService svc = new BCHttpService("/base/product/find_by_ids.json", BCHttpService.HttpRequestType.POST);
			para.put("ids", ids);
			svc.setCallback(new BCHttpResultInterface() {
				
				@Override
				public void resultHandler(JSON result) {
					AbladeApp.mCacheManager.addJsonArray("products", (JSONArray)result);
					if(!AbladeApp.isShopVersion())
						HomeTabActivity.this.hideWaiting();
				}
				
	            @Override
	            public void faultHandler(String faultMsg) {
	            	HomeTabActivity.this.hideWaiting();
	            }

	            @Override
	            public void errorHandler(String errorMsg) {
	            	HomeTabActivity.this.hideWaiting();
	            }			
			});
			svc.send(para);
			
			this.waiting();
		}else
			Log.e(TAG, " no user info");
	}
	/**
	 * 初始化ViewPage
	 */
	private void initTabItem() {
		mTabPager = (ViewPager) findViewById(R.id.tabpager);
		mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());

		mTab1 = (ImageView) findViewById(R.id.img_home);
		mTab2 = (ImageView) findViewById(R.id.img_function);
		mTab3 = (ImageView) findViewById(R.id.img_video);

		mTabImg = (ImageView) findViewById(R.id.img_tab_now);
		mTab1.setOnClickListener(new MyOnClickListener(0));
		mTab2.setOnClickListener(new MyOnClickListener(1));
		mTab3.setOnClickListener(new MyOnClickListener(2));

		t1 = (TextView) findViewById(R.id.tx_home);
		t2 = (TextView) findViewById(R.id.tx_function);
		t3 = (TextView) findViewById(R.id.tx_video);
		
		t1.setOnClickListener(new MyOnClickListener(0));
		t2.setOnClickListener(new MyOnClickListener(1));
		t3.setOnClickListener(new MyOnClickListener(2));
		
		bottom_btn_view=findViewById(R.id.main_bottom);

		// 获取屏幕的宽度
		Display currDisplay = getWindowManager().getDefaultDisplay();
		// One is a quarter of the screen width: a 720 px screen gives one=180, two=360, three=540,
		// and the indicator moves in these steps.
		int displayWidth = currDisplay.getWidth();
		one = displayWidth / 4;
		two = one * 2;
		three=one*3;

		ArrayList<View> views = new ArrayList<View>();
		// The deliver version gets home, function and video pages. The shop version gets shop
		// home, shop function and video, except for the sale role. That role gets only the shop
		// function page and has the bottom bar hidden, since there is nothing to switch to.
		if(AbladeApp.isDiliverVersion()){
			Intent intent_home = new Intent(HomeTabActivity.this, HomeActivity.class);
			views.add(getView("HomeActivity", intent_home));
			Intent intent_fun = new Intent(HomeTabActivity.this,
					FunctionActivity.class);
			views.add(getView("FunctionActivity", intent_fun));
			Intent intent_video = new Intent(HomeTabActivity.this,
					VideoActivity.class);
			views.add(getView("VideoActivity", intent_video));
		}else {
			AbladeApp mApp=AbladeApp.getInstance();
			if(!mApp.isSaleRole()){
				Intent intent_home = new Intent(HomeTabActivity.this, ShopHomeActivity.class);
				views.add(getView("ShopHomeActivity", intent_home));
				Intent intent_fun = new Intent(HomeTabActivity.this,
						ShopFunctionActivity.class);
				views.add(getView("ShopFunctionActivity", intent_fun));
				Intent intent_video = new Intent(HomeTabActivity.this,
						VideoActivity.class);
				views.add(getView("VideoActivity", intent_video));
			}else {
				Intent intent_fun = new Intent(HomeTabActivity.this,
						ShopFunctionActivity.class);
				views.add(getView("ShopFunctionActivity", intent_fun));
				this.bottom_btn_view.setVisibility(View.GONE);
			}	
		}
		
		// The page objects are the views themselves, so isViewFromObject compares by identity, and
		// instantiateItem and destroyItem add and remove the same list entries by position.
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		};

		mTabPager.setAdapter(mPagerAdapter);
	}

	
	/**
	 * Starts the activity in the local manager under the given id, or reuses the one already
	 * running under it, and returns its window's decor view as the page content.
	 */
	private View getView(String id, Intent intent) {
	    return manager.startActivity(id, intent).getDecorView();
	}	
		
	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * The page number this listener selects; icons and labels of the same tab get listeners
		 * with equal indexes.
		 */
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			mTabPager.setCurrentItem(index);
		}
	};

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Highlights the new tab, resets the previous one, and slides mTabImg from the previous
		 * tab's offset to the new one; going from page 2 to page 0 with one=180 animates x from
		 * 360 to 0.
		 */
		public void onPageSelected(int arg0) {
			Animation animation = null;
			switch (arg0) {
			case 0:
				mTab1.setImageDrawable(getResources().getDrawable(
						R.drawable.home_s));
				t1.setTextColor(getResources().getColor(R.color.aliceblue));
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
					mTab2.setImageDrawable(getResources().getDrawable(
							R.drawable.function));
					t2.setTextColor(getResources().getColor(R.color.whitesmoke));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
					mTab3.setImageDrawable(getResources().getDrawable(
							R.drawable.video));
					t3.setTextColor(getResources().getColor(R.color.whitesmoke));
				}	
				break;
			case 1:
				mTab2.setImageDrawable(getResources().getDrawable(
						R.drawable.function_s));
				t2.setTextColor(getResources().getColor(R.color.aliceblue));
				if (currIndex == 0) {
					animation = new TranslateAnimation(zero, one, 0, 0);
					mTab1.setImageDrawable(getResources().getDrawable(
							R.drawable.home));
					t1.setTextColor(getResources().getColor(R.color.whitesmoke));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
					mTab3.setImageDrawable(getResources().getDrawable(
							R.drawable.video));
					t3.setTextColor(getResources().getColor(R.color.whitesmoke));
				}
				break;
			case 2:
				mTab3.setImageDrawable(getResources().getDrawable(
						R.drawable.video_s));
				t3.setTextColor(getResources().getColor(R.color.aliceblue));
				if (currIndex == 0) {
					animation = new TranslateAnimation(zero, two, 0, 0);
					mTab1.setImageDrawable(getResources().getDrawable(
							R.drawable.home));
					t1.setTextColor(getResources().getColor(R.color.whitesmoke));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
					mTab2.setImageDrawable(getResources().getDrawable(
							R.drawable.function));
					t2.setTextColor(getResources().getColor(R.color.whitesmoke));
				}

				break;

			}
			// Updated only after the switch, which reads currIndex as the previous page to choose
			// the start offset and the tab to reset.
			currIndex = arg0;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(150); 
			mTabImg.startAnimation(animation);
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageScrollStateChanged(int arg0) {

		}
	}

	/**
	 * Each press does only one step. If a progress dialog is showing, it only closes that.
	 * Otherwise it closes the popup and returns to tab 0, or on tab 0 (or before the tabs are built)
	 * asks to confirm logout.
	 */
	@Override
	public void onBackPressed() {
		if (mDialog != null) {
			this.hideWaiting();
		} else {
			if(mPopWindow != null){
			    mPopWindow.dismiss();
			    mPopWindow = null;
			}

			if(mTabPager != null && mTabPager.getCurrentItem()!=0){
				mTabPager.setCurrentItem(0);
			}
			else{
				
				// Confirming runs doLogout and then back2Guide, which empty the cart and leave
				// this screen.
				new AlterDialog2Btn(
						HomeTabActivity.this, null, null, null){
					@Override
					public void onOk(){
						doLogout();
						back2Guide();
					}
				};
			}
		}		
	}

	public void onBackClick(View v) {
		onBackPressed();
	}
	
	/**
	 * Posts the logout request with empty callbacks and does not wait for its reply; the dialog is
	 * closed and the screen left right away.
	 */
	public void doLogout(){
		JSONObject para = AbladeApp.getInstance().getAppid();
		
		BCHttpService svc = new BCHttpService("/logout.json", BCHttpService.HttpRequestType.POST);
		svc.setCallback(new BCHttpResultInterface() {	
			@Override
			public void resultHandler(JSON result) {
			}
			
            @Override
            public void faultHandler(String faultMsg) {
            }

            @Override
            public void errorHandler(String errorMsg) {
            }			
		});
		svc.send(para);
		
		this.hideWaiting();
		back2Guide();
	}
	
	/**
	 * Empties the cart, then finishes the activity through the default back behaviour.
	 */
	private void back2Guide() {
		AbladeApp app = AbladeApp.getInstance();

		app.clearmCart();
		super.onBackPressed();
		finish();
	}	
	
	/**
	 * Gets the customer id list and asks the cache which ids need fetching. If none do, the dialog
	 * closes; otherwise getCrm runs and its callbacks close it. Failures show the server message
	 * in a dialog.
	 */
	private void getCrmIds() {
		JSONObject para = AbladeApp.getInstance().getAppid();
		
		String url ="/crm/custom/get_ids.json";
		BCHttpService svc = new BCHttpService(url, BCHttpService.HttpRequestType.GET);
		svc.setCallback(new BCHttpResultInterface() {	
			
			@Override
			public void resultHandler(JSON result) {
				JSONArray idsToFetch=AbladeApp.mCacheManager.getUpdateIds("customers", (JSONArray)result);
				if(!idsToFetch.isEmpty()){
					Log.d(TAG, "need get crm.");
					HomeTabActivity.this.getCrm(idsToFetch);
				}else
					HomeTabActivity.this.hideWaiting();
			}
			
            @Override
            public void errorHandler(String errorMsg) {
            	new AlterDialogException(HomeTabActivity.this, errorMsg);
            	HomeTabActivity.this.hideWaiting();
            }			
            
            @Override
            public void faultHandler(String faultMsg) {
            	HomeTabActivity.this.hideWaiting();
            	new AlterDialogException(HomeTabActivity.this, faultMsg);
            }
		});
		
		svc.send(para);
		
		this.waiting();
	}
	
	/**
	 * Posts the app id parameters plus "ids" and adds the returned records to the "customers"
	 * cache.
	 */
	private void getCrm(JSONArray ids){
		JSONObject para = AbladeApp.getInstance().getAppid();	
		
		String url ="/crm/custom/find_by_ids.json";
		BCHttpService svc = new BCHttpService(url, BCHttpService.HttpRequestType.POST);
		para.put("ids", ids);
		svc.setCallback(new BCHttpResultInterface() {	
			
			@Override
			public void resultHandler(JSON result) {
				HomeTabActivity.this.hideWaiting();
				AbladeApp.mCacheManager.addJsonArray("customers", (JSONArray)result);
			}
			
            @Override
            public void errorHandler(String errorMsg) {
            	HomeTabActivity.this.hideWaiting();
            }			
            
            @Override
            public void faultHandler(String faultMsg) {
            	HomeTabActivity.this.hideWaiting();
            }
		});
		svc.send(para);
		
		this.waiting();
	}	
	
	/**
	 * Fetches company records with GET and stores them under the same "customers" cache key that
	 * getCrm uses.
	 */
	private void getCompany(){
		JSONObject para = AbladeApp.getInstance().getAppid();	
		
		String url ="/crm/company.json";
		BCHttpService svc = new BCHttpService(url, BCHttpService.HttpRequestType.GET);
		svc.setCallback(new BCHttpResultInterface() {	
			
			@Override
			public void resultHandler(JSON result) {
				HomeTabActivity.this.hideWaiting();
				AbladeApp.mCacheManager.addJsonArray("customers", (JSONArray)result);
			}
			
            @Override
            public void errorHandler(String errorMsg) {
            	HomeTabActivity.this.hideWaiting();
            }			
            
            @Override
            public void faultHandler(String faultMsg) {
            	HomeTabActivity.this.hideWaiting();
            }
		});
		svc.send(para);
		
		this.waiting();
	}	
	
	/**
	 * For message 0, builds the first-login popup from the launching intent's "name" and "mob"
	 * extras as HTML text. It shows the popup horizontally centred over main_layout and keeps it
	 * in mPopWindow so a back press can dismiss it.
	 */
	private Handler popupHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // 初始化消息..弹窗口  
                // 利用layoutInflater获得View  
                Intent intent = HomeTabActivity.this.getIntent();
                LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.view_first_login, null);
                TextView title=(TextView)view.findViewById(R.id.title);    
                TextView body=(TextView)view.findViewById(R.id.body);
                Button close=(Button)view.findViewById(R.id.btn_close);
                
                title.setText(Html.fromHtml("<br/><b>尊敬的 "+intent.getStringExtra("name")+" :</b> <br/><br/>"
                		+"&nbsp;&nbsp;&nbsp;&nbsp;欢迎使用示例软件，您可以观看管理视频了解示例系统。"
                		+""));
                body.setText(Html.fromHtml("<b>您的登陆信息:</b><br/><br/>&nbsp;&nbsp;&nbsp;&nbsp;账号:&nbsp;"
                        +intent.getStringExtra("mob")+"<br/>"
                        +"&nbsp;&nbsp;&nbsp;&nbsp;密码:&nbsp;手机号码后四位"+"<br/><br/>"
                		+"&nbsp;&nbsp;&nbsp;&nbsp;此账号可同时登陆手机和电脑软件,您可以通过电脑进行更多操作。"));
                
                mPopWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,  
                        LayoutParams.WRAP_CONTENT);  
                mPopWindow.setFocusable(true);
                mPopWindow.setOutsideTouchable(true);
                mPopWindow.showAtLocation((View) HomeTabActivity.this  
                        .findViewById(R.id.main_layout), Gravity.CENTER_HORIZONTAL, 0, 0);  
                // The close button dismisses the window but leaves mPopWindow set; onBackPressed
                // dismisses it again and then clears it.
                close.setOnClickListener(new View.OnClickListener() {  
                      
                    @Override  
                    public void onClick(View v) {  
                        // 使弹出窗口消失  
                        mPopWindow.dismiss();  
                    }  
                });  
                break;
            }
        }
	};
	
}
