/*
 * Drives registration, login, the Connect screens and session uploads under Robolectric, against
 * the local server that TestSupport starts. Each test checks the screens and also the server's
 * request log. setUp records the log's current length in mLogMark, so logSince returns only the
 * lines written during that test even when earlier lines are present. Tests seed log records
 * through ZtDbAdapter, press buttons, and then poll with waitFor, because requests run in the
 * background. The login token lives in the "sk_token" preference, read and written through
 * TestSupport.prefs.
 */
package com.dortevik.zentimer;

import static com.dortevik.zentimer.TestSupport.prefs;
import static com.dortevik.zentimer.TestSupport.serverLog;
import static com.dortevik.zentimer.TestSupport.shownMessage;
import static com.dortevik.zentimer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	/**
	 * Base of every page URL the Connect screens load; the assertions append a page name and its
	 * r1, d1 or p1 parameters.
	 */
	static final String WEB = ZtConnect.URL_PREFIX + "/devweb/";
	private int mLogMark;

	@Before
	public void setUp() throws Exception {
		TestSupport.startStubServer();
		mLogMark = serverLog().length();
	}

	@Test
	public void connectChooserLeadsToEachWay() throws Exception {
		Activity home = Robolectric.buildActivity(ZtHome.class).setup().get();
		home.findViewById(R.id.home_btn_connect).performClick();
		Intent select = shadowOf(home).getNextStartedActivity();
		assertEquals(ZtConnectSelect.class.getName(), select.getComponent().getClassName());

		Intent register = press(select, R.id.cs_register);
		assertEquals(ZtLogin.class.getName(), register.getComponent().getClassName());
		assertFalse(register.getBooleanExtra("is_login", false));
		Intent login = press(select, R.id.cs_login);
		assertEquals(ZtLogin.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("is_login", false));
		assertEquals(ZtConnect.class.getName(), press(select, R.id.cs_facebook).getComponent().getClassName());
		// Cancel only finishes the chooser, so it starts nothing.
		assertNull(press(select, R.id.cs_cancel));

		// A fresh chooser is built from the same intent, because each one used by press is already
		// finishing.
		Activity chooser = Robolectric.buildActivity(ZtConnectSelect.class, select).setup().get();
		chooser.findViewById(R.id.cs_info).performClick();
		assertFalse(chooser.isFinishing());
		Activity help = Robolectric.buildActivity(ZtHelp.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
		assertEquals(WEB + "showinfo?d1=2", shadowOf((WebView) help.findViewById(R.id.help)).getLastLoadedUrl());

		// With a token already stored, the home button skips the chooser and opens ZtConnect
		// directly.
		prefs().edit().putString("sk_token", "stored-token").commit();
		home.findViewById(R.id.home_btn_connect).performClick();
		assertEquals(ZtConnect.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emailRegistrationRefusesBadInput() throws Exception {
		Activity login = Robolectric.buildActivity(ZtLogin.class).setup().get();
		assertRefused(login, new String[] {"mei.example.com", "pw", "pw", "Mei"}, "请输入一个有效的邮件地址");
		assertRefused(login, new String[] {"mei@example.com", "", "", "Mei"}, "请输入一个有效的密码");
		assertRefused(login, new String[] {"mei@example.com", "pw", "pw2", "Mei"}, "密码不匹配");
		assertRefused(login, new String[] {"mei@example.com", "pw", "pw", ""}, "请输入一个有效的名字");
		// No refused input may leave a token behind.
		assertEquals("", prefs().getString("sk_token", ""));
	}

	@Test
	public void emailRegistrationStoresTokenUploadsSessionsAndOpensConnect() throws Exception {
		seedRecord(LogRecordData.STATE_NEED_TO_SEND);
		// nanoTime keeps the address unique, since a repeated registration is refused, as the
		// second half of this test shows.
		String email = "青山" + System.nanoTime() + "@example.com";
		Activity login = fillLogin(null, email, "secret", "secret", "Mei");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(ZtConnect.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		String token = prefs().getString("sk_token", "");
		// The register line pairs this email with the token the app stored, so the stored token is
		// the one the server issued.
		assertTrue(logSince().contains("register " + email + " -> r1=1 token=" + token));
		// After registering, the waiting record is uploaded; n=1 counts that single seeded record.
		waitFor(() -> logSince().contains("addsessions token=" + token + " n=1 "));

		// Same email with new details: the server's message is shown, the screen stays open and
		// the first token is kept.
		Activity again = fillLogin(null, email, "other", "other", "Li");
		waitFor(() -> "该邮件地址已被注册".equals(shownMessage()));
		assertFalse(again.isFinishing());
		assertEquals(token, prefs().getString("sk_token", ""));
	}

	@Test
	public void emailLoginStoresTokenOrShowsServerMessage() throws Exception {
		String email = "login" + System.nanoTime() + "@example.com";
		// Creates the account on the server directly, so the login form has an account to check
		// against.
		String token = registerOnServer(email, "right");
		Intent intent = new Intent().putExtra("is_login", true);
		// With a null pw2, fillLogin fills only the email and first password.
		Activity login = fillLogin(intent, email, "wrong", null, null);
		waitFor(() -> "电子邮件地址或密码错误".equals(shownMessage()));
		assertEquals("", prefs().getString("sk_token", ""));
		// After a refusal the button is enabled again, so the user can retry on the same screen.
		assertTrue(login.findViewById(R.id.login_btn_ok).isEnabled());

		type(login, R.id.login_pw1, "right");
		login.findViewById(R.id.login_btn_ok).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(ZtConnect.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(token, prefs().getString("sk_token", ""));
	}

	@Test
	public void facebookConnectRegistersAndUploadsAllSessions() throws Exception {
		// One waiting record and one already processed record.
		seedRecord(LogRecordData.STATE_NEED_TO_SEND);
		seedRecord(LogRecordData.STATE_PROCESSED);
		// Only created, so the first page and button label can be checked before start and resume
		// run.
		ActivityController<ZtConnect> controller = Robolectric.buildActivity(ZtConnect.class).create();
		WebView web = controller.get().findViewById(R.id.ztc_web);
		Button account = controller.get().findViewById(R.id.ztc_login);
		assertEquals(WEB + "showinfo?d1=2&p1=1", shadowOf(web).getLastLoadedUrl());
		assertEquals("\u767b\u9646", account.getText().toString());
		controller.start().resume().visible();

		waitFor(() -> "Logout".equals(account.getText().toString()));
		String token = prefs().getString("sk_token", "");
		assertTrue(logSince().contains("GET /me token=standin-"));
		assertTrue(logSince().contains("-> r1=1 token=" + token + " ("));
		// n=2 counts both seeded records, the processed one included.
		waitFor(() -> logSince().contains("addsessions token=" + token + " n=2 "));
		// Once connected, the page switches to showpublic with the new token as r1.
		waitFor(() -> (WEB + "showpublic?r1=" + token + "&d1=2").equals(shadowOf(web).getLastLoadedUrl()));
	}

	@Test
	public void connectTabsLoadPagesReloadAndLogout() throws Exception {
		prefs().edit().putString("sk_token", "tab-token").commit();
		ZtConnect connect = Robolectric.buildActivity(ZtConnect.class).setup().get();
		WebView web = connect.findViewById(R.id.ztc_web);
		assertEquals(WEB + "showpublic?r1=tab-token&d1=2", shadowOf(web).getLastLoadedUrl());
		String[] pages = {"showprivate", "showstats", "showaccount"};
		// Tabs 1 to 3 each load their own page with the same r1 and d1. Tab 0's showpublic page
		// was checked just above.
		for (int tab = 1; tab <= 3; tab++) {
			connect.getTabHost().setCurrentTab(tab); // Robolectric's TabHost keeps the tabs, not the widget
			assertEquals(WEB + pages[tab - 1] + "?r1=tab-token&d1=2", shadowOf(web).getLastLoadedUrl());
		}

		// A page loaded and reported finished outside the tab pages is what makes the reload
		// button visible.
		web.loadUrl(WEB + "showsession?id=7"); // a link followed in the page
		shadowOf(web).getWebViewClient().onPageFinished(web, WEB + "showsession?id=7");
		View reload = connect.findViewById(R.id.ztc_reload);
		assertEquals(View.VISIBLE, reload.getVisibility());
		reload.performClick();
		// Reload returns to the current tab's page, tab 3's showaccount, rather than the followed
		// link, and shows the progress view.
		assertEquals(WEB + "showaccount?r1=tab-token&d1=2", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, connect.findViewById(R.id.ztc_progress).getVisibility());

		Button account = connect.findViewById(R.id.ztc_login);
		assertEquals("Logout", account.getText().toString());
		account.performClick();
		// The default "x" tells a token cleared to "" apart from a missing key.
		assertEquals("", prefs().getString("sk_token", "x"));
		assertTrue(connect.isFinishing());
	}

	@Test
	public void finishedSessionIsUploadedAndStartIsSent() throws Exception {
		String token = registerOnServer("session" + System.nanoTime() + "@example.com", "pw");
		// A token the server knows, plus a duration of 1 so the session reaches the done dialog
		// while the test waits.
		prefs().edit().putString("sk_token", token).putInt("duration", 1).commit();
		Activity timer = Robolectric.buildActivity(ZenTimer.class).setup().get();
		timer.findViewById(R.id.start).performClick();
		// Starting the timer sends startsession with the stored token.
		waitFor(() -> logSince().contains("startsession token=" + token + " "));
		waitFor(() -> shadowOf(timer).peekNextStartedActivityForResult() != null);
		assertEquals(ZtDoneDialog.class.getName(),
				shadowOf(timer).getNextStartedActivityForResult().intent.getComponent().getClassName());

		ZtDbAdapter db = new ZtDbAdapter(timer).open();
		int id = db.getLatestLogRecord().id;
		db.close();
		// The upload answer arrives in the background, so the record's state is polled until r1=1
		// has marked it processed.
		waitFor(() -> stateOf(id) == LogRecordData.STATE_PROCESSED);
		assertTrue(logSince().contains("addsessions token=" + token + " n=1 -> r1=1"));
	}

	@Test
	public void refusedUploadLeavesSessionWaiting() throws Exception {
		// A token the server never issued, which it answers with 403.
		String token = "unknown-" + System.nanoTime();
		prefs().edit().putString("sk_token", token).commit();
		int id = seedRecord(LogRecordData.STATE_NEED_TO_SEND);
		Activity home = Robolectric.buildActivity(ZtHome.class).setup().get();
		home.findViewById(R.id.home_btn_connect).performClick();
		waitFor(() -> logSince().contains("addsessions token=" + token + " n=1 -> 403"));
		// After the refusal the record must still be waiting, so a later connect can send it
		// again.
		waitFor(() -> stateOf(id) == LogRecordData.STATE_NEED_TO_SEND);
	}

	@Test
	public void pendingDataNeedsTokenAndSkipsProcessedRecords() throws Exception {
		int processed = seedRecord(LogRecordData.STATE_PROCESSED);
		int waiting = seedRecord(LogRecordData.STATE_NEED_TO_SEND);
		Activity home = Robolectric.buildActivity(ZtHome.class).setup().get();
		home.findViewById(R.id.home_btn_connect).performClick();
		assertEquals(LogRecordData.STATE_NEED_TO_SEND, stateOf(waiting));

		String token = registerOnServer("pending" + System.nanoTime() + "@example.com", "pw");
		prefs().edit().putString("sk_token", token).commit();
		home.findViewById(R.id.home_btn_connect).performClick();
		waitFor(() -> stateOf(waiting) == LogRecordData.STATE_PROCESSED);
		assertTrue(logSince().contains("addsessions token=" + token + " n=1 -> r1=1"));
		// No upload line with an empty token appears, so the first press sent nothing.
		assertFalse(logSince().contains("addsessions token= "));
		assertEquals(LogRecordData.STATE_PROCESSED, stateOf(processed));
	}

	// ---- helpers

	private static Intent press(Intent select, int button) {
		// Builds a new chooser for each button, checks that the click finishes it, and returns the
		// intent it started or null.
		Activity chooser = Robolectric.buildActivity(ZtConnectSelect.class, select).setup().get();
		chooser.findViewById(button).performClick();
		assertTrue(chooser.isFinishing());
		return shadowOf(chooser).getNextStartedActivity();
	}

	/**
	 * Overwrites all four fields on the same screen, so earlier cases leave nothing behind.
	 */
	private static void assertRefused(Activity login, String[] input, String message) {
		type(login, R.id.login_email, input[0]);
		type(login, R.id.login_pw1, input[1]);
		type(login, R.id.login_pw2, input[2]);
		type(login, R.id.login_first_name, input[3]);
		login.findViewById(R.id.login_btn_ok).performClick();
		assertEquals(message, shownMessage());
		assertTrue(login.findViewById(R.id.login_btn_ok).isEnabled());
	}

	private static Activity fillLogin(Intent intent, String email, String pw, String pw2, String first) {
		// A null intent opens the registration form; an intent with is_login set opens login.
		Activity login = Robolectric.buildActivity(ZtLogin.class, intent).setup().get();
		type(login, R.id.login_email, email);
		type(login, R.id.login_pw1, pw);
		if (pw2 != null) {
			type(login, R.id.login_pw2, pw2);
			type(login, R.id.login_first_name, first);
		}
		login.findViewById(R.id.login_btn_ok).performClick();
		return login;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private String logSince() throws Exception {
		// Only the part of the shared log written since setUp.
		return serverLog().substring(mLogMark);
	}

	/**
	 * Stores a 600-second session that started an hour ago in the given state, and returns its row
	 * id as an int.
	 */
	private static int seedRecord(int state) {
		ZtDbAdapter db = new ZtDbAdapter(RuntimeEnvironment.getApplication()).open();
		LogRecordData lr = new LogRecordData();
		lr.startTime = new Date(System.currentTimeMillis() - 3600000);
		lr.duration = 600;
		lr.state = state;
		int id = (int) db.createLogRecord(lr);
		db.close();
		return id;
	}

	private static int stateOf(int id) {
		ZtDbAdapter db = new ZtDbAdapter(RuntimeEnvironment.getApplication()).open();
		int state = db.getLogRecord(id).state;
		db.close();
		return state;
	}

	/** Registers an account as ZtLogin's request would, and gives its token. */
	private static String registerOnServer(String email, String pw) throws Exception {
		// The one-element array and the latch carry the callback's answer back to this thread,
		// which waits at most 20 seconds.
		final String[] answer = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		// The password is hashed with ZtLogin.md5, like the app's own request, so the plain
		// password typed into ZtLogin later matches.
		JSONObject request = new JSONObject().put("e1", email).put("p1", ZtLogin.md5(pw)).put("n1", "Mei");
		new ZtHttpRequest("https://app1.server.example/devserve/emaillogin", new ZtHttpRequestDelegate() {
			public void onComplete(String data) {
				answer[0] = data;
				done.countDown();
			}

			// Counts down without an answer, which leaves answer[0] null so the parse below fails
			// the test.
			public void onError(String errStr) {
				done.countDown();
			}
		}).doRequest(request.toString());
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// The r2 field of the reply carries the token.
		return new JSONObject(answer[0]).getString("r2");
	}
}
