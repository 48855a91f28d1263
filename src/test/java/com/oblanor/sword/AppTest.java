/*
 * Base for UI tests that drive real activities under Robolectric against StandInServer. freshStart
 * resets the server, the app constants and the cookie, and sends AsyncTask work to a thread pool
 * while counting the tasks in running; settle then alternates idling the main looper with checking
 * that count, so every helper that clicks, types or opens a screen returns only after the replies
 * are handled. The remaining helpers find views by text or id, read lists, dialogs and popups, and
 * look up the server's records.
 */
package com.oblanor.sword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.oblanor.base.BCUtil;
import com.oblanor.sword.comp.BCEditText;
import com.oblanor.sword.comp.PullDownLstContainer;
import com.oblanor.sword.user.LoginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewGroup;

import standin.StandInServer;

/**
 * Runs the app as users do, against the stand-in server: every test starts from a fresh
 * server and the shop build, and waits for the server's replies before it looks.
 */
@RunWith(AppTest.Runner.class)
@Config(shadows = { AppTest.RealTabActivity.class, AppTest.RealTabHost.class, AppTest.RealTabSpec.class })
public abstract class AppTest {

	// Login names used together with PASSWORD; the shop and delivery accounts differ in their
	// first digits.
	public static final String SHOP_ADMIN = "13900000001";
	public static final String SHOP_SALES = "13900000002";
	public static final String DELIVERY_ADMIN = "13800000001";
	public static final String DELIVERY_SALES = "13800000002";
	public static final String PASSWORD = "123456";

	// Static, so the pool lives across tests; the task count belongs to each test instance.
	private static final ExecutorService POOL = Executors.newCachedThreadPool();
	// Tasks handed to the pool and not yet finished; settle waits until this reaches 0.
	private final AtomicInteger running = new AtomicInteger();

	@Before
	public void freshStart() {
		StandInServer.start();
		// reset follows start, so every test begins on the server's initial data.
		StandInServer.reset();
		// The shop build; deliveryBuild replaces this id with the delivery one.
		Constants.current_app = "210002";
		Constants.SERVER_URL = Constants.PRODUCT_URL;
		// Clears any session left by an earlier test's login.
		BCUtil.setCookie(null);
		// Skips the intro, so GuideActivity shows its own buttons.
		AbladeApp.getInstance().mIsFirstStart = false;
		// LocalActivityManager launches tab pages through ActivityThread, which on SDK 35 first asks
		// the package manager about SDK sandboxes, a call Robolectric does not serve: turn that off
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// Replaces the static flags object the platform reads, so Flags reports the fake's value.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// Each AsyncTask body runs on a real pool thread; running is raised before the task is
		// queued and lowered in finally, so a task that throws still lets settle return.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			POOL.execute(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
	}

	/** Switches to the delivery build, as if it had been chosen before the app started. */
	protected void deliveryBuild() {
		Constants.current_app = "10001";
		AbladeApp.getInstance().onCreate();
		// Cleared again after onCreate, so the launcher still skips the intro in the delivery
		// build.
		AbladeApp.getInstance().mIsFirstStart = false;
	}

	/** Lets every server call in flight come back and its handler run. */
	protected void settle() {
		// Gives up after 15 seconds with an AssertionError.
		long end = System.currentTimeMillis() + 15000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (running.get() == 0) {
				// A handler run by the first idle may start a new task, so the looper is idled
				// once more and the count checked again before returning.
				shadowOf(Looper.getMainLooper()).idle();
				if (running.get() == 0) {
					return;
				}
			}
			// Pool threads need real time, so each round sleeps 10 ms.
			sleep(10);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("the server did not answer in time");
	}

