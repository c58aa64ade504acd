/*
 * Stores the app's local data in one SQLite database of seven tables and converts rows to and from
 * the model objects. Callers get the shared helper from getInstance, which ties it to the
 * application context. The framework calls onCreate the first time the file is opened, to build
 * every table, and calls onUpgrade to drop and rebuild them when the schema version rises. Each
 * write runs inside a transaction that commits only when no exception was thrown. Each read copies
 * every cursor row into a fresh model and closes the cursor in a finally block. Failures are
 * logged and swallowed, so callers see an unchanged table, an empty list, null, zero or a
 * default-filled object.
 */
package com.belrofen.bankmill.dbhandler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belrofen.bankmill.model.AgentDetails;
import com.belrofen.bankmill.model.AgentTransactionModel;
import com.belrofen.bankmill.model.DownloadedMonth;
import com.belrofen.bankmill.model.LinkedCustomer;
import com.belrofen.bankmill.model.LoginModel;
import com.belrofen.bankmill.model.Passbook;
import com.belrofen.bankmill.model.UserAccountDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Every public method takes its connection from getWritableDatabase or getReadableDatabase, which
 * the helper opens once and then reuses. No method here closes that connection, so the open
 * database lasts as long as the shared instance.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Lazily created by getInstance. Every caller works through this one object, so the whole
     * process shares one cached SQLiteDatabase handle.
     */
    private static DatabaseHelper instance;

	/**
	 * Primary key name used by all seven tables. Queries that spell it ID still reach this column,
	 * because SQLite matches column names without regard to letter case.
	 */
	public static final String COL_ID = "Id";

    /**
     * Several constants below hold the same text. AGENT_ID, COL_AGENT_ID and COL_AGT_ID are all
     * AgentId, and CURRENT_DATE_TIME equals COL_DATE_TIME. Each such group names one column, and
     * the methods mix them freely.
     */
    public static final String AGENT_ID = "AgentId";
	public static final String AGENT_ACC_NO = "AgentAccountNo";
	/**
	 * Stored as INTEGER in both AgentDetails and LinkedCustomer and read back with getLong. The
	 * LinkedCustomer queries sort on it, which decides which row getLinkedCustomerByAccNos
	 * returns.
	 */
	public static final String CURRENT_DATE_TIME = "CurrentDateTime";
	/**
	 * A TEXT flag. This class stores and returns it unchanged and never tests its value.
	 */
	public static final String WITHDRAWAL_BY_AGENT_ALLOWED = "WithdrawalByAgentAllowed";
	/**
	 * The start and end dates are INTEGER columns, written from the model's getters and read back
	 * with getLong.
	 */
	public static final String AGENT_WITHDRAWAL_START_DATE = "AgentWithdrawalStartDate";
	public static final String AGENT_WITHDRAWAL_END_DATE = "AgentWithdrawalEndDate";
	/**
	 * These limit and used-amount columns are REAL, so getDouble returns them directly. No method
	 * in this class compares a used amount against its limit.
	 */
	public static final String AGENT_WITHDRAWAL_LIMIT = "AgentWithdrawalLimit";
	public static final String AGENT_DEPOSIT_LIMIT = "AgentDepositLimit";
	public static final String AGENT_WITHDRAWAL_LIMIT_USED = "AgentWithdrawalLimitUsed";
	public static final String AGENT_DEPOSIT_LIMIT_USED = "AgentDepositLimitUsed";
	public static final String SINGLE_TRANSACTION_LIMIT = "SingleTransactionLimit";
	/**
	 * Held apart from AgentAccountNo. Only the account-number lookup, getAgentDetailsByAccNo,
	 * filters AgentDetails, and it matches AgentAccountNo, not this column.
	 */
	public static final String AGENT_OLD_ACCOUNT_NO = "AgentOldAccountNo";
	public static final String OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT = "AgentOffLineCollWithdrawalLimit";
	public static final String OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT = "AgentOffLineCollDepositLimit";
	/**
	 * A TEXT flag that is saved and returned as given, like the withdrawal flag above.
	 */
	public static final String CAN_REGISTER_CUSTOMER_FINGERPRINTS = "CanRegisterCustomerFingerPrint";

	/**
	 * These four LoginDetails columns use upper-case names, unlike the AgentDetails columns. All
	 * are TEXT and pass through this class unchanged.
	 */
	public static final String CUSTOMER_TRANSFER_TXN_ALLOWED = "CUSTOMER_TRANSFER_TXN_ALLOWED";
	public static final String LAST_LOGIN_DATE_TIME = "LAST_LOGIN_DATE_TIME";
	public static final String MOBILE_APP_OFF_LINE_TXN_ALLOWED = "MOBILE_APP_OFF_LINE_TXN_ALLOWED";
	public static final String MOBILE_APP_SEND_SMS_FROM_AGENT_MOBILE_DIRECTLY = "MOBILE_APP_SEND_SMS_FROM_AGENT_MOBILE_DIRECTLY";

	/**
	 * Columns of TransactionDetails. TransactionMode is matched by most lookups and by every
	 * delete on that table, sometimes through parameters whose names suggest an account number.
	 */
	public static final String COL_TRANS_MODE = "TransactionMode";
	public static final String COL_AGENT_ID = "AgentId";
	/**
	 * DuplicateTrans is TEXT. CreationDateTime is declared INTEGER but is read back with
	 * getString, which yields its decimal text.
	 */
	public static final String COL_DUPLICATE_TRANS = "DuplicateTrans";
	public static final String COL_CREATION_DATE = "CreationDateTime";
	public static final String COL_TRANSACTION_DESC = "TransactionDesc";
	public static final String COL_TYPE = "Type";

	/**
	 * Columns of LinkedCustomer. The table's SQL also reuses CURRENT_DATE_TIME, COL_AGT_ACC_NO and
	 * COL_AGT_ID from other groups.
	 */
	public static final String COL_CUS_ACC_NO = "CustomerAccountNo";
	public static final String COL_CUS_CRT_BAL = "CustomerCurrentBalance";
	public static final String COL_DATE_TIME = "CurrentDateTime";
	/**
	 * An INTEGER column, read with getInt and written straight from the model.
	 */
	public static final String COL_STILL_PERIOD = "StillPeriod";
	/**
	 * Differs from AgentAccountNo only in letter case. It names the agent-account column of
	 * TransactionDetails, while AgentDetails and LinkedCustomer use the AgentAccountNo spelling.
	 */
	public static final String COL_AGENTACCOUNTNO = "AgentAccountNO";
	public static final String COL_CUSTOMER_TRANSACTION_LIMIT = "CustomerTransactionLimit";
	/**
	 * Holds the same text as COL_AGENT_TRANSACTION_LIMIT, so both name one column. The methods
	 * below always go through COL_AGENT_TRANSACTION_LIMIT.
	 */
	public static final String COL_AGENT_TRANSACTION_LIMIT_FOR_LINKED_CUSTOMER = "AgentTransactionLimit";

	public static final String COL_AGT_ID = "AgentId";
	public static final String COL_AGT_ACC_NO = "AgentAccountNo";
	public static final String COL_AGT_MOB_NO = "AgentMobileNo";
	public static final String COL_AGT_CRT_BAL = "AgentCurrentBalance";
	public static final String COL_PROD_NAME = "ProductName";
	public static final String COL_AGENT_ACTUAL_BALANCE = "AgentActualBalance";
	public static final String COL_PRODUCT_WITHDRAWAL_ALLOWED = "ProductWithdrawalAllowed";
	/**
	 * Both old-account columns are TEXT in LinkedCustomer. getLinkedCustomerByAccNos filters on
	 * OldAccountNO; OldAccountNoActual is only stored and returned.
	 */
	public static final String COL_OLD_ACCOUNTNO_ACTUAL = "OldAccountNoActual";
	public static final String COL_OLD_ACCOUNT_NO = "OldAccountNO";
	public static final String COL_AGENT_TRANSACTION_LIMIT = "AgentTransactionLimit";

	/**
	 * VERSION_NO is a LoginDetails column, and COL_NAME belongs to AccountDetails.
	 */
	public static final String VERSION_NO = "VERSION_NO";
	public static final String COL_NAME = "NAME";
	/**
	 * The table that holds these columns is created and addressed as DownlaodedMonth, with that
	 * spelling. Every reference must use it exactly, or SQLite reports a missing table.
	 */
	public static final String COL_DOWNLAODED_MONTH = "DownloadedMonth";
	public static final String COL_DOWNLOADED_YEAR = "DownloadedYear";
	/**
	 * The month and year are TEXT, but the account number is INTEGER. Bound account text is
	 * therefore converted to a number before comparing, and getString returns its decimal digits.
	 */
	public static final String COL_DOWNLOADED_ACCOUNTNO = "DownloadedAccountNo";

	/**
	 * Columns of Passbook. TransDate is INTEGER here, so range filters on it compare numbers.
	 * Amount and ClosingBalance are TEXT and come back as strings.
	 */
	public static final String COL_ACCOUNTNO_P = "AccountNO";
	public static final String COL_DATE_P = "TransDate";
	public static final String COL_TRANSACTION_DESC_P = "TransactionDesc";
	public static final String COL_TYPE_P = "Type";
	public static final String COL_AMOUNT_P = "Amount";
	public static final String COL_CLOSING_BAL_P = "ClosingBalance";

	/**
	 * AccountNO and ACCOUNTNO differ only in case, as do Amount and AMOUNT. In SQL they reach the
	 * same AccountDetails columns. Writes and the account-number lookup use the mixed-case names,
	 * while cursor reads use the spelling the table was created with.
	 */
	public static final String COL_ACCOUNTNO = "AccountNO";
	public static final String COL_ACCOUNTNO_DETAILS = "ACCOUNTNO";
	public static final String COL_AMOUNT_DETAILS = "AMOUNT";
	public static final String COL_AMOUNT = "Amount";

	/**
	 * COL_MOBILE_NO and COL_MOBILENO are the same text. LoginDetails declares the column TEXT,
	 * while AccountDetails declares it INTEGER.
	 */
	public static final String COL_PASSWORD = "USERPASSWORD";
	public static final String COL_MOBILE_NO = "MOBILENO";
	public static final String COL_MOBILENO = "MOBILENO";
	/**
	 * PIN is an INTEGER column, written from the model and read with getInt.
	 */
	public static final String COL_PIN = "PIN";
	public static final String COL_BANK_NAME = "BANKNAME";
	public static final String COL_DATE = "TransDate";

	public static final String COL_CUS_NAME = "CustomerName";

	/**
	 * The three delivery-channel columns are TEXT in AccountDetails. getAllUserAccountDetails
	 * parses the balances with Double.parseDouble, while getUserAccountDetailsByAccountNo reads
	 * them with getDouble.
	 */
	public static final String DEL_CHA_LIMIT_BAL = "DELIVERY_CHANNEL_LIMIT_BAL";
	public static final String DEL_CHA_LIMIT_BAL_LEFT = "DEL_CHA_LIMIT_BAL_LEFT";
	public static final String DEL_CHA_LAST_TXN_DATE = "DEL_CHA_LAST_TXN_DATE";

	//Returns the only instance of this class
	public static synchronized DatabaseHelper getInstance(Context context) {
		
		// Calling the application context preventing context leaking of
		// activities
		if (instance == null) {
			// getInstance is synchronized, so two threads calling it for the first time cannot
			// both see null and build two helpers.
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;

	}

	private DatabaseHelper(Context context) {
		// Opens or creates Bankmill.db with the default cursor factory at schema version 1.
		// onCreate runs only when the file does not exist. Raising this number makes existing
		// installs go through onUpgrade.
		super(context, "Bankmill.db", null, 1);

	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		// Adds nothing to the framework default. Per-connection settings that must apply before
		// onCreate or onUpgrade would belong in this hook.
		super.onConfigure(db);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every version change takes the same path: drop every table, then rebuild an empty
		// schema. Saved logins, passbook rows, linked customers and stored transactions are all
		// lost.
		if (oldVersion != newVersion) {
			db.execSQL("DROP TABLE IF EXISTS AgentDetails");
			db.execSQL("DROP TABLE IF EXISTS TransactionDetails");
			// This name must match the spelling used in onCreate. A different spelling would leave
			// the old table in place, and the CREATE TABLE that follows would then fail.
			db.execSQL("DROP TABLE IF EXISTS DownlaodedMonth");
			db.execSQL("DROP TABLE IF EXISTS LinkedCustomer");
			db.execSQL("DROP TABLE IF EXISTS LoginDetails");
			db.execSQL("DROP TABLE IF EXISTS Passbook");
			db.execSQL("DROP TABLE IF EXISTS AccountDetails");
		
		// Runs after all the drops because the CREATE TABLE statements lack IF NOT EXISTS. Running
		// them against a table that still exists raises an error.
		onCreate(db);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// AgentDetails has one row per stored agent profile. AUTOINCREMENT keeps ids from being
		// reused after deletes. AgentId has no UNIQUE constraint, so repeated inserts for one
		// agent produce several rows.
		String CREATE_AGENTDETAILS_TABLE = "CREATE TABLE " +"AgentDetails"+ "(" + COL_ID
				+ " " + "INTEGER PRIMARY KEY AUTOINCREMENT ,"+ AGENT_ID
				+ " " + "INTEGER ," + AGENT_ACC_NO + " " + "TEXT,"
				+ CURRENT_DATE_TIME + " " + "INTEGER," + WITHDRAWAL_BY_AGENT_ALLOWED + " " + "TEXT," + AGENT_WITHDRAWAL_START_DATE + " " + "INTEGER," + AGENT_WITHDRAWAL_END_DATE + " " + "INTEGER," + AGENT_WITHDRAWAL_LIMIT + " " + "REAL,"
				+ AGENT_DEPOSIT_LIMIT + " " + "REAL," + AGENT_WITHDRAWAL_LIMIT_USED + " " + "REAL," + AGENT_DEPOSIT_LIMIT_USED + " " + "REAL," + SINGLE_TRANSACTION_LIMIT + " " + "REAL,"
				+ AGENT_OLD_ACCOUNT_NO + " " + "TEXT," + COL_AGENT_TRANSACTION_LIMIT + " " + "REAL," + OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT + " " + "REAL," + OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT + " " + "REAL,"
				+ CAN_REGISTER_CUSTOMER_FINGERPRINTS + " " + "TEXT"+")";

		db.execSQL(CREATE_AGENTDETAILS_TABLE);

		// TransDate has TEXT affinity in this table. A long written by insertAgentTxnDetails is
		// stored as its decimal text, and comparisons with it are made as text, which orders digit
		// strings of equal length the same as their numbers. Amount is REAL, so bound text such as
		// "150" is compared as 150.0.
		String CREATE_TRANSACTIONDETAILS_TABLE = "CREATE TABLE " +"TransactionDetails"+ "(" + COL_ID
				+ " " + "INTEGER PRIMARY KEY AUTOINCREMENT ,"+COL_DATE
				+ " " + "TEXT," + COL_TRANSACTION_DESC + " " + "TEXT,"
				+ COL_TYPE + " " + "TEXT," + COL_AMOUNT_P + " " + "REAL," + COL_ACCOUNTNO + " " + "TEXT," + COL_AGENTACCOUNTNO + " " + "TEXT,"+ COL_TRANS_MODE
				+ " " + "TEXT," + COL_AGENT_ID + " " + "INTEGER," + COL_DUPLICATE_TRANS + " " + "TEXT," + COL_CREATION_DATE + " " + "INTEGER"+")";

		db.execSQL(CREATE_TRANSACTIONDETAILS_TABLE);

		// No UNIQUE constraint covers month, year and account. Calling insertDownLoadedMonth twice
		// with the same values stores two rows.
		String CREATE_DOWNLAODEDMONTH_TABLE = "CREATE TABLE " +"DownlaodedMonth"+ "(" + COL_ID
				+ " " + "INTEGER PRIMARY KEY AUTOINCREMENT ,"+ COL_DOWNLAODED_MONTH
				+ " " + "TEXT," + COL_DOWNLOADED_YEAR + " " + "TEXT ," + COL_DOWNLOADED_ACCOUNTNO + " " + "INTEGER"+")";

		db.execSQL(CREATE_DOWNLAODEDMONTH_TABLE);

		// No constraint ties an agent account to a customer account. Duplicate pairs can exist,
		// and updateLinkedCustomer then rewrites all of them.
		String CREATE_LINKEDCUSTOMER_TABLE = "CREATE TABLE " +"LinkedCustomer"+ "(" + COL_ID
				+ " " + "INTEGER PRIMARY KEY AUTOINCREMENT ,"+ COL_CUS_ACC_NO
				+ " " + "TEXT ," + COL_CUS_CRT_BAL + " " + "REAL," + CURRENT_DATE_TIME + " " + "INTEGER," + COL_STILL_PERIOD + " " + "INTEGER," + COL_AGT_ACC_NO + " " + "TEXT,"
				+ COL_AGT_MOB_NO + " " + "TEXT," + COL_AGT_CRT_BAL + " " + "REAL," + COL_AGT_ID + " " + "INTEGER," + COL_CUS_NAME + " " + "TEXT," + COL_PROD_NAME + " " + "TEXT,"
				+ COL_AGENT_ACTUAL_BALANCE + " " + "REAL," + COL_PRODUCT_WITHDRAWAL_ALLOWED + " " + "TEXT," + COL_OLD_ACCOUNTNO_ACTUAL + " " + "TEXT," + COL_OLD_ACCOUNT_NO + " " + "TEXT,"
				+ COL_AGENT_TRANSACTION_LIMIT + " " + "REAL," + COL_CUSTOMER_TRANSACTION_LIMIT + " " + "REAL"+")";

		db.execSQL(CREATE_LINKEDCUSTOMER_TABLE);

		// MOBILENO has no UNIQUE constraint here. saveAllLoginDetails keeps one row per number by
		// trying an update before inserting.
		String CREATE_LOGINDETAILS_TABLE = "CREATE TABLE " +"LoginDetails"+ "(" + COL_ID
				+ " " + "INTEGER PRIMARY KEY AUTOINCREMENT ,"+ COL_MOBILE_NO
				+ " " + "TEXT," + COL_PASSWORD + " " + "TEXT ," + COL_BANK_NAME + " " + "TEXT,"+ COL_PIN
				+ " " + "INTEGER," + VERSION_NO + " " + "TEXT," + MOBILE_APP_OFF_LINE_TXN_ALLOWED + " " + "TEXT,"+ MOBILE_APP_SEND_SMS_FROM_AGENT_MOBILE_DIRECTLY
				+ " " + "TEXT," + LAST_LOGIN_DATE_TIME + " " + "TEXT," + CUSTOMER_TRANSFER_TXN_ALLOWED + " " + "TEXT"+")";

		db.execSQL(CREATE_LOGINDETAILS_TABLE);

		// TransDate is INTEGER here, so the numeric range filters in getPassbookData and
		// deletePassbook compare numbers, not text.
		String CREATE_PASSBOOK_TABLE = "CREATE TABLE " +"Passbook"+ "(" + COL_ID
		+ " " + "INTEGER PRIMARY KEY AUTOINCREMENT ,"+ COL_DATE_P
		+ " " + "INTEGER," + COL_TRANSACTION_DESC_P + " " + "TEXT ," + COL_TYPE_P + " " + "TEXT,"+ COL_AMOUNT_P
		+ " " + "TEXT," + COL_ACCOUNTNO_P + " " + "TEXT," +COL_CLOSING_BAL_P + " " + "TEXT"+")";

		db.execSQL(CREATE_PASSBOOK_TABLE);

		// MOBILENO is INTEGER in this table, so a number saved with leading zeros loses them.
		// AMOUNT and the delivery-channel fields are TEXT.
		String CREATE_ACCOUNTDETAILS_TABLE = "CREATE TABLE " +"AccountDetails"+ "(" + COL_ID
				+ " " + "INTEGER PRIMARY KEY AUTOINCREMENT ,"+ COL_MOBILENO
				+ " " + "INTEGER ," + COL_ACCOUNTNO_DETAILS + " " + "TEXT," + COL_AMOUNT_DETAILS + " " + "TEXT," + COL_NAME + " " + "TEXT,"+ DEL_CHA_LIMIT_BAL
				+ " " + "TEXT," + DEL_CHA_LIMIT_BAL_LEFT + " " + "TEXT," + DEL_CHA_LAST_TXN_DATE + " " + "TEXT"+")";

		db.execSQL(CREATE_ACCOUNTDETAILS_TABLE);

	}
	//Start of all LoginDetails methods
	public void saveAllLoginDetails(LoginModel loginModel) {
		// Writes the nine login columns for the model's mobile number. The update and the insert
		// that may follow it run as one transaction.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();

		try {

			ContentValues values = new ContentValues();
			// The mobile number is both a stored value and the key of the update below. A null
			// number would never match a row in the update, so a fresh row would be inserted.
			values.put(COL_MOBILE_NO, loginModel.getColMobileNo());
			values.put(COL_PASSWORD, loginModel.getColPassword());
			values.put(COL_BANK_NAME, loginModel.getColBankName());
			values.put(COL_PIN, loginModel.getColPin());
			values.put(VERSION_NO, loginModel.getColVersionNo());
			values.put(CUSTOMER_TRANSFER_TXN_ALLOWED, loginModel.getCustomerTransferTxnAllowed());
			values.put(MOBILE_APP_OFF_LINE_TXN_ALLOWED, loginModel.getOffLineTxnAllowed());
			values.put(MOBILE_APP_SEND_SMS_FROM_AGENT_MOBILE_DIRECTLY, loginModel.getSendSMSFromAgentMobileDirectly());
			values.put(LAST_LOGIN_DATE_TIME, loginModel.getLastLoginDatetime());

			// A saved user's row is brought up to date; a new user gets a row. Notice how we haven't
			// specified the primary key. SQLite auto increments the primary key column.
			if (db.update("LoginDetails", values, COL_MOBILE_NO + "= ?", new String[]{loginModel.getColMobileNo()}) == 0)
				db.insert("LoginDetails", null, values);
			// Marks the work for commit. endTransaction in the finally block commits only if this
			// line was reached; after an exception it rolls back.
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.d("BANKMILLMOBILE", "Error while trying to add post to database");
		}
		finally {
			db.endTransaction();
		}
	}
	/**
	 * Changes only the password column of rows holding this mobile number. When no row matches,
	 * zero rows change and nothing is inserted, unlike saveAllLoginDetails.
	 */
	public void updateLoginDetails(String colMobileNo, String colPassword) {
		// Create and/or open a database that will be used for reading and writing.
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {

			ContentValues values = new ContentValues();
			values.put(COL_PASSWORD, colPassword);

			// Every row with this number gets the new password. The affected-row count is not
			// returned, so a caller cannot tell whether the number existed.
			db.update("LoginDetails", values, COL_MOBILE_NO + "= ?", new String[]{colMobileNo});
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.d("BANKMILLMOBILE", "Error while trying to add post to database");
		}
		finally {
			db.endTransaction();
		}
	}
	/**
	 * Returns the login row whose mobile number and stored password both equal the arguments, or
	 * null when none does. The match is exact text equality in SQL, so the password must be passed
	 * in the same form saveAllLoginDetails stored it.
	 */
	public LoginModel getLoginDetails(String colMobileNo, String colPassword) {
		LoginModel loginModel = null;

		String LOGIN_SELECT_QUERY = String.format("SELECT * FROM %s WHERE  %s = ? AND %s = ? ",
				"LoginDetails", COL_MOBILE_NO, COL_PASSWORD);
		// Prints the query template only. It contains ? placeholders, not the number or password
		// bound below.
		System.out.println("LOGIN_SELECT_QUERY:" + LOGIN_SELECT_QUERY);

		// "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except under low
		// disk space scenarios)
		SQLiteDatabase db = getReadableDatabase();
		// String.valueOf on a null String yields the text "null", so a null argument is bound as
		// that word rather than as SQL NULL.
		Cursor cursor = db.rawQuery(LOGIN_SELECT_QUERY, new String[]{String.valueOf(colMobileNo), String.valueOf(colPassword)});
		try {
			// If duplicate rows match, each pass builds a fresh model, so the last row SQLite
			// returns wins. There is no ORDER BY, so which row comes last is not fixed.
			if (cursor.moveToFirst()) {
				do {
					loginModel = new LoginModel();
					loginModel.setColMobileNo(cursor.getString(cursor.getColumnIndex(COL_MOBILE_NO)));
					loginModel.setColPassword(cursor.getString(cursor.getColumnIndex(COL_PASSWORD)));
					loginModel.setColBankName(cursor.getString(cursor.getColumnIndex(COL_BANK_NAME)));
					loginModel.setColPin(cursor.getInt(cursor.getColumnIndex(COL_PIN)));
					loginModel.setColVersionNo(cursor.getString(cursor.getColumnIndex(VERSION_NO)));
					loginModel.setCustomerTxnAllowed(cursor.getString(cursor.getColumnIndex(CUSTOMER_TRANSFER_TXN_ALLOWED)));
					loginModel.setLastLoginDatetime(cursor.getString(cursor.getColumnIndex(LAST_LOGIN_DATE_TIME)));
					loginModel.setOffLineTxnAllowed(cursor.getString(cursor.getColumnIndex(MOBILE_APP_OFF_LINE_TXN_ALLOWED)));
					loginModel.setSendSMSFromAgentMobileDirectly(cursor.getString(cursor.getColumnIndex(MOBILE_APP_SEND_SMS_FROM_AGENT_MOBILE_DIRECTLY)));
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get posts from database");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return loginModel;

	}
	/**
	 * Looks a user up by mobile number alone. It returns the stored row, including its password
	 * and flags, or null when the number was never saved.
	 */
	public LoginModel validateUser(String colMobileNo) {
		LoginModel loginModel = null;

		// Same column mapping as getLoginDetails without the password filter. A caller can
		// therefore compare the stored password itself or just test for null.
		String LOGIN_SELECT_QUERY = String.format("SELECT * FROM %s WHERE  %s = ? ",
				"LoginDetails", COL_MOBILE_NO);

		// "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except under low
		// disk space scenarios)
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(LOGIN_SELECT_QUERY, new String[]{String.valueOf(colMobileNo)});
		try {
			if (cursor.moveToFirst()) {
				do {
					loginModel = new LoginModel();
					loginModel.setColMobileNo(cursor.getString(cursor.getColumnIndex(COL_MOBILE_NO)));
					loginModel.setColPassword(cursor.getString(cursor.getColumnIndex(COL_PASSWORD)));
					loginModel.setColBankName(cursor.getString(cursor.getColumnIndex(COL_BANK_NAME)));
					loginModel.setColPin(cursor.getInt(cursor.getColumnIndex(COL_PIN)));
					loginModel.setColVersionNo(cursor.getString(cursor.getColumnIndex(VERSION_NO)));
					loginModel.setCustomerTxnAllowed(cursor.getString(cursor.getColumnIndex(CUSTOMER_TRANSFER_TXN_ALLOWED)));
					loginModel.setLastLoginDatetime(cursor.getString(cursor.getColumnIndex(LAST_LOGIN_DATE_TIME)));
					loginModel.setOffLineTxnAllowed(cursor.getString(cursor.getColumnIndex(MOBILE_APP_OFF_LINE_TXN_ALLOWED)));
					loginModel.setSendSMSFromAgentMobileDirectly(cursor.getString(cursor.getColumnIndex(MOBILE_APP_SEND_SMS_FROM_AGENT_MOBILE_DIRECTLY)));
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get posts from database");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return loginModel;

	}
   //End of all LoginDetails methods

   //Start of all UserAccountDetails methods
	public void insertUserAccountDetails(UserAccountDetails userAccountDetails) {
		// Adds a new AccountDetails row on every call. No existing row with the same account
		// number is checked for, so repeated calls store duplicates that getAllUserAccountDetails
		// lists separately.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();

		try {

			ContentValues values = new ContentValues();
			// AccountNO and Amount differ from the declared ACCOUNTNO and AMOUNT only in case.
			// SQLite resolves column names case-insensitively, so the values land in those
			// columns.
			values.put(COL_ACCOUNTNO, userAccountDetails.getColAccountNo());
			values.put(COL_AMOUNT, userAccountDetails.getColAmount());
			values.put(COL_NAME, userAccountDetails.getName());
			values.put(COL_MOBILENO, userAccountDetails.getColMobileNo());
			values.put(DEL_CHA_LIMIT_BAL, userAccountDetails.getDelChannelLimitBal());
			values.put(DEL_CHA_LIMIT_BAL_LEFT, userAccountDetails.getDelChannelLimitBalanceLeft());
			values.put(DEL_CHA_LAST_TXN_DATE, userAccountDetails.getDelChannelLastTxnDate());
			// Notice how we haven't specified the primary key. SQLite auto increments the primary key column.
			db.insertOrThrow("AccountDetails", null, values);
			// insertOrThrow raises an exception on failure instead of returning -1. That exception
			// skips this line, so the catch logs it and endTransaction rolls back.
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.d("BANKMILLMOBILE", "Error while trying to add post to database");
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Lists every account saved under one mobile number. MOBILENO has INTEGER affinity, so bound
	 * text such as "12345" is converted to the number 12345 before comparing and still matches.
	 */
	public ArrayList<UserAccountDetails> getAllUserAccountDetails(String mobileNo) {
		ArrayList<UserAccountDetails> userAccountDetailsList = new ArrayList<>();
		UserAccountDetails accountDetails;

		String ACCOUNT_DETAILS_SELECT_QUERY = String.format("SELECT * FROM %s WHERE  %s = ? ",
				"AccountDetails", COL_MOBILENO);

		// "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except under low
		// disk space scenarios)
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(ACCOUNT_DETAILS_SELECT_QUERY, new String[]{String.valueOf(mobileNo)});
		try {
			if (cursor.moveToFirst()) {
				do {
					accountDetails = new UserAccountDetails();
					accountDetails.setColAccountNo(cursor.getString(cursor.getColumnIndex(COL_ACCOUNTNO_DETAILS)));
					// getLong followed by String.valueOf turns the stored integer back into
					// digits, so "012345" saved earlier comes back as "12345".
					accountDetails.setColMobileNo(String.valueOf(cursor.getLong(cursor.getColumnIndex(COL_MOBILENO))));
					// The amount and both limit balances are parsed from text. A null stored value
					// makes Double.parseDouble throw; the catch ends the loop, and the returned
					// list holds only the rows read before that one.
					accountDetails.setColAmount(Double.parseDouble(cursor.getString(cursor.getColumnIndex(COL_AMOUNT_DETAILS))));
					accountDetails.setName(cursor.getString(cursor.getColumnIndex(COL_NAME)));
					accountDetails.setDelChannelLimitBal(Double.parseDouble(cursor.getString(cursor.getColumnIndex(DEL_CHA_LIMIT_BAL))));
					accountDetails.setDelChannelLimitBalanceLeft(Double.parseDouble(cursor.getString(cursor.getColumnIndex(DEL_CHA_LIMIT_BAL_LEFT))));
					accountDetails.setDelChannelLastTxnDate(cursor.getString(cursor.getColumnIndex(DEL_CHA_LAST_TXN_DATE)));

					// One element is added per row, in the order SQLite returns them. No ORDER BY
					// is given.
					userAccountDetailsList.add(accountDetails);

				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get account details from database");
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return userAccountDetailsList;

	}
	/**
	 * Does not return null. When no row matches, the fields keep their defaults. When several rows
	 * share the account number, each pass overwrites the same object, so the fields come from the
	 * last row read.
	 */
	public UserAccountDetails getUserAccountDetailsByAccountNo(String accountNo) {
		UserAccountDetails accountDetails = new UserAccountDetails();

		String ACCOUNT_DETAILS_SELECT_QUERY = String.format("SELECT * FROM %s WHERE  %s = ? ",
				"AccountDetails", COL_ACCOUNTNO);

		// "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except under low
		// disk space scenarios)
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(ACCOUNT_DETAILS_SELECT_QUERY, new String[]{String.valueOf(accountNo)});
		try {
			// The filter uses COL_ACCOUNTNO while the reads use COL_ACCOUNTNO_DETAILS. Both reach
			// the same column because SQL names ignore case.
			if (cursor.moveToFirst()) {
				do {
					accountDetails.setColAccountNo(cursor.getString(cursor.getColumnIndex(COL_ACCOUNTNO_DETAILS)));
					// getString on the INTEGER mobile column gives the stored number's decimal
					// text, without the leading zeros it may once have had.
					accountDetails.setColMobileNo(cursor.getString(cursor.getColumnIndex(COL_MOBILENO)));
					// getDouble lets SQLite convert the stored text, so a null value reads as 0
					// rather than throwing as it does in getAllUserAccountDetails.
					accountDetails.setColAmount(cursor.getDouble(cursor.getColumnIndex(COL_AMOUNT_DETAILS)));
					accountDetails.setName(cursor.getString(cursor.getColumnIndex(COL_NAME)));
					accountDetails.setDelChannelLimitBal(cursor.getDouble(cursor.getColumnIndex(DEL_CHA_LIMIT_BAL)));
					accountDetails.setDelChannelLimitBalanceLeft(cursor.getDouble(cursor.getColumnIndex(DEL_CHA_LIMIT_BAL_LEFT)));
					accountDetails.setDelChannelLastTxnDate(cursor.getString(cursor.getColumnIndex(DEL_CHA_LAST_TXN_DATE)));
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get account details from database");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return accountDetails;

	}

	/**
	 * Rewrites all seven columns of every AccountDetails row that has the model's account number.
	 * When none exists, nothing is written and no row is added.
	 */
	public void updateUserAccountBalances(UserAccountDetails accountDetails) {
		// Create and/or open a database that will be used for reading and writing.
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {

			ContentValues values = new ContentValues();
			values.put(COL_ACCOUNTNO, accountDetails.getColAccountNo());
			values.put(COL_MOBILENO, accountDetails.getColMobileNo());
			values.put(COL_AMOUNT, accountDetails.getColAmount());
			values.put(COL_NAME, accountDetails.getName());
			values.put(DEL_CHA_LIMIT_BAL, accountDetails.getDelChannelLimitBal());
			values.put(DEL_CHA_LIMIT_BAL_LEFT, accountDetails.getDelChannelLimitBalanceLeft());
			values.put(DEL_CHA_LAST_TXN_DATE, accountDetails.getDelChannelLastTxnDate());

			// The WHERE clause uses the model's current account number, so the account number
			// itself cannot be changed through this method. A changed value simply matches no row.
			db.update("AccountDetails", values, COL_ACCOUNTNO + "= ?", new String[]{accountDetails.getColAccountNo()});
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.d("BANKMILLMOBILE", "Error while trying to add post to database");
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Removes every account row saved under this mobile number. The bound text is converted to a
	 * number by the column's INTEGER affinity.
	 */
	public void deleteUserAccountDetailsByMobileNO(String mobileNo) {
		// Create and/or open the database for writing
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {
			db.delete("AccountDetails", COL_MOBILENO + "= ?", new String[]{mobileNo});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to delete deleteUserAccountDetailsByMobileNO");
		} finally {
			db.endTransaction();
		}
	}
	//End of all UserAccountDetails methods

	//Start of all AgentDetails methods
	public void insertAgentDetails(AgentDetails agentDetails) {
		// Adds a row on every call; an agent that is already stored gets a second row.
		// getAgentDetailByAgentId with LIMIT 1 then returns only one of them.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();

		try {

			ContentValues values = new ContentValues();
			values.put(AGENT_ID, agentDetails.getAgentId());
			values.put(AGENT_ACC_NO, agentDetails.getAgentAccountNo());
			values.put(CURRENT_DATE_TIME, agentDetails.getCurrentDateTime());
			values.put(WITHDRAWAL_BY_AGENT_ALLOWED, agentDetails.getWithdrawalByAgentAllowed());
			values.put(AGENT_WITHDRAWAL_START_DATE, agentDetails.getAgentWithdrawalStartDate());
			values.put(AGENT_WITHDRAWAL_END_DATE, agentDetails.getAgentWithdrawalEndDate());
			values.put(AGENT_WITHDRAWAL_LIMIT, agentDetails.getAgentWithdrawalLimit());
			values.put(AGENT_DEPOSIT_LIMIT, agentDetails.getAgentDepositLimit());
			values.put(AGENT_WITHDRAWAL_LIMIT_USED, agentDetails.getAgentWithdrawalLimitUsed());
			values.put(AGENT_DEPOSIT_LIMIT_USED, agentDetails.getAgentDepositLimitUsed());
			values.put(SINGLE_TRANSACTION_LIMIT, agentDetails.getSingleTransactionLimit());
			values.put(AGENT_OLD_ACCOUNT_NO, agentDetails.getAgentOldAccountNO());
			values.put(COL_AGENT_TRANSACTION_LIMIT, agentDetails.getAgentTransactionLimit());
			values.put(OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT, agentDetails.getAgentOffLineCollWithdrawalLimit());
			values.put(OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT, agentDetails.getAgentOffLineCollDepositLimit());
			values.put(CAN_REGISTER_CUSTOMER_FINGERPRINTS, agentDetails.getCanRegisterCustomerFingerPrint());

			// Notice how we haven't specified the primary key. SQLite auto increments the primary key column.
			db.insert("AgentDetails", null, values);
			// db.insert reports failure by returning -1 rather than throwing, so a failed insert
			// still reaches this line and the empty transaction commits.
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.d("BANKMILLMOBILE", "Error while trying to add post to database");
		}
		finally {
			db.endTransaction();
		}
	}
	/**
	 * Overwrites all sixteen data columns of every AgentDetails row with the model's AgentId. When
	 * no row has that id, nothing changes and nothing is inserted.
	 */
	public void updateAgentDetails(AgentDetails agentDetails) {
		// Create and/or open a database that will be used for reading and writing.
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {

			ContentValues values = new ContentValues();
			values.put(AGENT_ID, agentDetails.getAgentId());
			values.put(AGENT_ACC_NO, agentDetails.getAgentAccountNo());
			values.put(CURRENT_DATE_TIME, agentDetails.getCurrentDateTime());
			values.put(WITHDRAWAL_BY_AGENT_ALLOWED, agentDetails.getWithdrawalByAgentAllowed());
			values.put(AGENT_WITHDRAWAL_START_DATE, agentDetails.getAgentWithdrawalStartDate());
			values.put(AGENT_WITHDRAWAL_END_DATE, agentDetails.getAgentWithdrawalEndDate());
			values.put(AGENT_WITHDRAWAL_LIMIT, agentDetails.getAgentWithdrawalLimit());
			values.put(AGENT_DEPOSIT_LIMIT, agentDetails.getAgentDepositLimit());
			values.put(AGENT_WITHDRAWAL_LIMIT_USED, agentDetails.getAgentWithdrawalLimitUsed());
			values.put(AGENT_DEPOSIT_LIMIT_USED, agentDetails.getAgentDepositLimitUsed());
			values.put(SINGLE_TRANSACTION_LIMIT, agentDetails.getSingleTransactionLimit());
			values.put(AGENT_OLD_ACCOUNT_NO, agentDetails.getAgentOldAccountNO());
			values.put(COL_AGENT_TRANSACTION_LIMIT, agentDetails.getAgentTransactionLimit());
			values.put(OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT, agentDetails.getAgentOffLineCollWithdrawalLimit());
			values.put(OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT, agentDetails.getAgentOffLineCollDepositLimit());
			values.put(CAN_REGISTER_CUSTOMER_FINGERPRINTS, agentDetails.getCanRegisterCustomerFingerPrint());

			// The id is bound as text. The INTEGER affinity of AgentId converts it, so "7" matches
			// a stored 7.
			db.update("AgentDetails", values, AGENT_ID + "= ?", new String[]{String.valueOf(agentDetails.getAgentId())});
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.d("BANKMILLMOBILE", "Error while trying to add post to database");
		}
		finally {
			db.endTransaction();
		}
	}
	/**
	 * Removes every AgentDetails row. AUTOINCREMENT keeps counting from the highest Id ever
	 * issued, so rows inserted later do not reuse old ids.
	 */
	public void deleteAgentDetails() {
		// Create and/or open the database for writing
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {
			// A null WHERE clause and null arguments make delete apply to the whole table.
			db.delete("AgentDetails", null, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to delete AgentDetails");
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Reads one agent profile into a new AgentDetails that is returned even when no row exists,
	 * with its fields left at their defaults.
	 */
	public AgentDetails getAgentDetailByAgentId(String agid) {
		AgentDetails agentDetails = new AgentDetails();
		String DETAIL_SELECT_QUERY;
		String[] detailArgs = null;
		// A null, empty or whitespace-only id selects the fallback query. For example, "  " trims
		// to "" and takes the else branch.
		if(agid!=null&&!agid.trim().equals("")){
			DETAIL_SELECT_QUERY = String.format("SELECT   * FROM %s WHERE  %s = ? LIMIT 1", "AgentDetails", AGENT_ID);
			detailArgs = new String[]{agid};
		}else{
			// Without an id, ORDER BY AgentId ascending picks the row with the smallest agent id,
			// and LIMIT 1 keeps the loop below to a single pass.
			DETAIL_SELECT_QUERY = String.format("SELECT  * FROM %s order by AgentId LIMIT 1 ", "AgentDetails");
		}

		// "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except under low
		// disk space scenarios)
		SQLiteDatabase db = getReadableDatabase();
		// detailArgs stays null in the fallback branch, which rawQuery accepts because that SQL
		// has no placeholders.
		Cursor cursor = db.rawQuery(DETAIL_SELECT_QUERY, detailArgs);
		try {
			if (cursor.moveToFirst()) {
				do {
					agentDetails.setAgentId(cursor.getInt(cursor.getColumnIndex(AGENT_ID)));
					agentDetails.setAgentAccountNo(cursor.getString(cursor.getColumnIndex(AGENT_ACC_NO)));
					agentDetails.setCurrentDateTime(cursor.getLong(cursor.getColumnIndex(CURRENT_DATE_TIME)));
					agentDetails.setWithdrawalByAgentAllowed(cursor.getString(cursor.getColumnIndex(WITHDRAWAL_BY_AGENT_ALLOWED)));
					agentDetails.setAgentWithdrawalStartDate(cursor.getLong(cursor.getColumnIndex(AGENT_WITHDRAWAL_START_DATE)));
					agentDetails.setAgentWithdrawalEndDate(cursor.getLong(cursor.getColumnIndex(AGENT_WITHDRAWAL_END_DATE)));
					agentDetails.setAgentWithdrawalLimit(cursor.getDouble(cursor.getColumnIndex(AGENT_WITHDRAWAL_LIMIT)));
					agentDetails.setAgentDepositLimit(cursor.getDouble(cursor.getColumnIndex(AGENT_DEPOSIT_LIMIT)));
					agentDetails.setAgentWithdrawalLimitUsed(cursor.getDouble(cursor.getColumnIndex(AGENT_WITHDRAWAL_LIMIT_USED)));
					agentDetails.setAgentDepositLimitUsed(cursor.getDouble(cursor.getColumnIndex(AGENT_DEPOSIT_LIMIT_USED)));
					agentDetails.setSingleTransactionLimit(cursor.getDouble(cursor.getColumnIndex(SINGLE_TRANSACTION_LIMIT)));
					agentDetails.setAgentOldAccountNO(cursor.getString(cursor.getColumnIndex(AGENT_OLD_ACCOUNT_NO)));
					agentDetails.setAgentTransactionLimit(cursor.getDouble(cursor.getColumnIndex(COL_AGENT_TRANSACTION_LIMIT)));
					agentDetails.setAgentOffLineCollWithdrawalLimit(cursor.getDouble(cursor.getColumnIndex(OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT)));
					agentDetails.setAgentOffLineCollDepositLimit(cursor.getDouble(cursor.getColumnIndex(OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT)));
					agentDetails.setCanRegisterCustomerFingerPrint(cursor.getString(cursor.getColumnIndex(CAN_REGISTER_CUSTOMER_FINGERPRINTS)));
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get account details from database");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// Callers cannot tell a missing agent from a real one by null. They must look at the
		// fields, such as an agent id still at its default.
		return agentDetails;

	}

	/**
	 * Looks an agent up by account number and returns a non-null object. Its fields keep their
	 * defaults when nothing matches, and when several rows share the number they come from the
	 * last row read.
	 */
	public AgentDetails getAgentDetailsByAccNo(String agentAccountNo) {
		AgentDetails agentDetails = new AgentDetails();

		// The literal AgentAccountNo here is the same text as AGENT_ACC_NO, the column the insert
		// and update methods write.
		String AGENT_DETAILS_SELECT_QUERY = String.format("SELECT * FROM %s WHERE  %s = ? ",
				"AgentDetails", "AgentAccountNo");

		// "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except under low
		// disk space scenarios)
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(AGENT_DETAILS_SELECT_QUERY, new String[]{String.valueOf(agentAccountNo)});
		try {
			if (cursor.moveToFirst()) {
				do {
					agentDetails.setAgentId(cursor.getInt(cursor.getColumnIndex(AGENT_ID)));
					agentDetails.setAgentAccountNo(cursor.getString(cursor.getColumnIndex(AGENT_ACC_NO)));
					agentDetails.setCurrentDateTime(cursor.getLong(cursor.getColumnIndex(CURRENT_DATE_TIME)));
					agentDetails.setWithdrawalByAgentAllowed(cursor.getString(cursor.getColumnIndex(WITHDRAWAL_BY_AGENT_ALLOWED)));
					agentDetails.setAgentWithdrawalStartDate(cursor.getLong(cursor.getColumnIndex(AGENT_WITHDRAWAL_START_DATE)));
					agentDetails.setAgentWithdrawalEndDate(cursor.getLong(cursor.getColumnIndex(AGENT_WITHDRAWAL_END_DATE)));
					agentDetails.setAgentWithdrawalLimit(cursor.getDouble(cursor.getColumnIndex(AGENT_WITHDRAWAL_LIMIT)));
					agentDetails.setAgentDepositLimit(cursor.getDouble(cursor.getColumnIndex(AGENT_DEPOSIT_LIMIT)));
					agentDetails.setAgentWithdrawalLimitUsed(cursor.getDouble(cursor.getColumnIndex(AGENT_WITHDRAWAL_LIMIT_USED)));
					agentDetails.setAgentDepositLimitUsed(cursor.getDouble(cursor.getColumnIndex(AGENT_DEPOSIT_LIMIT_USED)));
					agentDetails.setSingleTransactionLimit(cursor.getDouble(cursor.getColumnIndex(SINGLE_TRANSACTION_LIMIT)));
					agentDetails.setAgentOldAccountNO(cursor.getString(cursor.getColumnIndex(AGENT_OLD_ACCOUNT_NO)));
					agentDetails.setAgentTransactionLimit(cursor.getDouble(cursor.getColumnIndex(COL_AGENT_TRANSACTION_LIMIT)));
					agentDetails.setAgentOffLineCollWithdrawalLimit(cursor.getDouble(cursor.getColumnIndex(OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT)));
					agentDetails.setAgentOffLineCollDepositLimit(cursor.getDouble(cursor.getColumnIndex(OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT)));
					agentDetails.setCanRegisterCustomerFingerPrint(cursor.getString(cursor.getColumnIndex(CAN_REGISTER_CUSTOMER_FINGERPRINTS)));
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get account details from database");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return agentDetails;

	}
	//End of all AgentDetails methods

	//Start of all LinkedCustomer methods
	public LinkedCustomer getLinkedCustomerByAccNos(String agentAccountNO, String customerAccNumber, String accountNO) {
		// Returns at most one linked customer: the newest match for whichever filter the arguments
		// select, or null when nothing matches.
		LinkedCustomer linkedCustomer = null;

		// "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except under low
		// disk space scenarios)
		String LINKED_CUST_SELECT_QUERY = "";
		String[] selectionArgs = null;

		// Branch order decides the filter. An agent number together with accountNO matches
		// OldAccountNO and ignores customerAccNumber. For example, agent "A1", customer "C9" and
		// accountNO "X5" select rows with AgentAccountNo A1 and OldAccountNO X5.
		if(agentAccountNO!=null && !agentAccountNO.trim().equals("")&&accountNO!=null && !accountNO.trim().equals("")){
			LINKED_CUST_SELECT_QUERY = String.format("SELECT * FROM %s WHERE  %s = ? and  %s = ? ORDER BY %s",
					"LinkedCustomer", COL_AGT_ACC_NO, COL_OLD_ACCOUNT_NO, CURRENT_DATE_TIME);
			selectionArgs = new String[]{agentAccountNO, accountNO};

		}else if(agentAccountNO!=null && !agentAccountNO.trim().equals("")&&customerAccNumber!=null && !customerAccNumber.trim().equals("")){
			// Reached only when accountNO is null or blank. The agent number and the customer
			// account number must then both match.
			LINKED_CUST_SELECT_QUERY = String.format("SELECT * FROM %s WHERE  %s = ? and %s = ? ORDER BY %s",
					"LinkedCustomer", COL_AGT_ACC_NO, COL_CUS_ACC_NO, CURRENT_DATE_TIME);
			selectionArgs = new String[]{agentAccountNO, customerAccNumber};
		}else if(agentAccountNO!=null && !agentAccountNO.trim().equals("")){
			LINKED_CUST_SELECT_QUERY = String.format("SELECT * FROM %s WHERE  %s = ?  ORDER BY %s",
					"LinkedCustomer", COL_AGT_ACC_NO, CURRENT_DATE_TIME);
			selectionArgs = new String[]{agentAccountNO};

		}else if(customerAccNumber!=null && !customerAccNumber.trim().equals("")){
			// Without an agent number, the customer account number alone is used, across all
			// agents.
			LINKED_CUST_SELECT_QUERY = String.format("SELECT * FROM %s WHERE  %s = ?  ORDER BY %s",
					"LinkedCustomer", COL_CUS_ACC_NO, CURRENT_DATE_TIME);
			selectionArgs = new String[]{customerAccNumber};
		}
		// When every argument is null or blank, no branch runs and the query text stays empty.
		// Callers must therefore supply at least an agent or a customer number.
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(LINKED_CUST_SELECT_QUERY, selectionArgs);
		try {
			// Rows come sorted by CurrentDateTime ascending, and each pass replaces
			// linkedCustomer. The row with the largest CurrentDateTime is returned, and null when
			// no row matches.
			if (cursor.moveToFirst()) {
				do {
					linkedCustomer = new LinkedCustomer();
					linkedCustomer.setCustomerAccountNo(cursor.getString(cursor.getColumnIndex(COL_CUS_ACC_NO)));
					linkedCustomer.setCustomerCurrentBalance(cursor.getDouble(cursor.getColumnIndex(COL_CUS_CRT_BAL)));
					linkedCustomer.setCurrentDateTime(cursor.getLong(cursor.getColumnIndex(CURRENT_DATE_TIME)));
					linkedCustomer.setStillPeriod(cursor.getInt(cursor.getColumnIndex(COL_STILL_PERIOD)));
					linkedCustomer.setAgentAccountNo(cursor.getString(cursor.getColumnIndex(COL_AGT_ACC_NO)));
					linkedCustomer.setAgentMobileNo(cursor.getString(cursor.getColumnIndex(COL_AGT_MOB_NO)));
					linkedCustomer.setAgentCurrentBalance(cursor.getDouble(cursor.getColumnIndex(COL_AGT_CRT_BAL)));
					linkedCustomer.setAgentId(cursor.getInt(cursor.getColumnIndex(COL_AGT_ID)));
					linkedCustomer.setCustomerName(cursor.getString(cursor.getColumnIndex(COL_CUS_NAME)));
					linkedCustomer.setProductName(cursor.getString(cursor.getColumnIndex(COL_PROD_NAME)));
					linkedCustomer.setAgentActualBalance(cursor.getDouble(cursor.getColumnIndex(COL_AGENT_ACTUAL_BALANCE)));
					linkedCustomer.setProductWithdrawalAllowed(cursor.getString(cursor.getColumnIndex(COL_PRODUCT_WITHDRAWAL_ALLOWED)));
					linkedCustomer.setOldAccountNoActual(cursor.getString(cursor.getColumnIndex(COL_OLD_ACCOUNTNO_ACTUAL)));
					linkedCustomer.setOldAccountNO(cursor.getString(cursor.getColumnIndex(COL_OLD_ACCOUNT_NO)));
					linkedCustomer.setAgentTransactionLimit(cursor.getDouble(cursor.getColumnIndex(COL_AGENT_TRANSACTION_LIMIT)));
					linkedCustomer.setCustomerTransactionLimit(cursor.getDouble(cursor.getColumnIndex(COL_CUSTOMER_TRANSACTION_LIMIT)));
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get linked customer from database");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return linkedCustomer;

	}


	/**
	 * Lists linked customers, oldest CurrentDateTime first. A null or blank agent account number
	 * returns the rows of every agent.
	 */
	public List<LinkedCustomer> getListOfLinkedCustomer(String agentAccountNO) {
		List<LinkedCustomer> linkedCustomers = new ArrayList<>();

		// "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except under low
		// disk space scenarios)
		String LINKED_CUST_SELECT_QUERY = "";
		String[] selectionArgs = null;

		if(agentAccountNO!=null && !agentAccountNO.trim().equals("")){
			LINKED_CUST_SELECT_QUERY = String.format("SELECT * FROM %s WHERE  %s = ?  ORDER BY %s",
					"LinkedCustomer", COL_AGT_ACC_NO, CURRENT_DATE_TIME);
			selectionArgs = new String[]{agentAccountNO};
		}else{
			// No WHERE clause here, so selectionArgs stays null and every LinkedCustomer row is
			// read.
			LINKED_CUST_SELECT_QUERY = String.format("SELECT * FROM %s  ORDER BY %s",
					"LinkedCustomer", CURRENT_DATE_TIME);
		}
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(LINKED_CUST_SELECT_QUERY, selectionArgs);
		try {
			if (cursor.moveToFirst()) {
				do {
					LinkedCustomer linkedCustomer = new LinkedCustomer();
					linkedCustomer.setCustomerAccountNo(cursor.getString(cursor.getColumnIndex(COL_CUS_ACC_NO)));
					linkedCustomer.setCustomerCurrentBalance(cursor.getDouble(cursor.getColumnIndex(COL_CUS_CRT_BAL)));
					linkedCustomer.setCurrentDateTime(cursor.getLong(cursor.getColumnIndex(CURRENT_DATE_TIME)));
					linkedCustomer.setStillPeriod(cursor.getInt(cursor.getColumnIndex(COL_STILL_PERIOD)));
					linkedCustomer.setAgentAccountNo(cursor.getString(cursor.getColumnIndex(COL_AGT_ACC_NO)));
					linkedCustomer.setAgentMobileNo(cursor.getString(cursor.getColumnIndex(COL_AGT_MOB_NO)));
					linkedCustomer.setAgentCurrentBalance(cursor.getDouble(cursor.getColumnIndex(COL_AGT_CRT_BAL)));
					linkedCustomer.setAgentId(cursor.getInt(cursor.getColumnIndex(COL_AGT_ID)));
					linkedCustomer.setCustomerName(cursor.getString(cursor.getColumnIndex(COL_CUS_NAME)));
					linkedCustomer.setProductName(cursor.getString(cursor.getColumnIndex(COL_PROD_NAME)));
					linkedCustomer.setAgentActualBalance(cursor.getDouble(cursor.getColumnIndex(COL_AGENT_ACTUAL_BALANCE)));
					linkedCustomer.setProductWithdrawalAllowed(cursor.getString(cursor.getColumnIndex(COL_PRODUCT_WITHDRAWAL_ALLOWED)));
					linkedCustomer.setOldAccountNoActual(cursor.getString(cursor.getColumnIndex(COL_OLD_ACCOUNTNO_ACTUAL)));
					linkedCustomer.setOldAccountNO(cursor.getString(cursor.getColumnIndex(COL_OLD_ACCOUNT_NO)));
					linkedCustomer.setAgentTransactionLimit(cursor.getDouble(cursor.getColumnIndex(COL_AGENT_TRANSACTION_LIMIT)));
					linkedCustomer.setCustomerTransactionLimit(cursor.getDouble(cursor.getColumnIndex(COL_CUSTOMER_TRANSACTION_LIMIT)));

					linkedCustomers.add(linkedCustomer);
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get linked customer from database");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return linkedCustomers;

	}
	/**
	 * Adds a row on every call, even for an agent and customer pair already stored.
	 * getLinkedCustomerByAccNos then returns the pair's row with the latest CurrentDateTime.
	 */
	public void insertLinkedCustomer(LinkedCustomer linkedCustomer) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();

		try {

			ContentValues values = new ContentValues();
			values.put(COL_CUS_ACC_NO, linkedCustomer.getCustomerAccountNo());
			values.put(COL_CUS_CRT_BAL, linkedCustomer.getCustomerCurrentBalance());
			values.put(CURRENT_DATE_TIME, linkedCustomer.getCurrentDateTime());
			values.put(COL_STILL_PERIOD, linkedCustomer.getStillPeriod());
			values.put(COL_AGT_ACC_NO, linkedCustomer.getAgentAccountNo());
			values.put(COL_AGT_MOB_NO, linkedCustomer.getAgentMobileNo());
			values.put(COL_AGT_CRT_BAL, linkedCustomer.getAgentCurrentBalance());
			values.put(COL_AGT_ID, linkedCustomer.getAgentId());
			values.put(COL_CUS_NAME, linkedCustomer.getCustomerName());
			values.put(COL_PROD_NAME, linkedCustomer.getProductName());
			values.put(COL_AGENT_ACTUAL_BALANCE, linkedCustomer.getAgentActualBalance());
			values.put(COL_PRODUCT_WITHDRAWAL_ALLOWED, linkedCustomer.getProductWithdrawalAllowed());
			values.put(COL_OLD_ACCOUNTNO_ACTUAL, linkedCustomer.getOldAccountNoActual());
			values.put(COL_OLD_ACCOUNT_NO, linkedCustomer.getOldAccountNO());
			values.put(COL_AGENT_TRANSACTION_LIMIT, linkedCustomer.getAgentTransactionLimit());
			values.put(COL_CUSTOMER_TRANSACTION_LIMIT, linkedCustomer.getCustomerTransactionLimit());

			// A failed insert returns -1 instead of throwing, so the transaction still commits
			// with no row added.
			db.insert("LinkedCustomer", null, values);
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.d("BANKMILLMOBILE", "Error while trying to add post to database");
		}
		finally {
			db.endTransaction();
		}
	}
	/**
	 * Rewrites all sixteen data columns of every LinkedCustomer row that matches the model's agent
	 * account and customer account. When no such row exists, nothing is inserted.
	 */
	public void updateLinkedCustomer(LinkedCustomer customer) {
		// Create and/or open a database that will be used for reading and writing.
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {

			ContentValues values = new ContentValues();
			values.put(COL_CUS_ACC_NO, customer.getCustomerAccountNo());
			values.put(COL_CUS_CRT_BAL, customer.getCustomerCurrentBalance());
			values.put(CURRENT_DATE_TIME, customer.getCurrentDateTime());
			values.put(COL_STILL_PERIOD, customer.getStillPeriod());
			values.put(COL_AGT_ACC_NO, customer.getAgentAccountNo());
			values.put(COL_AGT_MOB_NO, customer.getAgentMobileNo());
			values.put(COL_AGT_CRT_BAL, customer.getAgentCurrentBalance());
			values.put(COL_AGT_ID, customer.getAgentId());
			values.put(COL_CUS_NAME, customer.getCustomerName());
			values.put(COL_PROD_NAME, customer.getProductName());
			values.put(COL_AGENT_ACTUAL_BALANCE, customer.getAgentActualBalance());
			values.put(COL_PRODUCT_WITHDRAWAL_ALLOWED, customer.getProductWithdrawalAllowed());
			values.put(COL_OLD_ACCOUNTNO_ACTUAL, customer.getOldAccountNoActual());
			values.put(COL_OLD_ACCOUNT_NO, customer.getOldAccountNO());
			values.put(COL_AGENT_TRANSACTION_LIMIT, customer.getAgentTransactionLimit());
			values.put(COL_CUSTOMER_TRANSACTION_LIMIT, customer.getCustomerTransactionLimit());

			// Both keys come from the model being written, so changing either account number in
			// the model makes the WHERE clause miss the old row.
			db.update("LinkedCustomer", values, COL_AGT_ACC_NO + "= ? AND " + COL_CUS_ACC_NO + "= ?", new String[]{customer.getAgentAccountNo(), customer.getCustomerAccountNo()});
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.d("BANKMILLMOBILE", "Error while trying to add post to database");
		}
		finally {
			db.endTransaction();
		}
	}
	/**
	 * Removes every customer linked to this agent account number, leaving other agents' rows in
	 * place.
	 */
	public void deleteLinkedCustomer(String agentAccountNO) {
		// Create and/or open the database for writing
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {
			db.delete("LinkedCustomer", COL_AGT_ACC_NO + "= ?", new String[]{agentAccountNO});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to delete LinkedCustomer");
		} finally {
			db.endTransaction();
		}
	}
	//End of all LinkedCustomer methods

	//Start of all DownloadedMonth methods
	public void insertDownLoadedMonth(DownloadedMonth downloadedMonth) {
		// Records one month, year and account combination. Each call adds a row, whether or not
		// that combination is already stored.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();

		try {

			ContentValues values = new ContentValues();
			values.put(COL_DOWNLAODED_MONTH, downloadedMonth.getDownloadedMonth());
			values.put(COL_DOWNLOADED_YEAR, downloadedMonth.getDownloadedYear());
			values.put(COL_DOWNLOADED_ACCOUNTNO, downloadedMonth.getDownloadedAccountNo());

			// Notice how we haven't specified the primary key. SQLite auto increments the primary key column.
			db.insert("DownlaodedMonth", null, values);
			// Commits even if db.insert returned -1, since that failure does not throw.
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.d("BANKMILLMOBILE", "Error while trying to add post to database");
		}
		finally {
			db.endTransaction();
		}
	}
	/**
	 * Removes every row matching all three values. The account number is bound as text and
	 * converted by its column's INTEGER affinity.
	 */
	public void deleteDownLoadedMonth(String downloadedMonth, String downloadedYear, String downloadedAccountNo) {
		// Create and/or open the database for writing
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {
			db.delete("DownlaodedMonth", COL_DOWNLAODED_MONTH + "= ? AND " + COL_DOWNLOADED_YEAR + "= ? AND " + COL_DOWNLOADED_ACCOUNTNO + "= ?", new String[]{downloadedMonth, downloadedYear, downloadedAccountNo});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to delete LinkedCustomer");
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Returns every row with exactly this month, year and account. An empty list means the
	 * combination is not recorded, and more than one element means it was inserted more than once.
	 */
	public ArrayList<DownloadedMonth> getAllDownladedMonthPassbook(String downloadedMonth, String downloadedYear, String downloadedAccountNo) {
		ArrayList<DownloadedMonth> downloadedMonths = new ArrayList<>();

		// Every row returned shares the same month, so ordering by that column does not change
		// their relative order.
		String DOWNLOADEDMONTH_SELECT_QUERY = String.format("SELECT * FROM %s WHERE %s = ? and %s = ? and %s = ? ORDER BY %s ASC ",
				"DownlaodedMonth", COL_DOWNLAODED_MONTH, COL_DOWNLOADED_YEAR, COL_DOWNLOADED_ACCOUNTNO, COL_DOWNLAODED_MONTH);
		// Prints the query template with its ? placeholders, not the bound values.
		System.out.println("SELECT_QUERY :"+DOWNLOADEDMONTH_SELECT_QUERY);


		// "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except under low
		// disk space scenarios)
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(DOWNLOADEDMONTH_SELECT_QUERY, new String[]{String.valueOf(downloadedMonth),
				String.valueOf(downloadedYear), String.valueOf(downloadedAccountNo)});
		try {
			if (cursor.moveToFirst()) {
				do {
					DownloadedMonth downloadedMonth1 = new DownloadedMonth();
					downloadedMonth1.setDownloadedMonth(cursor.getString(cursor.getColumnIndex(COL_DOWNLAODED_MONTH)));
					downloadedMonth1.setDownloadedYear(cursor.getString(cursor.getColumnIndex(COL_DOWNLOADED_YEAR )));
					// getString on the INTEGER account column returns its decimal digits.
					downloadedMonth1.setDownloadedAccountNo(cursor.getString(cursor.getColumnIndex(COL_DOWNLOADED_ACCOUNTNO )));

					downloadedMonths.add(downloadedMonth1);

				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get linked customer from database");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return downloadedMonths;

	}
	//End of all DownloadedMonth methods

	//Start of all Passbook methods
	public ArrayList<Passbook> getPassbookData(String acNoFP, long from, long to, String limit) {
		// Reads an account's passbook rows whose TransDate lies in the inclusive range from..to,
		// oldest first, capped at limit rows. For example, from 1000, to 2000 and limit "10"
		// returns at most ten rows with TransDate from 1000 to 2000.
		ArrayList<Passbook> passbookArrayList = new ArrayList<>();

		// The two longs are formatted into the SQL as numeric literals, while the account number
		// and the row limit are bound as parameters.
		String PASSBOOK_SELECT_QUERY = String.format("SELECT  * FROM %s WHERE %s >= %s and %s <= %s and %s = ? ORDER BY %s ASC LIMIT ? ",
				"Passbook", COL_DATE_P, from, COL_DATE_P, to, COL_ACCOUNTNO_P, COL_DATE_P);

		// "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except under low
		// disk space scenarios)
		SQLiteDatabase db = getReadableDatabase();
		// Both bound values pass through String.valueOf, so a null account number or limit is sent
		// as the text "null".
		Cursor cursor = db.rawQuery(PASSBOOK_SELECT_QUERY, new String[]{String.valueOf(acNoFP), String.valueOf(limit)});

		try {
			if (cursor.moveToFirst()) {
				do {
					Passbook passbook = new Passbook();
					passbook.setColDate(cursor.getLong(cursor.getColumnIndex(COL_DATE_P)));
					passbook.setColTransactionDesc(cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_DESC_P)));
					passbook.setColType(cursor.getString(cursor.getColumnIndex(COL_TYPE_P)));
					passbook.setColAmount(cursor.getString(cursor.getColumnIndex(COL_AMOUNT_P)));
					passbook.setColAccountno(cursor.getString(cursor.getColumnIndex(COL_ACCOUNTNO_P)));
					passbook.setClosingBalance(cursor.getString(cursor.getColumnIndex(COL_CLOSING_BAL_P)));

					passbookArrayList.add(passbook);

				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get linked customer from database");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return passbookArrayList;

	}
	/**
	 * Adds one passbook row with no duplicate check. deletePassbook removes an account's rows
	 * within a date range.
	 */
	public void insertPassbookData(Passbook passbook) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();

		try {

			ContentValues values = new ContentValues();
			values.put(COL_DATE_P, passbook.getColDate());
			values.put(COL_TRANSACTION_DESC_P, passbook.getColTransactionDesc());
			values.put(COL_TYPE_P, passbook.getColType());
			values.put(COL_AMOUNT_P, passbook.getColAmount());
			values.put(COL_ACCOUNTNO_P, passbook.getColAccountno());
			values.put(COL_CLOSING_BAL_P, passbook.getClosingBalance());

			// Notice how we haven't specified the primary key. SQLite auto increments the primary key column.
			db.insert("Passbook", null, values);
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.d("BANKMILLMOBILE", "Error while trying to add post to database");
		}
		finally {
			db.endTransaction();
		}
	}
	/**
	 * Removes one account's passbook rows whose TransDate lies between fromDate and toDate, both
	 * ends included.
	 */
	public void deletePassbook(String accountNo, long fromDate, long toDate) {
		// Create and/or open the database for writing
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {
			// The dates are bound as text, but TransDate's INTEGER affinity turns them into
			// numbers first. fromDate 1000 and toDate 2000 therefore remove rows dated 1000, 2000
			// and everything between.
			db.delete("Passbook", COL_DATE_P + " >= " + " ? " + " AND " + COL_DATE_P + " <= " + "? AND " + COL_ACCOUNTNO_P + " = " + "? ",
					new String[]{String.valueOf(fromDate), String.valueOf(toDate), accountNo});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to delete deletePassbook");
		} finally {
			db.endTransaction();
		}
	}
	//End of all Passbook methods

	//Start of all AgentTransactionModel methods
	public ArrayList<AgentTransactionModel> getTransactionDetails (String agentAccNo, String agentID) {
		// Lists an agent's stored transactions matching both the agent account number and the
		// agent id, ordered by TransDate ascending.
		ArrayList<AgentTransactionModel> transactionTxt = new ArrayList<>();

		// COL_DATE_P equals COL_DATE, so this sorts on the TransactionDetails TransDate column.
		// Its TEXT affinity makes the order textual, which matches numeric order for timestamps
		// with the same number of digits.
		String TRANSACTIONTXT_SELECT_QUERY = String.format("SELECT  * FROM %s WHERE  %s = ? and %s = ? ORDER BY %s ASC ",
				"TransactionDetails", COL_AGENTACCOUNTNO, AGENT_ID, COL_DATE_P);

		// "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except under low
		// disk space scenarios)
		SQLiteDatabase db = getReadableDatabase();
		// The agent id is bound as text and converted by the INTEGER affinity of AgentId.
		Cursor cursor = db.rawQuery(TRANSACTIONTXT_SELECT_QUERY, new String[]{String.valueOf(agentAccNo), String.valueOf(agentID)});

		try {
			if (cursor.moveToFirst()) {
				do {
					AgentTransactionModel agentTransactionModel = new AgentTransactionModel();
					// getLong asks SQLite to convert the stored digit text back to a number. The
					// models built here never receive setId.
					agentTransactionModel.setColDate(cursor.getLong(cursor.getColumnIndex(COL_DATE)));
					agentTransactionModel.setColTransactionDesc(cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_DESC)));
					agentTransactionModel.setColType(cursor.getString(cursor.getColumnIndex(COL_TYPE)));
					agentTransactionModel.setColAmount(cursor.getString(cursor.getColumnIndex(COL_AMOUNT)));
					agentTransactionModel.setColAccountno(cursor.getString(cursor.getColumnIndex(COL_ACCOUNTNO)));
					agentTransactionModel.setColAgentaccountNo(cursor.getString(cursor.getColumnIndex(COL_AGENTACCOUNTNO)));
					agentTransactionModel.setTransactionMode(cursor.getString(cursor.getColumnIndex(COL_TRANS_MODE)));
					agentTransactionModel.setAgentId(cursor.getInt(cursor.getColumnIndex(COL_AGENT_ID)));
					agentTransactionModel.setDuplicateTrans(cursor.getString(cursor.getColumnIndex(COL_DUPLICATE_TRANS)));
					agentTransactionModel.setCreationDateTime(cursor.getString(cursor.getColumnIndex(COL_CREATION_DATE)));

					transactionTxt.add(agentTransactionModel);

				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get linked customer from database");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return transactionTxt;

	}
	/**
	 * Returns the transaction with the greatest TransDate for this agent id and transaction mode,
	 * or null when none matches.
	 */
	public AgentTransactionModel getLastOnlineTransaction(String agentID, String onLineMode) {
		// DESC with LIMIT 1 leaves at most one row, so the loop below runs at most once.
		String TRANSACTIONTXT_SELECT_QUERY = String.format("SELECT   * FROM %s WHERE  %s = ? and %s = ? ORDER BY %s DESC LIMIT 1 ",
						"TransactionDetails", AGENT_ID, COL_TRANS_MODE, COL_DATE_P);

		// "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except under low
		// disk space scenarios)
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(TRANSACTIONTXT_SELECT_QUERY, new String[]{String.valueOf(agentID), String.valueOf(onLineMode)});
		// Stays null when the cursor is empty. This model's id is not set either.
		AgentTransactionModel agentTransactionModel = null;
		try {
			if (cursor.moveToFirst()) {
				do {
					agentTransactionModel = new AgentTransactionModel();
					agentTransactionModel.setColDate(cursor.getLong(cursor.getColumnIndex(COL_DATE)));
					agentTransactionModel.setColTransactionDesc(cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_DESC)));
					agentTransactionModel.setColType(cursor.getString(cursor.getColumnIndex(COL_TYPE)));
					agentTransactionModel.setColAmount(cursor.getString(cursor.getColumnIndex(COL_AMOUNT)));
					agentTransactionModel.setColAccountno(cursor.getString(cursor.getColumnIndex(COL_ACCOUNTNO)));
					agentTransactionModel.setColAgentaccountNo(cursor.getString(cursor.getColumnIndex(COL_AGENTACCOUNTNO)));
					agentTransactionModel.setTransactionMode(cursor.getString(cursor.getColumnIndex(COL_TRANS_MODE)));
					agentTransactionModel.setAgentId(cursor.getInt(cursor.getColumnIndex(COL_AGENT_ID)));
					agentTransactionModel.setDuplicateTrans(cursor.getString(cursor.getColumnIndex(COL_DUPLICATE_TRANS)));
					agentTransactionModel.setCreationDateTime(cursor.getString(cursor.getColumnIndex(COL_CREATION_DATE)));

				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get linked customer from database");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return agentTransactionModel;

	}
	/**
	 * Returns up to 1000 transactions whose TransDate lies between fromDate and toDate, inclusive,
	 * in no set order. The text "0" in either id argument means that filter is not given.
	 */
	public ArrayList<AgentTransactionModel> getAgentTxnByAccNo_AgentId(long fromDate, long toDate, String agentAccountNo, String agentId) {
		ArrayList<AgentTransactionModel> models = new ArrayList<>();
		String FROM_TO_DATE_SELECT_QUERY = "";
		String[] fromToArgs = null;
		// agentAccountNo is trimmed before any try block, so it must not be null. Any value other
		// than "0" filters on both the agent account number and the agent id.
		if(!agentAccountNo.trim().equals("0")){
			 FROM_TO_DATE_SELECT_QUERY = String.format("SELECT  * FROM %s WHERE  %s >= %s and %s <= %s and %s = ? and %s = ? LIMIT 1000 ",
					"TransactionDetails", COL_DATE_P, fromDate, COL_DATE_P, toDate, COL_AGENTACCOUNTNO, AGENT_ID);
			 fromToArgs = new String[]{agentAccountNo, agentId};

		}else if(agentAccountNo.trim().equals("0")&&!agentId.trim().equals("0")){
			 // Account "0" with a real agent id filters on the agent id alone. When both arguments
			 // are "0", no branch runs and the query text stays empty.
			 FROM_TO_DATE_SELECT_QUERY = String.format("SELECT  * FROM %s WHERE  %s >= %s and %s <= %s and %s = ?  LIMIT 1000 ",
					"TransactionDetails", COL_DATE_P, fromDate, COL_DATE_P, toDate, AGENT_ID);
			 fromToArgs = new String[]{agentId};
		}

		// The date bounds are inline numeric literals compared with a TEXT-affinity column, so
		// SQLite compares them as text.
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(FROM_TO_DATE_SELECT_QUERY, fromToArgs);
		try {
			if (cursor.moveToFirst()) {
				do {
					AgentTransactionModel agentTransactionModel = new AgentTransactionModel();
					agentTransactionModel.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
					agentTransactionModel.setColDate(cursor.getLong(cursor.getColumnIndex(COL_DATE)));
					agentTransactionModel.setColTransactionDesc(cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_DESC)));
					agentTransactionModel.setColType(cursor.getString(cursor.getColumnIndex(COL_TYPE)));
					agentTransactionModel.setColAmount(cursor.getString(cursor.getColumnIndex(COL_AMOUNT)));
					agentTransactionModel.setColAccountno(cursor.getString(cursor.getColumnIndex(COL_ACCOUNTNO)));
					agentTransactionModel.setColAgentaccountNo(cursor.getString(cursor.getColumnIndex(COL_AGENTACCOUNTNO)));
					agentTransactionModel.setTransactionMode(cursor.getString(cursor.getColumnIndex(COL_TRANS_MODE)));
					agentTransactionModel.setAgentId(cursor.getInt(cursor.getColumnIndex(COL_AGENT_ID)));
					agentTransactionModel.setDuplicateTrans(cursor.getString(cursor.getColumnIndex(COL_DUPLICATE_TRANS)));
					agentTransactionModel.setCreationDateTime(cursor.getString(cursor.getColumnIndex(COL_CREATION_DATE)));

					models.add(agentTransactionModel);
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get linked customer from database");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return models;

	}
	/**
	 * Lists one agent account's transactions with the given mode and type, oldest TransDate first.
	 * Unlike getTransactionDetails, each model gets its row id.
	 */
	public ArrayList<AgentTransactionModel> getAgentTxnByTxnType(String agentAccountNo, String transactionMode, String type) {
		ArrayList<AgentTransactionModel> models = new ArrayList<>();
		// All three filters are exact matches on text columns, so the case and spacing of the mode
		// and type must match what was stored.
		String agentTransactionDescQuery = String.format(
				"SELECT  * FROM %s WHERE  %s = ? and %s = ? and %s = ? ORDER BY %s ASC ",
				"TransactionDetails", COL_AGENTACCOUNTNO, COL_TRANS_MODE, COL_TYPE, COL_DATE_P);
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(agentTransactionDescQuery, new String[]{String.valueOf(agentAccountNo),
				String.valueOf(transactionMode), String.valueOf(type)});
		try {
			if (cursor.moveToFirst()) {
				do {
					AgentTransactionModel agentTransactionModel = new AgentTransactionModel();
					agentTransactionModel.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
					agentTransactionModel.setColDate(cursor.getLong(cursor.getColumnIndex(COL_DATE)));
					agentTransactionModel.setColTransactionDesc(cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_DESC)));
					agentTransactionModel.setColType(cursor.getString(cursor.getColumnIndex(COL_TYPE)));
					agentTransactionModel.setColAmount(cursor.getString(cursor.getColumnIndex(COL_AMOUNT)));
					agentTransactionModel.setColAccountno(cursor.getString(cursor.getColumnIndex(COL_ACCOUNTNO)));
					agentTransactionModel.setColAgentaccountNo(cursor.getString(cursor.getColumnIndex(COL_AGENTACCOUNTNO)));
					agentTransactionModel.setTransactionMode(cursor.getString(cursor.getColumnIndex(COL_TRANS_MODE)));
					agentTransactionModel.setAgentId(cursor.getInt(cursor.getColumnIndex(COL_AGENT_ID)));
					agentTransactionModel.setDuplicateTrans(cursor.getString(cursor.getColumnIndex(COL_DUPLICATE_TRANS)));
					agentTransactionModel.setCreationDateTime(cursor.getString(cursor.getColumnIndex(COL_CREATION_DATE)));

					models.add(agentTransactionModel);
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get linked customer from database");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return models;

	}
	/**
	 * Lists every transaction with this mode across all agents, oldest first, each carrying its
	 * row id.
	 */
	public ArrayList<AgentTransactionModel> getAgentTxnByTransModeOnly(String modeForUUID) {
		ArrayList<AgentTransactionModel> models = new ArrayList<>();
		// No agent filter is applied, so rows of several agents can share the returned list.
		String agentTransactionDescQuery = String.format(
				"SELECT  * FROM %s WHERE  %s = ? ORDER BY %s ASC ",
				"TransactionDetails", COL_TRANS_MODE, COL_DATE_P);
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(agentTransactionDescQuery, new String[]{String.valueOf(modeForUUID)});
		try {
			if (cursor.moveToFirst()) {
				do {
					AgentTransactionModel agentTransactionModel = new AgentTransactionModel();
					agentTransactionModel.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
					agentTransactionModel.setColDate(cursor.getLong(cursor.getColumnIndex(COL_DATE)));
					agentTransactionModel.setColTransactionDesc(cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_DESC)));
					agentTransactionModel.setColType(cursor.getString(cursor.getColumnIndex(COL_TYPE)));
					agentTransactionModel.setColAmount(cursor.getString(cursor.getColumnIndex(COL_AMOUNT)));
					agentTransactionModel.setColAccountno(cursor.getString(cursor.getColumnIndex(COL_ACCOUNTNO)));
					agentTransactionModel.setColAgentaccountNo(cursor.getString(cursor.getColumnIndex(COL_AGENTACCOUNTNO)));
					agentTransactionModel.setTransactionMode(cursor.getString(cursor.getColumnIndex(COL_TRANS_MODE)));
					agentTransactionModel.setAgentId(cursor.getInt(cursor.getColumnIndex(COL_AGENT_ID)));
					agentTransactionModel.setDuplicateTrans(cursor.getString(cursor.getColumnIndex(COL_DUPLICATE_TRANS)));
					agentTransactionModel.setCreationDateTime(cursor.getString(cursor.getColumnIndex(COL_CREATION_DATE)));

					models.add(agentTransactionModel);
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get linked customer from database");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return models;

	}
	/**
	 * Finds a stored transaction by agent account, amount, account number, type and TransDate
	 * range. It returns the last match in ascending TransDate order, which is the newest one, or
	 * null when none matches.
	 */
	public AgentTransactionModel getTxnDetailsByModeAndOthers(String agAccNo, String amount, String acNo, String debit, String fromDate, String toDate, String txnMode) {
		String TRANSACTIONTXT_SELECT_QUERY;
		String[] txnArgs;

		// Any mode other than "0" adds an exact TransactionMode filter. txnMode must not be null,
		// because it is trimmed first.
		if(!txnMode.trim().equals("0")){
			TRANSACTIONTXT_SELECT_QUERY = String.format("SELECT  * FROM %s WHERE  %s >= ? and %s <= ? and %s = ? and %s = ? and %s = ? and %s = ? and %s = ? ORDER BY %s ASC",
					"TransactionDetails", COL_DATE_P, COL_DATE_P, COL_AGENTACCOUNTNO, COL_AMOUNT, COL_ACCOUNTNO,
					COL_TYPE, COL_TRANS_MODE, COL_DATE_P);
			// Amount is REAL, so bound "150" matches a stored 150.0. The dates are bound as text
			// and compared as text against the TEXT TransDate column.
			txnArgs = new String[]{String.valueOf(fromDate), String.valueOf(toDate), String.valueOf(agAccNo), String.valueOf(amount),
					String.valueOf(acNo), String.valueOf(debit), txnMode};
		}else{
			//If mode of transaction is 0 then mode of transaction is not included
			TRANSACTIONTXT_SELECT_QUERY = String.format("SELECT  * FROM %s WHERE  %s >= ? and %s <= ? and %s = ? and %s = ? and %s = ? and %s = ?  ORDER BY %s ASC",
					"TransactionDetails", COL_DATE_P, COL_DATE_P, COL_AGENTACCOUNTNO, COL_AMOUNT, COL_ACCOUNTNO,
					COL_TYPE, COL_DATE_P);
			// Six arguments for the six placeholders; the mode argument is not sent.
			txnArgs = new String[]{String.valueOf(fromDate), String.valueOf(toDate), String.valueOf(agAccNo), String.valueOf(amount),
					String.valueOf(acNo), String.valueOf(debit)};
		}


		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(TRANSACTIONTXT_SELECT_QUERY, txnArgs);
		AgentTransactionModel agentTransactionModel = null;
		try {
			// Each pass replaces the model, so the newest matching TransDate wins.
			if (cursor.moveToFirst()) {
				do {
					agentTransactionModel = new AgentTransactionModel();
					agentTransactionModel.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
					agentTransactionModel.setColDate(cursor.getLong(cursor.getColumnIndex(COL_DATE)));
					agentTransactionModel.setColTransactionDesc(cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_DESC)));
					agentTransactionModel.setColType(cursor.getString(cursor.getColumnIndex(COL_TYPE)));
					agentTransactionModel.setColAmount(cursor.getString(cursor.getColumnIndex(COL_AMOUNT)));
					agentTransactionModel.setColAccountno(cursor.getString(cursor.getColumnIndex(COL_ACCOUNTNO)));
					agentTransactionModel.setColAgentaccountNo(cursor.getString(cursor.getColumnIndex(COL_AGENTACCOUNTNO)));
					agentTransactionModel.setTransactionMode(cursor.getString(cursor.getColumnIndex(COL_TRANS_MODE)));
					agentTransactionModel.setAgentId(cursor.getInt(cursor.getColumnIndex(COL_AGENT_ID)));
					agentTransactionModel.setDuplicateTrans(cursor.getString(cursor.getColumnIndex(COL_DUPLICATE_TRANS)));
					agentTransactionModel.setCreationDateTime(cursor.getString(cursor.getColumnIndex(COL_CREATION_DATE)));

				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get linked customer from database");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return agentTransactionModel;

	}
	/**
	 * Returns the transaction with this row id, or null when none exists.
	 */
	public AgentTransactionModel getTransDetailsByRowId(long mRowId) {
		AgentTransactionModel agentTransactionModel = null;

		// The long is formatted straight into the SQL, so no arguments are bound. ID reaches the
		// Id column because SQL names ignore case.
		String TRANSACTIONTXT_SELECT_QUERY = String.format("SELECT   * FROM %s WHERE ID = %s  ",
						"TransactionDetails", String.valueOf(mRowId));

		// "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except under low
		// disk space scenarios)
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(TRANSACTIONTXT_SELECT_QUERY, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					agentTransactionModel = new AgentTransactionModel();
					agentTransactionModel.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
					agentTransactionModel.setColDate(cursor.getLong(cursor.getColumnIndex(COL_DATE)));
					agentTransactionModel.setColTransactionDesc(cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_DESC)));
					agentTransactionModel.setColType(cursor.getString(cursor.getColumnIndex(COL_TYPE)));
					agentTransactionModel.setColAmount(cursor.getString(cursor.getColumnIndex(COL_AMOUNT)));
					agentTransactionModel.setColAccountno(cursor.getString(cursor.getColumnIndex(COL_ACCOUNTNO)));
					agentTransactionModel.setColAgentaccountNo(cursor.getString(cursor.getColumnIndex(COL_AGENTACCOUNTNO)));
					agentTransactionModel.setTransactionMode(cursor.getString(cursor.getColumnIndex(COL_TRANS_MODE)));
					agentTransactionModel.setAgentId(cursor.getInt(cursor.getColumnIndex(COL_AGENT_ID)));
					agentTransactionModel.setDuplicateTrans(cursor.getString(cursor.getColumnIndex(COL_DUPLICATE_TRANS)));
					agentTransactionModel.setCreationDateTime(cursor.getString(cursor.getColumnIndex(COL_CREATION_DATE)));

				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get linked customer from database");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return agentTransactionModel;

	}
	/**
	 * Looks up the row id of a stored transaction by matching seven of the model's fields exactly.
	 * TransDate and the other columns are not compared.
	 */
	public int getRowIdByTransactionModel(AgentTransactionModel model) {
		String type = model.getColType();
		String transMode = model.getTransactionMode();
		int agentId = model.getAgentId();
		String amount = model.getColAmount();
		String accNo = model.getColAccountno();
		String agAccNo = model.getColAgentAccountNo();
		String desc = model.getColTransactionDesc();
		// Zero is returned when nothing matches. AUTOINCREMENT ids start at 1, so zero never names
		// a real row.
		int rowId =0;

		String TRANSACTIONTXT_SELECT_QUERY = String.format("SELECT   * FROM %s WHERE %s = ? and %s = ?  and %s = ? "
						+ "and %s = ? and %s = ? and %s = ? and %s = ? ",
				"TransactionDetails", COL_TYPE, COL_TRANS_MODE, AGENT_ID,
				COL_AMOUNT, COL_ACCOUNTNO, COL_AGENTACCOUNTNO, COL_TRANSACTION_DESC);

		// "getReadableDatabase()" and "getWriteableDatabase()" return the same object (except under low
		// disk space scenarios)
		SQLiteDatabase db = getReadableDatabase();
		// Amount is compared under REAL affinity, so "150.00" matches a stored 150.0. The int
		// agent id is turned into text here and converted back by the INTEGER affinity of AgentId.
		Cursor cursor = db.rawQuery(TRANSACTIONTXT_SELECT_QUERY, new String[]{String.valueOf(type), String.valueOf(transMode),
				String.valueOf(agentId), String.valueOf(amount), String.valueOf(accNo), String.valueOf(agAccNo), String.valueOf(desc)});

		try {
			// Only the first matching row is used
			if (cursor.moveToFirst()) {
				// When several rows share all seven values, only the first row SQLite returns is
				// used.
				rowId = cursor.getInt(cursor.getColumnIndex(COL_ID));
			}
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to get linked customer from database");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// Callers can pass this id to updateAgentTxnDetails or deleteSingleTxn when their model
		// came from a method that does not set it.
		return rowId;

	}
	/**
	 * Removes every transaction whose TransactionMode equals the argument, across all agents and
	 * accounts.
	 */
	public void deleteAllTxnDetails(String mAgentAccountNo) {
		// Create and/or open the database for writing
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {
			// The only filter is TransactionMode; the argument is compared against that column and
			// no other.
			db.delete("TransactionDetails", COL_TRANS_MODE+ " = " + "? ", new String[]{ mAgentAccountNo});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to delete deleteAllTxnDetails");
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Deletes at most one row, because the row id must match along with the agent id and the
	 * transaction mode. If either of those differs, nothing is removed.
	 */
	public void deleteSingleTxn(int dRowId, String mAgentAccountNo, int agentId) {
		// Create and/or open the database for writing
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {
			// The mode argument binds to TransactionMode, and dRowId binds to the Id primary key.
			db.delete("TransactionDetails",  AGENT_ID + "="
					+ "?" + " " + " AND " + COL_TRANS_MODE
					+ "=? AND " + COL_ID + " = " + "? ", new String[]{ String.valueOf(agentId), mAgentAccountNo, String.valueOf(dRowId)});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to delete deleteAllTxnDetails");
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Deletes a row only when seven fields match: agent id, amount, account number, TransDate,
	 * type, mode and row id. Arguments are bound in that order.
	 */
	public void deleteSingleTxn(String agId, String amount, String accNo, String type, String mAgentAccountNo, String date, String rowId) {
		// Create and/or open the database for writing
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {
			// The date is compared as text against the TEXT TransDate column, so it must be in the
			// digit form that insertAgentTxnDetails stored.
			db.delete("TransactionDetails",  AGENT_ID + "=? AND "+ COL_AMOUNT + "=? AND " + COL_ACCOUNTNO
					+ "=? AND " + COL_DATE + "=? AND " + COL_TYPE
							+ "=? AND " + COL_TRANS_MODE + "=? AND " + "ID = " + "? ",

					new String[]{agId, amount, accNo, date, type, mAgentAccountNo, rowId});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to delete deleteAllTxnDetails");
		} finally {
			db.endTransaction();
		}
	}


	/**
	 * Removes transactions dated strictly before from, for the given AgentAccountNO and
	 * TransactionMode. For example, from 5000 keeps a row dated 5000 and removes one dated 4999.
	 */
	public void deleteTxnDetailsRecord(long from, String agId, String mAgentAccountNo) {
		// Create and/or open the database for writing
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {
			// agId binds to the AgentAccountNO column and mAgentAccountNo to TransactionMode, in
			// that order.
			db.delete("TransactionDetails",  COL_DATE + " < " + " ?  " + " AND " + COL_AGENTACCOUNTNO + " = " + "? "
					+ " AND " + COL_TRANS_MODE + " = " + "?", new String[]{ String.valueOf(from), agId, mAgentAccountNo});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d("DatabaseHelper", "Error while trying to delete deleteAllTxnDetails");
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Adds one transaction row with no duplicate check. SQLite assigns the Id, which
	 * getRowIdByTransactionModel can find later.
	 */
	public void insertAgentTxnDetails(AgentTransactionModel transactionModel) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();

		try {

			ContentValues values = new ContentValues();
			values.put(COL_DATE, transactionModel.getColDate());
			values.put(COL_TRANSACTION_DESC, transactionModel.getColTransactionDesc());
			values.put(COL_TYPE, transactionModel.getColType());
			values.put(COL_AMOUNT, transactionModel.getColAmount());
			values.put(COL_ACCOUNTNO, transactionModel.getColAccountno());
			values.put(COL_AGENTACCOUNTNO, transactionModel.getColAgentAccountNo());
			values.put(COL_TRANS_MODE, transactionModel.getTransactionMode());
			values.put(COL_AGENT_ID, transactionModel.getAgentId());
			values.put(COL_DUPLICATE_TRANS, transactionModel.getDuplicateTrans());
			// CreationDateTime is declared INTEGER, but the read methods return it through
			// getString.
			values.put(COL_CREATION_DATE, transactionModel.getCreationDateTime());

			// Notice how we haven't specified the primary key. SQLite auto increments the primary key column.
			db.insert("TransactionDetails", null, values);
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.d("BANKMILLMOBILE", "Error while trying to add post to database");
		}
		finally {
			db.endTransaction();
		}
	}
	/**
	 * Rewrites the ten data columns of the stored transaction that has the model's agent id,
	 * account number, agent account number and row id. When none matches, nothing is written.
	 */
	public void updateAgentTxnDetails(AgentTransactionModel model) {
		// Create and/or open a database that will be used for reading and writing.
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {

			ContentValues values = new ContentValues();
			values.put(COL_DATE, model.getColDate());
			values.put(COL_TRANSACTION_DESC, model.getColTransactionDesc());
			values.put(COL_TYPE, model.getColType());
			values.put(COL_AMOUNT, model.getColAmount());
			values.put(COL_ACCOUNTNO, model.getColAccountno());
			values.put(COL_AGENTACCOUNTNO, model.getColAgentAccountNo());
			values.put(COL_TRANS_MODE, model.getTransactionMode());
			values.put(COL_AGENT_ID, model.getAgentId());
			values.put(COL_DUPLICATE_TRANS, model.getDuplicateTrans());
			values.put(COL_CREATION_DATE, model.getCreationDateTime());

			// The WHERE values come from the model being saved, so changing any of those four
			// fields makes the update miss the row. A model whose id was never set, such as one
			// from getTransactionDetails or getLastOnlineTransaction, needs its id from
			// getRowIdByTransactionModel first.
			db.update("TransactionDetails", values, AGENT_ID + "= ? AND " + COL_ACCOUNTNO + "= ?  AND " +
					COL_AGENTACCOUNTNO + "= ? "	+ " AND " + COL_ID + "= ?", new String[]{String.valueOf(model.getAgentId()), model.getColAccountno(),
					model.getColAgentAccountNo(), String.valueOf(model.getId())});

			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.d("BANKMILLMOBILE", "Error while trying to add post to database");
		}
		finally {
			db.endTransaction();
		}
	}
    //End of all AgentTransactionModel methods
}
