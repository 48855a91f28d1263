package com.oblanor.sword;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.oblanor.sword.comp.PullDownLstContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;

import standin.StandInServer;

/** The delivery build's screens, reached as its users reach them: through the function tab. */
public abstract class DeliveryAppTest extends AppTest {

	public static final String DELIVERY_SALES = "13800000002";

	/** Leaves the app's default (shop) build behind for tests that do not set one. */
	@After
	public void shopBuildAgain() {
		Constants.current_app = "210002";
	}

	/** Logs in to the delivery build and returns its function tab. */
	protected FunctionActivity functionTab(String user) {
		deliveryBuild();
		return functionTab(login(user, PASSWORD));
	}

	protected static FunctionActivity functionTab(HomeTabActivity home) {
		return (FunctionActivity) home.manager.getActivity("FunctionActivity");
	}

	/** The view of the screen that shows this text (a button without an id). */
	protected static View labelled(Activity activity, String label) {
		View v = find(activity.getWindow().getDecorView(), label);
		assertNotNull("no view shows " + label, v);
		return v;
	}

	private static View find(View v, String label) {
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The rows of a list as the user sees them: the texts of the given views, joined by spaces. */
	protected static List<String> rows(ListView list, int... ids) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder sb = new StringBuilder();
			for (int id : ids) {
				sb.append(sb.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
			}
			out.add(sb.toString());
		}
		return out;
	}

	/** The position of the row showing this text in the given view. */
	protected static int row(ListView list, int id, String text) {
		List<String> all = rows(list, id);
		assertTrue(text + " is not among " + all, all.contains(text));
		return all.indexOf(text);
	}

	protected static ListView list(Activity activity) {
		return activity.findViewById(R.id.list_view);
	}

	/** The list of a pull-down list screen. */
	protected static ListView groups(Activity activity) {
		return ((PullDownLstContainer) activity.findViewById(R.id.pull_down_view)).getListView();
	}

	protected static List<String> sorted(List<String> list) {
		Collections.sort(list);
		return list;
	}

	/** The stand-in server's item of this list whose field has this value, or null. */
	protected static JSONObject server(String list, String field, String value) {
		for (Object o : StandInServer.data().getJSONArray(list)) {
			if (value.equals(((JSONObject) o).getString(field))) {
				return (JSONObject) o;
			}
		}
		return null;
	}
}
