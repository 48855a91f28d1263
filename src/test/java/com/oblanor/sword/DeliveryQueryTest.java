package com.oblanor.sword;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.dashboard.QueryChargeActivity;
import com.oblanor.sword.dashboard.QueryFinanceActivity;
import com.oblanor.sword.dashboard.QueryInventActivity;
import com.oblanor.sword.dashboard.QueryInventMainActivity;
import com.oblanor.sword.dashboard.QueryInventSidActivity;
import com.oblanor.sword.dashboard.QueryOrderActivity;
import com.oblanor.sword.model.CartItem;
import com.oblanor.sword.order.OrderCommitActivity;
import com.oblanor.sword.order.OrderVerifyTabActivity;
import com.oblanor.sword.product.ProductMainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.StandInServer;

public class DeliveryQueryTest extends AppTest {

	@Test
	@SuppressWarnings("unchecked")
	public void functionTabOpensEachScreen() {
		FunctionActivity fun = functionTab(DELIVERY_ADMIN);
		// Pairs of the label tapped and the screen it must start.
		Object[][] screens = { { "订单查询", QueryOrderActivity.class }, { "销售统计", QueryFinanceActivity.class },
				{ "库存查询", QueryInventMainActivity.class }, { "收款查询", QueryChargeActivity.class },
				{ "产品管理", ProductMainActivity.class }, { "关于", AboutActivity.class } };
		for (Object[] screen : screens) {
			click(labelled(fun, (String) screen[0]));
			// The cast is unchecked because the array holds plain Objects.
			next(fun, (Class<Activity>) screen[1]);
		}
	}

	@Test
	public void orderQueryListsFiltersAndOpensOrders() {
		// order 200004 was taken 20 days ago: within 30 days, not within 7
		server("hd_orders", "_id", "h4").put("created_at",
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(System.currentTimeMillis() - 20 * 86400000L));
		FunctionActivity fun = functionTab(DELIVERY_ADMIN);
		click(labelled(fun, "订单查询"));
		QueryOrderActivity query = next(fun, QueryOrderActivity.class);
		// The screen opens on the last seven days, so the twenty-day-old order is missing.
		assertEquals("销售： 最近7天", text(query, R.id.spinner));
		assertEquals(asList("200003 华联超市 order_need_verify", "200002 佳家便利店 order_status2",
				"200001 华联超市 order_need_verify"), orders(query));
		// Row 2 is the oldest of the three, taken today.
		assertEquals("今天 09:30", rows(list(query, R.id.list_view), R.id.item_time).get(2));

		// Range 0 is today and range 2 the one that reaches the twenty-day-old order.
		pickRange(query, 0);
		assertEquals("销售： 今天", text(query, R.id.spinner));
		assertEquals(asList("200001 华联超市 order_need_verify"), orders(query));
		pickRange(query, 2);
		assertEquals(asList("200004 东方酒店 order_status0", "200003 华联超市 order_need_verify",
				"200002 佳家便利店 order_status2", "200001 华联超市 order_need_verify"), orders(query));

		// Pinyin initials of a customer keep only that customer's orders.
		type(query, R.id.search_txt, "hlcs");
		assertEquals(asList("200003 华联超市 order_need_verify", "200001 华联超市 order_need_verify"), orders(query));
		// the search stays on another time range
		pickRange(query, 0);
		assertEquals(asList("200001 华联超市 order_need_verify"), orders(query));
		pickRange(query, 2);
		// Searching by order number finds it too.
		type(query, R.id.search_txt, "200004");
		assertEquals(asList("200004 东方酒店 order_status0"), orders(query));
		tapRow(list(query, R.id.list_view), 0);
		OrderVerifyTabActivity verify = next(query, OrderVerifyTabActivity.class);
		assertEquals("订单: 100004", text(verify, R.id.title_name));

		// the session is gone: refreshing asks to try again
		StandInServer.reset();
		click(query, R.id.refresh_btn);
		assertEquals("操作失败，请检查网络并重试", shadowOf(latestAlert()).getMessage());
	}

