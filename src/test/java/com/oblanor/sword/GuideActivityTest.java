package com.oblanor.sword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	@Test
	public void launcherShowsItsScreen() {
		AbladeApp.getInstance().mIsFirstStart = false;
		Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		TextView title = guide.findViewById(R.id.title);
		assertEquals("示例门店管理", title.getText().toString());
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(null, next);
	}
}
