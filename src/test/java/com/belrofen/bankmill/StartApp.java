package com.belrofen.bankmill;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.belrofen.bankmill.helper.ConfigurationReader;

import java.io.File;

/**
 * The start command (see README): starts the stand-in bank server, launches the app under Robolectric, runs the
 * steps given in -Dsteps (a user's taps and typing), saves target/screen.png and prints the texts on the screen.
 * Steps, separated by ';': type:ID=TEXT, tap:ID, text:VISIBLE TEXT, offline, online, finger:N (the
 * customer's finger N on the terminal's sensor, 0 none), start:ACTIVITY (started by its intent),
 * restart (the app closed and opened again), config:KEY=VALUE (a config.json value).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHarness.startServer();
		AppHarness app = new AppHarness();
		app.launch();
		show(app, "start");
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty())
				continue;
			String arg = step.substring(step.indexOf(':') + 1);
			if (step.startsWith("type:"))
				app.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			else if (step.startsWith("tap:"))
				app.tap(arg);
			else if (step.startsWith("text:"))
				app.tapText(arg);
			else if (step.equals("offline") || step.equals("online"))
				shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
						.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(step.equals("offline") ? null
								: ((ConnectivityManager) RuntimeEnvironment.getApplication()
										.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()[0]);
			else if (step.startsWith("finger:"))
				app.terminal.placeFinger(Integer.parseInt(arg));
			else if (step.startsWith("start:"))
				app.start(new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.belrofen.bankmill." + arg));
			else if (step.equals("restart")) {
				app.controller.pause().stop().destroy();
				app.launch();
			} else if (step.startsWith("config:"))
				ConfigurationReader.class.getField(arg.substring(0, arg.indexOf('='))).set(null, arg.substring(arg.indexOf('=') + 1));
			else
				throw new IllegalArgumentException("unknown step " + step);
			show(app, step);
		}
		app.screenshot(new File("target/screen.png"));
		System.out.println("screen saved to target/screen.png");
	}

	private static int terminalShown, btShown;

	private static void show(AppHarness app, String step) {
		System.out.println("== " + step + " (" + app.activity().getClass().getSimpleName() + ")");
		for (String text : app.texts())
			System.out.println("  " + text);
		for (; terminalShown < app.terminal.printed().size(); terminalShown++)
			System.out.println("  terminal printed: " + app.terminal.printed().get(terminalShown).replace("\n", "\\n"));
		for (; btShown < com.aem.api.AEMPrinter.PRINTED.size(); btShown++)
			System.out.println("  BT printer printed: " + com.aem.api.AEMPrinter.PRINTED.get(btShown).replace("\n", "\\n"));
	}
}
