/*
 * Shows an agent's transaction statement for the days from six days ago through tomorrow, with
 * deposit and withdrawal totals and the agent account balance. onCreateView reads the login values
 * and mode from the fragment arguments. It takes the account number from the local database when
 * there is no network, or from BankMillApplication otherwise, then loads the transactions through
 * DatabaseHelper and fills the list. Without a network the totals and balance are computed at once
 * from a stored LinkedCustomer balance. With a network, loadBalanceAndTotals fetches the current
 * balance in an AsyncTask and computes the same figures in onPostExecute.
 */
package com.belrofen.bankmill;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrofen.bankmill.application.BankMillApplication;
import com.belrofen.bankmill.dbhandler.DatabaseHelper;
import com.belrofen.bankmill.helper.ConfigurationReader;
import com.belrofen.bankmill.helper.CreateRequest;
import com.belrofen.bankmill.model.AgentDetails;
import com.belrofen.bankmill.model.AgentTransactionModel;
import com.belrofen.bankmill.model.LinkedCustomer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AgentStatementFragment extends Fragment {

    TextView headerText;
    /**
     * dd-MM-yyyy is the string form in which both date bounds are passed to the
     * AgentTransactionModel calls.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    String fromDate;
    String toDate;
    private ListView statementList;
    DatabaseHelper databaseHelper;
    String agentAccountNo;
    TextView withdrawalText,depositText,balanceText;
    String bankName;
    /**
     * bankName, pin, mobileNumber and password come from the arguments and are passed unchanged to
     * CreateRequest.getAccountBalance.
     */
    int pin;
    String mobileNumber;
    String password;
    private ProgressDialog progressDialog;
    /**
     * Read from the "strMode" argument; "Agent Banking" in any letter case selects the query by
     * agent id instead of by account number.
     */
    String mode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        databaseHelper = DatabaseHelper.getInstance(getActivity());
        View v = inflater.inflate(R.layout.fragment_agent_statement, container, false);
        // The header belongs to the hosting activity's layout, not this fragment's, so it is
        // looked up through getActivity.
        headerText = (TextView) getActivity().findViewById(R.id.txtHeader);
        withdrawalText=(TextView)v.findViewById(R.id.totalAmountW);
        depositText=(TextView)v.findViewById(R.id.totalAmountD);
        balanceText=(TextView)v.findViewById(R.id.totalAmount);
        headerText.setText("Transactions");
        headerText.setTextColor(Color.parseColor("#000000"));
        statementList = (ListView) v.findViewById(R.id.ListViewViewStatement);

        // The fragment must be given an arguments Bundle, because these reads sit outside the try
        // block below.
        Bundle bundle = getArguments();
        bankName=bundle.getString("bankName");
        pin=bundle.getInt("pin");
        mobileNumber=bundle.getString("mobileNumber");
        password=bundle.getString("password");
        mode=bundle.getString("strMode");

        // fromDate is six days before now, so the window covers seven calendar days counting
        // today.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -6);
        Date d=cal.getTime();
        fromDate=dateFormat.format(d);

        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -7);
        Date now = new Date();
        // toDate is now plus 86,400,000 ms (24 hours), formatted as tomorrow's date, so the range
        // reaches past today.
        Date toDate1 = new Date(now.getTime() + (1000 * 60 * 60 * 24));
        String toDate11 = dateFormat.format(toDate1);
        toDate=toDate11;

        try {
            if (!BankMillApplication.isNetworkAvailable()) {
                AgentDetails agentDetails=AgentDetails.get(databaseHelper);
                agentAccountNo=agentDetails.getAgentAccountNo();
            }else
                agentAccountNo=BankMillApplication.AgentAccountNo;

            List<Statement> item = new ArrayList<Statement>();

            // This runs before the read below, so the list reflects the table after this call for
            // the same fromDate and account.
            AgentTransactionModel.delAllRecords(fromDate,agentAccountNo,databaseHelper);
            ArrayList<AgentTransactionModel> transaction_data=null;
            if(mode.equalsIgnoreCase("Agent Banking")){
                // If no agent row matches the account number, agentId stays 0 and the query runs
                // with "0".
                AgentDetails agentDetails=AgentDetails.getAgentByAccountNo(agentAccountNo,databaseHelper);
                int agentId=0;
                if(agentDetails!=null)
                    agentId=agentDetails.getAgentId();
                transaction_data=AgentTransactionModel.getAllAgentTransaction(fromDate,toDate,String.valueOf(agentId),databaseHelper);
            }
            else
                transaction_data =AgentTransactionModel.getAll(fromDate,toDate,agentAccountNo,databaseHelper);

            double deposit=0;
            double withdrawal=0;
            // Stays 0.00 online, where this value is not shown; offline it is replaced by the
            // first stored agent balance, if there is one.
            double accountBalance=0.00;
            // Display form with an unpadded day number and an abbreviated month name.
            SimpleDateFormat sdf =new SimpleDateFormat("d MMM yyyy");
            if(transaction_data!=null)
            {
                if(!BankMillApplication.isNetworkAvailable()){
                    // Offline: start from the first stored agent balance
                    List<LinkedCustomer> list=LinkedCustomer.getAgent(agentAccountNo,databaseHelper);
                    Iterator balance=list.iterator();
                    if (balance.hasNext())
                    {
                        LinkedCustomer agentbalance=(LinkedCustomer) balance.next();
                        accountBalance=agentbalance.getAgentCurrentBalance();
                    }
                }

                for(int i=0;i<transaction_data.size();i++)
                {
                    AgentTransactionModel pass = transaction_data.get(i);
                    // getColDate is taken as epoch milliseconds.
                    String date = sdf.format(new Date(pass.getColDate()));

                    // Only offline-mode rows move the balance. For example, starting at 1000.00,
                    // an offline "D" row of 200 gives 800.00, and an offline row of any other type
                    // for 50 gives 850.00. Online rows leave it unchanged.
                    if(pass.getTransactionMode().equalsIgnoreCase("offline")) {
                        if (pass.getColType().equalsIgnoreCase("D")) {
                            accountBalance=accountBalance-Double.parseDouble(pass.getColAmount());
                        } else {
                            accountBalance=accountBalance+Double.parseDouble(pass.getColAmount());
                        }
                    }
                    // The totals count every row whatever its mode: type "D" in any case goes to
                    // deposits, all others to withdrawals.
                    if (pass.getColType().equalsIgnoreCase("D")) {
                        deposit = deposit + Double.parseDouble(pass.getColAmount());
                    } else {
                        withdrawal = withdrawal + Double.parseDouble(pass.getColAmount());
                    }
                    // The amount is reformatted to two decimals, so "150" is shown as "150.00".
                    item.add(new Statement(date, pass.getColTransactionDesc(), pass.getColType(),
                            String.format("%.2f", Double.parseDouble(pass.getColAmount())),pass.getColAccountno(),pass.getTransactionMode()));
                }
                // An empty result leaves the list without an adapter.
                if (item.size() > 0) {
                    AgentStatementCustomAdapter custom = new AgentStatementCustomAdapter(getActivity(), item);
                    statementList.setAdapter(custom);
                }
            }


            if(!BankMillApplication.isNetworkAvailable())
            {
                depositText.setText("Total Deposit :"+ConfigurationReader.CURRENCY+" "+String.format("%.2f",deposit));
                withdrawalText.setText("Total Withdrawal :"+ConfigurationReader.CURRENCY+" "+String.format("%.2f",withdrawal));
                balanceText.setText("Agent Account Balance :"+ConfigurationReader.CURRENCY+" "+String.format("%.2f",accountBalance));
            }
            else{
                loadBalanceAndTotals(transaction_data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }
    /**
     * Fetches the balance off the main thread, then recomputes the totals on the main thread from
     * the same list the caller loaded, which onPostExecute iterates.
     */
    private void loadBalanceAndTotals(final ArrayList<AgentTransactionModel> transaction_data){
        new AsyncTask(){
            @Override
            protected void onPreExecute() {
                // The dialog cannot be cancelled, which blocks the screen until onPostExecute
                // dismisses it; it is kept in the field so that onPostExecute can reach it.
                progressDialog = new ProgressDialog(
                        getActivity());
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                super.onPreExecute();
            }
            @Override
            protected Object doInBackground(Object[] objects) {
                String strAccountNo= BankMillApplication.AgentAccountNo;
                return CreateRequest.getAccountBalance(bankName,pin,mobileNumber,password,strAccountNo);
            }
            @Override
            protected void onPostExecute(Object o) {
                // If the screen went away, this returns before dismissing the dialog, so nothing
                // is updated.
                if (getActivity() == null) // the screen went away while the balance was fetched
                    return;
                progressDialog.dismiss();
                progressDialog=null;
                // A null result becomes the text "null", which fails to parse, so the toast shows
                // and the labels keep their layout text.
                String accountBalance=String.valueOf(o);
                double accountBalanceVal=0.00;
                try {
                    accountBalanceVal=Double.parseDouble(accountBalance);
                } catch (Exception e) {
                    Toast.makeText(getActivity(),"Check your connection and try again",Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same balance and totals rule as in onCreateView, but starting from the fetched
                // balance instead of a stored one.
                double deposit=0;
                double withdrawal=0;
                Iterator iter=transaction_data.iterator();

                while(iter.hasNext()) {
                    AgentTransactionModel pass=(AgentTransactionModel)iter.next();
                    if(pass.getTransactionMode().equalsIgnoreCase("offline")) {
                        if (pass.getColType().equalsIgnoreCase("D")) {
                            accountBalanceVal=accountBalanceVal-Double.parseDouble(pass.getColAmount());
                        } else {
                            accountBalanceVal=accountBalanceVal+Double.parseDouble(pass.getColAmount());
                        }
                    }
                    System.out.println("pass.getColType()   "+ pass.getColType());
                    if(pass.getColType().equalsIgnoreCase("D")) {
                        deposit=deposit+Double.parseDouble(pass.getColAmount());
                    }else {
                        withdrawal=withdrawal+Double.parseDouble(pass.getColAmount());
                    }
                }
                // Each label joins a caption, ConfigurationReader.CURRENCY and the amount with two
                // decimals.
                depositText.setText("Total Deposit :"+ConfigurationReader.CURRENCY+" "+String.format("%.2f",deposit));
                withdrawalText.setText("Total Withdrawal :"+ConfigurationReader.CURRENCY+" "+String.format("%.2f",withdrawal));
                balanceText.setText("Agent Account Balance :"+ConfigurationReader.CURRENCY+" "+String.format("%.2f",accountBalanceVal));
                super.onPostExecute(o);
            }
        }.execute(null,null,null);


    }
}
