/*
 * Checks the home screen, the functions list and the screens they open: start page, home web
 * panel, background image, help pages and the share and mail rows. Activities are driven with
 * Robolectric. Started intents, dialogs and toasts are read through their shadows. The helpers
 * address functions rows by position, so the row numbers here follow the list's order. chooseMenu
 * fills a RoboMenu and selects an item by its title. setUp resets ZtUtil's start page, because
 * that static field would otherwise carry over between tests.
 */
package com.dortevik.zentimer;

import static com.dortevik.zentimer.TestSupport.open;
import static com.dortevik.zentimer.TestSupport.prefs;
import static com.dortevik.zentimer.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private Context mCtx;

	@Before
	public void setUp() {
		mCtx = RuntimeEnvironment.getApplication();
		ZtUtil.setStartPage(0);
	}

	private static void pickStartPage(int which, String toast) {
		// Picks a list item in the newest dialog and checks the confirmation toast it produced.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private static void chooseMenu(Activity a, String title) {
		// The options menu is built into a RoboMenu, so items can be found by title without a real
		// menu.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				a.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * Clicks a row with no view, using only its position and id, and returns the activity intent
	 * it started.
	 */
	private static Intent clickRow(ZtFunctions f, int row) {
		ListView list = f.findViewById(R.id.fl_list);
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
		return shadowOf(f).getNextStartedActivity();
	}

	private static String rowText(ZtFunctions f, int row) {
		ListView list = f.findViewById(R.id.fl_list);
		// Builds a fresh row view to read its label, which changes with the app's state, for
		// example row 7.
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(R.id.flr_label)).getText().toString();
	}

	@Test
	public void startPageChosenOnHomeOpensAtLaunchAndAfterSession() throws Exception {
		ZtHome home = Robolectric.buildActivity(ZtHome.class).setup().get();
		// The start button first asks which page to start on; item 1 is the timer.
		home.findViewById(R.id.home_btn_start).performClick();
		pickStartPage(1, "开始界面：定时器");
		chooseMenu(home, "Set Start Page");
		// Reopening the chooser from the menu shows item 1 checked, so the first choice was kept.
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
		pickStartPage(2, "开始界面：预设");
		// The choice is saved under "sk_start_page".
		assertEquals(2, prefs().getInt("sk_start_page", -1));

		// Clearing the in-memory value means ZtStart must use the saved preference.
		ZtUtil.setStartPage(0); // a new launch starts a new process
		Activity start = Robolectric.buildActivity(ZtStart.class).setup().get();
		// ZtStart opens the saved start page, presets.
		open(ZtPresets.class, shadowOf(start).getNextStartedActivity());

		prefs().edit().putInt("duration", 1).commit();
		ZenTimer timer = Robolectric.buildActivity(ZenTimer.class).setup().get();
		timer.findViewById(R.id.start).performClick();
		Intent[] done = new Intent[1];
		// The lambda stores the intent it finds in done[0], so the same intent can be used after
		// polling.
		waitFor(() -> (done[0] = shadowOf(timer).getNextStartedActivity()) != null);
		ZtDoneDialog dialog = open(ZtDoneDialog.class, done[0]);
		dialog.findViewById(R.id.dd_ok).performClick();
		// The dialog's result is handed back to the timer by hand. The timer then opens the start
		// page and finishes.
		shadowOf(timer).receiveResult(done[0], shadowOf(dialog).getResultCode(),
				shadowOf(dialog).getResultIntent());
		assertEquals(ZtPresets.class.getName(),
				shadowOf(timer).getNextStartedActivity().getComponent().getClassName());
		assertTrue(timer.isFinishing());
	}

	@Test
	public void homeWebPanelLoadsServiceHomeWithTokenAndReloads() {
		String url = "https://app1.timer-service.example/devweb/showhome?r1=tok42&d1=2";
		prefs().edit().putString("sk_token", "tok42").commit();
		ZtHome home = Robolectric.buildActivity(ZtHome.class).setup().get();
		WebView web = home.findViewById(R.id.home_web);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Another page is loaded, as a followed link would be.
		web.loadUrl("https://app1.timer-service.example/devweb/other"); // a link followed
		// Reload must go back to the built showhome URL, not the followed page.
		home.findViewById(R.id.home_btn_reload).performClick();
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void hiddenWebPanelLoadsNothing() {
		// With "sk_hide_web" set, the panel stays invisible and loads nothing, even when reload is
		// pressed.
		prefs().edit().putString("sk_token", "tok42").putBoolean("sk_hide_web", true).commit();
		ZtHome home = Robolectric.buildActivity(ZtHome.class).setup().get();
		home.findViewById(R.id.home_btn_reload).performClick();
		WebView web = home.findViewById(R.id.home_web);
		assertNull(shadowOf(web).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, web.getVisibility());
	}

	/** Answers the picked image's orientation. */
	public static class ImageProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			// Whatever columns are asked for, a single row holding 90 comes back; the app reads it
			// as the picture's orientation.
			MatrixCursor c = new MatrixCursor(cols);
			c.addRow(new Object[] {90});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String sel, String[] args) {
			return 0;
		}
	}

	/**
	 * Starts a timer and returns its background view, which must be visible while the timer runs.
	 */
	private static ImageView runningTimerImage() {
		ZenTimer timer = Robolectric.buildActivity(ZenTimer.class).setup().get();
		timer.findViewById(R.id.start).performClick();
		ImageView image = timer.findViewById(R.id.zt_image);
		assertEquals(View.VISIBLE, image.getVisibility());
		return image;
	}

	@Test
	public void backgroundImageSetShownBehindTimerAndCleared() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40 by 20 picture, so a quarter turn shows up as swapped sides.
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The provider answers the orientation query, and the stream supplier gives the PNG bytes
		// for the same URI.
		Robolectric.setupContentProvider(ImageProvider.class, "test.images");
		Uri pic = Uri.parse("content://test.images/pic/1");
		shadowOf(mCtx.getContentResolver()).registerInputStreamSupplier(pic,
				() -> new ByteArrayInputStream(png.toByteArray()));

		ZtFunctions f = Robolectric.buildActivity(ZtFunctions.class).setup().get();
		assertEquals("设置背景图像", rowText(f, 7));
		Intent pick = clickRow(f, 7);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData()); // the user's photos
		// Returns the picked picture as the image chooser would.
		shadowOf(f).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pic));
		// The picture's URI is saved under "image", and row 7 switches to the clear action.
		assertEquals(pic.toString(), prefs().getString("image", null));
		assertEquals("清除背景图像", rowText(f, 7));

		Bitmap shown = ((BitmapDrawable) runningTimerImage().getDrawable()).getBitmap();
		assertEquals(20, shown.getWidth()); // turned by the picture's orientation, 90
		assertEquals(40, shown.getHeight());

		// The same row now clears the picture and sets "image" to "".
		clickRow(f, 7);
		assertEquals("", prefs().getString("image", null));
		assertEquals("设置背景图像", rowText(f, 7));
		// A timer started after clearing shows no picture.
		assertNull(runningTimerImage().getDrawable());
	}

	/**
	 * Returns the URLs loaded by the help screen's main view and its splash view, in that order.
	 */
	private static String[] helpPages(Intent i) {
		ZtHelp help = open(ZtHelp.class, i);
		return new String[] {shadowOf((WebView) help.findViewById(R.id.help)).getLastLoadedUrl(),
				shadowOf((WebView) help.findViewById(R.id.help_splash)).getLastLoadedUrl()};
	}

	@Test
	public void helpAndChangeLogOpenWithTheirPages() throws Exception {
		String[] help = {"file:///android_asset/help.html", "file:///android_asset/help_header.html"};
		ZtHome home = Robolectric.buildActivity(ZtHome.class).setup().get();
		chooseMenu(home, "帮助");
		assertArrayEquals(help, helpPages(shadowOf(home).getNextStartedActivity()));

		ZtFunctions f = Robolectric.buildActivity(ZtFunctions.class).setup().get();
		assertEquals("查看文件", rowText(f, 8));
		assertArrayEquals(help, helpPages(clickRow(f, 8)));
		// Row 13 names changelog.html in HTMLFILE, and only the main view is checked for it.
		Intent log = clickRow(f, 13);
		assertEquals("changelog.html", log.getStringExtra("HTMLFILE"));
		assertEquals("file:///android_asset/changelog.html", helpPages(log)[0]);

		for (String page : new String[] {"help.html", "help_header.html", "changelog.html", "login.html"}) {
			try (InputStream in = mCtx.getAssets().open(page)) {
				// read() returns -1 at end of stream, so a result of 0 or more means the asset
				// holds at least one byte.
				assertTrue(page + " is empty", in.read() >= 0);
			}
		}
	}

	@Test
	public void rateShareFacebookAndMailRowsStartTheirIntents() {
		ZtFunctions f = Robolectric.buildActivity(ZtFunctions.class).setup().get();
		// Rows 9 to 12 each start an intent: the market page, a share chooser, a web page and a
		// mail chooser.
		Intent market = clickRow(f, 9);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.dortevik.zentimer", market.getDataString());

		Intent share = clickRow(f, 10);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/html", send.getType());
		// The shared text must carry "Android Version".
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Android Version"));

		Intent page = clickRow(f, 11);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// For the web page only the host is checked.
		assertEquals("www.facebook.com", page.getData().getHost());

		Intent mail = clickRow(f, 12);
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] {"developer@mail.example"},
				send.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
