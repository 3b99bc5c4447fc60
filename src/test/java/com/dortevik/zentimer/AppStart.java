package com.dortevik.zentimer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not part of the test run: opens the app from its launcher under Robolectric
 * with the stub server up, and prints what the first screen shows. mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		TestSupport.startStubServer();
		Activity screen = TestSupport.launch();
		System.out.println("第一个界面：" + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof Button) {
			System.out.println("  [" + ((Button) v).getText() + "]");
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
