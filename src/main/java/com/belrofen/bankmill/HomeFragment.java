/*
 * Drives the home screen and the upload of offline agent transactions. onCreateView reads login
 * values and "number|name" account entries from the arguments and fills an account spinner. It
 * then shows one of three layouts: a personal account picker, an agent account panel, or a
 * customer-only layout. Selections are reported to the host activity through AccountSelection and
 * also written to static BankMillApplication fields. The refresh button runs syncTransactions,
 * which sends every stored transaction through postTransaction, collects code-2 results for
 * DuplicateCustomDialog, then downloads linked customers. The dialog answers through
 * OnTransConfirmed, which reposts the entries, or OnTransCancellation, which deletes the local
 * rows.
 */
package com.belrofen.bankmill;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrofen.bankmill.application.BankMillApplication;
import com.belrofen.bankmill.dbhandler.DatabaseHelper;
import com.belrofen.bankmill.helper.ConfigurationReader;
import com.belrofen.bankmill.helper.CreateRequest;
import com.belrofen.bankmill.helper.XMLHelper;
import com.belrofen.bankmill.model.AgentDetails;
import com.belrofen.bankmill.model.AgentTransactionModel;
import com.belrofen.bankmill.model.LinkedCustomer;
import com.belrofen.bankmill.model.UserAccountDetails;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements DuplicateCustomDialog.OnTransactionConfirm because showDuplicateDialog passes this
 * fragment to the dialog as its callback target.
 */
