/*
 * Checks the shop admin's dashboard and the query screens behind it against the data StandInServer
 * holds. Expected values are computed from StandInServer.data() at check time, so adding or
 * editing orders changes them. addOrder puts an order into that data at 00:01 a given number of
 * days back and returns the same JSONObject, so later puts on it change what the server answers.
 * Screens see changes only after a pull, a refresh click or a reopen. midnight and time give day
 * boundaries and parse the server's timestamp format; today and expectedOrders filter orders by
 * them. Some steps clear the session with StandInServer.reset() or null AbladeApp.mUser to check
 * that spinners and pull-downs still end.
 */
package com.oblanor.sword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.dashboard.QueryChargeActivity;
import com.oblanor.sword.dashboard.QueryFinanceActivity;
import com.oblanor.sword.dashboard.QueryFinanceMonthActivity;
import com.oblanor.sword.dashboard.QueryInventMainActivity;
import com.oblanor.sword.dashboard.ShopDashBoardActivity;
import com.oblanor.sword.dashboard.ShopQueryInventActivity;
import com.oblanor.sword.dashboard.ShopQueryInventSidActivity;
import com.oblanor.sword.dashboard.ShopQueryOrderActivity;
import com.oblanor.sword.order.OrderDetailActivity;
import com.oblanor.sword.order.OrderDetailViewVisitBack;
import com.oblanor.sword.order.OrderDetailVisitBack;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.achartengine.model.CategorySeries;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The shop admin's figures: the dashboard and the order, sales and inventory screens it leads to. */
public class ShopDashboardTest extends AppTest {

	/** The columns of a shop order's row: branch, number, amount. */
	private static final int[] ORDER = { R.id.branch_name, R.id.sn_show, R.id.price };

