package com.oblanor.sword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import standin.StandInServer;

public class DemoTest extends AppTest {

	@Test
	public void shopDemoLogsInAndLoadsBaseData() {
		HomeTabActivity home = demo();
		assertEquals(user(Constants.shop_demo_user).getString("_id"), AbladeApp.getInstance().getmUser().getString("userid"));
		assertEquals("体验店长", AbladeApp.getInstance().getmUser().getString("name"));
		ViewPager pager = home.findViewById(R.id.tabpager);
		assertEquals(3, pager.getAdapter().getCount());
		for (String page : new String[] { "ShopHomeActivity", "ShopFunctionActivity", "VideoActivity" }) {
			assertTrue(page, home.manager.getActivity(page) != null);
		}
		assertSame(pager, home.manager.getActivity("ShopHomeActivity").getWindow().getDecorView().getParent());
		assertTab(home, 0);

		// by tab: icons and texts
		click(home, R.id.img_function);
		assertTab(home, 1);
		click(home, R.id.tx_video);
		assertTab(home, 2);
		click(home, R.id.img_home);
		assertTab(home, 0);
		click(home, R.id.tx_function);
		assertTab(home, 1);
		// by swipe: a drag of more than half a page turns it
		swipe(pager, -1);
		assertTab(home, 2);
		swipe(pager, 1);
		swipe(pager, 1);
		assertTab(home, 0);

		// base data of the demo's company
		AbladeApp app = AbladeApp.getInstance();
		assertEquals(Arrays.asList("总店", "东门店"), app.getAllBranchName());
		assertEquals(Arrays.asList("王店员"), app.getAllEmployee("东门店"));
		assertEquals("东门仓", app.getStockName("s2"));
		Activity videos = home.manager.getActivity("VideoActivity");
		click(videos, R.id.refresh_btn);
		ListView list = videos.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("新品陈列技巧", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
		assertEquals("服务规范", ((Map<?, ?>) list.getAdapter().getItem(1)).get("type"));
	}

	@Test
	public void deliveryDemo() {
		deliveryBuild();
		HomeTabActivity home = demo();
		assertEquals(user(Constants.demo_user).getString("_id"), AbladeApp.getInstance().getmUser().getString("userid"));
		assertEquals("体验经理", AbladeApp.getInstance().getmUser().getString("name"));
		ViewPager pager = home.findViewById(R.id.tabpager);
		assertEquals(3, pager.getAdapter().getCount());
		assertSame(pager, home.manager.getActivity("HomeActivity").getWindow().getDecorView().getParent());
		click(home, R.id.tx_function);
		assertSame(pager, home.manager.getActivity("FunctionActivity").getWindow().getDecorView().getParent());
		button(home.manager.getActivity("FunctionActivity"), "收款查询");
		click(home, R.id.img_video);
		assertSame(pager, home.manager.getActivity("VideoActivity").getWindow().getDecorView().getParent());
		assertEquals(2, AbladeApp.getInstance().mBaseData.getJSONArray("videos").size());
	}

	private HomeTabActivity demo() {
		GuideActivity guide = open(GuideActivity.class);
		click(button(guide, "体验演示"));
		return next(guide, HomeTabActivity.class);
	}

	/** The button of a screen showing the given text. */
	static Button button(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertTrue("no button " + label, !found.isEmpty() && found.get(0) instanceof Button);
		return (Button) found.get(0);
	}

	/** The stand-in's user of this login, or null. */
	static JSONObject user(String login) {
		for (Object o : StandInServer.data().getJSONArray("users")) {
			if (login.equals(((JSONObject) o).getString("login"))) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	private void swipe(ViewPager pager, int pages) {
		pager.beginFakeDrag();
		pager.fakeDragBy(pages * pager.getWidth() * 0.6f);
		pager.endFakeDrag();
		settle();
	}

	/** The pager shows the tab, whose icon and text alone are marked. */
	private static void assertTab(HomeTabActivity home, int tab) {
		assertEquals(tab, ((ViewPager) home.findViewById(R.id.tabpager)).getCurrentItem());
		int[] icons = { R.id.img_home, R.id.img_function, R.id.img_video };
		int[] texts = { R.id.tx_home, R.id.tx_function, R.id.tx_video };
		int[][] drawables = { { R.drawable.home, R.drawable.home_s }, { R.drawable.function, R.drawable.function_s },
				{ R.drawable.video, R.drawable.video_s } };
		for (int i = 0; i < 3; i++) {
			int on = i == tab ? 1 : 0;
			assertTrue("icon " + i, GuideActivityTest.shows((ImageView) home.findViewById(icons[i]), drawables[i][on]));
			assertEquals("text " + i, home.getResources().getColor(on == 1 ? R.color.aliceblue : R.color.whitesmoke),
					((TextView) home.findViewById(texts[i])).getCurrentTextColor());
		}
	}
}
