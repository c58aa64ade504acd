/*
 * Stores the values given to a constructor and hands them back through getters; no method changes
 * them afterwards, and every value stays the text it was passed as.
 */
package com.belrofen.bankmill;

/**
 * One statement row: date, transaction description, type, amount, customer account number and,
 * for agent transactions, the mode ("online"/"offline").
 */
public class Statement {

	private String date;
	private String transaction;
	private String type;
	private String amount;
	private String customerAccountNo;
	/**
	 * Stays null when the five-argument constructor is used.
	 */
	private String mode;

	public Statement(String date, String transaction, String type, String amount, String customerAccountNo) {
		this.date = date;
		this.transaction = transaction;
		this.type = type;
		this.amount = amount;
		this.customerAccountNo = customerAccountNo;
	}

	public Statement(String date, String transaction, String type, String amount, String customerAccountNo,
			String mode) {
		// Chains to the five-argument constructor so both paths set the shared fields the same
		// way; only mode is added here.
		this(date, transaction, type, amount, customerAccountNo);
		this.mode = mode;
	}

	public String getDate() {
		return date;
	}

	public String getTransaction() {
		return transaction;
	}

	public String getType() {
		return type;
	}

	public String getAmount() {
		return amount;
	}

	public String getCustomerAccountNo() {
		return customerAccountNo;
	}

	public String getMode() {
		return mode;
	}
}
