package com.belrofen.bankmill;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
 * Steps, separated by ';': type:ID=TEXT, tap:ID, text:VISIBLE TEXT, drawer:ITEM, pick:SPINNER ID=ITEM, date:yyyy-MM-dd (the
 * showing date picker), otp:ID=MOBILE (types the OTP the server last sent to MOBILE, as read from the SMS),
 * set:FIELD=VALUE (a ConfigurationReader setting, e.g. set:OTP_OR_FINGERSCAN_AT_CASH_WITHDRAWAL=OTP), offline, online,
 * stopserver, finger:N (the customer's finger N on the terminal's sensor, 0 none), start:ACTIVITY (started by its
 * intent), restart (the app closed and opened again).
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
			else if (step.startsWith("otp:"))
				app.type(arg.substring(0, arg.indexOf('=')), AppHarness.server.lastOtp(arg.substring(arg.indexOf('=') + 1)));
			else if (step.startsWith("text:"))
				app.tapText(arg);
			else if (step.startsWith("pick:"))
				app.pick(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			else if (step.startsWith("set:"))
				ConfigurationReader.class.getField(arg.substring(0, arg.indexOf('=')))
						.set(null, arg.substring(arg.indexOf('=') + 1));
			else if (step.startsWith("date:"))
				app.date(arg);
			else if (step.startsWith("drawer:"))
				app.drawer(arg);
			else if (step.equals("stopserver"))
				AppHarness.server.stop();
			else if (step.equals("offline") || step.equals("online"))
				AppHarness.network(step.equals("online"));
			else if (step.startsWith("finger:"))
				app.terminal.placeFinger(Integer.parseInt(arg));
			else if (step.startsWith("start:"))
				app.start(new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.belrofen.bankmill." + arg));
			else if (step.equals("restart")) {
				app.controller.pause().stop().destroy();
				app.launch();
			}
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
		android.content.Intent opened = shadowOf(app.activity()).peekNextStartedActivity();
		if (opened != null && opened.getComponent() == null && opened.getData() != null)
			System.out.println("  opened: " + shadowOf(app.activity()).getNextStartedActivity().getAction() + " " + opened.getDataString());
		for (; terminalShown < app.terminal.printed().size(); terminalShown++)
			System.out.println("  terminal printed: " + app.terminal.printed().get(terminalShown).replace("\n", "\\n"));
		for (; btShown < com.aem.api.AEMPrinter.PRINTED.size(); btShown++)
			System.out.println("  BT printer printed: " + com.aem.api.AEMPrinter.PRINTED.get(btShown).replace("\n", "\\n"));
	}
}
