/*
 * Abstract base screen that shows a pull-to-refresh list through a SimpleAdapter over mData,
 * leaving creation of the adapter and the fetching to subclasses. onCreate builds a
 * weak-referencing handler and wires the views in init. loadData then either starts a subclass
 * fetch with the progress bar shown, or completes at once. Fetch outcomes arrive through the
 * BCHttpResultInterface callbacks, which hide the progress bar, hand data to onFetchDataDone and
 * post a message coded by mState. The handler then refreshes the adapter and tells the pull-down
 * container which action finished. mState is shared by onRefresh, onMore and the posting code, so
 * it must name the action in flight before its completion is posted.
 */
package com.oblanor.sword.comp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.sword.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Simple List View
 */
public abstract class SimpleListViewActivity extends Activity 
	implements PullDownLstContainer.OnPullDownListener, AdapterView.OnItemClickListener, BCHttpResultInterface 
{
	private static String TAG = "SimpleListViewActivity";
	
	/**
	 * These codes double as mState values, and the handler switches on them to pick the container
	 * notification.
	 */
	private static final int WHAT_DID_LOAD_DATA  = 0;
    private static final int WHAT_DID_REFRESH    = 1;
    private static final int WHAT_DID_MORE       = 2;
    
    // views
    protected PullDownLstContainer 	mPullDownView;
    protected ListView 			   	mListView;
    protected SimpleAdapter 	   	mAdapter;
    protected ArrayList<HashMap<String, Object>> mData = null;
    private   ProgressBar 			mProgressBar;
    private   ImageView   			mRefreshBtn;
    /**
     * One per screen, so each screen's completion messages reach its own views; onCreate and
     * onNewIntent set it, and it holds the activity only through a weak reference.
     */
    private Handler 			mUIHandler;
    /**
     * Holds the action in flight; notifUIWorkDone uses it as the message code, so each action sets
     * it before the work it starts completes.
     */
    protected int mState;
    
    // init views
	protected void init() {
		// findViewById here needs a content view holding pull_down_view, refresh_progress and
		// refresh_btn by the time onCreate reaches init.
		mData 		   = new ArrayList<HashMap<String, Object>>();
    	mPullDownView  = (PullDownLstContainer) findViewById(R.id.pull_down_view);
        mPullDownView.setOnPullDownListener(this);
        mListView 	   = mPullDownView.getListView();
        mAdapter  	   = createSimpleAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mState = WHAT_DID_LOAD_DATA;        
        mPullDownView.enableAutoFetchMore(false, 1);
        this.initRefreshBtn();
	}
	
	protected abstract SimpleAdapter createSimpleAdapter();
	

	protected abstract void fetchData();
	protected abstract boolean isNeedFetchData();
	protected abstract void onFetchDataDone(JSON result);
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The handler must exist before loadData, because loadData can post a completion message
        // synchronously.
        mUIHandler = new MyHandler(this);
        init();
        this.loadData();
    }
	
	/**
	 * Static with a weak reference, so a queued message does not keep a destroyed screen alive;
	 * once it is collected, messages are dropped.
	 */
	static class MyHandler extends Handler {
        WeakReference<SimpleListViewActivity> mActivity;
        MyHandler(SimpleListViewActivity activity) {
            mActivity = new WeakReference<SimpleListViewActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            SimpleListViewActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case WHAT_DID_REFRESH:    	
		            activity.mAdapter.notifyDataSetChanged();	            
		            activity.mPullDownView.notifyDidRefresh();
                    break;
                    
                case WHAT_DID_MORE:                  	
                    activity.mAdapter.notifyDataSetChanged();            	
                    activity.mPullDownView.notifyDidMore();
                    break;
                    
                // An initial load refreshes the adapter only when the message carries an object;
                // it always tells the container the load ended.
                case WHAT_DID_LOAD_DATA:                    
                	if (msg.obj!=null) {
                		activity.mAdapter.notifyDataSetChanged();
                	}
                	activity.mPullDownView.notifyDidLoad();
                    break;
            }
        }
    }
	
	@Override  
	protected void onNewIntent(Intent intent) { 
		super.onNewIntent(intent);
		// A new handler is made for the new intent, then the current data is reported as done with
		// a null result, using whatever mState holds.
		mUIHandler = new MyHandler(this);
		this.onFetchDataDone(null);
		this.notifUIWorkDone();
	} 
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override  
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		
	}

	@Override
	public void onRefresh() {		
		mState = WHAT_DID_REFRESH;		
		this.loadData();
	}

	@Override
	public void onMore() {
		 // No fetch happens here; a background thread just posts WHAT_DID_MORE, and since
		 // mUIHandler was created on the main thread, the handler runs there.
		 new Thread(new Runnable() {
	            @Override
	            public void run() {
		            mState = WHAT_DID_MORE;
		            Message msg = mUIHandler.obtainMessage(mState);	            
		            // The timestamp string only makes obj non-null; the handler never reads its
		            // text.
		            msg.obj = "After refresh " + System.currentTimeMillis();
		            msg.sendToTarget();
	            }
	        }).start();
	}
	
	/**
	 * Posts the completion for the action currently named by mState.
	 */
	private void notifUIWorkDone() {
		Message msg = mUIHandler.obtainMessage(mState);	            
        msg.obj = "After refresh " + System.currentTimeMillis();
        msg.sendToTarget();
	}
	
	/**
	 * On the fetch path, completion is posted later by resultHandler, errorHandler or
	 * faultHandler; otherwise the subclass gets a null result and the completion is posted
	 * immediately.
	 */
	private void loadData() {
		if(this.isNeedFetchData()) {
	        this.waiting();
			this.fetchData();
		} else {
			this.onFetchDataDone(null);
			this.notifUIWorkDone();
		}
	}
	
	@Override
	public void resultHandler(JSON result) {
		
		this.hideWaiting();
		// The subclass updates mData before the message is posted, so notifyDataSetChanged in the
		// handler sees the new rows.
		this.onFetchDataDone(result);
		this.notifUIWorkDone();
	}

	@Override
	public void errorHandler(String errorMsg) {
		
		// On failure onFetchDataDone is skipped, so mData keeps its rows, but the container is
		// still told the action ended.
		Toast.makeText(this, "刷新失败,请检查网络状况", Toast.LENGTH_SHORT).show();
		this.hideWaiting();
		this.notifUIWorkDone();
	}
	
	@Override
	public void faultHandler(String faultMsg) {
		
		Toast.makeText(this, "刷新失败,请检查网络状况", Toast.LENGTH_SHORT).show();
		this.hideWaiting();
		this.notifUIWorkDone();
	}
	
	protected void initRefreshBtn() {
		mProgressBar = (ProgressBar) findViewById(R.id.refresh_progress);
		mRefreshBtn  = (ImageView)   findViewById(R.id.refresh_btn);
	}
	
	protected void waiting() {
		mProgressBar.setVisibility(View.VISIBLE);
		mRefreshBtn.setVisibility(View.GONE);
	}
	
	protected void hideWaiting() {
		mProgressBar.setVisibility(View.GONE);
		mRefreshBtn.setVisibility(View.VISIBLE);
	}
	
	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}
	
}
