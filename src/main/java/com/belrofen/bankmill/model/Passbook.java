/*
 * Holds one passbook transaction (date as epoch milliseconds, description, type, amount, account
 * number, closing balance) and static helpers that move such rows in and out of the database
 * through DatabaseHelper. getAll and getOpeningBalance parse two "dd-MM-yyyy" strings into
 * millisecond bounds and differ only in the row limit they pass, "1000" or "1". delAllRecords
 * instead expects "yyyy-MM-dd" strings, so callers must format dates differently for reads and
 * deletes. Every helper catches any exception and prints its stack trace, so a parse or database
 * failure yields an empty list or no change instead of reaching the caller. Amount and closing
 * balance stay strings exactly as received.
 */
package com.belrofen.bankmill.model;

import com.belrofen.bankmill.dbhandler.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Passbook {

    private String dbAmount;
    private String tranType;
    private String strAccountNo;
    private String TransactionDesc;
    private String strClosingBalance;
    /**
     * Milliseconds since the epoch at local midnight of the transaction day, as produced by the
     * parsing in saveAll.
     */
    private long transDate;

    public void setColDate(long Date) {
        this.transDate = Date;
    }

    public void setColTransactionDesc(String TransactionDescN) {
        this.TransactionDesc = TransactionDescN;
    }

    public void setColType(String Type) {
        this.tranType = Type;
    }

    public void setColAmount(String AmountN) {

        this.dbAmount = AmountN;
    }

    public void setColAccountno(String AccountNoN) {
        this.strAccountNo = AccountNoN;
    }


    public long getColDate() {
        return this.transDate;
    }

    public String getColTransactionDesc() {
        return this.TransactionDesc;
    }

    public String getColAmount() {
        return this.dbAmount;
    }

    public String getColType() {
        return this.tranType;
    }

    public String getColAccountno() {
        return this.strAccountNo;
    }


    public String getClosingBalance() {
        return strClosingBalance;
    }

    public void setClosingBalance(String strClosingBalance) {
        this.strClosingBalance = strClosingBalance;
    }

    /**
     * The parser uses the device's default time zone, so each bound is local midnight of the given
     * day. If either date fails to parse, the method returns the empty list created above rather
     * than null.
     */
    public static ArrayList<Passbook> getAll(String strDate1, String strDate2, String strAccountNo,DatabaseHelper databaseHelper) {

        // SimpleDateFormat is lenient by default, so an out-of-range day such as 32 rolls into the
        // next month instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        Date date = new Date();
        Date date2 = new Date();
        long from_date = 0;
        long to_date = 0;
        ArrayList<Passbook> passbooks = new ArrayList<>();

        try {
            date = sdf.parse(strDate1);
            date2 = sdf.parse(strDate2);
            from_date = date.getTime();
            to_date = date2.getTime();
            ArrayList<Passbook> passbookArrayList = new ArrayList<>();
            // The row limit is handed to the helper as a string, not an int.
            String maximum_no_of_rows = "1000";
            passbookArrayList = databaseHelper.getPassbookData(strAccountNo, from_date, to_date, maximum_no_of_rows);
            passbooks = passbookArrayList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return passbooks;

    }


    /**
     * Runs the same range query as getAll with a limit of "1", so at most one row comes back:
     * whichever row the helper returns first for that account and range.
     */
    public static ArrayList<Passbook> getOpeningBalance(String strDate1, String strDate2, String strAccountNo,DatabaseHelper databaseHelper) {

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        Date date = new Date();
        Date date2 = new Date();
        long from_date = 0;
        long to_date = 0;
        ArrayList<Passbook> passbooks = new ArrayList<>();

        try {

            date = sdf.parse(strDate1);
            date2 = sdf.parse(strDate2);
            from_date = date.getTime();
            to_date = date2.getTime();
            ArrayList<Passbook> passbookArrayList = new ArrayList<>();
            String maximum_no_of_rows = "1";
            passbookArrayList = databaseHelper.getPassbookData(strAccountNo, from_date, to_date, maximum_no_of_rows);
            passbooks = passbookArrayList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return passbooks;

    }

    /**
     * Each row is date|description|type|amount|closing balance, with the date in "d MMM yyyy" form
     * parsed with English month names. The first bad row ends the loop. Rows inserted before it stay
     * in the database.
     */
    public static void saveAll(String[] resultRowsNew, String AccountNo_global,DatabaseHelper databaseHelper) {


        String resultRow;
        String[] resultFields;
        String strTransactionDate;
        String strTransactionDesc;
        String strAmount;
        String strType;
        String strClosingBalance;
        long longDate;

        try {

            for (int i = 0; i < resultRowsNew.length; i++) {
                resultRow = resultRowsNew[i];

                // split takes a regex, hence the escaped pipe. It also drops trailing empty
                // strings, so a row whose closing balance is blank yields four fields, and reading
                // index 4 throws.
                resultFields = resultRow.split("\\|");
                strTransactionDate = resultFields[0];
                strTransactionDesc = resultFields[1];
                strType = resultFields[2];
                strAmount = resultFields[3];
                strClosingBalance = resultFields[4];
                // Locale.ENGLISH lets short month names such as "Jan" parse even when the device's
                // default locale uses other month names.
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
                Date date = new Date();


                date = sdf.parse(strTransactionDate);

                longDate = date.getTime();


                Passbook passbook = new Passbook();

                passbook.setColDate(longDate);
                passbook.setColTransactionDesc(strTransactionDesc);
                passbook.setColAmount(strAmount);
                passbook.setColType(strType);
                // The account number comes from the caller rather than the row, so every row saved
                // in one call gets the same account.
                passbook.setColAccountno(AccountNo_global);
                passbook.setClosingBalance(strClosingBalance);
                databaseHelper.insertPassbookData(passbook);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dates here are "yyyy-MM-dd", unlike the "dd-MM-yyyy" used by the read methods. Both dates
     * are parsed before deletePassbook runs, so a bad date deletes nothing.
     */
    public static void delAllRecords(String strDate1, String strDate2, String strAccountNo,DatabaseHelper databaseHelper) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        Date date2 = new Date();

        try {
            date = sdf.parse(strDate1);
            date2 = sdf.parse(strDate2);
            long from_date1 = date.getTime();
            long to_date = date2.getTime();
            databaseHelper.deletePassbook(strAccountNo, from_date1, to_date);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
