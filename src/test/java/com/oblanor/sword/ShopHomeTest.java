/*
 * Robolectric tests of the shop build as its admin sees it. Each test logs in afresh and reaches a
 * tab through the home tab host. Helpers turn screen state into one string that a single
 * assertEquals checks: carousel reads the pager, drawn reads the bars from a chart view's dataset
 * and renderer by reflection, and started takes the next recorded intent. The visitor test runs
 * the longest path. It reads the week's bars, adds a visit record and hands its result back to the
 * chart screen by hand, then taps today's bar to reach the per-slot chart.
 */
package com.oblanor.sword;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblanor.sword.dashboard.QueryFinanceActivity;
import com.oblanor.sword.dashboard.QueryInventMainActivity;
import com.oblanor.sword.dashboard.ShopDashBoardActivity;
import com.oblanor.sword.dashboard.ShopQueryOrderActivity;
import com.oblanor.sword.shop.AddMemberActivity;
import com.oblanor.sword.shop.AddVisitorActivity;
import com.oblanor.sword.shop.ShopCrmMain;
import com.oblanor.sword.shop.VisitorDayStatActivity;
import com.oblanor.sword.shop.VisitorMainActivity;

import java.text.SimpleDateFormat;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The shop build's tabs as a shop admin sees them: home, function (visitor figures, about) and videos. */
public class ShopHomeTest extends AppTest {

	/** The carousel's page, whether the pager holds that page's sys_intr image, and the lit dot. */
	private String carousel(ShopHomeActivity shop) {
		// Builds "page:", then the image name once for each pager child whose img view shows the
		// current page's drawable, then " dot i" for each lit dot. On page 1, one matching child
		// and dot 1 give "1: sys_intr_1 dot 1". images is indexed by page, so a fifth page would
		// throw ArrayIndexOutOfBoundsException.
		ViewPager intr = shop.findViewById(R.id.intr);
		int page = intr.getCurrentItem();
		int[] images = { R.drawable.sys_intr_0, R.drawable.sys_intr_1, R.drawable.sys_intr_2, R.drawable.sys_intr_3 };
		int[] dots = { R.id.page0, R.id.page1, R.id.page2, R.id.page3 };
		String shown = page + ":";
		for (int c = 0; c < intr.getChildCount(); c++) {
			shown += shows((ImageView) intr.getChildAt(c).findViewById(R.id.img), images[page]) ? " sys_intr_" + page : "";
		}
		for (int i = 0; i < 4; i++) {
			shown += shows((ImageView) shop.findViewById(dots[i]), R.drawable.page_now) ? " dot " + i : "";
		}
		return shown;
	}

	@Test
	public void homeTabCarouselAndButtons() {
		HomeTabActivity home = login(SHOP_ADMIN, PASSWORD);
		ShopHomeActivity shop = tab(home, ShopHomeActivity.class);
		// the first step runs at once, then one every 5000 ms, wrapping after the fourth page
		assertEquals("1: sys_intr_1 dot 1", carousel(shop));
		later(5000);
		assertEquals("2: sys_intr_2 dot 2", carousel(shop));
		// Two more steps show page 3 and then page 0, so after the fourth page the pager is back
		// on the first with dot 0 lit.
		later(5000);
		later(5000);
		assertEquals("0: sys_intr_0 dot 0", carousel(shop));

		// btn_order leads to the member form, not an order screen, and btn_dashbd leads to the
		// dashboard.
		click(shop, R.id.btn_order);
		next(shop, AddMemberActivity.class);
		click(shop, R.id.btn_dashbd);
		next(shop, ShopDashBoardActivity.class);

		Activity function = tab(home, ShopFunctionActivity.class);
		// buttons and screens are parallel, so the i-th label must open the i-th screen;
		// asSubclass turns each Class<?> entry into an Activity class for next.
		String[] buttons = { "销售查询", "销售统计", "库存查询", "客流统计", "会员管理", "新增会员", "关于" };
		Class<?>[] screens = { ShopQueryOrderActivity.class, QueryFinanceActivity.class, QueryInventMainActivity.class,
				VisitorMainActivity.class, ShopCrmMain.class, AddMemberActivity.class, AboutActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			click(labelled(function, buttons[i]));
			next(function, screens[i].asSubclass(Activity.class));
		}
	}

	private static GraphicalView chart(Activity activity) {
		return (GraphicalView) ((LinearLayout) activity.findViewById(R.id.chart)).getChildAt(0);
	}

