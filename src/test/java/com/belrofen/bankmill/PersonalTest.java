/*
 * Exercises the personal-banking screens after an online login: choosing an account and role on
 * Home, the balance online and offline, downloading a month's passbook, reading a statement over
 * it, and changing the password on the server. The helpers replay recurring tap sequences.
 * downloadLastMonth picks last month and its year on the passbook screen, statement sets both date
 * pickers and submits, and requests counts the server's log entries for one command. The passbook
 * and statement tests work on last month, so their dates move with today's date.
 */
package com.belrofen.bankmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.Collections;
import java.util.Locale;

/** The Personal role: Home (working account, role), balance, passbook, statement and change password. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {
	AppHarness app = new AppHarness();
	/**
	 * Last month relative to today. For example, in any day of month M this is M minus one, and in
	 * January it rolls back to December of the previous year.
	 */
	YearMonth last = YearMonth.now().minusMonths(1);

	@Before
	public void start() throws Exception {
		AppHarness.startServer();
		app.launch();
	}

	private String text(String id) {
		return ((TextView) app.view(id)).getText().toString();
	}

	/**
	 * Only whole-string matches count. For example, a log holding two B entries and one other
	 * gives 2 for B.
	 */
	private int requests(String command) {
		return Collections.frequency(AppHarness.server.requests(), command);
	}

	/** Downloads last month's passbook of the working account (the app's database outlives a test: one account a test). */
	private void downloadLastMonth() throws Exception {
		app.tap("btnMore");
		// The month spinner holds English short month names in upper case, so February is picked
		// as FEB.
		app.pick("monthsSel", last.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase());
		app.pick("yearsSel", String.valueOf(last.getYear()));
		app.tap("btngetStatement");
	}

	private void statement(String from, String to) throws Exception {
		app.tap("btnStatement");
		app.tap("btnFromCalendar");
		app.date(from);
		app.tapText("OK");
		app.tap("btnToCalendar");
		app.date(to);
		app.tapText("OK");
		app.tap("btnAccountStatementSubmit");
	}

	@Test
	public void homeChoosesTheAccountAndTheRole() throws Exception {
		app.login("0244000002", "ama12345");
		app.pick("accountSelector", "1001000000000012");
		assertEquals("Ama Mensah", text("txtName"));
		app.tap("btnBalance");
		assertEquals("INR 8000.00", text("txtBalance"));
		app.tap("btnHome");
		// A customer who is not an agent is refused agent banking with a toast, and the personal
		// radio button stays checked.
		app.tap("rdAgentBanking");
		assertEquals("User is not an agent", ShadowToast.getTextOfLatestToast());
		assertTrue(((RadioButton) app.view("rdPersonalBanking")).isChecked());

		app.tap("imgAccountLogout");
		app.tapText("Confirm");
		// Logging in again as the agent account makes Agent Banking show that account's number and
		// balance.
		app.login("0244000001", "agent123");
		app.tap("rdAgentBanking");
		assertEquals("1001000000000001", text("txtAgentAccNumber"));
		app.tap("btnBalance");
		assertEquals("INR 50000.00", text("txtBalance"));
	}

	@Test
	public void balanceOnlineAsksTheServerAndOfflineReadsTheStoredAccount() throws Exception {
		app.login("0244000002", "ama12345");
		// The balance requests are counted before the online tap. The offline tap must add none,
		// so the total grows by exactly one.
		int asked = requests("B");
		app.tap("btnBalance");
		assertEquals("INR 1500.00", text("txtBalance"));
		app.network(false);
		app.tap("btnBalance");
		// The offline balance lacks the two-decimal format of the online answer: 1500.0 instead of
		// 1500.00.
		assertEquals("INR 1500.0", text("txtBalance"));
		assertEquals(asked + 1, requests("B"));
	}

	@Test
	public void passbookDownloadsAMonthAndAsksBeforeADownloadAgain() throws Exception {
		app.login("0244000002", "ama12345");
		downloadLastMonth();
		assertEquals("Passbook updated successfully. ", ShadowToast.getTextOfLatestToast());
		// Asking for the same month again brings up a confirmation instead of downloading straight
		// away.
		app.tap("btngetStatement");
		assertTrue(app.texts().contains("Passbook already updated for the given month, Do you want to update again?"));
		app.tapText("Confirm");
		statement(last.atDay(1).toString(), last.atEndOfMonth().toString());
		assertEquals(3, ((ListView) app.view("ListViewViewStatement")).getCount());
	}

	@Test
	public void statementShowsOpeningAndClosingBalanceOfDownloadedMonths() throws Exception {
		app.login("0244000002", "ama12345");
		// The second account keeps this test's download away from the month that another test
		// downloads for the first account.
		app.pick("accountSelector", "1001000000000012");
		downloadLastMonth();
		statement(last.atDay(1).toString(), last.atEndOfMonth().toString());
		assertEquals("Opening Balance :INR 3250.00", text("openingBalanceA"));
		assertEquals("Closing Balance  :INR 8250.00", text("closingBalanceA"));

		// A range starting one month earlier takes in a month with no downloaded passbook, so the
		// statement is refused with a toast naming that month. The month name there uses the
		// default locale, unlike the English name picked in the spinner.
		YearMonth before = last.minusMonths(1);
		statement(before.atDay(1).toString(), last.atEndOfMonth().toString());
		assertEquals("Passbook is not updated for " + before.getMonth().getDisplayName(TextStyle.SHORT, Locale.getDefault())
				+ "-" + before.getYear()
				+ ", please update the passbook for the time interval for which you wish to see the account statement.",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changePasswordChangesTheServersPassword() throws Exception {
		// The finally block stops the server even when an assertion fails, after this test has
		// changed the server's stored password.
		try {
			app.login("0244000002", "ama12345");
			app.drawer("Change Password");
			app.type("OldPasswordEdit", "ama00000");
			app.type("NewPasswordEdit", "ama67890");
			app.type("ConfirmPasswordEdit", "ama67890");
			app.tap("btnChangePassword");
			// A wrong old password is answered with a toast.
			assertEquals("Sorry, you have provided an incorrect old password", ShadowToast.getTextOfLatestToast());
			app.type("OldPasswordEdit", "ama12345");
			app.type("NewPasswordEdit", "ama#6789");
			app.type("ConfirmPasswordEdit", "ama#6789");
			app.tap("btnChangePassword");
			// The new password contains a symbol, and reading it back from the server shows the
			// change reached it.
			assertEquals("ama#6789", AppHarness.server.password("0244000002"));

			app.tap("imgAccountLogout");
			app.tapText("Confirm");
			// After log-out the old password is refused online, and the new one opens the account
			// activity.
			app.login("0244000002", "ama12345");
			assertEquals("Invalid Login Name or Password", ShadowToast.getTextOfLatestToast());
			app.login("0244000002", "ama#6789");
			assertTrue(app.activity() instanceof MainAccountActivity);
		} finally {
			AppHarness.stopServer();
		}
	}
}
