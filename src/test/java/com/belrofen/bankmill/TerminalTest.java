/*
 * Runs agent-banking flows through the app with a Bluetooth terminal attached. It covers
 * connecting by scanned or typed name, registering six fingerprints, verifying a finger before a
 * withdrawal, and printing receipts on the terminal or a paired Bluetooth printer. login() starts
 * the server and logs in as the agent, and loginAndConnect() also enters the terminal's name in
 * the Bluetooth configuration. register() and transfer() replay the drawer and form taps. Results
 * are read from dialogs, toasts, the log, the server's stored fingerprints and balances, and the
 * lists of what the terminal and the Bluetooth printer printed.
 */
package com.belrofen.bankmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import com.aem.api.AEMPrinter;
import com.belrofen.bankmill.bluetoothFPS.BluetoothComm;
import com.belrofen.bankmill.helper.ConfigurationReader;
import com.evdetra.api.HexString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import terminal.FingerprintSensor;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {

	/** App statics outlive a test here: each test starts, and leaves, as a fresh process with no link. */
	@Before
	@After
	public void noTerminalConnected() {
		// These four values are what the tests treat as no terminal: not connected, a blank device
		// name, and no fingerprint or printer object.
		BluetoothComm.BTconnected = false;
		MainAccountActivity.Sbtname = "";
		MainAccountActivity.intFps = null;
		MainAccountActivity.insPrinter = null;
	}

	private AppHarness login() throws Exception {
		AppHarness.startServer();
		AppHarness app = new AppHarness();
		app.launch();
		app.type("editMobile", "0244000001");
		app.type("editPassword", "agent123");
		app.tap("btnLogin");
		return app;
	}

	private AppHarness loginAndConnect() throws Exception {
		AppHarness app = login();
		// The typed name plus btn_OK leads to the connection, and the final OK dismisses the
		// dialog that follows it.
		app.type("edt_btconfig", TerminalHost.NAME);
		app.tap("btn_OK");
		app.tapText("OK");
		return app;
	}

	/**
	 * The fingerprint results are shown in the tvMessage view of the latest dialog.
	 */
	private String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString();
	}

	private void register(AppHarness app, String account, int left, int right) throws Exception {
		app.tap("ivHamb");
		app.tapText("Fingerprint Registration");
		app.type("editTextAccountNo", account);
		app.tap("findButton");
		app.type("editTextPassword", "agent123");
		// There are six captures per account: the left finger for the first three and the right
		// finger for the last three. After each of the first five, the counter shows that
		// capture's number and btnOk moves on. For example, i = 3 shows 3, and the next capture
		// uses the right finger.
		for (int i = 1; i <= 6; i++) {
			app.terminal.placeFinger(i <= 3 ? left : right);
			app.tap("btn_capture_fingerprint");
			if (i < 6) {
				assertEquals(String.valueOf(i), ((TextView) app.view("txtCapture")).getText().toString());
				app.tap("btnOk");
			}
		}
		assertTrue(app.texts().contains("Finger Print Scan Successfully."));
		app.tapText("OK");
	}

	/**
	 * Fills the transfer form without submitting it, so each test can verify a finger or tap
	 * TransferButton itself. The withdrawal radio is tapped only for a withdrawal; otherwise the
	 * form stays as it opened, which the deposit test uses.
	 */
	private void transfer(AppHarness app, boolean withdrawal, String account, String amount) throws Exception {
		app.tapText("Home");
		app.tapText("Agent Banking");
		app.tapText("Transfer");
		if (withdrawal)
			app.tap("rdWithdrawal");
		app.type("editTextAccountNo", account);
		app.tap("findButton");
		app.type("editTextAmount", amount);
		app.type("editTextPassword", "agent123");
	}

	@Test
	public void connectsTheTerminalFoundByScanAndNextStartFromTheSavedName() throws Exception {
		AppHarness app = login();
		// The scan lists the terminal by name, and tapping it copies the name into the
		// configuration field.
		app.tap("btn_Scan");
		app.tapText(TerminalHost.NAME);
		assertEquals(TerminalHost.NAME, ((TextView) app.view("edt_btconfig")).getText().toString());
		app.tap("btn_OK");
		assertEquals("BTname saved successfully!", ShadowToast.getTextOfLatestToast());
		assertTrue(app.texts().contains("Device connected successfully."));
		// The connection's battery and firmware lines are found through Robolectric's captured
		// log.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Battery Value.........: 76")));
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("sFIRMWARE VERSION....LEOPARD-PRN 2.04")));

		// The activity is destroyed and launched again. Logging in once more connects without the
		// name being typed, from the name saved before.
		app.controller.pause().stop().destroy();
		app.launch();
		app.type("editMobile", "0244000001");
		app.type("editPassword", "agent123");
		app.tap("btnLogin");
		assertTrue(app.texts().contains("Device connected successfully."));
	}

	@Test
	public void anEmptyOrUnknownNameAsksForTheConfigurationAgain() throws Exception {
		AppHarness app = login();
		// OK with an empty name gives a toast and keeps the name prompt. An unknown name gives
		// Device NOT Found and leaves the terminal unconnected.
		app.tap("btn_OK");
		assertEquals("Do BT Config", ShadowToast.getTextOfLatestToast());
		assertTrue(app.texts().contains("Enter the Bluetooth name of the device"));

		app.type("edt_btconfig", "LEOPARD-9999");
		app.tap("btn_OK");
		assertEquals("Device NOT Found", ShadowToast.getTextOfLatestToast());
		assertTrue(app.texts().contains("Enter the Bluetooth name of the device"));
		assertFalse(BluetoothComm.BTconnected);
	}

	@Test
	public void registersSixFingerprints() throws Exception {
		AppHarness app = loginAndConnect();
		register(app, "1001000000000021", 1, 4);
		// The server stores one template per capture, keyed by hand and capture number. The third
		// left capture used finger 1 and the first right capture used finger 4, so each must equal
		// that finger's template in hex.
		Map<String, String> stored = AppHarness.server.fingerprints("1001000000000021");
		assertEquals(HexString.bufferToHex(FingerprintSensor.template(1)), stored.get("LeftIndexFinger3"));
		assertEquals(HexString.bufferToHex(FingerprintSensor.template(4)), stored.get("RightIndexFinger1"));
		assertEquals(6, stored.size());
	}

	@Test
	public void registrationNeedsANumericAccountAFingerAndTheTerminal() throws Exception {
		AppHarness app = login();
		// Cancelling the Bluetooth configuration leaves no terminal, so a capture later reports
		// the device as not connected.
		app.tap("btn_cancel");
		app.tap("ivHamb");
		app.tapText("Fingerprint Registration");
		app.type("editTextAccountNo", "10010000000000AB");
		app.tap("findButton");
		assertEquals("Account no should be numeric only", ShadowToast.getTextOfLatestToast());
		app.type("editTextAccountNo", "1001000000000011");
		app.tap("findButton");
		app.type("editTextPassword", "agent123");
		app.tap("btn_capture_fingerprint");
		assertEquals("Device not connected", dialogMessage());
	}

	@Test
	public void theRegisteredFingerLetsTheWithdrawalGoOnWithItsReceipt() throws Exception {
		AppHarness app = loginAndConnect();
		register(app, "1001000000000011", 2, 5);
		// This is the balance before the withdrawal. The server's balance must fall by exactly
		// 100, and the receipt prints both values as Java turns a double into text; for example,
		// 1500.0 prints as Op.Balance :1500.0 and Clo.Balance :1400.0.
		double balance = AppHarness.server.balance("1001000000000011");
		transfer(app, true, "1001000000000011", "100");
		app.terminal.placeFinger(5);
		app.tap("btn_verify_fingerprint");
		assertEquals("Finger Print verification is success", dialogMessage());
		app.tap("btnOk");
		app.tap("TransferButton");
		assertEquals(balance - 100, AppHarness.server.balance("1001000000000011"), 0.001);
		// The first printed item is an image, and the second is the receipt text with account,
		// balances, amount and agent code.
		assertEquals("[image 384x48]", app.terminal.printed().get(0));
		assertTrue(app.terminal.printed().get(1).contains("A\\c No.1001000000000011\nOp.Balance :" + balance
				+ "\nWithdrawl Amt :100\n\nClo.Balance :" + (balance - 100) + "\nAgent Code:501"));
	}

	@Test
	public void anotherFingerIsRefusedAndTheWithdrawalWaits() throws Exception {
		AppHarness app = loginAndConnect();
		register(app, "1001000000000011", 2, 5);
		double balance = AppHarness.server.balance("1001000000000011");
		transfer(app, true, "1001000000000011", "100");
		// This account registered fingers 2 and 5, so finger 7 fails verification and the transfer
		// is refused with the balance unchanged.
		app.terminal.placeFinger(7);
		app.tap("btn_verify_fingerprint");
		assertEquals("Finger Print verification is failed,\nWrong finger placed", dialogMessage());
		app.tap("btnOk");
		app.tap("TransferButton");
		assertEquals("Please Verify Finger Print .", ShadowToast.getTextOfLatestToast());
		assertEquals(balance, AppHarness.server.balance("1001000000000011"), 0.001);
	}

	@Test
	public void printsTheDepositReceiptOnTheTerminalOrTheBluetoothPrinter() throws Exception {
		AppHarness app = loginAndConnect();
		transfer(app, false, "1001000000000021", "50");
		app.tap("TransferButton");
		assertEquals("[image 384x48]", app.terminal.printed().get(0));
		assertTrue(app.terminal.printed().get(1).contains("A\\c No.1001000000000021\n"));
		assertTrue(app.terminal.printed().get(1).contains("\nDeposit Amt :50\n"));

		// The printer list is cleared so that index 0 below is the first item of this receipt.
		// After it prints on the Bluetooth printer, chosen by name from a list, the terminal still
		// holds only the first deposit's two items.
		AEMPrinter.PRINTED.clear();
		ConfigurationReader.AGENT_RECEIPT_PRINTER_NAME = "BTPRinter";
		transfer(app, false, "1001000000000021", "75");
		app.tap("TransferButton");
		app.tapText(TerminalHost.BT_PRINTER);
		assertEquals("[bitmap 350x30]", AEMPrinter.PRINTED.get(0));
		assertTrue(AEMPrinter.PRINTED.contains("A\\c No.1001000000000021\n"));
		assertTrue(AEMPrinter.PRINTED.contains("Deposit Amt :75\n"));
		assertEquals(2, app.terminal.printed().size());
	}

	@Test
	public void scanListsAndSavesTheReceiptPrintersFound() throws Exception {
		AppHarness app = new AppHarness();
		app.launch();
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
		// These are the ACTION_FOUND receivers before the scan activity starts. After the activity
		// is destroyed, the count must be back to this number.
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(found).size();
		app.start(new Intent(RuntimeEnvironment.getApplication(), PrinterScanActivity.class));
		app.tap("button_Scan");
		// The scan lists the two printers in range but not the terminal, and it saves both as
		// name_address entries.
		assertTrue(app.texts().containsAll(Arrays.asList("DPU-414", "ZQ520")));
		assertFalse(app.texts().contains(TerminalHost.NAME));
		assertEquals(2, Utlis.getPairPrinterList(app.activity()).size());
		assertTrue(Utlis.getPairPrinterList(app.activity()).contains("DPU-414_00:12:6F:33:41:40"));
		app.controller.pause().stop().destroy();
		assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(found).size());
	}
}