	/** What the chart draws: per x label, the value of each series there; it has no other x labels. */
	private static String drawn(Activity activity) {
		// Reads the view's private mDataset and mRenderer fields by name, so this helper needs a
		// chart view that holds fields with exactly these names.
		XYMultipleSeriesDataset data = ReflectionHelpers.getField(chart(activity), "mDataset");
		XYMultipleSeriesRenderer renderer = ReflectionHelpers.getField(chart(activity), "mRenderer");
		// There must be one x text label per point of the first series; each label is looked up by
		// the point's exact x value.
		assertEquals("x labels", data.getSeriesAt(0).getItemCount(), renderer.getXTextLabels().size());
		String out = "";
		// Each segment is the label, then every series' y at the same index cut to int, for
		// example "… 20 18 10". Every series needs at least as many points as series 0.
		for (int i = 0; i < data.getSeriesAt(0).getItemCount(); i++) {
			out += "; " + renderer.getXTextLabels().get(data.getSeriesAt(0).getX(i));
			for (int s = 0; s < data.getSeriesCount(); s++) {
				out += " " + (int) data.getSeriesAt(s).getY(i);
			}
		}
		// Drops the leading "; ". With no points, out stays empty and substring(2) throws
		// StringIndexOutOfBoundsException.
		return out.substring(2);
	}

	private static String day(int daysAgo) {
		// Gives MM-dd of now less whole 86 400 000 ms days, in the default time zone. The L keeps
		// the product a long; as an int it would overflow from 25 days on.
		return new SimpleDateFormat("MM-dd").format(System.currentTimeMillis() - daysAgo * 86400000L);
	}

	/** Taps, with real down and up events, where the chart has the point of the given index. */
	private void tapPoint(GraphicalView chart, int index) {
		// Sweeps a line at 80 % of the height from the left in 2 px steps, sending a down event at
		// each spot until the chart names the wanted index. Only then does an up event at the same
		// spot finish the tap. With no match nothing is tapped, and the caller's next check fails
		// instead.
		long t = SystemClock.uptimeMillis();
		for (float x = 0, y = chart.getHeight() * 0.8f; x < chart.getWidth(); x += 2) {
			chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			if (chart.getCurrentSeriesAndPoint() != null && chart.getCurrentSeriesAndPoint().getPointIndex() == index) {
				chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
				settle();
				return;
			}
		}
	}

	@Test
	public void visitorBarsRecordAndDaySlots() {
		HomeTabActivity home = login(SHOP_ADMIN, PASSWORD);
		Activity function = tab(home, ShopFunctionActivity.class);
		click(labelled(function, "客流统计"));
		VisitorMainActivity main = next(function, VisitorMainActivity.class);
		// per day: all visitors, less the buyers (the day's shop orders), less the triers too
		String week = day(5) + " 0 -1 -1; " + day(3) + " 9 8 4; " + day(1) + " 25 24 14; " + day(0);
		// Worked example: on day(3), 9 visitors, 1 order and 4 triers give 9, 9 − 1 = 8 and 8 − 4
		// = 4. On day(5), no visitors and one order give 0 −1 −1. Today has 20 visitors, 2 orders
		// and 8 triers.
		assertEquals(week + " 20 18 10", drawn(main));
		// Range 0 shows today only and range 2 a longer span ending in this week; range 1, the
		// week, is restored for the checks below.
		pickRange(main, 0);
		assertEquals("客流统计:\t今天", text(main, R.id.spinner));
		assertEquals(day(0) + " 20 18 10", drawn(main));
		pickRange(main, 2);
		assertTrue(drawn(main).endsWith(week + " 20 18 10"));
		pickRange(main, 1);

		click(main, R.id.commit);
		AddVisitorActivity add = next(main, AddVisitorActivity.class);
		int slot = text(add, R.id.spinner1).equals("18:00-20:00") ? 1 : 5; // not the current hour's
		click(add, R.id.spinner1);
		shadowOf(latestAlert()).clickOnItem(slot);
		// Slot i covers (8 + 2i):00 to (10 + 2i):00, so slot 1 is 10:00-12:00 and slot 5 is
		// 18:00-20:00.
		assertEquals((8 + 2 * slot) + ":00-" + (10 + 2 * slot) + ":00", text(add, R.id.spinner1));
		click(add, R.id.spinner2);
		shadowOf(latestAlert()).clickOnItem(1);
		click(add, R.id.spinner3);
		shadowOf(latestAlert()).clickOnItem(0);
		assertEquals("东门店 王店员", texts(add, R.id.spinner2, R.id.spinner3));
		type(add, R.id.visitor_num, "7");
		type(add, R.id.exp_num, "3");
		click(add, R.id.btn_commit);
		// time_span is "2" followed by the slot's start and end hours, for example "21012" for
		// slot 1 or "21820" for slot 5.
		assertEquals("2" + (8 + 2 * slot) + (10 + 2 * slot) + " u3 7 3", fields(last("visit_records"), "time_span", "userid", "c_num", "try_num"));
		assertTrue(add.isFinishing());
		// Robolectric does not pass the finished screen's result to main by itself, so it is
		// handed over here before the chart is read again.
		shadowOf(main).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		settle();
		// Today now has 27 visitors. Its 2 orders give 25, and 8 + 3 triers give 25 − 11 = 14.
		assertEquals(week + " 27 25 14", drawn(main));

		// today's bar: per two-hour slot, its visitors, triers and buyers
		tapPoint(chart(main), 3);
		VisitorDayStatActivity today = next(main, VisitorDayStatActivity.class);
		// There are seven slots from 08:00 to 22:00, each showing visitors, triers and buyers. The
		// two stored slots sum to today's 20, 8 and 2. The new record adds 7 visitors and 3
		// triers: slot 1 becomes 12 + 7 and 5 + 3, that is "19 8 1", while an empty slot 5 becomes
		// "7 3 0".
		String[] slots = { "0 0 0", "12 5 1", "0 0 0", "8 3 1", "0 0 0", "0 0 0", "0 0 0" };
		slots[slot] = slot == 1 ? "19 8 1" : "7 3 0";
		String expected = "";
		for (int i = 0; i < 7; i++) {
			expected += "; " + (8 + 2 * i) + ":00-" + (10 + 2 * i) + ":00 " + slots[i];
		}
		assertEquals(expected.substring(2), drawn(today));
	}

