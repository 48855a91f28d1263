/*
 * Drives the demo entry from the guide screen into the home tab host and checks who is logged in,
 * which tabs exist and how they switch, and the base data loaded for the demo company. demo()
 * opens GuideActivity, clicks the button labelled for the demo and returns the HomeTabActivity it
 * starts, so deliveryBuild() has to run before it. assertTab checks the pager position together
 * with the icon drawable and text colour of all three tab buttons. swipe fakes a drag and then
 * settles before the next check. The last test holds back async tasks so that back is pressed
 * before the demo login reply arrives.
 */
package com.oblanor.sword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class DemoTest extends AppTest {

	@Test
	public void shopDemoLogsInAndLoadsBaseData() {
		HomeTabActivity home = demo();
		// The logged-in user id must equal the _id the server holds for the shop demo login, so
		// the demo signs in as that account.
		assertEquals(server("users", "login", Constants.shop_demo_user).getString("_id"), AbladeApp.getInstance().getmUser().getString("userid"));
		assertEquals("体验店长", AbladeApp.getInstance().getmUser().getString("name"));
		ViewPager pager = home.findViewById(R.id.tabpager);
		assertEquals(3, pager.getAdapter().getCount());
		for (String page : new String[] { "ShopHomeActivity", "ShopFunctionActivity", "VideoActivity" }) {
			assertTrue(page, home.manager.getActivity(page) != null);
		}
		// The ShopHomeActivity window's decor view is parented to the pager, so tab activities are
		// hosted as windows inside the ViewPager.
		assertSame(pager, tab(home, ShopHomeActivity.class).getWindow().getDecorView().getParent());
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
		Activity videos = tab(home, VideoActivity.class);
		click(videos, R.id.refresh_btn);
		ListView list = videos.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// List items are maps, so name and type are read as map values by key.
		assertEquals("新品陈列技巧", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
		assertEquals("服务规范", ((Map<?, ?>) list.getAdapter().getItem(1)).get("type"));
	}

	@Test
	public void deliveryDemo() {
		// Switching the build first makes the demo sign in with the delivery demo account, whose
		// tabs are HomeActivity and FunctionActivity rather than the shop ones.
		deliveryBuild();
		HomeTabActivity home = demo();
		assertEquals(server("users", "login", Constants.demo_user).getString("_id"), AbladeApp.getInstance().getmUser().getString("userid"));
		assertEquals("体验经理", AbladeApp.getInstance().getmUser().getString("name"));
		ViewPager pager = home.findViewById(R.id.tabpager);
		assertEquals(3, pager.getAdapter().getCount());
		assertSame(pager, tab(home, HomeActivity.class).getWindow().getDecorView().getParent());
		click(home, R.id.tx_function);
		assertSame(pager, tab(home, FunctionActivity.class).getWindow().getDecorView().getParent());
		assertTrue(labelled(tab(home, FunctionActivity.class), "收款查询") instanceof Button);
		click(home, R.id.img_video);
		assertSame(pager, tab(home, VideoActivity.class).getWindow().getDecorView().getParent());
		// The video count is read straight from mBaseData instead of from a list screen.
		assertEquals(2, AbladeApp.getInstance().mBaseData.getJSONArray("videos").size());
	}

	@Test
	public void backBeforeTheDemoLoginAnswersAsksToLeave() {
		AbladeApp.getInstance().setDemo(true);
		// An executor that drops every task keeps the demo login reply from completing, so back is
		// pressed while login is still pending and the exit question must appear anyway.
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the reply is still on its way
		HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
		home.onBackPressed();
		assertEquals("确定要退出吗?", ((TextView) latestDialog().findViewById(R.id.content)).getText().toString());
	}

	private HomeTabActivity demo() {
		GuideActivity guide = open(GuideActivity.class);
		click(labelled(guide, "体验演示"));
		return next(guide, HomeTabActivity.class);
	}

	/**
	 * The offset is pages × width × 0.6; on a 480-pixel pager, swipe(pager, -1) drags by -288
	 * pixels, past half a page, so the pager moves to the next higher index. settle() lets the
	 * scroll finish before getCurrentItem is read.
	 */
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
		// Index 1 of each pair is the selected (_s) icon and index 0 the plain one.
		int[][] drawables = { { R.drawable.home, R.drawable.home_s }, { R.drawable.function, R.drawable.function_s },
				{ R.drawable.video, R.drawable.video_s } };
		for (int i = 0; i < 3; i++) {
			// Only the tab under test gets index 1 and aliceblue; every other tab must show index
			// 0 and whitesmoke, so exactly one tab is marked.
			int on = i == tab ? 1 : 0;
			assertTrue("icon " + i, shows((ImageView) home.findViewById(icons[i]), drawables[i][on]));
			assertEquals("text " + i, home.getResources().getColor(on == 1 ? R.color.aliceblue : R.color.whitesmoke),
					((TextView) home.findViewById(texts[i])).getCurrentTextColor());
		}
	}
}