	/** Runs the main looper's delayed messages of the next millis. */
	protected void later(long millis) {
		// Advances the paused looper's clock so delayed messages run, then waits for any server
		// calls they started.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		settle();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of losing it.
			Thread.currentThread().interrupt();
		}
	}

	protected <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent(AbladeApp.getInstance(), cls));
	}

	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start and resume to visible; settle then waits
		// for the calls made along the way.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	/** Opens the screen that the given one started last, which must be of the given class. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent from the queue, so each started screen can be
		// taken only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("nothing was started from " + from.getClass().getSimpleName(), intent != null);
		// Compares exact class names, so a subclass of cls does not match.
		assertTrue("started " + intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(cls.getName()));
		// The screen is built fresh from the recorded intent, extras included.
		return open(cls, intent);
	}

	protected void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	protected void click(View view) {
		// Fails the test when the view has no click listener, since performClick then returns
		// false.
		assertTrue(view.performClick());
		settle();
	}

	protected void type(Activity activity, int id, String text) {
		View view = activity.findViewById(id);
		// For a BCEditText, the text goes into the EditText it wraps.
		EditText edit = view instanceof BCEditText ? ((BCEditText) view).getEditText() : (EditText) view;
		// setText fires the text watchers as typing would, but changes no focus.
		edit.setText(text);
		settle();
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected void tapRow(ListView list, int position) {
		// performItemClick takes an adapter position, so header rows count here.
		shadowOf(list).performItemClick(position);
		settle();
	}

	protected AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Opens the login screen from the launcher's login button. */
	protected LoginActivity loginScreen(GuideActivity guide) {
		// labelled needs exactly one visible view with this text.
		click(labelled(guide, "登录"));
		return next(guide, LoginActivity.class);
	}

	/** Logs in on the login screen and returns the home screen. */
	protected HomeTabActivity login(LoginActivity login, String user, String password) {
		type(login, R.id.user_et, user);
		type(login, R.id.pw_et, password);
		click(login, R.id.login_btn);
		return next(login, HomeTabActivity.class);
	}

	/** Logs in through the launcher and the login screen, and returns the home screen. */
	protected HomeTabActivity login(String user, String password) {
		// Starts from GuideActivity; freshStart has cleared mIsFirstStart, so the launcher shows
		// its buttons.
		return login(loginScreen(open(GuideActivity.class)), user, password);
	}

	/** Logs in to the delivery build and returns its function tab. */
	protected FunctionActivity functionTab(String user) {
		// Runs before the launcher opens, so every screen reads the delivery constants.
		deliveryBuild();
		return tab(login(user, PASSWORD), FunctionActivity.class);
	}

	/** The page of the home screen's tabs that runs this activity. */
	protected static <T extends Activity> T tab(HomeTabActivity home, Class<T> page) {
		// Looks the page up with its class's simple name as the id; when no page has that id, cast
		// passes the null through.
		return page.cast(home.manager.getActivity(page.getSimpleName()));
	}

	/**
	 * Robolectric, with org.apache.http taken from the app's httpclient: the sandbox would take the
	 * old classes android-all still holds (e.g. its SSLSocketFactory, which HTTPS then fails on).
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> test) throws InitializationError {
			super(test);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Leaving the package out of Robolectric's instrumentation lets the app's own jar
			// supply those classes.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
		}
	}

	/** Robolectric's own tab shadows start no tab pages: these let Android's tab host run instead. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup { }

	// Like RealTabActivity, these bodies override nothing, so the real TabHost and TabSpec code
	// runs.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup { }

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec { }

	/** Shows the tab of a tab screen that has this label, and returns its page, which must be of this class. */
	protected <T extends Activity> T page(TabActivity tabs, String label, Class<T> cls) {
		TabWidget widget = tabs.getTabWidget();
		for (int i = 0; i < widget.getTabCount(); i++) {
			// The label is read through texts, so a tab is compared by its joined visible text.
			if (texts(widget.getChildTabViewAt(i)).equals(label)) {
				// Clicking the tab view switches tabs through the host, which starts the page when
				// needed.
				click(widget.getChildTabViewAt(i));
				Activity page = tabs.getLocalActivityManager().getCurrentActivity();
				assertTrue(label + " shows " + page, cls.isInstance(page));
				return cls.cast(page);
			}
		}
		throw new AssertionError("no tab " + label);
	}

	/** The one visible view of the screen that shows exactly this text (many buttons have no id). */
	protected static View labelled(Activity activity, String text) {
		List<View> found = new ArrayList<View>();
		find(activity.getWindow().getDecorView(), text, found);
		// No match and several matches both fail, with the count in the message.
		assertEquals("views showing " + text, 1, found.size());
		return found.get(0);
	}

	private static void find(View v, String text, List<View> found) {
		// An invisible or gone view hides its whole subtree, as it would on screen.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), text, found);
			}
		}
	}

	/**
	 * What a view shows: the texts of its visible views, each trimmed, joined by spaces; given ids,
	 * what the views of these ids in it show, in that order.
	 */
	protected static String texts(View view, int... ids) {
		if (ids.length > 0) {
			// With ids, each id's view is described by the id-less form and the results are joined
			// with spaces.
			return IntStream.of(ids).mapToObj(id -> texts(view.findViewById(id))).collect(Collectors.joining(" "));
		}
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		// A TextView, including a Button or EditText, gives its own text and is not searched
		// further.
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString().trim();
		}
		String s = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String t = texts(((ViewGroup) view).getChildAt(i));
				// Empty parts add no spaces: children giving "A", "" and "B" join as "A B".
				s += s.isEmpty() || t.isEmpty() ? t : " " + t;
			}
		}
		return s;
	}

	/** What a screen shows (see texts(View, int...)). */
	protected static String texts(Activity activity, int... ids) {
		return texts(activity.getWindow().getDecorView(), ids);
	}

	/** Whether an image shows this drawable resource. */
	protected static boolean shows(ImageView image, int drawable) {
		// Compares the resource id Robolectric recorded for the drawable, not its pixels.
		return shadowOf(image.getDrawable()).getCreatedFromResId() == drawable;
	}

	/** The list of this id: a ListView, or the one in a pull-down list. */
	protected static ListView list(Activity activity, int id) {
		View view = activity.findViewById(id);
		// A view of any other type makes the cast fail.
		return view instanceof ListView ? (ListView) view : ((PullDownLstContainer) view).getListView();
	}

	/**
	 * The rows of a list (headers and footers left out) as it shows them, those off the screen as its
	 * adapter makes them: each what the row shows, given ids what these views of it show (see texts).
	 * Settles first.
	 */
	protected List<String> rows(ListView list, int... ids) {
		settle();
		List<String> out = new ArrayList<String>();
		// The bounds skip header and footer positions: 1 header, 5 data rows and 1 footer give
		// positions 1 to 5.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			// A row on screen is the child at its offset from the first visible position; for a
			// row off screen getChildAt gives null and the adapter builds a detached row instead.
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			out.add(texts(row != null ? row : list.getAdapter().getView(i, null, list), ids));
		}
		return out;
	}

	/** The index among the rows (see rows) of the one that shows this text. */
	protected int row(ListView list, String text, int... ids) {
		List<String> all = rows(list, ids);
		assertTrue(text + " is not among " + all, all.contains(text));
		// When rows repeat, the first matching row wins.
		return all.indexOf(text);
	}

	/** Taps the row that shows this text (see rows). */
	protected void tapRow(ListView list, String text, int... ids) {
		// Adds the header count back, because row indices leave headers out.
		tapRow(list, list.getHeaderViewsCount() + row(list, text, ids));
	}

	/** The list, sorted in place. */
	protected static List<String> sorted(List<String> list) {
		// The caller's own list is changed and returned, not a copy.
		Collections.sort(list);
		return list;
	}

	/** Clicks the item with this text in the latest list dialog. */
	protected void choose(String item) {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The item's text must match exactly.
		int i = Arrays.asList(dialog.getItems()).indexOf(item);
		assertTrue(item + " is not offered", i >= 0);
		dialog.clickOnItem(i);
		settle();
	}

	/** The popup window shown last. */
	protected static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Picks an option of the screen's time-range spinner, in the popup list it opens. */
	protected void pickRange(Activity activity, int option) {
		click(activity, R.id.spinner);
		// The spinner's popup holds a ListView with id list; option is a position in that list.
		tapRow((ListView) latestPopup().getContentView().findViewById(R.id.list), option);
	}

	/** The stand-in server's record of this list whose field has this value (at most one may), or null. */
	protected static JSONObject server(String list, String field, String value) {
		JSONObject found = null;
		for (Object o : StandInServer.data().getJSONArray(list)) {
			if (value.equals(((JSONObject) o).getString(field))) {
				// A second match fails the test rather than picking one.
				assertTrue("more than one of " + list + " has " + field + " " + value, found == null);
				found = (JSONObject) o;
			}
		}
		return found;
	}

	/** The stand-in server's last record of this list. */
	protected static JSONObject last(String list) {
		JSONArray all = StandInServer.data().getJSONArray(list);
		// The named list must not be empty.
		return all.getJSONObject(all.size() - 1);
	}

	/** The values of these fields of a record, joined by spaces. */
	protected static String fields(JSONObject record, String... keys) {
		// A missing field shows as "null"; keys name and price of a record with name A and price 5
		// give "A 5".
		return Stream.of(keys).map(k -> "" + record.get(k)).collect(Collectors.joining(" "));
	}
}
