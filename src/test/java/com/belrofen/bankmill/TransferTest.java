/*
 * Robolectric tests of the transfer hub, driven through AppHarness against an in-process
 * BankServer. Before each test the setup starts the server, logs in as MOBILE and opens the hub.
 * Each test then types into views and taps them by id or visible text, and checks three things:
 * the latest toast, the texts on screen, and balances read straight from the server. pay() gives
 * every payment the same order of steps: enter the amount, generate an OTP, copy the OTP the
 * server just made, then submit.
 */
package com.belrofen.bankmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import bankserver.BankServer;

/** Personal role: the transfer hub, beneficiary picks, payments with OTP, the Ghana name check and add money. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	/**
	 * MOBILE is both the login and the number the server files OTPs under. DEBIT is the account
	 * whose balance the tile and Ghana-bank payments are expected to lower.
	 */
	static final String MOBILE = "0244000002", DEBIT = "1001000000000011";
	AppHarness app = new AppHarness();
	BankServer server;

	@Before
	public void openTransferHub() throws Exception {
		// The server is kept in a field so that tests can read balances and OTPs from it directly,
		// rather than through the app.
		server = AppHarness.startServer();
		app.launch();
		app.type("editMobile", MOBILE);
		app.type("editPassword", "ama12345");
		app.tap("btnLogin");
		app.tapText("Cancel");
		app.tap("fLinearTransfer");
	}

	/**
	 * Reads every adapter item through String.valueOf and keeps adapter order, so toString() gives
	 * the "[a, b, c]" form that the exact assertion in the first test compares.
	 */
	private List<String> entries(String spinner) {
		AdapterView<?> v = (AdapterView<?>) app.view(spinner);
		List<String> list = new ArrayList<>();
		for (int i = 0; i < v.getCount(); i++)
			list.add(String.valueOf(v.getItemAtPosition(i)));
		return list;
	}

	/**
	 * The OTP is fetched only after GenOtp is tapped. The server keeps just the last OTP per
	 * mobile, so reading it earlier would return a stale value or null.
	 */
	private void pay(String button, String amount) throws Exception {
		app.type("Amount", amount);
		app.tap("GenOtp");
		app.type("OTPNo", server.lastOtp(MOBILE));
		app.tap(button);
	}

	/**
	 * Only the most recent toast is visible here, so each toast check must come straight after the
	 * tap that raises it.
	 */
	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void hubListsBeneficiariesAndTileOpensPaySave() throws Exception {
		assertEquals("[Please Select Transfer Types., Self Bank Transfers, Other Bank Transfers]",
				entries("TransferTypes").toString());
		assertTrue(entries("BankBeneficiaries").containsAll(List.of("ECG PREPAID", "GHANA WATER", "DSTV")));
		assertTrue(entries("MyBeneficiaries").contains("HOME METER"));
		assertTrue(app.texts().containsAll(List.of("ECG PREPAID", "GHANA WATER")));
		// DSTV is in the beneficiary spinner but not among the tiles, so the tiles show only part
		// of that list.
		assertFalse(app.texts().contains("DSTV"));

		app.tap("submit");
		assertEquals("Please select at least one type.", toast());

		app.tapText("GHANA WATER");
		assertTrue(app.texts().containsAll(List.of("GWC", "BILL", "(Customer No:)", "Pay and Save")));
	}

	@Test
	public void payFromTileEndsInTransactionStatusAndDebits() throws Exception {
		double before = server.balance(DEBIT);
		app.tapText("ECG PREPAID");
		app.type("UniqueNumber", "0123456789");
		app.type("Amount", "50");
		app.tap("payOnly");
		// The meter number is checked before the OTP is asked for, so this payment fails without
		// ever generating one.
		assertEquals("Please Enter Meter No Number:", toast());
		app.type("DestIdNumber", "0412345678");
		app.type("DestAccountName", "Ama Mensah");
		app.tap("GenOtp");
		// The "x" prefix makes a correct OTP wrong, which exercises the OTP mismatch message.
		app.type("OTPNo", "x" + server.lastOtp(MOBILE));
		app.tap("payOnly");
		assertEquals("Please Generate and Type Correct OTP.", toast());

		// 4 is just under the 5.0 minimum and 2001 just over the 2000.0 maximum. Both are rejected
		// before any debit.
		pay("payOnly", "4");
		assertEquals("Amount can not be less than Min. Amount Allowed 5.0 for PAYMILL", toast());
		pay("payOnly", "2001");
		assertEquals("Amount can not be greater than Max. Amount Allowed 2000.0 for PAYMILL", toast());

		pay("payOnly", "50");
		List<String> texts = app.texts();
		assertEquals("Transaction Status", texts.get(0));
		// The actual text is passed as the failure message. The pattern requires the reference to
		// be BM followed by digits.
		assertTrue(texts.get(1), texts.get(1).matches("Transaction Successful\\. UTR No\\. BM\\d+"));
		// The 0.001 tolerance absorbs double rounding when the balance is compared after the
		// debit.
		assertEquals(before - 50, server.balance(DEBIT), 0.001);
	}

	@Test
	public void selfBankPayAndSaveAddsBeneficiaryThenPaysIt() throws Exception {
		app.pick("TransferTypes", "Self Bank Transfers");
		app.tap("submit");
		assertTrue(entries("SelfBankTransfer").containsAll(List.of("New", "KOFI SAVINGS")));
		app.tap("submit");
		app.type("payeeNickName", "YAW SAVINGS");
		app.type("payeeName", "Yaw Darko");
		app.type("DestIdNumber", "1001000000000041");
		// The re-entered account differs from DestIdNumber in two digits, which triggers the
		// mismatch toast.
		app.type("ReDestAccNumber", "1001000000000014");
		app.tap("payOnly");
		assertEquals("Enter Account No. and Re-Enter Account No. did not match.", toast());
		app.type("ReDestAccNumber", "1001000000000041");
		app.tap("payOnly");
		// With matching accounts but no amount typed, the amount check is next to fail.
		assertEquals("Please Enter Amount", toast());

		double before = server.balance("1001000000000041");
		pay("PayAndSave", "120");
		assertTrue(app.texts().contains("Transaction Status"));
		// PayAndSave credits the new beneficiary's account, so its balance rises while the payment
		// also saves YAW SAVINGS.
		assertEquals(before + 120, server.balance("1001000000000041"), 0.001);

		app.tapText("OK");
		app.pick("TransferTypes", "Self Bank Transfers");
		app.tap("submit");
		app.pick("SelfBankTransfer", "YAW SAVINGS");
		app.tap("submit");
		pay("payOnly", "30");
		assertTrue(app.texts().contains("Transaction Status"));
		// 120 from the first payment plus 30 from this one gives before + 150, which shows the
		// saved beneficiary pays the same account.
		assertEquals(before + 150, server.balance("1001000000000041"), 0.001);
	}

	@Test
	public void listsThatDidNotLoadTellTheUser() throws Exception {
		// The server is stopped before any list is loaded, so each of the three entry points
		// (other bank, self bank, add money) must report the failure itself.
		AppHarness.stopServer();
		app.pick("TransferTypes", "Other Bank Transfers");
		app.tap("submit");
		app.tap("submitPay");
		assertEquals("Check your connection and try again", toast());
		app.tap("back");
		app.pick("TransferTypes", "Self Bank Transfers");
		app.tap("submit");
		app.tap("submit");
		assertEquals("Check your connection and try again", toast());
		app.tap("back");
		app.tap("AddMoney");
		assertEquals("Server is Down.Please wait for some time.", toast());
	}

	@Test
	public void bankBeneficiaryPayAndSaveAddsAFavouriteWithItsInvoices() throws Exception {
		double before = server.balance(DEBIT);
		app.tapText("GHANA WATER");
		app.type("payeeNickName", "WATER HOME");
		app.type("UniqueNumber", "GW123456");
		// Paying and saving a bank beneficiary adds WATER HOME to MyBeneficiaries, which the
		// second half of the test then uses.
		pay("PayAndSave", "60");
		assertTrue(app.texts().contains("Transaction Status"));
		assertEquals(before - 60, server.balance(DEBIT), 0.001);

		app.tapText("OK");
		app.pick("MyBeneficiaries", "WATER HOME");
		app.tap("submit");
		assertEquals(View.VISIBLE, app.view("InvoiceNumber").getVisibility());
		assertTrue(entries("InvoiceNumber").contains("GWC-INV-1002"));
		pay("payOnly", "85.50");
		assertTrue(app.texts().contains("Transaction Status"));
		// 60 + 85.50 = 145.5 is taken in total from DEBIT across the two payments.
		assertEquals(before - 145.5, server.balance(DEBIT), 0.001);
	}

	/**
	 * Fills the Ghana-bank form up to the account number and leaves the name, remarks and payment
	 * to the caller.
	 */
	private void ghanaBanksScreen(String account) throws Exception {
		app.pick("TransferTypes", "Other Bank Transfers");
		app.tap("submit");
		assertTrue(entries("OtherBankTransfer").containsAll(List.of("New", "ABENA GCB")));
		app.tap("submitPay");
		app.pick("PaymentMethod", "GHANA BANKS");
		app.type("payeeNickName", "KOJO ECO");
		app.type("IFSCCode", "ECO0001");
		app.type("DestIdNumber", account);
	}

	@Test
	public void ghanaBanksChecksTheAccountNameThenTransfers() throws Exception {
		ghanaBanksScreen("3001000000000999");
		// For this method the account name field is shown and required, as the next toast
		// confirms.
		assertEquals(View.VISIBLE, app.view("DestAccountName").getVisibility());
		app.tap("payOnly");
		assertEquals("Please Enter Account Name ", toast());
		app.type("DestAccountName", "Kojo");
		app.type("Remarks", "fees");
		pay("payOnly", "200");
		// "fees" is 4 characters, below the 10 the description check needs.
		assertEquals("Description must be at least 10 characters.", toast());
		app.type("Remarks", "School fees for term");
		pay("payOnly", "200");
		// The name check finds no match for this account, so the payment stops at the lookup.
		assertEquals("Beneficiary account not found", toast());

		// Two backs return to the hub so that ghanaBanksScreen can start again from the transfer
		// types.
		app.tap("back");
		app.tap("back");
		double before = server.balance(DEBIT);
		ghanaBanksScreen("3001000000000202");
		app.type("DestAccountName", "Kojo");
		app.type("Remarks", "School fees for term");
		pay("payOnly", "200");
		assertTrue(app.texts().contains("Beneficiary Name: Kojo Antwi, Please Confirm ?"));
		// After a successful lookup the app asks for confirmation, and nothing is debited until OK
		// is tapped.
		assertEquals(before, server.balance(DEBIT), 0.001);
		app.tapText("OK");
		assertTrue(app.texts().containsAll(List.of("Transaction Status", "Transaction Successful.")));
		assertEquals(before - 200, server.balance(DEBIT), 0.001);
	}

	@Test
	public void addMoneyValidatesAndOpensTheReturnedUrl() throws Exception {
		app.tap("AddMoney");
		// The fund sources are the debit account followed by the two card types, in that order.
		assertEquals("[" + DEBIT + ", VISA CARD, MASTER CARD]", entries("FundSourceType").toString());
		app.pick("FundSourceType", "VISA CARD");
		app.type("CreditDebitCardNo", "4111111111111111");
		app.type("NameOnCard", "Ama Mensah");
		app.type("CVVNo", "123");
		app.type("txtAddMoneyAmount", "250");
		app.type("AddMoneyDescription", "Top up from visa");
		app.type("emailAddMoney", "ama@example");
		app.tap("submit");
		// The checks run in turn as each bad field is fixed: email first, then description, then
		// CVV, then expiry.
		assertEquals("Invalid Email Id.", toast());
		app.type("emailAddMoney", "ama@example.com");
		app.type("AddMoneyDescription", "Top up");
		app.tap("submit");
		assertEquals("Description must be at least 10 characters.", toast());
		app.type("AddMoneyDescription", "Top up from visa");
		app.type("CVVNo", "12");
		app.tap("submit");
		assertEquals("Invalid CVV", toast());

		app.type("CVVNo", "123");
		// Next year is picked so that the expiry date is always in the future, whatever day the
		// test runs.
		app.pick("yearsSelExpD", String.valueOf(java.time.Year.now().getValue() + 1));
		app.tap("submit");
		// On success the app opens the returned card-page URL with an ACTION_VIEW intent, rather
		// than completing the payment itself.
		Intent opened = shadowOf(app.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertTrue(opened.getDataString(), opened.getDataString().startsWith(server.baseUrl() + "pay/BM"));
	}
}
