package com.belrofen.bankmill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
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

	public static BankServer startServer() throws Exception {
		if (server == null)
			server = BankServer.start(SERVER_PORT);
		return server;
	}

	public Activity activity() {
		return controller.get();
	}

	/** Launches the app's launcher activity; answers its permission request by granting it, then opens the app again. */
	public Activity launch() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(r -> { TerminalHost.reportDiscovery(); r.run(); });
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
			controller.pause().stop().destroy();
			start(launch);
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
	 * move only when drawn), and opens the activity the current one started, if any; when the current one finishes,
	 * goes back to the one that started it for a result.
	 */
	public void settle() throws Exception {
		for (int i = 0; i < 8; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			activity().getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
			Thread.sleep(20);
		}
		Intent next = shadowOf(activity()).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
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

	public void tap(String idName) throws Exception {
		view(idName).performClick();
		settle();
	}

	/** Taps the view that shows this text, in the showing dialog first, then on the activity's screen. */
	public void tapText(String text) throws Exception {
		View v = null;
		for (View root : roots()) {
			v = findText(root, text);
			if (v != null)
				break;
		}
		if (v == null)
			throw new AssertionError("no view shows \"" + text + "\"");
		while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		if (!v.isClickable() && v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else
			v.performClick();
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
