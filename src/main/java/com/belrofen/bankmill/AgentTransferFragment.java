/*
 * Runs the transfer screen for agent and personal banking. It looks up a customer account, checks
 * the amount, password, OTP or fingerprint, and then either sends the transaction to the server
 * or, when agent banking is offline, stores it in the local database and counts it against the
 * agent's limits. Online transfers go through syncTransactions, which first pushes stored offline
 * rows and refreshes linked customers, then reaches performOnlineTransaction. That method saves
 * the transaction locally before sending it, so a failed reply can be rolled back and a duplicate
 * reply can be confirmed. The server's XML RESPONSE element carries an ERRORCODE: code 2 opens
 * DuplicateCustomDialog, whose two callbacks re-send or delete the listed rows, and successful
 * replies lead to a receipt on one of two Bluetooth printer paths. Fields such as accountNo,
 * agentId, customerMobileNo and generatedOtp are shared state: the find and OTP steps fill them,
 * and the confirm, send and print steps read them later.
 */
package com.belrofen.bankmill;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.aem.api.AEMPrinter;
import com.aem.api.AEMScrybeDevice;
import com.aem.api.IAemScrybe;
import com.evdetra.api.FpsConfig;
import com.evdetra.api.HexString;
import com.belrofen.bankmill.BTPrinter.ReceiptDetails;
import com.belrofen.bankmill.apiservice.RequestAPI;
import com.belrofen.bankmill.application.BankMillApplication;
import com.belrofen.bankmill.bluetoothFPS.FingerPrint;
import com.belrofen.bankmill.dbhandler.DatabaseHelper;
import com.belrofen.bankmill.helper.ConfigurationReader;
import com.belrofen.bankmill.helper.CreateRequest;
import com.belrofen.bankmill.helper.Logger;
import com.belrofen.bankmill.helper.WebHelper;
import com.belrofen.bankmill.helper.XMLHelper;
import com.belrofen.bankmill.model.AgentDetails;
import com.belrofen.bankmill.model.AgentTransactionModel;
import com.belrofen.bankmill.model.LinkedCustomer;
import com.belrofen.bankmill.model.UserAccountDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements IAemScrybe so that AEMScrybeDevice can report discovered printers through
 * onDiscoveryComplete. Implements OnTransactionConfirm so that DuplicateCustomDialog can hand back
 * the entries the user confirmed or cancelled. Each entry is a comma-separated string. Its first
 * field names where it came from (Online, Offline or OfflineS) and its second is the local
 * transaction row id, which both callbacks use to reload the stored row.
 */
