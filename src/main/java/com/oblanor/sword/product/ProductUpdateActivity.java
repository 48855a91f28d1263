/*
 * Edits one product passed as a JSON string in the "data" extra: the form is filled from its keys,
 * Done POSTs the edited fields to an update URL keyed by its "_id", and delete POSTs that id after
 * a confirmation. While a request runs, a progress dialog is held in mDialog, and a back press
 * dismisses it instead of leaving. On success the "products" cache entry is replaced or removed,
 * then ProductMainActivity is started with FLAG_ACTIVITY_CLEAR_TOP and this screen finishes.
 * Update replies reach this activity's own handlers; delete replies go to an anonymous callback.
 */
package com.oblanor.sword.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.sword.AbladeApp;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.AlterDialogException;
import com.oblanor.sword.comp.BCEditText;

public class ProductUpdateActivity extends Activity implements
        BCHttpResultInterface {
    private static String TAG = "ProductUpdateActivity";
    private BCEditText mName, mCode, mBuyinPrice, mPrice, mColor, mTp, mSpec,
            mBrand;
    protected ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If product is null, initInfo binds no fields. sendUpdate then throws inside its try,
        // which only prints the stack trace.
        String data = getIntent().getStringExtra("data");
        product = JSON.parseObject(data);
        setContentView(R.layout.activity_product_update);
        initInfo();
    }

    /**
     * product is the parsed input; mid is its "_id", used in the update URL and in the delete
     * body.
     */
    JSONObject product;
    String mid;

    /**
     * Each field is filled only when its key is present, so missing keys leave the field empty.
     * All eight fields are bound only inside this null check.
     */
    private void initInfo() {
        if (product != null) {
            mid = product.getString("_id");
            mTp = (BCEditText) findViewById(R.id.type);
            if (product.containsKey("i_type")) {
                mTp.setText(product.getString("i_type"));
            }
            mBrand = (BCEditText) findViewById(R.id.brand);
            if (product.containsKey("brand")) {
                mBrand.setText(product.getString("brand"));
            }
            mCode = (BCEditText) findViewById(R.id.code);
            if (product.containsKey("code")) {
                mCode.setText(product.getString("code"));
            }
            mName = (BCEditText) findViewById(R.id.name);
            if (product.containsKey("name")) {
                mName.setText(product.getString("name"));
            }
            mSpec = (BCEditText) findViewById(R.id.spec);
            if (product.containsKey("spec")) {
                mSpec.setText(product.getString("spec"));
            }
            mColor = (BCEditText) findViewById(R.id.color);
            if (product.containsKey("color")) {
                mColor.setText(product.getString("color"));
            }
            mPrice = (BCEditText) findViewById(R.id.sale_price);
            if (product.containsKey("price")) {
                mPrice.setText(product.getString("price"));
            }
            mBuyinPrice = (BCEditText) findViewById(R.id.buyin_price);
            if (product.containsKey("purchase_price")) {
                mBuyinPrice.setText(product.getString("purchase_price"));
            }

        }

    }

    /**
     * Any existing dialog is dismissed first, so mDialog refers only to the newest one.
     */
    protected final void waiting() {
        Log.d(TAG, "showWaiting");
        hideWaiting();
        mDialog = ProgressDialog.show(this, "",
                Constants.loading,
                true);
    }

    /**
     * Any Throwable from dismiss is logged, not rethrown; mDialog is cleared only after a dismiss
     * that succeeds.
     */
    private final void hideWaiting() {
        try {
            Log.d(TAG, "dismiss waiting");
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Throwable e) {
            Log.e(TAG, "[showWaiting]" + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * While a dialog is showing, back only closes it; the request is not cancelled and its
     * callback still runs.
     */
    @Override
    public void onBackPressed() {
        if (mDialog != null) {
            hideWaiting();
        } else
            super.onBackPressed();
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * The cache is updated only when "op_result" is the string "true"; the first object in
     * "ref_object" becomes the cached entry. For example,
     * {"op_result":"true","ref_object":[{...}]} updates the cache, but the screen navigates back
     * even when op_result is not "true".
     */
    private void onUpdateOk(JSONObject result) {
        if (result != null && result.containsKey("op_result")
                && result.getString("op_result").equals("true")) {
            AbladeApp.getInstance().mCacheManager.updateObj("products",
                    result.getJSONArray("ref_object").getJSONObject(0));
        }
        Intent it = new Intent(this, ProductMainActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        finish();
    }

    private void onDeleteOk() {
        // Removes the product object as it was received in the "data" extra.
        AbladeApp.getInstance().mCacheManager.deleteObj("products", product);
        Intent it = new Intent(this, ProductMainActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        finish();
    }

    /**
     * Only update replies arrive here, because sendDel sets its own callback. The cast expects a
     * JSONObject reply.
     */
    @Override
    public void resultHandler(JSON result) {
        hideWaiting();
        // The toast appears before op_result is checked.
        Toast.makeText(this, "操作成功", Toast.LENGTH_LONG).show();
        onUpdateOk((JSONObject) result);
    }

    @Override
    public void errorHandler(String errorMsg) {
        new AlterDialogException(this, "操作失败 \t" + errorMsg + "请重试");
        hideWaiting();
    }

    @Override
    public void faultHandler(String faultMsg) {
        new AlterDialogException(this, "操作失败 \t" + faultMsg + "请重试");
        hideWaiting();
    }

    /**
     * Only the positive button sends the delete; the negative button just closes the dialog.
     */
    public void onDeleteProduct(View v) {
        new AlertDialog.Builder(this)
                .setTitle(null)
                .setMessage("删除当前产品?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendDel();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * The body is the app-id fields plus a one-element "ids" array holding mid. Any exception,
     * including a null from getAppid, is only printed, so no dialog appears.
     */
    private void sendDel() {
        try {
            JSONObject body = AbladeApp.getInstance().getAppid();
            Log.d(TAG, "type " + mid);
            JSONArray ids = new JSONArray();
            ids.add(mid);
            body.put("ids", ids);
            BCHttpService svc = new BCHttpService(
                    "/base/product/batch_destroy.json",
                    BCHttpService.HttpRequestType.POST);
            svc.setCallback(new BCHttpResultInterface() {
                @Override
                public void resultHandler(JSON result) {
                    hideWaiting();
                    onDeleteOk();
                }

                @Override
                public void faultHandler(String faultMsg) {
                    hideWaiting();
                    new AlterDialogException(ProductUpdateActivity.this, "操作失败 \t" + faultMsg + "请重试");

                }

                @Override
                public void errorHandler(String errorMsg) {
                    hideWaiting();
                    new AlterDialogException(ProductUpdateActivity.this, "操作失败 \t" + errorMsg + "请重试");
                }

            });
            svc.send(body);
            Log.d(TAG, "send " + body.toJSONString());
            // The progress dialog is shown after send returns.
            waiting();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The local product shadows the field. All nine values are sent as the text of the fields,
     * with no parsing of the prices, inside "HdProduct". For example, mid "abc" gives the URL
     * "/base/product/update/abc.json".
     */
    private void sendUpdate() {
        try {
            JSONObject product = new JSONObject();
            product.put("price", mPrice.getText().toString());
            product.put("cid", AbladeApp.getInstance().getCurrentCid());
            product.put("purchase_price", mBuyinPrice.getText().toString());
            product.put("name", mName.getText().toString());
            product.put("code", mCode.getText().toString());
            product.put("i_type", mTp.getText().toString());
            product.put("color", mColor.getText().toString());
            product.put("spec", mSpec.getText().toString());
            product.put("brand", mBrand.getText().toString());
            String url = "/base/product/update/" + mid + ".json";
            BCHttpService svc = new BCHttpService(url,
                    BCHttpService.HttpRequestType.POST);
            JSONObject body = AbladeApp.getInstance().getAppid();
            body.put("HdProduct", product);
            svc.setCallback(this);
            svc.send(body);
            waiting();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The Done button handler just sends the update; every reply is handled by this activity's
     * callback methods.
     */
    public void onDone(View v) {
        sendUpdate();
    }

}