	/** The action, data and type of the intent the activity started last. */
	static String started(Activity activity) {
		// Takes the oldest unread intent off Robolectric's list of started activities, so each
		// call consumes one. A missing data string or type prints as "null".
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? "nothing" : intent.getAction() + " " + intent.getDataString() + " " + intent.getType();
	}

	@Test
	public void videoTabListsTheBaseDataVideosAndPlaysOne() {
		HomeTabActivity home = login(SHOP_ADMIN, PASSWORD);
		VideoActivity video = tab(home, VideoActivity.class);
		later(2000);
		assertEquals(asList("新品陈列技巧 门店培训", "会员服务流程 服务规范"), rows(list(video, R.id.list), R.id.name, R.id.type));
		tapRow(list(video, R.id.list), 1);
		assertEquals(Intent.ACTION_VIEW + " http://media.vendor.example/videos/member.mp4 video/mp4", started(video));
	}

	@Test
	public void aboutScreen() {
		HomeTabActivity home = login(SHOP_ADMIN, PASSWORD);
		Activity function = tab(home, ShopFunctionActivity.class);
		click(labelled(function, "关于"));
		AboutActivity about = next(function, AboutActivity.class);
		click(labelled(about, "版本信息"));
		assertEquals("示例门店管理 版本 1.0", text(next(about, AboutInfoActivity.class), R.id.versioninfo));

		// no store app: the dialog offers the web page, OK opens it in the browser
		click(labelled(about, "评价"));
		// No app handles the store intent, so the rating button shows this dialog and starts
		// nothing until OK is pressed.
		assertEquals("您没有安装任何市场， 通过浏览器进行评价?", ((TextView) latestAlert().findViewById(R.id.content)).getText().toString());
		latestAlert().findViewById(R.id.btn_ok).performClick();
		assertEquals(Intent.ACTION_VIEW + " http://apk.hiapk.com/html/2013/08/1709718.html null", started(about));
		// with a store app the store opens on the app's page
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.oblanor.sword&vcode=1"));
		// Registering a ResolveInfo for this intent makes Robolectric's package manager resolve
		// it, so the rating button now opens the store directly.
		shadowOf(about.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
		click(labelled(about, "评价"));
		assertEquals(Intent.ACTION_VIEW + " " + market.getDataString() + " null", started(about));

		click(labelled(about, "客服电话"));
		// The dial intent is consumed here. The "nothing" below therefore shows that sharing and
		// feedback started no activity.
		assertEquals(Intent.ACTION_DIAL + " tel:400-0000-000 null", started(about));
		click(labelled(about, "分享"));
		click(labelled(about, "意见反馈"));
		assertEquals("nothing", started(about));
	}
}
