/*
 * Builds command URLs for the mobile banking servlet, sends them through WebHelper.doGet and turns
 * the XML replies into account lists, a balance or raw reply text. Each request packs its
 * arguments into one Message parameter whose fields are joined by encoded spaces, and every
 * caller-supplied string goes through encode first. Replies are read from RESPONSE elements; when
 * several are present, the last one's RESULT and ERRORCODE win. The agent variant also writes
 * agent data into static BankMillApplication fields and saves agent limits through
 * AgentDetails.saveAll, so its callers see those fields change as a side effect.
 */
package com.belrofen.bankmill.helper;

import com.belrofen.bankmill.application.BankMillApplication;
import com.belrofen.bankmill.dbhandler.DatabaseHelper;
import com.belrofen.bankmill.model.AgentDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and keeps no state of its own; the only shared state it writes lives
 * in BankMillApplication.
 */
public class CreateRequest {

    /**
     * URL-encodes one message field as UTF-8; String.valueOf turns a null argument into the four
     * letters "null" rather than failing.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this checked exception is rewrapped as
            // unchecked instead of being declared by every builder method.
            throw new IllegalStateException(e);
        }
    }

    public static String[] getAllAccountDetails(String mobilePrefix, int txnRefNo, String myMobile, String custMBNo) {

        // The command token follows the prefix, then the customer mobile number and the reference
        // number, with each field separated by an encoded space.
        String finalUrl = "XMLMobileBankingServlet?MobileNo=" + encode(myMobile) + "&Message=BANKMILL%20" + encode(mobilePrefix) + "%20GA%20" + encode(custMBNo) + "%20" + String.valueOf(txnRefNo) + "&Operator=Airtel@Delhi";

        String accountDetails = WebHelper.doGet(finalUrl);

        XMLHelper xmlHelper = new XMLHelper();
        Document xmlDoc = xmlHelper.getDomElement(accountDetails);
        NodeList xmlNodeList = xmlDoc.getElementsByTagName("RESPONSE");
        String allAccounts = "";
        int errorCode = 0;

        // Each pass overwrites both values, so only the last RESPONSE element counts; with no
        // RESPONSE element at all, errorCode stays 0 and allAccounts stays empty.
        for (int i = 0; i < xmlNodeList.getLength(); i++) {
            Element xmlElement = (Element) xmlNodeList.item(i);

            allAccounts = XMLHelper.getValue(xmlElement, "RESULT");
            errorCode = Integer.parseInt(XMLHelper.getValue(xmlElement, "ERRORCODE"));
        }
        // Any nonzero code, including the 100 that doGet returns on a network failure, yields an
        // empty array rather than null.
        if (errorCode != 0) {
            return new String[0];
        }
        // A RESULT of "111,222" gives {"111","222"}, while an empty RESULT gives a one-element
        // array holding an empty string, not an empty array.
        return allAccounts.split(",");
    }

    /**
     * Returns null on a nonzero error code or when no RESPONSE tag is found, {"noAccount"} when
     * the account list reads "no account", and the comma-split list otherwise.
     */
    public static String[] getAllAccountDetailsWithAgent(String mobilePrefix, int txnRefNo, String myMobile, String custMBNo, DatabaseHelper dbHelper) {

        String finalUrl = "XMLMobileBankingServlet?MobileNo=" + encode(myMobile) + "&Message=BANKMILL%20" + encode(mobilePrefix) + "%20GA%20" + encode(custMBNo) + "%20" + String.valueOf(txnRefNo) + "&Operator=Airtel@Delhi";

         String accountDetails = WebHelper.doGet(finalUrl);

        XMLHelper xmlHelper = new XMLHelper();

        // keep only the RESPONSE element of the reply
        if (accountDetails != null && !accountDetails.trim().equalsIgnoreCase("") && !accountDetails.trim().equalsIgnoreCase("null")) {
            // A result below 1 covers both a missing tag (-1) and a tag at position 0, where the
            // substring below would need the character before it.
            if (accountDetails.indexOf("RESPONSE") < 1) {
                return null;
            }
            // For "<ROOT><RESPONSE>..</RESPONSE></ROOT>" this starts one character before the
            // first "RESPONSE", at its "<", and ends one past the last one, keeping its ">", so
            // the outer wrapper is dropped.
            accountDetails = accountDetails.substring(accountDetails.indexOf("RESPONSE")-1, accountDetails.lastIndexOf("RESPONSE")+"RESPONSE".length()+1);
        }

        Document xmlDoc = xmlHelper.getDomElement(accountDetails);
        NodeList xmlNodeList = xmlDoc.getElementsByTagName("RESPONSE");
        String allAccounts = "";
        int errorCode = 0;

        for (int i = 0; i < xmlNodeList.getLength(); i++) {
            Element xmlElement = (Element) xmlNodeList.item(i);

            // The account list comes from RESULTC here, not from RESULT as in the plain variant.
            allAccounts = XMLHelper.getValue(xmlElement, "RESULTC");
            // A failure anywhere in this block is printed and swallowed, so the account list is
            // still returned, but any fields after the failing step are not set and saveAll is
            // skipped.
            try {
                BankMillApplication.AgentAccountNo = XMLHelper.getValue(xmlElement, "RESULTA");
                BankMillApplication.CustomerDefaultAccount = XMLHelper.getValue(xmlElement, "RESULTD").trim();
                BankMillApplication.AgentAccFromDB = XMLHelper.getValue(xmlElement, "RESULTA");

                // Dates are read as day/month/year and stored as epoch milliseconds; a missing or
                // empty date becomes 0.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                String withdrawalByAgentAllowed = XMLHelper.getValue(xmlElement, "WITHDRAWAL_BY_AGENT_ALLOWED");
                String agentWithdrawalStartDateString = XMLHelper.getValue(xmlElement, "AGENT_WITHDRAWAL_START_DATE");
                long agentWithdrawalStartDate = (agentWithdrawalStartDateString == null || agentWithdrawalStartDateString.isEmpty()) ? 0 : sdf.parse(agentWithdrawalStartDateString).getTime();
                String offlineWithrdrawalString = XMLHelper.getValue(xmlElement, "OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT");
                // Each numeric limit follows the same rule: a null or empty value becomes 0.0, and
                // anything else must parse as a double or the whole block is abandoned.
                double offlineAgentWithdrawalLimit = (offlineWithrdrawalString == null || offlineWithrdrawalString.isEmpty()) ? 0.0 : Double.parseDouble(XMLHelper.getValue(xmlElement, "OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT"));
                String offlineWithrdrawalDepositString = XMLHelper.getValue(xmlElement, "OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT");
                double offlineAgentDepositLimit = (offlineWithrdrawalDepositString == null || offlineWithrdrawalDepositString.isEmpty()) ? 0.0 : Double.parseDouble(XMLHelper.getValue(xmlElement, "OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT"));
                String agentWithdrawalEndDateString = XMLHelper.getValue(xmlElement, "AGENT_WITHDRAWAL_END_DATE");
                long agentWithdrawalEndDate = (agentWithdrawalEndDateString == null || agentWithdrawalEndDateString.isEmpty()) ? 0 : sdf.parse(agentWithdrawalEndDateString).getTime();
                String agentWithdrawalAmountLimitString = XMLHelper.getValue(xmlElement, "AGENT_WITHDRAWAL_AMOUNT_LIMIT");
                double agentWithdrawalAmountLimit = (agentWithdrawalAmountLimitString == null || agentWithdrawalAmountLimitString.isEmpty()) ? 0.0 : Double.parseDouble(XMLHelper.getValue(xmlElement, "AGENT_WITHDRAWAL_AMOUNT_LIMIT"));
                String agentWithdrawalAmountLimitUsedString = XMLHelper.getValue(xmlElement, "AGENT_WITHDRAWAL_AMOUNT_LIMIT_USED");
                double agentWithdrawalAmountLimitUsed = (agentWithdrawalAmountLimitUsedString == null || agentWithdrawalAmountLimitUsedString.isEmpty()) ? 0.0 : Double.parseDouble(XMLHelper.getValue(xmlElement, "AGENT_WITHDRAWAL_AMOUNT_LIMIT_USED"));
                String agentDepositAmoutUsedString = XMLHelper.getValue(xmlElement, "AGENT_DEPOSIT_AMOUNT_LIMIT_USED");
                double agentDepositAmountLimitUsed = (agentDepositAmoutUsedString == null || agentDepositAmoutUsedString.isEmpty()) ? 0.0 : Double.parseDouble(XMLHelper.getValue(xmlElement, "AGENT_DEPOSIT_AMOUNT_LIMIT_USED"));
                String agentDepositAmountlLimitString = XMLHelper.getValue(xmlElement, "AGENT_DEPOSIT_AMOUNT_LIMIT");
                double agentDepositAmountLimit = (agentDepositAmountlLimitString == null || agentDepositAmountlLimitString.isEmpty()) ? 0.0 : Double.parseDouble(XMLHelper.getValue(xmlElement, "AGENT_DEPOSIT_AMOUNT_LIMIT"));
                String singleTransactionAmountLimitString = XMLHelper.getValue(xmlElement, "SINGLE_TRANSACTION_AMOUNT_LIMIT");
                double singleTransactionAmoutlimit = (singleTransactionAmountLimitString == null || singleTransactionAmountLimitString.isEmpty()) ? 0.0 : Double.parseDouble(XMLHelper.getValue(xmlElement, "SINGLE_TRANSACTION_AMOUNT_LIMIT"));
                String canRegfingerprintString = XMLHelper.getValue(xmlElement, "CAN_REGISTER_CUSTOMER_FINGERPRINTS");
                // Agent details are saved only when the agent account is something other than "no
                // account", compared without regard to case.
                if (!BankMillApplication.AgentAccountNo.equalsIgnoreCase("no account")) {
                    String agenetId = XMLHelper.getValue(xmlElement, "RESULTAID");
                    // A blank or "null" agent id is saved as 0 instead of failing the parse.
                    int agentId = (agenetId==null || agenetId.trim().equalsIgnoreCase("") || agenetId.trim().equalsIgnoreCase("null"))?0:Integer.parseInt(agenetId.trim());
                    AgentDetails.saveAll(agentId, BankMillApplication.AgentAccountNo, withdrawalByAgentAllowed, agentWithdrawalStartDate, agentWithdrawalEndDate, agentWithdrawalAmountLimit, agentWithdrawalAmountLimitUsed, agentDepositAmountLimit, agentDepositAmountLimitUsed, singleTransactionAmoutlimit, offlineAgentWithdrawalLimit, offlineAgentDepositLimit, canRegfingerprintString, dbHelper);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Parsed outside the try block, so a malformed ERRORCODE propagates to the caller
            // instead of being swallowed.
            errorCode = Integer.parseInt(XMLHelper.getValue(xmlElement, "ERRORCODE"));
        }

        if (errorCode != 0) {
            return null;
        }
        // The list is trimmed before the comparison, so " No Account " also maps to the single
        // marker "noAccount".
        if (allAccounts.toString() == null || allAccounts.toString().trim().equalsIgnoreCase("no account")) {
            return new String[]{"noAccount"};
        } else {
            return allAccounts.split(",");
        }

    }

    /**
     * Unlike the account list commands, the account number comes before the customer mobile number
     * in this message.
     */
    public static String getAccountBalance(String mobilePrefix, int txnRefNo, String myMobile, String custMBNo, String accountNo) {
        String finalUrl = "XMLMobileBankingServlet?MobileNo=" + encode(myMobile) + "&Message=BANKMILL%20" + encode(mobilePrefix) + "%20B%20" + encode(accountNo) + "%20" + encode(custMBNo) + "%20" + txnRefNo + "&Operator=Airtel@Delhi";

       String accountDetails = WebHelper.doGet(finalUrl);

        XMLHelper xmlHelper = new XMLHelper();
        Document xmlDoc = xmlHelper.getDomElement(accountDetails);
        NodeList xmlNodeList = xmlDoc.getElementsByTagName("RESPONSE");
        String balance = "";
        int errorCode = 0;
        for (int i = 0; i < xmlNodeList.getLength(); i++) {
            Element xmlElement = (Element) xmlNodeList.item(i);
            balance = XMLHelper.getValue(xmlElement, "RESULT");
            errorCode = Integer.parseInt(XMLHelper.getValue(xmlElement, "ERRORCODE"));
        }
        // Code 100 is the one doGet puts in its fabricated reply when the request throws, so it is
        // reported as "ConnectionBroken".
        if (errorCode == 100) {
            return "ConnectionBroken";
        }
        // Every other nonzero code becomes an empty string, so callers cannot tell those errors
        // apart.
        if (errorCode != 0 && errorCode != 100) {
            return "";
        }
        return balance;
    }

    /**
     * Returns the reply body unparsed: doGet's error XML when the request throws, or an empty
     * string when the reply has no body.
     */
    public static String GetWebResponse(String myMobile, String txnRefNo, String accountNo, int channelId, String mobilePrefix) {
        String webAdda = "XMLMobileBankingServlet?MobileNo=" + encode(myMobile) + "&Message=BANKMILL%20" + encode(mobilePrefix) + "%20ALLALD%20" + encode(accountNo) + "%20" + encode(txnRefNo) + "%20" + channelId + "&Operator=Airtel@Delhi";
        String webResponse = WebHelper.doGet(webAdda);
        return webResponse;
    }

    public static String PostWebResponse(String myMobile, String	accountNo, int amount, String mobilePrefix, String homeAcc, String custMBNo, int transactionCode, String remarks, String txnRefNo, String lastDateNarration, String extra1, String extra2) {
        // Spaces in lastDateNarration become "~" first, so the value is not split into several
        // fields where the message is divided on spaces.
        String webAdda = "XMLMobileBankingServlet?MobileNo=" + encode(myMobile) + "&Message=BANKMILL%20" + encode(mobilePrefix) + "%20ATRANS%20" + transactionCode + "%20" + encode(homeAcc) + "%20" + encode(custMBNo) + "%20" + encode(txnRefNo) + "%20" + encode(remarks) + "%20" + encode(lastDateNarration.replaceAll(" ","~"))+ "%20" + encode(accountNo) + "%20" + amount + "%20" + encode(extra1) + "%20" + encode(extra2) + "&Operator=Airtel@Delhi";
        String webResponse = WebHelper.doGet(webAdda);
        return webResponse;
    }
}
