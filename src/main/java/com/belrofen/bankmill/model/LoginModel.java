/*
 * Holds one user's stored login record, including bank name, PIN, version and several feature
 * flags kept as strings, and moves it to and from the local database. saveAll builds a record from
 * its arguments and hands it to DatabaseHelper, and the lookups return whatever the helper finds.
 * Every static helper prints and swallows exceptions, so a lookup yields null when its query
 * throws.
 */
package com.belrofen.bankmill.model;

import com.belrofen.bankmill.dbhandler.DatabaseHelper;

public class LoginModel {
	/**
	 * The Col-prefixed accessors read and write these fields under different names; for example,
	 * setColPassword sets UserPassword.
	 */
	private String MobileNo, UserPassword;
	private String BankName;
	private String VersionNo;
	private String CustomerTransferTxnAllowed;
	private int BankPin;
	private String lastLoginDatetime;
	private String offLineTxnAllowed;
	private String sendSMSFromAgentMobileDirectly;

	public String getOffLineTxnAllowed() {
		return offLineTxnAllowed;
	}

	public void setOffLineTxnAllowed(String offLineTxnAllowed) {
		this.offLineTxnAllowed = offLineTxnAllowed;
	}

	public String getSendSMSFromAgentMobileDirectly() {
		return sendSMSFromAgentMobileDirectly;
	}

	public void setSendSMSFromAgentMobileDirectly(
			String sendSMSFromAgentMobileDirectly) {
		this.sendSMSFromAgentMobileDirectly = sendSMSFromAgentMobileDirectly;
	}

	public String getLastLoginDatetime() {
		return lastLoginDatetime;
	}

	public void setLastLoginDatetime(String lastLoginDatetime) {
		this.lastLoginDatetime = lastLoginDatetime;
	}

	public void setColMobileNo(String ColMobileNo) {
		MobileNo = ColMobileNo;
	}

	public void setColPassword(String ColPassword) {
		UserPassword = ColPassword;
	}
	
	public void setColBankName(String ColBankName) {
		BankName = ColBankName;
	}
	
	public void setColPin(int ColPin) {
		BankPin = ColPin;
	}
	
	public void setColVersionNo(String ColVersionNo) {
		VersionNo = ColVersionNo;
	}
	
	/**
	 * Writes CustomerTransferTxnAllowed, which getCustomerTransferTxnAllowed reads back, even
	 * though the parameter is named Version.
	 */
	public void setCustomerTxnAllowed(String Version) {
		CustomerTransferTxnAllowed = Version;
	}

	public String getColMobileNo() {
		return MobileNo;
	}

	public String getColPassword() {
		return UserPassword;
	}
	
	public String getColBankName() {
		return BankName;
	}
	
	public int getColPin() {
		return BankPin;
	}
	
	public String getColVersionNo() {
		return VersionNo;
	}
	
	public String getCustomerTransferTxnAllowed() {
		return CustomerTransferTxnAllowed;
	}

	/**
	 * Copies each argument onto a new record and saves it in one call; a failure is printed and
	 * nothing is returned.
	 */
	public static void saveAll(String colMobileNo, String colPassword,
			String colBankName, int colPin, String colVersionNo, String customerTxnAllowed,String lastLoginTime,String offLineTxnAllowed,String sendSMSFromAgentMobileDirectly,
			DatabaseHelper databaseHelper) {
		try {
			LoginModel loginData = new LoginModel();
			loginData.setColMobileNo(colMobileNo);
			loginData.setColPassword(colPassword);
			loginData.setColBankName(colBankName);
			loginData.setColPin(colPin);
			loginData.setColVersionNo(colVersionNo);
			loginData.setCustomerTxnAllowed(customerTxnAllowed);
			loginData.setLastLoginDatetime(lastLoginTime);
			loginData.setOffLineTxnAllowed(offLineTxnAllowed);
			loginData.setSendSMSFromAgentMobileDirectly(sendSMSFromAgentMobileDirectly);
			databaseHelper.saveAllLoginDetails(loginData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up a record by user name and password; returns null if the query throws.
	 */
	public static LoginModel getUserDetail(String username, String Password,
			DatabaseHelper databaseHelper) {
		LoginModel loginData = null;
		try {
			loginData = databaseHelper.getLoginDetails(username, Password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loginData;
	}
	
	/**
	 * Looks up a record by mobile number alone, with no password check at this level.
	 */
	public static LoginModel validateUser(String colMobileNo,
			DatabaseHelper databaseHelper) {
		LoginModel loginData = null;
		try {
			loginData =databaseHelper.validateUser(colMobileNo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loginData;
	}

	/**
	 * Passes the user name and password straight to the helper; errors are printed, not rethrown.
	 */
	public static void UpdateUserDetail(String UserName, String UserPassword,
			DatabaseHelper databaseHelper) {
		try {
			databaseHelper.updateLoginDetails(UserName, UserPassword);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
