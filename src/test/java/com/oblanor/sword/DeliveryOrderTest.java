package com.oblanor.sword;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.comp.NumberPicker;
import com.oblanor.sword.crm.CrmItemActivity;
import com.oblanor.sword.crm.CrmMainActivity;
import com.oblanor.sword.order.CartItemModifyActivity;
import com.oblanor.sword.order.OrderBuyActivity;
import com.oblanor.sword.order.OrderCategoryActivity;
import com.oblanor.sword.order.OrderCommitActivity;
import com.oblanor.sword.order.OrderCreateActivity;
import com.oblanor.sword.order.OrderEntryActivity;
import com.oblanor.sword.order.OrderLogActivity;
import com.oblanor.sword.order.OrderModifyActivity;
import com.oblanor.sword.order.OrderOutRecordActivity;
import com.oblanor.sword.order.OrderToVerifyActivity;
import com.oblanor.sword.order.OrderVerifyTabActivity;

import java.util.TreeSet;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Delivery build: an order from the home tab through commit, verification and its log. */
public class DeliveryOrderTest extends AppTest {

	/**
	 * Set by openEntry and reused by addToCart and backToEntry, so openEntry must run first in
	 * each test.
	 */
	private ActivityController<OrderEntryActivity> entry;

	@Test
	public void customerIsPickedFromTheCompaniesOrCreated() {
		OrderEntryActivity order = openEntry();
		order.onAddress(null);
		// Peeked, not taken, so start() can still build the company list from it, and
		// receiveResult at the end can match the request that opened it.
		Intent pick = shadowOf(order).peekNextStartedActivity();
		ActivityController<CrmMainActivity> crm = start(order, CrmMainActivity.class);
		CrmMainActivity companies = crm.get();
		assertEquals(asList("东方酒店 冯主管 13600000003", "佳家便利店 郑老板 13600000002", "华联超市 孙经理 13600000001"),
				rows(list(companies, R.id.list_view)));

		companies.onAdd(null);
		CrmItemActivity add = next(companies, CrmItemActivity.class);
		type(add, R.id.c_name, "新华书店");
		type(add, R.id.contacter, "周店长");
		type(add, R.id.mob, "13600000004");
		type(add, R.id.addr, "书院路6号");
		click(add, R.id.btn_create);
		// The new company is the fourth entry of the server's crm_companies array, hence index 3,
		// and its cid is the one the server assigned.
		JSONObject made = StandInServer.data().getJSONArray("crm_companies").getJSONObject(3);
		assertEquals("新华书店 周店长 13600000004 书院路6号 c1", fields(made, "c_name", "contacter", "mob", "addr", "cid"));
		// Pausing and resuming the list makes it load again, and that reload is how the new
		// company becomes the fourth row.
		crm.pause().resume();
		assertEquals("新华书店 周店长 13600000004", rows(list(companies, R.id.list_view)).get(3));

		// The search matches the pinyin initials of a company name; the next search matches a
		// character of the contact instead.
		type(companies, R.id.search_txt, "xh");
		assertEquals(asList("新华书店 周店长 13600000004"), rows(list(companies, R.id.list_view)));
		type(companies, R.id.search_txt, "孙");
		assertEquals(asList("华联超市 孙经理 13600000001"), rows(list(companies, R.id.list_view)));
		tapRow(list(companies, R.id.list_view), "华联超市 孙经理 13600000001");
		// Tapping a row finishes the list with a result; Robolectric does not route it, so the
		// test hands it to the entry.
		assertTrue(companies.isFinishing());
		shadowOf(order).receiveResult(pick, shadowOf(companies).getResultCode(), shadowOf(companies).getResultIntent());
		assertEquals("华联超市 13600000001 孙经理", texts(order, R.id.order_client_name, R.id.order_client_mobile, R.id.contacter));
	}

