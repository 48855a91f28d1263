/*
 * Keeps process-wide state for the app and answers lookups against it. onCreate registers the
 * singleton, opens the "cached" preferences and a CacheManager, then loadData restores the cache,
 * rebuilds brand and type lists from cached products and reloads the video list; cacheData writes
 * these back. Branch, user and stock lookups scan JSON arrays in mBaseData one by one and mostly
 * return empty strings when it is absent. The cart is a list of items plus one pending-action
 * record that the post methods fill and clearLastCartAction applies. setmUser derives role flags
 * and may switch the static current app id that the version checks read.
 */
package com.oblanor.sword;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCUtil;
import com.oblanor.sword.comp.CacheManager;
import com.oblanor.sword.model.CartItem;
import com.umeng.update.UmengUpdateAgent;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Application class holding the shared state of the app: base data, cart, cache and the logged-in user.
 */
public class AbladeApp extends Application {
	
	private String TAG = "AbladeApp";
		
	/**
	 * Holds the arrays read here under the keys "branch", "all_users", "stock" and "videos"; every
	 * lookup checks it for null first and returns an empty result when it is missing.
	 */
	public JSONObject mBaseData = null;
	/**
	 * Created in onCreate, so cart methods need the application to be created before they are
	 * called.
	 */
	public ArrayList<CartItem> mCart = null;
	
	/**
	 * Holds at most one pending cart action as {"action", "id"}; each new record overwrites the
	 * previous one until clearLastCartAction empties it.
	 */
	private JSONObject mCartLastRecord = new JSONObject();
	public HashMap<String,JSON> mDataStore = null;
	public JSONArray mInenvts = null;
	public JSONArray mVideos = null;
	
    /**
     * Only written by setDemo here, which also switches Constants.SERVER_URL, so the two stay in
     * step only when changed through setDemo.
     */
    public boolean isDemo = true;  
	
	/**
	 * Set at the start of onCreate; getInstance throws until then.
	 */
	private static AbladeApp mInstance;
	
	public static CacheManager mCacheManager;
	
	public ArrayList<String> mProductTypes = new ArrayList<>();
	public ArrayList<String> mProductBrands = new ArrayList<>();
	private SharedPreferences mSharedPreferences;
	private static JSONObject mUser=null;
	public boolean mIsFirstStart = false;
	public boolean mBaseDataLoaded = false;
	
	private boolean isSaleRole=false;
	
	private boolean isSysAdmin=false;
	
	private boolean isLoadCompany=false;
	
    /**
     * Uses the default locale, so getDigital parses and prints with that locale's decimal
     * separator.
     */
    private NumberFormat floatFormat = NumberFormat.getInstance();
    private NumberFormat integerFormat;
    
    
    
    public boolean isLoadCompany() {
		return isLoadCompany;
	}


	public void setLoadCompany(boolean isLoadCompany) {
		this.isLoadCompany = isLoadCompany;
	}


	/**
	 * Both formats keep at most two fraction digits; integerFormat is configured the same way as
	 * floatFormat.
	 */
	public AbladeApp() {
        floatFormat.setMaximumFractionDigits(2);;
        integerFormat = NumberFormat.getInstance();
        integerFormat.setMaximumFractionDigits(2);;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
    }
	
    /**
     * mInstance must be set before loadData, because loadData calls clearCacheMemory, which goes
     * through getInstance; preferences and the cache manager must also exist before loadData reads
     * them.
     */
    public void onCreate() {
    	super.onCreate();
    	mInstance = this;
    	mCart = new ArrayList<CartItem>();
    	mDataStore = new HashMap<String,JSON>();
    	UmengUpdateAgent.setUpdateOnlyWifi(false);
    	mSharedPreferences = getSharedPreferences("cached", Context.MODE_PRIVATE);
    	mCacheManager = new CacheManager(this);
    	loadData();
    }
    
    /**
     * Parses the text and prints it again with at most two fraction digits, e.g. "3.14159" becomes
     * "3.14"; parsing reads a leading number, so "12abc" becomes "12", and text that has no
     * leading number is returned unchanged.
     */
    public String  getDigital(final String f){
    	String str=f;
    	try {
    		float i = floatFormat.parse(f).floatValue();
        	str= floatFormat.format(i);
    	} catch (ParseException pe) {
    		Log.d(TAG, pe.getMessage());
    	}
    	return str;
    }
    
