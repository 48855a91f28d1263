package com.oblanor.sword;

import static com.oblanor.sword.ShopHomeTest.press;
import static com.oblanor.sword.ShopHomeTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCUtil;
import com.oblanor.sword.order.OrderDetailActivity;
import com.oblanor.sword.shop.AddMemberActivity;
import com.oblanor.sword.shop.AddMemberStep2Activity;
import com.oblanor.sword.shop.MemberDetailActivity;
import com.oblanor.sword.shop.MemberLogActivity;
import com.oblanor.sword.shop.MemberTabActivity;
import com.oblanor.sword.shop.MemberVisitActivity;
import com.oblanor.sword.shop.ModifyMemberActivity;
import com.oblanor.sword.shop.ShopCrmMain;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Members: the synced list and its search, one member's tabs, editing, deleting and adding. */
public class ShopMemberTest extends AppTest {

	private String texts(Activity activity, int... ids) {
		String out = "";
		for (int id : ids) {
			out += " " + text(activity, id);
		}
		return out.trim();
	}

	/** The given fields of the server's member of that id or name. */
	private static String member(String key, String... fields) {
		String out = "";
		for (Object o : StandInServer.data().getJSONArray("members")) {
			JSONObject m = (JSONObject) o;
			for (int i = 0; i < fields.length && (key.equals(m.get("_id")) || key.equals(m.get("c_name"))); i++) {
				out += " " + m.get(fields[i]);
			}
		}
		return out.trim();
	}

	private ShopCrmMain members(HomeTabActivity home) {
		Activity function = home.manager.getActivity("ShopFunctionActivity");
		press(function, "会员管理");
		return next(function, ShopCrmMain.class);
	}

	private void search(ShopCrmMain crm, String key) {
		type(crm, R.id.search_txt, key);
		press(crm, "搜索");
		later(100);
	}

	private MemberTabActivity openMember(ShopCrmMain crm, String key) {
		search(crm, key);
		tapRow((ListView) crm.findViewById(R.id.list_view), 0);
		return next(crm, MemberTabActivity.class);
	}

