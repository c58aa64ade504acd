/*
 * Records which month and year have been downloaded for an account, and wraps the helper's query,
 * delete and insert for those records. Month, year and account are kept as plain strings with no
 * format check. Every call prints and swallows its exceptions, so a failed read yields an empty
 * list and a failed write leaves nothing changed by this class.
 */
package com.belrofen.bankmill.model;

import com.belrofen.bankmill.dbhandler.DatabaseHelper;

import java.util.ArrayList;

public class DownloadedMonth
{
    public static final String COL_DOWNLAODED_MONTH = "DownloadedMonth";
    public static final String COL_DOWNLOADED_YEAR = "DownloadedYear";
    public static final String COL_DOWNLOADED_ACCOUNTNO = "DownloadedAccountNo";

    private String downloadedMonth,downloadedYear,downloadedAccountNo ;

    public void setDownloadedMonth(String f_Month)
    {
        downloadedMonth = f_Month;
    }

    public void setDownloadedYear(String f_Year)
    {
        downloadedYear = f_Year;
    }

    public void setDownloadedAccountNo(String accountNo)
    {
        downloadedAccountNo = accountNo;
    }

    public String getDownloadedMonth()
    {
        return downloadedMonth;
    }

    public String getDownloadedYear()
    {
        return downloadedYear;
    }

    public String getDownloadedAccountNo()
    {
        return downloadedAccountNo;
    }


    /**
     * Returns the helper's matching records, or the empty list created first if the query throws.
     */
    public static ArrayList<DownloadedMonth> getAllMonth(String fMonth, String fYear, String accountNo, final DatabaseHelper db) {
        ArrayList<DownloadedMonth> lst;

        lst = new ArrayList<>();
        try {
            lst = db.getAllDownladedMonthPassbook(fMonth,fYear,accountNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lst;
    }

    public static void deleteData(String month, String year,String accountNo,final DatabaseHelper db) {
        try {
            db.deleteDownLoadedMonth(month,year,accountNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a fresh record from the three strings and inserts it without checking for an existing
     * one here. deleteData removes a record by the same three values.
     */
    public static void saveData(String month, String year,String accountNo,final DatabaseHelper db) {
        try {
            DownloadedMonth obj = new DownloadedMonth();
            obj.setDownloadedYear(year);
            obj.setDownloadedMonth(month);
            obj.setDownloadedAccountNo(accountNo);
            db.insertDownLoadedMonth(obj);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
