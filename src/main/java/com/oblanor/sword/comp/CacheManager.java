/*
 * Keeps JSON arrays in memory by key and persists them to the "cached" SharedPreferences file
 * through doLoad and doCache. getUpdateIds compares cached objects with server [id, updated_at]
 * pairs, keeps the ones that still match, and returns the ids that still have to be fetched.
 * Several mutators also refresh derived data: "products" changes call updateBrandTp, and some
 * "customers" changes recompute levelArrays through extractLevel. Whether the app is the shop
 * version decides which keys are loaded and saved.
 */
package com.oblanor.sword.comp;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.AbladeApp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CacheManager {
    /**
     * put ignores null keys and values, so a lookup of an absent key returns null.
     */
    private HashMap<String,JSONArray> mStores = new HashMap<String,JSONArray>();
    private SharedPreferences mSharedPreferences;
    /**
     * Distinct customer levels; stays empty until extractLevel runs.
     */
    private String[] levelArrays = {};
    public CacheManager(Context context){
    	mSharedPreferences = context.getSharedPreferences("cached", Context.MODE_PRIVATE);
    }
    public void put(String key,JSONArray value) {
        if(value!=null && key!= null ) {
        	mStores.put(key, value);
        }
    }
    public boolean isNeedUpdate(String key,JSONArray all_ids){
        boolean needUpdate = false;

        // Null or empty all_ids gives false without touching the cache; otherwise this has all of
        // getUpdateIds' effects, including pruning the cache and removing pairs from all_ids.
        if ( ( all_ids != null ) && !all_ids.isEmpty() ) {
            JSONArray ids = getUpdateIds(key, all_ids);
            if ( !ids.isEmpty() ) {
                needUpdate = true;
            }
        }

        return needUpdate;
    }

    int indexOfIdPair(JSONArray all_ids,String id) {
      int i;

      // Each element of all_ids is a pair [id, updated_at]; the search compares element 0 and
      // returns -1 when no pair matches.
      for( i=0;i<all_ids.size();i++) {
          if ( id.equals(all_ids.getJSONArray(i).getString(0)) ) {
              return i;
          }
      }
      return -1;
    }
	
    //获得要跟新的产品集合
    public JSONArray getUpdateIds(String key, JSONArray all_ids) {
        JSONArray toUpdateIds = new JSONArray();
        JSONArray objs = mStores.get(key);
        // With nothing cached, every id is returned, e.g. [["a","t1"],["b","t2"]] gives ["a","b"].
        if ( objs == null ) {
            for(int j=0;j<all_ids.size();j++) {
              toUpdateIds.add(all_ids.getJSONArray(j).getString(0));
            }
            return toUpdateIds;
        }
            
        JSONArray upToDate = new JSONArray();
        // Example: cache [{_id:a,updated_at:t1},{_id:b,updated_at:t0}] and all_ids
        // [[a,t1],[b,t2],[c,t3]] keep only a, leave [[b,t2],[c,t3]], and return [b,c].
        for(int i =0;i<objs.size();i++) {
            JSONObject obj = objs.getJSONObject(i);
            String id = obj.getString("_id");
            int index = indexOfIdPair(all_ids,id);
            if ( index != -1 ) {
               JSONArray id_pair = all_ids.getJSONArray(index);
               if(obj.containsKey("updated_at")&&obj.getString("updated_at").equals(id_pair.getString(1))) {
                   upToDate.add(obj);
                   // This changes the caller's array, so the pairs left afterwards are exactly the
                   // ids that need fetching.
                   all_ids.remove(index);
               }
            }
		    
        }
        // Cached objects that are missing from all_ids or have a different timestamp are dropped
        // here.
        mStores.remove(key);
        put(key,upToDate);
        if(key.equals("products")){
    	   AbladeApp.getInstance().updateBrandTp();//更新品牌分类
        }
        for(int j=0;j<all_ids.size();j++) {
              toUpdateIds.add(all_ids.getJSONArray(j).getString(0));
        }
        return toUpdateIds;
    }

    public boolean addJsonArray(String key, JSONArray array){
        JSONArray objs = mStores.get(key);
        // The first array for a key is stored as is; later arrays are appended. Every path returns
        // true.
        if(objs == null) {
            put(key,array);
           if(key.equals("products")){
        	  AbladeApp.getInstance().updateBrandTp();//更新品牌分类
           }
        } else {
        	objs.addAll(array);
        	if(key.equals("products")){
            	 AbladeApp.getInstance().updateBrandTp();//更新品牌分类
            }
            if(key.equals("customers")){
            	extractLevel();//更新用户类型
            }
        }
        return true;
    }

    public boolean addObj(String key, JSONObject obj) {
        JSONArray objs = mStores.get(key);
        // With no array stored under the key, obj is dropped and true is still returned.
        if ( objs != null ) {
            objs.add(obj);
            if(key.equals("products")){
            	AbladeApp.getInstance().updateBrandTp();//更新品牌
            }
            if(key.equals("customers")){
            	extractLevel();//更新用户类型
            }
        }

        return true;
    }

    public   void deleteObj(String key, JSONObject obj) {
        JSONArray objs = mStores.get(key);
        if (objs != null) {
            for(int i=0;i<objs.size();i++) {
                // Matching is by _id; only the first match is removed, and the method then
                // returns.
                if(objs.getJSONObject(i).containsKey("_id") && objs.getJSONObject(i).getString("_id").equals(obj.getString("_id"))) {
                     objs.remove(i);
                     if(key.equals("products")){
                    	 AbladeApp.getInstance().updateBrandTp();//更新品牌
                     }
                     return;
                }
            }
            if(key.equals("customers")){
            	extractLevel();//更新用户类型
            }
        }
    }

    public void updateObj(String key, JSONObject obj) {
        JSONArray objs = mStores.get(key);
        if(objs!=null) {
            for(int i=0;i<objs.size();i++) {
                if(objs.getJSONObject(i).containsKey("_id") && objs.getJSONObject(i).getString("_id").equals(obj.getString("_id"))) {
                     // Replaces the whole object at the same index, so list order is kept.
                     objs.set(i, obj);
                     if(key.equals("products")){
                    	 AbladeApp.getInstance().updateBrandTp();//更新品牌
                     }
                     return;
                }
            }
            if(key.equals("customers")){
               extractLevel();//更新用户类型
        	}
        }
    }

    public JSONArray getJsonArray(String key) {
        return mStores.get(key);
    }

    public JSONObject getJsonObj(String key,String id){
        // Linear scan by _id; returns null when the key has no array or nothing matches.
        JSONArray array = mStores.get(key) ;
        if(array!=null){
             for(Object obj:array){ 
                  JSONObject jsobj = (JSONObject) obj;
                  if(jsobj.getString("_id").equals(id)) {
                      return jsobj;
                  }
                  
             }
             return null;
        }
        return null;
    }
	
    public void doLoad(){
    	// Products are restored in every version; customers only in the shop version, and other
    	// versions get an empty array so that addObj and updateObj have something to act on.
    	if(this.mSharedPreferences.contains("products")){
          	JSONArray products = JSON.parseArray(this.mSharedPreferences.getString("products", null));
            put("products",products);
        }
    	if(AbladeApp.isShopVersion()){
	    	if(this.mSharedPreferences.contains("customers")){
	            JSONArray customers = JSON.parseArray(this.mSharedPreferences.getString("customers", null));
	            put("customers",customers);
	            extractLevel();//获取用户类型
	    	}
        } else {
        	put("customers", new JSONArray());
        }
    }
  
    /**
     * 获取客户类型
     */
    private void extractLevel(){
		JSONArray customers = mStores.get("customers");
		if (customers == null) return;
	 	// The set removes duplicates and null or empty levels are skipped, so the order of
	 	// levelArrays follows set iteration, not the customer order.
	 	Set<String> levelSet = new HashSet<String>();
		 for (Object object : customers) {
		   String level = ((JSONObject) object).getString("level");
				if(null != level && !"".equals(level)){
					levelSet.add(level);
				}
		  }
		levelArrays = levelSet.toArray(new String[]{});
    }
    public String[] getCustomLevelType(){
        // Recomputes lazily while empty; with no customers cached it stays empty.
        if(levelArrays == null || levelArrays.length == 0){
        	extractLevel();
        }
        return levelArrays;
    }
   
    public void doCache() {
        SharedPreferences.Editor   editor = mSharedPreferences.edit();
        // The shop version saves every key; other versions save only products.
        if(AbladeApp.isShopVersion()) {
            for(String key: mStores.keySet()) {
                editor.putString(key, mStores.get(key).toJSONString());
            }
        }else if(mStores.containsKey("products")){
        	editor.putString("products", mStores.get("products").toJSONString());
        }
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public void doClearCache(){
        SharedPreferences.Editor   editor = mSharedPreferences.edit();
        // Keys are blanked rather than removed, so contains() in doLoad still finds them.
        for(String key: mStores.keySet()) {
             editor.putString(key, "");
        }
        editor.commit();
    }

}
