package com.belrofen.bankmill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import bankserver.BankServer;
import terminal.Terminal;

/**
 * The host's part of running the app under Robolectric: starts the stand-in bank server, launches the app through the
 * manifest's launcher intent, answers the permission prompt as a user would, follows the activities the app starts,
 * and reads, taps and types on the screen. Used by the start command (StartApp) and the tests.
 */
public class AppHarness {
	/** config.json's ServerURL names port 8089; -Dbank.port=N runs the server elsewhere and points the app at it. */
	public static final int SERVER_PORT = Integer.getInteger("bank.port", 8089);
	public static BankServer server;
	public ActivityController<? extends Activity> controller;
	/** The stand-in handheld terminal in Bluetooth range (see TerminalHost). */
	public Terminal terminal;
	/** Activities that started the current one for a result, which they get when it finishes. */
	private final Deque<ActivityController<? extends Activity>> callers = new ArrayDeque<>();

	static {
		// The app ends its process with System.exit (log out); the host stops that exit so the run goes on, as a
		// device would go on to the activity the app started just before.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				for (StackTraceElement e : new Throwable().getStackTrace())
					if (e.getClassName().startsWith("com.belrofen.bankmill.") && !e.getClassName().startsWith(AppHarness.class.getName()))
						throw new AppExit();
			}
		});
	}

	/** Thrown where the app calls System.exit. */
	static class AppExit extends SecurityException {
	}

	public static BankServer startServer() throws Exception {
		if (server == null)
			server = BankServer.start(SERVER_PORT);
		return server;
	}

	/** Stops the bank server; the next startServer() starts it afresh from its data file. */
	public static void stopServer() {
		server.stop();
		server = null;
	}

	/** Logs in from the login screen; cancels the terminal's Bluetooth dialog where it shows, as a user would. */
	public void login(String mobile, String password) throws Exception {
		type("editMobile", mobile);
		type("editPassword", password);
		tap("btnLogin");
		if (view("btn_cancel") != null)
			tap("btn_cancel");
	}

	public Activity activity() {
		return controller.get();
	}

	/** Launches the app's launcher activity and answers its permission request by granting it. */
	public Activity launch() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(r -> { TerminalHost.reportDiscovery(); r.run(); });
		// A new process: the app's database singleton of an earlier test pointed at that test's files.
		java.lang.reflect.Field db = com.belrofen.bankmill.dbhandler.DatabaseHelper.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		terminal = TerminalHost.attach(terminal);
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(launch);
		ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
		if (request != null) {
			shadowOf(app).grantPermissions(request.requestedPermissions);
			int[] results = new int[request.requestedPermissions.length];
			java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
			activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			settle();
		}
		if (SERVER_PORT != 8089)
			com.belrofen.bankmill.helper.ConfigurationReader.BASE_URL = "http://127.0.0.1:" + SERVER_PORT + "/BankMill/";
		return activity();
	}

	@SuppressWarnings("unchecked")
	public void start(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(cls, intent).setup();
		settle();
	}

	/**
	 * Runs what the main looper has queued, with time passing and the screen drawn (sliding views such as the drawer
	 * move only when drawn), and opens the activity the current one started, if any (an intent with no component,
	 * e.g. ACTION_VIEW of a URL, is left for getNextStartedActivity); when the current one finishes, goes back to the
	 * one that started it for a result.
	 */
	public void settle() throws Exception {
		for (int i = 0; i < 8; i++) {
			try {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			} catch (AppExit e) {
				// the app's process would end here
			}
			activity().getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
			Thread.sleep(20);
		}
		Intent next = shadowOf(activity()).peekNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			shadowOf(activity()).getNextStartedActivity();
			ShadowActivity.IntentForResult forResult = shadowOf(activity()).getNextStartedActivityForResult();
			if (forResult != null && forResult.requestCode >= 0)
				callers.push(controller);
			start(next);
		} else if (activity().isFinishing() && !callers.isEmpty()) {
			ShadowActivity finished = shadowOf(activity());
			Intent request = activity().getIntent();
			controller.pause().stop().destroy();
			controller = callers.pop();
			shadowOf(activity()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
			settle();
		}
	}

	public View view(String idName) {
		int id = activity().getResources().getIdentifier(idName, "id", activity().getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View v = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		return v != null ? v : activity().findViewById(id);
	}

	public void type(String idName, String text) throws Exception {
		((TextView) view(idName)).setText(text);
		settle();
	}

	/** Taps a view; a disabled one takes no tap, as on a device. */
	public void tap(String idName) throws Exception {
		if (view(idName).isEnabled())
			view(idName).performClick();
		settle();
	}

	/** Picks the entry that shows this text in a spinner, as a user choosing it from the list would. */
	public void pick(String idName, String text) throws Exception {
		AdapterView<?> spinner = (AdapterView<?>) view(idName);
		for (int i = 0; i < spinner.getCount(); i++)
			if (text.equalsIgnoreCase(String.valueOf(spinner.getItemAtPosition(i)).trim())) {
				spinner.setSelection(i);
				settle();
				return;
			}
		throw new AssertionError("no entry \"" + text + "\" in " + idName);
	}

	/** Taps the view that shows this text, in the showing dialog first, then on the activity's screen. */
	public void tapText(String text) throws Exception {
		View v = null;
		for (View root : roots()) {
			v = findText(root, text);
			if (v != null)
				break;
		}
		click(v, text);
	}

	/** Taps the found view, or the list row it is in; a disabled view takes no tap, as on a device. */
	private void click(View v, String text) throws Exception {
		if (v == null)
			throw new AssertionError("no view shows \"" + text + "\"");
		while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		if (!v.isClickable() && v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else if (v.isEnabled())
			v.performClick();
		settle();
	}

	/**
	 * Taps the menu button and then the drawer's item. Robolectric runs no slide animation, so the host shows the
	 * drawer the app opens, and hides the one it closes, at once.
	 */
	public void drawer(String item) throws Exception {
		tap("ivHamb");
		((DrawerLayout) view("drawer_layout_root")).openDrawer(GravityCompat.START, false);
		settle();
		click(findText(view("left_drawer"), item), item);
		((DrawerLayout) view("drawer_layout_root")).closeDrawer(GravityCompat.START, false);
	}

	/** Takes the device off the network (no active network) or back on (a connected Wi-Fi network). */
	public static void network(boolean on) {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Sets the showing date picker to a day (yyyy-MM-dd), as a user turning its wheels. */
	public void date(String day) throws Exception {
		String[] ymd = day.split("-");
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(Integer.parseInt(ymd[0]),
				Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
		settle();
	}

	private static View findText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			roots.add(dialog.getWindow().getDecorView());
		roots.add(activity().getWindow().getDecorView());
		return roots;
	}

	/** The texts a user sees: the showing dialog's, then the screen's, then the latest toast. */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		for (View root : roots())
			collect(root, texts);
		if (ShadowToast.getLatestToast() != null)
			texts.add("toast: " + ShadowToast.getTextOfLatestToast());
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String s = t.getText().length() > 0 ? t.getText().toString() : (t.getHint() != null ? "(" + t.getHint() + ")" : "");
			if (!s.trim().isEmpty())
				texts.add(s.trim());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}

	/** Saves a PNG of the screen (and of the showing dialog beside it). */
	public void screenshot(File file) throws Exception {
		List<View> roots = roots();
		int width = 0, height = 0;
		for (View root : roots) {
			width += Math.max(root.getWidth(), 1);
			height = Math.max(height, Math.max(root.getHeight(), 1));
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (int i = roots.size() - 1; i >= 0; i--) {
			roots.get(i).draw(canvas);
			canvas.translate(Math.max(roots.get(i).getWidth(), 1), 0);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