	@Test
	public void dashboardSumsOrdersAndInventoryAndReloads() {
		Activity page = tab(login(SHOP_ADMIN, PASSWORD), ShopHomeActivity.class);
		click(page, R.id.btn_dashbd);
		ShopDashBoardActivity dash = next(page, ShopDashBoardActivity.class);
		ListView list = list(dash, R.id.pull_down_view);
		// The four rows come in this order, and tapping them later opens the screens in the same
		// order.
		assertEquals(Arrays.asList("今日订单", "库存", "收款", "销售统计"), rows(list, R.id.t1));
		assertDashboard(list);

		// an order rung up at the till today: pulling the list down shows it, so does the refresh button
		addOrder("S0100", "b2", 0, 280);
		pull(list);
		assertDashboard(list);
		addOrder("S0101", "b1", 0, 50);
		click(dash, R.id.refresh_btn);
		assertDashboard(list);

		Class<?>[] opens = { ShopQueryOrderActivity.class, QueryInventMainActivity.class, QueryChargeActivity.class, QueryFinanceActivity.class };
		// Rows 0 to 3 open the order, inventory, payment and finance queries; each tap is checked
		// through the next started activity.
		for (int i = 0; i < 4; i++) {
			tapRow(list, i);
			assertEquals(opens[i].getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
		}

		// 收款 lists the payments it counts: the cash each of today's orders took at the till
		tapRow(list, 2);
		ListView paid = next(dash, QueryChargeActivity.class).findViewById(R.id.list);
		// Each expected row is the order number, the member's c_name looked up by exid (or "-"
		// when exid is empty), two spaces and ￥cash, then 今天 and the HH:mm of created_at in the
		// default time zone. The S0100 order gives "S0100 -  ￥280 今天 00:01". Only shown rows
		// containing " 今天 " are compared, and both sides are sorted so list order does not matter.
		assertEquals(sorted(today().stream().map(o -> o.getString("sn_show") + " "
				+ (o.getString("exid").isEmpty() ? "-" : server("members", "_id", o.getString("exid")).getString("c_name"))
				+ "  ￥" + o.get("cash") + " 今天 " + new SimpleDateFormat("HH:mm").format(time(o.getString("created_at"))))
				.collect(Collectors.toList())),
				sorted(rows(paid, R.id.item_sn, R.id.item_name, R.id.item_time).stream().filter(r -> r.contains(" 今天 ")).collect(Collectors.toList())));

		// a lost session, or no one logged in (a restarted app): pull-down and spinner still end
		StandInServer.reset();
		// After reset the session is gone, yet the pull must stop showing its refresh header.
		pull(list);
		assertFalse(refreshing(dash));
		// Setting the static mUser to null makes the app look as if no one is logged in; a
		// dashboard opened then must keep its spinner hidden.
		ReflectionHelpers.setStaticField(AbladeApp.class, "mUser", null);
		ShopDashBoardActivity out = open(ShopDashBoardActivity.class);
		assertEquals(View.GONE, out.findViewById(R.id.refresh_progress).getVisibility());
		pull(list(out, R.id.pull_down_view));
		assertFalse(refreshing(out));
	}

	@Test
	public void shopOrdersListFilterAndDetail() {
		// mine is the object held in the server data, so the puts below become what the server
		// returns for it.
		JSONObject mine = addOrder("S0100", "b2", 0, 105);
		mine.put("exid", "m2");
		mine.put("mob", "13700000002");
		mine.put("lines", JSON.parseArray("[{'_id':'tl1','name':'竹制托盘','code':'ZB-9','spec':'小号','color':'原色','price':35,'num':3}]"));
		// S0099 is dated 20 days back: outside the default 7-day range, inside the 30-day one.
		addOrder("S0099", "b1", 20, 60);
		ShopFunctionActivity page = functionTab();
		page.onClickOrder(null);
		ShopQueryOrderActivity q = next(page, ShopQueryOrderActivity.class);
		ListView list = q.findViewById(R.id.list_view);
		assertEquals("销售： 最近7天", text(q, R.id.spinner));
		// The default range spans seven days including today, so orders from midnight six days
		// back are expected.
		assertEquals(expectedOrders(6), shownOrders(list));
		String[] spans = { "今天", "最近7天", "最近30天" };
		int[] days = { 0, 6, 29 };
		// Only ranges 0 and 2 are picked; range 1 is the default already checked. days holds 0, 6
		// and 29 for today, 7 days and 30 days.
		for (int i : new int[] { 0, 2 }) {
			pickRange(q, i);
			assertEquals("销售： " + spans[i], text(q, R.id.spinner));
			assertEquals(expectedOrders(days[i]), shownOrders(list));
		}
		// With the 30-day range the 20-day-old order is listed.
		assertTrue(shownOrders(list).contains("总店 S0099 60"));

		// typing filters by number (any case) or branch name (or its pinyin initials)
		type(q, R.id.search_txt, "s0100");
		assertEquals(Arrays.asList("东门店 S0100 105"), shownOrders((ListView) q.findViewById(R.id.list_view)));
		type(q, R.id.search_txt, "dmd");
		assertEquals(expectedOrders(29).stream().filter(r -> r.startsWith("东门店")).collect(Collectors.toList()),
				shownOrders((ListView) q.findViewById(R.id.list_view)));
		// the search stays on another time range
		pickRange(q, 0);
		assertEquals(expectedOrders(0).stream().filter(r -> r.startsWith("东门店")).collect(Collectors.toList()),
				shownOrders((ListView) q.findViewById(R.id.list_view)));
		type(q, R.id.search_txt, "东门");
		ListView found = q.findViewById(R.id.list_view);
		// The row is found by its branch, number and amount text in the ORDER columns.
		tapRow(found, "东门店 S0100 105", ORDER);
		OrderDetailActivity d = next(q, OrderDetailActivity.class);
		// The header shows m2's name and the order's mob, the branch of b2, the name of
		// salesperson u2, today 00:01 and the price 105.
		assertEquals("刘洋 13700000002 东门店 李销售 今天 00:01 ￥105", texts(d,
				R.id.c_name, R.id.mob, R.id.bid, R.id.userid, R.id.create_time, R.id.need_pay));
		ListView lines = d.findViewById(R.id.to_verified_list_view);
		assertEquals(Arrays.asList("竹制托盘 35 3"), rows(lines, R.id.item_name, R.id.item_price, R.id.item_number));
		tapRow(lines, 0);
		View pop = latestPopup().getContentView();
		assertEquals("竹制托盘 ZB-9 小号 原色 ￥35 3", texts(pop, R.id.item_detail_name, R.id.item_detail_code, R.id.item_detail_spec,
				R.id.item_detail_color, R.id.item_detail_price, R.id.item_detail_number));
		click(pop.findViewById(R.id.item_detail_cnf));
		assertFalse(latestPopup().isShowing());

		// the customer's number and the line were corrected at the till: refresh shows them
		mine.put("mob", "13700000022");
		// num goes from 3 to 4 in the held line, so only a fresh load after refresh can show 4.
		mine.getJSONArray("lines").getJSONObject(0).put("num", 4);
		click(d, R.id.refresh_btn);
		assertEquals("13700000022", text(d, R.id.mob));
		// The same ListView reference is read again, so the refresh refills the existing list.
		assertEquals(Arrays.asList("竹制托盘 35 4"), rows(lines, R.id.item_name, R.id.item_price, R.id.item_number));

		// with no user (so no app id), the detail still fills its header and refresh gives up; neither waits forever
		JSONObject user = AbladeApp.getInstance().getmUser();
		// The user is kept here and restored at the end of this block so the later steps run
		// logged in.
		ReflectionHelpers.setStaticField(AbladeApp.class, "mUser", null);
		tapRow(found, "东门店 S0100 105", ORDER);
		OrderDetailActivity e = next(q, OrderDetailActivity.class);
		// Without a user the member name shows "-", while mob and amount still come from the
		// order.
		assertEquals("- 13700000002 ￥105", texts(e, R.id.c_name, R.id.mob, R.id.need_pay));
		assertFalse(latestDialog().isShowing());
		click(e, R.id.refresh_btn);
		assertFalse(latestDialog().isShowing());
		ReflectionHelpers.setStaticField(AbladeApp.class, "mUser", user);

		// a lost session: the list says the call failed
		StandInServer.reset();
		// After reset the list's refresh fails and shows the network failure alert.
		click(q, R.id.refresh_btn);
		assertEquals("操作失败，请检查网络并重试", shadowOf(latestAlert()).getMessage().toString());
	}

	@Test
	public void returnVisitIsRecordedAndShown() {
		ShopFunctionActivity page = functionTab();
		page.onClickOrder(null);
		ShopQueryOrderActivity q = next(page, ShopQueryOrderActivity.class);
		ListView list = q.findViewById(R.id.list_view);
		tapRow(list, "总店 S0001 179", ORDER);
		OrderDetailActivity d = next(q, OrderDetailActivity.class);
		// The visit footer is hidden while the order has no return visit.
		assertEquals(View.GONE, d.findViewById(R.id.list_view_visitback_footer).getVisibility());
		click(d, R.id.btn_addvisitback);
		OrderDetailVisitBack v = next(d, OrderDetailVisitBack.class);
		assertEquals("陈静 13700000001", texts(v, R.id.c_name, R.id.mob));
		((RatingBar) v.findViewById(R.id.ratingbar_default)).setRating(4);
		// A rating of 4 is described as 满意, and that text is what gets stored as v_rate.
		assertEquals("满意", text(v, R.id.rate_desc));
		String notes = "茶杯很好用, 下月再来买一套";
		type(v, R.id.visitbk_record, notes);

		// the order was deleted meanwhile: the server's message, and the screen stays
		JSONArray orders = StandInServer.data().getJSONArray("shop_orders");
		JSONObject order = orders.getJSONObject(0);
		// The same object is removed and later re-added, so the fields the second commit writes
		// are read through order.
		orders.remove(order);
		click(v, R.id.btn_commit);
		assertEquals("订单不存在", shadowOf(latestAlert()).getMessage().toString());
		assertFalse(v.isFinishing());
		orders.add(order);

		click(v, R.id.btn_commit);
		assertTrue(v.isFinishing());
		// The stored visit has the rating text, the notes and the author u1.
		assertEquals("满意 " + notes + " u1", fields(order, "v_rate", "v_desc", "v_userid"));
		long at = time(order.getString("v_time"));
		// The server stamps v_time at commit, so it must lie within two minutes of now.
		assertTrue(Math.abs(at - System.currentTimeMillis()) < 120000);

		// The visit screen's result code and intent are passed to the detail by hand with
		// callOnActivityResult; only then does the footer show.
		shadowOf(d).callOnActivityResult(0, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
		ListView footer = d.findViewById(R.id.list_view_visitback_footer);
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertEquals(Arrays.asList("查看回访记录"), rows(footer, R.id.visitback_title));
		tapRow(footer, 0);
		OrderDetailViewVisitBack view = next(d, OrderDetailViewVisitBack.class);
		// 回访人 is the visit's author (u1), not the order's salesperson (u2)
		assertEquals("陈静 张店长 满意 " + notes + " 今天 " + new SimpleDateFormat("HH:mm").format(at), texts(view,
				R.id.c_name, R.id.userid, R.id.rate_desc, R.id.view_visitbk_record, R.id.last_update));
	}

	@Test
	public void salesByMonthAndBranch() {
		addOrder("S0200", "b2", 0, 500);
		ShopFunctionActivity page = functionTab();
		page.onClickFinance(null);
		QueryFinanceActivity f = next(page, QueryFinanceActivity.class);
		// months is in reverse key order so the newest "yyyy-MM" comes first, as the list shows
		// it; branches keeps only the current month.
		TreeMap<String, Long> months = new TreeMap<String, Long>(Comparator.reverseOrder());
		TreeMap<String, Long> branches = new TreeMap<String, Long>();
		String now = new SimpleDateFormat("yyyy-MM").format(System.currentTimeMillis());
		for (Object o : StandInServer.data().getJSONArray("shop_orders")) {
			JSONObject order = (JSONObject) o;
			// The first seven characters of created_at are year and month, the same form as now.
			String ym = order.getString("created_at").substring(0, 7);
			months.merge(ym, order.getLongValue("cash"), Long::sum);
			if (ym.equals(now)) {
				// bid b1 is shown as 总店 and any other bid as 东门店.
				branches.merge(order.getString("bid").equals("b1") ? "总店" : "东门店", order.getLongValue("cash"), Long::sum);
			}
		}
		ListView list = f.findViewById(R.id.list);
		assertEquals(months.entrySet().stream().map(e -> e.getKey() + " ￥" + e.getValue()).collect(Collectors.toList()),
				rows(list, R.id.branch, R.id.price));

		// Row 0 is the newest month, which is the current one because S0200 was added today.
		tapRow(list, 0);
		QueryFinanceMonthActivity m = next(f, QueryFinanceMonthActivity.class);
		assertEquals(now + " 销售情况", text(m, R.id.title));
		List<Map.Entry<String, Long>> byTotal = new ArrayList<Map.Entry<String, Long>>(branches.entrySet());
		// The month screen lists branches by total, largest first.
		byTotal.sort(Map.Entry.<String, Long>comparingByValue().reversed());
		long total = branches.values().stream().mapToLong(Long::longValue).sum();
		assertEquals(byTotal.stream().map(e -> e.getKey() + " " + e.getValue()).collect(Collectors.toList()),
				rows((ListView) m.findViewById(R.id.list), R.id.branch, R.id.price));
		// The pie's categories are read through reflection from the mCategories field of the chart
		// view's first child.
		CategorySeries pie = ReflectionHelpers.getField(((ViewGroup) m.findViewById(R.id.chart)).getChildAt(0), "mCategories");
		assertEquals(byTotal.size(), pie.getItemCount());
		for (int i = 0; i < byTotal.size(); i++) {
			Map.Entry<String, Long> e = byTotal.get(i);
			// The percentage is truncated by the int cast: 500 of 1500 gives 33%, and 2/3 of the
			// total gives 66%, not 67%.
			assertEquals(e.getKey() + "(" + (int) (100.0 * e.getValue() / total) + "%)", pie.getCategory(i));
			assertEquals(e.getValue(), pie.getValue(i), 0.001);
		}
	}

	@Test
	public void inventoryByBrandItemsAndStocks() {
		JSONArray inventory = StandInServer.data().getJSONArray("inventory");
		// The added item has 4 pieces in s1 and 6 in s2, so it totals 10.
		inventory.add(JSON.parseObject("{'cid':'c1','code':'KT-30','name':'折叠桌','brand':'安居','i_type':'家具','price':150,"
				+ "'stocks':[{'sid':'s1','num':4,'free_num':4},{'sid':'s2','num':6,'free_num':6}]}"));
		ShopFunctionActivity page = functionTab();
		page.onClickInvent(null);
		QueryInventMainActivity m = next(page, QueryInventMainActivity.class);
		ListView list = list(m, R.id.pull_down_view);
		// Types are compared as sets, so neither order nor duplicates in the data matter.
		assertEquals(inventory.stream().map(o -> ((JSONObject) o).getString("i_type")).collect(Collectors.toSet()),
				new HashSet<String>(rows(list, R.id.item_title)));
		// a second such screen open: pulling this one down still ends here
		open(QueryInventMainActivity.class);
		pull(list);
		assertFalse(refreshing(m));
		click(m, R.id.btn_brand);
		List<String> brands = rows(list, R.id.item_title);
		assertEquals(inventory.stream().map(o -> ((JSONObject) o).getString("brand")).collect(Collectors.toSet()), new HashSet<String>(brands));

		tapRow(list, brands.indexOf("安居"));
		ShopQueryInventActivity s = next(m, ShopQueryInventActivity.class);
		// Each expected row is code, name and the sum of num over its stocks; rows are sorted as
		// strings, so KT-30 comes before KT-9.
		assertEquals(inventory.stream().map(o -> (JSONObject) o).filter(o -> o.getString("brand").equals("安居"))
				.map(o -> o.getString("code") + " " + o.getString("name") + " "
						+ o.getJSONArray("stocks").stream().mapToInt(x -> ((JSONObject) x).getIntValue("num")).sum())
				.sorted().collect(Collectors.toList()), items(s));
		// The search matches codes in any case, so "kt-1" keeps only KT-12 among these items.
		type(s, R.id.search_txt, "kt-1");
		assertEquals(Arrays.asList("KT-12 实木书架 5"), items(s));
		type(s, R.id.search_txt, "折叠");
		assertEquals(Arrays.asList("KT-30 折叠桌 10", "KT-9 折叠凳 50"), items(s));
		// "zdz" matches the initials of 折叠桌 but not those of 折叠凳.
		type(s, R.id.search_txt, "zdz");
		assertEquals(Arrays.asList("KT-30 折叠桌 10"), items(s));
		// another list of these searching leaves this one's rows alone
		type(open(ShopQueryInventActivity.class, new Intent(m, ShopQueryInventActivity.class).putExtra("key", "brand").putExtra("value", "安居")),
				R.id.search_txt, "kt");
		// The first screen still has the one row of its own "zdz" search.
		assertEquals(1, list(s, R.id.list_view).getAdapter().getCount());

		tapRow((ListView) s.findViewById(R.id.list_view), 0);
		ShopQueryInventSidActivity sid = next(s, ShopQueryInventSidActivity.class);
		assertEquals(Arrays.asList("型号 KT-30", "品名 折叠桌", "品牌 安居", "类别 家具", "总库存 10"),
				rows((ListView) sid.findViewById(R.id.list_view_product), R.id.item_title, R.id.item_value));
		// Stock names come from each sid, and the numbers are shown as floats after a tab, so 4
		// appears as "4.0".
		assertEquals(new HashSet<String>(Arrays.asList("主仓库 库存:\t4.0", "东门仓 库存:\t6.0")),
				new HashSet<String>(rows((ListView) sid.findViewById(R.id.list_view_sid), R.id.item_title, R.id.item_value)));
	}

	/** Pulls a pull-down list down from its top and lets it go. */
	private void pull(ListView list) {
		// One timestamp serves all three events: down at y 0, a move to y 150, and up there, all
		// at x 20. settle() then lets the release finish.
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 150 }, { MotionEvent.ACTION_UP, 150 } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 20, e[1], 0));
		}
		settle();
	}

	/** Whether the screen's pull-down list still shows that it is refreshing. */
	private static boolean refreshing(Activity a) {
		// The pull-down view's first child is its refresh header, visible while a refresh is
		// running.
		return ((ViewGroup) a.findViewById(R.id.pull_down_view)).getChildAt(0).getVisibility() == View.VISIBLE;
	}

	/** Today's orders (count, amount, cash) and the inventory (kinds, pieces, value), as the server holds them. */
	private void assertDashboard(ListView list) {
		List<JSONObject> today = today();
		// Amounts are summed as doubles and rounded, so the shown totals are whole numbers.
		long amount = Math.round(today.stream().mapToDouble(o -> o.getDoubleValue("price")).sum());
		long cash = Math.round(today.stream().mapToDouble(o -> o.getDoubleValue("cash")).sum());
		JSONArray inventory = StandInServer.data().getJSONArray("inventory");
		int pieces = 0;
		double value = 0;
		for (Object o : inventory) {
			for (Object s : ((JSONObject) o).getJSONArray("stocks")) {
				pieces += ((JSONObject) s).getIntValue("num");
				// Value adds num × price for every stock; the KT-30 item adds 4 × 150 + 6 × 150 =
				// 1500.
				value += ((JSONObject) s).getIntValue("num") * ((JSONObject) o).getDoubleValue("price");
			}
		}
		// Only the first two rows, orders and inventory, are compared against the v2, v3 and v4
		// columns.
		assertEquals(Arrays.asList(today.size() + " ￥" + amount + " ￥" + cash, inventory.size() + " " + pieces + " ￥" + Math.round(value)),
				rows(list, R.id.v2, R.id.v3, R.id.v4).subList(0, 2));
	}

	private static List<JSONObject> today() {
		// An order counts as today's when its created_at is at or after this morning's midnight.
		return StandInServer.data().getJSONArray("shop_orders").stream().map(o -> (JSONObject) o)
				.filter(o -> time(o.getString("created_at")) >= midnight(0)).collect(Collectors.toList());
	}

	/** "branch number amount" of the stand-in's orders since daysAgo days ago, by number. */
	private List<String> expectedOrders(int daysAgo) {
		return StandInServer.data().getJSONArray("shop_orders").stream().map(o -> (JSONObject) o)
				.filter(o -> time(o.getString("created_at")) >= midnight(daysAgo))
				.sorted(Comparator.comparing(o -> o.getString("sn_show")))
				.map(o -> (o.getString("bid").equals("b1") ? "总店" : "东门店") + " " + o.getString("sn_show") + " " + o.get("price"))
				.collect(Collectors.toList());
	}

	private List<String> shownOrders(ListView list) {
		return rows(list, ORDER);
	}

	private List<String> items(Activity a) {
		return rows(list(a, R.id.list_view), R.id.item_code, R.id.item_name, R.id.item_num);
	}

	private ShopFunctionActivity functionTab() {
		return tab(login(SHOP_ADMIN, PASSWORD), ShopFunctionActivity.class);
	}

	/** An order rung up at the till daysAgo days ago at 00:01, held by the stand-in. */
	private static JSONObject addOrder(String sn, String bid, int daysAgo, int cash) {
		// Fields not set below start empty: no member, no mobile, no lines, salesperson u2.
		JSONObject o = JSON.parseObject("{'cid':'c1','exid':'','userid':'u2','mob':'','lines':[]}");
		// cash and price are equal, and created_at is midnight plus 60000 ms, i.e. 00:01 on that
		// day.
		o.putAll(Map.of("_id", "t" + sn, "sn_show", sn, "bid", bid, "cash", cash, "price", cash,
				"created_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(midnight(daysAgo) + 60000)));
		StandInServer.data().getJSONArray("shop_orders").add(o);
		return o;
	}

	private static long midnight(int daysAgo) {
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls over month and year boundaries, so 29 days back from the 3rd lands in
		// the previous month.
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static long time(String t) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(t).getTime();
		} catch (ParseException e) {
			// A parse failure becomes an AssertionError, so bad data fails the test instead of
			// needing a checked exception.
			throw new AssertionError(e);
		}
	}
}
