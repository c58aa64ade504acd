/*
 * Drives the app's agent screens under Robolectric through AppHarness and checks toasts, screen
 * texts and balances on the bank server that AppHarness.startServer keeps across tests. Each test
 * first calls agent, which logs in, switches Home to Agent Banking and opens the transfer screen.
 * The helpers find, transfer and tapDuplicate then type and tap as a user would, and
 * AppHarness.network switches between online and offline. Offline transactions go to the app's
 * local database, which offlineRows reads back, and a refresh while online uploads them. The
 * ConfigurationReader fields set here are static, so they keep their values for the tests that run
 * after.
 */
package com.belrofen.bankmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belrofen.bankmill.dbhandler.DatabaseHelper;
import com.belrofen.bankmill.helper.ConfigurationReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import bankserver.BankServer;

/** The Agent role: refresh, customer lookup, cash deposits and withdrawals online and offline, duplicates, statement. */
@RunWith(RobolectricTestRunner.class)
public class AgentBankingTest {
	/**
	 * The tests treat FLOAT as the agent's account: a deposit to a customer lowers it and a
	 * withdrawal raises it by the same amount.
	 */
	static final String FLOAT = "1001000000000001", AMA = "1001000000000011", KOFI = "1001000000000021",
			YAW = "1001000000000041";
	AppHarness app = new AppHarness();
	/**
	 * Set on every agent call; it stays the same server until AppHarness.stopServer is called.
	 */
	BankServer server;

	/** Logs in as the agent, dismisses the Bluetooth dialog, switches Home to Agent Banking; receipts off. */
	void agent(boolean refresh) throws Exception {
		// The server and its balances carry over from earlier tests, so the tests compare against
		// balances read at their start rather than against fixed numbers.
		server = AppHarness.startServer();
		app.launch();
		app.type("editMobile", "0244000001");
		app.type("editPassword", "agent123");
		app.tap("btnLogin");
		// tapText throws AssertionError if no view shows "Cancel", so a login that shows no
		// Bluetooth dialog fails here.
		app.tapText("Cancel");
		app.tap("rdAgentBanking");
		if (refresh)
			app.tap("refresh");
		// These are set after login and before the transfer screen opens, so the screen reads them
		// when it opens.
		ConfigurationReader.AGENT_RECEIPT_PRINTING_REQUIRED = "NO";
		ConfigurationReader.OTP_OR_FINGERSCAN_AT_CASH_WITHDRAWAL = "OTP";
		app.tap("fLinearTransfer");
	}

	void find(String id, String account) throws Exception {
		app.type(id, account);
		app.tap("findButton");
		// After a lookup by old account number, only the account-number field keeps a value; that
		// field is where the found 16-digit number appears.
		if (id.equals("editTextOldAccountNo"))
			app.type(id, "");
	}

	/**
	 * Deposit or withdrawal is whichever radio button is checked; for a withdrawal, the caller
	 * must generate and type the OTP before this taps TransferButton.
	 */
	void transfer(String account, String amount) throws Exception {
		find("editTextAccountNo", account);
		app.type("editTextAmount", amount);
		app.type("editTextPassword", "agent123");
		app.tap("TransferButton");
	}

