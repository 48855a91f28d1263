/*
 * Shows a list of product types or product brands taken from app-wide lists, switches between the
 * two with buttons, and opens ProductCategoryActivity for a tapped title. A refresh asks the
 * server for product ids; onFetchDataDone passes them to the cache manager's getUpdateIds, POSTs
 * only the ids it returns, adds the fetched products to the "products" cache and rebuilds the
 * list. mSortTp is shared by the buttons, updateData and the item listener: it picks which list is
 * shown and which "type" extra is sent. The list is also rebuilt on every resume and new intent.
 */
package com.oblanor.sword.product;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.BCUtil;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.AlterDialogException;
import com.oblanor.sword.comp.CommonSimpleAdapter;
import com.oblanor.sword.comp.SimpleListViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductMainActivity extends SimpleListViewActivity {
    private final String TAG = "ProductMainActivity";
    private Button mTypeBtn;
    private Button mBrandBtn;
    private LinearLayout mContent, mBlank;

    @Override
    protected void fetchData() {
        Log.d(TAG, "fetchData ids");
        getProductIds();
    }

    @Override
    protected boolean isNeedFetchData() {
        return false;
    }

    /**
     * A null result just redraws from the app lists. Otherwise the result is cast to JSONArray, so
     * a reply of any other JSON shape throws here.
     */
    @Override
    protected void onFetchDataDone(JSON result) {
        if (result == null) {
            updateData();
        } else {
            // Only the ids that getUpdateIds returns for "products" are fetched; an empty array
            // skips the network and only rebuilds the list.
            JSONArray idsToFetch = AbladeApp.getInstance().mCacheManager.getUpdateIds(
                    "products", (JSONArray) result);
            if (!idsToFetch.isEmpty()) {
                getProduct(idsToFetch);
            } else {
                updateData();
            }
        }
    }

    /**
     * Any mSortTp value other than "i_type" shows brands.
     */
    private void updateData() {
        if (mSortTp.equals("i_type")) {
            updateDataBySrc(AbladeApp.getInstance().mProductTypes);
        } else {
            updateDataBySrc(AbladeApp.getInstance().mProductBrands);
        }
    }

    /**
     * Rebuilds mData with one map per title under the key "title", which matches the adapter's
     * from-key. It then shows mContent and hides mBlank, or the reverse when there are no titles.
     */
    void updateDataBySrc(ArrayList<String> titles) {
        mData.clear();
        for (String title : titles) {
            HashMap<String, Object> kv = new HashMap<String, Object>();
            kv.put("title", title);
            mData.add(kv);
        }
        notifyDataSetChanged();
        if (!mData.isEmpty()) {
            mContent.setVisibility(View.VISIBLE);
            mBlank.setVisibility(View.GONE);
        } else {
            mContent.setVisibility(View.GONE);
            mBlank.setVisibility(View.VISIBLE);
        }
    }

    /**
     * mBlank and mContent are looked up here, so updateDataBySrc needs this method to have run
     * first or it hits null views.
     */
    @Override
    protected SimpleAdapter createSimpleAdapter() {
        SimpleAdapter adapter = new CommonSimpleAdapter(this, mData,
                R.layout.simple_list_item_arrow, new String[]{
                "title",
        }, new int[]{
                R.id.item_title,
        });
        mBlank = (LinearLayout) findViewById(R.id.layout_blank);
        mContent = (LinearLayout) findViewById(R.id.layout2);
        return adapter;
    }

    /**
     * Current grouping: "i_type" for types or "brand" for brands. It starts on types and is also
     * sent as the "type" extra on item clicks.
     */
    String mSortTp = "i_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_product_main);
        super.onCreate(savedInstanceState);
        mListView.setOnItemClickListener(new OnItemListSelectedListener());
        initBtn();
        // Only an intent carrying a "refresh" extra starts a server fetch at creation; otherwise
        // the cached lists shown by onResume are used.
        if (getIntent().hasExtra("refresh")) {
            fetchData();
        }
    }

    /**
     * ProductUpdateActivity returns here with FLAG_ACTIVITY_CLEAR_TOP; the list is redrawn from
     * the app lists, which that screen's cache calls may have changed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        updateData();
    }

    private void initBtn() {
        mTypeBtn = (Button) findViewById(R.id.btn_type);
        mBrandBtn = (Button) findViewById(R.id.btn_brand);
        // Each button redraws before setting mSortTp. Later calls to updateData read mSortTp, so
        // the chosen grouping survives resume.
        mTypeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateDataBySrc(AbladeApp.getInstance().mProductTypes);
                mSortTp = "i_type";
            }
        });
        mBrandBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateDataBySrc(AbladeApp.getInstance().mProductBrands);
                mSortTp = "brand";

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Redraws on every resume so that changes made on other screens show up.
        updateData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Shows the waiting indicator and then starts the id fetch.
     */
    public void onRefresh(View v) {
        Log.d(TAG, "onRefresh");
        waiting();
        fetchData();

    }

    /**
     * Sends the tapped title and the current mSortTp to ProductCategoryActivity. Any exception is
     * only logged and no screen opens.
     */
    class OnItemListSelectedListener implements
            AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            try {

                // The unchecked cast relies on the adapter items being the HashMaps built in
                // updateDataBySrc.
                HashMap<String, Object> kv = (HashMap<String, Object>) mListView
                        .getItemAtPosition(position);
                Log.d("title", BCUtil.getNotNullString(kv.get("title")));
                Log.d("type", mSortTp);

                Intent intent = new Intent(ProductMainActivity.this,
                        ProductCategoryActivity.class);
                intent.putExtra("type", mSortTp);
                intent.putExtra("title", BCUtil.getNotNullString(kv
                        .get("title")));

                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());

            }

        }
    }

    public void addProduct(View v) {
        Intent intent = new Intent(this, ProductAddActivity.class);
        startActivity(intent);
    }

    /**
     * When getAppid returns null, the wait is hidden and a re-login dialog is shown instead of a
     * request. Otherwise a GET is sent with this activity as the callback.
     */
    private void getProductIds() {
        waiting();
        JSONObject para = AbladeApp.getInstance().getAppid();
        if (para == null) {
            hideWaiting();
            new AlertDialog.Builder(this).setTitle("错误").setNegativeButton("取消", null).setMessage("请重新登录").
                    show();
        } else {
            BCHttpService svc = new BCHttpService("/base/product/get_ids.json", BCHttpService.HttpRequestType.GET);
            svc.setCallback(this);
            svc.send(para);
        }
    }

    /**
     * POSTs the app-id fields plus "ids" to find_by_ids. On success the returned array is added to
     * the "products" cache and the list is redrawn; on error or fault a dialog shows the message
     * after a fixed prefix.
     */
    private void getProduct(JSONArray ids) {
        waiting();
        JSONObject para = AbladeApp.getInstance().getAppid();
        BCHttpService svc = new BCHttpService("/base/product/find_by_ids.json",
                BCHttpService.HttpRequestType.POST);
        para.put("ids", ids);
        svc.setCallback(new BCHttpResultInterface() {

            @Override
            public void resultHandler(JSON result) {
                hideWaiting();
                Log.d(TAG, result.toJSONString());
                JSONArray fetched = (JSONArray) result;
                AbladeApp.getInstance().mCacheManager.addJsonArray("products", fetched);
                updateData();
            }

            @Override
            public void errorHandler(String errorMsg) {
                hideWaiting();
                new AlterDialogException(ProductMainActivity.this, "获取产品失败, " + errorMsg);

            }

            @Override
            public void faultHandler(String faultMsg) {
                hideWaiting();
                new AlterDialogException(ProductMainActivity.this, "获取产品失败, " + faultMsg);
            }

        });
        svc.send(para);
    }
}
