/*
 * Registration screen that validates the form, posts the company and contact details, and receives
 * the reply as its own HTTP callback. The register button runs doReg, which looks up the four
 * fields, checks them with valueCheck and sends the request only if they pass; resultHandler,
 * errorHandler and faultHandler then handle the answer. On success the user can jump to
 * LoginActivity with the mobile number and name, which that screen uses to prefill a first login.
 */
package com.oblanor.sword.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.BCHttpService.HttpRequestType;
import com.oblanor.sword.Constants;
import com.oblanor.sword.R;
import com.oblanor.sword.comp.AlterDialogException;
import com.oblanor.sword.comp.BCEditText;

public class RegisterActivity extends Activity implements BCHttpResultInterface {

	private static String TAG = "RegisterActivity";
	/**
	 * Assigned in doReg rather than onCreate; resultHandler can read mob and name because a reply
	 * only follows a send from doReg.
	 */
	BCEditText mob, title, name, addr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_register);
		Log.d(TAG,	" onCreate ");
		
		initBtn();
	}

	private void initBtn() {
		Button reg = (Button)findViewById(R.id.reg);
		Button help = (Button)findViewById(R.id.help);
		
		help.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(RegisterActivity.this, RegisterHelpActivity.class);
				startActivity(intent);
			}
		});
		
		reg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doReg();
			}
		});
		
		
	}
	
	private void doReg() {
		title = (BCEditText)findViewById(R.id.title);
		addr = (BCEditText)findViewById(R.id.addr);
		name = (BCEditText)findViewById(R.id.name);
		mob = (BCEditText)findViewById(R.id.mob);
		
		if (valueCheck()) {
			// The body has the form {"info":{...}}: the contact's mobile and name go under c_mob
			// and c_name, the company title goes under name, and addr is sent without any check.
			JSONObject reg = new JSONObject();
			reg.put("addr", addr.getText().toString());
			reg.put("c_mob", mob.getText().toString());;
			reg.put("c_name", name.getText().toString());
			reg.put("name", title.getText().toString());
			String url = "/base/init/register_app.json";
			reg.put("appid", Constants.current_app);
			reg.put("launch_type", 11);
			JSONObject info = new JSONObject();
			info.put("info", reg);
			BCHttpService svc = new BCHttpService(url, HttpRequestType.POST);
			svc.setCallback(this);
			svc.send(info);
		}		
	}
	
	/**
	 * Each failed rule overwrites tips, so only the last failure is shown; a one-character title
	 * with a four-digit number yields just the mobile-number message. The rules are title at least
	 * 2, name at least 2 and mobile at least 5 characters.
	 */
	private boolean valueCheck() {
		boolean ret = true;
		String tips = "";
		if (title.getText().length() < 2) {
			tips = "公司名称不详细";
			ret = false;
		}
		if (name.getText().length() < 2) {
			tips = "姓名不详细";
			ret = false;
		}
		if (mob.getText().length() < 5) {
			tips = "手机号码不完整";
			ret = false;
		}
		
		if (ret == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle("信息不完整").setMessage(tips + " 请补充")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}
		
		return ret;
	}
	
	public void onBackClick(View v) {
		super.onBackPressed();
	}

	@Override
	public void resultHandler(JSON result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCustomTitle(null);
		// The dialog must be shown before its window content can be replaced with the custom
		// layout; its views are then found in that layout.
		AlertDialog dialog = builder.show();
		dialog.getWindow().setContentView(R.layout.alter_dialog_info);
		TextView title = (TextView)dialog.findViewById(R.id.title);
		title.setText("注册成功");
		TextView content = (TextView)dialog.findViewById(R.id.content);
		content.setText("\t缺省密码为手机号码后四位\n");
		Button ok = (Button)dialog.findViewById(R.id.btn_ok);
		ok.setText("马上登陆");
		Button cancel = (Button)dialog.findViewById(R.id.btn_cancel);
		// Passing mob and name puts LoginActivity into its first-login branch; finish removes the
		// form so back does not return to it.
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
				intent.putExtra("mob", mob.getText().toString());
				intent.putExtra("name", name.getText().toString());
				startActivity(intent);
				dialog.dismiss();
				finish();
			}
		});

		cancel.setText("返回");	
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Cancel only closes the dialog and keeps the filled form on screen.
				dialog.dismiss();
			}
		});
	}

	@Override
	public void errorHandler(String errorMsg) {
		// Both failure paths pass the same retry message with the server text appended to
		// AlterDialogException, and the form stays as entered.
		new AlterDialogException(RegisterActivity.this, "注册失败！请重试" + errorMsg);
	}

	@Override
	public void faultHandler(String faultMsg) {
		new AlterDialogException(RegisterActivity.this, "注册失败！请重试" + faultMsg);
	}
}