	/** Robolectric's TabHost keeps the tabs' specs but hosts no pages: a page opens from its tab's intent. */
	private <T extends Activity> T page(MemberTabActivity tab, String tag, String label, Class<T> cls) {
		ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tab.getTabHost()).getSpecByTag(tag));
		assertEquals(label, spec.getIndicatorLabel());
		return open(cls, spec.getContentAsIntent());
	}

	/** Picks the item with the given text in the latest list dialog. */
	private void choose(String item) {
		shadowOf(latestAlert()).clickOnItem(Arrays.asList(shadowOf(latestAlert()).getItems()).indexOf(item));
		settle();
	}

	/** Taps the drop-down mark at the right end of the level field. */
	private void tapLevelMark(Activity activity) {
		View field = activity.findViewById(R.id.level);
		long t = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, field.getWidth() - 2, 5, 0));
		settle();
	}

	private void pickBirthday(Activity activity, int month, int day) {
		click(activity, R.id.birth);
		((DatePickerDialog) latestDialog()).updateDate(2000, month, day);
		click(((DatePickerDialog) latestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE));
	}

	@Test
	public void membersSyncSearchTabsEditAndDelete() {
		HomeTabActivity home = login(SHOP_ADMIN, PASSWORD);
		ShopCrmMain crm = members(home);
		assertEquals("V0001 陈静 13700000001 V0002 刘洋 13700000002 V0003 周敏 13700000003 V0004 吴磊 13700000004",
				rows(crm, R.id.list_view, R.id.sn, R.id.c_name, R.id.mob));
		search(crm, "周");
		assertEquals("周敏", rows(crm, R.id.list_view, R.id.c_name));

		MemberTabActivity tab = openMember(crm, "cj"); // pinyin initials
		assertEquals("会员: 陈静", text(tab, R.id.title_name));
		MemberDetailActivity detail = page(tab, "member_detail", "会员信息", MemberDetailActivity.class);
		assertEquals("13700000001 3-15 金卡会员 95 120", texts(detail, R.id.mob, R.id.birthday, R.id.level, R.id.discount, R.id.score));
		MemberLogActivity orders = page(tab, "order_log", "消费记录", MemberLogActivity.class);
		assertEquals("总店 S0001 170 东门店 S0004 397", rows(orders, R.id.list, R.id.bid, R.id.sn_show, R.id.cash));
		tapRow((ListView) orders.findViewById(R.id.list), 1);
		assertTrue(next(orders, OrderDetailActivity.class).getIntent().getStringExtra("data").contains("\"_id\":\"so4\""));
		MemberVisitActivity visits = page(tab, "visit_log", "电话回访", MemberVisitActivity.class);
		assertEquals("非常满意 李销售 满意 李销售", rows(visits, R.id.list, R.id.item_name, R.id.item_event));
		tapRow((ListView) visits.findViewById(R.id.list), 1);
		View record = shadowOf(visits.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("电话回访: 对茶杯很满意, 想了解新款茶具", ((TextView) record.findViewById(R.id.content)).getText());

		click(detail, R.id.btn_commit);
		ModifyMemberActivity edit = next(detail, ModifyMemberActivity.class);
		type(edit, R.id.c_name, "陈静怡");
		pickBirthday(edit, 3, 16);
		tapLevelMark(edit);
		choose("普通会员");
		type(edit, R.id.score, "150");
		click(edit, R.id.right_btn);
		assertTrue(edit.isFinishing());
		assertEquals("陈静怡 4-16 普通会员 150 95 女", member("m1", "c_name", "birth", "level", "score", "discount", "sex"));
		detail = page(openMember(members(home), "陈静怡"), "member_detail", "会员信息", MemberDetailActivity.class);
		assertEquals("4-16 普通会员 150", texts(detail, R.id.birthday, R.id.level, R.id.score));

		click(detail, R.id.btn_commit);
		click(next(detail, ModifyMemberActivity.class), R.id.btn_commit);
		assertEquals("", member("m1", "_id"));
		assertEquals("刘洋 周敏 吴磊", rows(members(home), R.id.list_view, R.id.c_name));

		// a sync the server refuses says so
		BCUtil.setCookie(null);
		members(home);
		assertEquals("获取会员失败, 用户失败，请重新登录", shadowOf(latestAlert()).getMessage().toString());
	}

	@Test
	public void addMemberFromHomeOnFreshInstall() {
		HomeTabActivity home = login(SHOP_ADMIN, PASSWORD);
		ShopHomeActivity shop = (ShopHomeActivity) home.manager.getActivity("ShopHomeActivity");
		click(shop, R.id.btn_order);
		AddMemberActivity add = next(shop, AddMemberActivity.class);
		type(add, R.id.c_name, "郑爽");
		click(add, R.id.btn_nextstep);
		assertEquals("必填字段未填写完整", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(add).getNextStartedActivity());
		type(add, R.id.mob, "13700000005");
		pickBirthday(add, 4, 20);
		click(add, R.id.gender);
		choose("女");
		assertEquals("5-20 女", texts(add, R.id.birth, R.id.gender));
		click(add, R.id.btn_nextstep);

		// no member list was loaded yet: no known levels to offer, the level is typed
		AddMemberStep2Activity step2 = next(add, AddMemberStep2Activity.class);
		tapLevelMark(step2);
		assertEquals(0, shadowOf(latestAlert()).getItems().length);
		type(step2, R.id.level, "银卡会员");
		for (int i = 0; i < 3; i++) {
			click(((ViewGroup) step2.findViewById(R.id.discount)).getChildAt(0)); // "-"
		}
		type(step2, R.id.score, "30");
		type(step2, R.id.memo, "老客户介绍");
		click(step2, R.id.btn_commit);
		shadowOf(add).receiveResult(step2.getIntent(), shadowOf(step2).getResultCode(), shadowOf(step2).getResultIntent());
		assertTrue(step2.isFinishing() && add.isFinishing());
		assertEquals("13700000005 5-20 女 银卡会员 97 30 老客户介绍 b1",
				member("郑爽", "mob", "birth", "sex", "level", "discount", "score", "memo", "bid"));
		assertEquals("陈静 刘洋 周敏 吴磊 郑爽", rows(members(home), R.id.list_view, R.id.c_name));
	}
}
