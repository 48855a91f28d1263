package com.oblanor.sword;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.oblanor.base.BCUtil;
import com.oblanor.sword.comp.BCEditText;
import com.oblanor.sword.user.LoginActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

/**
 * Runs the app as users do, against the stand-in server: every test starts from a fresh
 * server and the shop build, and waits for the server's replies before it looks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	public static final String SHOP_ADMIN = "13900000001";
	public static final String SHOP_SALES = "13900000002";
	public static final String DELIVERY_ADMIN = "13800000001";
	public static final String PASSWORD = "123456";

	private static final ExecutorService POOL = Executors.newCachedThreadPool();
	private final AtomicInteger running = new AtomicInteger();

	@Before
	public void freshStart() {
		StandInServer.start();
		StandInServer.reset();
		Constants.current_app = "210002";
		Constants.SERVER_URL = Constants.PRODUCT_URL;
		BCUtil.setCookie(null);
		AbladeApp.getInstance().mIsFirstStart = false;
		// LocalActivityManager launches tab pages through ActivityThread, which on SDK 35 first asks
		// the package manager about SDK sandboxes, a call Robolectric does not serve: turn that off
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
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
		AbladeApp.getInstance().mIsFirstStart = false;
	}

	/** Lets every server call in flight come back and its handler run. */
	protected void settle() {
		long end = System.currentTimeMillis() + 15000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (running.get() == 0) {
				shadowOf(Looper.getMainLooper()).idle();
				if (running.get() == 0) {
					return;
				}
			}
			sleep(10);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("the server did not answer in time");
	}

	/** Runs the main looper's delayed messages of the next millis. */
	protected void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		settle();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	protected <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent(AbladeApp.getInstance(), cls));
	}

	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	/** Opens the screen that the given one started last, which must be of the given class. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("nothing was started from " + from.getClass().getSimpleName(), intent != null);
		assertTrue("started " + intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(cls.getName()));
		return open(cls, intent);
	}

	protected void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	protected void click(View view) {
		assertTrue(view.performClick());
		settle();
	}

	protected void type(Activity activity, int id, String text) {
		View view = activity.findViewById(id);
		EditText edit = view instanceof BCEditText ? ((BCEditText) view).getEditText() : (EditText) view;
		edit.setText(text);
		settle();
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected void tapRow(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		settle();
	}

	protected AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Logs in through the launcher and the login screen, and returns the home screen. */
	protected HomeTabActivity login(String user, String password) {
		GuideActivity guide = open(GuideActivity.class);
		guide.onLogin(null);
		LoginActivity login = next(guide, LoginActivity.class);
		type(login, R.id.user_et, user);
		type(login, R.id.pw_et, password);
		click(login, R.id.login_btn);
		return next(login, HomeTabActivity.class);
	}
}
