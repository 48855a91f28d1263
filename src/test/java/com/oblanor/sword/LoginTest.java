/*
 * Walks the login screen through refused and accepted sign-ins and the box that remembers
 * credentials. refused() types a user and password, clicks login and requires the given alert with
 * no activity started. The steps build on each other: the first successful login fills both fields
 * on the next open, unticking cb_save before the next login keeps only the id, and deliveryBuild()
 * at the end changes which accounts the same screen accepts. The home layout follows the role: the
 * admin gets three tabs and the bottom bar, the sales user one tab and no bar.
 */
package com.oblanor.sword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;

import com.oblanor.sword.user.LoginActivity;

import java.util.Arrays;

import org.junit.Test;

public class LoginTest extends AppTest {

	@Test
	public void loginOpensHomeAsThatUserAndRemembersThem() {
		LoginActivity login = loginScreen(open(GuideActivity.class));
		assertEquals("", text(login, R.id.user_et));
		// A wrong password and a user registered in another app give different messages, and
		// neither leaves the login screen.
		refused(login, SHOP_ADMIN, "654321", "用户名或密码错误");
		refused(login, DELIVERY_ADMIN, PASSWORD, "此用户未在此应用上注册");
		HomeTabActivity home = login(login, SHOP_ADMIN, PASSWORD);
		AbladeApp app = AbladeApp.getInstance();
		assertEquals("张店长", app.getmUser().getString("name"));
		assertEquals(Arrays.asList("总店", "东门店"), app.getAllBranchName());
		assertEquals("总店", app.getCurrentBranchName());
		assertEquals(3, ((ViewPager) home.findViewById(R.id.tabpager)).getAdapter().getCount());
		assertEquals(View.VISIBLE, home.findViewById(R.id.main_bottom).getVisibility());

		// remembered for the next open; a sales man then sees only the function page
		login = loginScreen(open(GuideActivity.class));
		assertEquals(SHOP_ADMIN, text(login, R.id.user_et));
		assertEquals(PASSWORD, text(login, R.id.pw_et));
		((CheckBox) login.findViewById(R.id.cb_save)).setChecked(false);
		// The box is unticked before this login, so this login decides what the next open shows.
		home = login(login, SHOP_SALES, PASSWORD);
		assertEquals("李销售", app.getmUser().getString("name"));
		assertEquals(1, ((ViewPager) home.findViewById(R.id.tabpager)).getAdapter().getCount());
		assertTrue(tab(home, ShopFunctionActivity.class) != null);
		assertEquals(View.GONE, home.findViewById(R.id.main_bottom).getVisibility());

		// not remembered: the id only, and no password is kept
		assertFalse(login.getSharedPreferences("userinfo", 0).contains("PassWord"));
		login = loginScreen(open(GuideActivity.class));
		assertEquals(SHOP_SALES, text(login, R.id.user_et));
		assertEquals("", text(login, R.id.pw_et));
		assertFalse(((CheckBox) login.findViewById(R.id.cb_save)).isChecked());

		// the delivery build refuses a shop user
		deliveryBuild();
		refused(loginScreen(open(GuideActivity.class)), SHOP_ADMIN, PASSWORD, "此用户未在此应用上注册");
	}

	private void refused(LoginActivity login, String user, String password, String message) {
		type(login, R.id.user_et, user);
		type(login, R.id.pw_et, password);
		click(login, R.id.login_btn);
		assertEquals(message, shadowOf(latestAlert()).getMessage().toString());
		// No next started activity means the refused login never reached HomeTabActivity.
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
