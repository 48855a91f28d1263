/*
 * Robolectric tests of member management as the shop admin. They cover the list synced from the
 * server, search, one member's tabs, editing, deleting, refused server calls, and two-step adding
 * from the home tab. members() reaches the member screen through the function tab and is called
 * again after each change, so the list comes from a fresh screen. Server records are set before
 * login or read back after a save through server(), and a cleared cookie makes the later calls
 * fail.
 */
package com.oblanor.sword;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Members: the synced list and its search, one member's tabs, editing, deleting and adding. */
public class ShopMemberTest extends AppTest {

	private ShopCrmMain members(HomeTabActivity home) {
		Activity function = tab(home, ShopFunctionActivity.class);
		click(labelled(function, "会员管理"));
		return next(function, ShopCrmMain.class);
	}

	private void search(ShopCrmMain crm, String key) {
		type(crm, R.id.search_txt, key);
		click(labelled(crm, "搜索"));
		later(100);
	}

	/**
	 * openMember always takes row 0, so its key must put the wanted member first.
	 */
	private MemberTabActivity openMember(ShopCrmMain crm, String key) {
		search(crm, key);
		tapRow(list(crm, R.id.list_view), 0);
		return next(crm, MemberTabActivity.class);
	}

	/** Taps the drop-down mark at the right end of the level field. */
	private void tapLevelMark(Activity activity) {
		// Only an up event is sent, 2 px inside the right edge and 5 px from the top; no down
		// event comes before it.
		View field = activity.findViewById(R.id.level);
		long t = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, field.getWidth() - 2, 5, 0));
		settle();
	}

	private void pickBirthday(Activity activity, int month, int day) {
		// The picker's month is 0-based, and the field shows month + 1 and the day with no year.
		// So (2000, 3, 16) becomes "4-16" and (2000, 4, 20) becomes "5-20".
		click(activity, R.id.birth);
		((DatePickerDialog) latestDialog()).updateDate(2000, month, day);
		click(((DatePickerDialog) latestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE));
	}

	@Test
	public void membersSyncSearchTabsEditAndDelete() {
		// This is set before login so the sync delivers a birth with no day; the edit form later
		// shows it as "5-1".
		server("members", "_id", "m2").put("birth", "5-"); // a month without its day
		HomeTabActivity home = login(SHOP_ADMIN, PASSWORD);
		ShopCrmMain crm = members(home);
		assertEquals(asList("V0001 陈静 13700000001", "V0002 刘洋 13700000002", "V0003 周敏 13700000003", "V0004 吴磊 13700000004"),
				rows(list(crm, R.id.list_view), R.id.sn, R.id.c_name, R.id.mob));
		// the box offers what the search matches: the name or its pinyin initials
		assertEquals("搜索姓名/拼音首字母", ((EditText) crm.findViewById(R.id.search_txt)).getHint().toString());
		// The search 周 matches by name, while "cj" below matches the initials of 陈静.
		search(crm, "周");
		assertEquals(asList("周敏"), rows(list(crm, R.id.list_view), R.id.c_name));

		MemberTabActivity tab = openMember(crm, "cj"); // pinyin initials
		assertEquals("会员: 陈静", text(tab, R.id.title_name));
		MemberDetailActivity detail = page(tab, "会员信息", MemberDetailActivity.class);
		assertEquals("13700000001 3-15 金卡会员 95 120", texts(detail, R.id.mob, R.id.birthday, R.id.level, R.id.discount, R.id.score));
		MemberLogActivity orders = page(tab, "消费记录", MemberLogActivity.class);
		assertEquals(asList("总店 S0001 170", "东门店 S0004 397"), rows(list(orders, R.id.list), R.id.bid, R.id.sn_show, R.id.cash));
		tapRow(list(orders, R.id.list), 1);
		// Row 1 is order S0004. Its JSON reaches the detail screen as the "data" extra and is
		// checked by its _id.
		assertTrue(next(orders, OrderDetailActivity.class).getIntent().getStringExtra("data").contains("\"_id\":\"so4\""));
		MemberVisitActivity visits = page(tab, "电话回访", MemberVisitActivity.class);
		assertEquals(asList("非常满意 李销售", "满意 李销售"), rows(list(visits, R.id.list), R.id.item_name, R.id.item_event));
		tapRow(list(visits, R.id.list), 1);
		View record = latestPopup().getContentView();
		assertEquals("电话回访: 对茶杯很满意, 想了解新款茶具", ((TextView) record.findViewById(R.id.content)).getText());

		// the details then finish(): in a tab on a phone that closes their tab host too, Robolectric marks the page only
		click(page(tab, "会员信息", MemberDetailActivity.class), R.id.btn_commit);
		// On this screen right_btn saves and btn_commit deletes, as the steps below show.
		ModifyMemberActivity edit = next(detail, ModifyMemberActivity.class);
		type(edit, R.id.c_name, "陈静怡");
		pickBirthday(edit, 3, 16);
		tapLevelMark(edit);
		choose("普通会员");
		type(edit, R.id.score, "150");
		click(edit, R.id.right_btn);
		assertTrue(edit.isFinishing());
		// Fields that were not edited keep their synced values: discount stays 95 and sex stays 女.
		assertEquals("陈静怡 4-16 普通会员 150 95 女", fields(server("members", "_id", "m1"), "c_name", "birth", "level", "score", "discount", "sex"));
		detail = page(openMember(members(home), "陈静怡"), "会员信息", MemberDetailActivity.class);
		assertEquals("4-16 普通会员 150", texts(detail, R.id.birthday, R.id.level, R.id.score));

		click(detail, R.id.btn_commit);
		// Delete asks nothing more: the server record is gone at once, and the reloaded list drops
		// 陈静.
		click(next(detail, ModifyMemberActivity.class), R.id.btn_commit);
		assertNull(server("members", "_id", "m1"));
		assertEquals(asList("刘洋", "周敏", "吴磊"), rows(list(members(home), R.id.list_view), R.id.c_name));

		// a delete the server refuses keeps the member
		detail = page(openMember(members(home), "刘洋"), "会员信息", MemberDetailActivity.class);
		click(detail, R.id.btn_commit);
		edit = next(detail, ModifyMemberActivity.class);
		assertEquals("5-1", text(edit, R.id.birth));
		// With the cookie cleared the server refuses the delete, and the member stays in the local
		// cache under customers.
		BCUtil.setCookie(null);
		click(edit, R.id.btn_commit);
		assertEquals("操作失败，请检查网络并重试", ShadowToast.getTextOfLatestToast());
		assertTrue(AbladeApp.getInstance().mCacheManager.getJsonObj("customers", "m2") != null);

		// a sync the server refuses says so
		members(home);
		assertEquals("获取会员失败, 用户失败，请重新登录", shadowOf(latestAlert()).getMessage().toString());
	}

	@Test
	public void addMemberFromHomeOnFreshInstall() {
		HomeTabActivity home = login(SHOP_ADMIN, PASSWORD);
		ShopHomeActivity shop = tab(home, ShopHomeActivity.class);
		click(shop, R.id.btn_order);
		AddMemberActivity add = next(shop, AddMemberActivity.class);
		type(add, R.id.c_name, "郑爽");
		// With only the name filled in, the step is refused with a toast and no activity starts.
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
		// Three presses of "-" end at the discount of 97 that is saved below.
		for (int i = 0; i < 3; i++) {
			click(((ViewGroup) step2.findViewById(R.id.discount)).getChildAt(0)); // "-"
		}
		type(step2, R.id.score, "30");
		type(step2, R.id.memo, "老客户介绍");
		click(step2, R.id.btn_commit);
		// The step-2 result is handed back to the first form by hand, after which both forms have
		// finished.
		shadowOf(add).receiveResult(step2.getIntent(), shadowOf(step2).getResultCode(), shadowOf(step2).getResultIntent());
		assertTrue(step2.isFinishing() && add.isFinishing());
		assertEquals("13700000005 5-20 女 银卡会员 97 30 老客户介绍 b1",
				fields(server("members", "c_name", "郑爽"), "mob", "birth", "sex", "level", "discount", "score", "memo", "bid"));
		// The new member is listed last, after the four synced ones.
		assertEquals(asList("陈静", "刘洋", "周敏", "吴磊", "郑爽"), rows(list(members(home), R.id.list_view), R.id.c_name));
	}
}
