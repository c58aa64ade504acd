/*
 * Caches the accounts linked to a collection agent in the local database and keeps their balances
 * current. Static helpers wrap DatabaseHelper calls, print and swallow any exception, and return
 * null from lookups when the query throws, so callers must null-check. saveAll is the sync path.
 * It parses an XML server response, deletes the agent's cached rows, inserts one LinkedCustomer
 * per returned account, and then writes the agent's limits into an AgentDetails row. update later
 * adjusts one cached customer balance after a transaction.
 */
package com.belrofen.bankmill.model;

import android.content.Context;
import android.widget.Toast;

import com.belrofen.bankmill.dbhandler.DatabaseHelper;
import com.belrofen.bankmill.helper.XMLHelper;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LinkedCustomer {
	/**
	 * Column-name strings for the linked-customer record, public so other classes can share the
	 * same names.
	 */
	public static final String COL_AGT_ID = "AgentId";
	public static final String COL_AGT_ACC_NO = "AgentAccountNo";
	public static final String COL_AGT_MOB_NO = "AgentMobileNo";
	public static final String COL_AGT_CRT_BAL = "AgentCurrentBalance";
	public static final String COL_AGENT_TRANSACTION_LIMIT = "AgentTransactionLimit";
	public static final String COL_CUS_ACC_NO = "CustomerAccountNo";
	public static final String COL_CUS_CRT_BAL = "CustomerCurrentBalance";
	public static final String COL_CUSTOMER_TRANSACTION_LIMIT = "CustomerTransactionLimit";
	public static final String COL_DATE_TIME = "CurrentDateTime";
	public static final String COL_STILL_PERIOD = "StillPeriod";
	public static final String COL_CUS_NAME = "CustomerName";
	public static final String COL_PROD_NAME = "ProductName";
	public static final String COL_AGENT_ACTUAL_BALANCE = "AgentActualBalance";
	public static final String COL_PRODUCT_WITHDRAWAL_ALLOWED = "ProductWithdrawalAllowed";
	public static final String COL_OLD_ACCOUNT_NO = "OldAccountNO";
	public static final String COL_OLD_ACCOUNTNO_ACTUAL = "OldAccountNoActual";

	private String agentAccountNo;
	private String agentMobileNo;
	private double agentCurrentBalance;
	private double agentActualBalance;
	private String customerAccountNo;
	private double customerCurrentBalance;
	/**
	 * Epoch milliseconds; saveAll stamps every row from one sync with the same Date value.
	 */
	private long currentDateTime;
	/**
	 * saveAll stores 0 here for every row it inserts.
	 */
	private int stillPeriod;
	private int agentId;
	private String customerName;
	private String productName;
	private String productWithdrawalAllowed;
	/**
	 * saveAll fills both this and OldAccountNoActual from the sixth comma field of a record, so
	 * after a sync the two hold the same text.
	 */
	private String OldAccountNO;
	private String OldAccountNoActual;
	/**
	 * saveAll copies the agent-wide value read from the ACCOUNT_LIMIT tag into every customer row.
	 */
	private double AgentTransactionLimit;
	/**
	 * Per-customer limit, parsed by saveAll from the seventh comma field of a record.
	 */
	private double CustomerTransactionLimit;

	/**
	 * XML tag names read by saveAll; the element named by KEY_RESULT carries the linked accounts
	 * packed as pipe-separated records of comma-separated fields.
	 */
	static final String KEY_RESULT = "CUSTOMER_LINKED_ACS";
	static final String KEY_RESPONSE = "RESPONSE";
	static final String KEY_ERROR_CODE = "ERRORCODE";
	static final String AGENT_ACCOUNT_NO = "AGENT_ACCOUNT_NO";
	static final String AGENT_ID = "AGENT_ID";
	static final String PHONE_NO = "PHONE_NO";
	static final String AGENT_CURRENT_BALANCE = "AGENT_CURRENT_BALANCE";
	static final String OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT = "OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT";
	static final String OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT = "OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT";
	/**
	 * Reads the ACCOUNT_LIMIT tag, whatever the constant's name suggests.
	 */
	static final String AGENT_TRANSACTION_LIMIT = "ACCOUNT_LIMIT";
	static final String AGENT_WITHDRAWAL_AMOUNT_LIMIT = "AGENT_WITHDRAWAL_AMOUNT_LIMIT";
	static final String AGENT_WITHDRAWAL_AMOUNT_LIMIT_USED = "AGENT_WITHDRAWAL_AMOUNT_LIMIT_USED";
	static final String AGENT_DEPOSIT_AMOUNT_LIMIT = "AGENT_DEPOSIT_AMOUNT_LIMIT";
	static final String AGENT_DEPOSIT_AMOUNT_LIMIT_USED = "AGENT_DEPOSIT_AMOUNT_LIMIT_USED";
	static final String WITHDRAWAL_BY_AGENT_ALLOWED = "WITHDRAWAL_BY_AGENT_ALLOWED";
	/**
	 * Maps to the OLD_ACCOUNT_NO tag; its value goes to the agent record, not the customer rows.
	 */
	static final String AGENT_OLD_ACCOUNT_NO = "OLD_ACCOUNT_NO";
	static final String SINGLE_TRANSACTION_AMOUNT_LIMIT = "SINGLE_TRANSACTION_AMOUNT_LIMIT";

	public String getCustomerAccountNo() {
		return customerAccountNo;
	}

	public void setCustomerAccountNo(String customerAccountNo) {
		this.customerAccountNo = customerAccountNo;
	}

	public double getCustomerCurrentBalance() {
		return customerCurrentBalance;
	}

	public void setCustomerCurrentBalance(double customerCurrentBalance) {
		this.customerCurrentBalance = customerCurrentBalance;
	}

	public long getCurrentDateTime() {

		return currentDateTime;
	}

	public void setCurrentDateTime(long currentDateTime) {
		this.currentDateTime = currentDateTime;
	}

	public int getStillPeriod() {
		return stillPeriod;
	}

	public void setStillPeriod(int stillPeriod) {
		this.stillPeriod = stillPeriod;
	}

	public String getAgentAccountNo() {
		return agentAccountNo;
	}

	public void setAgentAccountNo(String agentAccountNo) {
		this.agentAccountNo = agentAccountNo;
	}

	public String getAgentMobileNo() {
		return agentMobileNo;
	}

	public void setAgentMobileNo(String agentMobileNo) {
		this.agentMobileNo = agentMobileNo;
	}

	public double getAgentCurrentBalance() {
		return agentCurrentBalance;
	}

	public void setAgentCurrentBalance(double agentCurrentBalance) {
		this.agentCurrentBalance = agentCurrentBalance;
	}

	public int getAgentId() {
		return agentId;
	}

	public void setAgentId(int agentId) {
		this.agentId = agentId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public double getAgentActualBalance() {
		return agentActualBalance;
	}

	public void setAgentActualBalance(double agentActualBalance) {
		this.agentActualBalance = agentActualBalance;
	}

	public String getProductWithdrawalAllowed() {
		return productWithdrawalAllowed;
	}

	public void setProductWithdrawalAllowed(String productWithdrawalAllowed) {
		this.productWithdrawalAllowed = productWithdrawalAllowed;
	}

	public String getOldAccountNO() {
		return OldAccountNO;
	}

	public void setOldAccountNO(String oldAccountNO) {
		OldAccountNO = oldAccountNO;
	}

	public String getOldAccountNoActual() {
		return OldAccountNoActual;
	}

	public void setOldAccountNoActual(String oldAccountNoActual) {
		OldAccountNoActual = oldAccountNoActual;
	}

	public double getAgentTransactionLimit() {
		return AgentTransactionLimit;
	}

	public void setAgentTransactionLimit(double agentTransactionLimit) {
		AgentTransactionLimit = agentTransactionLimit;
	}

	public double getCustomerTransactionLimit() {
		return CustomerTransactionLimit;
	}

	public void setCustomerTransactionLimit(double customerTransactionLimit) {
		CustomerTransactionLimit = customerTransactionLimit;
	}

	/**
	 * Looks up one cached row by agent and customer account number, leaving the old-account
	 * argument empty; returns null if the query throws.
	 */
	public static LinkedCustomer get(String agentID, String customerID,
			DatabaseHelper dbHelper) {
		LinkedCustomer linkedCustomer = null;
		try {
			linkedCustomer = dbHelper.getLinkedCustomerByAccNos(agentID,
					customerID, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return linkedCustomer;
	}

	/**
	 * Same list query as getAgent, but with an empty agent argument; returns null if the query
	 * throws.
	 */
	public static List<LinkedCustomer> get(DatabaseHelper dbHelper) {
		List<LinkedCustomer> linkedCustomer = null;
		try {
			linkedCustomer = dbHelper.getListOfLinkedCustomer("");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return linkedCustomer;
	}

	public static List<LinkedCustomer> getAgent(String agentID,
			DatabaseHelper dbHelper) {
		List<LinkedCustomer> linkedCustomer = null;
		try {
			linkedCustomer = dbHelper.getListOfLinkedCustomer(agentID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return linkedCustomer;
	}

	/**
	 * Variant of get that matches on the old account ID, passing an empty customer account number
	 * instead.
	 */
	public static LinkedCustomer getOldAccountDetails(String agentID,
			String ID, DatabaseHelper dbHelper) {
		LinkedCustomer linkedCustomer = null;
		try {
			linkedCustomer = dbHelper.getLinkedCustomerByAccNos(agentID, "", ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return linkedCustomer;
	}

	/**
	 * Read-modify-write of one customer's cached balance; if no row is found it returns without
	 * writing. Example: balance 500.0, amount 200.0 and type "w" give 300.0, while any other type,
	 * such as "D", gives 700.0. A null transType throws inside the try and is only printed.
	 */
	public static void update(String agentID, String customerID, double amount,
			String transType, DatabaseHelper dbHelper) {
		try {
			LinkedCustomer linkedCustomer = dbHelper.getLinkedCustomerByAccNos(
					agentID, customerID, "");
			double currentAmount = 0.0;
			if (linkedCustomer != null)
				currentAmount = linkedCustomer.getCustomerCurrentBalance();
			else
				return;

			// Withdrawals reduce the balance, other types add to it
			if (transType.equalsIgnoreCase("W"))
				linkedCustomer.setCustomerCurrentBalance(currentAmount - amount);
			else
				linkedCustomer.setCustomerCurrentBalance(currentAmount + amount);

			// Persists the whole object, so every other field read back by the lookup is written
			// unchanged.
			dbHelper.updateLinkedCustomer(linkedCustomer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Persists a caller-built object; failures are printed, not rethrown.
	 */
	public static void updateLinkedCustomer(LinkedCustomer linkedCustomer,
			DatabaseHelper dbHelper) {
		try {
			dbHelper.updateLinkedCustomer(linkedCustomer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nothing is returned to the caller; refusals and failures are reported only through Toasts,
	 * so the Context must be able to show them.
	 */
	public static void saveAll(Context context, String xmlStr,
			DatabaseHelper databaseHelper) {

		XMLHelper xmlHelper = new XMLHelper();
		// get the XML response and parse accordingly
		Document doc = xmlHelper.getDomElement(String.valueOf(xmlStr));

		// Check result is null then return
		if (doc == null) {
			// An empty or unparseable response is reported as a connection failure.
			Toast.makeText(context, "Check your connection and try again",
					Toast.LENGTH_LONG).show();
			return;
		}
		NodeList nl = doc.getElementsByTagName(KEY_RESPONSE);

		// Required values
		// Agent table
		int agentId = 0;
		String agentAccountNo = "", agentMobNo = "", linkedAccounts = "";
		// Stays NA only when no RESPONSE element reports error code 0.
		String withdrawalByAgentAllowed = "NA";
		// Collection table
		double AgentTransactionLimit = 0.0, agentOffLineWithdrawalLimit = 0.0, agentOffLineDepositLimit = 0.0;
		double agentWithdrawalLimit = 0.0, agentWithdrawalLimitUsed = 0.0;
		double agentDepositLimit = 0.0, agentDepositLimitUsed = 0.0;
		double agentCurBalance = 0.0;
		String oldAccountNo = "";
		// Holds the code of the last RESPONSE element, which alone decides the outcome below; with
		// no elements it stays 0 and the success branch runs with empty data.
		int errorCode = 0;
		double SingleTransactionLimit=0.0;

		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);

			// Get error code
			errorCode = Integer
					.parseInt(xmlHelper.getValue(e, KEY_ERROR_CODE));

			// Fields are read only from successful elements. accountNo is reused as a scratch
			// holder for each raw tag value, so a blank tag keeps the 0 default instead of being
			// parsed.
			if (errorCode == 0) {
				linkedAccounts = xmlHelper.getValue(e, KEY_RESULT);
				String accountNo = xmlHelper.getValue(e, AGENT_ACCOUNT_NO)
						.trim();
				// The agent ID is parsed only when the trimmed agent account number is non-empty.
				if (accountNo != null && !accountNo.isEmpty())
					agentId = Integer.parseInt(xmlHelper.getValue(e, AGENT_ID));
				agentAccountNo = xmlHelper.getValue(e, AGENT_ACCOUNT_NO).trim();
				agentMobNo = xmlHelper.getValue(e, PHONE_NO);
				// Offline collection agent current balance
				accountNo = xmlHelper.getValue(e, AGENT_CURRENT_BALANCE);
				if (accountNo != null && !accountNo.isEmpty())
					agentCurBalance = Double.parseDouble(xmlHelper.getValue(e,
							AGENT_CURRENT_BALANCE));
				accountNo = xmlHelper.getValue(e,
						OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT);
				if (accountNo != null && !accountNo.isEmpty())
					agentOffLineWithdrawalLimit = Double.parseDouble(xmlHelper
							.getValue(e,
									OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT));
				accountNo = xmlHelper.getValue(e,
						OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT);
				if (accountNo != null && !accountNo.isEmpty())
					agentOffLineDepositLimit = Double.parseDouble(xmlHelper
							.getValue(e,
									OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT));
				// Agent transaction limit

				accountNo = xmlHelper.getValue(e, AGENT_TRANSACTION_LIMIT);
				if (accountNo != null && !accountNo.isEmpty())
					AgentTransactionLimit = Double.parseDouble(xmlHelper
							.getValue(e, AGENT_TRANSACTION_LIMIT));
				accountNo = xmlHelper.getValue(e, AGENT_WITHDRAWAL_AMOUNT_LIMIT);
				if (accountNo != null && !accountNo.isEmpty())
					agentWithdrawalLimit = Double.parseDouble(xmlHelper
							.getValue(e, AGENT_WITHDRAWAL_AMOUNT_LIMIT));
				accountNo = xmlHelper.getValue(e,
						AGENT_WITHDRAWAL_AMOUNT_LIMIT_USED);
				if (accountNo != null && !accountNo.isEmpty())
					agentWithdrawalLimitUsed = Double.parseDouble(xmlHelper
							.getValue(e, AGENT_WITHDRAWAL_AMOUNT_LIMIT_USED));
				accountNo = xmlHelper.getValue(e,
						AGENT_DEPOSIT_AMOUNT_LIMIT_USED);
				if (accountNo != null && !accountNo.isEmpty())
					agentDepositLimitUsed = Double.parseDouble(xmlHelper
							.getValue(e, AGENT_DEPOSIT_AMOUNT_LIMIT_USED));
				accountNo = xmlHelper.getValue(e, AGENT_DEPOSIT_AMOUNT_LIMIT);
				if (accountNo != null && !accountNo.isEmpty())
					agentDepositLimit = Double.parseDouble(xmlHelper.getValue(e,
							AGENT_DEPOSIT_AMOUNT_LIMIT));
				accountNo = xmlHelper.getValue(e,
						SINGLE_TRANSACTION_AMOUNT_LIMIT);
				if (accountNo != null && !accountNo.isEmpty())
					SingleTransactionLimit = Double
							.parseDouble(xmlHelper
									.getValue(e,
											SINGLE_TRANSACTION_AMOUNT_LIMIT));

				oldAccountNo = xmlHelper.getValue(e, AGENT_OLD_ACCOUNT_NO);
				withdrawalByAgentAllowed = xmlHelper.getValue(e,
						WITHDRAWAL_BY_AGENT_ALLOWED);
				// A missing tag value becomes NO, which differs from the NA kept when no
				// successful element was seen.
				if (withdrawalByAgentAllowed == null)
					withdrawalByAgentAllowed = "NO";
			}
		}
		// Code 100 and any unknown non-zero code both show the connection message, and 105 shows a
		// failure message; only code 0 stores data.
		if (errorCode != 0 && errorCode != 100 && errorCode != 105)
			Toast.makeText(context, "Check your connection and try again",
					Toast.LENGTH_LONG).show();
		else {
			if (errorCode == 100)
				Toast.makeText(context, "Check your connection and try again",
						Toast.LENGTH_LONG).show();
			else if (errorCode == 105)
				Toast.makeText(context, "Transaction failed.",
						Toast.LENGTH_LONG).show();
			else {
				// One timestamp shared by every row inserted in this sync.
				long dateTimeVar = new Date().getTime();
				String result = linkedAccounts;
				// The pipe is escaped because split takes a regex, and a bare | would split
				// between every character.
				String[] mainResult = result.split("\\|");
				// The agent's existing rows are removed before any insert, so a refresh replaces
				// the cached list instead of adding duplicates. This also clears them when the
				// server replies that the user is not an agent or has no linked accounts.
				if (mainResult.length > 0) {
					deleteAll(agentAccountNo, databaseHelper);
				}

				// This sentinel text in the first record stops the sync, so no rows are inserted
				// and the agent details are left untouched.
				if (mainResult[0].toString().equalsIgnoreCase(
						"User is not an agent")) {
					Toast.makeText(context, "User is not an agent.",
							Toast.LENGTH_LONG).show();
				} else {
					System.out.println("results:" + mainResult.length);
					String finalCustomer = "";
					// An empty first record skips both the inserts and the agent update.
					if (mainResult[0].toString().length() > 0) {
						// For the not-linked sentinel the inserts are skipped, but the agent
						// details below are still refreshed.
						if (!mainResult[0].toString().trim()
								.equalsIgnoreCase("ACCOUNT NOT LINKED WITH AGENT.")) {
							for (String object : mainResult) {
								// Fields by position are 0 customer account, 1 balance, 2 product,
								// 3 customer name, 4 withdrawal-allowed flag, 5 old account number
								// and 6 customer limit. Example: "1001,250.5,SAV,X,Y,77,5000"
								// gives account 1001, balance 250.5 and limit 5000, with 77 in
								// both old-account fields.
								String[] values = object.split(",");
								finalCustomer = values[5];

								// A parse error in one record, such as a non-numeric balance, is
								// printed and that record is skipped; later records are still
								// inserted.
								try {
									// Rows are inserted only when the agent account number is
									// neither empty nor a single space.
									if (!agentAccountNo.equalsIgnoreCase("")
											&& !agentAccountNo
													.equalsIgnoreCase(" ")) {
										// Linked account row
										LinkedCustomer customer = new LinkedCustomer();
										// Populate agent table
										customer.setAgentAccountNo(agentAccountNo);
										customer.setAgentMobileNo(agentMobNo);
										customer.setAgentCurrentBalance(agentCurBalance);
										// Populate customer table
										customer.setCustomerAccountNo(values[0]);
										customer.setCustomerCurrentBalance(Double
												.parseDouble(values[1]));
										// Others
										customer.setCurrentDateTime(dateTimeVar);
										customer.setStillPeriod(0);
										customer.setAgentId(agentId);
										customer.setProductName(values[2]);
										customer.setCustomerName(values[3]);
										customer.setProductWithdrawalAllowed(values[4]);
										customer.setOldAccountNoActual(values[5]);
										customer.setOldAccountNO(finalCustomer);
										customer.setCustomerTransactionLimit(Double.parseDouble(values[6]));
										customer.setAgentTransactionLimit(AgentTransactionLimit);
										databaseHelper
												.insertLinkedCustomer(customer);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						// Store agent details when an agent account is present
						if (!agentAccountNo.equalsIgnoreCase("")
								&& !agentAccountNo.equalsIgnoreCase(" ")) {
							// Update agent details
							AgentDetails dbAgent = AgentDetails.getAgent(
									String.valueOf(agentId), databaseHelper);
							// An existing agent row keeps its ID and account number; only its
							// limits and flags are refreshed.
							if (dbAgent != null) {
								dbAgent.setAgentDepositLimit(agentDepositLimit);
								dbAgent.setAgentDepositLimitUsed(agentDepositLimitUsed);
								dbAgent.setAgentWithdrawalLimit(agentWithdrawalLimit);
								dbAgent.setAgentWithdrawalLimitUsed(agentWithdrawalLimitUsed);
								dbAgent.setSingleTransactionLimit(SingleTransactionLimit);
								dbAgent.setAgentOldAccountNO(oldAccountNo);
								dbAgent.setAgentTransactionLimit(AgentTransactionLimit);
								dbAgent.setWithdrawalByAgentAllowed(withdrawalByAgentAllowed);
								dbAgent.setAgentOffLineCollWithdrawalLimit(agentOffLineWithdrawalLimit);
								dbAgent.setAgentOffLineCollDepositLimit(agentOffLineDepositLimit);
								databaseHelper.updateAgentDetails(dbAgent);
							} else {
								// Add a new agent detail
								AgentDetails baseAgent = new AgentDetails();
								// A new record also gets the agent ID and account number, and it
								// is passed to updateAgentDetails in the same way as an existing
								// one.
								baseAgent.setAgentId(agentId);
								baseAgent.setAgentDepositLimit(agentDepositLimit);
								baseAgent.setAgentDepositLimitUsed(agentDepositLimitUsed);
								baseAgent.setAgentWithdrawalLimit(agentWithdrawalLimit);
								baseAgent.setAgentWithdrawalLimitUsed(agentWithdrawalLimitUsed);
								baseAgent.setSingleTransactionLimit(SingleTransactionLimit);
								baseAgent.setAgentOldAccountNO(oldAccountNo);
								baseAgent.setAgentTransactionLimit(AgentTransactionLimit);
								baseAgent.setAgentAccountNo(agentAccountNo);
								baseAgent.setWithdrawalByAgentAllowed(withdrawalByAgentAllowed);
								// Collection table
								baseAgent.setAgentOffLineCollWithdrawalLimit(agentOffLineWithdrawalLimit);
								baseAgent.setAgentOffLineCollDepositLimit(agentOffLineDepositLimit);
								databaseHelper.updateAgentDetails(baseAgent);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Removes the cached rows for the given agent account; errors are printed, so the sync goes on
	 * to the inserts.
	 */
	private static void deleteAll(String agentAccountNo,
			DatabaseHelper databaseHelper) {
		try {
			databaseHelper.deleteLinkedCustomer(agentAccountNo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
