package com.dortevik.zentimer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app from its launcher and the stub server once per test run, and waits for answers
 * that come on other threads.
 */
public class TestSupport {

	static final File SERVER_LOG = new File("target/stub-server.log");
	private static Process sServer;

	/** Starts the app from the manifest's launcher as Android would, and opens the page it opens. */
	static Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.dortevik.zentimer");
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		Class<? extends Activity> start = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
		Intent next = shadowOf(Robolectric.buildActivity(start, main).setup().get()).getNextStartedActivity();
		Class<? extends Activity> page = Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(page, next).setup().get();
	}

	static synchronized void startStubServer() throws Exception {
		if (sServer != null || listening()) {
			return;
		}
		sServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/server/StubServer.java").redirectErrorStream(true)
				.redirectOutput(SERVER_LOG).start();
		Runtime.getRuntime().addShutdownHook(new Thread(sServer::destroy));
		long end = System.currentTimeMillis() + 30000;
		while (!listening()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("stub server did not start: " + serverLog());
			}
			Thread.sleep(100);
		}
	}

	private static boolean listening() {
		try (Socket s = new Socket("127.0.0.1", 443)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static String serverLog() throws Exception {
		return new String(Files.readAllBytes(SERVER_LOG.toPath()), "UTF-8");
	}

	/** Opens a screen from the intent that started it, after checking which screen it is. */
	static <T extends Activity> T open(Class<T> cls, Intent i) {
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of one view in a list's row. */
	static String cell(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id))
				.getText().toString();
	}

	/** The message of the dialog shown last, or null. */
	static String shownMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(ZenTimer.PREFS_NAME, 0);
	}

	static ZtDbAdapter db() {
		return new ZtDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	/** Waits until the activity starts a screen of that class, and gives its intent. */
	static Intent waitForStarted(Activity from, Class<? extends Activity> cls) throws Exception {
		Intent[] started = new Intent[1];
		waitFor(() -> {
			Intent i = shadowOf(from).getNextStartedActivity();
			if (i != null && i.getComponent().getClassName().equals(cls.getName())) {
				started[0] = i;
			}
			return started[0] != null;
		});
		return started[0];
	}

	/**
	 * Runs the main looper, its clock kept with the wall clock that the timer reads, until the
	 * condition holds, for up to twenty seconds.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long last = System.currentTimeMillis();
		long end = last + 20000;
		while (true) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}
}