    private String getVersion(){
    	// Compared by loadData with the stored "version" to decide mIsFirstStart, and written by
    	// cacheData.
    	return getResources().getString(R.string.ver_no);
    }
    
	public static AbladeApp getInstance() {
		checkAppCreated();
		return mInstance;
	}
	/**
	 * Throws IllegalStateException until onCreate has set mInstance.
	 */
	public static void checkAppCreated() {
		if (mInstance == null) {
			throw new IllegalStateException("Application not created yet!");
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * Turns the branch name into an id through getBranchId, then gathers the names of all users
	 * whose "branch_id" equals it; with duplicate branch names only the first branch's id is used.
	 */
	public  ArrayList<String>  getAllEmployee(final String branchname){	
		ArrayList<String> names = new ArrayList<String>();
		try {
			if(mBaseData == null)
				return names;
			final String branchid = getBranchId(branchname);
			JSONArray users = mBaseData.getJSONArray("all_users");
			for(int i = 0; i < users.size(); i++){
				JSONObject user = users.getJSONObject(i);
				if(user.getString("branch_id").equals(branchid)){
					names.add(user.getString("name"));
			    }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return names;
	}
	
	/**
	 * Returns the "_id" of the first user with both the matching branch and name, or null when
	 * none matches or base data is missing.
	 */
	public String getUserid(final String branchname,final String username){
		try {
			if(mBaseData == null)
				return null;
			final String branchid = getBranchId(branchname);
			JSONArray users = mBaseData.getJSONArray("all_users");
			for(int i = 0; i < users.size(); i++){
				JSONObject user = users.getJSONObject(i);
				if(user.getString("branch_id").equals(branchid)){
					if(user.getString("name").equals(username))
						return user.getString("_id");
			    }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	public String getCurrentBranchName(){
		return getBranchName(getCurrentBid());
	}
	
	public  ArrayList<String>  getAllBranchName(){
		ArrayList<String> names = new ArrayList<String>();
		try {
			
			if(mBaseData == null)
				return names;
			JSONArray branchs = mBaseData.getJSONArray("branch");
			for(int i = 0; i < branchs.size(); i++){
				names.add(branchs.getJSONObject(i).getString("name"));
		    }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return names;
	}
	
	/**
	 * Linear scan of "branch" by "_id"; returns "" when no branch matches.
	 */
	public String getBranchName(final String bid){
		if(mBaseData == null)
			return "";
		try {
			final JSONArray branchs = mBaseData.getJSONArray("branch");
			for(int i = 0; i < branchs.size(); i++){
					JSONObject br = branchs.getJSONObject(i);
					if(br.getString("_id").equals(bid)){
						return br.getString("name");
				
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Reverse of getBranchName: the first branch whose "name" matches gives its "_id".
	 */
	public String getBranchId(final String branchname){
		if(mBaseData == null)
			return "";
		try {
			JSONArray branchs = mBaseData.getJSONArray("branch");
			for(int i = 0; i < branchs.size(); i++){
					JSONObject br = branchs.getJSONObject(i);
					if(br.getString("name").equals(branchname)){
						return br.getString("_id");
				
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public String getBranchAddr(final String bid){
		if(mBaseData == null)
			return "";
		try {
			// The "branch" array is fetched again on each pass, and the loop returns on the first
			// id match.
			for(int i=0;i<mBaseData.getJSONArray("branch").size();i++){
					JSONObject br = mBaseData.getJSONArray("branch").getJSONObject(i);
					if(br.getString("_id").equals(bid)){
					return br.getString("addr");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Finds the logged-in user's entry in "all_users" by comparing "_id" with the user's "userid",
	 * so it needs getmUser to be set.
	 */
	public String getCurrentBid() {
		if(mBaseData == null)
			return "";
		try {
			for(int i=0;i<mBaseData.getJSONArray("all_users").size();i++){
				JSONObject ur = mBaseData.getJSONArray("all_users").getJSONObject(i);
				if(ur.getString("_id").equals(getmUser().getString("userid"))){
					return ur.getString("branch_id");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Same lookup as getCurrentBid but returns the user's "company_id".
	 */
	public String getCurrentCid() {
		if(mBaseData == null)
			return "";
		try {
			for(int i=0;i<mBaseData.getJSONArray("all_users").size();i++){
				JSONObject ur = mBaseData.getJSONArray("all_users").getJSONObject(i);
				if(ur.getString("_id").equals(getmUser().getString("userid"))){
					return ur.getString("company_id");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	public String getUserNameById(final String userid){			
		if(mBaseData == null)
			return "";		
		final JSONArray users = mBaseData.getJSONArray("all_users");
		if(!users.isEmpty()){
			for(Object user:users){
				if(((JSONObject) user).getString("_id").equals(userid))
					return ((JSONObject) user).getString("name");
			}
		}
		return "";
	}
	
	/**
	 * Returns "" when base data is missing or the user list is empty, but null when no app entry
	 * of the user matches the current app id; the last matching entry wins, and the role is
	 * trimmed.
	 */
	public String getUserRole(final String userid){				
		if(mBaseData == null)
			return "";		
		final JSONArray users = mBaseData.getJSONArray("all_users");
		if(users.isEmpty())
			return "";
		String _role=null;
		// getAppid returns null without a logged-in user, so this line needs setmUser to have been
		// called.
		final String curAppid=getAppid().getString("appid");
		for(Object user:users){
			final JSONObject jObject=(JSONObject) user;
			if(jObject.getString("_id").equals(userid)){
				JSONArray appObjects=jObject.getJSONArray("apps");
				for(Object appObject:appObjects){
					String _appid=((JSONObject)appObject).getString("appid");
					if(_appid!=null&&curAppid.equals(_appid)){
						_role=((JSONObject)appObject).getString("role");
					}
				}
			}
		}
		if(_role!=null){
			_role=_role.trim();
		}
		return _role;
	}	
	
	public boolean isSaleRole(){
		return isSaleRole;
	}
	public String  getStockName(final String id){
		if(mBaseData == null)
			return "";
		try {
			for(int i=0;i<mBaseData.getJSONArray("stock").size();i++){
				JSONObject stk = mBaseData.getJSONArray("stock").getJSONObject(i);
				if(stk.getString("_id").equals(id)){
					return stk.getString("name");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public void clearmCart(){	
		mCart.clear();
	}
	public ArrayList<CartItem> getMcart(){
		return mCart;
	}
	
    /**
     * Matches by id and returns the first hit, or null.
     */
    public CartItem getCartItem(String id) {
    	for(CartItem item:mCart){
    		if(item.getId().equals(id))
    			return item;	
    	}
        return null;
    }
	
	/**
	 * Adds the item at once and records a CREATE so clearLastCartAction leaves it in place.
	 */
	public  void addCartItem(CartItem item){
	
		mCart.add(item);
		mCartLastRecord.put("action", Constants.CREATE);
		mCartLastRecord.put("id", item.getId());
	}
   
        /**
         * Removes only the first item with the id; later duplicates stay.
         */
        private void removeCartItem(String id){
    	for(int i=0;i<mCart.size();i++){
    		CartItem item = mCart.get(i);
    		if(item.getId().equals(id)){
	    		mCart.remove(i);
	    		break;
    		}
    	}
	}
	/**
	 * Keeps the item's position by removing it and inserting the new one at the same index;
	 * appends it when no id matches.
	 */
	private void updateCartItem(CartItem item){    	
    	for(int i=0;i<mCart.size();i++){
    		if(mCart.get(i).getId().equals(item.getId())){
    			mCart.remove(i);
    			mCart.add(i, item);
    			return;
    		}    		
    	}
    	mCart.add(item);
    }
    
	private void postAddCartItem(CartItem item) {
		mCartLastRecord.put("action", Constants.CREATE);
		mCartLastRecord.put("id", item.getId());
	}
	
	/**
	 * Only records a DELETE; the item stays in the cart until clearLastCartAction runs, and
	 * nothing is recorded when the id is not in the cart.
	 */
	public void postRemoveCartItem(String id) {
		for(int i=0;i<mCart.size();i++){
    		CartItem item = mCart.get(i);
    		if(item.getId().equals(id)){
    			mCartLastRecord.put("action", Constants.DELETE);
                mCartLastRecord.put("id", item.getId());
	    		break;
    		}
    	}
	}
	
	/**
	 * Records an UPDATE when the id is present; otherwise the item is appended at once and no
	 * action is recorded.
	 */
	public void postUpdateCartItem(CartItem item) {
		for(int i=0;i<mCart.size();i++){
    		if(mCart.get(i).getId().equals(item.getId())){
    			mCartLastRecord.put("action", Constants.UPDATE);
                mCartLastRecord.put("id", item.getId());
                return;
    		}    		
    	}
    	mCart.add(item);
	}
	
    /**
     * Returns the live record, so changes made by the caller change the pending action.
     */
    public JSONObject getLastCartAction() {
    	return mCartLastRecord;
    }
    
    // Applies the last recorded cart action
    public void clearLastCartAction() {
        // Returns early without clearing the record when the recorded id is no longer in the cart.
        if(mCartLastRecord.containsKey("action")){
        	String id = mCartLastRecord.getString("id");
        	CartItem item = getCartItem(id);
    		if(item == null)
    			return;
        	switch(mCartLastRecord.getIntValue("action")){
        	   case Constants.CREATE:
        		   // do nothing
        		   break;
        	   case Constants.DELETE:
        		   removeCartItem(id);
        		   break;
        	   case Constants.UPDATE:
        		   // Passes the cart's own instance found by id, so it is put back at the same
        		   // position.
        		   updateCartItem(item);
        		   break;
        	   default:
        		   break;
        	}    
        }
        // Runs on every path that gets this far, so a record with no "action" is also emptied.
        mCartLastRecord.clear();
    } 
    
	/**
	 * Parses an ISO-like time with a numeric zone and labels it today, yesterday or "MM-dd";
	 * returns "" when parsing fails.
	 */
	public String getTime(String time_with_zone) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		try {
			Date date = sdf.parse(time_with_zone);
			String todySDF = "今天 HH:mm";
			String yesterDaySDF = "昨天 HH:mm";
			String otherSDF = "MM-dd HH:mm";
			Calendar dateCalendar = Calendar.getInstance();
			dateCalendar.setTime(date);

			Date now = new Date();
			Calendar targetCalendar = Calendar.getInstance();
			// Sets the current hour and minute to zero and steps one day ahead, giving the start
			// of tomorrow as the first bound.
			targetCalendar.setTime(now);
			targetCalendar.set(Calendar.HOUR_OF_DAY, 0);
			targetCalendar.set(Calendar.MINUTE, 0);
			targetCalendar.add(Calendar.DATE, 1);

			// Times after tomorrow's start skip the day checks and get the "MM-dd HH:mm" pattern.
			if (dateCalendar.before(targetCalendar)) {
				// Steps back to today's start; a time after it is today, otherwise stepping back
				// one more day tests for yesterday.
				targetCalendar.add(Calendar.DATE, -1);
				if (dateCalendar.after(targetCalendar)) {
					SimpleDateFormat sfd = new SimpleDateFormat(todySDF);
					return sfd.format(date);
				} else {
					targetCalendar.add(Calendar.DATE, -1);
					if (dateCalendar.after(targetCalendar)) {
						SimpleDateFormat sfd = new SimpleDateFormat(
								yesterDaySDF);
						return sfd.format(date);
					} else {
						SimpleDateFormat sfd = new SimpleDateFormat(otherSDF);
						return sfd.format(date);
					}
				}
			} else {
				SimpleDateFormat sdf1 = new SimpleDateFormat(otherSDF);
				return sdf1.format(date);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Only the "yyyy-MM-dd'T'" prefix is parsed, so the time part is ignored and the parsed date
	 * is midnight of that day.
	 */
	public String convertZoneDate(String time_with_zone) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'");
			Date dt = sdf.parse(time_with_zone);
			Calendar now = Calendar.getInstance();
			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH);
			int day = now.get(Calendar.DAY_OF_MONTH);
			// Date's getYear counts from 1900 and getMonth from 0, matching Calendar's month, e.g.
			// a year of 2024 shows as 124.
			if ((dt.getYear() + 1900) == year && dt.getMonth() == month
					&& dt.getDate() == day) {
				return "今天";
			} else if (dt.after(now.getTime()) || dt.before(now.getTime())) {
				// fastjson wraps the formatted date in quotes, e.g. "\"03-05\"", so the substring
				// strips the first and last character to give 03-05.
				String tm = JSON.toJSONStringWithDateFormat(dt, "MM-dd");
				return tm.substring(1, tm.length() - 1);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Same prefix parse and quote stripping as convertZoneDate, without the today check.
	 */
	public String getMMDD(String time_with_zone) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'");
			Date dt = sdf.parse(time_with_zone);
			String tm = JSON.toJSONStringWithDateFormat(dt, "MM-dd");
			return tm.substring(1, tm.length() - 1);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public Drawable getAndroidDrawable(String pDrawableName)
	{

	    // getIdentifier returns 0 when no drawable has that name, which maps to null here.
	    int resourceId = getResources().getIdentifier(pDrawableName, "drawable", "com.oblanor.sword");

	    if (resourceId == 0)
	        return null;
	    else {
	        return getResources().getDrawable(resourceId);
	    }
	}
	
	/**
	 * Returns null when no user is set, otherwise a new object holding the current app id under
	 * "appid".
	 */
	public JSONObject getAppid(){
		
		final JSONObject para=new JSONObject();
		if(getmUser()==null){
			return null;
		}else{
			try {
				para.put("appid", Constants.current_app);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return para;
	}
	
	/**
	 * Empties the objects in place, so references held elsewhere see them empty; mVideos and the
	 * product lists are left alone.
	 */
	public static void clearCacheMemory(){
		
		if(getInstance().getmUser()!=null){
			getInstance().getmUser().clear();
		}
		if(getInstance().mBaseData!=null){
			getInstance().mBaseData.clear();
		}
		if(getInstance().mCart!=null){
			getInstance().mCart.clear();
		}
		if(getInstance().mDataStore!=null){
			getInstance().mDataStore.clear();
		}
		if(getInstance().mInenvts!=null){
    		getInstance().mInenvts.clear();
		}
		
	}

	/**
	 * Writes the "videos" array only when base data is present, and always the current version;
	 * commit is synchronous, then the cache manager stores its own data.
	 */
	public void cacheData() {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		
		if (mBaseData != null) {
    		editor.putString("videos", mBaseData.getJSONArray("videos").toJSONString());
		}
		
		editor.putString("version", getVersion());
		editor.commit();
		mCacheManager.doCache();
	}
	
	/**
	 * A missing stored version, or one that differs from the resource version, marks a first
	 * start.
	 */
	private void loadData() {
		if (mSharedPreferences.contains("version")) {
			String version = mSharedPreferences.getString("version", null);
			if (version.equals(getVersion())) {
				mIsFirstStart = false;
			} else {
				mIsFirstStart = true;
			}
		} else {
			mIsFirstStart = true;
		}	
		// Memory is cleared before the cache loads, and updateBrandTp must follow doLoad because
		// it reads the "products" array from the cache.
		clearCacheMemory();
		mCacheManager.doLoad();
		updateBrandTp();
		// Falls back to an empty array so callers never see a null video list.
		mVideos= JSON.parseArray(mSharedPreferences.getString("videos", null));
		if(mVideos == null)
			mVideos = new JSONArray();
		
	}
    
	 public void setDemo(boolean val){
		 isDemo = val;
		 if(val)
			 Constants.SERVER_URL = "https://demo-server.example";
		 else
			 Constants.SERVER_URL = "https://live-server.example";
	 }
	 
	/**
	 * 汉字转换为汉语拼音首字母，英文字符不变
	 * 
	 * @param input
	 *            汉字
	 * @return 拼音
	 */
	public static String Ch2Pinyin(String input) {
		// Characters above 128 are looked up in pinyin4j and only the first letter of the first
		// reading is kept, e.g. "中国" gives "zg"; characters with no reading are dropped.
		StringBuffer pybf = new StringBuffer();
		char[] arr = input.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] > 128) {
				try {
					String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(arr[i],  defaultFormat);
					if (pinyins != null) {
						pybf.append(pinyins[0].charAt(0));
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			} else {
				pybf.append(arr[i]);
			}
		}
		// Removes every non-word character, so "A-1 中" gives "A1z".
		return pybf.toString().replaceAll("\\W", "").trim();
	}
	
	/**
	 * Rebuilds both lists from the cached products; the maps only remove duplicates, so the lists
	 * come out in hash order, not product order.
	 */
	public void updateBrandTp(){
		mProductTypes.clear();
		mProductBrands.clear();
		HashMap<String,String> _tmp_tp=new HashMap<String,String>();
		HashMap<String,String> _tmp_brd=new HashMap<String,String>();
		
		final JSONArray products=mCacheManager.getJsonArray("products");
    	if(products!=null){
        	for(Object p:products){
        		JSONObject pd=(JSONObject)p;
        		final String  type=BCUtil.getNotNullString(pd.getString("i_type"));
        		final String brand=BCUtil.getNotNullString(pd.getString("brand"));
        		if(!_tmp_tp.containsKey(type)){
        			_tmp_tp.put(type, "type");
        		}
        		if(!_tmp_brd.containsKey(brand)){
        			_tmp_brd.put(brand, "brand");
        		}
        	}
        	mProductBrands.addAll(_tmp_brd.keySet());
        	mProductTypes.addAll(_tmp_tp.keySet());
        	Log.d(TAG,"mProductBrands size " + mProductBrands.size());
    	}else{
    		Log.d("initBrandTp ","null products");
    	}
	
    }
	
	
	/**
	 * A CONNECTING state counts as connected, and a missing NetworkInfo for a type counts as not
	 * connected.
	 */
	public boolean isConnectedToInternet() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
	    NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
	    if (mobile == NetworkInfo.State.CONNECTED
	            || mobile == NetworkInfo.State.CONNECTING) {
	        return true;
	    }
	    if (wifi == NetworkInfo.State.CONNECTED
	            || wifi == NetworkInfo.State.CONNECTING) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Walks the static fields of R.drawable and R.string by reflection and logs the estimated
	 * memory they take; getInt(null) works because the fields are static.
	 */
	void calcDrawable() {
		
	Class<com.oblanor.sword.R.drawable> c=com.oblanor.sword.R.drawable.class;
	Field[] f=c.getFields();
	int id=0;
	Resources res=this.getResources();
	long m=0;
	for(int i=0;i<f.length;i++)
	{
	  try
	  {
	   id=f[i].getInt(null);
	   
	  } catch (IllegalArgumentException e)
	  {
	   e.printStackTrace();
	  } catch (IllegalAccessException e)
	  {
	   e.printStackTrace();
	  }  
	  
	  Drawable d=res.getDrawable(id);
	  if(d instanceof BitmapDrawable){
	   Bitmap b=((BitmapDrawable)d).getBitmap();
	   int w=b.getWidth();
	   int h=b.getHeight();
	   // A 100 by 100 bitmap adds 10000 pixels to the total.
	   long n=w*h;

	   Log.i("app", "the size of "+ f[i].getName() + " is "+w+"X"+h+" pixels");

	   m+=n;
	  }
	}
	Log.i("app", "the area of all bitemap is "+m);
	m=m<<1;//in Bitmap.Config.RGB_565, 2 bytes represent a pixel, so the total size is multiplied by 2
	// m>>20 gives whole megabytes and (m&0xfffff)>>10 the kilobytes left over, e.g. 20000 bytes
	// prints "0M19K".
	Log.w("app", "in Config.RGB_565,the memory occupied by bitemap:"+(m>>20)+"M"+(((m&0xfffff)>>10))+"K");
	m=m<<1;//in Bitmap.Config.ARGB_8888, 4 bytes represent a pixel, so the total size is multiplied by 4
	Log.w("app", "in Config.ARGB_8888,the memory occupied by bitemap:"+(m>>20)+"M"+(((m&0xfffff)>>10))+"K");

	   
	  // String
	  Class<com.oblanor.sword.R.string> c2=com.oblanor.sword.R.string.class;
	  f=c2.getFields();
	  m=0;
	  for(int i=0;i<f.length;i++)
	  {
	   try
	   {
	    id=f[i].getInt(null);
	    
	   } catch (IllegalArgumentException e)
	   {
	    e.printStackTrace();
	   } catch (IllegalAccessException e)
	   {
	    e.printStackTrace();
	   }  
	   
	   // Each string is counted as two bytes per char.
	   String str=res.getString(id);
	   int n=str.length()*2;
	   m+=n;
	  }
	  // The last part is the byte remainder, e.g. m = 1050000 prints "string:1M1K400".
	  Log.i("app", "string:"+(m>>20)+"M"+(((m&0xfffff)>>10))+"K"+(m&0x3ff));
	}
	
	
	/**
	 * Adds 1 before truncating, e.g. 48dp at density 2.0 gives (int) 97.0 = 97.
	 */
	public int Dp2Px(Context context, float dp) {
    	final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 1.0f);
    }
	
	/**
	 * Assumes every row is heightdp tall: 5 rows of 48dp at density 2.0 with a 2px divider give
	 * Dp2Px(240) = 481 plus 10 = 491 pixels.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView,int heightdp) {
	    // 获取ListView对应的Adapter
	    ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter == null) {
	        return;
	    }

	    int totalHeight = 0;
	    int size = listAdapter.getCount();
	    totalHeight = Dp2Px(getApplicationContext(),heightdp * size) + listView.getDividerHeight() * size;
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = totalHeight;
	    listView.setLayoutParams(params);
	}
	
	/**
	 * Reads the static Constants.current_app, which setmUser can switch between the two shop ids.
	 */
	public static boolean isShopVersion(){
		return Constants.current_app.equals("210002") || Constants.current_app.equals("210001");
	}
	
	public static boolean isDiliverVersion(){
		return Constants.current_app.equals("10001");
	}
	
	public JSONObject getmUser() {
		return mUser;
	}
	
	/**
	 * For the two shop ids either one is accepted; any other app id must appear in the result's
	 * "apps" list exactly.
	 */
	public boolean checkLegalAppid(final JSONObject result){
		List<String> appids=new ArrayList<String>();
		JSONArray appObjects=result.getJSONArray("apps");
		for(Object object:appObjects){
			JSONObject appObject=(JSONObject)object;
			String appid=appObject.getString("appid");
			appids.add(appid);
			
		}
		if("210002".equals(Constants.current_app)||"210001".equals(Constants.current_app)){
			return appids.contains("210002") || appids.contains("210001");
		}else{
			return appids.contains(Constants.current_app);
		}
	}

	/**
	 * The user JSON must carry an "apps" array; role flags are set only from matching entries, the
	 * last match wins, and with no match they keep their earlier values.
	 */
	public void setmUser(JSONObject _mUser) {
		mUser = _mUser;
		List<String> appids=new ArrayList<String>();
		List<String> roles=new ArrayList<String>();
		JSONArray appObjects=getmUser().getJSONArray("apps");
		for(Object object:appObjects){
			JSONObject appObject=(JSONObject)object;
			String appid=appObject.getString("appid");
			String role=appObject.getString("role");
			appids.add(appid);
			roles.add(role);
		}
		for(int index=0,size=appids.size();index<size;index++){
			String appid=appids.get(index);
			// In the shop version the current app id switches to whichever shop id the user has,
			// so later isShopVersion calls still return true.
			if(isShopVersion()){
				if("210002".equals(appid)||"210001".equals(appid)){
					Constants.current_app=appid;
					this.isSaleRole=roles.get(index).equals("sales_man");
					this.isSysAdmin=roles.get(index).equals("sys_admin_man");
				}
			}else if(Constants.current_app.equals(appid)){
				this.isSaleRole=roles.get(index).equals("sales_man");
				this.isSysAdmin=roles.get(index).equals("sys_admin_man");
			}
		}
	}
	
	public 	boolean isSysAdmin(){
		return isSysAdmin;
	}
}
