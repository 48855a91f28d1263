package com.oblanor.sword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import org.junit.Test;

public class DemoTest extends AppTest {

	@Test
	public void shopDemoLogsInAndLoadsBaseData() {
		GuideActivity guide = open(GuideActivity.class);
		guide.onDemo(null);
		HomeTabActivity home = next(guide, HomeTabActivity.class);
		assertEquals(Constants.shop_demo_user.length() > 0, true);
		assertEquals("体验店长", AbladeApp.getInstance().getmUser().getString("name"));
		ViewPager pager = home.findViewById(R.id.tabpager);
		assertEquals(3, pager.getAdapter().getCount());
		assertNotNull(AbladeApp.getInstance().mBaseData);
		assertEquals(2, AbladeApp.getInstance().mBaseData.getJSONArray("branch").size());
	}

	@Test
	public void deliveryDemo() {
		deliveryBuild();
		GuideActivity guide = open(GuideActivity.class);
		guide.onDemo(null);
		HomeTabActivity home = next(guide, HomeTabActivity.class);
		assertEquals("体验经理", AbladeApp.getInstance().getmUser().getString("name"));
		ViewPager pager = home.findViewById(R.id.tabpager);
		assertEquals(3, pager.getAdapter().getCount());
		assertNotNull(home.manager.getActivity("HomeActivity"));
	}
}
