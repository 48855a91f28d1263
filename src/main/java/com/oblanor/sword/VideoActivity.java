/*
 * Lists videos from AbladeApp.getInstance().mVideos in a ListView and opens a tapped item's "addr"
 * in an external player as video/mp4. updateData flattens each JSON entry into mData, and the
 * SimpleAdapter reads that same list. The list is loaded in onCreate, in onNewIntent, from the
 * refresh button, and once more by a handler message two seconds after creation.
 */
package com.oblanor.sword;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoActivity extends Activity implements AdapterView.OnItemClickListener{
	private final String TAG = "VideoActivity";
	private ListView mListView;
	
	private SimpleAdapter mAdapter = null;
	/**
	 * Refilled in place by updateData, never reassigned, because the adapter keeps a reference to
	 * this exact list.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Message 0 triggers a reload of the list from the shared video data.
	 */
	private Handler video_content = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				updateData();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		initRefreshBtn();
		// Runs before initList, while mAdapter is still null, so no notify happens and the adapter
		// starts with the data already filled.
		updateData();
		initList();
		// A second load 2000 ms later picks up mVideos if it was set in the meantime.
		video_content.sendEmptyMessageDelayed(0, 2000);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		updateData();
	};

	@Override
	protected void onResume(){
		super.onResume();
		Log.d(TAG,"onResume");
	};
	
	private void updateData() {
		// With no video data, mData and the list are left as they were.
		if ( AbladeApp.getInstance().mVideos == null ) {
			return;
		}
		JSONArray videos = AbladeApp.getInstance().mVideos;
		mData.clear();
		for(Object o: videos) {
			JSONObject jo = (JSONObject) o;
			HashMap<String, Object> wrapper = new HashMap<String, Object>();
			// Each array element is an object holding one entry whose value is the video object;
			// that first value is copied into kv, for example
			// {"v1":{"name":...,"type":...,"addr":...}} gives a map with name, type and addr.
			wrapper.putAll(jo);
			HashMap<String, Object> kv =  new HashMap<String, Object>();
			kv.putAll((JSONObject)wrapper.values().iterator().next());
			mData.add(kv);
		}
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void initList() {
		mListView = (ListView) findViewById(R.id.list);
		
		 // Only name and type are shown in each row; addr stays in the map for onItemClick.
		 mAdapter = new SimpleAdapter(this, mData,
				 R.layout.simple_list_item_video,
					new String[]{"name","type"}, new int[]{R.id.name,R.id.type});
		 
	     mListView.setAdapter(mAdapter);
	     mListView.setOnItemClickListener(this);
	 }
	 
	 public void onItemClick(AdapterView<?> parent, View v, int position, long id){
		 try {
			 String url;
			 // getItemAtPosition returns the map that updateData put into mData.
			 HashMap<String,Object> item = (HashMap<String,Object>) mListView.getItemAtPosition(position);
			 url = ((String) item.get("addr")).toString();
			 Uri uri = Uri.parse(url);
			 Intent intent = new Intent(Intent.ACTION_VIEW);
			 Log.v("URI:::::::::",uri.toString());
			 intent.setDataAndType(uri, "video/mp4");
			 startActivity(intent);
		 } catch(Exception e ) {
			 // Any failure, such as a missing addr or no app able to play the video, is logged and
			 // the click is ignored.
			 Log.e(TAG,e.getMessage());
		 }
	 }
	 
	 @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

   private ProgressBar mProgressBar;
   private ImageView mRefreshBtn;
   private void initRefreshBtn() {
	   mProgressBar = (ProgressBar) findViewById(R.id.refresh_progress);
	   mRefreshBtn  = (ImageView) findViewById(R.id.refresh_btn);
   }
   
   private void waiting(){
	   mProgressBar.setVisibility(View.VISIBLE);
	   mRefreshBtn.setVisibility(View.GONE);
   }
   
   private void hideWaiting(){
	   mProgressBar.setVisibility(View.GONE);
	   mRefreshBtn.setVisibility(View.VISIBLE);
   }

   public void onRefresh(View v){
        // Re-reads the "videos" array from mBaseData into mVideos before rebuilding the list.
        AbladeApp.getInstance().mVideos = AbladeApp.getInstance().mBaseData.getJSONArray("videos");
	    waiting();
		updateData();
		mAdapter.notifyDataSetChanged();
	    hideWaiting();
   }
}
