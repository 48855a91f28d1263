/*
 * Registers a new shop account and then signs in with it. The form is validated before anything is
 * posted, which the null server lookup for MOB confirms. A mobile that is already registered is
 * refused by the server. Once registration succeeds, OK on the success dialog finishes the
 * register screen and opens LoginActivity filled with the new credentials. After that login,
 * later(1000) moves the clock on so the welcome popup naming the user and account can be found.
 */
package com.oblanor.sword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.user.LoginActivity;
import com.oblanor.sword.user.RegisterActivity;
import com.oblanor.sword.user.RegisterHelpActivity;

import org.junit.Test;

public class RegisterTest extends AppTest {

	private static final String MOB = "13912345678";

	@Test
	public void registerThenLogInAsTheNewUser() {
		LoginActivity login = loginScreen(open(GuideActivity.class));
		click(login, R.id.register_btn);
		RegisterActivity reg = next(login, RegisterActivity.class);
		click(reg, R.id.help);
		next(reg, RegisterHelpActivity.class);

		// the fields are checked (only the last failing one is named) before anything is posted
		click(reg, R.id.reg);
		assertEquals("手机号码不完整 请补充", shadowOf(latestAlert()).getMessage().toString());
		type(reg, R.id.title, "新");
		type(reg, R.id.name, "周老板");
		type(reg, R.id.mob, MOB);
		type(reg, R.id.addr, "北街1号");
		click(reg, R.id.reg);
		assertEquals("公司名称不详细 请补充", shadowOf(latestAlert()).getMessage().toString());
		// No user exists under MOB yet, so the failed checks posted nothing.
		assertNull(server("users", "login", MOB));

		// a taken mobile is refused by the server
		type(reg, R.id.title, "新华书店");
		type(reg, R.id.mob, SHOP_ADMIN);
		click(reg, R.id.reg);
		// SHOP_ADMIN is already a registered mobile, so the server's refusal text follows the
		// app's failure prefix.
		assertEquals("注册失败！请重试该手机号已注册", shadowOf(latestAlert()).getMessage().toString());
		type(reg, R.id.mob, MOB);
		click(reg, R.id.reg);
		JSONObject user = server("users", "login", MOB);
		assertEquals("周老板", user.getString("name"));
		// Here the stored password equals the last four digits of MOB: 13912345678 gives 5678.
		assertEquals("5678", user.getString("password"));
		// The new account is registered under app id 210002.
		assertEquals("210002", user.getJSONArray("apps").getJSONObject(0).getString("appid"));
		Dialog done = latestDialog();
		assertEquals("注册成功", ((TextView) done.findViewById(R.id.title)).getText().toString());
		click(done.findViewById(R.id.btn_ok));
		assertTrue(reg.isFinishing());

		login = next(reg, LoginActivity.class);
		assertEquals(MOB, text(login, R.id.user_et));
		// The login screen arrives already filled, so login is clicked without typing.
		assertEquals("5678", text(login, R.id.pw_et));
		click(login, R.id.login_btn);
		next(login, HomeTabActivity.class);
		assertEquals("周老板", AbladeApp.getInstance().getmUser().getString("name"));
		// The company title entered at registration is the new account's current branch.
		assertEquals("新华书店", AbladeApp.getInstance().getCurrentBranchName());
		// The welcome popup is looked up only after the clock has moved one second.
		later(1000);
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		String title = ((TextView) popup.getContentView().findViewById(R.id.title)).getText().toString();
		assertTrue(title, title.contains("尊敬的 周老板"));
		String body = ((TextView) popup.getContentView().findViewById(R.id.body)).getText().toString();
		assertTrue(body, body.contains("账号:\u00a0" + MOB));
	}
}
