/*
 * Checks back on the home tab host: it first returns to tab 0, then asks before leaving, and only
 * the confirmed answer ends the session. ShopCrmMain is opened before and after logout to probe
 * the session. Its member load completes while logged in and fails with a re-login alert
 * afterwards. The guide that led to the login stays open once home finishes.
 */
package com.oblanor.sword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.oblanor.sword.shop.ShopCrmMain;

import org.junit.Test;

public class LogoutTest extends AppTest {

	@Test
	public void backOnTheFirstTabLogsOut() {
		GuideActivity guide = open(GuideActivity.class);
		HomeTabActivity home = login(loginScreen(guide), SHOP_ADMIN, PASSWORD);
		ViewPager pager = home.findViewById(R.id.tabpager);

		// back on another tab goes to the first; there it asks, and cancel stays
		click(home, R.id.img_video);
		home.onBackPressed();
		// settle() lets the pager scroll back to tab 0 before the current item is read.
		settle();
		assertEquals(0, pager.getCurrentItem());
		home.onBackPressed();
		Dialog ask = latestDialog();
		assertEquals("确定要退出吗?", ((TextView) ask.findViewById(R.id.content)).getText().toString());
		click(ask.findViewById(R.id.btn_cancel));
		assertFalse(ask.isShowing());
		assertFalse(home.isFinishing());

		// while logged in the members load; after the confirmed logout the session is gone
		open(ShopCrmMain.class);
		// The member screen's loading dialog is closed, so the load finished while the session was
		// live.
		assertFalse(latestDialog().isShowing());
		home.onBackPressed();
		click(latestDialog().findViewById(R.id.btn_ok));
		assertTrue(home.isFinishing());
		// Only home finishes; the guide under it is still there.
		assertFalse(guide.isFinishing());
		open(ShopCrmMain.class);
		assertEquals("获取会员失败, 用户失败，请重新登录", shadowOf(latestAlert()).getMessage().toString());
	}
}