	String text(String id) {
		return ((TextView) app.view(id)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Tests compare this count before and after a refused offline transaction, to show that
	 * nothing was stored locally.
	 */
	List<com.belrofen.bankmill.model.AgentTransactionModel> offlineRows() {
		return DatabaseHelper.getInstance(app.activity()).getAgentTxnByTransModeOnly("offline");
	}

	@Test
	public void findsCustomersOnlineAndOfflineAndChecksTheAccountNumber() throws Exception {
		agent(true);
		find("editTextAccountNo", AMA);
		assertTrue(text("editFindings").startsWith("Ama Mensah\nLINKED ACCOUNT, "));
		assertEquals("BY SAVINGS .. DEP BY AGNT : 501", text("editTextDescription"));
		find("editTextOldAccountNo", "200021");
		assertEquals(KOFI, text("editTextAccountNo"));
		assertTrue(text("editFindings").startsWith("Kofi Boateng"));

		// Each pair holds the typed account number and the toast it must raise; the findings must
		// stay empty each time.
		String[][] wrong = {{"", "Please enter 16 digit account no / Old account no."},
				{"123", "Account no should be 16 digit."}, {"10010000000000ab", "Account no should be numeric only"},
				{"1001000000009999", "Invalid Account"}};
		for (String[] w : wrong) {
			find("editTextAccountNo", w[0]);
			assertEquals(w[1], toast());
			assertEquals("", text("editFindings"));
		}

		// Offline, the lookup is answered from local data, so the balance is the one the app
		// holds.
		AppHarness.network(false);
		find("editTextOldAccountNo", "200031");
		assertEquals("1001000000000031", text("editTextAccountNo"));
		assertEquals("Esi Owusu\nLINKED ACCOUNT, 750.00", text("editFindings"));
		find("editTextAccountNo", "1001000000009999");
		assertEquals("Customer doesn't exist", toast());
	}

	@Test
	public void depositAndOtpWithdrawalOnlineMoveTheServerBalancesAndTheAgentLimits() throws Exception {
		agent(false);
		double ama = server.balance(AMA), kofi = server.balance(KOFI), agent = server.balance(FLOAT);
		transfer(AMA, "101");
		assertTrue(toast().startsWith("Transaction successful Ref No."));
		assertEquals(ama + 101, server.balance(AMA), 0.001);
		assertEquals(agent - 101, server.balance(FLOAT), 0.001);
		// The shown limit is 20000 less what the server counts as already used.
		assertEquals(String.format("Deposit Limit :INR %.2f", 20000 - server.agentDepositUsed()), text("txtDeposit"));
		find("editTextAccountNo", AMA);
		app.type("editTextAmount", "6000");
		app.type("editTextPassword", "agent123");
		app.tap("TransferButton");
		// A failed online deposit stores no offline row and leaves the limit unchanged.
		assertEquals("Transaction failed - Amount exceeds single transaction limit", toast());
		assertTrue(offlineRows().isEmpty());
		assertEquals(String.format("Deposit Limit :INR %.2f", 20000 - server.agentDepositUsed()), text("txtDeposit"));

		app.tap("rdWithdrawal");
		find("editTextAccountNo", KOFI);
		app.type("editTextAmount", "31");
		app.type("editTextPassword", "agent123");
		app.tap("GenOtp");
		app.type("OTPNo", "wrong");
		app.tap("TransferButton");
		assertEquals("Please Generate and Type Correct OTP.", toast());
		assertEquals(kofi, server.balance(KOFI), 0.001);
		// This is the OTP the server issued after GenOtp for the mobile number 0244000003.
		app.type("OTPNo", server.lastOtp("0244000003"));
		app.tap("TransferButton");
		assertTrue(toast().startsWith("Transaction successful Ref No."));
		assertEquals(kofi - 31, server.balance(KOFI), 0.001);
		// Float moves -101 for the deposit and +31 for the withdrawal; for example, a float of
		// 5000.00 becomes 4930.00.
		assertEquals(agent - 101 + 31, server.balance(FLOAT), 0.001);
		assertEquals(String.format("Withdrawal Limit :INR %.2f", 10000 - server.agentWithdrawalUsed()), text("txtWithdrawal"));
	}

	@Test
	public void offlineDepositIsSavedLocallyAndUploadedAtRefresh() throws Exception {
		agent(true);
		double ama = server.balance(AMA);
		AppHarness.network(false);
		transfer(AMA, "103");
		assertEquals("Transaction saved locally.", toast());
		// The offline deposit comes off the shown limit at once, even though the server has not
		// counted it yet.
		assertEquals("Deposit Limit :INR " + String.format("%.2f", 20000 - server.agentDepositUsed() - 103), text("txtDeposit"));
		find("editTextAccountNo", AMA);
		// The app shows ama + 103 locally while the server still holds ama.
		assertEquals(String.format("Ama Mensah\nLINKED ACCOUNT, %.2f", ama + 103), text("editFindings"));
		assertEquals(ama, server.balance(AMA), 0.001);

		AppHarness.network(true);
		app.tap("btnHome");
		// The count is taken before refresh, so the sublist holds only the requests the refresh
		// sent, in order.
		int sent = server.requests().size();
		app.tap("refresh");
		assertEquals(List.of("ATRANS", "ALLALD"), server.requests().subList(sent, server.requests().size()));
		assertEquals(ama + 103, server.balance(AMA), 0.001);
		assertTrue(offlineRows().isEmpty());
	}

	@Test
	public void offlineTransactionsAreRefusedPastTheStalePeriodTheLimitsAndTheAgentBalance() throws Exception {
		agent(true);
		int rows = offlineRows().size();
		app.tap("rdWithdrawal");
		find("editTextAccountNo", AMA);
		app.type("editTextAmount", "10");
		app.type("editTextPassword", "agent123");
		app.tap("GenOtp");
		// The OTP is generated while online, so the refusal that follows comes from the offline
		// rule and not from a missing OTP.
		app.type("OTPNo", server.lastOtp("0244000002"));
		AppHarness.network(false);
		app.tap("TransferButton");
		assertEquals("Withdrawal not allowed in Offline Mode.", toast());
		app.tap("rdDeposit");
		transfer(AMA, "2001");
		assertEquals("Transaction amount is greater than Offline Deposit limit.", toast());
		ConfigurationReader.STALE_PERIOD = "0";
		transfer(AMA, "10");
		assertEquals("Time Expired : You are not authorized for further offline transactions", toast());
		assertEquals(rows, offlineRows().size());

		double agent = server.balance(FLOAT);
		// agent(true) refreshes while online, so the app learns the lowered float of 500; the
		// offline 600 then exceeds it.
		server.setBalance(FLOAT, 500);
		try {
			AppHarness.network(true);
			agent(true);
			AppHarness.network(false);
			transfer(AMA, "600");
		} finally {
			// The original float is restored even if a step fails, because later tests use the
			// same server.
			server.setBalance(FLOAT, agent);
		}
		assertEquals("Insufficient balance in agent account", toast());
		assertEquals(rows, offlineRows().size());
	}

	@Test
	public void aRepeatedTransactionAsksToConfirmOrCancelTheDuplicate() throws Exception {
		agent(false);
		int rows = offlineRows().size();
		double yaw = server.balance(YAW);
		transfer(YAW, "104");
		// The repeat is held for confirmation: the balance has only the first 104 until Confirm.
		transfer(YAW, "104");
		assertEquals(yaw + 104, server.balance(YAW), 0.001);
		tapDuplicate("Online ,", "Confirm");
		assertEquals(yaw + 208, server.balance(YAW), 0.001);
		assertTrue(server.requests().get(server.requests().size() - 1).equals("ATRANS"));

		transfer(YAW, "104");
		tapDuplicate("Online ,", "Cancel");
		assertEquals(yaw + 208, server.balance(YAW), 0.001);
		assertEquals(rows, offlineRows().size());

		AppHarness.network(false);
		transfer(YAW, "104");
		tapDuplicate("OfflineS,", "Confirm");
		assertEquals(rows + 1, offlineRows().size());
		AppHarness.network(true);
		app.tap("btnHome");
		app.tap("refresh");
		// On refresh, the held offline duplicate is offered again; Cancel drops the row without
		// uploading it, so YAW stays at +208.
		tapDuplicate("Offline ,", "Cancel");
		assertEquals(rows, offlineRows().size());
		assertEquals(yaw + 208, server.balance(YAW), 0.001);
	}

	/** Ticks the dialog's entry that starts with prefix, then taps the button. */
	void tapDuplicate(String prefix, String button) throws Exception {
		// texts lists the dialog's texts first, so the first entry with the prefix is ticked.
		for (String t : app.texts())
			if (t.startsWith(prefix)) {
				app.tapText(t);
				app.tapText(button);
				return;
			}
		throw new AssertionError("no duplicate entry " + prefix + " in " + app.texts());
	}

	@Test
	public void agentStatementTotalsTheWeekAndShowsTheBalanceAndOpeningTransferUploads() throws Exception {
		agent(true);
		app.tap("btnStatement");
		double deposits = amount("totalAmountD"), balance = amount("totalAmount"), agent = server.balance(FLOAT);
		String withdrawals = text("totalAmountW");
		app.tap("fLinearTransfer");
		transfer(AMA, "105");
		AppHarness.network(false);
		transfer(YAW, "55");
		for (boolean online : new boolean[]{true, false}) {
			AppHarness.network(online);
			app.tap("btnStatement");
			// 160 is 105 online plus 55 offline; both modes must show the same totals.
			assertEquals(String.format("Total Deposit :INR %.2f", deposits + 160), text("totalAmountD"));
			assertEquals(withdrawals, text("totalAmountW"));
			// The expected value is the opening statement balance, plus the float change on the
			// server (which covers the 105), minus the 55 not yet uploaded.
			assertEquals(String.format("Agent Account Balance :INR %.2f", balance + server.balance(FLOAT) - agent - 55),
					text("totalAmount"));
		}
		double yaw = server.balance(YAW);
		AppHarness.network(true);
		app.tap("fLinearTransfer");
		// Opening the transfer screen online uploads the offline 55.
		assertEquals(yaw + 55, server.balance(YAW), 0.001);
	}

	@Test
	public void agentStatementTurnedWhileTheBalanceLoadsDoesNotCrash() throws Exception {
		agent(false);
		// With the server stopped, the balance fetch fails to connect; the next startServer starts
		// it afresh.
		AppHarness.stopServer();
		List<Runnable> fetches = new ArrayList<>();
		// Background tasks are collected instead of run, so the activity can be recreated while
		// the fetch is still pending.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		app.tap("btnStatement");
		app.controller.recreate();
		for (Runnable fetch : fetches)
			fetch.run();
		app.settle();
		assertEquals("Check your connection and try again", ShadowToast.getTextOfLatestToast());
	}

	double amount(String id) {
		// Parses the text after the last space; for example, "Total Deposit :INR 1234.50" gives
		// 1234.5.
		return Double.parseDouble(text(id).substring(text(id).lastIndexOf(' ') + 1));
	}
}
