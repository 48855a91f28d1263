/*
 * Checks product management in the delivery build: products grouped by type or brand, searched
 * within a type, changed, deleted and added, and the narrower view a sales account gets. The main
 * list's controller stays open for the whole admin part. Each form ends by restarting that list
 * with CLEAR_TOP, and backToMain delivers the intent to the open controller, so the same `groups`
 * ListView shows what the server now holds. Checks go both to the screens and to the server's
 * records.
 */
package com.oblanor.sword;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.product.ProductAddActivity;
import com.oblanor.sword.product.ProductCategoryActivity;
import com.oblanor.sword.product.ProductInfoActivity;
import com.oblanor.sword.product.ProductMainActivity;
import com.oblanor.sword.product.ProductUpdateActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DeliveryProductTest extends AppTest {

	@Test
	public void productsAreListedSearchedChangedDeletedAndAdded() {
		FunctionActivity fun = functionTab(DELIVERY_ADMIN);
		click(labelled(fun, "产品管理"));
		ActivityController<ProductMainActivity> main = Robolectric.buildActivity(ProductMainActivity.class,
				shadowOf(fun).getNextStartedActivity()).setup();
		ListView groups = list(main.get(), R.id.pull_down_view);
		// The blank layout shows until the groups are synced from the server by the refresh
		// button.
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.layout_blank).getVisibility());
		click(main.get(), R.id.refresh_btn);
		// sorted makes the check independent of the order the groups come in.
		assertEquals(asList("家具", "收纳", "杯具", "灯具"), sorted(rows(groups, R.id.item_title)));
		click(main.get(), R.id.btn_brand);
		assertEquals(asList("久温", "安居", "整理家", "明光", "青瓷坊"), sorted(rows(groups, R.id.item_title)));
		// Back to grouping by type, which the rest of the test picks from.
		click(main.get(), R.id.btn_type);

		ProductCategoryActivity category = category(main, groups, "灯具");
		assertEquals(asList("AB-100 节能台灯 128", "AB-200 护眼落地灯 368"), products(category));
		// Searches match a code regardless of case, the pinyin initials of a name, or a part of
		// it.
		type(category, R.id.search_txt, "ab-2");
		assertEquals(asList("AB-200 护眼落地灯 368"), products(category));
		type(category, R.id.search_txt, "jntd");
		assertEquals(asList("AB-100 节能台灯 128"), products(category));
		type(category, R.id.search_txt, "落地");
		assertEquals(asList("AB-200 护眼落地灯 368"), products(category));
		ProductInfoActivity info = info(category);
		// An admin sees the purchase price.
		assertEquals("护眼落地灯 ￥368 ￥220", texts(info, R.id.name, R.id.sale_price, R.id.buyin_price));

		// a new type and price
		ProductUpdateActivity update = edit(info);
		type(update, R.id.type, "落地灯");
		type(update, R.id.sale_price, "399");
		click(labelled(update, "保存"));
		// The server record of p2 now holds the new type and price.
		assertEquals("落地灯 399", fields(server("products", "_id", "p2"), "i_type", "price"));
		backToMain(main, update);
		// The new type forms its own group; the old one stays, as its other product is still
		// there.
		assertEquals(asList("家具", "收纳", "杯具", "灯具", "落地灯"), sorted(rows(groups, R.id.item_title)));
		category = category(main, groups, "落地灯");
		assertEquals(asList("AB-200 护眼落地灯 399"), products(category));

		// deleted once confirmed
		update = edit(info(category));
		click(labelled(update, "删除"));
		assertEquals("删除当前产品?", shadowOf(latestAlert()).getMessage());
		click(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
		// Deletion reaches the server only after the confirming button.
		assertNull(server("products", "_id", "p2"));
		backToMain(main, update);
		// The new type's group goes with its only product.
		assertEquals(asList("家具", "收纳", "杯具", "灯具"), sorted(rows(groups, R.id.item_title)));

		// added with a type and a brand picked from the known ones
		click(labelled(main.get(), "新增"));
		ProductAddActivity add = next(main.get(), ProductAddActivity.class);
		// Type and brand are chosen from dialogs of the known values, not typed.
		click(add, R.id.type);
		choose("杯具");
		click(add, R.id.brand);
		choose("久温");
		type(add, R.id.code, "CX-03");
		type(add, R.id.name, "玻璃水杯XL");
		type(add, R.id.sale_price, "30");
		type(add, R.id.buyin_price, "12");
		click(labelled(add, "保存"));
		JSONObject added = server("products", "code", "CX-03");
		assertEquals("玻璃水杯XL 杯具 久温 30 12", fields(added, "name", "i_type", "brand", "price", "purchase_price"));
		backToMain(main, add);
		// The new product is listed with its type's others.
		assertEquals(asList("CX-01 陶瓷茶杯 45", "CX-02 保温杯 89", "CX-03 玻璃水杯XL 30"), products(category(main, groups, "杯具")));

		// a sales man sees neither the purchase price nor the edit button
		fun = tab(login(DELIVERY_SALES, PASSWORD), FunctionActivity.class);
		click(labelled(fun, "产品管理"));
		ProductMainActivity salesMain = next(fun, ProductMainActivity.class);
		click(salesMain, R.id.refresh_btn);
		tapRow(list(salesMain, R.id.pull_down_view), "杯具", R.id.item_title);
		category = next(salesMain, ProductCategoryActivity.class);
		// Lower-case "xl" finds the upper-case name.
		type(category, R.id.search_txt, "xl"); // names match in any case
		info = info(category);
		// For sales the purchase price is masked with "*" and the edit button is hidden.
		assertEquals("玻璃水杯XL ￥30 *", texts(info, R.id.name, R.id.sale_price, R.id.buyin_price));
		assertEquals(View.GONE, info.findViewById(R.id.right_btn).getVisibility());
	}

	private ProductCategoryActivity category(ActivityController<ProductMainActivity> main, ListView groups, String title) {
		// Taps the group by its title and returns the product list it opens.
		tapRow(groups, title, R.id.item_title);
		return next(main.get(), ProductCategoryActivity.class);
	}

	/** Opens the first product shown. */
	private ProductInfoActivity info(ProductCategoryActivity category) {
		// Row 0 is the first product left after any search.
		tapRow(list(category, R.id.list_view), 0);
		return next(category, ProductInfoActivity.class);
	}

	private ProductUpdateActivity edit(ProductInfoActivity info) {
		// The edit button is only expected for an admin.
		assertEquals(View.VISIBLE, info.findViewById(R.id.right_btn).getVisibility());
		click(info, R.id.right_btn);
		return next(info, ProductUpdateActivity.class);
	}

	private List<String> products(ProductCategoryActivity category) {
		// Each row as code, name and price.
		return rows(list(category, R.id.list_view), R.id.item_code, R.id.item_name, R.id.item_value);
	}

	/** The form restarts the list with CLEAR_TOP: Android hands that to the list screen that is open. */
	private void backToMain(ActivityController<ProductMainActivity> main, Activity form) {
		Intent intent = shadowOf(form).getNextStartedActivity();
		assertEquals(ProductMainActivity.class.getName(), intent.getComponent().getClassName());
		// The form must both ask for CLEAR_TOP and finish itself, which is what makes handing the
		// intent to the open list correct.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && form.isFinishing());
		main.newIntent(intent);
		settle();
	}
}
