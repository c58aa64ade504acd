/*
 * Drives the app from the login screen through online and offline login, the forced password
 * change, bottom-bar and drawer navigation, and log-out. It asserts on the header text, the
 * account spinner, toasts, saved preferences and the server's request log. Before every test,
 * start() starts the server and launches the app. Offline login reads the login and accounts that
 * an earlier online login in the same test left on the device.
 */
package com.belrofen.bankmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrofen.bankmill.dbhandler.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Login (online, offline, forced password change), the bottom bar and drawer, and log out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own harness.
	 */
	AppHarness app = new AppHarness();

	@Before
	public void start() throws Exception {
		AppHarness.startServer();
		app.launch();
	}

	/**
	 * The navigation tests tell which screen is shown by this header text.
	 */
	private String header() {
		return ((TextView) app.view("txtHeader")).getText().toString();
	}

	private void assertToast(String text) {
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlineLoginOpensHomeWithTheCustomersAccounts() throws Exception {
		app.login("0244000002", "ama12345");
		assertTrue(app.activity() instanceof MainAccountActivity);
		assertEquals("Home", header());
		Spinner accounts = (Spinner) app.view("accountSelector");
		assertEquals(2, accounts.getCount());
		assertEquals("1001000000000011", accounts.getSelectedItem());
		assertEquals("1001000000000012", accounts.getItemAtPosition(1));
		assertTrue(app.texts().contains("Ama Mensah"));
		SharedPreferences saved = app.activity().getSharedPreferences("BankMillData", Context.MODE_PRIVATE);
		assertEquals("0244000002", saved.getString("MOBILE_NUMBER", null));
	}

	@Test
	public void onlineLoginAnswersWrongInput() throws Exception {
		app.login("0244000002", "wrong123");
		assertToast("Invalid Login Name or Password");
		// The mobile number has a letter O in place of a zero, so the answer is the format message
		// rather than the invalid-login one.
		app.login("02440000O2", "ama12345");
		assertToast("Please enter valid mobile number (Ex. 9000000000).");
		app.login("0244000005", "adjoa123");
		assertToast("User account details not found.");
		// With the server stopped, a correct login can't get through: the app shows the connection
		// toast and stays on the login activity.
		AppHarness.stopServer();
		app.login("0244000002", "ama12345");
		assertToast("Check your connection and try again");
		assertTrue(app.activity() instanceof MainActivity);
	}

	@Test
	public void offlineLoginUsesTheStoredLoginAndAccounts() throws Exception {
		// This online login stores the login and accounts that the offline logins below depend on.
		app.login("0244000002", "ama12345");
		// the row as an older version of the app saved it; the next online login brings it up to date
		ContentValues older = new ContentValues();
		older.put(DatabaseHelper.VERSION_NO, "0.9");
		// A null where clause and null arguments make update apply to every row of LoginDetails.
		DatabaseHelper.getInstance(app.activity()).getWritableDatabase().update("LoginDetails", older, null, null);
		app.tap("imgAccountLogout");
		app.tapText("Confirm");
		app.login("0244000002", "ama12345");
		app.tap("imgAccountLogout");
		app.tapText("Confirm");
		app.network(false);
		app.login("0244000002", "ama99999");
		assertToast("Please check your password.");
		// The request count is taken after the failed offline login. The equality check below then
		// proves that the successful offline login sent nothing to the server.
		int requests = AppHarness.server.requests().size();
		app.login("0244000002", "ama12345");
		assertEquals("Home", header());
		assertEquals(2, ((Spinner) app.view("accountSelector")).getCount());
		assertEquals(requests, AppHarness.server.requests().size());
	}

	@Test
	public void systemGeneratedPasswordLandsOnChangePassword() throws Exception {
		// Going by the test's name, this account's password is system generated, so login lands on
		// Change Password with Home disabled.
		app.login("0244000003", "temp1234");
		assertEquals("Change Password", header());
		assertFalse(app.view("btnHome").isEnabled());
	}

	@Test
	public void bottomBarAndDrawerNavigate() throws Exception {
		app.login("0244000002", "ama12345");
		app.drawer("Change Password");
		assertEquals("Change Password", header());
		assertFalse(app.view("btnHome").isEnabled());
		app.drawer("Fingerprint Registration");
		assertEquals("Finger Print Scan", header());
		app.drawer("Home");
		assertEquals("Home", header());
		app.tap("btnStatement");
		assertEquals("Statement", header());
		app.tap("btnMore");
		assertEquals("Update Passbook", header());
		app.tap("btnHome");
		assertEquals("Home", header());
	}

	@Test
	public void logOutAsksThenCopiesTheDatabaseAndShowsLogin() throws Exception {
		app.login("0244000002", "ama12345");
		// The database copy could go to either of two places: the app's own external files
		// directory or the shared external storage root. Both are deleted first, so the checks
		// below see only what this log-out writes.
		File copy = new File(app.activity().getExternalFilesDir(null), "localdb/Bankmill.db");
		File shared = new File(Environment.getExternalStorageDirectory(), "localdb/Bankmill.db");
		copy.delete();
		shared.delete();
		app.tap("imgAccountLogout");
		// Cancel closes the confirmation and leaves the user on the account activity; only Confirm
		// logs out.
		app.tapText("Cancel");
		assertTrue(app.activity() instanceof MainAccountActivity);
		app.tap("imgAccountLogout");
		app.tapText("Confirm");
		// After Confirm the copy exists with content in the app's own directory, and nothing was
		// written to shared storage.
		assertTrue(copy.length() > 0);
		assertFalse(shared.exists());
		assertTrue(app.activity() instanceof MainActivity);
	}
}
