/*
 * Holds one account's balance and delivery-channel limit data, keyed by account number and tied to
 * a mobile number. Static helpers load, insert, update and delete these records through
 * DatabaseHelper. The update helpers read, change, then write back: get loads the stored record,
 * setters overwrite some fields, and updateUserAccountBalances stores the whole record again. If
 * the lookup fails or finds nothing, the database is left unchanged. getAll and get return null
 * after a thrown exception, so callers must check for null. The COL_ and DEL_CHA_ constants are
 * column-name strings.
 */
package com.belrofen.bankmill.model;

import com.belrofen.bankmill.dbhandler.DatabaseHelper;

import java.util.ArrayList;

public class UserAccountDetails {

    /**
     * Column-name strings for the stored account record; this class only declares them.
     */
    public static final String COL_ACCOUNTNO = "ACCOUNTNO";
    public static final String COL_AMOUNT = "AMOUNT";
    public static final String COL_MOBILENO = "MOBILENO";
    public static final String COL_NAME = "NAME";
    public static final String DEL_CHA_LAST_TXN_DATE = "DEL_CHA_LAST_TXN_DATE";
    public static final String DEL_CHA_LIMIT_BAL = "DELIVERY_CHANNEL_LIMIT_BAL";
    public static final String DEL_CHA_LIMIT_BAL_LEFT = "DEL_CHA_LIMIT_BAL_LEFT";

    private String Name;
    private String MobileNo;
    private String AccountNo;
    private double Amount;
    private double dbDelChannelLimitBalance;
    /**
     * Kept as the raw string from the input row, with no date parsing.
     */
    private String strDelChannelLastTxnDate;
    private double dbDelChannelLimitBalanceLeft;


    public void setColMobileNo(String MobileNoN) {
        this.MobileNo = MobileNoN;
    }

    public void setColAccountNo(String AccountNoN) {
        this.AccountNo = AccountNoN;
    }

    public String getColMobileNo() {
        return this.MobileNo;
    }

    public String getColAccountNo() {
        return this.AccountNo;
    }

    public double getColAmount() {
        return this.Amount;
    }

    public void setColAmount(double Amount) {
        this.Amount = Amount;
    }