	@Test
	public void productsGoIntoTheCartAndAreChangedThere() {
		OrderEntryActivity order = openEntry();
		click(order, R.id.btn_add);
		OrderCreateActivity create = next(order, OrderCreateActivity.class);
		// The type list stays empty until the refresh button syncs the product types from the
		// server.
		assertEquals(asList(), rows(list(create, R.id.pull_down_view)));
		click(create, R.id.refresh_btn);
		// A TreeSet sorts the rows, so the check does not depend on the order the server returns
		// them in.
		assertEquals("[家具, 收纳, 杯具, 灯具]", new TreeSet<String>(rows(list(create, R.id.pull_down_view))).toString());
		click(create, R.id.btn_brand);
		assertEquals("[久温, 安居, 整理家, 明光, 青瓷坊]", new TreeSet<String>(rows(list(create, R.id.pull_down_view))).toString());
		tapRow(list(create, R.id.pull_down_view), "明光");
		OrderCategoryActivity category = next(create, OrderCategoryActivity.class);
		assertEquals(asList("AB-100 节能台灯 ￥ 128", "AB-200 护眼落地灯 ￥ 368"), rows(list(category, R.id.list_view)));
		// a product that left the cache meanwhile opens no buy screen
		JSONObject lamp = AbladeApp.mCacheManager.getJsonObj("products", "p1");
		// The row stays on screen but its product is gone from the cache; it is added back so
		// later steps find it again.
		AbladeApp.mCacheManager.deleteObj("products", lamp);
		tapRow(list(category, R.id.list_view), "AB-100 节能台灯 ￥ 128");
		assertEquals(null, shadowOf(category).peekNextStartedActivity());
		AbladeApp.mCacheManager.addObj("products", lamp);
		// Pinyin initials again narrow the brand's products to one.
		type(category, R.id.search_txt, "hy");
		assertEquals(asList("AB-200 护眼落地灯 ￥ 368"), rows(list(category, R.id.list_view)));
		tapRow(list(category, R.id.list_view), "AB-200 护眼落地灯 ￥ 368");

		OrderBuyActivity buy = next(category, OrderBuyActivity.class);
		assertEquals("明光 AB-200 护眼落地灯 黑色 24W 368.0",
				texts(buy, R.id.brand, R.id.product_type, R.id.product_name, R.id.product_color, R.id.product_size, R.id.sale_price));
		// The picker ends at 85, not the 70 typed, and the price follows it: 368 × 85% = 312.8.
		number(buy, R.id.buy_discount, "70");
		assertEquals("- 85 + 312.8", texts(buy, R.id.buy_discount, R.id.sale_price));
		type(buy, R.id.sale_price, "280");
		click(buy, R.id.product_buy);
		// 280 is under the product's floor of 300.0, so buying is refused with an alert and
		// nothing is added.
		assertEquals("输入价格低于允许的最低价(300.0)", shadowOf(latestAlert()).getMessage());
		latestAlert().dismiss();
		number(buy, R.id.buy_num, "2");
		type(buy, R.id.sale_price, "320");
		click(buy, R.id.product_buy);
		// A successful buy starts the entry again; backToEntry delivers that intent to the
		// existing entry instead of building a new one.
		backToEntry(shadowOf(buy).getNextStartedActivity());
		assertEquals(asList("护眼落地灯 320.0 x2.0"), rows(list(order, R.id.list)));
		addToCart("杯具", "CX-02 保温杯 ￥ 89", "3", "80");
		assertEquals(asList("护眼落地灯 320.0 x2.0", "保温杯 80.0 x3.0"), rows(list(order, R.id.list)));

		tapRow(list(order, R.id.list), "保温杯 80.0 x3.0");
		CartItemModifyActivity modify = next(order, CartItemModifyActivity.class);
		assertEquals("保温杯 - 3 + 80.0", texts(modify, R.id.order_mod_name, R.id.order_mod_num, R.id.order_mod_price));
		number(modify, R.id.order_mod_num, "5");
		type(modify, R.id.order_mod_price, "75");
		click(modify, R.id.order_mod_btn);
		// The modify screen starts no new entry, so the entry only comes back to the front.
		backToEntry(null);
		assertEquals(asList("护眼落地灯 320.0 x2.0", "保温杯 75.0 x5.0"), rows(list(order, R.id.list)));

		tapRow(list(order, R.id.list), "护眼落地灯 320.0 x2.0");
		modify = next(order, CartItemModifyActivity.class);
		// The delete button asks in a custom dialog, confirmed with its btn_ok view rather than an
		// AlertDialog button.
		click(modify, R.id.right_btn);
		assertEquals("提示 删除当前产品? 确定 取消", texts(latestDialog().getWindow().getDecorView()));
		click(latestDialog().findViewById(R.id.btn_ok));
		backToEntry(null);
		assertEquals(asList("保温杯 75.0 x5.0"), rows(list(order, R.id.list)));
	}

