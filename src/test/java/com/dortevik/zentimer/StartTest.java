package com.dortevik.zentimer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensHomeWhenNoStartPageIsSaved() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.dortevik.zentimer");
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(main, 0);
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
		Activity start = Robolectric.buildActivity(cls, main).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(ZtHome.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(ZtHome.class, next).setup();
	}
}