public class AgentTransferFragment extends Fragment implements IAemScrybe, DuplicateCustomDialog.OnTransactionConfirm {
    /**
     * Static, like dlgCustomdialog, so it refers to the spinner of the most recently built
     * progress dialog; dlgShowCustom assigns both each time it runs.
     */
    private static ProgressBar progressBar;
    /**
     * Static and shared by all three handlers, which write status text into its tvMessage view. It
     * stays null until dlgShowCustom first runs, and the handlers' empty catch blocks absorb the
     * resulting exception if a message arrives before then.
     */
    public static Dialog dlgCustomdialog;
    TextView providerCodeText;
    String accountType;
    String customerName;
    String productName;
    String productWithdrawalAllowed;
    String customerMobileNo;
    /**
     * Filled by the find step, from the server RESULT or the local LinkedCustomer row. It is reset
     * to 0 for the personal role before sending. It is the key for every AgentDetails.getAgent
     * lookup, so limit bookings and receipts depend on the find step having run first.
     */
    int agentId;
    double customerBalance;
    /**
     * Holds the duplicate-candidate entries shown in DuplicateCustomDialog. syncTransactions
     * recreates it at the start of each background pass, and processOnlineTransaction appends an
     * Online entry to it. It stays null until the first sync has started.
     */
    ArrayList offlineTransactionList;
    /**
     * Keeps the password typed at the last confirm or fingerprint attempt. OnTransConfirmed
     * re-sends an Online duplicate with it after the input fields have already been cleared.
     */
    String enteredPassword;
    /**
     * Taken from the strMode argument and compared without a null check in onCreateView and in
     * most methods. The arguments must therefore always carry it.
     */
    String mode;
    Spinner transTypeSp;
    String selectedTransType;
    String selectedPhoneNo;
    String walletProviderCode;
    Spinner mobileNoSp;
    Spinner providerCodeSp;
    RelativeLayout findLayout;
    LinearLayout otpLinear;
    LinearLayout verifyFinger;
    EditText eTxtOTP;
    Button genOTP;
    DatabaseHelper databaseHelper;
    AEMScrybeDevice btAEMScrybeDevice;
    ArrayList<String> listOfDevices;
    ReceiptDetails receiptDetails;
    Button verify;
    Context dialogContext;
    String capturedMinutiae;
    private ProgressDialog progressDialog;
    private LinearLayout progressLayout;
    private Button btnOk;
    private int returnCode;
    FundTransferFragment fundTransferFragment;
    TextView txtHeader;
    TextView verifyText;
    RadioGroup rgTransactionType;
    Button transferBtn;
    Button transationBtn;
    ImageView findBtn;
    EditText OldAccountNo;
    EditText AcctNo;
    EditText title;
    EditText txtAmount;
    EditText password;
    EditText mobileNoTxt;
    String accountNo;
    String mobileNumber;
    String loginPassword;
    String bankName;
    int pin;
    TextView editFindings;
    TextView txtWithdrawal;
    TextView txtDeposit;
    TextView transTypeText;
    TextView mobileNoText;
    /**
     * Records the answer given in the printer-unavailable prompt: 1 when the user chose to go on
     * without printing, 0 when the user declined. The BTPrinter path also resets it to 0 before
     * each printer selection.
     */
    int printConfirmed = 0;
    /**
     * Set to true once a printer connection attempt succeeds (or the direct-printer path is
     * chosen), and to false when that attempt throws.
     */
    Boolean printerConnected = false;
    /**
     * The OTP returned by requestingOTP. confirmTransaction and verifyFingerPrint compare the
     * typed code with it, ignoring case, only while the OTP row is visible. It starts empty, but
     * an empty typed code is caught by the separate empty-input check before this comparison.
     */
    String generatedOtp = "";
    /**
     * The text that mUpdateUIRunnable toasts. It must be assigned before the runnable is posted,
     * because the runnable reads it when it runs rather than when it is posted.
     */
    private String statusMessage = "";
    /**
     * 'Y' when the lookup uses the old account number, 'N' when it uses the new one. The find
     * button decides this. If the old number field is filled, the button clears the new number
     * field before reading it, so the old number wins. For example, old "778" with new "1234…"
     * leads to an old-number lookup.
     */
    String useOldAccountNo = "N";
    String oldAccountNo = "";
    String account = "";
    String transactionMode = "";
    AEMPrinter aemPrinter = null;
    String selectedPrinterName = "";
    /**
     * Pixel width given to the title view of the custom progress dialog built by dlgShowCustom.
     */
    private int titleWidth = 500;
    /**
     * Replaced by a new FpsConfig before each capture in CaptureFingerAsyn. Verification builds
     * its own FpsConfig objects instead.
     */
    FpsConfig objFpsConfig = new FpsConfig();
    /**
     * Template bytes shared by the two fingerprint tasks. Capture stores the scanned minutiae
     * here. Verification overwrites it with each stored template in turn, decoded from hex.
     */
    private byte[] minutiae = new byte[0];
    private boolean capture_success = false;
    /**
     * Gates confirmTransaction while the fingerprint row is visible. VerifyTempleAsync sets it
     * from its background thread, and clearFields resets it, so each transfer needs a fresh
     * successful verification.
     */
    private boolean verify_success = false;
    /**
     * Posted with runOnUiThread so that code paths reached from background work can still show a
     * toast.
     */
    private Runnable mUpdateUIRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(getActivity(), statusMessage, Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Holds the six stored templates of the account being verified. fetchFingerPrint replaces it
     * before each verification, and CaptureFingerAsyn fills its empty slots.
     */
    FingerPrint fingerPrint = new FingerPrint();
    /**
     * Created on the main thread, so handleMessage runs there even when a background task calls
     * sendToTarget. Only what == 1 is handled: message.obj becomes the text of the open progress
     * dialog. Any other code is ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler fpsHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                try {
                    ((TextView) dlgCustomdialog.findViewById(R.id.tvMessage)).setText("" + message.obj);
                } catch (Exception e) {
                }
            }
        }
    };
    /**
     * Printer status channel used by PrintingTextTask. Code 1 updates the progress dialog text,
     * code 2 opens a blocking alert through dlgDhowdialog, and code 3 shows a short toast. Codes 2
     * and 3 both use dialogContext, which is only assigned when the verify button is pressed.
     */
    @SuppressLint("HandlerLeak")
    public Handler ptrHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    try {
                        ((TextView) dlgCustomdialog.findViewById(R.id.tvMessage)).setText("" + message.obj);
                    } catch (Exception e) {
                    }
                    break;
                case 2: {
                    String text = (String) message.obj;
                    dlgDhowdialog(text);
                    break;
                }
                case 3:
                    Toast.makeText(dialogContext, (String) message.obj, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Same handling as ptrHandler for codes 1 and 2, without the toast case. BitmapPrint reports
     * through it when the header image cannot be sent.
     */
    Handler printHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    try {
                        ((TextView) dlgCustomdialog.findViewById(R.id.tvMessage)).setText("" + message.obj);
                    } catch (Exception e) {
                    }
                    break;
                case 2: {
                    String text = (String) message.obj;
                    dlgDhowdialog(text);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Binds every view, reads the login arguments, sets visibility by mode, and installs all
     * listeners. The arguments are read before the mode checks because those checks compare mode
     * directly. At the end it syncs pending offline rows when online and shows the agent's
     * remaining limits.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_agent_trasfer, container, false);
        // The header text view belongs to the host activity's layout, not to this fragment's
        // layout, so it is looked up through getActivity().
        txtHeader = (TextView) getActivity().findViewById(R.id.txtHeader);
        txtHeader.setText("Transfer");
        txtHeader.setTextColor(Color.parseColor("#000000"));
        editFindings = (TextView) rootView.findViewById(R.id.editFindings);
        listOfDevices = new ArrayList<>();
        // Passing this registers the fragment as the IAemScrybe callback, so discovery results
        // arrive in onDiscoveryComplete.
        btAEMScrybeDevice = new AEMScrybeDevice(this);
        OldAccountNo = (EditText) rootView.findViewById(R.id.editTextOldAccountNo);
        AcctNo = (EditText) rootView.findViewById(R.id.editTextAccountNo);
        title = (EditText) rootView.findViewById(R.id.editTextDescription);
        txtAmount = (EditText) rootView.findViewById(R.id.editTextAmount);
        password = (EditText) rootView.findViewById(R.id.editTextPassword);
        otpLinear = (LinearLayout) rootView.findViewById(R.id.otpLinear);
        verifyFinger = (LinearLayout) rootView.findViewById(R.id.verFLinear);
        genOTP = (Button) rootView.findViewById(R.id.GenOtp);
        eTxtOTP = (EditText) rootView.findViewById(R.id.OTPNo);
        txtWithdrawal = (TextView) rootView.findViewById(R.id.txtWithdrawal);
        txtDeposit = (TextView) rootView.findViewById(R.id.txtDeposit);
        verifyText = (TextView) rootView.findViewById(R.id.txtVerifyStatus);
        rgTransactionType = (RadioGroup) rootView.findViewById(R.id.rgPersonalInfo);
        findBtn = (ImageView) rootView.findViewById(R.id.findButton);
        transferBtn = (Button) rootView.findViewById(R.id.TransferButton);
        transationBtn = (Button) rootView.findViewById(R.id.TransactionButton);
        transTypeSp = (Spinner) rootView.findViewById(R.id.transType);
        transTypeText = (TextView) rootView.findViewById(R.id.txtTransType);
        // This first binding is replaced below by the telephoneNo spinner before any listener is
        // attached to mobileNoSp.
        mobileNoSp = (Spinner) rootView.findViewById(R.id.transType);
        mobileNoText = (TextView) rootView.findViewById(R.id.txtPhoneNo);
        providerCodeSp = (Spinner) rootView.findViewById(R.id.providerCode);
        providerCodeText = (TextView) rootView.findViewById(R.id.txtWalletProviderCode);
        mobileNoTxt = (EditText) rootView.findViewById(R.id.enterPhoneNum);
        findLayout = (RelativeLayout) rootView.findViewById(R.id.findButton_layout);
        // Lets connectPrinter open a printer-choice menu anchored to the transfer button.
        // onCreateContextMenu fills that menu from listOfDevices, and onContextItemSelected
        // connects to the chosen printer.
        registerForContextMenu(transferBtn);
        verify = (Button) rootView.findViewById(R.id.btn_verify_fingerprint);

        // Withdrawals need either an OTP or a fingerprint check, depending on configuration
        if (((RadioButton) rgTransactionType.getChildAt(0)).isChecked()) {
            otpLinear.setVisibility(View.GONE);
            verifyFinger.setVisibility(View.GONE);
        } else if (ConfigurationReader.OTP_OR_FINGERSCAN_AT_CASH_WITHDRAWAL.equalsIgnoreCase("OTP")) {
            otpLinear.setVisibility(View.VISIBLE);
            verifyFinger.setVisibility(View.GONE);
        } else {
            otpLinear.setVisibility(View.GONE);
            verifyFinger.setVisibility(View.VISIBLE);
        }
        // Applies the same visibility rule on every radio change: child 0 is the deposit choice
        // and hides both checks. For a withdrawal, a configuration value of "OTP" (any case) shows
        // the OTP row, and any other value shows the fingerprint row.
        rgTransactionType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (((RadioButton) rgTransactionType.getChildAt(0)).isChecked()) {
                    otpLinear.setVisibility(View.GONE);
                    verifyFinger.setVisibility(View.GONE);
                } else if (ConfigurationReader.OTP_OR_FINGERSCAN_AT_CASH_WITHDRAWAL.equalsIgnoreCase("OTP")) {
                    otpLinear.setVisibility(View.VISIBLE);
                    verifyFinger.setVisibility(View.GONE);
                } else {
                    otpLinear.setVisibility(View.GONE);
                    verifyFinger.setVisibility(View.VISIBLE);
                }
            }
        });
        // The login details come only from the arguments. If the bundle is missing, these fields
        // stay null and later request strings contain "null".
        Bundle bundle = getArguments();
        if (bundle != null) {
            mobileNumber = bundle.getString("mobileNumber");
            loginPassword = bundle.getString("password");
            bankName = bundle.getString("bankName");
            pin = bundle.getInt("pin");
            account = bundle.getString("account");
            mode = bundle.getString("strMode");
        }
        databaseHelper = DatabaseHelper.getInstance(getActivity());
        transTypeSp = (Spinner) rootView.findViewById(R.id.transType);
        // Fills the transfer-type spinner from the transType string array. Its listener below
        // switches the visible fields according to the label selected.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.transType, android.R.layout.simple_spinner_item);
        transTypeSp.setAdapter(adapter);
        providerCodeSp = (Spinner) rootView.findViewById(R.id.providerCode);
        mobileNoSp = (Spinner) rootView.findViewById(R.id.telephoneNo);
        // Personal banking adds the transaction-history button and the transfer-type spinner.
        // Agent banking relies on the deposit and withdrawal radio group instead.
        if (mode.equalsIgnoreCase("Personal Banking")) {
            transationBtn.setVisibility(View.VISIBLE);
            transTypeSp.setVisibility(View.VISIBLE);
            transTypeText.setVisibility(View.VISIBLE);
        }
        if (mode.equalsIgnoreCase("Agent Banking")) {
            rgTransactionType.getChildAt(1).setVisibility(View.VISIBLE);
            rgTransactionType.getChildAt(0).setVisibility(View.VISIBLE);
            editFindings.setVisibility(View.VISIBLE);
            OldAccountNo.setVisibility(View.VISIBLE);
            AcctNo.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            txtAmount.setVisibility(View.VISIBLE);
            password.setVisibility(View.VISIBLE);
            txtWithdrawal.setVisibility(View.VISIBLE);
            txtDeposit.setVisibility(View.VISIBLE);
            findLayout.setVisibility(View.VISIBLE);
            // When the configuration forbids agent withdrawals, the withdrawal radio and its limit
            // label are hidden, which leaves deposit as the only reachable choice.
            if ("NO".equalsIgnoreCase(ConfigurationReader.AGENT_WITHDRAWAL_ALLOWED)) {
                rgTransactionType.getChildAt(1).setVisibility(View.GONE);
                txtWithdrawal.setVisibility(View.GONE);
            }
        }
        // Sends the OTP request, then locks the button for 30 seconds with a countdown label. The
        // countdown starts whether or not requestingOTP got past its input checks.
        genOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestingOTP();
                // Ticks every 1000 ms for 30000 ms. Integer division truncates the label: with
                // 12,400 ms left it reads "Time Left:12". When the timer finishes, the button is
                // enabled again with the label "Resend OTP".
                new CountDownTimer(30000L, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        genOTP.setEnabled(false);
                        genOTP.setText("Time Left:" + millisUntilFinished / 1000L);
                    }

                    @Override
                    public void onFinish() {
                        genOTP.setEnabled(true);
                        genOTP.setText("Resend OTP");
                    }
                }.start();
            }
        });
        // Looks up the customer for the typed account and fills editFindings and the description.
        // A non-empty editFindings is what later steps treat as proof that the lookup succeeded,
        // and the AcctNo text watcher clears it whenever the number changes.
        findBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Reads the old number first and clears the new-number field when the old one
                    // is present. The check below therefore only resets the flag to 'N' when no
                    // old number was typed.
                    oldAccountNo = OldAccountNo.getText().toString();
                    if (!oldAccountNo.equalsIgnoreCase("")) {
                        AcctNo.setText("");
                        useOldAccountNo = "Y";
                    }
                    accountNo = AcctNo.getText().toString();
                    if (!accountNo.equalsIgnoreCase("")) {
                        useOldAccountNo = "N";
                    }
                    String transType;
                    // Child 0 of the radio group is deposit ("D"); anything else counts as
                    // withdrawal ("W"). The letter only shapes the generated description here.
                    if (((RadioButton) rgTransactionType.getChildAt(0)).isChecked()) {
                        transType = "D";
                    } else {
                        transType = "W";
                    }
                    // Uses validateBothAccount: when only an old number is given, it passes
                    // without the 16-digit check, because that check applies to the new-number
                    // argument alone.
                    if (validateBothAccount(accountNo, oldAccountNo)) {
                        if (!BankMillApplication.isNetworkAvailable()) {
                            // Offline: look the customer up in the local database
                            if (mode.equalsIgnoreCase("Agent Banking")) {
                                // The offline lookup reads the locally stored linked customers of
                                // the agent's own account, so only customers already synced to
                                // this device can be found.
                                AgentDetails agentDetails = AgentDetails.get(databaseHelper);
                                LinkedCustomer customer;
                                if (useOldAccountNo.equalsIgnoreCase("N")) {
                                    customer = LinkedCustomer.get(agentDetails.getAgentAccountNo(), accountNo,
                                            databaseHelper);
                                } else {
                                    customer = LinkedCustomer.getOldAccountDetails(agentDetails.getAgentAccountNo(),
                                            oldAccountNo, databaseHelper);
                                }
                                if (customer == null) {
                                    Toast.makeText(getActivity(), "Customer doesn't exist", Toast.LENGTH_LONG).show();
                                    title.setText("");
                                    return;
                                }
                                // After an old-number lookup, the real account number is copied
                                // into the field and into accountNo, so the confirm and send steps
                                // work with the current number.
                                if (customer != null && useOldAccountNo.equalsIgnoreCase("Y")) {
                                    AcctNo.setText(customer.getCustomerAccountNo());
                                    accountNo = customer.getCustomerAccountNo();
                                }
                                // For a new-number lookup, the stored record must carry exactly
                                // the typed number (compared with case-sensitive equals),
                                // otherwise the lookup is rejected and the description is cleared.
                                if (!customer.getCustomerAccountNo().equals(accountNo)) {
                                    Toast.makeText(getActivity(), "Invalid Account", Toast.LENGTH_LONG).show();
                                    title.setText("");
                                    return;
                                }
                                // The offline path has no account type from the server, so a fixed
                                // label takes its place in editFindings.
                                accountType = "LINKED ACCOUNT";
                                customerName = customer.getCustomerName();
                                customerBalance = customer.getCustomerCurrentBalance();
                                agentId = customer.getAgentId();
                                productName = customer.getProductName();
                                editFindings.setText(customerName + "\n" + accountType + ", "
                                        + String.format("%.2f", Double.valueOf(customerBalance)));
                                // Names of 10 or more characters keep their first 8 characters
                                // plus "..". For example, "CURRENT ACCT" becomes "CURRENT ..",
                                // while a 9-character name is kept whole.
                                String shortProductName = productName;
                                if (productName.length() >= 10) {
                                    shortProductName = productName.substring(0, 8) + "..";
                                }
                                // The description joins the direction, the shortened product name
                                // and the agent id. sendTransactionRequest later replaces its
                                // spaces with '~' so it travels as one token.
                                if ("D".equals(transType)) {
                                    title.setText("BY " + shortProductName + " DEP BY AGNT : " + agentId);
                                } else {
                                    title.setText("TO " + shortProductName + " WDRL FM AGNT : " + agentId);
                                }
                            } else {
                                // Personal banking offline only shows a placeholder; a deposit
                                // also gets a description naming the default customer account.
                                editFindings.setText("Customer Account ");
                                if ("D".equals(transType)) {
                                    title.setText(" Deposit By : " + BankMillApplication.CustomerDefaultAccount);
                                }
                            }
                        } else {
                            // A local copy of the type for the anonymous task, because transType
                            // is not final and the task reads the value later, in onPostExecute.
                            String selectedType = transType;
                            // The lookup runs in doInBackground, so the network call stays off the
                            // main thread. The progress dialog shown before it is not cancelable,
                            // which blocks input until onPostExecute dismisses it.
                            new AsyncTask() {
                                @Override
                                protected void onPreExecute() {
                                    progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setMessage("Account finding...");
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                    super.onPreExecute();
                                }

                                @Override
                                protected Object doInBackground(Object[] params) {
                                    // The last token of the lookup command tells the server the
                                    // channel: "A" for agent banking and "C" for anything else.
                                    String channel = mode.equalsIgnoreCase("Agent Banking") ? "A" : "C";
                                    // The same request is sent either way; only the number passed
                                    // and the flag differ, so the server knows whether the value
                                    // is an old account number.
                                    return useOldAccountNo.equalsIgnoreCase("N")
                                            ? getCustomerDetails(mobileNumber, bankName, accountNo, loginPassword, pin,
                                            useOldAccountNo, channel)
                                            : getCustomerDetails(mobileNumber, bankName, oldAccountNo, loginPassword,
                                            pin, useOldAccountNo, channel);
                                }

                                @Override
                                protected void onPostExecute(Object response) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                    new XMLHelper();
                                    // A null document means the reply could not be parsed as XML,
                                    // which includes an empty or failed response. The method then
                                    // stops after a toast without touching the fields.
                                    Document responseDocument = XMLHelper.getDomElement(String.valueOf(response));
                                    if (responseDocument == null) {
                                        Toast.makeText(getActivity(), "Server is not responding.",
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    NodeList responseNodes = responseDocument.getElementsByTagName("RESPONSE");
                                    String result = "";
                                    String resultAccountNo = "";
                                    int errorCode = 0;
                                    // When several RESPONSE elements arrive, each iteration
                                    // overwrites the previous values, so the last element decides.
                                    for (int index = 0; index < responseNodes.getLength(); index++) {
                                        Element element = (Element) responseNodes.item(index);
                                        result = XMLHelper.getValue(element, "RESULT");
                                        errorCode = Integer.parseInt(XMLHelper.getValue(element, "ERRORCODE"));
                                        resultAccountNo = XMLHelper.getValue(element, "ACCOUNT_NO");
                                    }
                                    // Code 100 is reported as a connection problem, any other
                                    // non-zero code as an invalid account, and only 0 fills the
                                    // fields.
                                    if (errorCode != 0 && errorCode != 100) {
                                        Toast.makeText(getActivity(), "Invalid Account", Toast.LENGTH_LONG).show();
                                    } else if (errorCode == 100) {
                                        Toast.makeText(getActivity(), "Check your connection and try again",
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        // RESULT: type, name, balance, product, agent id, ..., mobile no
                                        String[] fields = result.split(",");
                                        // Fields 0 to 4 and 6 are read, and index 5 is skipped.
                                        // Field 6 becomes customerMobileNo, which requestingOTP
                                        // needs before it will send an OTP for a withdrawal.
                                        if (fields.length > 0) {
                                            AcctNo.setText(resultAccountNo);
                                            accountType = fields[0];
                                            customerName = fields[1];
                                            customerBalance = Double.parseDouble(fields[2]);
                                            productName = fields[3];
                                            agentId = Integer.parseInt(fields[4]);
                                            customerMobileNo = fields[6];
                                            String shortProductName = productName;
                                            if (productName.length() >= 10) {
                                                shortProductName = productName.substring(0, 8) + "..";
                                            }
                                            // The agent view shows the name with the type and a
                                            // balance formatted to two decimals, for example
                                            // "1500.00". The personal view shows only the name and
                                            // a description without the agent id.
                                            if (mode.equalsIgnoreCase("Agent Banking")) {
                                                editFindings.setText(customerName + "\n" + accountType + ", "
                                                        + String.format("%.2f", Double.valueOf(customerBalance)));
                                                if ("D".equals(selectedType)) {
                                                    title.setText("BY " + shortProductName + " DEP BY AGNT : "
                                                            + agentId);
                                                } else {
                                                    title.setText("TO " + shortProductName + " WDRL FM AGNT : "
                                                            + agentId);
                                                }
                                            } else {
                                                editFindings.setText(customerName);
                                                if ("D".equals(selectedType)) {
                                                    title.setText("BY " + shortProductName + " DEPOSIT ");
                                                } else {
                                                    title.setText("TO " + shortProductName + " WITHDRAWAL");
                                                }
                                            }
                                        }
                                    }
                                    super.onPostExecute(response);
                                }
                            }.execute(null, null, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Personal-banking navigation. Each label either replaces this fragment or toggles which
        // input fields are visible for that kind of transfer.
        transTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedTransType = transTypeSp.getSelectedItem().toString();
                // Replaces this fragment with FundTransferFragment. The bundle passed on is this
                // fragment's own arguments bundle with the current login values written back into
                // it, so both fragments share that object.
                if (selectedTransType.equalsIgnoreCase("Beneficiary and Other Bank Transfer")) {
                    fundTransferFragment = new FundTransferFragment();
                    Bundle arguments = getArguments();
                    if (arguments != null) {
                        arguments.putString("mobileNumber", mobileNumber);
                        arguments.putString("bankName", bankName);
                        arguments.putInt("pin", pin);
                        arguments.putString("password", loginPassword);
                        arguments.putString("account", account);
                    }
                    fundTransferFragment.setArguments(arguments);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.main_fragment, fundTransferFragment).commit();
                }
                // An account-to-account transfer uses the same account fields as agent banking. It
                // hides the limit labels and every wallet control.
                if (selectedTransType.equalsIgnoreCase("Transfer to Another Account")) {
                    editFindings.setVisibility(View.VISIBLE);
                    OldAccountNo.setVisibility(View.VISIBLE);
                    AcctNo.setVisibility(View.VISIBLE);
                    title.setVisibility(View.VISIBLE);
                    title.setText("");
                    txtAmount.setVisibility(View.VISIBLE);
                    password.setVisibility(View.VISIBLE);
                    txtWithdrawal.setVisibility(View.GONE);
                    txtDeposit.setVisibility(View.GONE);
                    findLayout.setVisibility(View.VISIBLE);
                    transationBtn.setVisibility(View.VISIBLE);
                    mobileNoSp.setVisibility(View.GONE);
                    mobileNoText.setVisibility(View.GONE);
                    mobileNoTxt.setVisibility(View.GONE);
                    providerCodeText.setVisibility(View.GONE);
                    providerCodeSp.setVisibility(View.GONE);
                } else if (selectedTransType.equalsIgnoreCase("Deposit to Wallet")
                        || selectedTransType.equalsIgnoreCase("Payment from Wallet")) {
                    // Both wallet types load their lists from the server through
                    // getContactNumbers, so without a network the fields are left as they were and
                    // only a toast is shown.
                    if (BankMillApplication.isNetworkAvailable()) {
                        editFindings.setVisibility(View.GONE);
                        OldAccountNo.setVisibility(View.GONE);
                        AcctNo.setVisibility(View.GONE);
                        title.setVisibility(View.VISIBLE);
                        txtAmount.setVisibility(View.VISIBLE);
                        txtWithdrawal.setVisibility(View.GONE);
                        txtDeposit.setVisibility(View.GONE);
                        findLayout.setVisibility(View.GONE);
                        transationBtn.setVisibility(View.INVISIBLE);
                        mobileNoSp.setVisibility(View.GONE);
                        mobileNoText.setVisibility(View.GONE);
                        providerCodeSp.setVisibility(View.GONE);
                        providerCodeText.setVisibility(View.GONE);
                        mobileNoTxt.setVisibility(View.VISIBLE);
                        // Payment takes the linked phone numbers of the login account. The server
                        // returns them joined by "~~": "first~~second" becomes two spinner
                        // entries, and an empty reply leaves the spinner empty after a toast.
                        if (selectedTransType.equalsIgnoreCase("Payment from Wallet")) {
                            mobileNoSp.setVisibility(View.VISIBLE);
                            mobileNoText.setVisibility(View.VISIBLE);
                            providerCodeSp.setVisibility(View.GONE);
                            providerCodeText.setVisibility(View.GONE);
                            mobileNoTxt.setVisibility(View.GONE);
                            String contactNumbers = getContactNumbers(account, bankName, selectedTransType);
                            List list = new ArrayList<>();
                            if (!contactNumbers.equals("")) {
                                String[] numbers = contactNumbers.split("~~");
                                for (int index = 0; index < numbers.length; index++) {
                                    list.add(numbers[index]);
                                }
                            } else {
                                Toast.makeText(getActivity(), "Phone Number Not Linked with Account",
                                        Toast.LENGTH_LONG).show();
                            }
                            ArrayAdapter phoneAdapter = new ArrayAdapter<>(getActivity(),
                                    android.R.layout.simple_spinner_item, list);
                            mobileNoSp.setAdapter(phoneAdapter);
                        } else if (selectedTransType.equalsIgnoreCase("Deposit to Wallet")) {
                            title.setText("DEPOSIT TO WALLET");
                            providerCodeSp.setVisibility(View.VISIBLE);
                            providerCodeText.setVisibility(View.VISIBLE);
                            mobileNoTxt.setVisibility(View.VISIBLE);
                            mobileNoSp.setVisibility(View.GONE);
                            mobileNoText.setVisibility(View.GONE);
                            String providerCodes = getContactNumbers(account, bankName, selectedTransType);
                            List list = new ArrayList<>();
                            if (!providerCodes.equals("")) {
                                String[] codes = providerCodes.split("~~");
                                for (int index = 0; index < codes.length; index++) {
                                    list.add(codes[index]);
                                }
                            } else {
                                Toast.makeText(getActivity(), "Wallet Provider not Linked with Bank",
                                        Toast.LENGTH_LONG).show();
                            }
                            ArrayAdapter providerAdapter = new ArrayAdapter<>(getActivity(),
                                    android.R.layout.simple_spinner_item, list);
                            providerCodeSp.setAdapter(providerAdapter);
                        }
                    } else {
                        Toast.makeText(getActivity(), "Please Check your Connection", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Choosing a linked phone sets the payment description from that number. The description
        // field is then locked so the value sent matches the selection.
        mobileNoSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedPhoneNo = mobileNoSp.getSelectedItem().toString();
                selectedTransType = transTypeSp.getSelectedItem().toString();
                if (selectedTransType.equalsIgnoreCase("Payment from Wallet")) {
                    title.setText("PAYMENT FROM " + selectedPhoneNo + " WALLET");
                }
                title.setEnabled(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // With receipt printing configured, a printer is chosen or assumed first, and
        // confirmTransaction runs only after that step. Without printing, it runs at once.
        transferBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (ConfigurationReader.AGENT_RECEIPT_PRINTING_REQUIRED != null
                            && !ConfigurationReader.AGENT_RECEIPT_PRINTING_REQUIRED.equalsIgnoreCase("NO")) {
                        // The first name uses the printer held by MainAccountActivity. The second
                        // goes through the paired-device menu. Any other configured name does
                        // nothing on click.
                        if (ConfigurationReader.AGENT_RECEIPT_PRINTER_NAME.equalsIgnoreCase("RYTMONEY")) {
                            connectRytmoneyPrinter();
                        } else if (ConfigurationReader.AGENT_RECEIPT_PRINTER_NAME.equalsIgnoreCase("BTPRinter")) {
                            // Drops any previous connection before listing paired printers. When
                            // no printer is paired, connectPrinter returns 0, no menu opens and no
                            // transaction starts.
                            printConfirmed = 0;
                            disconnectPrinter(view);
                            connectPrinter(view);
                        }
                    } else {
                        confirmTransaction();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    Logger.logError(e);
                }
            }
        });
        // Opens the customer transaction dialog with the login details.
        transationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustTransDialog dialog = new CustTransDialog();
                Bundle dialogArgs = new Bundle();
                dialogArgs.putString("bankName", bankName);
                dialogArgs.putInt("pin", pin);
                dialogArgs.putString("mobileNumber", mobileNumber);
                dialogArgs.putString("password", loginPassword);
                dialogArgs.putString("account", account);
                dialog.setArguments(dialogArgs);
                // The tag lookup stops a second copy of the dialog from opening on repeated taps.
                if (getFragmentManager().findFragmentByTag("CustTransDialog") == null) {
                    dialog.show(getFragmentManager(), "CustTransDialog");
                }
            }
        });
        // Any edit of the account number clears editFindings. This forces a new lookup before
        // confirming, because confirmTransaction requires editFindings to be non-empty.
        AcctNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                editFindings.setText("");
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }
        });
        // When online and stored transactions exist, the pending rows are pushed at start. The
        // empty password passed to syncTransactions means no new transaction follows the sync.
        if (BankMillApplication.isNetworkAvailable()) {
            mode.equalsIgnoreCase("Agent Banking");
            List all = AgentTransactionModel.getAll(databaseHelper);
            if (all != null && all.size() > 0) {
                syncTransactions("", "", "", "");
            }
            AgentDetails details = AgentDetails.get(databaseHelper);
            if (details != null) {
                // The label shows limit minus used, to two decimals. For example, a limit of 5000
                // with 1200 used reads "Deposit Limit :<currency> 3800.00".
                txtDeposit.setText("Deposit Limit :" + ConfigurationReader.CURRENCY + " " + String.format("%.2f",
                        Double.valueOf(details.getAgentDepositLimit() - details.getAgentDepositLimitUsed())));
                txtWithdrawal.setText("Withdrawal Limit :" + ConfigurationReader.CURRENCY + " " + String.format("%.2f",
                        Double.valueOf(details.getAgentWithdrawalLimit() - details.getAgentWithdrawalLimitUsed())));
            }
        } else {
            AgentDetails details = AgentDetails.get(databaseHelper);
            if (details != null) {
                txtDeposit.setText("Deposit Limit :" + ConfigurationReader.CURRENCY + " " + String.format("%.2f",
                        Double.valueOf(details.getAgentDepositLimit() - details.getAgentDepositLimitUsed())));
                txtWithdrawal.setText("Withdrawal Limit :" + ConfigurationReader.CURRENCY + " " + String.format("%.2f",
                        Double.valueOf(details.getAgentWithdrawalLimit() - details.getAgentWithdrawalLimitUsed())));
            }
        }
        // Stores the view's context for the dialogs and handlers of the fingerprint and printer
        // tasks before starting verification.
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogContext = rootView.getContext();
                verifyFingerPrint();
            }
        });
        return rootView;
    }

    /**
     * Builds the transfer command as space-separated tokens, with each space encoded as %20, and
     * sends it with WebHelper.doGet. The duplicate flag is "0" for a first send and "1" for a
     * confirmed duplicate. The transaction date is the local row's timestamp, so re-sends carry
     * the same date.
     */
    private String sendTransactionRequest(String mobileNo, String bank, Integer transAgentId, String agentAccountNo,
            String customerAccountNo, String transType, String amount, String transPassword, int transPin,
            String description, String duplicateFlag, String transactionDate) {
        // Spaces in the description become '~' before URL encoding so that the whole description
        // stays a single token. For example, "BY SAVINGS" is sent as "BY~SAVINGS".
        String encodedDescription = Uri.encode(description.replaceAll(" ", "~"));
        return WebHelper.doGet("XMLMobileBankingServlet?MobileNo=" + mobileNo + "&Message=BANKMILL%20" + bank
                + "%20ATRANS%20" + transAgentId + "%20" + agentAccountNo + "%20" + customerAccountNo + "%20"
                + transType + "%20" + amount + "%20" + encodedDescription + "%20" + Uri.encode(transPassword) + "%20" + transPin
                + "%20" + duplicateFlag + "%20" + transactionDate + "&Operator=Airtel@Delhi");
    }

    /**
     * Static, so it can be called without a fragment instance. It sends the ALD lookup command
     * with a fixed "D" token, the old-account flag, the encoded password, the PIN and the channel
     * letter, and returns the raw reply that the find step parses as XML.
     */
    public static String getCustomerDetails(String mobileNo, String bank, String customerAccountNo,
            String customerPassword, int customerPin, String oldAccountFlag, String channel) {
        return WebHelper.doGet("XMLMobileBankingServlet?MobileNo=" + mobileNo + "&Message=BANKMILL%20" + bank
                + "%20ALD%20" + customerAccountNo + "%20D%20" + oldAccountFlag + "%20" + Uri.encode(customerPassword) + "%20"
                + customerPin + "%20" + channel + "&Operator=Airtel@Delhi");
    }

    /**
     * Posts the account and organization code as JSON and reads the reply. Both lists come back
     * "~~"-joined: provider codes are returned for "Deposit to Wallet" and phone numbers for any
     * other type. On any failure both values stay "", so callers see an empty list.
     */
    public String getContactNumbers(String accountNumber, String organizationCode, String transType) {
        String telephoneNumbers = "";
        String providerCodes = "";
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            String url = ConfigurationReader.BASE_URL + "WalletContacts";
            System.out.println("GLOBAL_URL:" + url);
            JSONObject request = new JSONObject();
            request.put("accountNO", accountNumber);
            request.put("organizationCode", organizationCode);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            // The writer is closed before reading, so the whole JSON body has been written before
            // getInputStream waits for the reply.
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(request.toString());
            writer.close();
            StringBuffer buffer = new StringBuffer();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                buffer.append(line);
            }
            JSONObject response = new JSONObject(buffer.toString());
            // isNull is true both for a missing key and for JSON null, so either case leaves the
            // value as "".
            telephoneNumbers = response.isNull("telephoneNum") ? "" : response.getString("telephoneNum");
            providerCodes = response.isNull("walletProviderCode") ? "" : response.getString("walletProviderCode");
        } catch (Exception e) {
            // Any exception, including HTTP errors or a malformed reply, ends here. The finally
            // block still closes the reader and the connection.
            Toast.makeText(getActivity(), "Error in Fetching Contact Details", Toast.LENGTH_LONG).show();
        } finally {
            closeQuietly(reader, connection);
        }
        if (transType.equalsIgnoreCase("Deposit to Wallet")) {
            return providerCodes;
        }
        return telephoneNumbers;
    }

    /**
     * Closes the reader, then disconnects. Either argument may be null when the request failed
     * early.
     */
    private static void closeQuietly(BufferedReader reader, HttpURLConnection connection) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Called after performOnlineTransaction has saved the row and booked the limit usage. Codes 0
     * and 3 pass the reply to handleTransactionResponse. Code 2 offers the row as a duplicate.
     * Other codes roll back the booking, may delete the local row, and report the failure.
     */
    private void processOnlineTransaction(String description, String amount, String transType, String transPassword,
            AgentTransactionModel model, String duplicateFlag, String transactionDate) {
        if (mode.equalsIgnoreCase(ConfigurationReader.ROLE_PERSONAL)) {
            agentId = 0;
        }
        String response = sendTransactionRequest(mobileNumber, bankName, Integer.valueOf(agentId),
                BankMillApplication.AgentAccountNo, accountNo, transType, amount, transPassword, pin, description,
                duplicateFlag, transactionDate);
        new XMLHelper();
        Document document = XMLHelper.getDomElement(String.valueOf(response));
        if (document == null) {
            Toast.makeText(getActivity(), "Server is not responding.", Toast.LENGTH_LONG).show();
            return;
        }
        // Only the first RESPONSE element is read. A reply without one makes the value lookups
        // work on a null element.
        Element element = (Element) document.getElementsByTagName("RESPONSE").item(0);
        String result = XMLHelper.getValue(element, "RESULT");
        int errorCode = Integer.parseInt(XMLHelper.getValue(element, "ERRORCODE"));
        if (errorCode != 0 && errorCode != 3) {
            // Error code 2 marks a possible duplicate that the user has to confirm
            if (errorCode == 2 && errorCode != 0 && errorCode != 100) {
                // Stores the sent values on the model before looking up its row id, so the entry
                // shown in the dialog refers to the row that was just saved. The entry then reads
                // like "Online ,15, <account>, 500, D".
                model.setColTransactionDesc(description);
                model.setColAmount(amount);
                model.setColType(transType);
                int rowId = model.getRowIdByTransactionModel(model, databaseHelper);
                offlineTransactionList.add("Online ," + rowId + ", " + model.getColAccountno() + ", "
                        + model.getColAmount() + ", " + model.getColType());
                showDuplicateDialog(offlineTransactionList, this);
            } else {
                // For a failure other than a duplicate, the limit usage booked before sending is
                // undone, so the local limits match a transaction that never happened.
                AgentDetails details = null;
                boolean isAgent = mode.equalsIgnoreCase("Agent Banking");
                double offlineTotal = 0.0;
                double offlineWithdrawalLimit;
                double offlineDepositLimit;
                if (isAgent) {
                    // The offline total sums the stored rows of the same type for the agent's
                    // account. The two branches after the rollback compare it with the agent's
                    // offline collection limits.
                    Iterator<AgentTransactionModel> iterator = AgentTransactionModel.getAllByTransType(
                            BankMillApplication.AgentAccountNo, transType, databaseHelper).iterator();
                    while (iterator.hasNext()) {
                        offlineTotal += Double.parseDouble(iterator.next().getColAmount());
                    }
                    details = AgentDetails.getAgent(String.valueOf(agentId), databaseHelper);
                    offlineWithdrawalLimit = details.getAgentOffLineCollWithdrawalLimit();
                    offlineDepositLimit = details.getAgentOffLineCollDepositLimit();
                } else {
                    offlineWithdrawalLimit = 0.0;
                    offlineDepositLimit = 0.0;
                }
                // Roll back the limit usage booked for the failed transaction
                if (details != null && errorCode != 100 && transType.equalsIgnoreCase("D")) {
                    // Example: 1500 used and a failed 500 deposit gives 1000 used, and with a
                    // limit of 5000 the label shows 4000.00. Code 100 skips this rollback, so the
                    // booking remains unless the offline-total branches below remove the row.
                    double depositUsed = details.getAgentDepositLimitUsed() - Double.parseDouble(amount);
                    details.setAgentDepositLimitUsed(depositUsed);
                    double depositLeft = details.getAgentDepositLimit() - depositUsed;
                    details.updateAgentDetails(details, databaseHelper);
                    txtDeposit.setText("Deposit Limit :" + ConfigurationReader.CURRENCY + " "
                            + String.format("%.2f", Double.valueOf(depositLeft)));
                    deleteOffLineRecord(accountNo, amount, transType);
                } else if (details != null
                        && errorCode != 100 && transType.equalsIgnoreCase("W")) {
                    double withdrawalUsed = details.getAgentWithdrawalLimitUsed() - Double.parseDouble(amount);
                    details.setAgentWithdrawalLimitUsed(withdrawalUsed);
                    details.updateAgentDetails(details, databaseHelper);
                    double withdrawalLeft = details.getAgentWithdrawalLimit() - withdrawalUsed;
                    txtWithdrawal.setText("Withdrawal Limit :" + ConfigurationReader.CURRENCY + " "
                            + String.format("%.2f", Double.valueOf(withdrawalLeft)));
                    deleteOffLineRecord(accountNo, amount, transType);
                } else if (mode.equalsIgnoreCase("Agent Banking") && transType.equalsIgnoreCase("W")
                        && offlineTotal > offlineWithdrawalLimit) {
                    // Reached when no rollback applied. The matching offline row is deleted when
                    // the stored total of its type already exceeds the offline collection limit
                    // for that type.
                    deleteOffLineRecord(accountNo, amount, transType);
                } else if (mode.equalsIgnoreCase("Agent Banking") && transType.equalsIgnoreCase("D")
                        && offlineTotal > offlineDepositLimit) {
                    deleteOffLineRecord(accountNo, amount, transType);
                }
                // saveOfflineTransaction marks every new row "offline", so an online withdrawal
                // the server calls insufficient always matches here, and its row is deleted.
                if (BankMillApplication.isNetworkAvailable() && model.getColType().equalsIgnoreCase("W")
                        && model.getTransactionMode().equalsIgnoreCase("offline")
                        && result.toLowerCase().contains("insufficient")) {
                    deleteOffLineRecord(accountNo, amount, transType);
                } else {
                    // Fills receiptDetails with a fixed opening balance of 90.0; the closing
                    // balance is derived from it. For example, a 30 withdrawal gives 60.0 and a 30
                    // deposit gives 120.0.
                    if (agentId > 0) {
                        receiptDetails = new ReceiptDetails();
                        receiptDetails.setHeader("header.bmp");
                        receiptDetails.setAccountNo(accountNo);
                        receiptDetails.setDescription(result);
                        receiptDetails.setOpBalance(String.valueOf(90.0));
                        double closingBalance;
                        if (transType.equalsIgnoreCase("W")) {
                            receiptDetails.setWithdrawal(amount);
                            closingBalance = 90.0 - Double.parseDouble(amount);
                        } else {
                            receiptDetails.setDeposit(amount);
                            closingBalance = 90.0 + Double.parseDouble(amount);
                        }
                        receiptDetails.setBalance(String.valueOf(closingBalance));
                        receiptDetails.setAgentCode(String.valueOf(agentId));
                        receiptDetails.setFooterL2(ConfigurationReader.RECEIPT_FOOTER);
                    }
                    // The server's RESULT text is kept after the prefix so the user sees the
                    // reason the server gave.
                    result = "Transaction failed - " + result;
                }
                // The message is shown through the shared runnable, and the inputs are cleared so
                // the failed values cannot be resubmitted unchanged.
                statusMessage = result;
                getActivity().runOnUiThread(mUpdateUIRunnable);
                clearFields();
            }
        } else {
            handleTransactionResponse(response, description, amount, transType);
        }
    }

    /**
     * Parses the reply again and reads every limit and balance tag, each defaulting to 0.0 when
     * absent or empty. Only code 0 counts as success here; a code 3 arriving from
     * processOnlineTransaction is shown as a failure. On success it refreshes the local records,
     * marks the offline row online, and prints the receipt.
     */
    private void handleTransactionResponse(String response, String description, String amount, String transType) {
        new XMLHelper();
        Document document = XMLHelper.getDomElement(String.valueOf(response));
        if (document == null) {
            Toast.makeText(getActivity(), "Server is not responding.", Toast.LENGTH_LONG).show();
            return;
        }
        Element element = (Element) document.getElementsByTagName("RESPONSE").item(0);
        String result = XMLHelper.getValue(element, "RESULT");
        int errorCode = Integer.parseInt(XMLHelper.getValue(element, "ERRORCODE"));
        String offlineWithdrawalValue = XMLHelper.getValue(element, "OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT");
        double beneficiaryOpeningBalance = 0.0;
        double offlineWithdrawalLimit = offlineWithdrawalValue != null && !offlineWithdrawalValue.isEmpty()
                ? Double.parseDouble(XMLHelper.getValue(element, "OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT")) : 0.0;
        String offlineDepositValue = XMLHelper.getValue(element, "OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT");
        double offlineDepositLimit = offlineDepositValue != null && !offlineDepositValue.isEmpty()
                ? Double.parseDouble(XMLHelper.getValue(element, "OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT")) : 0.0;
        String withdrawalLimitValue = XMLHelper.getValue(element, "AGENT_WITHDRAWAL_AMOUNT_LIMIT");
        double withdrawalLimit;
        if (withdrawalLimitValue != null && !withdrawalLimitValue.isEmpty()) {
            withdrawalLimit = Double.parseDouble(XMLHelper.getValue(element, "AGENT_WITHDRAWAL_AMOUNT_LIMIT"));
        } else {
            withdrawalLimit = 0.0;
        }
        String withdrawalUsedValue = XMLHelper.getValue(element, "AGENT_WITHDRAWAL_AMOUNT_LIMIT_USED");
        double withdrawalLimitUsed;
        if (withdrawalUsedValue != null && !withdrawalUsedValue.isEmpty()) {
            withdrawalLimitUsed = Double.parseDouble(XMLHelper.getValue(element, "AGENT_WITHDRAWAL_AMOUNT_LIMIT_USED"));
        } else {
            withdrawalLimitUsed = 0.0;
        }
        String depositUsedValue = XMLHelper.getValue(element, "AGENT_DEPOSIT_AMOUNT_LIMIT_USED");
        double depositLimitUsed;
        if (depositUsedValue != null && !depositUsedValue.isEmpty()) {
            depositLimitUsed = Double.parseDouble(XMLHelper.getValue(element, "AGENT_DEPOSIT_AMOUNT_LIMIT_USED"));
        } else {
            depositLimitUsed = 0.0;
        }
        String depositLimitValue = XMLHelper.getValue(element, "AGENT_DEPOSIT_AMOUNT_LIMIT");
        double depositLimit;
        if (depositLimitValue != null && !depositLimitValue.isEmpty()) {
            depositLimit = Double.parseDouble(XMLHelper.getValue(element, "AGENT_DEPOSIT_AMOUNT_LIMIT"));
        } else {
            depositLimit = 0.0;
        }
        String singleLimitValue = XMLHelper.getValue(element, "SINGLE_TRANSACTION_AMOUNT_LIMIT");
        double singleTransactionLimit = singleLimitValue != null && !singleLimitValue.isEmpty()
                ? Double.parseDouble(XMLHelper.getValue(element, "SINGLE_TRANSACTION_AMOUNT_LIMIT")) : 0.0;
        String beneficiaryBalanceValue = XMLHelper.getValue(element, "BENEFICIARY_CUSTOMER_ACC_BALANCE");
        double beneficiaryBalance = beneficiaryBalanceValue != null && !beneficiaryBalanceValue.isEmpty()
                ? Double.parseDouble(XMLHelper.getValue(element, "BENEFICIARY_CUSTOMER_ACC_BALANCE")) : 0.0;
        String loggedInBalanceValue = XMLHelper.getValue(element, "LOGGED_IN_CUSTOMER_BALANCE");
        double loggedInBalance = loggedInBalanceValue != null && !loggedInBalanceValue.isEmpty()
                ? Double.parseDouble(XMLHelper.getValue(element, "LOGGED_IN_CUSTOMER_BALANCE")) : 0.0;
        String dailyLimitValue = XMLHelper.getValue(element, "LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT");
        double dailyLimit = dailyLimitValue != null && !dailyLimitValue.isEmpty()
                ? Double.parseDouble(XMLHelper.getValue(element, "LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT")) : 0.0;
        // When the daily-limit-left tag is present, its value replaces dailyLimit, so the personal
        // account update below stores the remaining daily amount.
        String dailyLimitLeftValue = XMLHelper.getValue(element, "LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT_LEFT");
        if (dailyLimitLeftValue != null && !dailyLimitLeftValue.isEmpty()) {
            dailyLimit = Double.parseDouble(XMLHelper.getValue(element, "LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT_LEFT"));
        }
        String lastTransDate = XMLHelper.getValue(element, "LOGGED_IN_CUSTOMER_LAST_TRANS_DATE");
        // The same three-way split as the find step: non-zero codes other than 100 fail with the
        // server's text, 100 asks the user to check the connection, and 0 continues.
        if (errorCode != 0 && errorCode != 100) {
            Toast.makeText(getActivity(), "Transaction failed - " + result, Toast.LENGTH_LONG).show();
        } else if (errorCode == 100) {
            Toast.makeText(getActivity(), "Check your connection and try again", Toast.LENGTH_LONG).show();
        } else {
            // LOGGED_IN_CUSTOMER_BALANCE is the balance of the signed-in account, which is the
            // agent's own account in agent mode. BENEFICIARY_CUSTOMER_ACC_BALANCE is the
            // customer's balance after the transaction.
            String agentBalance = String.valueOf(loggedInBalance);
            String customerBalanceText = String.valueOf(beneficiaryBalance);
            if (mode.equalsIgnoreCase("Agent Banking")) {
                // The customer of this transfer gets the new agent and customer balances. The loop
                // below then copies the agent balance to every linked customer row, since each row
                // keeps its own copy of that balance.
                LinkedCustomer customer = LinkedCustomer.get(BankMillApplication.AgentAccountNo, accountNo,
                        databaseHelper);
                if (customer != null) {
                    customer.setAgentCurrentBalance(Double.parseDouble(agentBalance));
                    customer.setAgentActualBalance(Double.parseDouble(agentBalance));
                    customer.setCustomerCurrentBalance(Double.parseDouble(customerBalanceText));
                    LinkedCustomer.updateLinkedCustomer(customer, databaseHelper);
                }
                for (LinkedCustomer linkedCustomer : LinkedCustomer.get(databaseHelper)) {
                    linkedCustomer.setAgentCurrentBalance(Double.parseDouble(agentBalance));
                    linkedCustomer.setAgentActualBalance(Double.parseDouble(agentBalance));
                    LinkedCustomer.updateLinkedCustomer(linkedCustomer, databaseHelper);
                }
                // The agent's limits, used amounts and offline collection limits are replaced with
                // the server's values instead of being adjusted locally.
                AgentDetails agent = AgentDetails.getAgent(String.valueOf(agentId), databaseHelper);
                if (agent != null) {
                    agent.setAgentDepositLimit(depositLimit);
                    agent.setAgentDepositLimitUsed(depositLimitUsed);
                    agent.setAgentWithdrawalLimit(withdrawalLimit);
                    agent.setAgentWithdrawalLimitUsed(withdrawalLimitUsed);
                    agent.setSingleTransactionLimit(singleTransactionLimit);
                    agent.setAgentOffLineCollWithdrawalLimit(offlineWithdrawalLimit);
                    agent.setAgentOffLineCollDepositLimit(offlineDepositLimit);
                    agent.updateAgentDetails(agent, databaseHelper);
                }
                // The remaining amount is limit minus used from the reply. For example, 10000 and
                // 2500 for withdrawals gives "7500.00".
                double depositLimitLeft = depositLimit - depositLimitUsed;
                double withdrawalLimitLeft = withdrawalLimit - withdrawalLimitUsed;
                // The Thread object is only used as a Runnable; runOnUiThread runs its run method
                // on the main thread and never starts the thread.
                getActivity().runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        txtDeposit.setText("Deposit Limit :" + ConfigurationReader.CURRENCY + " "
                                + String.format("%.2f", Double.valueOf(depositLimitLeft)));
                        txtWithdrawal.setText("Withdrawal Limit :" + ConfigurationReader.CURRENCY + " "
                                + String.format("%.2f", Double.valueOf(withdrawalLimitLeft)));
                    }
                }));
            } else {
                // In personal mode the default account gets the new balance, the last transaction
                // date and the daily limit value from the reply.
                UserAccountDetails.updateAccountBalanceWithDetails(BankMillApplication.CustomerDefaultAccount,
                        Double.parseDouble(agentBalance), lastTransDate, dailyLimit, 0.0, databaseHelper);
            }
            // The row saved before sending is found by agent account, amount, customer account,
            // type and mode "offline". It is then switched to "online", so a later sync does not
            // post it again.
            AgentTransactionModel offlineTransaction = AgentTransactionModel.getOfflineTransaction(
                    BankMillApplication.AgentAccountNo, amount, accountNo, transType, "offline", databaseHelper);
            if (offlineTransaction != null) {
                offlineTransaction.setTransactionMode("online");
                offlineTransaction.updateAgentTxnModel(offlineTransaction, databaseHelper);
            }
            receiptDetails = new ReceiptDetails();
            receiptDetails.setHeader("header.bmp");
            receiptDetails.setAccountNo(accountNo);
            receiptDetails.setDescription(result);
            // A missing, empty or "null" beneficiary balance leaves the opening balance at 0.0
            // before the amount is backed out.
            if (beneficiaryBalanceValue != null && !beneficiaryBalanceValue.trim().equals("")
                    && !beneficiaryBalanceValue.trim().equalsIgnoreCase("null")) {
                beneficiaryOpeningBalance = Double.parseDouble(beneficiaryBalanceValue);
            }
            // The returned balance already includes this transaction; back it out for the opening balance
            double openingBalance;
            // Example: a 200 withdrawal with a returned balance of 800 gives an opening balance of
            // 1000. A 200 deposit with a returned balance of 800 gives 600.
            if (transType.equalsIgnoreCase("W")) {
                receiptDetails.setWithdrawal(amount);
                receiptDetails.setDeposit("");
                openingBalance = beneficiaryOpeningBalance + Double.parseDouble(amount);
            } else {
                receiptDetails.setWithdrawal("");
                receiptDetails.setDeposit(amount);
                openingBalance = beneficiaryOpeningBalance - Double.parseDouble(amount);
            }
            receiptDetails.setOpBalance(String.valueOf(openingBalance));
            receiptDetails.setAgentCode(String.valueOf(agentId));
            receiptDetails.setFooterL2(ConfigurationReader.RECEIPT_FOOTER);
            // The same printer name rule as the transfer button: the first name prints through
            // MainAccountActivity's printer, and any other name uses the connected printer.
            if (receiptDetails != null) {
                if (ConfigurationReader.AGENT_RECEIPT_PRINTER_NAME.equalsIgnoreCase("RYTMONEY")) {
                    printReceiptWithRYTM(receiptDetails);
                } else {
                    printReceipt(receiptDetails);
                }
            }
            // Runs in both modes after printing, so the default account always ends with the
            // signed-in account's balance from the reply.
            UserAccountDetails.updateAccountBalance(BankMillApplication.CustomerDefaultAccount,
                    Double.parseDouble(agentBalance), databaseHelper);
            Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
            clearFields();
        }
    }

    /**
     * Stores the transaction as an "offline" row before any server call. In agent mode it adjusts
     * the customer balance and books the amount against the agent's limit. In personal mode it
     * deducts the amount from the default account. The returned model lets the caller look up its
     * row id and timestamp.
     */
    private AgentTransactionModel saveOfflineTransaction(String description, String amount, String transType,
            String customerAccountNo, int transAgentId) {
        AgentTransactionModel model = new AgentTransactionModel();
        // Formatting and parsing back drops the milliseconds, so the stored time has whole
        // seconds. For example, 10:15:30.742 is stored as 10:15:30.000, and that same value is
        // sent to the server as the transaction date.
        String now = new SimpleDateFormat("d MMM yyyy HH:mm:ss").format(new Date());
        Date date;
        if (now != null) {
            try {
                date = new SimpleDateFormat("d MMM yyyy HH:mm:ss").parse(now);
            } catch (Exception e) {
                Log.d("TAG", e.getMessage());
                date = null;
            }
        } else {
            date = null;
        }
        model.setColDate(date.getTime());
        model.setColTransactionDesc(description);
        model.setColAmount(amount);
        model.setColType(transType);
        // The agent account and agent id identify the row. Personal rows use the default customer
        // account and agent id 0.
        if (mode.equalsIgnoreCase("Agent Banking")) {
            model.setColAgentaccountNo(BankMillApplication.AgentAccountNo);
            model.setAgentId(transAgentId);
        } else {
            model.setColAgentaccountNo(BankMillApplication.CustomerDefaultAccount);
            model.setAgentId(0);
        }
        model.setColAccountno(customerAccountNo);
        model.setTransactionMode("offline");
        model.insertAgentTxnModel(model, databaseHelper);
        if (mode.equalsIgnoreCase("Agent Banking")) {
            // Updates the locally stored balance of the linked customer for this transaction, so
            // offline balance checks see it.
            LinkedCustomer.update(BankMillApplication.AgentAccountNo, customerAccountNo, Double.parseDouble(amount),
                    transType, databaseHelper);
            // Adds the amount to the used value of the matching limit and stores the agent again.
            // For example, 1200 used plus a 300 deposit gives 1500 used.
            AgentDetails agent = AgentDetails.getAgent(String.valueOf(transAgentId), databaseHelper);
            double agentWithdrawalLimit = agent.getAgentWithdrawalLimit();
            double agentDepositLimit = agent.getAgentDepositLimit();
            double agentWithdrawalLimitUsed = agent.getAgentWithdrawalLimitUsed();
            double agentDepositLimitUsed = agent.getAgentDepositLimitUsed();
            if (transType.equalsIgnoreCase("W")) {
                agentWithdrawalLimitUsed += Double.parseDouble(amount);
                agent.setAgentWithdrawalLimitUsed(agentWithdrawalLimitUsed);
            } else {
                agentDepositLimitUsed += Double.parseDouble(amount);
                agent.setAgentDepositLimitUsed(agentDepositLimitUsed);
            }
            agent.updateAgentDetails(agent, databaseHelper);
            // The labels are built from values read before the update plus the new used amount, so
            // they show what remains after this transaction.
            txtDeposit.setText("Deposit Limit :" + ConfigurationReader.CURRENCY + " "
                    + String.format("%.2f", Double.valueOf(agentDepositLimit - agentDepositLimitUsed)));
            txtWithdrawal.setText("Withdrawal Limit :" + ConfigurationReader.CURRENCY + " "
                    + String.format("%.2f", Double.valueOf(agentWithdrawalLimit - agentWithdrawalLimitUsed)));
            if (transType.equalsIgnoreCase("W")) {
                String message = "Debited " + amount + " From " + BankMillApplication.AgentAccountNo + " "
                        + customerName + " On " + now;
            } else {
                String message = "Credited " + amount + " From " + BankMillApplication.AgentAccountNo + " "
                        + customerName + " On " + now;
            }
        } else {
            // The personal branch subtracts the amount from the stored default account balance
            // without looking at the transaction type.
            double balance = UserAccountDetails.get(BankMillApplication.CustomerDefaultAccount, databaseHelper)
                    .getColAmount() - Double.parseDouble(amount);
            UserAccountDetails.updateAccountBalance(BankMillApplication.CustomerDefaultAccount, balance,
                    databaseHelper);
        }
        return model;
    }

    /**
     * Checks one account number in three steps. Null or empty asks for a number. Fewer than 16
     * characters reports the length. A non-digit character reports the format. Numbers longer than
     * 16 digits pass. For example, "12345" fails on length, and "12345678901234AB" has 16
     * characters but fails as not numeric.
     */
    public boolean validateAccount(String s) {
        // The pattern also matches an empty string, but an empty value never reaches the matcher
        // because the empty check comes first.
        Matcher matcher = Pattern.compile("^[0-9]*$").matcher(s != null ? s : "");
        boolean valid = false;
        if (s != null && !s.equalsIgnoreCase("")) {
            if (s != null && s.length() < 16) {
                Toast.makeText(getActivity(), "Account no should be 16 digit.", Toast.LENGTH_LONG).show();
            } else if (!matcher.matches()) {
                Toast.makeText(getActivity(), "Account no should be numeric only", Toast.LENGTH_LONG).show();
            } else {
                valid = true;
            }
        } else {
            Toast.makeText(getActivity(), "Please enter 16 digit account no.", Toast.LENGTH_LONG).show();
        }
        return valid;
    }

    /**
     * s is the new account number and s1 the old one. A non-empty new number must pass the same
     * 16-digit numeric checks as validateAccount. When the new number is empty, the result is only
     * whether something was typed, so a lone old number such as "778" passes without a format
     * check.
     */
    public boolean validateBothAccount(String s, String s1) {
        Matcher matcher = Pattern.compile("^[0-9]*$").matcher(s != null ? s : "");
        boolean valid = false;
        boolean anyEntered;
        // The combined condition short-circuits on null before calling length. Both values being
        // empty counts as nothing typed.
        if (s == null && s1 == null || s.length() <= 0 && s1.length() <= 0) {
            Toast.makeText(getActivity(), "Please enter 16 digit account no / Old account no.", Toast.LENGTH_LONG)
                    .show();
            anyEntered = false;
        } else {
            anyEntered = true;
        }
        if (s != null && !s.equalsIgnoreCase("")) {
            if (s.length() < 16) {
                Toast.makeText(getActivity(), "Account no should be 16 digit.", Toast.LENGTH_LONG).show();
            } else if (!matcher.matches()) {
                Toast.makeText(getActivity(), "Account no should be numeric only", Toast.LENGTH_LONG).show();
            } else {
                valid = true;
            }
        } else {
            valid = anyEntered;
        }
        return valid;
    }

    /**
     * Resets the inputs after each attempt. It clears editFindings, so the next transfer needs a
     * new lookup. It does not clear the accountNo field, which a pending online send reads later.
     */
    private void clearFields() {
        AcctNo.setText("");
        OldAccountNo.setText("");
        txtAmount.setText("");
        password.setText("");
        editFindings.setText("");
        mobileNoSp.setSelection(0);
        mobileNoTxt.setText("");
        providerCodeSp.setSelection(0);
        customerMobileNo = "";
        eTxtOTP.setText("");
        // Resetting verify_success makes every transfer verify the fingerprint again when the
        // fingerprint row is visible.
        verify_success = false;
    }

    /**
     * Returns the whole minutes between date and now, with now truncated to whole seconds by the
     * format-and-parse step. Any failure returns 0. For example, a date of 10:00:00 and a current
     * time of 10:47:59 gives 47.
     */
    public long stalePeriod(Date date) {
        long toMinutes;
        try {
            SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
            String now = format.format(new Date());
            Date current;
            try {
                current = format.parse(now);
            } catch (ParseException e) {
                e.printStackTrace();
                current = null;
            }
            // TimeUnit truncates toward zero, so 59 seconds counts as 0 minutes.
            long elapsed = current.getTime() - date.getTime();
            toMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsed);
        } catch (Exception e) {
            e.printStackTrace();
            toMinutes = 0L;
        }
        return toMinutes;
    }

    /**
     * Saves first and sends second. The row and the limit booking must exist before the reply
     * arrives, so that failure handling can roll them back and a duplicate reply can point at the
     * row id.
     */
    private void performOnlineTransaction(String description, String amount, String transType, String transPassword,
            String agentAccountNo) {
        if (mode.equalsIgnoreCase(ConfigurationReader.ROLE_PERSONAL)) {
            agentId = 0;
        }
        AgentTransactionModel model = saveOfflineTransaction(description, amount, transType, accountNo, agentId);
        // Sends with duplicate flag "0" and the saved row's timestamp, so the server and the local
        // row hold the same date for later matching and re-sends.
        processOnlineTransaction(description, amount, transType, transPassword, model, "0",
                String.valueOf(model.getColDate()));
    }

    /**
     * Shows the duplicate dialog on the main thread with this fragment as the listener that
     * receives the confirmed or cancelled entries.
     */
    private void showDuplicateDialog(List transactions, AgentTransferFragment listener) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DuplicateCustomDialog dialog = new DuplicateCustomDialog(transactions, listener);
                // Not cancelable, so the dialog only closes through a choice that calls
                // OnTransConfirmed or OnTransCancellation.
                dialog.setCancelable(false);
                dialog.show(getFragmentManager(), "");
            }
        });
    }

    /**
     * Pushes stored rows, then reloads the linked customers from the server. With a non-empty
     * password it then sends the new transaction. Otherwise, in agent mode, it shows any duplicate
     * candidates found while pushing. The four parameters carry the pending transaction through
     * the asynchronous gap.
     */
    private void syncTransactions(String description, String amount, String transType, String transPassword) {
        new AsyncTask() {
            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(getActivity());
                if (mode.equalsIgnoreCase("Agent Banking")) {
                    progressDialog.setMessage("Synchronizing transactions...");
                } else {
                    progressDialog.setMessage("Processing...");
                }
                progressDialog.setCancelable(false);
                progressDialog.show();
                super.onPreExecute();
            }

            // Runs on a background thread. Its toasts therefore go through runOnUiThread, and it
            // returns the raw linked-customer reply for onPostExecute.
            @Override
            protected Object doInBackground(Object[] params) {
                // Recreated here, so entries from an earlier sync do not show up again in this
                // sync's dialog.
                offlineTransactionList = new ArrayList<>();
                // Push the locally stored offline transactions to the server first
                if (BankMillApplication.MOBILE_APP_OFF_LINE_TXN_ALLOWED != null
                        && BankMillApplication.MOBILE_APP_OFF_LINE_TXN_ALLOWED.trim().equals("1")) {
                    // Each stored row is posted with duplicate flag "0". postTransaction answers
                    // "code,message": the first field is the code, and the second is the message
                    // up to any further comma.
                    for (AgentTransactionModel model : AgentTransactionModel.getAll(databaseHelper)) {
                        String[] parts = postTransaction(model, "0").split(",");
                        final String message = parts[1].trim();
                        int errorCode = Integer.parseInt(parts[0].trim());
                        // Only code 2 reaches the list. Such rows are kept for the dialog, and the
                        // loop moves on without a toast.
                        if (errorCode == 2 && errorCode != 0 && errorCode != 100) {
                            offlineTransactionList.add("Offline ," + model.getId() + ", "
                                    + model.getColAccountno() + ", " + model.getColAmount() + ", "
                                    + model.getColType());
                            continue;
                        }
                        // Only agent mode shows each row's result. Agent mode also stops at code
                        // 100, which postTransaction also returns when the reply cannot be parsed,
                        // so a dead connection is not retried row after row.
                        if (mode.equalsIgnoreCase("Agent Banking")) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                }
                            });
                            if (errorCode == 100) {
                                break;
                            }
                        }
                    }
                }
                // Always runs after the push loop, so the linked-customer data saved in
                // onPostExecute reflects the rows just posted.
                return CreateRequest.GetWebResponse(mobileNumber, loginPassword, BankMillApplication.AgentAccountNo,
                        pin, bankName);
            }

            @Override
            protected void onPostExecute(Object response) {
                progressDialog.dismiss();
                progressDialog = null;
                // Runs before the pending transaction is sent, so that send's lookups and balance
                // updates work on the refreshed linked-customer rows.
                LinkedCustomer.saveAll(getActivity(), response.toString(), databaseHelper);
                // Sends the pending transaction, or shows the dialog of duplicates found in this
                // sync. Only one of the two happens per sync, and personal mode never shows that
                // dialog from here.
                if (transPassword != null && !transPassword.isEmpty()) {
                    performOnlineTransaction(description, amount, transType, transPassword,
                            BankMillApplication.AgentAccountNo);
                } else if (mode.equalsIgnoreCase("Agent Banking") && offlineTransactionList != null
                        && offlineTransactionList.size() != 0) {
                    showDuplicateDialog(offlineTransactionList, AgentTransferFragment.this);
                }
                super.onPostExecute(response);
            }
        }.execute(null, null, null);
    }

    /**
     * Posts one stored row with the given duplicate flag and returns "code,result". A reply that
     * cannot be parsed returns "100,Server is not responding.". Codes 0 and 3 mark the row online
     * and copy the server's limits and balances into AgentDetails and UserAccountDetails. Other
     * codes except 2 may delete an offline withdrawal.
     */
    private String postTransaction(AgentTransactionModel model, String duplicateFlag) {
        String response = CreateRequest.PostWebResponse(mobileNumber, loginPassword, pin, bankName,
                model.getColAgentAccountNo(), model.getColAccountno(), model.getAgentId(), model.getColAmount(),
                model.getColType(), model.getColTransactionDesc(), duplicateFlag, String.valueOf(model.getColDate()));
        new XMLHelper();
        Document document = XMLHelper.getDomElement(String.valueOf(response));
        if (document == null) {
            return "100,Server is not responding.";
        }
        Element element = (Element) document.getElementsByTagName("RESPONSE").item(0);
        // ERRORCODE is parsed without a guard, so a reply missing that tag throws out of this
        // method.
        int errorCode = Integer.parseInt(XMLHelper.getValue(element, "ERRORCODE"));
        String offlineWithdrawalValue = XMLHelper.getValue(element, "OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT");
        double offlineWithdrawalLimit;
        if (offlineWithdrawalValue != null && !offlineWithdrawalValue.isEmpty()) {
            offlineWithdrawalLimit = Double.parseDouble(
                    XMLHelper.getValue(element, "OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT"));
        } else {
            offlineWithdrawalLimit = 0.0;
        }
        String offlineDepositValue = XMLHelper.getValue(element, "OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT");
        double offlineDepositLimit;
        if (offlineDepositValue != null && !offlineDepositValue.isEmpty()) {
            offlineDepositLimit = Double.parseDouble(
                    XMLHelper.getValue(element, "OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT"));
        } else {
            offlineDepositLimit = 0.0;
        }
        String result = XMLHelper.getValue(element, "RESULT");
        String withdrawalLimitValue = XMLHelper.getValue(element, "AGENT_WITHDRAWAL_AMOUNT_LIMIT");
        double withdrawalLimit = withdrawalLimitValue != null && !withdrawalLimitValue.isEmpty()
                ? Double.parseDouble(XMLHelper.getValue(element, "AGENT_WITHDRAWAL_AMOUNT_LIMIT")) : 0.0;
        String withdrawalUsedValue = XMLHelper.getValue(element, "AGENT_WITHDRAWAL_AMOUNT_LIMIT_USED");
        double withdrawalLimitUsed = withdrawalUsedValue != null && !withdrawalUsedValue.isEmpty()
                ? Double.parseDouble(XMLHelper.getValue(element, "AGENT_WITHDRAWAL_AMOUNT_LIMIT_USED")) : 0.0;
        String depositUsedValue = XMLHelper.getValue(element, "AGENT_DEPOSIT_AMOUNT_LIMIT_USED");
        double depositLimitUsed = depositUsedValue != null && !depositUsedValue.isEmpty()
                ? Double.parseDouble(XMLHelper.getValue(element, "AGENT_DEPOSIT_AMOUNT_LIMIT_USED")) : 0.0;
        String depositLimitValue = XMLHelper.getValue(element, "AGENT_DEPOSIT_AMOUNT_LIMIT");
        double depositLimit;
        if (depositLimitValue != null && !depositLimitValue.isEmpty()) {
            depositLimit = Double.parseDouble(XMLHelper.getValue(element, "AGENT_DEPOSIT_AMOUNT_LIMIT"));
        } else {
            depositLimit = 0.0;
        }
        String singleLimitValue = XMLHelper.getValue(element, "SINGLE_TRANSACTION_AMOUNT_LIMIT");
        double singleTransactionLimit;
        if (singleLimitValue != null && !singleLimitValue.isEmpty()) {
            singleTransactionLimit = Double.parseDouble(XMLHelper.getValue(element, "SINGLE_TRANSACTION_AMOUNT_LIMIT"));
        } else {
            singleTransactionLimit = 0.0;
        }
        String beneficiaryBalanceValue = XMLHelper.getValue(element, "BENEFICIARY_CUSTOMER_ACC_BALANCE");
        if (beneficiaryBalanceValue != null && !beneficiaryBalanceValue.isEmpty()) {
            Double.parseDouble(XMLHelper.getValue(element, "BENEFICIARY_CUSTOMER_ACC_BALANCE"));
        }
        String loggedInBalanceValue = XMLHelper.getValue(element, "LOGGED_IN_CUSTOMER_BALANCE");
        double loggedInBalance = loggedInBalanceValue != null && !loggedInBalanceValue.isEmpty()
                ? Double.parseDouble(XMLHelper.getValue(element, "LOGGED_IN_CUSTOMER_BALANCE")) : 0.0;
        String dailyLimitValue = XMLHelper.getValue(element, "LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT");
        double dailyLimit = dailyLimitValue != null && !dailyLimitValue.isEmpty()
                ? Double.parseDouble(XMLHelper.getValue(element, "LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT")) : 0.0;
        String dailyLimitLeftValue = XMLHelper.getValue(element, "LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT_LEFT");
        double dailyLimitLeft = dailyLimitLeftValue != null && !dailyLimitLeftValue.isEmpty()
                ? Double.parseDouble(XMLHelper.getValue(element, "LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT_LEFT")) : 0.0;
        String lastTransDate = XMLHelper.getValue(element, "LOGGED_IN_CUSTOMER_LAST_TRANS_DATE");
        String status;
        // 2 is the duplicate code: the row is kept and the caller decides. Any other failure code
        // only removes the row when it is an offline withdrawal the server rejected as
        // insufficient, and that removal also requires an available network.
        if (errorCode != 0 && errorCode != 3) {
            if (errorCode == 2 && errorCode != 0 && errorCode != 100) {
                status = errorCode + "," + result;
            } else {
                if (BankMillApplication.isNetworkAvailable() && model.getColType().equalsIgnoreCase("W")
                        && model.getTransactionMode().equalsIgnoreCase("offline")
                        && result.toLowerCase().contains("insufficient")) {
                    AgentTransactionModel.deleteRecord(model, databaseHelper);
                }
                status = errorCode + "," + result;
            }
        } else {
            // The row stays in the table but is marked online, and the finishing step of a normal
            // transfer matches only rows still marked "offline".
            model.setTransactionMode("online");
            model.updateAgentTxnModel(model, databaseHelper);
            // The agent is looked up by the row's own agent id, not the current agentId field, so
            // a row saved earlier updates the agent that made it.
            AgentDetails agent = AgentDetails.getAgent(String.valueOf(model.getAgentId()), databaseHelper);
            if (agent != null) {
                agent.setAgentDepositLimit(depositLimit);
                agent.setAgentDepositLimitUsed(depositLimitUsed);
                agent.setAgentWithdrawalLimit(withdrawalLimit);
                agent.setAgentWithdrawalLimitUsed(withdrawalLimitUsed);
                agent.setSingleTransactionLimit(singleTransactionLimit);
                agent.setAgentOffLineCollWithdrawalLimit(offlineWithdrawalLimit);
                agent.setAgentOffLineCollDepositLimit(offlineDepositLimit);
                agent.updateAgentDetails(agent, databaseHelper);
            }
            // The account details looked up here are those of the row's agent account column. They
            // receive the daily limit, the daily limit left, the last transaction date and the
            // signed-in balance.
            UserAccountDetails details = UserAccountDetails.get(model.getColAgentAccountNo(), databaseHelper);
            details.setDelChannelLimitBal(dailyLimit);
            details.setDelChannelLimitBalanceLeft(dailyLimitLeft);
            details.setDelChannelLastTxnDate(lastTransDate);
            details.setColAmount(loggedInBalance);
            details.updateUserAccountDetails(details, databaseHelper);
            status = errorCode + "," + result;
        }
        return status;
    }

    /**
     * Like saveOfflineTransaction, except that the caller supplies the timestamp, agent account
     * and mode, and it also builds and prints a receipt when transAgentId is positive. Personal
     * mode reduces the remaining daily limit by the amount instead of the balance.
     */
    private void insertOfflineTransaction(long transactionDate, String description, String amount, String transType,
            String agentAccountNo, String customerAccountNo, int transAgentId, String transMode) {
        AgentTransactionModel model = new AgentTransactionModel();
        model.setColDate(transactionDate);
        model.setColTransactionDesc(description);
        model.setColAmount(amount);
        model.setColType(transType);
        model.setColAgentaccountNo(agentAccountNo);
        model.setColAccountno(customerAccountNo);
        model.setAgentId(transAgentId);
        model.setTransactionMode(transMode);
        model.insertAgentTxnModel(model, databaseHelper);
        double customerCurrentBalance;
        // The mode comparison ignores case, so "Agent banking" here matches the "Agent Banking"
        // value used elsewhere.
        if (mode.equalsIgnoreCase("Agent banking")) {
            LinkedCustomer.update(agentAccountNo, customerAccountNo, Double.parseDouble(amount), transType,
                    databaseHelper);
            // The customer balance is read after LinkedCustomer.update, so it already includes
            // this transaction. For example, a 100 deposit leaving 600 prints an opening balance
            // of 500.
            customerCurrentBalance = LinkedCustomer.get(agentAccountNo, customerAccountNo, databaseHelper)
                    .getCustomerCurrentBalance();
            AgentDetails agent = AgentDetails.getAgent(String.valueOf(transAgentId), databaseHelper);
            double agentWithdrawalLimit = agent.getAgentWithdrawalLimit();
            double agentDepositLimit = agent.getAgentDepositLimit();
            double agentWithdrawalLimitUsed = agent.getAgentWithdrawalLimitUsed();
            double agentDepositLimitUsed = agent.getAgentDepositLimitUsed();
            if (transType.equalsIgnoreCase("W")) {
                agentWithdrawalLimitUsed += Double.parseDouble(amount);
                agent.setAgentWithdrawalLimitUsed(agentWithdrawalLimitUsed);
            } else {
                agentDepositLimitUsed += Double.parseDouble(amount);
                agent.setAgentDepositLimitUsed(agentDepositLimitUsed);
            }
            agent.updateAgentDetails(agent, databaseHelper);
            txtDeposit.setText("Deposit Limit :" + ConfigurationReader.CURRENCY + " "
                    + String.format("%.2f", Double.valueOf(agentDepositLimit - agentDepositLimitUsed)));
            txtWithdrawal.setText("Withdrawal Limit :" + ConfigurationReader.CURRENCY + " "
                    + String.format("%.2f", Double.valueOf(agentWithdrawalLimit - agentWithdrawalLimitUsed)));
        } else {
            // Personal offline rows count against the daily channel limit: 2000 left minus a 150
            // transfer leaves 1850.
            UserAccountDetails details = UserAccountDetails.get(agentAccountNo, databaseHelper);
            details.setDelChannelLimitBalanceLeft(details.getDelChannelLimitBalanceLeft() - Double.parseDouble(amount));
            details.updateUserAccountDetails(details, databaseHelper);
            customerCurrentBalance = 0.0;
        }
        String now = new SimpleDateFormat("d MMM yyyy HH:mm:ss").format(new Date());
        // "Debited" for a withdrawal, "Credited" for anything else. The text becomes the receipt's
        // description line.
        String message = transType.equalsIgnoreCase("W")
                ? "Debited " + amount + " From " + agentAccountNo + " " + customerName + " On " + now
                : "Credited " + amount + " From " + agentAccountNo + " " + customerName + " On " + now;
        if (transAgentId > 0) {
            receiptDetails = new ReceiptDetails();
            receiptDetails.setHeader("header.bmp");
            receiptDetails.setAccountNo(customerAccountNo);
            receiptDetails.setDescription(message);
            double openingBalance;
            if (transType.equalsIgnoreCase("W")) {
                receiptDetails.setWithdrawal(amount);
                receiptDetails.setDeposit("");
                openingBalance = customerCurrentBalance + Double.parseDouble(amount);
            } else {
                receiptDetails.setDeposit(amount);
                receiptDetails.setWithdrawal("");
                openingBalance = customerCurrentBalance - Double.parseDouble(amount);
            }
            receiptDetails.setOpBalance(String.valueOf(openingBalance));
            receiptDetails.setAgentCode(String.valueOf(transAgentId));
            receiptDetails.setFooterL2(ConfigurationReader.RECEIPT_FOOTER);
            if (receiptDetails != null) {
                if (ConfigurationReader.AGENT_RECEIPT_PRINTER_NAME.equalsIgnoreCase("RYTMONEY")) {
                    printReceiptWithRYTM(receiptDetails);
                } else {
                    printReceipt(receiptDetails);
                }
            }
        }
        Toast.makeText(getActivity(), "Transaction saved locally.", Toast.LENGTH_LONG).show();
    }

    /**
     * Handles the entries the user confirmed. An Offline entry is posted again with duplicate flag
     * "1", and the loop stops at the first reply whose code is not 0. An Online entry is sent
     * again with flag "1" from the stored row's fields and enteredPassword. An OfflineS entry,
     * already saved locally, is only counted. One toast at the end reports the count.
     */
    @Override
    public void OnTransConfirmed(List list) {
        if (list != null && list.size() > 0) {
            System.out.println("iFlag  is inside agent transfer activity" + list.toString());
            int updatedCount = 0;
            for (int index = 0; index < list.size(); index++) {
                // Entry: source, row id, account no, amount, type[, date, description]
                String[] parts = list.get(index).toString().split(",");
                // The first field is trimmed because entries built in this file put a space before
                // the comma, as in "Online ,15, ...".
                String source = parts[0].trim();
                // The row is loaded by the id in the second field, so the values sent again are
                // the stored ones, not the current inputs.
                AgentTransactionModel rowById = AgentTransactionModel.getRowById(Long.valueOf(parts[1].trim()),
                        databaseHelper);
                // A stored Offline entry is only posted when offline transactions are enabled with
                // the value "1"; otherwise it is neither sent nor counted.
                if (source.equalsIgnoreCase("Offline")) {
                    String offlineAllowed = BankMillApplication.MOBILE_APP_OFF_LINE_TXN_ALLOWED;
                    if (offlineAllowed != null && offlineAllowed.trim().equals("1")) {
                        String[] resultParts = postTransaction(rowById, "1").split(",");
                        String message = resultParts[1].trim();
                        // Any code other than 0 shows that message and ends the loop, so later
                        // entries in the list stay unsent.
                        if (Integer.parseInt(resultParts[0].trim()) != 0) {
                            statusMessage = message;
                            getActivity().runOnUiThread(mUpdateUIRunnable);
                            break;
                        }
                        updatedCount++;
                    }
                } else if (source.equalsIgnoreCase("Online")) {
                    // The reply goes straight to handleTransactionResponse, which refreshes the
                    // limits, marks the offline row online and prints on success. These entries
                    // are not counted in the final toast.
                    handleTransactionResponse(sendTransactionRequest(mobileNumber, bankName, Integer.valueOf(agentId),
                            BankMillApplication.AgentAccountNo, accountNo, rowById.getColType(),
                            rowById.getColAmount(), enteredPassword, pin, rowById.getColTransactionDesc(), "1",
                            String.valueOf(rowById.getColDate())), rowById.getColTransactionDesc(),
                            rowById.getColAmount(), rowById.getColType());
                } else if (source.equalsIgnoreCase("Offline")) {
                    String offlineAllowed = BankMillApplication.MOBILE_APP_OFF_LINE_TXN_ALLOWED;
                    if (offlineAllowed != null && offlineAllowed.trim().equals("1")) {
                        String customerAccountNo = parts[1].trim();
                        String amount = parts[2].trim();
                        String transType = parts[3].trim();
                        long transactionDate = Long.valueOf(parts[4].trim());
                        String description = parts[5].trim();
                        if (mode.equalsIgnoreCase("Agent Banking")) {
                            insertOfflineTransaction(transactionDate, description, amount, transType,
                                    AgentDetails.getAgent(String.valueOf(agentId), databaseHelper).getAgentAccountNo(),
                                    customerAccountNo, agentId, "offline");
                        } else {
                            insertOfflineTransaction(transactionDate, description, amount, transType,
                                    BankMillApplication.CustomerDefaultAccount, customerAccountNo, 0, "offline");
                        }
                    }
                    clearFields();
                } else if (source.equalsIgnoreCase("OfflineS")) {
                    // The row was already stored by saveOfflineTransaction when the duplicate was
                    // detected, so confirming only counts it and clears the inputs.
                    updatedCount++;
                    clearFields();
                }
            }
            // Only counted entries appear in the message. Two confirmed entries give "2
            // Transaction updated successfully".
            if (updatedCount != 0) {
                statusMessage = updatedCount + " Transaction updated successfully";
                getActivity().runOnUiThread(mUpdateUIRunnable);
            }
        }
    }

    /**
     * Removes one stored "offline" row that matches the agent account, amount, customer account
     * and type. When nothing matches, it does nothing.
     */
    public void deleteOffLineRecord(String customerAccountNo, String amount, String transType) {
        AgentTransactionModel offlineTransaction = AgentTransactionModel.getOfflineTransaction(
                BankMillApplication.AgentAccountNo, amount, customerAccountNo, transType, "offline", databaseHelper);
        if (offlineTransaction != null) {
            AgentTransactionModel.deleteRecord(offlineTransaction, databaseHelper);
        }
    }

    /**
     * Deletes the stored row of every entry the user cancelled. Rows are matched by agent id,
     * amount, account, type, mode "offline", date and id. The inputs are cleared once after the
     * loop.
     */
    @Override
    public void OnTransCancellation(List list) {
        if (list != null && list.size() > 0) {
            for (int index = 0; index < list.size(); index++) {
                // The id field is not trimmed here. Entries built in this file always put the id
                // directly after the first comma, as in "Online ,15," or "OfflineS,15,".
                String[] parts = list.get(index).toString().split(",");
                String source = parts[0].trim();
                if (!source.equalsIgnoreCase("OfflineS")) {
                    AgentTransactionModel rowById = AgentTransactionModel.getRowById(Long.valueOf(parts[1]),
                            databaseHelper);
                    AgentTransactionModel.deleteSingle(rowById.getAgentId(), rowById.getColAmount(),
                            rowById.getColAccountno(), rowById.getColType(), "offline",
                            String.valueOf(rowById.getColDate()), rowById.getId(), databaseHelper);
                }
                if (source.equalsIgnoreCase("OfflineS")) {
                    AgentTransactionModel rowById = AgentTransactionModel.getRowById(Long.valueOf(parts[1]),
                            databaseHelper);
                    AgentTransactionModel.deleteSingle(rowById.getAgentId(), rowById.getColAmount(),
                            rowById.getColAccountno(), rowById.getColType(), "offline",
                            String.valueOf(rowById.getColDate()), rowById.getId(), databaseHelper);
                }
            }
            clearFields();
        }
    }

    /**
     * For a withdrawal with the OTP row visible, the request is only sent after four checks: an
     * account was entered, a lookup was done, the password matches the login password, and the
     * customer has a mobile number. Deposits skip these checks. The reply's accountsData becomes
     * generatedOtp, which the confirm step compares with the typed code.
     */
    private void requestingOTP() {
        try {
            String passwordText = password.getText().toString();
            String transType = ((RadioButton) rgTransactionType.getChildAt(0)).isChecked() ? "D" : "W";
            accountNo = AcctNo.getText().toString();
            if (transType.trim().equalsIgnoreCase("W") && otpLinear.getVisibility() == View.VISIBLE) {
                if (accountNo == null || accountNo.isEmpty()) {
                    Toast.makeText(getActivity(), "Please enter account no", Toast.LENGTH_LONG).show();
                    return;
                }
                if (editFindings.getText().length() == 0) {
                    Toast.makeText(getActivity(), "Verify account no by clicking on find button", Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                if (!passwordText.equals(loginPassword)) {
                    Toast.makeText(getActivity(), "Invalid password.", Toast.LENGTH_LONG).show();
                    return;
                }
                // A mobile number of "" or "0" from the lookup means the customer cannot receive
                // an OTP, so the request is not sent.
                if (customerMobileNo.equalsIgnoreCase("") || customerMobileNo.equalsIgnoreCase("0")) {
                    Toast.makeText(getActivity(), "Beneficiary Mobile No. is not Registered for OTP.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
            JSONObject request = new JSONObject();
            request.put("deliveryChannelInterface", "INTERNET BANKING");
            request.put("debitBankCustomerAccountNo", accountNo);
            // The condition tests a non-empty literal, so deliveryChannelService is always set to
            // "GenerateOTP".
            if ("GenerateOTP" != null && !"GenerateOTP".trim().equals("")
                    && !"GenerateOTP".trim().equalsIgnoreCase("null")) {
                request.put("deliveryChannelService", "GenerateOTP");
            } else {
                request.put("deliveryChannelService", "getBankCreatedBeneficiaryDetails");
            }
            String argPassword = "";
            String argMobileNumber = "";
            // The login credentials come from the arguments, not from the password field. A
            // missing bundle sends empty strings.
            Bundle arguments = getArguments();
            if (arguments != null) {
                argMobileNumber = arguments.getString("mobileNumber");
                argPassword = arguments.getString("password");
            }
            request.put("LoginPassword", argPassword);
            request.put("LoginId", argMobileNumber);
            request.put("CustomerMobileNo", customerMobileNo);
            JSONObject response = RequestAPI.sendRequest(request, "CxsGasTransaction");
            if (!response.isNull("errorCode")) {
                response.getString("errorCode");
            }
            if (!response.isNull("errorMesage")) {
                response.getString("errorMesage");
            }
            if (!response.isNull("status")) {
                response.getString("status");
            }
            // The generated OTP comes back in accountsData and is checked locally before the transfer
            generatedOtp = response.isNull("accountsData") ? "" : response.getString("accountsData");
        } catch (Exception e) {
            // An exception before the assignment leaves generatedOtp at its previous value, so an
            // OTP from an earlier request would still be accepted.
            e.printStackTrace();
        }
    }

    /**
     * Loads the paired printers into listOfDevices, which onCreateContextMenu reads, and opens the
     * menu only when there is at least one. It returns 1 when the menu was opened and 0 when no
     * printer is paired.
     */
    public int connectPrinter(View view) {
        listOfDevices = btAEMScrybeDevice.getPairedPrinters();
        if (listOfDevices.size() > 0) {
            getActivity().openContextMenu(view);
            return 1;
        }
        return 0;
    }

    /**
     * A failed disconnect is only logged, so connectPrinter runs in either case.
     */
    public void disconnectPrinter(View view) {
        if (btAEMScrybeDevice != null) {
            try {
                btAEMScrybeDevice.disConnectPrinter();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prints the receipt line by line on the connected printer. The closing balance is computed
     * here from the opening balance and the deposit or withdrawal, and stored back into details.
     * Nothing is printed when printing is configured off or no printer is connected.
     */
    public void printReceipt(ReceiptDetails details) {
        if (ConfigurationReader.AGENT_RECEIPT_PRINTING_REQUIRED != null
                && !ConfigurationReader.AGENT_RECEIPT_PRINTING_REQUIRED.equalsIgnoreCase("NO")) {
            if (aemPrinter == null) {
                Toast.makeText(getActivity(), "Printer not connected", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(getActivity(), "Printing Receipt with " + selectedPrinterName, Toast.LENGTH_SHORT).show();
            try {
                InputStream headerStream = getActivity().getAssets().open(details.getHeader());
                Bitmap bitmap;
                try {
                    // The asset header image is scaled to 350×30 pixels without filtering before
                    // printing, and the stream is closed even when decoding fails.
                    bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(headerStream), 350, 30, false);
                } finally {
                    headerStream.close();
                }
                aemPrinter.setFontType((byte) 3);
                aemPrinter.printBitImage(bitmap, getActivity(), (byte) 99);
                aemPrinter.print("\n");
                aemPrinter.setFontType((byte) 6);
                String dateLine = "Date :" + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()) + "\n";
                aemPrinter.print(dateLine);
                String accountLine = "A\\c No." + details.getAccountNo() + "\n";
                aemPrinter.print(accountLine);
                String opBalance = details.getOpBalance();
                double zero = 0.0;
                double openingBalance;
                if (opBalance != null && !opBalance.trim().equals("") && !opBalance.trim().equalsIgnoreCase("null")) {
                    openingBalance = Double.parseDouble(opBalance);
                } else {
                    openingBalance = 0.0;
                }
                String opBalanceLine = "Op.Balance :" + opBalance + "\n";
                aemPrinter.print(opBalanceLine);
                String deposit = details.getDeposit();
                String amountLine;
                // A non-empty deposit decides the direction. An opening balance of 1000 with a 250
                // deposit prints a closing balance of 1250.0. Otherwise the withdrawal is
                // subtracted, and an empty withdrawal counts as 0.
                if (deposit != null && !deposit.trim().equals("")) {
                    amountLine = "Deposit Amt :" + details.getDeposit() + "\n";
                    details.setBalance(String.valueOf(openingBalance + Double.parseDouble(deposit)));
                } else {
                    amountLine = "Withdrawl Amt :" + details.getWithdrawal() + "\n";
                    details.setBalance(String.valueOf(openingBalance - (details.getWithdrawal() != null
                            && !details.getWithdrawal().trim().equalsIgnoreCase("")
                            ? Double.parseDouble(details.getWithdrawal()) : zero)));
                }
                aemPrinter.print(amountLine);
                String closingLine = "Clo.Balance :" + details.getBalance() + "\n";
                aemPrinter.print(closingLine);
                String signatureLines = "Agent Code:" + details.getAgentCode()
                        + "\nSignature : ___________________\n_______________________________\n";
                aemPrinter.setFontType((byte) 6);
                aemPrinter.print(signatureLines);
                aemPrinter.setFontType((byte) 3);
                aemPrinter.print("  " + details.getFooterL1() + " \n");
                aemPrinter.print(details.getFooterL2() + "\n");
                // Six carriage returns feed blank paper after the footer, so the receipt can be
                // torn off.
                aemPrinter.setCarriageReturn();
                aemPrinter.setCarriageReturn();
                aemPrinter.setCarriageReturn();
                aemPrinter.setCarriageReturn();
                aemPrinter.setCarriageReturn();
                aemPrinter.setCarriageReturn();
            } catch (IOException e) {
                // Only a closed socket gets a message. Other I/O failures end printing with no
                // feedback.
                if (e.getMessage().contains("socket closed")) {
                    Toast.makeText(getActivity(), "Printer not connected", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Builds the printer menu from listOfDevices: one item per paired printer, titled with its
     * name, all sharing the anchor view's id. onContextItemSelected then uses the title as the
     * printer name.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle("Select Printer to connect");
        for (int index = 0; index < listOfDevices.size(); index++) {
            menu.add(0, view.getId(), 0, listOfDevices.get(index));
        }
    }

    /**
     * Connects to the printer whose name was chosen and, if that works, runs confirmTransaction.
     * If the connection throws, the user is asked whether to carry on without a printer, and
     * answering YES runs the same confirmation. The method always reports the selection as
     * handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        selectedPrinterName = item.getTitle().toString();
        try {
            btAEMScrybeDevice.connectToPrinter(selectedPrinterName);
            aemPrinter = btAEMScrybeDevice.getAemPrinter();
            printerConnected = true;
            Toast.makeText(getActivity(), "Connected with " + selectedPrinterName, Toast.LENGTH_SHORT).show();
            confirmTransaction();
        } catch (IOException e) {
            printerConnected = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Printer is not Connected.Do you want to process the transaction?");
            builder.setCancelable(true);
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    printConfirmed = 1;
                    dialog.dismiss();
                    confirmTransaction();
                }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    printConfirmed = 0;
                    dialog.dismiss();
                }
            });
            builder.create().show();
            // The exception text separates an unreachable or switched-off printer from one already
            // connected elsewhere. The prompt is shown in both cases.
            if (e.getMessage().contains("Service discovery failed")) {
                Toast.makeText(getActivity(), "Not Connected\n" + selectedPrinterName
                        + " is unreachable or off otherwise it is connected with other device", Toast.LENGTH_SHORT)
                        .show();
            } else if (e.getMessage().contains("Device or resource busy")) {
                Toast.makeText(getActivity(), "the device is already connected", Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    /**
     * Replaces the device list with the discovered devices and asks the device layer to pair each
     * one, logging each pairing status.
     */
    @Override
    public void onDiscoveryComplete(ArrayList<String> devices) {
        listOfDevices = devices;
        for (int index = 0; index < devices.size(); index++) {
            String device = devices.get(index);
            Log.e("STATUS", btAEMScrybeDevice.pairPrinter(device));
        }
    }

    /**
     * The single gate before any transaction. The checks run in this order: OTP, then account,
     * lookup and password for account-based transfers, then description, amount and password, then
     * fingerprint. After the checks it runs the personal wallet path, the offline agent path, or
     * the online sync and send.
     */
    private void confirmTransaction() {
        accountNo = AcctNo.getText().toString();
        String amount = txtAmount.getText().toString();
        String passwordText = password.getText().toString();
        String description = title.getText().toString();
        selectedTransType = transTypeSp.getSelectedItem().toString();
        String otp = eTxtOTP.getText().toString();
        enteredPassword = passwordText;
        // Both OTP checks apply only while the OTP row is visible, which is never the case for
        // deposits.
        if (otp.equalsIgnoreCase("") && otpLinear.getVisibility() == View.VISIBLE) {
            Toast.makeText(getActivity(), "Please Enter OTP.", Toast.LENGTH_LONG).show();
            return;
        }
        if (!generatedOtp.equalsIgnoreCase(otp) && otpLinear.getVisibility() == View.VISIBLE) {
            Toast.makeText(getActivity(), "Please Generate and Type Correct OTP.", Toast.LENGTH_LONG).show();
            return;
        }
        String transType;
        // Account-based means an agent transaction or a personal "Transfer to Another Account".
        // The radio group gives its direction, and for these the number must pass validateAccount.
        if (selectedTransType.equalsIgnoreCase("Transfer to Another Account") || mode.equalsIgnoreCase("Agent Banking")) {
            if (accountNo == null || accountNo.isEmpty()) {
                Toast.makeText(getActivity(), "Please enter account no", Toast.LENGTH_LONG).show();
                return;
            }
            if (editFindings.getText().length() == 0) {
                Toast.makeText(getActivity(), "Verify account no by clicking on find button", Toast.LENGTH_LONG)
                        .show();
                return;
            }
            if (!passwordText.equals(loginPassword)) {
                Toast.makeText(getActivity(), "Invalid password.", Toast.LENGTH_LONG).show();
                return;
            }
            if (validateAccount(accountNo)) {
                transType = ((RadioButton) rgTransactionType.getChildAt(0)).isChecked() ? "D" : "W";
            } else {
                return;
            }
        } else {
            // Wallet types carry no D/W direction. The empty value is not used by the wallet path
            // below.
            transType = "";
        }
        if (mode.equalsIgnoreCase("Agent Banking") || selectedTransType.equalsIgnoreCase("Deposit to Wallet")
                || selectedTransType.equalsIgnoreCase("Transfer to Another Account")
                || selectedTransType.equalsIgnoreCase("Payment from Wallet")) {
            if (description == null || description.isEmpty()) {
                Toast.makeText(getActivity(), "Please enter the description", Toast.LENGTH_LONG).show();
                return;
            }
            if (amount == null || amount.isEmpty()) {
                Toast.makeText(getActivity(), "Please enter the amount", Toast.LENGTH_LONG).show();
                return;
            }
            // A lone "." is the only malformed amount rejected here. The numeric checks further
            // down parse the amount.
            if (amount.equalsIgnoreCase(".")) {
                Toast.makeText(getActivity(), "Please enter the valid amount", Toast.LENGTH_LONG).show();
                return;
            }
            if (!passwordText.equals(loginPassword)) {
                Toast.makeText(getActivity(), "Invalid password.", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Applies whenever the fingerprint row is visible, that is, for a withdrawal when the
        // configuration does not choose OTP.
        if (verifyFinger.getVisibility() == View.VISIBLE && !verify_success) {
            Toast.makeText(getActivity(), "Please Verify Finger Print .", Toast.LENGTH_LONG).show();
            return;
        }
        // Personal wallet transactions are sent only after an extra confirmation dialog. The
        // request is built and posted inside the Confirm button's handler, and the method returns
        // before the account-transfer logic.
        if (mode.equalsIgnoreCase("Personal Banking")
                && (selectedTransType.equalsIgnoreCase("Deposit to Wallet")
                || selectedTransType.equalsIgnoreCase("Payment from Wallet"))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Do you want to process the transaction?");
            builder.setCancelable(true);
            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    HttpURLConnection connection = null;
                    BufferedReader reader = null;
                    try {
                        JSONObject request = new JSONObject();
                        String sessionId = BankMillApplication.SESSION_ID;
                        // A wallet deposit sends the typed target phone and the chosen provider
                        // code, with the login account as CustomerAccNo and the login phone as the
                        // source number.
                        if (selectedTransType.equalsIgnoreCase("Deposit to Wallet")) {
                            String phoneNo = mobileNoTxt.getText().toString();
                            walletProviderCode = providerCodeSp.getSelectedItem().toString();
                            request.put("amount", Double.parseDouble(amount));
                            request.put("msisdn", phoneNo);
                            request.put("transactionType", selectedTransType);
                            request.put("organizationCode", bankName);
                            request.put("walletProviderCode", walletProviderCode);
                            request.put("CustomerAccNo", account);
                            request.put("SourcePhoneNumber", mobileNumber);
                            request.put("Password", loginPassword);
                            request.put("SessionId", sessionId);
                        } else if (selectedTransType.equalsIgnoreCase("Payment from Wallet")) {
                            // A wallet payment sends the chosen linked phone and a single-space
                            // provider code, with the other fields filled as for a deposit.
                            selectedPhoneNo = mobileNoSp.getSelectedItem().toString();
                            walletProviderCode = " ";
                            request.put("amount", Double.parseDouble(amount));
                            request.put("msisdn", selectedPhoneNo);
                            request.put("transactionType", selectedTransType);
                            request.put("organizationCode", bankName);
                            request.put("walletProviderCode", walletProviderCode);
                            request.put("CustomerAccNo", account);
                            request.put("SourcePhoneNumber", mobileNumber);
                            request.put("Password", loginPassword);
                            request.put("SessionId", sessionId);
                        }
                        // Posts to the WalletTransaction endpoint with the same request setup as
                        // getContactNumbers.
                        String url = ConfigurationReader.BASE_URL + "WalletTransaction";
                        System.out.println("GLOBAL_URL:" + url);
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setUseCaches(false);
                        connection.setAllowUserInteraction(false);
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        connection.setInstanceFollowRedirects(true);
                        connection.connect();
                        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                        writer.write(request.toString());
                        writer.close();
                        StringBuffer buffer = new StringBuffer();
                        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            buffer.append(line);
                        }
                        JSONObject response = new JSONObject(buffer.toString());
                        if (!response.isNull("responseCode")) {
                            response.getString("responseCode");
                        }
                        // The response message is shown as-is, and the inputs are cleared on
                        // success. Any exception skips both, so the entered values stay in place.
                        String responseMessage = response.isNull("responseMessage") ? ""
                                : response.getString("responseMessage");
                        Toast.makeText(getActivity(), responseMessage, Toast.LENGTH_LONG).show();
                        clearFields();
                        dialog.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        closeQuietly(reader, connection);
                    }
                }
            });
            // Cancel clears the inputs as well, so a cancelled wallet transaction has to be
            // entered again.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearFields();
                    dialog.cancel();
                }
            });
            builder.create().show();
            return;
        }
        // The agent is loaded by the agentId from the lookup. Both the offline checks and the
        // online withdrawal permission read it.
        if (selectedTransType.equalsIgnoreCase("Transfer to Another Account") || mode.equalsIgnoreCase("Agent Banking")) {
            AgentDetails agent = AgentDetails.getAgent(String.valueOf(agentId), databaseHelper);
            if (!BankMillApplication.isNetworkAvailable()) {
                // Offline mode: validate against the locally stored limits and balances
                String offlineAllowed = BankMillApplication.MOBILE_APP_OFF_LINE_TXN_ALLOWED;
                // Offline agent transactions need the offline setting present and not "0".
                // Personal offline transfers are always refused just below.
                if (mode.equalsIgnoreCase("Agent Banking") && (offlineAllowed == null
                        || offlineAllowed.trim().equals("0"))) {
                    Toast.makeText(getActivity(),
                            "Transaction is not allowed in Offline Mode. Check your connection and try again",
                            Toast.LENGTH_LONG).show();
                    clearFields();
                    return;
                }
                if (!mode.equalsIgnoreCase("Agent Banking")) {
                    Toast.makeText(getActivity(),
                            "Transaction is not allowed in Offline Mode. Check your connection and try again",
                            Toast.LENGTH_LONG).show();
                    clearFields();
                    return;
                }
                transactionMode = "offline";
                AgentDetails agentLimits = AgentDetails.getAgent(String.valueOf(agentId), databaseHelper);
                double agentWithdrawalLimit = agentLimits.getAgentWithdrawalLimit();
                double agentDepositLimit = agentLimits.getAgentDepositLimit();
                double agentWithdrawalLimitUsed = agentLimits.getAgentWithdrawalLimitUsed();
                double agentDepositLimitUsed = agentLimits.getAgentDepositLimitUsed();
                double singleTransactionLimit = agentLimits.getSingleTransactionLimit();
                // Overwrites the app-wide default account with the agent's account, because the
                // offline duplicate check and insert below record that account as the owner.
                BankMillApplication.CustomerDefaultAccount = agent.getAgentAccountNo();
                // Measures how long the device has been without an online transaction: minutes
                // since the last online row, or since the agent's stored date-time when there is
                // none. With a STALE_PERIOD of 120 and a last online row three hours old, 180 ≥
                // 120 refuses the transaction.
                AgentTransactionModel lastOnlineTransaction = AgentTransactionModel.getLastOnlineTransaction(
                        String.valueOf(agentId), databaseHelper);
                long stalePeriod;
                if (lastOnlineTransaction != null) {
                    stalePeriod = stalePeriod(new Date(lastOnlineTransaction.getColDate()));
                } else {
                    AgentDetails agentInfo = AgentDetails.getAgent(String.valueOf(agentId), databaseHelper);
                    stalePeriod = stalePeriod(new Date(agentInfo.getCurrentDateTime()));
                }
                if (stalePeriod >= Long.valueOf(ConfigurationReader.STALE_PERIOD)) {
                    Toast.makeText(getActivity(),
                            "Time Expired : You are not authorized for further offline transactions",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // transactionMode was just set to "offline", so every withdrawal stops here and
                // only deposits reach the checks below.
                if (transactionMode.equalsIgnoreCase("offline") && transType.equalsIgnoreCase("W")) {
                    Toast.makeText(getActivity(), "Withdrawal not allowed in Offline Mode.", Toast.LENGTH_LONG).show();
                    return;
                }
                if (transType.equalsIgnoreCase("W")) {
                    if (agent.getWithdrawalByAgentAllowed().equalsIgnoreCase("NO")) {
                        Toast.makeText(getActivity(), "Withdrawal not allowed.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Iterator<AgentTransactionModel> iterator = AgentTransactionModel.getAll(agent.getAgentAccountNo(),
                            databaseHelper).iterator();
                    double offlineTotal = 0.0;
                    while (iterator.hasNext()) {
                        offlineTotal += Double.parseDouble(iterator.next().getColAmount());
                    }
                    if (Double.parseDouble(amount) + offlineTotal > agent.getAgentWithdrawalLimit()) {
                        Toast.makeText(getActivity(), "Transaction amount is greater than your limit.",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (offlineTotal + Double.parseDouble(amount) > agent.getAgentOffLineCollWithdrawalLimit()) {
                        Toast.makeText(getActivity(), "Transaction amount is greater than Offline Withdrawal limit.",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    long time = new Date().getTime();
                    if (agent.getAgentWithdrawalStartDate() != 0L && agent.getAgentWithdrawalEndDate() != 0L
                            && (time < agent.getAgentWithdrawalStartDate() || time > agent.getAgentWithdrawalEndDate())) {
                        Toast.makeText(getActivity(), "Transaction not allowed at this time.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    LinkedCustomer customer = LinkedCustomer.get(agent.getAgentAccountNo(), accountNo, databaseHelper);
                    if (customer == null) {
                        Toast.makeText(getActivity(), "Customer doesn't exist", Toast.LENGTH_LONG).show();
                        return;
                    }
                    productWithdrawalAllowed = customer.getProductWithdrawalAllowed();
                    double agentCurrentBalance = customer.getAgentCurrentBalance();
                    double customerCurrentBalance = customer.getCustomerCurrentBalance();
                    double customerTransactionLimit = customer.getCustomerTransactionLimit();
                    double agentTransactionLimit = customer.getAgentTransactionLimit();
                    if (productWithdrawalAllowed.equalsIgnoreCase("NO")) {
                        Toast.makeText(getActivity(), "Product withdrawal not allowed", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (Double.parseDouble(amount) > agentWithdrawalLimit - agentWithdrawalLimitUsed) {
                        Toast.makeText(getActivity(), "Transaction amount is greater than agent withdrawal limit.",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (Double.parseDouble(amount) > singleTransactionLimit) {
                        Toast.makeText(getActivity(),
                                "Transaction amount is greater than single transaction limit Amount.",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (Double.parseDouble(amount) <= 0.0) {
                        Toast.makeText(getActivity(), "Transaction amount should not be 0.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    for (AgentTransactionModel model : AgentTransactionModel.getAll(transactionMode, databaseHelper)) {
                        if (model.getColType().equalsIgnoreCase("D")) {
                            agentCurrentBalance -= Double.parseDouble(model.getColAmount());
                            customerCurrentBalance -= Double.parseDouble(model.getColAmount());
                            continue;
                        }
                        agentCurrentBalance += Double.parseDouble(model.getColAmount());
                        customerCurrentBalance += Double.parseDouble(model.getColAmount());
                    }
                    Double.parseDouble(amount);
                    if (customerCurrentBalance + customerTransactionLimit < Double.parseDouble(amount)) {
                        Toast.makeText(getActivity(), "Insufficient balance in customer account", Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (agentCurrentBalance + agentTransactionLimit < Double.parseDouble(amount)) {
                        Toast.makeText(getActivity(), "Insufficient balance in agent account", Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                } else {
                    // Offline deposits pass five checks: the customer is stored locally, the
                    // amount fits the remaining deposit limit, the amount is above 0, it fits the
                    // offline collection deposit limit, and the agent balance covers it.
                    LinkedCustomer customer = LinkedCustomer.get(agent.getAgentAccountNo(), accountNo, databaseHelper);
                    if (customer == null) {
                        Toast.makeText(getActivity(), "Customer doesn't exist", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Example: a deposit limit of 5000 with 4800 used leaves 200, so a 300 deposit
                    // is refused.
                    if (Double.parseDouble(amount) > agentDepositLimit - agentDepositLimitUsed) {
                        Toast.makeText(getActivity(), "Transaction amount is greater than agent deposit limit.",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (Double.parseDouble(amount) <= 0.0) {
                        Toast.makeText(getActivity(), "Transaction amount should not be 0.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Iterator<AgentTransactionModel> iterator = AgentTransactionModel.getAllByTransType(
                            agent.getAgentAccountNo(), transType, databaseHelper).iterator();
                    double offlineTotal = 0.0;
                    while (iterator.hasNext()) {
                        offlineTotal += Double.parseDouble(iterator.next().getColAmount());
                    }
                    // The stored deposits for this agent account plus the new amount must stay
                    // within the offline deposit limit. For example, 1800 stored plus 300 against
                    // a limit of 2000 is refused.
                    if (offlineTotal + Double.parseDouble(amount) > agent.getAgentOffLineCollDepositLimit()) {
                        Toast.makeText(getActivity(), "Transaction amount is greater than Offline Deposit limit.",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The stored agent balance and transaction limit are read from the customer
                    // row, so every linked customer of the agent carries the same agent values.
                    double agentCurrentBalance = customer.getAgentCurrentBalance();
                    double agentTransactionLimit = customer.getAgentTransactionLimit();
                    // Adjusts the stored agent balance for every stored row: deposits reduce it
                    // and other rows increase it. For example, 1000 with a stored 200 deposit and
                    // a stored 50 withdrawal gives 850, and with a transaction limit of 100 an
                    // amount up to 950 passes.
                    for (AgentTransactionModel model : AgentTransactionModel.getAll(databaseHelper)) {
                        if (model.getColType().equalsIgnoreCase("D")) {
                            agentCurrentBalance -= Double.parseDouble(model.getColAmount());
                            continue;
                        }
                        agentCurrentBalance += Double.parseDouble(model.getColAmount());
                    }
                    if (agentCurrentBalance + agentTransactionLimit < Double.parseDouble(amount)) {
                        Toast.makeText(getActivity(), "Insufficient balance in agent account", Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Double.parseDouble(amount);
                }
                // The timestamp is rounded to whole seconds the same way as in
                // saveOfflineTransaction, so rows stored by either path match in format.
                String now = new SimpleDateFormat("d MMM yyyy HH:mm:ss").format(new Date());
                Date date;
                if (now != null) {
                    try {
                        date = new SimpleDateFormat("d MMM yyyy HH:mm:ss").parse(now);
                    } catch (Exception e) {
                        Log.d("TAG", e.getMessage());
                        date = null;
                    }
                } else {
                    date = null;
                }
                long time = date.getTime();
                // Looks for an earlier stored row with the same agent account, amount, customer
                // account and type. Without one, the row is stored and a receipt is printed
                // directly.
                if (AgentTransactionModel.getDuplicateTransaction(BankMillApplication.CustomerDefaultAccount, amount,
                        accountNo, transType, databaseHelper) == null) {
                    insertOfflineTransaction(time, description, amount, transType,
                            BankMillApplication.CustomerDefaultAccount, accountNo, agentId, "offline");
                    clearFields();
                } else {
                    // Possible duplicate: ask the user before keeping it
                    List list = new ArrayList<>();
                    // A possible duplicate is still saved first, and the dialog then decides:
                    // confirming only counts it, and cancelling deletes it through
                    // OnTransCancellation.
                    AgentTransactionModel model = saveOfflineTransaction(description, amount, transType, accountNo,
                            agentId);
                    model.setId(model.getRowIdByTransactionModel(model, databaseHelper));
                    // Builds the entry in the form "OfflineS,<id>,<account>, <amount>, <type>,
                    // <time> ,<description>". Only the first two fields are read back by the
                    // dialog callbacks.
                    list.add("OfflineS," + model.getId() + "," + accountNo + ", " + amount + ", " + transType + ", "
                            + time + " ," + description);
                    showDuplicateDialog(list, this);
                }
            } else {
                // Online only requires a positive amount and, for withdrawals, an agent withdrawal
                // setting of "YES" (any case). The other limits are checked by the server.
                if (Double.parseDouble(amount) <= 0.0) {
                    Toast.makeText(getActivity(), "Transaction amount should not be 0.", Toast.LENGTH_LONG).show();
                    return;
                }
                if (transType.equalsIgnoreCase("W") && !agent.getWithdrawalByAgentAllowed().equalsIgnoreCase("YES")) {
                    Toast.makeText(getActivity(), "Withdrawal not allowed.", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // A non-empty password makes syncTransactions send this transaction after
                    // pushing pending rows. The amount, type and description are passed as
                    // parameters, so the clearFields call below does not affect them.
                    syncTransactions(description, amount, transType, passwordText);
                } catch (Throwable e) {
                    e.printStackTrace();
                    Logger.logError(e);
                }
            }
        }
        // Also runs after every path that did not return early, including right after the online
        // sync starts. The form is therefore empty while the send is still pending.
        clearFields();
    }

    /**
     * Builds the blocking progress dialog used by the fingerprint tasks and stores it in the
     * static field read by the handlers. The progress layout and OK button are kept so the tasks
     * can hide the spinner and show OK when they finish.
     */
    protected void dlgShowCustom(Context context, String message) {
        dlgCustomdialog = new Dialog(context);
        dlgCustomdialog.setTitle("BankMill");
        dlgCustomdialog.setCancelable(false);
        dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgCustomdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlgCustomdialog.setContentView(R.layout.progressdialog);
        ((TextView) dlgCustomdialog.findViewById(R.id.tvTitle)).setWidth(titleWidth);
        ((TextView) dlgCustomdialog.findViewById(R.id.tvMessage)).setText(message);
        progressLayout = (LinearLayout) dlgCustomdialog.findViewById(R.id.llProg);
        progressBar = (ProgressBar) dlgCustomdialog.findViewById(R.id.pbDialog);
        // Tints the indeterminate spinner red by multiplying its drawable with that color.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        btnOk = (Button) dlgCustomdialog.findViewById(R.id.btnOk);
        // The OK button is the only way to close this dialog, since it is not cancelable.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlgCustomdialog.dismiss();
            }
        });
        dlgCustomdialog.show();
    }

    /**
     * Reports through fpsHandler after the sixth template slot is filled. The print argument is
     * not read.
     */
    private void onFingerPrintSaved(FingerPrint print) {
        fpsHandler.obtainMessage(1, "Data Saved Successfully").sendToTarget();
    }

    /**
     * Checks network, account, lookup, password, amount and OTP in that order, then loads the
     * account's stored templates. Verification starts only when the first template is present and
     * not the text "null". Each failed check ends with a toast.
     */
    private void verifyFingerPrint() {
        accountNo = AcctNo.getText().toString();
        String amount = txtAmount.getText().toString();
        String passwordText = password.getText().toString();
        String otp = eTxtOTP.getText().toString();
        enteredPassword = passwordText;
        // Verification needs the server, because the templates are fetched online each time.
        if (!BankMillApplication.isNetworkAvailable()) {
            Toast.makeText(getActivity(), "You are Offline, Please check your connection.", Toast.LENGTH_LONG).show();
            return;
        }
        if (accountNo != null && !accountNo.isEmpty()) {
            if (editFindings.getText().length() == 0) {
                Toast.makeText(getActivity(), "Verify account no by clicking on find button", Toast.LENGTH_LONG)
                        .show();
                return;
            }
            if (!passwordText.equals(loginPassword)) {
                Toast.makeText(getActivity(), "Invalid password.", Toast.LENGTH_LONG).show();
                return;
            }
            if (amount != null && !amount.isEmpty()) {
                if (amount.equalsIgnoreCase(".")) {
                    Toast.makeText(getActivity(), "Please enter the valid amount", Toast.LENGTH_LONG).show();
                    return;
                }
                if (otp.equalsIgnoreCase("") && otpLinear.getVisibility() == View.VISIBLE) {
                    Toast.makeText(getActivity(), "Please Enter OTP.", Toast.LENGTH_LONG).show();
                    return;
                }
                if (!generatedOtp.equalsIgnoreCase(otp) && otpLinear.getVisibility() == View.VISIBLE) {
                    Toast.makeText(getActivity(), "Please Generate and Type Correct OTP.", Toast.LENGTH_LONG).show();
                    return;
                }
                // A null result only happens when the account field is empty, which was already
                // ruled out above, so the null check does not reject anything at this point.
                fingerPrint = fetchFingerPrint();
                if (fingerPrint != null) {
                    if (fingerPrint.getFp11() != null && !fingerPrint.getFp11().equals("")
                            && !fingerPrint.getFp11().equalsIgnoreCase("null")) {
                        // Runs the six-template comparison in the background. The dialog it opens
                        // is built with dialogContext, which the verify button set just before
                        // calling this method.
                        new VerifyTempleAsync().execute(new Void[0]);
                    } else {
                        Toast.makeText(getActivity(), "FingerPrint is not updated.", Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            Toast.makeText(getActivity(), "Please enter the amount", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(getActivity(), "Please enter account no", Toast.LENGTH_LONG).show();
    }

    /**
     * Requests the fingerprint templates stored for the typed account. The six reply fields are
     * copied into slots Fp11 to Fp23, with absent fields becoming "". It returns the object even
     * when the request throws, leaving some slots unset, and returns null only when no account
     * number was typed.
     */
    private FingerPrint fetchFingerPrint() {
        FingerPrint print = new FingerPrint();
        accountNo = AcctNo.getText().toString();
        if (accountNo != null && !accountNo.isEmpty()) {
            JSONObject request = new JSONObject();
            try {
                request.put("deliveryChannelInterface", "MOBILE BANKING");
                request.put("deliveryChannelService", "GET_FINGER_PRINT");
                request.put("creditBankCustomerAccountNo", accountNo);
                request.put("Organization", ConfigurationReader.ORG_NAME);
                String argPassword = "";
                String argMobileNumber = "";
                String customerMobile = "";
                Bundle arguments = getArguments();
                if (arguments != null) {
                    argMobileNumber = arguments.getString("mobileNumber");
                    argPassword = arguments.getString("password");
                    // The customer mobile sent is the login mobile from the arguments, not the
                    // looked-up customerMobileNo.
                    customerMobile = argMobileNumber;
                }
                request.put("LoginPassword", argPassword);
                request.put("LoginId", argMobileNumber);
                request.put("CustomerMobileNo", customerMobile);
                JSONObject response = RequestAPI.sendRequest(request, "CxsGasTransaction");
                if (!response.isNull("errorCode")) {
                    response.getString("errorCode");
                }
                // The error message is only logged, and only when status is "0". A failed fetch
                // still returns the templates received, which may be empty.
                String errorMessage = response.isNull("errorMesage") ? "" : response.getString("errorMesage");
                String status;
                if (response.isNull("status")) {
                    status = "";
                } else {
                    status = response.getString("status");
                }
                if (!response.isNull("bankmillUTR")) {
                    response.getString("bankmillUTR");
                }
                String leftIndex1 = response.isNull("LeftIndexFingerData1") ? ""
                        : response.getString("LeftIndexFingerData1");
                String leftIndex2 = response.isNull("LeftIndexFingerData2") ? ""
                        : response.getString("LeftIndexFingerData2");
                String leftIndex3 = response.isNull("LeftIndexFingerData3") ? ""
                        : response.getString("LeftIndexFingerData3");
                String rightIndex1 = response.isNull("RightIndexFingerData1") ? ""
                        : response.getString("RightIndexFingerData1");
                String rightIndex2 = response.isNull("RightIndexFingerData2") ? ""
                        : response.getString("RightIndexFingerData2");
                String rightIndex3 = response.isNull("RightIndexFingerData3") ? ""
                        : response.getString("RightIndexFingerData3");
                print.setFp11(leftIndex1);
                print.setFp12(leftIndex2);
                print.setFp13(leftIndex3);
                print.setFp21(rightIndex1);
                print.setFp22(rightIndex2);
                print.setFp23(rightIndex3);
                if (status != null && status.trim().equals("0")) {
                    System.out.println("Error Message :" + errorMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return print;
        }
        Toast.makeText(getActivity(), "Please enter account no", Toast.LENGTH_LONG).show();
        return null;
    }

    /**
     * Computes the closing balance the same way as printReceipt, writes it back into details, and
     * assembles the whole receipt as one text block. The text then goes through PrintingTask,
     * which prints the header image and then the text.
     */
    public void printReceiptWithRYTM(ReceiptDetails details) {
        if (ConfigurationReader.AGENT_RECEIPT_PRINTING_REQUIRED != null
                && !ConfigurationReader.AGENT_RECEIPT_PRINTING_REQUIRED.equalsIgnoreCase("NO")) {
            // The printer object belongs to MainAccountActivity, so the connection is made there
            // and this method only checks that it exists.
            if (MainAccountActivity.insPrinter == null) {
                Toast.makeText(getActivity(), "Printer not connected", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(getActivity(), "Printing Receipt with " + selectedPrinterName, Toast.LENGTH_SHORT).show();
            try {
                String opBalance = details.getOpBalance();
                double zero = 0.0;
                double openingBalance;
                if (opBalance != null && !opBalance.trim().equals("") && !opBalance.trim().equalsIgnoreCase("null")) {
                    openingBalance = Double.parseDouble(opBalance);
                } else {
                    openingBalance = 0.0;
                }
                String deposit = details.getDeposit();
                String amountLine;
                if (deposit != null && !deposit.trim().equals("")) {
                    amountLine = "Deposit Amt :" + details.getDeposit() + "\n";
                    details.setBalance(String.valueOf(openingBalance + Double.parseDouble(deposit)));
                } else {
                    amountLine = "Withdrawl Amt :" + details.getWithdrawal() + "\n";
                    details.setBalance(String.valueOf(openingBalance - (details.getWithdrawal() != null
                            && !details.getWithdrawal().trim().equalsIgnoreCase("")
                            ? Double.parseDouble(details.getWithdrawal()) : zero)));
                }
                // The block uses shorter signature lines than printReceipt and ends with six
                // newlines to feed paper.
                PrintingTask("Date :" + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()) + "\nA\\c No."
                        + details.getAccountNo() + "\nOp.Balance :" + details.getOpBalance() + "\n" + amountLine
                        + "\nClo.Balance :" + details.getBalance() + "\nAgent Code:" + details.getAgentCode()
                        + "\nSignature : __________\n______________________\n  " + details.getFooterL1() + " \n"
                        + details.getFooterL2() + "\n\n\n\n\n\n");
            } catch (Exception e) {
                if (e.getMessage().contains("socket closed")) {
                    Toast.makeText(getActivity(), "Printer not connected", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * This printer kind needs no selection step: its name comes from MainAccountActivity.Sbtname,
     * and confirmTransaction runs at once. The prompt to continue without a printer only appears
     * when confirmTransaction itself throws.
     */
    private void connectRytmoneyPrinter() {
        selectedPrinterName = MainAccountActivity.Sbtname;
        try {
            printerConnected = true;
            Toast.makeText(getActivity(), "Connected with " + selectedPrinterName, Toast.LENGTH_SHORT).show();
            confirmTransaction();
        } catch (Exception e) {
            printerConnected = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Printer is not Connected.Do you want to process the transaction?");
            builder.setCancelable(true);
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    printConfirmed = 1;
                    dialog.dismiss();
                    confirmTransaction();
                }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    printConfirmed = 0;
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Starts the printing chain with the header bitmap. BitmapPrint then starts PrintingTextTask
     * with the text.
     */
    public void PrintingTask(String text) {
        new BitmapPrint().execute(new String[]{text});
    }

    /**
     * Shows a non-cancelable alert with one OK button. It is built from dialogContext, so it needs
     * the verify button to have been pressed earlier.
     */
    public void dlgDhowdialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Sends the receipt text to MainAccountActivity's printer. onPostExecute turns the return code
     * into a status message for ptrHandler, which shows it in the progress dialog.
     */
    public class PrintingTextTask extends AsyncTask<String, Integer, Integer> {
        /**
         * The printer's return code, read by onPostExecute. -100 is assigned locally when a
         * NullPointerException occurs, for example when no printer object exists.
         */
        int result = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Clears the printer buffer, adds the text with mode byte 1, and starts printing. A
         * missing printer object makes the result -100.
         */
        @Override
        protected Integer doInBackground(String... texts) {
            try {
                MainAccountActivity.insPrinter.iFlushBuf();
                MainAccountActivity.insPrinter.iPrinterAddData((byte) 1, texts[0]);
                result = MainAccountActivity.insPrinter.iStartPrinting(1);
            } catch (NullPointerException e) {
                result = -100;
                return result;
            }
            return result;
        }

        /**
         * Each known printer code has its own status text. Codes not listed produce no message.
         */
        @Override
        protected void onPostExecute(Integer value) {
            if (result == -100) {
                ptrHandler.obtainMessage(1, "Device not connected").sendToTarget();
            } else if (result == 0) {
                ptrHandler.obtainMessage(1, "Print Success").sendToTarget();
            } else if (result == -3) {
                ptrHandler.obtainMessage(1, "Printer platen is open").sendToTarget();
            } else if (result == -2) {
                ptrHandler.obtainMessage(1, "Printer paper is out").sendToTarget();
            } else if (result == -7) {
                ptrHandler.obtainMessage(1, "Printer improper voltage").sendToTarget();
            } else if (result == -1) {
                ptrHandler.obtainMessage(1, "Printer failed").sendToTarget();
            } else if (result == -10) {
                ptrHandler.obtainMessage(1, "Printer param error").sendToTarget();
            } else if (result == -11) {
                ptrHandler.obtainMessage(1, "No response from Leopard device").sendToTarget();
            } else if (result == -51) {
                ptrHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
            } else if (result == -53) {
                ptrHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
            } else if (result == -50) {
                ptrHandler.obtainMessage(1, "Library not valid").sendToTarget();
            }
            super.onPostExecute(value);
        }
    }

    /**
     * Prints the header bitmap from assets on MainAccountActivity's printer, then starts
     * PrintingTextTask with three leading newlines. Its result goes into the fragment-wide
     * returnCode field, which the fingerprint tasks also write.
     */
    public class BitmapPrint extends AsyncTask<String, Integer, Integer> {
        /**
         * Keeps the receipt text from doInBackground so that onPostExecute can pass it to the text
         * task.
         */
        String printText = "";

        @Override
        protected void onPreExecute() {
            Log.e("bitmapasync", "on pre execute");
            super.onPreExecute();
        }

        /**
         * On an exception the previous returnCode is returned unchanged, so onPostExecute may act
         * on a code left by another task.
         */
        @Override
        protected Integer doInBackground(String... texts) {
            Log.e("bitmapasync", "do in background");
            try {
                printText = texts[0];
                InputStream stream = getActivity().getAssets().open("header.bmp");
                try {
                    returnCode = MainAccountActivity.insPrinter.iBmpPrint(stream);
                } finally {
                    stream.close();
                }
            } catch (Exception e) {
                Log.e("EXP", ".....>" + e);
                return returnCode;
            }
            return returnCode;
        }

        /**
         * Code -100 only reports "Device not connected". Code 0 adds a spacer with mode byte 2
         * before the text. Any other code sends the text as well.
         */
        @Override
        protected void onPostExecute(Integer value) {
            try {
                if (returnCode == -100) {
                    printHandler.obtainMessage(1, "Device not connected").sendToTarget();
                } else if (returnCode == 0) {
                    MainAccountActivity.insPrinter.iPrinterAddData((byte) 2, "\n\n\n+\n");
                    new PrintingTextTask().execute(new String[]{"\n\n\n" + printText});
                } else {
                    new PrintingTextTask().execute(new String[]{"\n\n\n" + printText});
                }
            } catch (Exception e) {
                Log.e("EXP", ".....>" + e);
            }
            super.onPostExecute(value);
        }
    }

    /**
     * Tries each stored finger template in turn until the scanner reports a match.
     */
    public class VerifyTempleAsync extends AsyncTask<Void, Void, Void> {
        /**
         * Opens the blocking progress dialog that fpsHandler writes into, asking the user to place
         * a finger on the scanner.
         */
        @Override
        protected void onPreExecute() {
            dlgShowCustom(dialogContext, "Place your finger on FPS ...");
            super.onPreExecute();
        }

        /**
         * Verifies the live finger against each stored template in the order Fp11, Fp12, Fp13,
         * Fp21, Fp22, Fp23, each decoded from hex. It stops at the first template that returns -5,
         * the code this file treats as a match, and sets verify_success. Only when all six fail
         * does it report a wrong finger and clear the flag. A missing scanner object sets
         * returnCode to -100 and sends no message.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Log.e("Capture", "FPS Finger....>" + capture_success);
            try {
                // Each attempt passes the same FpsConfig arguments as CaptureFingerAsyn uses. The
                // live finger is scanned by the device during the call.
                minutiae = HexString.hexToBuffer(fingerPrint.getFp11());
                Log.i("Verify", "Finger Data:\n" + minutiae);
                returnCode = MainAccountActivity.intFps.iFpsVerifyMinutiae(minutiae, new FpsConfig(0, (byte) 15));
                // -5 is the success code throughout this class: it means a match here and a
                // completed capture in CaptureFingerAsyn.
                if (returnCode == -5) {
                    fpsHandler.obtainMessage(1, "Finger Print verification is success").sendToTarget();
                    verify_success = true;
                } else {
                    minutiae = HexString.hexToBuffer(fingerPrint.getFp12());
                    returnCode = MainAccountActivity.intFps.iFpsVerifyMinutiae(minutiae, new FpsConfig(0, (byte) 15));
                    if (returnCode == -5) {
                        fpsHandler.obtainMessage(1, "Finger Print verification is success").sendToTarget();
                        verify_success = true;
                    } else {
                        minutiae = HexString.hexToBuffer(fingerPrint.getFp13());
                        returnCode = MainAccountActivity.intFps.iFpsVerifyMinutiae(minutiae,
                                new FpsConfig(0, (byte) 15));
                        if (returnCode == -5) {
                            fpsHandler.obtainMessage(1, "Finger Print verification is success").sendToTarget();
                            verify_success = true;
                        } else {
                            minutiae = HexString.hexToBuffer(fingerPrint.getFp21());
                            returnCode = MainAccountActivity.intFps.iFpsVerifyMinutiae(minutiae,
                                    new FpsConfig(0, (byte) 15));
                            if (returnCode == -5) {
                                fpsHandler.obtainMessage(1, "Finger Print verification is success").sendToTarget();
                                verify_success = true;
                            } else {
                                minutiae = HexString.hexToBuffer(fingerPrint.getFp22());
                                returnCode = MainAccountActivity.intFps.iFpsVerifyMinutiae(minutiae,
                                        new FpsConfig(0, (byte) 15));
                                if (returnCode == -5) {
                                    fpsHandler.obtainMessage(1, "Finger Print verification is success")
                                            .sendToTarget();
                                    verify_success = true;
                                } else {
                                    minutiae = HexString.hexToBuffer(fingerPrint.getFp23());
                                    returnCode = MainAccountActivity.intFps.iFpsVerifyMinutiae(minutiae,
                                            new FpsConfig(0, (byte) 15));
                                    if (returnCode == -5) {
                                        fpsHandler.obtainMessage(1, "Finger Print verification is success")
                                                .sendToTarget();
                                        verify_success = true;
                                    } else {
                                        // Reached only after all six templates fail. clearFields
                                        // also resets the flag, so a later verification starts
                                        // from false.
                                        fpsHandler.obtainMessage(1,
                                                "Finger Print verification is failed,\nWrong finger placed")
                                                .sendToTarget();
                                        verify_success = false;
                                    }
                                }
                            }
                        }
                    }
                }
                return null;
            } catch (NullPointerException e) {
                // On a NullPointerException no message is sent, so the dialog keeps its opening
                // prompt until the user presses OK.
                returnCode = -100;
                return null;
            }
        }

        /**
         * Hides the spinner and shows OK so the user can read the result text that fpsHandler
         * wrote, then close the dialog.
         */
        @Override
        protected void onPostExecute(Void result) {
            progressLayout.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
            super.onPostExecute(result);
        }
    }

    /**
     * Captures a finger from MainAccountActivity's scanner and stores the result in the first
     * empty template slot of fingerPrint. onPostExecute turns each return code into a status
     * message for fpsHandler.
     */
    public class CaptureFingerAsyn extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            dlgShowCustom(dialogContext, "Place your finger on FPS ...");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // This buffer is replaced by the array that the capture call returns.
                minutiae = new byte[3500];
                objFpsConfig = new FpsConfig(0, (byte) 15);
                minutiae = MainAccountActivity.intFps.bFpsCaptureMinutiae(objFpsConfig);
                // The return code is read right after the capture, and onPostExecute branches on
                // it. The hex copy of the minutiae is made only when the capture returned data.
                returnCode = MainAccountActivity.intFps.iGetReturnCode();
                if (minutiae != null) {
                    byte[] minutiaeData = MainAccountActivity.intFps.bGetMinutiaeData();
                    capturedMinutiae = HexString.bufferToHex(minutiaeData);
                    Log.i("Capture", "Finger Data:\n" + minutiae);
                }
            } catch (NullPointerException e) {
                returnCode = -100;
                return returnCode;
            }
            return returnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressLayout.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
            if (returnCode == -100) {
                fpsHandler.obtainMessage(1, "Device not connected").sendToTarget();
            } else if (returnCode == -5) {
                // -5 counts as a successful capture: the flag is set, success is reported, and the
                // scanned minutiae fill the first slot that is still null.
                capture_success = true;
                Log.e("Capture", "FPS Finger....>" + capture_success);
                fpsHandler.obtainMessage(1, "Capture finger success").sendToTarget();
                // Fill the first empty template slot with the captured finger
                if (fingerPrint.getFp11() == null) {
                    fingerPrint.setFp11(HexString.bufferToHex(minutiae));
                } else if (fingerPrint.getFp12() == null) {
                    fingerPrint.setFp12(HexString.bufferToHex(minutiae));
                } else if (fingerPrint.getFp13() == null) {
                    fingerPrint.setFp13(HexString.bufferToHex(minutiae));
                } else if (fingerPrint.getFp21() == null) {
                    fingerPrint.setFp21(HexString.bufferToHex(minutiae));
                } else if (fingerPrint.getFp22() == null) {
                    fingerPrint.setFp22(HexString.bufferToHex(minutiae));
                } else if (fingerPrint.getFp23() == null) {
                    fingerPrint.setFp23(HexString.bufferToHex(minutiae));
                    // The saved message is sent only when the sixth slot is filled, which is the
                    // capture that completes the template set.
                    onFingerPrintSaved(fingerPrint);
                }
            } else if (returnCode == -52) {
                fpsHandler.obtainMessage(1, "Peripheral is inactive").sendToTarget();
            } else if (returnCode == -2) {
                capture_success = false;
                fpsHandler.obtainMessage(1, "Capture finger time out").sendToTarget();
            } else if (returnCode == -1) {
                fpsHandler.obtainMessage(1, "Capture finger failed").sendToTarget();
            } else if (returnCode == -3) {
                fpsHandler.obtainMessage(1, "Parameter error").sendToTarget();
            } else if (returnCode == -53) {
                fpsHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
            } else if (returnCode == -50) {
                fpsHandler.obtainMessage(1, "Library not valid").sendToTarget();
            }
            super.onPostExecute(result);
        }
    }
}
