/*
 * Builds GuideActivity under the app's runner after choosing the build and starting the server,
 * then prints the texts of the screen it ends on. If GuideActivity finishes at once, the intro is
 * built from the intent it started and paged to its end. The intro's start button then yields a
 * second GuideActivity, and that screen is printed instead.
 */
package com.oblanor.sword;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.StandInServer;

/**
 * Starts the app in Robolectric at its launcher, with the stand-in server, and prints what the
 * first screen shows. -Dapp=10001 picks the delivery build (default 210002, the shop build).
 * Not a test: run it with the README's start command.
 */
@RunWith(AppTest.Runner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Set before the server starts or any activity is built, so both see the chosen build.
		Constants.current_app = System.getProperty("app", "210002");
		StandInServer.start();
		Activity screen = Robolectric.buildActivity(GuideActivity.class).setup().get();
		if (screen.isFinishing()) {
			// first start of this version: the intro comes first, its last page leads to the launcher
			FlashActivity intro = Robolectric.buildActivity(FlashActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
			ViewPager pages = intro.findViewById(R.id.viewpager);
			System.out.println("== FlashActivity: intro of " + pages.getAdapter().getCount() + " pages");
			// Idling the main looper after the page jump runs the pager's pending work before its
			// texts print.
			pages.setCurrentItem(pages.getAdapter().getCount() - 1);
			shadowOf(Looper.getMainLooper()).idle();
			print(intro.getWindow().getDecorView());
			intro.startbutton(null);
			screen = Robolectric.buildActivity(GuideActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
		}
		System.out.println("== " + screen.getClass().getSimpleName() + " (build " + Constants.current_app + ")");
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Walks the tree depth first and skips a view that is not VISIBLE together with all its
		// children. Button extends TextView, so buttons print their text after a [button] mark.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println((view instanceof Button ? "[button] " : "") + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
