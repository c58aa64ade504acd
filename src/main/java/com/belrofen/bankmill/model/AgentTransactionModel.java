/*
 * Describes one agent transaction row and wraps the DatabaseHelper queries, inserts and deletes
 * for such rows. Range readers turn "dd-MM-yyyy" strings into epoch milliseconds, and saveAll
 * turns pipe-delimited strings into rows. The current-day lookups build today's midnight and the
 * current second before querying. Rows are told apart by the mode strings "offline" and "online"
 * that each method passes to the helper. Every call catches and prints its own exceptions; list
 * readers then return an empty list and single-row readers return null.
 */
package com.belrofen.bankmill.model;

import android.util.Log;

import com.belrofen.bankmill.dbhandler.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AgentTransactionModel {

    /**
     * Public string keys for the stored attributes. COL_DATE pairs with transDate and
     * COL_DUPLICATE_TRANS with DuplicateTrans.
     */
    public static final String COL_DATE = "TransDate";
    public static final String COL_TRANSACTION_DESC = "TransactionDesc";
    public static final String COL_TYPE = "Type";
    public static final String COL_AMOUNT = "Amount";

    public static final String COL_ACCOUNTNO = "AccountNO";
    public static final String COL_AGENTACCOUNTNO = "AgentAccountNO";
    public static final String COL_TRANS_MODE = "TransactionMode";
    public static final String COL_CREATION_DATE = "CreationDateTime";
    public static final String COL_AGENT_ID="AgentId";
    public static final String COL_DUPLICATE_TRANS="DuplicateTrans";


    private int agentId,id;
    /**
     * Transaction date in epoch milliseconds; saveAll sets it to local midnight of the parsed day.
     */
    private long transDate;
    /**
     * The amount is kept as the text received, not as a number, so no rounding or parsing happens
     * in this class.
     */
    private String TransactionDesc , tranType,dbAmount;
    private String strAccountNo,strAgentAccountNo   ;
    private String transactionMode;
    /**
     * Unlike transDate, this is a formatted string in "dd/MM/yyyy HH:mm:ss", which saveAll sets at
     * insert time.
     */
    private String creationDateTime;
    private String DuplicateTrans;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getDuplicateTrans() {
        return DuplicateTrans;
    }

    public void setDuplicateTrans(String duplicateTrans) {
        this.DuplicateTrans = duplicateTrans;
    }

    public int getAgentId() {
        return agentId;
    }

    public void setAgentId(int agentId) {
        this.agentId = agentId;
    }


    public void setColDate(long date) {
        transDate = date;
    }

    public void setColTransactionDesc(String TransactionDesc) {
        this.TransactionDesc = TransactionDesc;
    }

    public void setColType(String tranType) {
        this.tranType = tranType;
    }

    public void setColAmount(String amount) {
        this.dbAmount = amount;
    }

    public void setColAccountno(String accountNo) {
        this.strAccountNo = accountNo;
    }

    public void setColAgentaccountNo(String agentaccountNo) {
        this.strAgentAccountNo = agentaccountNo;
    }

    public long getColDate() {
        return transDate;
    }

    public String getColTransactionDesc() {
        return TransactionDesc;
    }

    public String getColAmount() {
        return dbAmount;
    }

    public String getColType() {
        return tranType;
    }

    public String getColAccountno() {
        return strAccountNo;
    }

    public String getColAgentAccountNo() {
        return strAgentAccountNo;
    }

    public String getTransactionMode() {
        return transactionMode;
    }

    public void setTransactionMode(String transactionMode) {
        this.transactionMode = transactionMode;
    }

    public String getCreationDateTime() {
        return creationDateTime;
    }

    public void setCreationDateTime(String creationDateTime) {
        this.creationDateTime = creationDateTime;
    }


    /**
     * Reads rows between two "dd-MM-yyyy" dates for one customer account, passing "0" in the
     * agent-account slot. Each bound parses to local midnight at the start of its day. An
     * unparseable date skips the query and returns the empty list created above.
     */
    public static ArrayList<AgentTransactionModel> getAll(String txtFromDate, String txtToDate,String accountNo,final DatabaseHelper db) {
        ArrayList<AgentTransactionModel> lst;
        SimpleDateFormat formar = new SimpleDateFormat("dd-MM-yyyy");
        Date fromDate, toDate;
        lst = new ArrayList<>();
        try {

            fromDate = formar.parse(txtFromDate);
            toDate = formar.parse(txtToDate);
            long fromDateLong = fromDate.getTime();
            long toDateLong = toDate.getTime();
            lst = db.getAgentTxnByAccNo_AgentId(fromDateLong, toDateLong, accountNo,"0");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return lst;
    }

    /**
     * Mirrors the range form of getAll: the agent account goes in the second slot and "0" in the
     * first.
     */
    public static ArrayList<AgentTransactionModel> getAllAgentTransaction(String txtFromDate, String txtToDate,String agentAccountNo,final DatabaseHelper db) {
        ArrayList<AgentTransactionModel> lst;
        SimpleDateFormat formar = new SimpleDateFormat("dd-MM-yyyy");
        Date fromDate, toDate;
        lst = new ArrayList<>();
        try {

            fromDate = formar.parse(txtFromDate);
            toDate = formar.parse(txtToDate);
            long fromDateLong = fromDate.getTime();
            long toDateLong = toDate.getTime();
            lst = db.getAgentTxnByAccNo_AgentId(fromDateLong, toDateLong, "0",agentAccountNo);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return lst;
    }

    /**
     * Returns every row whose transaction mode is "offline", regardless of account.
     */
    public static ArrayList<AgentTransactionModel> getAll(final DatabaseHelper db) {
        ArrayList<AgentTransactionModel> lst = new ArrayList<>();
        try {
            lst = db.getAgentTxnByTransModeOnly("offline");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lst;
    }

    /**
     * Returns the offline rows of type "W" for one account. getAllByTransType runs the same query
     * with a type chosen by the caller.
     */
    public static ArrayList<AgentTransactionModel> getAll(String accountNo, final DatabaseHelper db) {
        ArrayList<AgentTransactionModel> lst = new ArrayList<>();
        try {
            lst = db.getAgentTxnByTxnType(accountNo,"offline","W");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lst;
    }

    public static ArrayList<AgentTransactionModel> getAllByTransType(String accountNo,String transType, final DatabaseHelper db) {
        ArrayList<AgentTransactionModel> lst = new ArrayList<>();
        try {
            lst = db.getAgentTxnByTxnType(accountNo,"offline",transType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lst;
    }

    /**
     * Returns null, not an empty list, when accountNo is null or empty or when the query throws.
     * Callers must therefore check for null.
     */
    public static ArrayList<AgentTransactionModel> getTransactionDetails(String accountNo,final DatabaseHelper db){

        if(accountNo != null && !accountNo.isEmpty() ) {
            try {
                return db.getTransactionDetails(accountNo, "0");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }



    /**
     * Uses the obj argument rather than this; the same holds for getRowIdByTransactionModel and
     * insertAgentTxnModel.
     */
    public void updateAgentTxnModel(AgentTransactionModel obj, final DatabaseHelper db) {
        try {
            db.updateAgentTxnDetails(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the lookup throws.
     */
    public int getRowIdByTransactionModel(AgentTransactionModel obj,final DatabaseHelper db) {
        int rowId=0;
        try {
            rowId = db.getRowIdByTransactionModel(obj);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return rowId;
    }

    public void insertAgentTxnModel(AgentTransactionModel obj, final DatabaseHelper db) {
        try {
            db.insertAgentTxnDetails(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry is one row of seven pipe-separated fields: date in "d MMM yyyy", description,
     * type, amount, account number, transaction mode and agent id. The agent account comes from
     * strAccNo, not from the row. Rows are inserted one by one with no duplicate check.
     */
    public static void saveAll(String[] values,String strAccNo ,final DatabaseHelper db) {
        for (String mydata : values) {
            try {

                // The pipe is escaped because split takes a regex. A bare | matches the empty
                // string and would split between every character, so "a|b" would give "a", "|",
                // "b".
                String[] arraySplit = mydata.split("\\|");
                String str_TransDate = arraySplit[0];
                String str_TransactionDesc= arraySplit[1];
                String str_Type = arraySplit[2];
                String str_Amount = arraySplit[3];
                String str_AccountNO = arraySplit[4];
                String str_TransactionMode = arraySplit[5];
                // A row with fewer than seven fields, or a non-numeric agent id, throws here. The
                // try wraps each row, so only that row is skipped.
                int int_AgentId = Integer.parseInt(arraySplit[6]);

                SimpleDateFormat formar = new SimpleDateFormat("d MMM yyyy");
                Date dt = new Date();
                // The parsed date is local midnight of that day. A value that does not match the
                // pattern throws and drops only this row.
                dt=  formar.parse(str_TransDate);
                long lngDate = dt.getTime();

                AgentTransactionModel obj = new AgentTransactionModel();
                obj.setColDate(lngDate);
                obj.setColTransactionDesc(str_TransactionDesc);
                obj.setColAmount(str_Amount);
                obj.setColType(str_Type);
                obj.setColAgentaccountNo(strAccNo);
                obj.setColAccountno(str_AccountNO);
                obj.setTransactionMode(str_TransactionMode);
                obj.setAgentId(int_AgentId);

                // The creation time is recorded when the row is saved, not taken from the input
                // string.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                String strCurrent = dateFormat.format(new Date());
                obj.setCreationDateTime(strCurrent);

                db.insertAgentTxnDetails(obj);

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Parses toDate as "dd-MM-yyyy" to local midnight and passes it, with the account and the
     * "online" mode, to the helper's delete. A bad date means nothing is deleted.
     */
    public static void delAllRecords(String toDate, String strAccountNO,final DatabaseHelper db)
    {
        SimpleDateFormat formar = new SimpleDateFormat("dd-MM-yyyy");
        Date dt = new Date();
        try {
            dt=  formar.parse(toDate);
            long toDateLong =  dt.getTime();

            db.deleteTxnDetailsRecord(toDateLong, strAccountNO,"online");
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the "offline" rows for all accounts in one call.
     */
    public static void delAllRecords(final DatabaseHelper db)
    {

        try {
            db.deleteAllTxnDetails("offline");

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null if the query throws.
     */
    public static AgentTransactionModel getLastOnlineTransaction(String accountNo, final DatabaseHelper db) {
        AgentTransactionModel obj = null;
        try
        {
            obj = db.getLastOnlineTransaction(accountNo,"online");
        }
        catch ( Exception ex){
            ex.printStackTrace();
        }
        return obj;
    }

    /**
     * Looks up a transaction for these accounts, description, mode and duplicate flag, using
     * today's date and the current second. Both are passed to the helper as decimal strings of
     * epoch milliseconds.
     */
    public static AgentTransactionModel getOfflineTransaction(String accountNo, String agentAccountNo, String transactionDesc,String transactionMode,String duplicateTrans,  final DatabaseHelper db) {

        AgentTransactionModel transModel = null;

        Date defCurrentDateTime=null;
        Date defCurrentDate=null;
        try
        {
            SimpleDateFormat formar = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
            SimpleDateFormat formarDate = new SimpleDateFormat("d MMM yyyy");
            // At 14:05:09.321 local time, the round trips below give currentDateTime for
            // 14:05:09.000 and currentDate for 00:00:00.000 of the same day.
            String strCurrentDateTime = formar.format(new Date());
            String strCurrentDate = formarDate.format(new Date());

            if (strCurrentDateTime != null) {
                try {
                    // If either parse fails, its Date stays null and getTime below throws. The
                    // outer catch prints the exception and the method returns null.
                    defCurrentDateTime =  new SimpleDateFormat("d MMM yyyy HH:mm:ss").parse(strCurrentDateTime);
                    defCurrentDate =  new SimpleDateFormat("d MMM yyyy").parse(strCurrentDate);
                } catch (Exception e) {
                    Log.d("TAG", e.getMessage());
                }
            }

            long currentDateTime = defCurrentDateTime.getTime();
            long currentDate = defCurrentDate.getTime();

            transModel = db.getTxnDetailsByModeAndOthers(accountNo,agentAccountNo,transactionDesc,transactionMode,String.valueOf(currentDate)
                    ,String.valueOf(currentDateTime),duplicateTrans);
        }
        catch ( Exception ex){
            ex.printStackTrace();
        }
        return transModel;

    }

    /**
     * Runs the same query as getOfflineTransaction with the duplicate flag fixed to "0".
     */
    public static AgentTransactionModel getDuplicateTransaction(String accountNo, String agentAccountNo, String transactionDesc,String transactionMode,final DatabaseHelper db) {

        AgentTransactionModel transModel = null;

        Date defCurrentDateTime=null;
        Date defCurrentDate=null;
        try
        {
            SimpleDateFormat formar = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
            SimpleDateFormat formarDate = new SimpleDateFormat("d MMM yyyy");
            String strCurrentDateTime = formar.format(new Date());
            String strCurrentDate = formarDate.format(new Date());

            if (strCurrentDateTime != null) {
                try {
                    defCurrentDateTime =  new SimpleDateFormat("d MMM yyyy HH:mm:ss").parse(strCurrentDateTime);
                    defCurrentDate =  new SimpleDateFormat("d MMM yyyy").parse(strCurrentDate);
                } catch (Exception e) {
                    Log.d("TAG", e.getMessage());
                }
            }

            long currentDateTime = defCurrentDateTime.getTime();
            long currentDate = defCurrentDate.getTime();

            transModel = db.getTxnDetailsByModeAndOthers(accountNo,agentAccountNo,transactionDesc,transactionMode,String.valueOf(currentDate)
                    ,String.valueOf(currentDateTime),"0");
        }
        catch ( Exception ex){
            ex.printStackTrace();
        }
        return transModel;

    }

    /**
     * Removes rows matching all seven values. The agent id and the transaction date are sent as
     * decimal strings.
     */
    public static void deleteSingle(int agentId,String accountNo, String agentAccountNo, String transactionDesc,String transactionType,String amount,long transDate, final DatabaseHelper db)
    {
        try {
            db.deleteSingleTxn(String.valueOf(agentId),accountNo,agentAccountNo,transactionDesc,transactionType,amount, String.valueOf(transDate));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null if the lookup throws.
     */
    public static AgentTransactionModel getRowById(long rowId , final DatabaseHelper db) {
    AgentTransactionModel transactionModel = null;
        try {
            transactionModel = db.getTransDetailsByRowId(rowId);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return transactionModel;
    }

    /**
     * Deletes by the model's row id, mode and agent id rather than by its field values. A null
     * transModel throws inside the try and is only printed.
     */
    public static void deleteRecord(AgentTransactionModel transModel,final DatabaseHelper db)
    {
        try
        {
            db.deleteSingleTxn(transModel.getId(),transModel.getTransactionMode(),transModel.getAgentId());

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
