/*
 * Holds one agent's limits, usage counters and permissions, and moves them between callers and the
 * DatabaseHelper. The static readers ask the helper for a stored agent by id or by account number.
 * saveAll builds a fresh object from its arguments, stamps it with the current time and replaces
 * whatever agent row the helper holds. Every database call is wrapped so that an exception is
 * printed and swallowed. Readers then fall back to an empty AgentDetails and writers simply
 * return, so callers cannot tell a failure from a success.
 */
package com.belrofen.bankmill.model;

import android.util.Log;

import com.belrofen.bankmill.dbhandler.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AgentDetails {

    /**
     * Public string keys, one per stored attribute, whose values match the field names below. For
     * example, COL_AGENT_TRANSACTION_LIMIT pairs with AgentTransactionLimit and
     * CAN_REGISTER_CUSTOMER_FINGERPRINTS with CanRegisterCustomerFingerPrint.
     */
    public static final String COL_AGENT_TRANSACTION_LIMIT = "AgentTransactionLimit";
    public static final String AGENT_ID = "AgentId";
    public static final String AGENT_ACC_NO= "AgentAccountNo";
    public static final String WITHDRAWAL_BY_AGENT_ALLOWED = "WithdrawalByAgentAllowed";
    public static final String AGENT_WITHDRAWAL_START_DATE = "AgentWithdrawalStartDate";
    public static final String AGENT_WITHDRAWAL_END_DATE = "AgentWithdrawalEndDate";
    public static final String AGENT_WITHDRAWAL_LIMIT  = "AgentWithdrawalLimit";
    public static final String AGENT_WITHDRAWAL_LIMIT_USED = "AgentWithdrawalLimitUsed";
    public static final String AGENT_DEPOSIT_LIMIT = "AgentDepositLimit";
    public static final String AGENT_DEPOSIT_LIMIT_USED = "AgentDepositLimitUsed";
    public static final String SINGLE_TRANSACTION_LIMIT = "SingleTransactionLimit";
    public static final String CURRENT_DATE_TIME = "CurrentDateTime";
    public static final String AGENT_OLD_ACCOUNT_NO = "AgentOldAccountNo";
    public static final String OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT = "AgentOffLineCollWithdrawalLimit";
    public static final String OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT = "AgentOffLineCollDepositLimit";
    public static final String CAN_REGISTER_CUSTOMER_FINGERPRINTS = "CanRegisterCustomerFingerPrint";

    private int agentId;
    private String agentAccountNo;
    /**
     * This permission is kept as a String rather than a boolean, and this class never interprets
     * it. Its values are whatever the helper and the callers of saveAll supply.
     */
    private String withdrawalByAgentAllowed;
    private long agentWithdrawalStartDate;
    private long agentWithdrawalEndDate;
    private double agentWithdrawalLimit;
    private double agentWithdrawalLimitUsed;
    private double agentDepositLimit;
    private double agentDepositLimitUsed;
    private double singleTransactionLimit;
    /**
     * Three limits are declared on one line with capitalised names, and the getters and setters
     * below map to them one to one. saveAll fills only the two offline limits, so
     * AgentTransactionLimit stays 0.0 unless setAgentTransactionLimit is called.
     */
    private double AgentTransactionLimit,AgentOffLineCollDepositLimit,AgentOffLineCollWithdrawalLimit;
    /**
     * Epoch milliseconds of the moment saveAll ran, truncated to whole seconds.
     */
    private long  currentDateTime;
    /**
     * saveAll never sets agentOldAccountNo, so objects it builds carry null here.
     */
    private String agentOldAccountNo,CanRegisterCustomerFingerPrint;

    public String getCanRegisterCustomerFingerPrint() {
        return CanRegisterCustomerFingerPrint;
    }

    public void setCanRegisterCustomerFingerPrint(String CanRegisterCustomerFingerPrint) {
        this.CanRegisterCustomerFingerPrint = CanRegisterCustomerFingerPrint;
    }

    public double getAgentTransactionLimit() {
        return AgentTransactionLimit;
    }

    public void setAgentTransactionLimit(double agentTransactionLimit) {
        this.AgentTransactionLimit = agentTransactionLimit;
    }

    public int getAgentId() {
        return agentId;
    }

    public void setAgentId(int agentId) {
        this.agentId = agentId;
    }

    public String getAgentAccountNo() {
        return agentAccountNo;
    }

    public void setAgentAccountNo(String agentAccountNo) {
        this.agentAccountNo = agentAccountNo;
    }

    public String getWithdrawalByAgentAllowed() {
        return withdrawalByAgentAllowed;
    }

    public void setWithdrawalByAgentAllowed(String withdrawalByAgentAllowed) {
        this.withdrawalByAgentAllowed = withdrawalByAgentAllowed;
    }

    public long getAgentWithdrawalStartDate() {
        return agentWithdrawalStartDate;
    }

    public void setAgentWithdrawalStartDate(long agentWithdrawalStartDate) {
        this.agentWithdrawalStartDate = agentWithdrawalStartDate;
    }

    public long getAgentWithdrawalEndDate() {
        return agentWithdrawalEndDate;
    }

    public void setAgentWithdrawalEndDate(long agentWithdrawalEndDate) {
        this.agentWithdrawalEndDate = agentWithdrawalEndDate;
    }

    public double getAgentWithdrawalLimit() {
        return agentWithdrawalLimit;
    }

    public void setAgentWithdrawalLimit(double agentWithdrawalLimit) {
        this.agentWithdrawalLimit = agentWithdrawalLimit;
    }

    public double getAgentWithdrawalLimitUsed() {
        return agentWithdrawalLimitUsed;
    }

    public void setAgentWithdrawalLimitUsed(double agentWithdrawalLimitUsed) {
        this.agentWithdrawalLimitUsed = agentWithdrawalLimitUsed;
    }

    public double getAgentDepositLimit() {
        return agentDepositLimit;
    }

    public void setAgentDepositLimit(double agentDepositLimit) {
        this.agentDepositLimit = agentDepositLimit;
    }

    public double getAgentDepositLimitUsed() {
        return agentDepositLimitUsed;
    }

    public void setAgentDepositLimitUsed(double agentDepositLimitUsed) {
        this.agentDepositLimitUsed = agentDepositLimitUsed;
    }

    public double getSingleTransactionLimit() {
        return singleTransactionLimit;
    }

    public void setSingleTransactionLimit(double singleTransactionLimit) {
        this.singleTransactionLimit = singleTransactionLimit;
    }

    public String getAgentOldAccountNO() {
        return agentOldAccountNo;
    }

    public void setAgentOldAccountNO(String agentOldAccountNO) {
        this.agentOldAccountNo = agentOldAccountNO;
    }

    public double getAgentOffLineCollWithdrawalLimit() {
        return AgentOffLineCollWithdrawalLimit;
    }

    public void setAgentOffLineCollWithdrawalLimit(double agentOffLineCollWithdrawalLimit) {
        this.AgentOffLineCollWithdrawalLimit = agentOffLineCollWithdrawalLimit;
    }

    public double getAgentOffLineCollDepositLimit() {
        return AgentOffLineCollDepositLimit;
    }

    public void setAgentOffLineCollDepositLimit(double agentOffLineCollDepositLimit) {
        this.AgentOffLineCollDepositLimit = agentOffLineCollDepositLimit;
    }

    public long getCurrentDateTime() {
        return currentDateTime;
    }

    public void setCurrentDateTime(long currentDateTime) {
        this.currentDateTime = currentDateTime;
    }



    /**
     * Returns the helper's answer to an agent lookup made with an empty id. The default object
     * created first is returned only when that call throws.
     */
    public static AgentDetails get(final DatabaseHelper db) {
        AgentDetails obj =new AgentDetails();
        try {
            obj = db.getAgentDetailByAgentId("");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }

    /**
     * Writes the obj argument, not this instance, so any AgentDetails can serve as the receiver.
     * Errors are printed and dropped.
     */
    public void updateAgentDetails(AgentDetails obj,final DatabaseHelper db) {

        try {

            db.updateAgentDetails(obj);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same fallback as get: a blank AgentDetails (id 0, limits 0.0, strings null) comes
     * back only if the lookup throws.
     */
    public static AgentDetails getAgent(String agentId, final DatabaseHelper db) {
        AgentDetails obj =new AgentDetails();
        try {
            obj = db.getAgentDetailByAgentId(agentId);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }

    /**
     * Looks the agent up by account number instead of by id, with the same fallback.
     */
    public static AgentDetails getAgentByAccountNo(String accountNo, final DatabaseHelper db) {
        AgentDetails obj =new AgentDetails();
        try {

            obj =  db.getAgentDetailsByAccNo(accountNo);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }

    /**
     * Replaces the stored agent with one built from these arguments. AgentTransactionLimit and the
     * old account number are not parameters, so the inserted object holds 0.0 and null for them.
     */
    public static void saveAll(int agentId, String agentAccountNo, String withdrawalByAgentAllowed,
                               long agentWithdrawalStartDate, long agentWithdrawalEndDate,
                               double agentWithdrawalLimit, double agentWithdrawalLimitUsed,
                               double agentDepositLimit, double agentDepositLimitUsed,
                               double singleTransactionLimit,
                               double offLineCollWithdrawalLimit,
                               double offLineCollDepositLimit,
                               String canRegisterCustomerFingerPrint,
                               final DatabaseHelper db)
    {
        Date defCurrentDate=null;
        try {

            // Formatting the current time and parsing it back drops the milliseconds. A clock
            // reading of 10:15:30.742 yields a Date at 10:15:30.000 local time.
            String strCurrentDate = new SimpleDateFormat("d MMM yyyy HH:mm:ss").format(new Date());


            if (strCurrentDate != null) {
                try {
                    // If this parse fails, defCurrentDate stays null and the getTime call below
                    // throws. The outer catch prints the exception, and neither the delete nor the
                    // insert runs.
                    defCurrentDate =  new SimpleDateFormat("d MMM yyyy HH:mm:ss").parse(strCurrentDate);

                } catch (Exception e) {
                    Log.d("TAG", e.getMessage());
                }
            }


            AgentDetails obj = new AgentDetails();
            obj.setAgentId(agentId);
            obj.setAgentAccountNo(agentAccountNo);
            obj.setWithdrawalByAgentAllowed(withdrawalByAgentAllowed);
            obj.setAgentWithdrawalStartDate(agentWithdrawalStartDate);
            obj.setAgentWithdrawalEndDate(agentWithdrawalEndDate);
            obj.setAgentWithdrawalLimit(agentWithdrawalLimit);
            obj.setAgentWithdrawalLimitUsed(agentWithdrawalLimitUsed);
            obj.setAgentDepositLimit(agentDepositLimit);
            obj.setAgentDepositLimitUsed(agentDepositLimitUsed);
            obj.setSingleTransactionLimit(singleTransactionLimit);
            obj.setCurrentDateTime(defCurrentDate.getTime());
            obj.setAgentOffLineCollWithdrawalLimit(offLineCollWithdrawalLimit);
            obj.setAgentOffLineCollDepositLimit(offLineCollDepositLimit);
            obj.setCanRegisterCustomerFingerPrint(canRegisterCustomerFingerPrint);
            // The delete runs first so that only the new row remains. If the insert then throws,
            // the old row is already gone and no agent is stored.
            db.deleteAgentDetails();
            db.insertAgentDetails(obj);
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }

    }


}