    public String getName() {
        return this.Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public double getDelChannelLimitBal() {
        return this.dbDelChannelLimitBalance;
    }

    public void setDelChannelLimitBal(double dbDelChannelLimitBalance) {
        this.dbDelChannelLimitBalance = dbDelChannelLimitBalance;
    }

    public double getDelChannelLimitBalanceLeft() {
        return this.dbDelChannelLimitBalanceLeft;
    }

    public void setDelChannelLimitBalanceLeft(double dbDelChannelLimitBalanceLeft) {
        this.dbDelChannelLimitBalanceLeft = dbDelChannelLimitBalanceLeft;
    }

    public String getDelChannelLastTxnDate() {
        return this.strDelChannelLastTxnDate;
    }

    public void setDelChannelLastTxnDate(String strDelChannelLastTxnDate) {
        this.strDelChannelLastTxnDate = strDelChannelLastTxnDate;
    }


    /**
     * Returns whatever list the helper gives for the mobile number, or null if the helper throws,
     * so an empty result and a failure look different to callers.
     */
    public static ArrayList<UserAccountDetails> getAll(String mobileNo,DatabaseHelper dbHelper) {


        ArrayList<UserAccountDetails> userAccountDetails;

        try {

            userAccountDetails = dbHelper.getAllUserAccountDetails(mobileNo);

        } catch (Exception e) {
            e.printStackTrace();
            userAccountDetails = null;
        }

        return userAccountDetails;


    }

    /**
     * Each row is account|name|amount|limit balance|last txn date|limit balance left. Field 5 is
     * read before field 4, so the date sits between the two balances. A non-numeric amount or a
     * row with fewer than six fields throws inside the loop. That row is skipped, while the
     * remaining rows are still inserted.
     */
    public static void saveAll(String[] resultRowsNew, String mobileNo,DatabaseHelper dbHelper) {


        String resultRow;
        String[] resultFields;
        String name;
        String strAccountNo;
        double dbAmt;
        double dbDelChannelLimitBalance;
        double dbDelChannelLimitBalanceLeft;
        String strDelChannelLastTxnDate;

        // The try sits inside the loop, so each row succeeds or fails on its own, unlike
        // Passbook.saveAll, whose first bad row ends the loop.
        for (int i = 0; i < resultRowsNew.length; i++) {
            try {
                resultRow = resultRowsNew[i];
                System.out.println("resultRow :" + resultRow);
                // split drops trailing empty strings, so a row whose last field (limit balance
                // left) is blank has only five fields; reading index 5 then throws and the row is
                // skipped.
                resultFields = resultRow.split("\\|");


                strAccountNo = resultFields[0];
                name = resultFields[1];
                // parseDouble accepts surrounding whitespace and forms such as "1e3", but it
                // throws on grouped numbers such as "1,000.50", which skips the row.
                dbAmt = Double.parseDouble(resultFields[2]);
                dbDelChannelLimitBalance = Double.parseDouble(resultFields[3]);
                dbDelChannelLimitBalanceLeft = Double.parseDouble(resultFields[5]);
                strDelChannelLastTxnDate = resultFields[4];


                UserAccountDetails userAccountDetails = new UserAccountDetails();

                userAccountDetails.setColAccountNo(strAccountNo);
                userAccountDetails.setName(name);
                // The mobile number comes from the caller rather than the row, so every row saved
                // in one call shares it.
                userAccountDetails.setColMobileNo(mobileNo);
                userAccountDetails.setColAmount(dbAmt);
                userAccountDetails.setDelChannelLimitBal(dbDelChannelLimitBalance);
                userAccountDetails.setDelChannelLimitBalanceLeft(dbDelChannelLimitBalanceLeft);
                userAccountDetails.setDelChannelLastTxnDate(strDelChannelLastTxnDate);

                dbHelper.insertUserAccountDetails(userAccountDetails);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }
    /**
     * If the lookup throws, null is returned. If the
     * lookup itself returns null, null is returned.
     */
    public static UserAccountDetails get(String strAccountNo,DatabaseHelper dbHelper) {


        // This fresh object is always replaced, either by the helper's result or by null in the
        // catch.
        UserAccountDetails userAccountDetails = new UserAccountDetails();

        try {

            userAccountDetails = dbHelper.getUserAccountDetailsByAccountNo(strAccountNo);

        } catch (Exception e) {
            e.printStackTrace();
            userAccountDetails = null;
        }

        return userAccountDetails;
    }


    /**
     * Overwrites the amount and all three channel-limit fields. Name and mobile number keep their
     * stored values because the record is loaded first.
     */
    public static void updateAccountBalanceWithDetails(String accountNo, double dbAmount,  String strDelChannelLastTxnDate, double dbDelChannelLimitBalance, double dbDelChannelLimitBalanceLeft,DatabaseHelper dbHelper){

        UserAccountDetails userAccountDetails = get(accountNo,dbHelper);

        if(userAccountDetails != null) {
            userAccountDetails.setColAmount(dbAmount);
            userAccountDetails.setDelChannelLastTxnDate(strDelChannelLastTxnDate);
            userAccountDetails.setDelChannelLimitBal(dbDelChannelLimitBalance);
            userAccountDetails.setDelChannelLimitBalanceLeft(dbDelChannelLimitBalanceLeft);

            dbHelper.updateUserAccountBalances(userAccountDetails);
        }
    }
    /**
     * Writes the record passed in, not this instance. updateUserAccount is the static form that
     * also skips a null record.
     */
    public void updateUserAccountDetails(UserAccountDetails userAccountDetails,DatabaseHelper dbHelper) {
        dbHelper.updateUserAccountBalances(userAccountDetails);
    }
    /**
     * Only the amount changes. The channel-limit fields are written back exactly as they were
     * loaded.
     */
    public static void updateAccountBalance(String accountNo, double dbAmount,DatabaseHelper dbHelper){

        UserAccountDetails userAccountDetails = get(accountNo,dbHelper);

        if(userAccountDetails != null) {
            userAccountDetails.setColAmount(dbAmount);
            dbHelper.updateUserAccountBalances(userAccountDetails);
        }
    }
    /**
     * Removes every account record stored under this mobile number. A failure is printed and
     * nothing is reported to the caller.
     */
    public static void deleteRecords(String mobileNo,DatabaseHelper dbHelper) {


        try {


            dbHelper.deleteUserAccountDetailsByMobileNO(mobileNo);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public static void updateUserAccount(UserAccountDetails userAccountDetails,DatabaseHelper dbHelper) {
        if(userAccountDetails != null) {
            dbHelper.updateUserAccountBalances(userAccountDetails);
        }
    }

}
