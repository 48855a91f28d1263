/*
 * Checks the first-start flow: with no stored version the guide finishes at once and starts
 * FlashActivity. That screen's four intro pages each mark their own dot, and only the last shows a
 * start button, which leads back to the guide. AbladeApp.onCreate() is called directly so the
 * start state is re-read at each stage. After the intro, a second open of GuideActivity stays and
 * starts nothing. page() finds an intro page by the picture it shows rather than by child index.
 */
package com.oblanor.sword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

public class GuideActivityTest extends AppTest {

	@Test
	public void firstStartShowsTheIntroOnce() {
		// a fresh install: no version stored yet
		AbladeApp.getInstance().onCreate();
		// onCreate() computes mIsFirstStart from the test's empty preferences, so it is true here.
		assertTrue(AbladeApp.getInstance().mIsFirstStart);
		GuideActivity guide = open(GuideActivity.class);
		assertTrue(guide.isFinishing());
		FlashActivity intro = next(guide, FlashActivity.class);
		ViewPager pages = intro.findViewById(R.id.viewpager);
		assertEquals(4, pages.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			pages.setCurrentItem(i);
			// settle() lets the page change finish before the button visibility and the dots are
			// read; only position 3 has btn_start visible.
			settle();
			assertEquals(i == 3 ? View.VISIBLE : View.GONE, page(pages, i).findViewById(R.id.btn_start).getVisibility());
			assertTrue(shows((ImageView) intro.findViewById(new int[] { R.id.page0, R.id.page1, R.id.page2, R.id.page3 }[i]), R.drawable.page_now));
		}
		// After the loop the current page is 3, so dot page2 must be back to the unselected
		// drawable.
		assertTrue(shows((ImageView) intro.findViewById(R.id.page2), R.drawable.page));
		click(page(pages, 3).findViewById(R.id.btn_start));
		assertTrue(intro.isFinishing());
		GuideActivity shown = next(intro, GuideActivity.class);
		assertEquals("示例门店管理", text(shown, R.id.title));

		// a later start of the same version goes straight to the launcher
		AbladeApp.getInstance().onCreate();
		guide = open(GuideActivity.class);
		assertFalse(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());
		assertEquals("示例门店管理", text(guide, R.id.title));
	}

	/** The intro page of the given position: the one showing picture b0, b1, b2 or b3. */
	private static View page(ViewPager pages, int position) {
		int picture = new int[] { R.drawable.b0, R.drawable.b1, R.drawable.b2, R.drawable.b3 }[position];
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (shows((ImageView) pages.getChildAt(i).findViewById(R.id.img), picture)) {
				return pages.getChildAt(i);
			}
		}
		// Throwing instead of returning null makes a missing page fail with its position in the
		// message.
		throw new AssertionError("no page shows picture " + position);
	}
}