	@Test
	public void orderIsCommittedWithItsCustomerAndMemo() {
		OrderEntryActivity order = fillCart();
		// With no customer at all the name is asked for first; with a name and a four-digit mobile
		// the mobile is still refused.
		click(order, R.id.btn_submit_order);
		assertEquals("信息不完整, 请补充姓名", shadowOf(latestAlert()).getMessage());
		type(order, R.id.order_client_mobile, "1360");
		type(order, R.id.order_client_name, "华联超市");
		click(order, R.id.btn_submit_order);
		assertEquals("信息不完整, 请补充手机号码", shadowOf(latestAlert()).getMessage());
		// Neither refused submit started the commit screen.
		assertEquals(null, shadowOf(order).peekNextStartedActivity());

		// toCommit picks the customer from the list, so its name, mobile and address replace the
		// ones typed above.
		OrderCommitActivity commit = toCommit(order);
		// From fillCart: 2 + 10 = 12 items, and 2 × 120 + 10 × 40 = 640.
		assertEquals("华联超市 人民路88号 数量:12.0\t 总价: ￥640.0", texts(commit, R.id.order_client_name, R.id.order_client_address, R.id.summary));
		type(commit, R.id.order_client_memto, "下午三点前送到");
		click(commit, R.id.btn_commit);
		assertEquals("订单提交成功", ShadowToast.getTextOfLatestToast());
		// A successful commit opens the verification tabs for the new order and empties the app's
		// cart.
		OrderVerifyTabActivity tabs = next(commit, OrderVerifyTabActivity.class);
		assertEquals("订单: 100005", text(tabs, R.id.title_name));
		assertTrue(AbladeApp.getInstance().mCart.isEmpty());

		// The committed order is the last entry of hd_orders, with its cart as lines of name,
		// quantity and price.
		JSONObject held = last("hd_orders");
		assertEquals("100005 华联超市 13600000001 人民路88号 下午三点前送到", fields(held, "sn_show", "c_name", "mob", "addr", "memo"));
		assertEquals("节能台灯 2 120", fields(held.getJSONArray("lines").getJSONObject(0), "name", "num", "price"));
		assertEquals("陶瓷茶杯 10 40", fields(held.getJSONArray("lines").getJSONObject(1), "name", "num", "price"));
	}