	@Test
	public void chargeQueryListsPaymentsWithTheDepositTakenAtCommit() {
		FunctionActivity fun = functionTab(DELIVERY_ADMIN);
		// an order for 10 保温杯 committed with a deposit of 300
		CartItem item = new CartItem();
		// The cart item holds a clone of the server's p4 record, not the record itself.
		item.product = (JSONObject) server("products", "_id", "p4").clone();
		item.setName("保温杯");
		item.setPrice(85);
		item.setNum(10);
		item.setDiscount(95);
		AbladeApp.getInstance().addCartItem(item);
		// The commit screen is opened directly with the customer in its extras, skipping the order
		// entry.
		OrderCommitActivity commit = open(OrderCommitActivity.class,
				new Intent(fun, OrderCommitActivity.class).putExtra("c_name", "东方酒店").putExtra("mob", "13600000003"));
		type(commit, R.id.orderbonus, "300");
		click(commit, R.id.btn_commit);
		// The deposit is stored as a charge numbered like the order, for the 300 typed.
		JSONObject deposit = last("charges");
		assertEquals("200005", deposit.getString("charge_sn_show"));
		assertEquals(300, deposit.getIntValue("amount"));

		click(labelled(fun, "收款查询"));
		QueryChargeActivity charges = next(fun, QueryChargeActivity.class);
		ListView list = charges.findViewById(R.id.list);
		// One order can have several charges, as the two rows for 200004 show.
		assertEquals(asList("200001 华联超市  ￥200", "200002 佳家便利店  ￥550", "200004 东方酒店  ￥500",
				"200004 东方酒店  ￥800", "200005 东方酒店  ￥300"),
				sorted(rows(list, R.id.item_sn, R.id.item_name)));
		// The deposit's row is found by its number, and its time shows as today.
		assertTrue(rows(list, R.id.item_time).get(row(list, "200005", R.id.item_sn)).startsWith("今天 "));

		// the session is gone: the screen says so
		StandInServer.reset();
		click(labelled(fun, "收款查询"));
		next(fun, QueryChargeActivity.class);
		// Unlike the order query's network message, the charge query reports a failed user and
		// asks to log in again.
		assertEquals("用户失败，请重新登录", shadowOf(latestAlert()).getMessage());
	}

	@Test
	public void inventoryByTypeMergesCodesAndShowsStocks() {
		FunctionActivity fun = functionTab(DELIVERY_ADMIN);
		click(labelled(fun, "库存查询"));
		QueryInventMainActivity main = next(fun, QueryInventMainActivity.class);
		ListView groups = list(main, R.id.pull_down_view);
		assertEquals(asList("家具", "收纳", "杯具", "灯具"), sorted(rows(groups, R.id.item_title)));
		click(main, R.id.btn_brand);
		assertEquals(asList("久温", "安居", "整理家", "明光", "青瓷坊"), sorted(rows(groups, R.id.item_title)));
		click(main, R.id.btn_type);
		tapRow(groups, "杯具", R.id.item_title);

		QueryInventActivity items = next(main, QueryInventActivity.class);
		// The number shown is each product's total stock.
		assertEquals(asList("CX-01 陶瓷茶杯 140", "CX-02 保温杯 25"), items(items));
		type(items, R.id.search_txt, "bwb");
		assertEquals(asList("CX-02 保温杯 25"), items(items));
		type(items, R.id.search_txt, "cx-01");
		assertEquals(asList("CX-01 陶瓷茶杯 140"), items(items));
		tapRow(list(items, R.id.list_view), 0);

		QueryInventSidActivity sid = next(items, QueryInventSidActivity.class);
		// The totals add up the warehouses below: stock 100 + 40 = 140, available 80 + 40 = 120.
		assertEquals(asList("型号 CX-01", "品名 陶瓷茶杯", "品牌 青瓷坊", "类别 杯具", "总库存 140", "可用 120"),
				rows((ListView) sid.findViewById(R.id.list_view_product), R.id.item_title, R.id.item_value));
		assertEquals(asList("主仓库 库存 :100 ,  可用 :80", "东门仓 库存 :40 ,  可用 :40"),
				rows((ListView) sid.findViewById(R.id.list_view_sid), R.id.item_title, R.id.item_value));
	}

	private List<String> items(QueryInventActivity items) {
		// Each row as code, name and stock.
		return rows(list(items, R.id.list_view), R.id.item_code, R.id.item_name, R.id.item_num);
	}

	/** The orders shown: number, customer and the name of the status icon. */
	private List<String> orders(QueryOrderActivity query) {
		ListView list = list(query, R.id.list_view);
		List<String> out = new ArrayList<String>();
		for (String row : rows(list, R.id.item_sn, R.id.item_name)) {
			// The view for the same position as the text row, taken from the adapter to reach its
			// icon.
			View view = list.getAdapter().getView(out.size(), null, list);
			// Robolectric records which resource the icon's background was made from.
			int icon = shadowOf(((ImageView) view.findViewById(R.id.item_img_state)).getBackground()).getCreatedFromResId();
			// The resource's entry name, such as order_need_verify, stands for the order's status.
			out.add(row + " " + query.getResources().getResourceEntryName(icon));
		}
		return out;
	}
}