public class HomeFragment extends Fragment implements
        DuplicateCustomDialog.OnTransactionConfirm {

    private Spinner accountSpinner;
    /**
     * accountDetails holds the raw "number|name" entries from the arguments. accountNumbers and
     * accountNames are parallel arrays built from them, so index i in either array matches spinner
     * position i.
     */
    String[] accountDetails, accountNumbers, accountNames;
    /**
     * pin, mobileNo, bankName and strPassword come from the arguments and are resent as
     * credentials on every web request made in this fragment.
     */
    int pin;
    String strMode;
    TextView txtHeader, txtAgentAcc, txtAgentAccNumber;
    RadioButton rdPersonalBanking, rdAgentBanking;
    String selectedMode, selectedAccount,
            mobileNo, bankName, strPassword;
    Button btnRefresh;
    TextView txtName, txtLastLogin, txtSelectAccount;

    private ProgressDialog progressDialog;
    AccountSelection accountSelectionListener;
    RadioGroup rgPersonalInfo;
    /**
     * Starts as "NO" but is replaced by the "CustomerTxnAllowed" argument whenever arguments
     * exist, even when that key is absent.
     */
    String strCustomerTxnAllowed = "NO";
    /**
     * Holds the radio state reported to the host through onCheckedId. The agent layout is built at
     * load only when this equals 1. After the user changes the radio, it holds the child index of
     * the checked button within rgPersonalInfo.
     */
    int checkedId = 1001;
    DatabaseHelper db;

    /**
     * Posted to the UI thread from doInBackground once transaction posting is done, so the dialog
     * text changes before the customer download starts. Views may only be touched on the UI
     * thread.
     */
    private Runnable progressMessageUpdater = new Runnable() {
        public void run() {
            progressDialog.setMessage("Getting customers...");
        }
    };

    /**
     * Shared message buffer for messageToastRunnable. The runnable reads this field when it runs,
     * not when it is posted, so it must be set first.
     */
    String txtMessage = "";
    private Runnable messageToastRunnable = new Runnable() {
        public void run() {
            Toast.makeText(getActivity(), txtMessage, Toast.LENGTH_LONG).show();
        }
    };
    String strAppMode = "";

    /**
     * Steps run in a fixed order: read arguments, wire the refresh button, look up views, fill and
     * preselect the spinner, then build the mode-specific layout and register the radio listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        Bundle bundle;
        bundle = this.getArguments();
        if (null != bundle) {
            bankName = bundle.getString("bankName");
            pin = bundle.getInt("pin");
            mobileNo = bundle.getString("mobileNumber");
            strPassword = bundle.getString("password");
            selectedAccount = bundle.getString("account");
            // Each entry must contain a '|' followed by a name. split takes a regex, so the pipe
            // is escaped. For example, "12345|Savings" gives number "12345" and name "Savings".
            accountDetails = bundle.getStringArray("accountDetails");
            strCustomerTxnAllowed = bundle
                    .getString("CustomerTxnAllowed");

            if (accountDetails != null && accountDetails.length > 0) {
                accountNumbers = new String[accountDetails.length];
                accountNames = new String[accountDetails.length];
                for (int i = 0; i < accountDetails.length; i++) {
                    String strAccDetails[] = accountDetails[i].split("\\|");
                    accountNumbers[i] = strAccDetails[0];
                    accountNames[i] = strAccDetails[1];

                }
                // The mode and the saved radio state are read only when at least one account entry
                // exists. A missing mode becomes "" so later case-insensitive comparisons never
                // run on null.
                strMode = bundle.getString("strMode");
                if (strMode != null) {
                    checkedId = bundle.getInt("intCheckedId");
                } else {
                    strMode = "";
                }
            }


        } else {
            // With no arguments every account array stays null; the adapter below then falls back
            // to an empty list.
            Toast.makeText(getActivity(), "User account details not found.",
                    Toast.LENGTH_LONG).show();
        }
        db = DatabaseHelper.getInstance(getActivity());
        strAppMode = ConfigurationReader.APP_MOD;

        btnRefresh = (Button) view.findViewById(R.id.refresh);

        btnRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sync needs both a connection and the offline-transaction flag set to "1". When
                // online but the flag is anything else, the click does nothing and shows no
                // message.
                boolean isNetworkAvailable = BankMillApplication
                        .isNetworkAvailable();
                if (isNetworkAvailable) {
                    String strOfflineTxAllowed = BankMillApplication.MOBILE_APP_OFF_LINE_TXN_ALLOWED;
                    if (strOfflineTxAllowed != null
                            && strOfflineTxAllowed.trim().equals("1")) {
                        syncTransactions();
                    }
                } else {
                    Toast.makeText(getActivity(),
                            "Check your connection and try again",
                            Toast.LENGTH_LONG).show();
                }
            }
        });


        txtName = (TextView) view.findViewById(R.id.txtName);
        txtLastLogin = (TextView) view.findViewById(R.id.txtLastLogin);
        accountSpinner = (Spinner) view.findViewById(R.id.accountSelector);
        // These lookups search the activity's view tree, not the inflated view. The agent and
        // customer branches below look up txtAgentAccNumber again in the inflated view.
        txtAgentAcc = (TextView) getActivity().findViewById(R.id.txtAgentAcc);
        txtAgentAccNumber = (TextView) getActivity().findViewById(
                R.id.txtAgentAccNumber);
        txtSelectAccount = (TextView) getActivity().findViewById(
                R.id.txtSelectAccount);
        rgPersonalInfo = (RadioGroup) view.findViewById(R.id.rgPersonalInfo);
        txtHeader = (TextView) getActivity().findViewById(R.id.txtHeader);
        rdPersonalBanking = (RadioButton) view
                .findViewById(R.id.rdPersonalBanking);
        rdAgentBanking = (RadioButton) view.findViewById(R.id.rdAgentBanking);
        // txtHeader belongs to the activity, so the activity's title bar shows "Home" while this
        // fragment is active.
        txtHeader.setText("Home");
        txtHeader.setTextColor(Color.parseColor("#000000"));
        String strLastLogin = "Last Login: "
                + BankMillApplication.LAST_LOGIN_DATE_TIME;
        txtLastLogin.setText(strLastLogin);
        // The empty-array fallback keeps the spinner usable when no account entries were supplied.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item,
                accountNumbers != null ? accountNumbers : new String[0]);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(adapter);


        // Preselects the stored default account when it is in the list. For example, numbers
        // {"A","B"} with default "B" select position 1. With no match, the spinner stays on
        // position 0.
        if (accountNumbers != null && accountNumbers.length > 0) {
            for (int i = 0; i < accountNumbers.length; i++) {
                if (BankMillApplication.CustomerDefaultAccount != null
                        && BankMillApplication.CustomerDefaultAccount
                        .equals(accountNumbers[i])) {
                    accountSpinner.setSelection(i);
                    break;
                }
            }
        }
        accountSpinner.setEnabled(true);
        // An account passed in the arguments overrides the default above. The host is told
        // directly because the item listener is only registered afterwards. findItemPosition falls
        // back to position 0 when the account is missing.
        if (selectedAccount != null && !selectedAccount.equalsIgnoreCase("")) {
            accountSpinner.setSelection(findItemPosition(accountSpinner,
                    selectedAccount));
            accountSelectionListener.onAccountSelection(selectedAccount);
        }
        // Each selection writes the same number to both CustomerDefaultAccount and AgentAccountNo,
        // and shows the name at the matching index of accountNames.
        accountSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView,
                                               View selectedItemView, int position, long id) {
                        selectedAccount = accountSpinner.getSelectedItem()
                                .toString();
                        accountSelectionListener.onAccountSelection(selectedAccount);
                        BankMillApplication.CustomerDefaultAccount = selectedAccount;
                        BankMillApplication.AgentAccountNo = selectedAccount;
                        TextView txtName = (TextView) getActivity().findViewById(
                                R.id.txtName);

                        txtName.setText(accountNames[findItemPosition(accountSpinner,selectedAccount)]);
                        txtName.setTextColor(Color.parseColor("#007efc"));

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });
        // When personal banking is switched off, the personal radio is hidden and agent mode is
        // forced with checkedId 1, so the branch below builds the agent layout. Offline, the
        // default account is taken from the stored AgentDetails row.
        if ("NO".equalsIgnoreCase(ConfigurationReader.PERSONAL_BANKING_ALLOWED)) {
            rdPersonalBanking.setVisibility(View.GONE);
            rdAgentBanking.setChecked(true);
            checkedId = 1;
            strMode = ConfigurationReader.ROLE_AGENT;

            if (!BankMillApplication.isNetworkAvailable()) {
                AgentDetails agentDetail = AgentDetails.get(db);
                if (agentDetail != null) {
                    BankMillApplication.CustomerDefaultAccount = agentDetail
                            .getAgentAccountNo();
                }

            }
        }

        // Every app mode other than "Customer", compared ignoring case, gets the personal/agent
        // radio group.
        if (!strAppMode.equalsIgnoreCase("Customer")) {

            // Both conditions are needed. A restored checkedId of 1 with a personal mode still
            // builds the personal layout.
            if (checkedId == 1
                    && strMode != null
                    && strMode.equalsIgnoreCase(ConfigurationReader.ROLE_AGENT)) {
                rdAgentBanking.setChecked(true);
                btnRefresh.setVisibility(View.VISIBLE);
                view.findViewById(R.id.txtAgentAcc).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txtAgentAcc).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txtSelectAccount).setVisibility(
                        View.GONE);
                view.findViewById(R.id.accountSelector).setVisibility(View.GONE);
                view.findViewById(R.id.txtAgentAccNumber).setVisibility(
                        View.VISIBLE);
                txtAgentAccNumber = (TextView) view
                        .findViewById(R.id.txtAgentAccNumber);
                boolean isNetworkAvailable = BankMillApplication
                        .isNetworkAvailable();
                // Online, the static AgentAccountNo is shown. Offline, the number is read from the
                // database. In both cases "no account", ignoring case, means the user has no agent
                // account.
                if (isNetworkAvailable) {
                    if (BankMillApplication.AgentAccountNo != null
                            && !BankMillApplication.AgentAccountNo
                            .equalsIgnoreCase("no account")) {
                        txtAgentAccNumber
                                .setText(BankMillApplication.AgentAccountNo);
                    } else {
                        Toast.makeText(getActivity(), "User is not an agent",
                                Toast.LENGTH_LONG).show();
                        // The radio change listener is registered further down, so this setChecked
                        // only moves the radio. It does not run the personal layout code.
                        rdPersonalBanking.setChecked(true);
                    }
                } else {
                    AgentDetails agentDetail = AgentDetails.get(db);
                    if (agentDetail != null
                            && agentDetail.getAgentAccountNo() != null
                            && !agentDetail.getAgentAccountNo()
                            .equalsIgnoreCase("no account")) {
                        txtAgentAccNumber.setText(agentDetail
                                .getAgentAccountNo());
                    } else {
                        Toast.makeText(getActivity(), "User is not an agent",
                                Toast.LENGTH_LONG).show();
                        rdPersonalBanking.setChecked(true);
                    }
                }
                // The host is told agent mode and the current checkedId even when the account
                // check above failed.
                accountSelectionListener
                        .onModeSelection(ConfigurationReader.ROLE_AGENT);
                accountSelectionListener.onCheckedId(checkedId);
                TextView txtName = (TextView) view.findViewById(R.id.txtName);
                // Needs at least one account entry, because accountNames is null when none were
                // passed.
                txtName.setText(accountNames[0]);
                txtName.setTextColor(Color.parseColor("#007efc"));
            } else {
                // Personal layout: refresh is hidden but keeps its space, the spinner is shown,
                // and the agent views are removed.
                btnRefresh.setVisibility(View.INVISIBLE);
                view.findViewById(R.id.txtSelectAccount).setVisibility(
                        View.VISIBLE);
                accountSpinner.setVisibility(View.VISIBLE);
                view.findViewById(R.id.txtAgentAcc).setVisibility(View.GONE);
                view.findViewById(R.id.txtAgentAccNumber).setVisibility(
                        View.GONE);
                accountSelectionListener
                        .onModeSelection(ConfigurationReader.ROLE_PERSONAL);
                accountSelectionListener.onCheckedId(checkedId);
            }

            // The callback parameter checkedId is a view id and shadows the field. The field is
            // updated through HomeFragment.this with the button's index in the group instead.
            rgPersonalInfo
                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup,
                                                     int checkedId) {
                            RadioButton rb = (RadioButton) radioGroup
                                    .findViewById(checkedId);
                            // RadioGroup passes -1 when the selection is cleared, and such calls
                            // are ignored.
                            if (null != rb && checkedId > -1) {
                                // The mode comes from the button's visible text, so the labels
                                // must match ROLE_AGENT and ROLE_PERSONAL, ignoring case, for
                                // either block below to run.
                                selectedMode = rb.getText().toString();

                                HomeFragment.this.checkedId = radioGroup
                                        .indexOfChild(getActivity()
                                                .findViewById(checkedId));
                                accountSelectionListener.onModeSelection(selectedMode);
                                accountSelectionListener.onCheckedId(HomeFragment.this.checkedId);

                                if (selectedMode
                                        .equalsIgnoreCase(ConfigurationReader.ROLE_AGENT)) {
                                    getActivity().findViewById(R.id.txtAgentAcc).setVisibility(
                                            View.VISIBLE);
                                    getActivity().findViewById(R.id.txtSelectAccount).setVisibility(
                                            View.GONE);
                                    getActivity().findViewById(R.id.accountSelector).setVisibility(
                                            View.GONE);
                                    // In agent mode the first account entry is reported as the
                                    // selected account, whatever the spinner shows.
                                    if (accountNumbers != null && accountNumbers.length > 0) {
                                        selectedAccount = accountNumbers[0];
                                        accountSelectionListener.onAccountSelection(selectedAccount);

                                    }
                                    getActivity().findViewById(
                                            R.id.txtAgentAccNumber).setVisibility(
                                            View.VISIBLE);
                                    txtAgentAccNumber = (TextView) getActivity()
                                            .findViewById(R.id.txtAgentAccNumber);
                                    boolean isNetworkAvailable = BankMillApplication
                                            .isNetworkAvailable();
                                    // When online, this path reads AgentAccFromDB. A valid number
                                    // is shown and copied into both CustomerDefaultAccount and
                                    // AgentAccountNo, so later web requests use the agent account.
                                    if (isNetworkAvailable) {
                                        if (BankMillApplication.AgentAccFromDB != null
                                                && !BankMillApplication.AgentAccFromDB
                                                .equalsIgnoreCase("no account")) {

                                            btnRefresh.setVisibility(View.VISIBLE);
                                            txtAgentAccNumber
                                                    .setText(BankMillApplication.AgentAccFromDB);
                                            BankMillApplication.CustomerDefaultAccount = BankMillApplication.AgentAccFromDB;
                                            BankMillApplication.AgentAccountNo = BankMillApplication.AgentAccFromDB;


                                        } else {
                                            Toast.makeText(getActivity(),
                                                    "User is not an agent",
                                                    Toast.LENGTH_LONG).show();
                                            // The listener is registered by now, so checking the
                                            // personal radio calls this method again with the
                                            // personal button and restores the personal layout.
                                            rdPersonalBanking.setChecked(true);
                                        }
                                    } else {
                                        AgentDetails agentDetail = AgentDetails.get(db);
                                        if (agentDetail != null) {
                                            if (agentDetail.getAgentAccountNo() != null
                                                    && !agentDetail.getAgentAccountNo()
                                                    .equalsIgnoreCase("no account")) {

                                                btnRefresh.setVisibility(View.VISIBLE);
                                                txtAgentAccNumber.setText(agentDetail
                                                        .getAgentAccountNo());
                                            } else {
                                                Toast.makeText(getActivity(),
                                                        "User is not an agent",
                                                        Toast.LENGTH_LONG).show();
                                                rdPersonalBanking.setChecked(true);
                                            }
                                        } else {
                                            // With no stored agent row, only the toast is shown
                                            // and the radio stays on agent.
                                            Toast.makeText(getActivity(),
                                                    "User is not an agent",
                                                    Toast.LENGTH_LONG).show();
                                        }

                                    }

                                    TextView txtName = (TextView) getActivity()
                                            .findViewById(R.id.txtName);
                                    // The agent panel shows no account name, so the name from
                                    // personal mode is cleared.
                                    txtName.setText("");
                                }
                                if (selectedMode
                                        .equalsIgnoreCase(ConfigurationReader.ROLE_PERSONAL)) {
                                    btnRefresh.setVisibility(View.INVISIBLE);
                                    getActivity().findViewById(R.id.txtAgentAcc).setVisibility(
                                            View.GONE);
                                    getActivity().findViewById(R.id.txtAgentAccNumber)
                                            .setVisibility(View.GONE);

                                    getActivity().findViewById(R.id.txtSelectAccount).setVisibility(
                                            View.VISIBLE);
                                    getActivity().findViewById(R.id.accountSelector).setVisibility(
                                            View.VISIBLE);
                                    // Rereads the spinner instead of reusing selectedAccount,
                                    // because the agent path replaced it with the first account.
                                    // getSelectedItem needs a non-empty list.
                                    selectedAccount = accountSpinner.getSelectedItem()
                                            .toString();
                                    accountSelectionListener.onAccountSelection(selectedAccount);
                                    TextView txtName = (TextView) getActivity()
                                            .findViewById(R.id.txtName);

                                    txtName.setText(accountNames[findItemPosition(accountSpinner,selectedAccount)]);
                                    txtName.setTextColor(Color.parseColor("#007efc"));
                                }

                            }
                        }
                    });

        } else {
            // Customer mode
            rdAgentBanking = (RadioButton) view
                    .findViewById(R.id.rdAgentBanking);
            // Customer mode: txtName is placed above the centered select-account label, and the
            // radio group and agent views are hidden. The layout-param casts require both views to
            // sit in a RelativeLayout.
            txtSelectAccount = (TextView) view
                    .findViewById(R.id.txtSelectAccount);
            txtSelectAccount.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) txtName
                    .getLayoutParams();
            l.addRule(RelativeLayout.ABOVE, txtSelectAccount.getId());
            txtName.setLayoutParams(l);
            RelativeLayout.LayoutParams m = (RelativeLayout.LayoutParams) txtSelectAccount
                    .getLayoutParams();
            m.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            txtSelectAccount.setLayoutParams(m);
            txtAgentAcc = (TextView) view.findViewById(R.id.txtAgentAcc);
            txtAgentAccNumber = (TextView) view
                    .findViewById(R.id.txtAgentAccNumber);
            txtSelectAccount = (TextView) view
                    .findViewById(R.id.txtSelectAccount);
            rgPersonalInfo = (RadioGroup) view
                    .findViewById(R.id.rgPersonalInfo);
            rgPersonalInfo.setVisibility(View.GONE);
            txtAgentAccNumber.setVisibility(View.GONE);
            txtAgentAcc.setVisibility(View.GONE);

        }

        return view;
    }

    /**
     * Scans the spinner items with equals and returns the first match. A missing item or an empty
     * spinner returns 0, so callers cannot tell a miss from the first item. For example, items
     * {"111","222"} give 1 for "222" and 0 for "999".
     */
    private int findItemPosition(Spinner spinner, String item){
        int pos = 0;
        for (int i = 0; i < spinner.getCount(); i++ ){
            if(spinner.getItemAtPosition(i).equals(item)){
               pos  = i;
                break;
            }
        }
        return pos;
    }
    /**
     * Implemented by the host activity, which receives the chosen account, the mode text and the
     * radio state.
     */
    public interface AccountSelection {
        public void onAccountSelection(String selectedAccount);
        public void onModeSelection(String selectedMode);
        public void onCheckedId(int checkedId);
    }
    /**
     * onAttach runs before onCreateView, so the listener is set before any callback fires. A host
     * that does not implement AccountSelection fails at once with a ClassCastException naming the
     * activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            accountSelectionListener = (AccountSelection) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement TextClicked");
        }
    }

    /**
     * onPreExecute disables the refresh button and shows a dialog the user cannot cancel.
     * doInBackground posts the transactions and fetches customers. onPostExecute restores the
     * button and saves the customer list.
     */
    private void syncTransactions() {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Synchronizing transactions...");
                btnRefresh.setEnabled(false);
                btnRefresh.setTextColor(Color.parseColor("#666666"));
                progressDialog.setCancelable(false);
                progressDialog.show();
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(Object... params) {
                // Every stored transaction is sent with automaticPost "0". The OnTransConfirmed
                // path resends entries with "1".
                List<AgentTransactionModel> txns = AgentTransactionModel
                        .getAll(db);
                List<Object> duplicatetxt = new ArrayList<Object>();
                for (AgentTransactionModel mpesaTransaction : txns) {

                    String result = postTransaction(mpesaTransaction, "0");
                    // postTransaction returns "code,message". The -1 limit keeps an empty message,
                    // so "0," splits into ["0", ""] and index 1 still exists.
                    String[] splitStr = result.split(",", -1);

                    final String resultMsg = splitStr[1].toString().trim();
                    int error = Integer.parseInt(splitStr[0].toString()
                            .trim());
                    // Code 2 entries are collected in the form "Offline ,id, account, amount,
                    // type". The dialog callbacks read field 1 of each entry as the row id.
                    if (error == 2) {
                        if (error != 0 && error != 100) {
                            duplicatetxt.add("Offline " + ","
                                    + mpesaTransaction.getId() + ", "
                                    + mpesaTransaction.getColAccountno() + ", "
                                    + mpesaTransaction.getColAmount() + ", "
                                    + mpesaTransaction.getColType());
                        }

                    } else {
                        // doInBackground runs off the UI thread, so the toast is posted. Each
                        // posted runnable keeps its own message.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity(), resultMsg, Toast.LENGTH_LONG).show();
                            }
                        });
                        // Only code 100 stops the loop, which is what postTransaction returns when
                        // no XML could be parsed. Every other code shows its toast, and posting
                        // continues with the next row.
                        if (error == 100) {
                            break;
                        }
                    }

                }
                // The dialog is posted to the UI thread and does not block. The customer download
                // below runs while the user is still deciding.
                if (duplicatetxt.size() != 0) {

                    showDuplicateDialog(duplicatetxt, HomeFragment.this);
                }
                getActivity().runOnUiThread(progressMessageUpdater);
                // Fetches linked customers for the current AgentAccountNo with the same
                // credentials. The returned XML becomes the result handed to onPostExecute.
                String xml = CreateRequest
                        .GetWebResponse(
                                mobileNo,
                                strPassword,
                                BankMillApplication.AgentAccountNo, pin,
                                bankName);
                return xml;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Runs on the UI thread. The dialog reference is cleared because onPreExecute
                // creates a new one on each sync.
                progressDialog.dismiss();
                progressDialog = null;
                btnRefresh.setTextColor(Color.parseColor("#FFFFFF"));

                btnRefresh.setEnabled(true);

                // Stores the customers parsed from the XML returned by doInBackground in the local
                // database.
                LinkedCustomer.saveAll(getActivity(), result.toString(), db);
                super.onPostExecute(result);
            }
        }.execute(null, null, null);

    }

    /**
     * Sends one transaction with the fragment's credentials, reads the first RESPONSE element, and
     * returns "code,RESULT". Only codes 0 and 3 change local data: the row is marked online, and
     * the agent limits and account figures are refreshed from the response.
     */
    private String postTransaction(
            AgentTransactionModel mpesaTransaction, String automaticPost) {
        String Result = "", strErrorTxt = "";
        int errorcode = 0;
        double agentWithdrawalLimit;
        double agentWithdrawalLimitUsed;
        double agentDepositLimitUsed;
        double agentDepositLimit;
        double singleTransactionLimit;
        double colAvailableBal;
        double colDailyLimit;
        double colRemainingDailyLimit;
        String colDailyLimitDate;
        String xml = CreateRequest.PostWebResponse(mobileNo, strPassword,
                pin, bankName, mpesaTransaction.getColAgentAccountNo(),
                mpesaTransaction.getColAccountno(),
                mpesaTransaction.getAgentId(),
                mpesaTransaction.getColAmount(),
                mpesaTransaction.getColType(),
                mpesaTransaction.getColTransactionDesc(), automaticPost,
                String.valueOf(mpesaTransaction.getColDate()));

        XMLHelper xh = new XMLHelper();
        Document doc = xh.getDomElement(String.valueOf(xml)); // getting DOM element

        // A response that cannot be parsed gives code 100 without touching the database.
        if (doc == null) {
            // The callers show this message on the UI thread, and code 100 stops the sync loop.
            return "100,Server is not responding.";
        }
        Element e = (Element) doc.getElementsByTagName("RESPONSE").item(0);

        // ERRORCODE must be an integer string. Any other value makes parseInt throw.
        errorcode = Integer.parseInt(xh.getValue(e, "ERRORCODE")); // Error code

        Result = xh.getValue(e, "RESULT"); // RESULT-Text

        // Each numeric field falls back to 0 when missing or empty. For example, "" gives 0 and
        // "5000" gives 5000.0. The tag is read a second time for the parse.
        String strAgentWithdrawalLimit = xh.getValue(e,
                "AGENT_WITHDRAWAL_AMOUNT_LIMIT");
        agentWithdrawalLimit = 0;
        if (strAgentWithdrawalLimit != null && !strAgentWithdrawalLimit.isEmpty()) {
            agentWithdrawalLimit = Double.parseDouble(xh.getValue(e,
                    "AGENT_WITHDRAWAL_AMOUNT_LIMIT"));
        }

        String strAgentWithdrawalLimitUsed = xh.getValue(e,
                "AGENT_WITHDRAWAL_AMOUNT_LIMIT_USED");
        agentWithdrawalLimitUsed = 0;
        if (strAgentWithdrawalLimitUsed != null && !strAgentWithdrawalLimitUsed.isEmpty()) {
            agentWithdrawalLimitUsed = Double
                    .parseDouble(xh
                            .getValue(e,
                                    "AGENT_WITHDRAWAL_AMOUNT_LIMIT_USED"));
        }

        String strAgentDepositLimitUsed = xh
                .getValue(e, "AGENT_DEPOSIT_AMOUNT_LIMIT_USED");
        agentDepositLimitUsed = 0;
        if (strAgentDepositLimitUsed != null && !strAgentDepositLimitUsed.isEmpty()) {
            agentDepositLimitUsed = Double.parseDouble(xh.getValue(e,
                    "AGENT_DEPOSIT_AMOUNT_LIMIT_USED"));
        }

        String strAgentDepositLimit = xh.getValue(e,
                "AGENT_DEPOSIT_AMOUNT_LIMIT");

        agentDepositLimit = 0;
        if (strAgentDepositLimit != null && !strAgentDepositLimit.isEmpty()) {
            agentDepositLimit = Double.parseDouble(xh.getValue(e,
                    "AGENT_DEPOSIT_AMOUNT_LIMIT"));
        }

        String strSingleTransactionLimit = xh.getValue(e,
                "SINGLE_TRANSACTION_AMOUNT_LIMIT");

        singleTransactionLimit = 0;
        if (strSingleTransactionLimit != null && !strSingleTransactionLimit.isEmpty()) {
            singleTransactionLimit = Double.parseDouble(xh.getValue(e, "SINGLE_TRANSACTION_AMOUNT_LIMIT"));
        }
        String strColAvailableBal = xh
                .getValue(e, "LOGGED_IN_CUSTOMER_BALANCE");

        colAvailableBal = 0;
        if (strColAvailableBal != null && !strColAvailableBal.isEmpty()) {
            colAvailableBal = Double.parseDouble(xh.getValue(e,
                    "LOGGED_IN_CUSTOMER_BALANCE"));

        }

        String strColDailyLimit = xh.getValue(e, "LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT");

        colDailyLimit = 0;
        if (strColDailyLimit != null && !strColDailyLimit.isEmpty()) {
            colDailyLimit = Double.parseDouble(xh.getValue(e,
                    "LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT"));

        }
        String strColRemainingDailyLimit = xh.getValue(e, "LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT_LEFT");

        colRemainingDailyLimit = 0;
        if (strColRemainingDailyLimit != null && !strColRemainingDailyLimit.isEmpty()) {
            colRemainingDailyLimit = Double.parseDouble(xh.getValue(e, "LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT_LEFT"));
        }

        // The last transaction date is kept as the raw text from the response.
        colDailyLimitDate = xh.getValue(e, "LOGGED_IN_CUSTOMER_LAST_TRANS_DATE");

        // Codes other than 0 and 3 leave the row offline and only report back. For example, code 2
        // returns "2,<RESULT>", which syncTransactions treats as a duplicate.
        if (errorcode != 0 && errorcode != 3) {
            strErrorTxt = errorcode + "," + Result;
        } else {
            // The "online" mode stored here keeps the row out of OnTransCancellation's delete,
            // which matches only "offline" rows.
            mpesaTransaction.setTransactionMode("online");
            mpesaTransaction.updateAgentTxnModel(mpesaTransaction, db);

            // update agentLimit details
            AgentDetails agentDetails = AgentDetails.getAgent(String
                    .valueOf(mpesaTransaction.getAgentId()), db);
            if (agentDetails != null) {
                agentDetails.setAgentDepositLimit(agentDepositLimit);

                agentDetails.setAgentDepositLimitUsed(agentDepositLimitUsed);

                agentDetails.setAgentWithdrawalLimit(agentWithdrawalLimit);

                agentDetails
                        .setAgentWithdrawalLimitUsed(agentWithdrawalLimitUsed);

                agentDetails.setSingleTransactionLimit(singleTransactionLimit);

                agentDetails.updateAgentDetails(agentDetails, db);
            }


            // The account row for the transaction's agent account must exist, because its fields
            // are set without a null check.
            UserAccountDetails colAccountDetails = UserAccountDetails.get(
                    mpesaTransaction.getColAgentAccountNo(), db);
            colAccountDetails.setDelChannelLimitBal(colDailyLimit);
            colAccountDetails
                    .setDelChannelLimitBalanceLeft(colRemainingDailyLimit);

            colAccountDetails.setDelChannelLastTxnDate(colDailyLimitDate);

            colAccountDetails.setColAmount(colAvailableBal);
            UserAccountDetails.updateUserAccount(colAccountDetails, db);
            strErrorTxt = errorcode + "," + Result;

        }
        return strErrorTxt;
    }

    /**
     * Called from doInBackground, so the dialog is created on the UI thread. It cannot be
     * cancelled, so it closes only through a confirm or cancel callback.
     */
    private void showDuplicateDialog(final List<Object> globalDuplicateData,
                                     final HomeFragment dashboardActivity) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DuplicateCustomDialog dialog = new DuplicateCustomDialog(
                        globalDuplicateData, dashboardActivity);
                dialog.setCancelable(false);
                dialog.show(getFragmentManager(), "");
            }
        });

    }

    /**
     * Resends each listed transaction with automaticPost "1" and counts successes. It stops at the
     * first non-zero code and toasts that message. Code 3 also stops the loop here, even though
     * postTransaction already stored the row as online. For example, three entries returning 0, 0,
     * 2 toast the third entry's message and then "2 Transaction updated successfully".
     */
    @Override
    public void OnTransConfirmed(List duplicatedata) {
        if (duplicatedata != null && duplicatedata.size() > 0) {
            int successfulDupTxn = 0;
            for (int i = 0; i < duplicatedata.size(); i++) {
                // Field 1 of each dialog entry is the local row id written by syncTransactions.
                String[] mpesaTransactionIds = duplicatedata.get(i).toString()
                        .split(",");
                String duplicateFlag = mpesaTransactionIds[0].toString()
                        .trim();

                AgentTransactionModel mpesaTransaction = AgentTransactionModel
                        .getRowById(
                                Long.valueOf(mpesaTransactionIds[1].toString()
                                        .trim()), db);
                String result = postTransaction(mpesaTransaction, "1");
                String[] splitStr = result.split(",");
                String txtMsg = splitStr[1].toString().trim();
                int errorCode = Integer.parseInt(splitStr[0].toString().trim());
                if (errorCode != 0) {
                    txtMessage = txtMsg;
                    // The toast shows whatever txtMessage holds when the runnable runs on the UI
                    // thread.
                    getActivity().runOnUiThread(messageToastRunnable);
                    break;
                } else {
                    successfulDupTxn = successfulDupTxn + 1;
                }
            }
            if (successfulDupTxn != 0) {
                txtMessage = successfulDupTxn
                        + " Transaction updated successfully";
                getActivity().runOnUiThread(messageToastRunnable);
            }

        }

    }

    /**
     * Sends nothing to the server. Each listed row is deleted locally by matching its agent id,
     * amount, account, type, "offline" mode, date and id.
     */
    @Override
    public void OnTransCancellation(List duplicatedata) {
        if (duplicatedata != null && duplicatedata.size() > 0) {
            for (int i = 0; i < duplicatedata.size(); i++) {
                String[] mpesaTransactionIds = duplicatedata.get(i).toString()
                        .split(",");
                // The row id is field 1 of the dialog entry, as in OnTransConfirmed. The row must
                // still exist, because its fields are read without a null check.
                AgentTransactionModel mpesaTransaction = AgentTransactionModel
                        .getRowById(
                                Long.valueOf(mpesaTransactionIds[1].toString().trim()),
                                db);

                AgentTransactionModel.deleteSingle(mpesaTransaction.getAgentId(),
                        mpesaTransaction.getColAmount(),
                        mpesaTransaction.getColAccountno(),
                        mpesaTransaction.getColType(), "offline",
                        String.valueOf(mpesaTransaction.getColDate()),
                        mpesaTransaction.getId(), db);

            }

        }
    }
}
