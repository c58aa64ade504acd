package com.belrofen.bankmill.BTPrinter;

/**
 * What one printed receipt shows: header image (asset name), account, amounts, balances, agent
 * code and footer lines. Amounts and balances are kept as text.
 */
public class ReceiptDetails {

	private String header;
	private String accountNo;
	private String description;
	private String deposit;
	private String withdrawal;
	private String opBalance;
	private String balance;
	private String agentCode;
	// Nothing sets the first footer line; it prints empty.
	private String footerL1 = "";
	private String footerL2;

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getAccountNo() {
		return accountNo;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDeposit() {
		return deposit;
	}

	public void setDeposit(String deposit) {
		this.deposit = deposit;
	}

	public String getWithdrawal() {
		return withdrawal;
	}

	public void setWithdrawal(String withdrawal) {
		this.withdrawal = withdrawal;
	}

	public String getOpBalance() {
		return opBalance;
	}

	public void setOpBalance(String opBalance) {
		this.opBalance = opBalance;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getAgentCode() {
		return agentCode;
	}

	public void setAgentCode(String agentCode) {
		this.agentCode = agentCode;
	}

	public String getFooterL1() {
		return footerL1;
	}

	public String getFooterL2() {
		return footerL2;
	}

	public void setFooterL2(String footerL2) {
		this.footerL2 = footerL2;
	}
}
