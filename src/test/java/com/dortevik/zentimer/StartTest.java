/*
 * Checks that with start page 2 saved, launching opens the home screen and the saved start page is
 * reset to 0.
 */
package com.dortevik.zentimer;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensHomeWhenNoStartPageIsSaved() throws Exception {
		ZtUtil.setStartPage(2);
		assertTrue(TestSupport.launch() instanceof ZtHome);
		assertTrue(ZtUtil.getStartPage() == 0);
	}
}