	@Test
	public void orderIsVerifiedAfterItsLinesChangeAndLogsItAll() {
		OrderCommitActivity commit = toCommit(fillCart());
		type(commit, R.id.order_client_memto, "下午三点前送到");
		// A deposit of 100 is taken from the total: 640 − 100 = 540 to pay.
		type(commit, R.id.orderbonus, "100");
		click(commit, R.id.btn_commit);
		OrderVerifyTabActivity tabs = next(commit, OrderVerifyTabActivity.class);
		OrderToVerifyActivity info = page(tabs, "订单详情", OrderToVerifyActivity.class);
		assertEquals("华联超市 人民路88号 13600000001 ￥540", texts(info, R.id.c_name, R.id.addr, R.id.mob, R.id.need_pay));
		assertEquals(asList("节能台灯 120 2", "陶瓷茶杯 40 10"), rows(list(info, R.id.to_verified_list_view)));

		changeLine(info, "节能台灯 120 2", modify -> {
			assertEquals("节能台灯 - 2 + 120.0", texts(modify, R.id.order_mod_name, R.id.order_mod_num, R.id.order_mod_price));
			number(modify, R.id.order_mod_num, "3");
			type(modify, R.id.order_mod_price, "110");
			click(modify, R.id.order_mod_btn);
		});
		assertEquals(asList("节能台灯 110.0 3", "陶瓷茶杯 40 10"), rows(list(info, R.id.to_verified_list_view)));
		// the amount shown is the server's: the lines less the deposit
		assertEquals("￥630", text(info, R.id.need_pay));
		// After the change: 3 × 110 + 10 × 40 − 100 = 630, as the server stored it.
		assertEquals(630, last("hd_orders").getIntValue("need_pay"));

		changeLine(info, "陶瓷茶杯 40 10", modify -> {
			click(modify, R.id.right_btn);
			assertEquals("删除当前产品", shadowOf(latestAlert()).getMessage());
			// Removing a line of a committed order is confirmed in a standard AlertDialog, unlike
			// the cart's custom dialog.
			click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));
		});
		assertEquals(asList("节能台灯 110.0 3"), rows(list(info, R.id.to_verified_list_view)));
		// Only the lamp line is left: 3 × 110 − 100 = 230.
		assertEquals("￥230", text(info, R.id.need_pay));

		// Once verified, the button hides and lines can no longer be changed: a tap shows their
		// details in a popup instead of opening a screen.
		click(info, R.id.btn_verify_order);
		assertEquals(View.GONE, info.findViewById(R.id.btn_verify_order).getVisibility());
		tapRow(list(info, R.id.to_verified_list_view), "节能台灯 110.0 3");
		assertEquals(null, shadowOf(info).peekNextStartedActivity());
		assertEquals("名称 节能台灯 编码 AB-100 规格 12W 颜色 白色 单价 ￥110.0 数量 3 确定", texts(latestPopup().getContentView()));
		JSONObject held = last("hd_orders");
		// The server keeps the verified state, the final amount and the memo, with the removed
		// line gone from its lines.
		assertEquals("2 230 下午三点前送到", fields(held, "verify_status", "need_pay", "memo"));
		JSONArray heldLines = held.getJSONArray("lines");
		assertEquals("1 节能台灯 3 110", heldLines.size() + " " + fields(heldLines.getJSONObject(0), "name", "num", "price"));

		// Going through another tab first makes the log tab load again.
		page(tabs, "收款出货", OrderOutRecordActivity.class);
		OrderLogActivity log = page(tabs, "备货日志", OrderLogActivity.class);
		// Strips the trailing date and time from each row, before its comma or closing bracket, so
		// the check does not depend on the clock.
		String logs = rows(list(log, R.id.order_log_list_view)).toString().replaceAll(" \\S+ \\d\\d:\\d\\d([,\\]])", "$1"); // less the times
		assertEquals("[赵经理 提交订单, 金额..., 赵经理 修改 节能台灯:..., 赵经理 删除 陶瓷茶杯 ..., 赵经理 审核通过]", logs);
		// Row 1 is the line change; its popup shows the whole entry that the row shortens.
		tapRow(log.findViewById(R.id.order_log_list_view), 1);
		assertEquals("订单记录 修改 节能台灯: 数量 3, 单价￥110 关闭", texts(latestPopup().getContentView()));

		// with no user (so no app id), showing the log again sends nothing and does not wait forever
		JSONObject user = AbladeApp.getInstance().getmUser();
		// The static user is cleared through reflection and put back after the check, so nothing
		// later in the test runs without a user.
		ReflectionHelpers.setStaticField(AbladeApp.class, "mUser", null);
		page(tabs, "收款出货", OrderOutRecordActivity.class);
		page(tabs, "备货日志", OrderLogActivity.class);
		assertFalse(latestDialog().isShowing());
		ReflectionHelpers.setStaticField(AbladeApp.class, "mUser", user);
	}

	// ------------------------------------------------------------------ helpers

	private OrderEntryActivity openEntry() {
		// The delivery build must be chosen before logging in.
		deliveryBuild();
		HomeTabActivity home = login(DELIVERY_ADMIN, PASSWORD);
		HomeActivity tab = tab(home, HomeActivity.class);
		tab.onOrder(null);
		entry = start(tab, OrderEntryActivity.class);
		return entry.get();
	}

	/** An order entry with two products in its cart. */
	private OrderEntryActivity fillCart() {
		OrderEntryActivity order = openEntry();
		// Two lamps at 120 and ten cups at 40 give the 12 items and ￥640 that the commit tests
		// expect.
		addToCart("灯具", "AB-100 节能台灯 ￥ 128", "2", "120");
		addToCart("杯具", "CX-01 陶瓷茶杯 ￥ 45", "10", "40");
		return order;
	}

	/** Adds a product through the add button, the synced product types, its row and the buy screen. */
	private void addToCart(String type, String product, String num, String price) {
		click(entry.get(), R.id.btn_add);
		OrderCreateActivity create = next(entry.get(), OrderCreateActivity.class);
		// Refresh first, since the type list starts empty.
		click(create, R.id.refresh_btn);
		tapRow(list(create, R.id.pull_down_view), type);
		OrderCategoryActivity category = next(create, OrderCategoryActivity.class);
		tapRow(list(category, R.id.list_view), product);
		OrderBuyActivity buy = next(category, OrderBuyActivity.class);
		number(buy, R.id.buy_num, num);
		type(buy, R.id.sale_price, price);
		click(buy, R.id.product_buy);
		// The buy screen starts the entry again, and that intent is handed to it.
		backToEntry(shadowOf(buy).getNextStartedActivity());
	}

	/** Taps an order line, changes it on the modify screen and hands the result back, as Android does. */
	private void changeLine(OrderToVerifyActivity info, String row, Consumer<OrderModifyActivity> change) {
		tapRow(list(info, R.id.to_verified_list_view), row);
		// Kept so receiveResult can match the result to the request that started the modify
		// screen.
		Intent line = shadowOf(info).peekNextStartedActivity();
		OrderModifyActivity modify = next(info, OrderModifyActivity.class);
		change.accept(modify);
		// The change must finish the modify screen, or there would be no result to hand back.
		assertTrue(modify.isFinishing());
		shadowOf(info).receiveResult(line, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
	}

	/** Picks 华联超市 as the customer and goes on to the commit screen. */
	private OrderCommitActivity toCommit(OrderEntryActivity order) {
		order.onAddress(null);
		// Peeked so that start() can still take it, and kept for receiveResult.
		Intent pick = shadowOf(order).peekNextStartedActivity();
		CrmMainActivity crm = start(order, CrmMainActivity.class).get();
		tapRow(list(crm, R.id.list_view), "华联超市 孙经理 13600000001");
		shadowOf(order).receiveResult(pick, shadowOf(crm).getResultCode(), shadowOf(crm).getResultIntent());
		// With a customer picked, submit starts the commit screen instead of an alert.
		click(order, R.id.btn_submit_order);
		return next(order, OrderCommitActivity.class);
	}

	/** The entry is singleTask: Android hands it the buy screen's intent (if any) and brings it back; rows settle in 300 ms. */
	private void backToEntry(Intent intent) {
		// newIntent is only delivered to a stopped screen, so the entry is paused and stopped
		// first, then restarted and resumed.
		entry.pause().stop();
		if (intent != null) {
			// The buy screen must have started the entry itself, or handing the intent over would
			// test nothing.
			assertEquals(OrderEntryActivity.class.getName(), intent.getComponent().getClassName());
			entry.newIntent(intent);
		}
		entry.restart().resume();
		later(300);
	}

	/** Builds the screen that the given one started last, keeping its controller. */
	private <T extends Activity> ActivityController<T> start(Activity from, Class<T> cls) {
		// getNextStartedActivity takes the intent off the queue, so the next call sees the screen
		// started after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> c;
		// as on a phone, the screen is drawn before the server answers
		synchronized (ReflectionHelpers.getStaticField(StandInServer.class, "LOCK")) {
			c = Robolectric.buildActivity(cls, intent).setup();
		}
		// Runs once the lock is released, when the held answers can reach the screen.
		settle();
		return c;
	}

	/** Types into a number picker's field and leaves it, as a user does. */
	private void number(Activity activity, int id, String value) {
		// Child 1 of the picker is its text field, between the minus and plus buttons shown in its
		// texts.
		EditText field = (EditText) ((NumberPicker) activity.findViewById(id)).getChildAt(1);
		// Focus is taken before and dropped after the text change, giving the picker the same
		// focus change a user leaving the field would.
		field.requestFocus();
		field.setText(value);
		field.clearFocus();
		settle();
	}
}
