/*
 * Implements an agent screen that finds a customer's account, checks the agent's password and an
 * optional OTP, then captures six fingerprint templates and submits them for registration. Account
 * lookup reads the local database when the network is down, or calls the banking servlet in a
 * background task when it is up, and fills `accountInfoText`. Fingerprint capture needs a
 * non-empty `accountInfoText`, so the find button must succeed first. Each successful capture
 * fills the next empty slot of the shared `fingerPrint` object, and the sixth capture triggers the
 * JSON registration request. The rest of the class handles transactions and receipts: it parses
 * server responses, syncs or stores offline transactions, updates cached balances and limits, and
 * prints receipts on one of two printer paths. Background tasks report back to the UI through
 * handler messages that write into the static `dlgCustomdialog`.
 */
package com.belrofen.bankmill;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A fragment that also receives printer discovery results through `IAemScrybe`
 * (`onDiscoveryComplete`) and duplicate-transaction decisions through
 * `DuplicateCustomDialog.OnTransactionConfirm` (`OnTransConfirmed`, `OnTransCancellation`).
 */
public class AgentFingerPrintCustomerRegistration extends Fragment implements
		IAemScrybe, DuplicateCustomDialog.OnTransactionConfirm {
	private ProgressDialog progressDialog;
	/**
	 * Login values (`mobileNumber`, `password`, `bankName`, `accountArg`, `agentMode`) come from
	 * the fragment arguments; `accountNo`, `customerName`, `productName`, `accountLabel` and
	 * `beneficiaryMobileNo` are filled by the find button and later read by the OTP, capture and
	 * transaction code.
	 */
	String mobileNumber, password, bankName, accountNo, customerName,
			beneficiaryMobileNo, accountArg = "", productName, accountLabel,
			agentMode;
	/**
	 * Agent id of the account last found; transaction requests and receipts read it.
	 */
	int agentId;
	/**
	 * Set to 1 when the user chooses to continue after a failed printer connection, and back to 0
	 * when they decline or when a new Bluetooth connection starts.
	 */
	int printerAction = 0;
	double customerBalance;
	Boolean printerConnected = false;
	EditText oldAccountInput, accountInput, descriptionInput, amountInput,
			passwordInput, otpInput, phoneInput;
	/**
	 * `otpValue` holds what the OTP request returned in `accountsData`; the typed OTP is compared
	 * against it, ignoring case, before capture and before submission. `enteredPassword` is
	 * recorded by the verification steps and reused for online resubmission.
	 */
	String blankText = "", enteredPassword, otpValue = "";
	Button transferButton, genOtpButton;
	AlertDialog.Builder alertBuilder;
	RelativeLayout findButtonLayout;
	AEMScrybeDevice scrybeDevice;
	AEMPrinter printer = null;
	/**
	 * Static because the handlers below look up `tvMessage` in it. It must have been built by
	 * `dlgShowCustom` before a handler message with `what == 1` arrives; otherwise the lookup
	 * throws and the exception is swallowed, so the message is lost.
	 */
	public static Dialog dlgCustomdialog;
	TextView headerText, accountInfoText, withdrawalLimitText,
			depositLimitText, transTypeText, phoneText, providerCodeText;
	ReceiptDetails receiptDetails;
	DatabaseHelper dbHelper;
	ArrayList<String> pairedPrinters;
	ImageView findButton;
	RadioGroup personalInfoGroup;
	Spinner transTypeSpinner, providerSpinner;
	LinearLayout otpLayout;
	/**
	 * "Y" means the lookup uses the old account number and "N" means it uses the new one; the find
	 * button sets it from whichever field is filled.
	 */
	String useOldAccount = "N", oldAccountNo = "";
	/**
	 * Stays 0 when the arguments carry no `pin`, because `Bundle.getInt` defaults to 0.
	 */
	int pin = 0;
	String printerName = "";
	private int dialogWidth = 500;
	/**
	 * Shared result slot for the fingerprint and printer tasks: `doInBackground` writes it and
	 * `onPostExecute` reads it. A task that fails before assigning it sees the value left by the
	 * previous task.
	 */
	private int returnCode;
	String fingerDataHex;
	private static ProgressBar progressBar;
	FpsConfig fpsConfig = new FpsConfig();
	/**
	 * Raw template bytes from the most recent capture or verification step; the capture task
	 * stores the hex form of this array in the next fingerprint slot.
	 */
	private byte minutiaeData[] = new byte[0];
	/**
	 * Becomes true on a successful capture and false on a capture timeout.
	 */
	private boolean fingerCaptured = false;
	Button captureButton, cancelButton;
	FingerPrint fingerPrint = new FingerPrint();
	TextView captureCountText;
	Context dialogContext;
	private Button dialogOkButton;
	private LinearLayout progressLayout;
	private String toastMessage = "";
	
	/**
	 * Reads `toastMessage` when it runs, not when it is posted, so callers set `toastMessage`
	 * first and then post this to the UI thread.
	 */
	private Runnable showToastTask = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG)
					.show();
		}
	};

	/**
	 * Handles fingerprint-task status: `what == 1` puts the text of `msg.obj` into the progress
	 * dialog's message view. Any other code is ignored.
	 */
	@SuppressLint("HandlerLeak") Handler fpsHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					TextView textView = (TextView) dlgCustomdialog
							.findViewById(R.id.tvMessage);
					textView.setText("" + msg.obj);
				} catch (Exception ex) {
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Printer status handler. `what == 1` writes to the progress dialog, `2` opens an OK alert
	 * through `dlgDhowdialog`, and `3` shows a short toast using `dialogContext`, which must
	 * already be set.
	 */
	@SuppressLint("HandlerLeak") public Handler ptrHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					TextView textView = (TextView) dlgCustomdialog
							.findViewById(R.id.tvMessage);
					textView.setText("" + msg.obj);
				} catch (Exception ex) {
				}
				break;
			case 2:
				String message = (String) msg.obj;
				dlgDhowdialog(message);
				break;
			case 3:
				Toast.makeText(dialogContext, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Same as `ptrHandler` for codes 1 and 2 but with no toast case; the header-bitmap print step
	 * uses it.
	 */
	Handler bitmapHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				try {
					TextView textView = (TextView) dlgCustomdialog
							.findViewById(R.id.tvMessage);
					textView.setText("" + msg.obj);
				} catch (Exception ex) {
				}
				break;
			case 2:
				String message = (String) msg.obj;
				dlgDhowdialog(message);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Inflates the layout, sets the host activity's header, binds the views, copies the login
	 * arguments into fields, and wires the OTP, find, transfer, capture and cancel actions. The
	 * views start visible apart from the description field.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootview = inflater.inflate(
				R.layout.agent_finger_print_customer_registration, container,
				false);

		alertBuilder = new AlertDialog.Builder(getActivity());
		// The header view belongs to the host activity's layout, not to this fragment's view, so
		// it is looked up through `getActivity()`.
		headerText = (TextView) getActivity().findViewById(R.id.txtHeader);
		headerText.setText("Finger Print Scan");
		headerText.setTextColor(Color.parseColor("#000000"));
		accountInfoText = (TextView) rootview
				.findViewById(R.id.editFindings);

		pairedPrinters = new ArrayList<String>();
		// The Scrybe device gets this fragment as its callback target, so Bluetooth discovery
		// results arrive in `onDiscoveryComplete`.
		scrybeDevice = new AEMScrybeDevice(this);

		oldAccountInput = (EditText) rootview.findViewById(R.id.editTextOldAccountNo);
		accountInput = (EditText) rootview.findViewById(R.id.editTextAccountNo);
		descriptionInput = (EditText) rootview
				.findViewById(R.id.editTextDescription);
		amountInput = (EditText) rootview.findViewById(R.id.editTextAmount);
		passwordInput = (EditText) rootview
				.findViewById(R.id.editTextPassword);
		otpLayout = (LinearLayout) rootview.findViewById(R.id.otpLinear);
		genOtpButton = (Button) rootview.findViewById(R.id.GenOtp);
		otpInput = (EditText) rootview.findViewById(R.id.OTPNo);

		withdrawalLimitText = (TextView) rootview.findViewById(R.id.txtWithdrawal);
		depositLimitText = (TextView) rootview.findViewById(R.id.txtDeposit);
		personalInfoGroup = (RadioGroup) rootview.findViewById(R.id.rgPersonalInfo);
		findButton = (ImageView) rootview.findViewById(R.id.findButton);
		transferButton = (Button) rootview.findViewById(R.id.TransferButton);
		transTypeText = (TextView) rootview.findViewById(R.id.txtTransType);
		transTypeSpinner = (Spinner) rootview.findViewById(R.id.transType);
		phoneText = (TextView) rootview.findViewById(R.id.txtPhoneNo);
		providerSpinner = (Spinner) rootview
				.findViewById(R.id.providerCode);
		providerCodeText = (TextView) rootview
				.findViewById(R.id.txtWalletProviderCode);
		phoneInput = (EditText) rootview.findViewById(R.id.enterPhoneNum);
		findButtonLayout = (RelativeLayout) rootview
				.findViewById(R.id.findButton_layout);
		registerForContextMenu(transferButton);

		captureButton = (Button) rootview
				.findViewById(R.id.btn_capture_fingerprint);
		cancelButton = (Button) rootview.findViewById(R.id.cancelButton);
		captureCountText = (TextView) rootview.findViewById(R.id.txtCapture);

		// Without arguments these fields stay null. `password` then never equals the typed text,
		// so every password check reports "Invalid password."
		Bundle args = getArguments();
		if (args != null) {
			mobileNumber = args.getString("mobileNumber");
			password = args.getString("password");
			bankName = args.getString("bankName");
			pin = args.getInt("pin");
			accountArg = args.getString("account");
			agentMode = args.getString("strMode");
		}

		dbHelper = DatabaseHelper.getInstance(getActivity());

		accountInfoText.setVisibility(View.VISIBLE);
		oldAccountInput.setVisibility(View.VISIBLE);
		accountInput.setVisibility(View.VISIBLE);
		descriptionInput.setVisibility(View.GONE);
		passwordInput.setVisibility(View.VISIBLE);
		findButtonLayout.setVisibility(View.VISIBLE);

		// The OTP button and field are shown only when the configuration value equals "YES" in any
		// letter case; the OTP checks below use the same flag.
		if (ConfigurationReader.FINGER_PRINT_REGISTRATION_WITH_OPT
				.equalsIgnoreCase("YES")) {
			genOtpButton.setVisibility(View.VISIBLE);
			otpInput.setVisibility(View.VISIBLE);
		} else {
			genOtpButton.setVisibility(View.GONE);
			otpInput.setVisibility(View.GONE);
		}

		// Sends the OTP request on the UI thread and then starts a 30-second lockout. The timer
		// starts even when `requestOtp` returned early because a check failed.
		genOtpButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				requestOtp();
				// 30000 ms total with a tick every 1000 ms. Integer division shows whole seconds,
				// roughly "Time Left:29" down to "Time Left:1", and the button then re-enables as
				// "Resend OTP".
				new CountDownTimer(30000, 1000) {

					public void onTick(long millisUntilFinished) {
						genOtpButton.setEnabled(false);
						genOtpButton.setText("Time Left:"
								+ millisUntilFinished / 1000);
					}

					public void onFinish() {
						genOtpButton.setEnabled(true);
						genOtpButton.setText("Resend OTP");
					}
				}.start();
			}
		});

		findButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// An old account number takes precedence: the new-account field is blanked, so
					// `accountNo` becomes empty when read next. If both fields are empty,
					// `useOldAccount` keeps its previous value. Blanking the field also fires the
					// text watcher, which clears `accountInfoText`.
					oldAccountNo = oldAccountInput.getText().toString();
					if (!oldAccountNo.equalsIgnoreCase("")) {
						accountInput.setText("");
						useOldAccount = "Y";
					}
					accountNo = accountInput.getText().toString();
					if (!accountNo.equalsIgnoreCase("")) {
						useOldAccount = "N";
					}
					// Validation passes when only the old number is given, or when the new number
					// has at least 16 digits; see `validateBothAccount`.
					if (validateBothAccount(accountNo, oldAccountNo)) {
						// Offline lookup works only in "Agent Banking" mode, against the agent's
						// linked customers in the local database; in other modes nothing happens
						// while offline.
						if (!BankMillApplication.isNetworkAvailable()) {
							if (agentMode.equalsIgnoreCase("Agent Banking")) {
								// The offline lookup is keyed by the locally stored agent account
								// number.
								AgentDetails agentDetails = AgentDetails.get(dbHelper);
								LinkedCustomer customerDetails = null;
								if (useOldAccount.equalsIgnoreCase("N")) {
									customerDetails = LinkedCustomer.get(
											agentDetails.getAgentAccountNo(),
											accountNo, dbHelper);
								} else {
									customerDetails = LinkedCustomer.getOldAccountDetails(
											agentDetails.getAgentAccountNo(),
											oldAccountNo, dbHelper);
								}
								if (customerDetails == null) {
									Toast.makeText(getActivity(),"Customer doesn't exist",Toast.LENGTH_LONG).show();
									descriptionInput.setText("");
									return;
								} else {
									if (customerDetails != null) {
										// For an old-account lookup, the stored current account
										// number replaces `accountNo` and the field text, so the
										// equality check below compares the row against itself.
										if (useOldAccount.equalsIgnoreCase("Y")) {
											accountInput.setText(customerDetails.getCustomerAccountNo());
											accountNo = customerDetails.getCustomerAccountNo();
										}
									}
									// For a new-account lookup, this check rejects a stored row
									// whose account number differs from the typed one.
									String accNo = customerDetails.getCustomerAccountNo();
									if (!accNo.equals(accountNo)) {
										Toast.makeText(getActivity(),"Invalid Account", Toast.LENGTH_LONG).show();
										descriptionInput.setText("");
										return;
									}
									accountLabel = "LINKED ACCOUNT";
									customerName = customerDetails.getCustomerName();
									customerBalance = customerDetails.getCustomerCurrentBalance();
									agentId = customerDetails.getAgentId();
									productName = customerDetails.getProductName();
									// Example display: "Name\nLINKED ACCOUNT, 1500.50", with the
									// balance formatted to two decimals.
									accountInfoText.setText(customerName + "\n" + accountLabel + ", " + String.format("%.2f", customerBalance));
								}
							}
						} else {
							// Online lookup. The servlet call runs in `doInBackground`, and the
							// result is parsed on the UI thread in `onPostExecute`. The
							// surrounding try in `onClick` does not cover these callbacks, because
							// they run later.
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
								protected Object doInBackground(Object... params) {
									// The request category is "A" for Agent Banking and "C" for
									// any other mode.
									String category = "C";
									if (agentMode
											.equalsIgnoreCase("Agent Banking")) {
										category = "A";
									}

									String response = "";
									// The flag decides which number is sent, and the flag itself
									// is also sent so the server knows which kind of number it
									// got.
									if (useOldAccount.equalsIgnoreCase("N")) {
										response = getCustomerDetails(
												mobileNumber,
												bankName,
												accountNo,
												password,
												pin,
												useOldAccount,category);
									} else {
										response = getCustomerDetails(
												mobileNumber,
												bankName,
												oldAccountNo,
												password,
												pin,
												useOldAccount,category);
									}
									return response;
								}

								@Override
								protected void onPostExecute(Object result) {
									progressDialog.dismiss();
									progressDialog = null;
									XMLHelper xmlHelper = new XMLHelper();
									Document responseXML = xmlHelper.getDomElement(String.valueOf(result));
									if (responseXML == null) {
										Toast.makeText(getActivity(), "Server is not responding.",
												Toast.LENGTH_LONG).show();
										return;
									}
									// If several RESPONSE elements come back, the loop keeps the
									// values of the last one.
									NodeList nl = responseXML.getElementsByTagName("RESPONSE");

									String message = "";
									String custAActno = "";
									int errorCode = 0;
									for (int i = 0; i < nl.getLength(); i++) {
										Element element = (Element) nl.item(i);
										message = XMLHelper.getValue(element,"RESULT");
										// A non-numeric ERRORCODE makes `parseInt` throw here.
										errorCode = Integer.parseInt(XMLHelper.getValue(element,"ERRORCODE"));
										custAActno = XMLHelper.getValue(element,"ACCOUNT_NO");
									}
									// 0 means found, 100 gets a connection message, and any other
									// code is treated as an invalid account.
									if (errorCode != 0 && errorCode != 100) {
										Toast.makeText(getActivity(),"Invalid Account", Toast.LENGTH_LONG).show();
									} else if (errorCode == 100) {
										Toast.makeText(getActivity(),"Check your connection and try again",Toast.LENGTH_LONG).show();
									} else {
										// RESULT is a comma list: index 0 account label, 1 name, 2
										// balance, 3 product, 4 agent id, 6 beneficiary mobile;
										// index 5 is not read. `split` returns at least one
										// element, so this guard does not ensure the seven fields
										// that the index reads need.
										String parts[] = message.split(",");
										if (parts.length > 0) {
											// The field takes the server's account number, which
											// matters when the lookup used an old number.
											accountInput.setText(custAActno);

											accountLabel = parts[0];
											customerName = parts[1];
											customerBalance = Double.parseDouble(parts[2]);
											productName = parts[3];
											agentId = Integer.parseInt(parts[4]);
											beneficiaryMobileNo = parts[6];

											String tempProdName = productName;
											// Example: an 11-character product name such as
											// "SAVINGSPLUS" becomes "SAVINGSP..", which is the
											// first 8 characters plus "..".
											if (productName.length() >= 10) {
												tempProdName = productName.substring(0,8) + "..";
											}

											// Agent Banking shows name, label and balance; other
											// modes show the name alone.
											if (agentMode.equalsIgnoreCase("Agent Banking")) {
												accountInfoText.setText(customerName
														+ "\n"
														+ accountLabel
														+ ", "
														+ String.format(
																"%.2f",
																customerBalance));
											} else {
												accountInfoText.setText(customerName);
											}

										}
									}
									super.onPostExecute(result);
								}
							}.execute(null, null, null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Receipt printing is off when the setting is null or "NO", and then the inputs are
		// verified directly. Otherwise the configured printer name picks the path: the
		// activity-held printer, or a Bluetooth printer picked from a context menu.
		transferButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
	
				if (ConfigurationReader.AGENT_RECEIPT_PRINTING_REQUIRED == null
						|| ConfigurationReader.AGENT_RECEIPT_PRINTING_REQUIRED
								.equalsIgnoreCase("NO")) {
					verifyInputs();
				} else {
					if (ConfigurationReader.AGENT_RECEIPT_PRINTER_NAME
							.equalsIgnoreCase("RYTMONEY")) {
						connectRytmPrinter();
					} else if (ConfigurationReader.AGENT_RECEIPT_PRINTER_NAME
							.equalsIgnoreCase("BTPRinter")) {
						// Any existing Bluetooth connection is dropped first. `connectPrinter`
						// opens the printer menu only if paired printers exist, and picking one
						// leads to `onContextItemSelected`, which verifies the inputs. With none
						// paired, the click does nothing further.
						printerAction = 0;
						disconnectPrinter(v);
						connectPrinter(v);
					}

				}
				} catch (Throwable e) {
					e.printStackTrace();
					Logger.logError(e);
				}

			}
		});

		// Any change to the account number clears the lookup result. Capture and OTP refuse to run
		// while it is empty, so the user has to press find again.
		accountInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				accountInfoText.setText("");
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// Checks run in this order: account found, lookup shown, OTP (when enabled and visible),
		// then the login password. `dialogContext` is set before the task starts because the
		// task's `onPreExecute` builds its dialog with it.
		captureButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				String passwordStr = passwordInput.getText().toString();
				String otpNewStr = otpInput.getText().toString();
				
				// This is the field set by the last find, not the current text of the input.
				if (accountNo == null || accountNo.isEmpty()) {
					Toast.makeText(getActivity(),
							"Please enter account no", Toast.LENGTH_LONG).show();
					return;
				}
				
				if (accountInfoText.getText().length() == 0){
					Toast.makeText(getActivity(),
							"Verify account no by clicking on find button", Toast.LENGTH_LONG).show();
					return;
				}
				
				
				if (ConfigurationReader.FINGER_PRINT_REGISTRATION_WITH_OPT
						.equalsIgnoreCase("YES")) {
					// An empty OTP while the OTP row is visible is rejected first. A typed value
					// that differs from `otpValue` is rejected next; this includes the case where
					// no OTP was ever requested, when `otpValue` is still "".
					if(otpNewStr.equalsIgnoreCase("") && otpLayout.getVisibility()==View.VISIBLE ){
						Toast.makeText(getActivity(),"Please Enter OTP.", Toast.LENGTH_LONG).show();
						return;
					}else if(!otpValue.equalsIgnoreCase(otpNewStr) && otpLayout.getVisibility()==View.VISIBLE ){
						Toast.makeText(getActivity(),"Please Generate and Type Correct OTP.", Toast.LENGTH_LONG).show();
						return;
					}
				}


				// Compared with `equals`, so case and spaces matter.
				if (!(passwordStr.equals(password))) {
					Toast.makeText(getActivity(), "Invalid password.", Toast.LENGTH_LONG).show();
					return;
				}

				dialogContext = rootview.getContext();
				new CaptureFingerAsyn().execute(0);
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				clearForm();
			}
		});

		return rootview;
	}

	/**
	 * Builds a `%20`-separated ATRANS command for the servlet and performs a GET on the calling
	 * thread. Spaces in the description become "~", so it stays one token: "cash in" is sent as
	 * "cash~in". Only the password is URI-encoded; the other values go in as they are.
	 */
	private String buildTransactionRequest(String mobileNumber,
			String bankName, Integer agentId, String agentAcNo,
			String customerAcNo, String type, String mAmount,
			String transPassword, int pin, String trDesc, String mode,
			String date) {

		String msgdesc = trDesc.replaceAll(" ", "~");
		String portUrl = "XMLMobileBankingServlet?MobileNo=" + mobileNumber
				+ "&Message=BANKMILL%20" + bankName + "%20ATRANS%20" + agentId
				+ "%20" + agentAcNo + "%20" + customerAcNo + "%20" + type
				+ "%20" + mAmount + "%20" + msgdesc + "%20" + Uri.encode(transPassword)
				+ "%20" + pin + "%20" + mode + "%20" + date
				+ "&Operator=Airtel@Delhi";

		String result = WebHelper.doGet(portUrl);
		return result;
	}

	/**
	 * Builds the ALD lookup command: account, literal "D", old-account flag, encoded password, pin
	 * and category. It is a static, blocking GET, so callers run it off the UI thread, as the find
	 * task does.
	 */
	public static String getCustomerDetails(String mobileNumber, String bankName,
			String accountNo, String bankPassword, int pin,
			String useOldAccount, String category) {
		String portUrl = "XMLMobileBankingServlet?MobileNo=" + mobileNumber
				+ "&Message=BANKMILL%20" + bankName + "%20ALD%20" + accountNo
				+ "%20D%20" + useOldAccount + "%20" + Uri.encode(bankPassword) + "%20" + pin + "%20" 
				+ category + "&Operator=Airtel@Delhi";
		String result = WebHelper.doGet(portUrl);
		
		return result;

	}

	/**
	 * Posts `{"accountNO":…, "organizationCode":…}` to the WalletContacts endpoint. It returns the
	 * wallet provider code for "Deposit to Wallet" and the telephone number for any other type. On
	 * any failure both values stay "", so the caller gets "".
	 */
	public String getContactNumbers(String gl, String gpinNum,
			String transactionType) {
		String phNum = "", phProviderCode = "";
		try {
			String GlobalURL;
			JSONObject jonsObj;
			Object GetResponseStr;
			String senderAccNumber = gl;
			String organizationCode = gpinNum;
			// The JSON is assembled by string concatenation and then parsed; a quote inside the
			// account number makes the parse throw, which ends in the catch below.
			String json = "{" + "\"accountNO\":\"" + senderAccNumber + "\"" + ","
					+ "\"organizationCode\":\"" + organizationCode + "\"" + "}";

			GlobalURL = ConfigurationReader.BASE_URL + "WalletContacts";
			System.out.println("GLOBAL_URL:" + GlobalURL);
			JSONObject jsonobj = new JSONObject(json);
			URL url = new URL(GlobalURL);
			HttpURLConnection urlcon = (HttpURLConnection) url
					.openConnection();
			urlcon.setRequestMethod("POST");
			urlcon.setRequestProperty("Content-Type", "application/json");
			urlcon.setUseCaches(false);
			urlcon.setAllowUserInteraction(false);
			urlcon.setDoOutput(true);
			urlcon.setDoInput(true);
			urlcon.setInstanceFollowRedirects(true);

			urlcon.connect();
			// The inner try guarantees the connection is disconnected whether reading succeeds or
			// throws.
			try {
			OutputStreamWriter outputstreamwriter = new OutputStreamWriter(
					urlcon.getOutputStream());
			outputstreamwriter.write(jsonobj.toString());
			outputstreamwriter.close();
			StringBuffer sb = new StringBuffer();
			String tempResponse;
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(urlcon.getInputStream()));
			while ((tempResponse = reader.readLine()) != null) {
				sb.append(tempResponse);
			}
			reader.close();

			GetResponseStr = sb.toString();
			jonsObj = new JSONObject(GetResponseStr.toString());

			// `isNull` is true for a missing key or a JSON null, and both give "".
			phNum = jonsObj.isNull("telephoneNum") ? "" : jonsObj
					.getString("telephoneNum");
			phProviderCode = jonsObj.isNull("walletProviderCode") ? ""
					: jonsObj.getString("walletProviderCode");
			} finally {
				urlcon.disconnect();
			}

		} catch (Exception e) {
			Toast.makeText(getActivity(), "Error in Fetching Contact Details",
					Toast.LENGTH_LONG).show();
		}

		if (transactionType.equalsIgnoreCase("Deposit to Wallet"))
			return phProviderCode;
		else
			return phNum;
	}

	/**
	 * Reads the first RESPONSE element of a transaction reply. Each numeric field defaults to 0.0
	 * when absent or empty. On success it updates cached balances and limits, marks a matching
	 * offline row online, builds and prints a receipt, then clears the form.
	 */
	private void processTransactionResponse(String responseStr, String trDesc,
			String amount, String type) {
		XMLHelper xmlHelper = new XMLHelper();
		Document responseXML = xmlHelper.getDomElement(String
				.valueOf(responseStr));

		if (responseXML == null) {
			Toast.makeText(getActivity(), "Server is not responding.",
					Toast.LENGTH_LONG).show();
			return;
		}

		NodeList nl = responseXML.getElementsByTagName("RESPONSE");
		// With no RESPONSE element, `item(0)` is null.
		Element element = (Element) nl.item(0);
		String message = XMLHelper.getValue(element, "RESULT");
		int errorCode = Integer.parseInt(XMLHelper
				.getValue(element, "ERRORCODE"));
		String offlineWLimit = XMLHelper
				.getValue(element,
						"OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT");
		double offlineWithdrawalLimit = 0.0;
		if (offlineWLimit != null && !offlineWLimit.isEmpty()) {
			offlineWithdrawalLimit = Double
					.parseDouble(XMLHelper
							.getValue(element,
									"OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT"));
		}
		String offlineDLimit = XMLHelper.getValue(element,
				"OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT");
		double offlineDepositLimit = 0.0;
		if (offlineDLimit != null && !offlineDLimit.isEmpty()) {
			offlineDepositLimit = Double
					.parseDouble(XMLHelper
							.getValue(element,
									"OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT"));
		}
		String strwithdrawalLimit = XMLHelper.getValue(element,
				"AGENT_WITHDRAWAL_AMOUNT_LIMIT");
		double withdrawalLimit = 0.0;
		if (strwithdrawalLimit != null && !strwithdrawalLimit.isEmpty()) {
			withdrawalLimit = Double.parseDouble(XMLHelper.getValue(element,
					"AGENT_WITHDRAWAL_AMOUNT_LIMIT"));
		}

		String strwithdrawalLimitUsed = XMLHelper.getValue(element,
				"AGENT_WITHDRAWAL_AMOUNT_LIMIT_USED");
		double withdrawalLimitUsed = 0.0;
		if (strwithdrawalLimitUsed != null && !strwithdrawalLimitUsed.isEmpty()) {
			withdrawalLimitUsed = Double.parseDouble(XMLHelper.getValue(
					element, "AGENT_WITHDRAWAL_AMOUNT_LIMIT_USED"));
		}

		String strDepositLimitUsed = XMLHelper.getValue(element,
				"AGENT_DEPOSIT_AMOUNT_LIMIT_USED");
		double depositLimitUsed = 0.0;
		if (strDepositLimitUsed != null && !strDepositLimitUsed.isEmpty()) {
			depositLimitUsed = Double.parseDouble(XMLHelper.getValue(element,
					"AGENT_DEPOSIT_AMOUNT_LIMIT_USED"));
		}
		String strDepositLimit = XMLHelper.getValue(element,
				"AGENT_DEPOSIT_AMOUNT_LIMIT");
		double depositLimit = 0.0;
		if (strDepositLimit != null && !strDepositLimit.isEmpty()) {
			depositLimit = Double.parseDouble(XMLHelper.getValue(element,
					"AGENT_DEPOSIT_AMOUNT_LIMIT"));
		}
		String strSingleTxnLimit = XMLHelper.getValue(element,
				"SINGLE_TRANSACTION_AMOUNT_LIMIT");
		double singleTxnLimit = 0.0;
		if (strSingleTxnLimit != null && !strSingleTxnLimit.isEmpty()) {
			singleTxnLimit = Double.parseDouble(XMLHelper.getValue(element,
					"SINGLE_TRANSACTION_AMOUNT_LIMIT"));
		}
		String customerBalanceBF = XMLHelper.getValue(element,
				"BENEFICIARY_CUSTOMER_ACC_BALANCE");
		double custOpBalance = 0.0;
		if (customerBalanceBF != null && !customerBalanceBF.isEmpty()) {
			custOpBalance = Double.parseDouble(XMLHelper.getValue(element,
					"BENEFICIARY_CUSTOMER_ACC_BALANCE"));
		}
		String strAgentBalance = XMLHelper.getValue(element,
				"LOGGED_IN_CUSTOMER_BALANCE");
		double agentBalance = 0.0;
		if (strAgentBalance != null && !strAgentBalance.isEmpty()) {
			agentBalance = Double.parseDouble(XMLHelper.getValue(element,
					"LOGGED_IN_CUSTOMER_BALANCE"));
		}

		String delChannelLimitBal = XMLHelper.getValue(element,
				"LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT");

		// Starts from the daily limit and is replaced by the remaining daily amount when that is
		// present. Example: limit 5000 and left 1200 give 1200.
		double dBalance = 0.0;
		if (delChannelLimitBal != null && !delChannelLimitBal.isEmpty()) {
			dBalance = Double.parseDouble(XMLHelper.getValue(element,
					"LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT"));
		}
		String dBalanceLeft = XMLHelper.getValue(element,
				"LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT_LEFT");
		if (dBalanceLeft != null && !dBalanceLeft.isEmpty()) {
			dBalance = Double.parseDouble(XMLHelper.getValue(element,
					"LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT_LEFT"));
		}
		String strLastTxnDT = XMLHelper.getValue(element,
				"LOGGED_IN_CUSTOMER_LAST_TRANS_DATE");

		// 0 is success, 100 shows a connection message only, and any other code shows "Transaction
		// failed - " with the server text.
		if (errorCode == 0 || errorCode == 100) {
			if (errorCode == 100) {
				Toast.makeText(getActivity(),
						"Check your connection and try again",
						Toast.LENGTH_LONG).show();
			} else {

				String agentBalanceStr = String.valueOf(agentBalance);
				String custOpBalanceStr = String.valueOf(custOpBalance);
				// The customer row for `accountNo` gets both new balances. The loop after it then
				// writes the agent balance into every linked row, because each row carries its own
				// copy of the agent's balance.
				if (agentMode.equalsIgnoreCase("Agent Banking")) {
					LinkedCustomer linkedCdtFrom = LinkedCustomer.get(
							BankMillApplication.AgentAccountNo, accountNo,
							dbHelper);
					if (linkedCdtFrom != null) {
						linkedCdtFrom.setAgentCurrentBalance(Double
								.parseDouble(agentBalanceStr));
						linkedCdtFrom.setAgentActualBalance(Double
								.parseDouble(agentBalanceStr));
						linkedCdtFrom.setCustomerCurrentBalance(Double
								.parseDouble(custOpBalanceStr));

						LinkedCustomer.updateLinkedCustomer(linkedCdtFrom,
								dbHelper);
					}

					List<LinkedCustomer> arayList = LinkedCustomer
							.get(dbHelper);
					for (LinkedCustomer entry : arayList) {
						entry.setAgentCurrentBalance(Double
								.parseDouble(agentBalanceStr));
						entry.setAgentActualBalance(Double
								.parseDouble(agentBalanceStr));
						LinkedCustomer.updateLinkedCustomer(entry, dbHelper);
					}
					AgentDetails agent = AgentDetails
							.getAgent(String.valueOf(agentId), dbHelper);
					if (agent != null) {
						agent.setAgentDepositLimit(depositLimit);
						agent.setAgentDepositLimitUsed(depositLimitUsed);
						agent.setAgentWithdrawalLimit(withdrawalLimit);
						agent.setAgentWithdrawalLimitUsed(withdrawalLimitUsed);
						agent.setSingleTransactionLimit(singleTxnLimit);
						agent.setAgentOffLineCollWithdrawalLimit(offlineWithdrawalLimit);
						agent.setAgentOffLineCollDepositLimit(offlineDepositLimit);
						agent.updateAgentDetails(agent, dbHelper);
					}

					// Remaining amounts are limit minus used. Example: 50000 - 12500 is shown as
					// "37500.00".
					final double bankmillRemDepositAmount = depositLimit
							- depositLimitUsed;
					final double bankmillRemWithdrawalAmount = withdrawalLimit
							- withdrawalLimitUsed;

					// `runOnUiThread` only calls `run()` on the wrapped object, so the `Thread` is
					// never started and the labels are updated on the UI thread.
					getActivity().runOnUiThread(
							new Thread(new Runnable() {
								public void run() {
									depositLimitText
											.setText("Deposit Limit :"
													+ ConfigurationReader.CURRENCY
													+ " "
													+ String.format("%.2f",
															bankmillRemDepositAmount));
									withdrawalLimitText
											.setText("Withdrawal Limit :"
													+ ConfigurationReader.CURRENCY
													+ " "
													+ String.format("%.2f",
															bankmillRemWithdrawalAmount));
								}
							}));

				} else {
					// Outside Agent Banking, the customer's default account gets the new balance,
					// last transaction date and remaining daily amount.
					UserAccountDetails.updateAccountBalanceWithDetails(
							BankMillApplication.CustomerDefaultAccount,
							Double.parseDouble(agentBalanceStr),
							strLastTxnDT, dBalance, 0.0, dbHelper);
				}

				// A stored offline row with the same agent account, amount, customer account and
				// type is switched to "online".
				AgentTransactionModel transactionModel = AgentTransactionModel
						.getOfflineTransaction(BankMillApplication.AgentAccountNo,
								amount, accountNo, type, "offline", dbHelper);
				if (transactionModel != null) {
					transactionModel.setTransactionMode("online");
					transactionModel.updateAgentTxnModel(
							transactionModel, dbHelper);
				}
				receiptDetails = new ReceiptDetails();
				receiptDetails.setHeader("header.bmp");
				receiptDetails.setAccountNo(accountNo);
				receiptDetails.setDescription(message);
				// The receipt's opening balance is derived backwards from the server balance. A
				// withdrawal adds the amount and a deposit subtracts it, and the print routine
				// applies the amount again. Example: balance 1000, deposit 200 stores 800, and the
				// printed closing balance is 800 + 200 = 1000.
				double opBalance = 0.0;
				if (customerBalanceBF != null
						&& !customerBalanceBF.trim().equals("")
						&& !customerBalanceBF.trim().equalsIgnoreCase("null")) {
					opBalance = Double.parseDouble(customerBalanceBF);
				}
				double closingBalance = 0.0;
				if (type.equalsIgnoreCase("W")) {
					receiptDetails.setWithdrawal(amount);
					receiptDetails.setDeposit("");
					closingBalance = opBalance + Double.parseDouble(amount);
				} else {
					receiptDetails.setWithdrawal("");
					receiptDetails.setDeposit(amount);
					closingBalance = opBalance - Double.parseDouble(amount);
				}

				receiptDetails.setOpBalance(String.valueOf(closingBalance));
				receiptDetails.setAgentCode(String.valueOf(agentId));
				receiptDetails
						.setFooterL2(ConfigurationReader.RECEIPT_FOOTER);

				if (receiptDetails != null) {
					if (ConfigurationReader.AGENT_RECEIPT_PRINTER_NAME
							.equalsIgnoreCase("RYTMONEY")) {
						printReceiptWithRYTM(receiptDetails);
					} else {
						printReceipt(receiptDetails);
					}

				}
				// Runs in both modes, so the default account also takes the logged-in balance.
				UserAccountDetails.updateAccountBalance(
						BankMillApplication.CustomerDefaultAccount,
						Double.parseDouble(agentBalanceStr), dbHelper);
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
						.show();

				clearForm();
			}
		} else {
			Toast.makeText(getActivity(), "Transaction failed - " + message,
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Accepts a non-empty, all-digit string of at least 16 characters; longer all-digit strings
	 * also pass. `accountNo` must be non-null because the matcher is built before the null check.
	 */
	public boolean validateAccount(String accountNo) {
		String ACCOUNT_STR = "^[0-9]*$";
		Pattern pattern = Pattern.compile(ACCOUNT_STR);
		Matcher matcher = pattern.matcher(accountNo);
		if (accountNo == null || accountNo.equalsIgnoreCase("")) {
			Toast.makeText(getActivity(),
					"Please enter 16 digit account no.", Toast.LENGTH_LONG)
					.show();
			return false;
		} else {
			if (accountNo != null && accountNo.length() < 16) {
				Toast.makeText(getActivity(), "Account no should be 16 digit.",
						Toast.LENGTH_LONG).show();
				return false;
			} else if (!matcher.matches()) {
				Toast.makeText(getActivity(),
						"Account no should be numeric only", Toast.LENGTH_LONG)
						.show();
				return false;
			}

		}
		return true;
	}
	
	/**
	 * Returns true when the new number is empty and the old one is not. When the new number is
	 * present, it must be all digits and at least 16 long; the old number is not checked.
	 * Examples: ("", "123") → true; ("123", "") → false with a 16-digit toast; ("", "") → false.
	 * Both arguments must be non-null.
	 */
	public boolean validateBothAccount(String accountNo, String oldAccountNo) { 
		String ACCOUNT_STR = "^[0-9]*$";
		Pattern pattern = Pattern.compile(ACCOUNT_STR);
		Matcher matcher = pattern.matcher(accountNo);
		boolean isValid = false;
		boolean isOn = true;
		
		if ((accountNo == null && oldAccountNo == null) || (accountNo.length() <= 0 && oldAccountNo.length() <= 0)) {
			Toast.makeText(getActivity(),
					"Please enter 16 digit account no / Old account no.", Toast.LENGTH_LONG)
					.show();
			isOn = false;
		}
		
		if (accountNo == null || accountNo.equalsIgnoreCase("")) {
			isValid = isOn;
		} else {
			if (accountNo != null && accountNo.length() < 16) {
				Toast.makeText(getActivity(), "Account no should be 16 digit.",
						Toast.LENGTH_LONG).show();
				isValid = false;
			} else if (!matcher.matches()) {
				Toast.makeText(getActivity(),
						"Account no should be numeric only", Toast.LENGTH_LONG)
						.show();
				isValid = false;
			} else {
				isValid = true;
			}

		}
		return isValid;
	}
	
	/**
	 * Resets the inputs and the lookup text, and empties all six template slots so the next
	 * capture starts at slot 1. The `accountNo` field is kept, but the cleared lookup text blocks
	 * capture until find is pressed again.
	 */
	private void clearForm() {
		accountInput.setText("");
		oldAccountInput.setText("");
		passwordInput.setText("");
		accountInfoText.setText("");
		beneficiaryMobileNo = "";
		otpInput.setText("");
		captureCountText.setText("");
		fingerPrint.setFp11(null);
		fingerPrint.setFp12(null);
		fingerPrint.setFp13(null);
		fingerPrint.setFp21(null);
		fingerPrint.setFp22(null);
		fingerPrint.setFp23(null);
	}

	/**
	 * Minutes from `syncDate` to now. The current time is formatted and parsed again at second
	 * precision, which drops milliseconds. Example: synced 10:00:00, now 10:45:30, gives 45. It is
	 * negative for a future date and 0 if anything throws.
	 */
	public long stalePeriod(Date syncDate) {

		long diffMinutes = 0;
		try {
			SimpleDateFormat dateInputFormat = new SimpleDateFormat(
					"d MMM yyyy HH:mm:ss");
			String dateStr = dateInputFormat.format(new Date());
			Date date2 = null;
			try {
				date2 = dateInputFormat.parse(dateStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			long diffMS = date2.getTime() - syncDate.getTime();
			diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diffMS);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return diffMinutes;

	}

	/**
	 * Re-sends a stored transaction and returns "code,description". If the reply cannot be parsed
	 * it returns "100,Server is not responding.". Codes 0 and 3 mark the row online and refresh
	 * agent limits and account details; code 2 is returned without changing the row.
	 */
	private String syncOfflineTransaction(AgentTransactionModel offlineModel,
			String flag) {
		String responseStr = CreateRequest.PostWebResponse(mobileNumber,
				password, pin, bankName, offlineModel.getColAgentAccountNo(),
				offlineModel.getColAccountno(), offlineModel.getAgentId(),
				offlineModel.getColAmount(), offlineModel.getColType(),
				offlineModel.getColTransactionDesc(), flag,
				String.valueOf(offlineModel.getColDate()));
		XMLHelper xmlHelper = new XMLHelper();
		Document responseXML = xmlHelper.getDomElement(String
				.valueOf(responseStr));
		if (responseXML == null) {
			return "100,Server is not responding.";
		}
		NodeList nl = responseXML.getElementsByTagName("RESPONSE");
		Element element = (Element) nl.item(0);
		int errorCode = Integer.parseInt(XMLHelper
				.getValue(element, "ERRORCODE"));
		String offlineWLimit = XMLHelper
				.getValue(element,
						"OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT");
		double offlineWithdrawalLimit = 0.0;
		if (offlineWLimit != null && !offlineWLimit.isEmpty()) {
			offlineWithdrawalLimit = Double
					.parseDouble(XMLHelper
							.getValue(element,
									"OFFLINE_AGENT_COLLECTION_WITHDRAWAL_LIMIT"));
		}
		String offlineDLimit = XMLHelper.getValue(element,
				"OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT");
		double offlineDepositLimit = 0.0;
		if (offlineDLimit != null && !offlineDLimit.isEmpty()) {
			offlineDepositLimit = Double
					.parseDouble(XMLHelper
							.getValue(element,
									"OFFLINE_AGENT_COLLECTION_DEPOSIT_LIMIT"));
		}
		String errorDesc = XMLHelper.getValue(element, "RESULT");
		String strwithdrawalLimit = XMLHelper.getValue(element,
				"AGENT_WITHDRAWAL_AMOUNT_LIMIT");
		double withdrawalLimit = 0.0;
		if (strwithdrawalLimit != null && !strwithdrawalLimit.isEmpty()) {
			withdrawalLimit = Double.parseDouble(XMLHelper.getValue(element,
					"AGENT_WITHDRAWAL_AMOUNT_LIMIT"));
		}

		String strwithdrawalLimitUsed = XMLHelper.getValue(element,
				"AGENT_WITHDRAWAL_AMOUNT_LIMIT_USED");
		double withdrawalLimitUsed = 0.0;
		if (strwithdrawalLimitUsed != null && !strwithdrawalLimitUsed.isEmpty()) {
			withdrawalLimitUsed = Double.parseDouble(XMLHelper.getValue(
					element, "AGENT_WITHDRAWAL_AMOUNT_LIMIT_USED"));
		}

		String strDepositLimitUsed = XMLHelper.getValue(element,
				"AGENT_DEPOSIT_AMOUNT_LIMIT_USED");
		double depositLimitUsed = 0.0;
		if (strDepositLimitUsed != null && !strDepositLimitUsed.isEmpty()) {
			depositLimitUsed = Double.parseDouble(XMLHelper.getValue(element,
					"AGENT_DEPOSIT_AMOUNT_LIMIT_USED"));
		}
		String strDepositLimit = XMLHelper.getValue(element,
				"AGENT_DEPOSIT_AMOUNT_LIMIT");
		double depositLimit = 0.0;
		if (strDepositLimit != null && !strDepositLimit.isEmpty()) {
			depositLimit = Double.parseDouble(XMLHelper.getValue(element,
					"AGENT_DEPOSIT_AMOUNT_LIMIT"));
		}
		String strSingleTxnLimit = XMLHelper.getValue(element,
				"SINGLE_TRANSACTION_AMOUNT_LIMIT");
		double singleTxnLimit = 0.0;
		if (strSingleTxnLimit != null && !strSingleTxnLimit.isEmpty()) {
			singleTxnLimit = Double.parseDouble(XMLHelper.getValue(element,
					"SINGLE_TRANSACTION_AMOUNT_LIMIT"));
		}
		String customerBalanceBF = XMLHelper.getValue(element,
				"BENEFICIARY_CUSTOMER_ACC_BALANCE");
		double custOpBalance = 0.0;
		if (customerBalanceBF != null && !customerBalanceBF.isEmpty()) {
			custOpBalance = Double.parseDouble(XMLHelper.getValue(element,
					"BENEFICIARY_CUSTOMER_ACC_BALANCE"));
		}
		String strAgentBalance = XMLHelper.getValue(element,
				"LOGGED_IN_CUSTOMER_BALANCE");
		double agentBalance = 0.0;
		if (strAgentBalance != null && !strAgentBalance.isEmpty()) {
			agentBalance = Double.parseDouble(XMLHelper.getValue(element,
					"LOGGED_IN_CUSTOMER_BALANCE"));
		}

		String delChannelLimitBal = XMLHelper.getValue(element,
				"LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT");

		double dBalance = 0.0;
		if (delChannelLimitBal != null && !delChannelLimitBal.isEmpty()) {
			dBalance = Double.parseDouble(XMLHelper.getValue(element,
					"LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT"));
		}
		String dBalanceLeft = XMLHelper.getValue(element,
				"LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT_LEFT");
		// Unlike `processTransactionResponse`, the daily limit and the amount left are kept apart
		// here and stored separately.
		double dBalanceLeftAmount = 0.0;
		if (dBalanceLeft != null && !dBalanceLeft.isEmpty()) {
			dBalanceLeftAmount = Double.parseDouble(XMLHelper.getValue(element,
					"LOGGED_IN_CUSTOMER_DAILY_TRANS_LIMIT_LEFT"));
		}
		String strLastTxnDT = XMLHelper.getValue(element,
				"LOGGED_IN_CUSTOMER_LAST_TRANS_DATE");
		String result = "";
		// Codes 0 and 3 both count as synced.
		if (errorCode == 0 || errorCode == 3) {

			offlineModel.setTransactionMode("online");
			// update record online
			offlineModel.updateAgentTxnModel(offlineModel, dbHelper);

			AgentDetails agent = AgentDetails.getAgent(
					String.valueOf(offlineModel.getAgentId()), dbHelper);
			if (agent != null) {
				agent.setAgentDepositLimit(depositLimit);
				agent.setAgentDepositLimitUsed(depositLimitUsed);
				agent.setAgentWithdrawalLimit(withdrawalLimit);
				agent.setAgentWithdrawalLimitUsed(withdrawalLimitUsed);
				agent.setSingleTransactionLimit(singleTxnLimit);
				agent.setAgentOffLineCollWithdrawalLimit(offlineWithdrawalLimit);
				agent.setAgentOffLineCollDepositLimit(offlineDepositLimit);
				agent.updateAgentDetails(agent, dbHelper);
			}
			// `UserAccountDetails.get` must find a row for the agent account, because the result
			// is used without a null check.
			UserAccountDetails detail = UserAccountDetails.get(
					offlineModel.getColAgentAccountNo(), dbHelper);

			detail.setDelChannelLimitBal(dBalance);
			detail.setDelChannelLimitBalanceLeft(dBalanceLeftAmount);
			detail.setDelChannelLastTxnDate(strLastTxnDT);
			detail.setColAmount(agentBalance);
			detail.updateUserAccountDetails(detail, dbHelper);
			result = errorCode + "," + errorDesc;
		} else if (errorCode != 0 && errorCode != 3) {
			if (errorCode == 2) {
				if (errorCode != 0 && errorCode != 100) {
					result = errorCode + "," + errorDesc;
				}
			} else {
				// delete invalid record insufficient balance if offline
				if (BankMillApplication.isNetworkAvailable()
						&& offlineModel.getColType().equalsIgnoreCase("W")
						&& offlineModel.getTransactionMode().equalsIgnoreCase(
								"offline")) {
					if (errorDesc.toLowerCase().contains("insufficient")) {
						AgentTransactionModel.deleteRecord(offlineModel,
								dbHelper);
					}
				}
				result = errorCode + "," + errorDesc;
			}
		}

		return result;
	}

	/**
	 * Stores a transaction locally, applies it to the cached balances and limits, and shows the
	 * new remaining limits. A receipt is printed only when `agentId > 0`; the customer-mode caller
	 * passes 0, so no receipt is made there.
	 */
	private void saveOfflineTransaction(long currentTime, String message,
			String amount, String type, String agentAcNo,
			String customerAcNo, int agentId, String transMode) {

		double customerCurrentBalance = 0.0;
		AgentTransactionModel transactionToOffline = new AgentTransactionModel();
		transactionToOffline.setColDate(currentTime);
		transactionToOffline.setColTransactionDesc(message);
		transactionToOffline.setColAmount(amount);
		transactionToOffline.setColType(type);
		transactionToOffline.setColAgentaccountNo(agentAcNo);
		transactionToOffline.setColAccountno(customerAcNo);
		transactionToOffline.setAgentId(agentId);
		transactionToOffline.setTransactionMode(transMode);
		transactionToOffline.insertAgentTxnModel(transactionToOffline,
				dbHelper);

		// Matched ignoring case, so this is the same mode as "Agent Banking" elsewhere.
		if (agentMode.equalsIgnoreCase("Agent banking")) {
			LinkedCustomer.update(agentAcNo, customerAcNo,
					Double.parseDouble(amount), type, dbHelper);
			LinkedCustomer linkedCdtFrom = LinkedCustomer.get(agentAcNo,
					customerAcNo, dbHelper);
			// Read after `LinkedCustomer.update`, so this is the balance with the amount already
			// applied.
			customerCurrentBalance = linkedCdtFrom.getCustomerCurrentBalance();
			AgentDetails agent = AgentDetails.getAgent(
					String.valueOf(agentId), dbHelper);
			double withdrawalLimit = agent.getAgentWithdrawalLimit();
			double depositLimit = agent.getAgentDepositLimit();
			double withdrawalUsedLimit = agent.getAgentWithdrawalLimitUsed();
			double depositUsedLimit = agent.getAgentDepositLimitUsed();
			// Withdrawals add to the withdrawal limit used and other types add to the deposit
			// limit used. Example: deposit limit 5000, used 1000, deposit 250 gives used 1250 and
			// shows "3750.00".
			if (type.equalsIgnoreCase("W")) {
				withdrawalUsedLimit += Double.parseDouble(amount);
				agent.setAgentWithdrawalLimitUsed(withdrawalUsedLimit);
			} else {
				depositUsedLimit += Double.parseDouble(amount);
				agent.setAgentDepositLimitUsed(depositUsedLimit);
			}

			agent.updateAgentDetails(agent, dbHelper);
			depositLimitText.setText("Deposit Limit :"
					+ ConfigurationReader.CURRENCY + " "
					+ String.format("%.2f", depositLimit - depositUsedLimit));
			withdrawalLimitText.setText("Withdrawal Limit :"
					+ ConfigurationReader.CURRENCY + " "
					+ String.format("%.2f", withdrawalLimit - withdrawalUsedLimit));
		} else {
			UserAccountDetails userAccountDetails = UserAccountDetails.get(
					agentAcNo, dbHelper);
			double customerBalance = userAccountDetails
					.getDelChannelLimitBalanceLeft();
			// Customer mode takes the amount off the remaining daily limit, for example 2000 - 300
			// = 1700.
			customerBalance -= Double.parseDouble(amount);
			userAccountDetails.setDelChannelLimitBalanceLeft(customerBalance);
			userAccountDetails.updateUserAccountDetails(userAccountDetails,
					dbHelper);

		}

		SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
		Date date = new Date();
		String transDT = formatter.format(date);

		// The stored row keeps the caller's message; this rebuilt text is used only as the receipt
		// description.
		if (type.equalsIgnoreCase("W")) {
			message = "Debited " + amount + " From " + agentAcNo + " "
					+ customerName + " On " + transDT;
		} else {
			message = "Credited " + amount + " From " + agentAcNo + " "
					+ customerName + " On " + transDT;
		}

		if (agentId > 0) {
			receiptDetails = new ReceiptDetails();
			receiptDetails.setHeader("header.bmp");
			receiptDetails.setAccountNo(customerAcNo);
			receiptDetails.setDescription(message);
			// Same reverse derivation as in `processTransactionResponse`, so the printed closing
			// balance equals `customerCurrentBalance`.
			double closingBalance = 0.0;
			if (type.equalsIgnoreCase("W")) {
				receiptDetails.setWithdrawal(amount);
				receiptDetails.setDeposit("");
				closingBalance = customerCurrentBalance
						+ Double.parseDouble(amount);
			} else {
				receiptDetails.setDeposit(amount);
				receiptDetails.setWithdrawal("");
				closingBalance = customerCurrentBalance
						- Double.parseDouble(amount);
			}

			receiptDetails.setOpBalance(String.valueOf(closingBalance));
			receiptDetails.setAgentCode(String.valueOf(agentId));
			receiptDetails
					.setFooterL2(ConfigurationReader.RECEIPT_FOOTER);

			if (receiptDetails != null) {
				if (ConfigurationReader.AGENT_RECEIPT_PRINTER_NAME
						.equalsIgnoreCase("RYTMONEY")) {
					printReceiptWithRYTM(receiptDetails);
				} else {
					printReceipt(receiptDetails);
				}

			}
		}

		Toast.makeText(getActivity(), "Transaction saved locally.",
				Toast.LENGTH_LONG).show();

	}

	/**
	 * Each selected entry is a comma list whose first field is a status and whose second is a row
	 * id. "Offline" entries are re-sent when offline transactions are allowed ("1"), "Online"
	 * entries are re-sent through the servlet, and "OfflineS" entries are only counted. The loop
	 * stops at the first failed sync and shows its message.
	 */
	@Override
	public void OnTransConfirmed(List selectedIds) {

		if (selectedIds != null) {
			if (selectedIds.size() > 0) {

				System.out.println("iFlag  is inside agent transfer activity"+ selectedIds.toString());
				// Counts synced and "OfflineS" entries. Example: two good syncs and one OfflineS
				// entry give "3 Transaction updated successfully".
				int c = 0;
				for (int i = 0; i < selectedIds.size(); i++) {
					String confirmedList = selectedIds.get(i).toString();
					String transData[] = confirmedList.split(",");
					String transactionStatus = transData[0].toString().trim();

					AgentTransactionModel rowData = AgentTransactionModel
							.getRowById(
									Long.valueOf(transData[1].toString()
											.trim()), dbHelper);

					if (transactionStatus.equalsIgnoreCase("Offline")
							&& BankMillApplication.MOBILE_APP_OFF_LINE_TXN_ALLOWED != null
							&& BankMillApplication.MOBILE_APP_OFF_LINE_TXN_ALLOWED
									.trim().equals("1")) {

						// The "1" flag is passed through to `CreateRequest.PostWebResponse` with
						// the row's own accounts, amount, type, description and date.
						String transResult = syncOfflineTransaction(rowData,
								"1");
						String[] responseData = transResult.split(",");
						String message = responseData[1].toString().trim();
						if (Integer.parseInt(responseData[0].toString().trim()) != 0) {
							toastMessage = message;
							// Posted with `runOnUiThread`, so the toast is shown on the UI thread
							// whatever thread calls this method.
							getActivity().runOnUiThread(showToastTask);
							break;
						}

						c++;

					} else if (transactionStatus.equalsIgnoreCase("Online")) {

						// Uses the fragment's current `accountNo` and `agentId` and the password
						// saved by the last verification, together with the row's type, amount,
						// description and date.
						String responseStr = buildTransactionRequest(
								mobileNumber, bankName, agentId,
								BankMillApplication.AgentAccountNo,
								accountNo, rowData.getColType(),
								rowData.getColAmount(),
								enteredPassword,
								pin,
								rowData.getColTransactionDesc(), "1",
								String.valueOf(rowData.getColDate()));

						processTransactionResponse(responseStr,
								rowData.getColTransactionDesc(),
								rowData.getColAmount(), rowData.getColType());

					} else if (transactionStatus.equalsIgnoreCase("Offline")
							&& BankMillApplication.MOBILE_APP_OFF_LINE_TXN_ALLOWED != null
							&& BankMillApplication.MOBILE_APP_OFF_LINE_TXN_ALLOWED
									.trim().equals("1")) {

						String accountNo = transData[1].toString().trim();
						String amount = transData[2].toString().trim();
						String transactionType = transData[3].toString()
								.trim();
						long colDate = Long.valueOf(transData[4].toString()
								.trim());
						String message = transData[5].toString().trim();

						if (agentMode.equalsIgnoreCase("Agent Banking")) {
							AgentDetails agentDetails = AgentDetails.getAgent(
									String.valueOf(agentId), dbHelper);

							String agentAccountNo = agentDetails
									.getAgentAccountNo();
							saveOfflineTransaction(colDate, message, amount,
									transactionType, agentAccountNo,
									accountNo, agentId, "offline");
						} else {
							saveOfflineTransaction(colDate, message, amount,
									transactionType,
									BankMillApplication.CustomerDefaultAccount,
									accountNo, 0, "offline");
						}
						clearForm();
					} else if (transactionStatus.equalsIgnoreCase("OfflineS")) {
						c++;
						clearForm();
					}
				}

				if (c != 0) {
					toastMessage = c + " Transaction updated successfully";
					getActivity().runOnUiThread(showToastTask);
				}

			}
		}
	}

	/**
	 * Deletes the stored offline row matching the agent account, amount, customer account and
	 * type, if there is one.
	 */
	public void deleteOffLineRecord(
			String accountNo,
			String amount,
			String type) {

		AgentTransactionModel offlineModel = AgentTransactionModel
				.getOfflineTransaction(BankMillApplication.AgentAccountNo,
						amount, accountNo, type, "offline",
						dbHelper);
		if (offlineModel != null) {

			AgentTransactionModel.deleteRecord(offlineModel, dbHelper);

		}
	}

	/**
	 * Deletes the stored row named by each entry's second field; every status, including
	 * "OfflineS", leads to the same delete call. The form is cleared once after a non-empty list.
	 */
	@Override
	public void OnTransCancellation(List selectedIds) {
		if (selectedIds != null) {
			if (selectedIds.size() > 0) {
				for (int i = 0; i < selectedIds.size(); i++) {

					String confirmedList = selectedIds.get(i).toString();
					String transData[] = confirmedList.split(",");
					String transactionStatus = transData[0].toString().trim();

					if (!transactionStatus.equalsIgnoreCase("OfflineS")) {
						AgentTransactionModel rowDataS = AgentTransactionModel
								.getRowById(
										Long.valueOf(transData[1].toString()
												.toString()), dbHelper);
						// delete record
						AgentTransactionModel.deleteSingle(rowDataS.getAgentId(),
								rowDataS.getColAmount(), rowDataS.getColAccountno(),
								rowDataS.getColType(), "offline",
								String.valueOf(rowDataS.getColDate()),
								rowDataS.getId(), dbHelper);
					}
					if (transactionStatus.equalsIgnoreCase("OfflineS")) {
						AgentTransactionModel rowDataS = AgentTransactionModel
								.getRowById(
										Long.valueOf(transData[1].toString()
												.toString()), dbHelper);
						// delete record
						AgentTransactionModel.deleteSingle(rowDataS.getAgentId(),
								rowDataS.getColAmount(), rowDataS.getColAccountno(),
								rowDataS.getColType(), "offline",
								String.valueOf(rowDataS.getColDate()),
								rowDataS.getId(), dbHelper);

					}
				}

				clearForm();
			}
		}

	}

	/**
	 * Runs on the UI thread from the OTP button. It repeats the capture checks, also needs a
	 * registered beneficiary mobile number other than "" or "0", sends a GenerateOTP request and
	 * keeps the returned `accountsData` as the expected OTP. Any exception is printed and
	 * `otpValue` keeps its previous value.
	 */
	private void requestOtp() {

		try {
			String senderPass = passwordInput.getText().toString();
			
			if (accountNo == null || accountNo.isEmpty()) {
				Toast.makeText(getActivity(), "Please enter account no",
						Toast.LENGTH_LONG).show();
				return;
			}
			
			if (accountInfoText.getText().length() == 0) {
				Toast.makeText(getActivity(),
						"Verify account no by clicking on find button",
						Toast.LENGTH_LONG).show();
				return;
			}

			if (!senderPass.equals(password)) {
				Toast.makeText(getActivity(), "Invalid password.",
						Toast.LENGTH_LONG).show();
				return;
			}
			
			if (beneficiaryMobileNo == null ||  beneficiaryMobileNo.equalsIgnoreCase("") || beneficiaryMobileNo.equalsIgnoreCase("0")) {
				Toast.makeText(getActivity(), "Beneficiary Mobile No. is not Registered for OTP.", Toast.LENGTH_LONG).show();
				return;
			}

			JSONObject json = new JSONObject();
			json.put("deliveryChannelInterface", "INTERNET BANKING");
			json.put("debitBankCustomerAccountNo", accountNo);

			// The condition tests a non-empty literal, so "GenerateOTP" is the service sent.
			if ("GenerateOTP" != null
					&& !"GenerateOTP".trim().equals("")
					&& !"GenerateOTP".trim()
							.equalsIgnoreCase("null")) {
				json.put("deliveryChannelService",
						"GenerateOTP");
			} else {
				json.put("deliveryChannelService",
						"getBankCreatedBeneficiaryDetails");
			}

			String intentMobileNo = "";
			String intentPassword = "";
			// Login id and password are read again from the arguments instead of the fields;
			// without arguments both are sent as "".
			Bundle args = getArguments();
			if (args != null) {
				intentMobileNo = args.getString("mobileNumber");
				intentPassword = args.getString("password");
			}

			json.put("LoginPassword", intentPassword);
			json.put("LoginId", intentMobileNo);

			json.put("CustomerMobileNo", beneficiaryMobileNo);

			JSONObject jsonobj = RequestAPI.sendRequest(
					json, "CxsGasTransaction");

			String errcode = "";
			String errmsg = "";
			String status = "";

			if (!jsonobj.isNull("errorCode")) {
				errcode = jsonobj.getString("errorCode");
			}
			if (!jsonobj.isNull("errorMesage")) {
				errmsg = jsonobj.getString("errorMesage");
			}
			if (!jsonobj.isNull("status")) {
				status = jsonobj.getString("status");
			}

			// The expected OTP is taken from `accountsData`, or "" when that key is missing or
			// null.
			otpValue = (!jsonobj.isNull("accountsData") ? jsonobj
					.getString("accountsData") : "");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the paired-printer list used by the context menu. It returns 1 after opening the
	 * menu, or 0 when nothing is paired.
	 */
	public int connectPrinter(View v) {
		pairedPrinters = scrybeDevice.getPairedPrinters();

		if (pairedPrinters.size() > 0) {
			getActivity().openContextMenu(v);
			return 1;
		}
		return 0;
	}

	public void disconnectPrinter(View v) {
		if (scrybeDevice != null) {
			try {
				scrybeDevice.disConnectPrinter();
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
			}
		}
	}

	/**
	 * Prints on the Bluetooth printer: a scaled header image, date, account, opening balance,
	 * deposit or withdrawal, closing balance, agent code with signature lines, footers, and six
	 * carriage returns. Nothing prints when receipts are disabled or no printer is connected. An
	 * IOException gets a toast only if its message contains "socket closed".
	 */
	public void printReceipt(ReceiptDetails details) {
		if (ConfigurationReader.AGENT_RECEIPT_PRINTING_REQUIRED != null
				&& !ConfigurationReader.AGENT_RECEIPT_PRINTING_REQUIRED
						.equalsIgnoreCase("NO")) {
			if (printer == null) {
				Toast.makeText(getActivity(), "Printer not connected",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(),
						"Printing Receipt with " + printerName, Toast.LENGTH_SHORT)
						.show();

				Bitmap bmp;
				try {
					AssetManager asset = getActivity().getAssets();
					InputStream stream = asset.open(details.getHeader());
					bmp = BitmapFactory.decodeStream(stream);
					stream.close();
					// Scaled to 350 × 30 without keeping the aspect ratio.
					bmp = Bitmap.createScaledBitmap(bmp, 350, 30, false);
					printer.setFontType((byte) 3);
					printer.printBitImage(bmp, getActivity(), (byte) 99);
					printer.print("\n");
					printer.setFontType((byte) 6);
					String date = new SimpleDateFormat(
							"dd-MM-yyyy HH:mm").format(new Date());
					date = "Date :" + date + "\n";
					printer.print(date);
					String acNo = "A\\c No." + details.getAccountNo() + "\n";
					printer.print(acNo);

					String opBalanceVal = details.getOpBalance();
					double op = 0.0;
					if (opBalanceVal != null && !opBalanceVal.trim().equals("")
							&& !opBalanceVal.trim().equalsIgnoreCase("null")) {

						op = Double.parseDouble(opBalanceVal);
					}
					String opBalance = "Op.Balance :"
							+ details.getOpBalance() + "\n";
					printer.print(opBalance);
					double clBal;
					String printStr;
					// A non-empty deposit decides the branch and adds to the opening balance;
					// otherwise the withdrawal, or 0 if empty, is subtracted. Example: opening
					// 800, deposit 200, closing 1000, which is also stored back into `details`.
					String depositAmount = details.getDeposit();
					if (depositAmount != null
							&& !depositAmount.trim().equals("")) {
						printStr = "Deposit Amt :" + details.getDeposit()
								+ "\n";
						clBal = op + Double.parseDouble(depositAmount);
						details.setBalance(String.valueOf(clBal));
					} else {

						printStr = "Withdrawl Amt :" + details.getWithdrawal()
								+ "\n";
						String withdrawalAmount = details.getWithdrawal();
						double withdrawalAmt = 0.0;
						if (withdrawalAmount != null
								&& !withdrawalAmount.trim().equalsIgnoreCase(
										"")) {
							withdrawalAmt = Double.parseDouble(withdrawalAmount);
						}
						clBal = op - withdrawalAmt;
						details.setBalance(String.valueOf(clBal));
					}

					printer.print(printStr);
					String closingBalance = "Clo.Balance :"
							+ details.getBalance() + "\n";
					printer.print(closingBalance);
					String agentCode = "Agent Code:" + details.getAgentCode()
							+ "\n" + "Signature : ___________________"
							+ "\n_______________________________" + "\n";

					printer.setFontType((byte) 6);
					printer.print(agentCode);

					printer.setFontType((byte) 3);
					printer.print("  " + details.getFooterL1() + " " + "\n");
					printer.print(details.getFooterL2() + "\n");
					printer.setCarriageReturn();
					printer.setCarriageReturn();
					printer.setCarriageReturn();
					printer.setCarriageReturn();
					printer.setCarriageReturn();
					printer.setCarriageReturn();
				} catch (IOException ioEx) {
					if (ioEx.getMessage().contains("socket closed")) {
						Toast.makeText(getActivity(), "Printer not connected",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Lists each paired printer under the clicked view's id. The selection is identified by its
	 * title, not its id.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Select Printer to connect");
		for (int i = 0; i < pairedPrinters.size(); i++) {
			menu.add(0, v.getId(), 0, pairedPrinters.get(i));
		}
	}

	/**
	 * Connects to the printer whose name is the menu title. Success stores the printer and
	 * verifies the inputs. Failure asks whether to continue without printing, where YES verifies
	 * anyway, and also shows a toast chosen by the IOException message.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);

		printerName = item.getTitle().toString();
		try {
			scrybeDevice.connectToPrinter(printerName);
			printer = scrybeDevice.getAemPrinter();
			printerConnected = true;
			Toast.makeText(getActivity(), "Connected with " + printerName,
					Toast.LENGTH_SHORT).show();
			verifyInputs();
		} catch (IOException ioEx) {

			printerConnected = false;

			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setMessage(
					"Printer is not Connected.Do you want to process the transaction?")
					.setCancelable(true)
					.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									printerAction = 1;
									dialog.dismiss();
									verifyInputs();
								}

							});

			builder.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							printerAction = 0;
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

			if (ioEx.getMessage().contains("Service discovery failed")) {
				Toast.makeText(
						getActivity(),
						"Not Connected\n"
								+ printerName
								+ " is unreachable or off otherwise it is connected with other device",
						Toast.LENGTH_SHORT).show();
			} else if (ioEx.getMessage().contains("Device or resource busy")) {
				Toast.makeText(getActivity(), "the device is already connected",
						Toast.LENGTH_SHORT).show();
			}
		}
		return true;
	}

	/**
	 * Replaces the printer list with the discovered devices and tries to pair each one, logging
	 * every pairing result.
	 */
	@Override
	public void onDiscoveryComplete(ArrayList<String> BTDevices) {
		pairedPrinters = BTDevices;
		for (int i = 0; i < BTDevices.size(); i++) {
			String deviceURL = BTDevices.get(i);
			String resultCode = scrybeDevice.pairPrinter(deviceURL);
			Log.e("STATUS", resultCode);
		}
	}

	/**
	 * Reloads `accountNo` from the field, records `enteredPassword`, then applies the OTP and
	 * password checks; when all pass it clears the form.
	 */
	private void verifyInputs() {

		accountNo = accountInput.getText().toString();
		String passwordStr = passwordInput.getText().toString();
		String otpNewStr = otpInput.getText().toString();

		enteredPassword = passwordStr;

		if (ConfigurationReader.FINGER_PRINT_REGISTRATION_WITH_OPT
				.equalsIgnoreCase("YES")) {
			if (otpNewStr.equalsIgnoreCase("")
					&& otpLayout.getVisibility() == View.VISIBLE) {
				Toast.makeText(getActivity(), "Please Enter OTP.",
						Toast.LENGTH_LONG).show();
				return;
			} else if (!otpValue.equalsIgnoreCase(otpNewStr)
					&& otpLayout.getVisibility() == View.VISIBLE) {
				Toast.makeText(getActivity(),
						"Please Generate and Type Correct OTP.",
						Toast.LENGTH_LONG).show();
				return;
			}
		}

		if (!(passwordStr.equals(password))) {
			Toast.makeText(getActivity(), "Invalid password.",
					Toast.LENGTH_LONG).show();
			return;
		}
		
		clearForm();
	}

	/**
	 * Builds the static progress dialog used by the fingerprint tasks: no title bar, transparent
	 * background, a red-tinted spinner and an OK button that dismisses it. Tasks hide
	 * `progressLayout` and show the OK button when they finish.
	 */
	protected void dlgShowCustom(Context context, String msg) {
		dlgCustomdialog = new Dialog(context);
		dlgCustomdialog.setTitle("BankMill");
		dlgCustomdialog.setCancelable(false);
		dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlgCustomdialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dlgCustomdialog.setContentView(R.layout.progressdialog);
		TextView title = (TextView) dlgCustomdialog.findViewById(R.id.tvTitle);
		title.setWidth(dialogWidth);
		TextView tvMessage = (TextView) dlgCustomdialog
				.findViewById(R.id.tvMessage);
		tvMessage.setText(msg);
		progressLayout = (LinearLayout) dlgCustomdialog
				.findViewById(R.id.llProg);
		progressBar = (ProgressBar) dlgCustomdialog.findViewById(R.id.pbDialog);
		progressBar.getIndeterminateDrawable().setColorFilter(
				Color.RED, PorterDuff.Mode.MULTIPLY);
		dialogOkButton = (Button) dlgCustomdialog.findViewById(R.id.btnOk);
		dialogOkButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlgCustomdialog.dismiss();
				
			}
		});

		dlgCustomdialog.show();
	}

	private void submitFingerPrint(FingerPrint fingerPrint) {

		sendFingerPrintRegistration(fingerPrint);
	}

	/**
	 * Called on the UI thread after the sixth capture. It repeats the OTP and password checks,
	 * then sends the account number, organisation, login details and all six hex templates as
	 * ADD_FINGER_PRINT. Any exception is printed and no alert appears.
	 */
	private void sendFingerPrintRegistration(FingerPrint fingerPrint) {
		accountNo = accountInput.getText().toString();
		String passwordStr = passwordInput.getText().toString();
		String otpNewStr = otpInput.getText().toString();

		enteredPassword = passwordStr;

		if (ConfigurationReader.FINGER_PRINT_REGISTRATION_WITH_OPT
				.equalsIgnoreCase("YES")) {
			if (otpNewStr.equalsIgnoreCase("")
					&& otpLayout.getVisibility() == View.VISIBLE) {
				Toast.makeText(getActivity(), "Please Enter OTP.",
						Toast.LENGTH_LONG).show();
				return;
			} else if (!otpValue.equalsIgnoreCase(otpNewStr)
					&& otpLayout.getVisibility() == View.VISIBLE) {
				Toast.makeText(getActivity(),
						"Please Generate and Type Correct OTP.",
						Toast.LENGTH_LONG).show();
				return;
			}
		}

		if (!(passwordStr.equals(password))) {
			Toast.makeText(getActivity(), "Invalid password.",
					Toast.LENGTH_LONG).show();
			return;
		}

		JSONObject json = new JSONObject();
		try {

			json.put("deliveryChannelInterface", "MOBILE BANKING");
			json.put("deliveryChannelService", "ADD_FINGER_PRINT");
			json.put("creditBankCustomerAccountNo", accountNo);

			json.put("Organization", ConfigurationReader.ORG_NAME);

			// Slots 11–13 are sent as the three left-index samples and 21–23 as the three
			// right-index samples, in capture order.
			json.put("LeftIndexFinger1", fingerPrint.getFp11());
			json.put("LeftIndexFinger2", fingerPrint.getFp12());
			json.put("LeftIndexFinger3", fingerPrint.getFp13());

			json.put("RightIndexFinger1", fingerPrint.getFp21());
			json.put("RightIndexFinger2", fingerPrint.getFp22());
			json.put("RightIndexFinger3", fingerPrint.getFp23());

			String intentMobileNo = "";
			String intentPassword = "";
			String mobileNumber = "";
			Bundle args = getArguments();
			if (args != null) {
				intentMobileNo = args.getString("mobileNumber");
				intentPassword = args.getString("password");
				mobileNumber = intentMobileNo;
			}
			json.put("LoginPassword", intentPassword);
			json.put("LoginId", intentMobileNo);
			// The customer mobile field receives the login mobile number from the arguments, not
			// the beneficiary number.
			json.put("CustomerMobileNo", mobileNumber);

			JSONObject jsonobj = RequestAPI.sendRequest(
					json, "CxsGasTransaction");

			String errcode = "";
			String errmsg = "";
			String status = "";
			String utrno = "";

			if (!jsonobj.isNull("errorCode")) {
				errcode = jsonobj.getString("errorCode");
			}
			if (!jsonobj.isNull("errorMesage")) {
				errmsg = jsonobj.getString("errorMesage");
			}
			if (!jsonobj.isNull("status")) {
				status = jsonobj.getString("status");
			}

			if (!jsonobj.isNull("bankmillUTR")) {
				utrno = jsonobj.getString("bankmillUTR");
			}

			// Only a status of "0" keeps the server's error text; any other status, including a
			// missing one, is reported as a successful scan and clears the form.
			if (status != null && status.trim().equals("0")) {
				System.out.println("Error Message :" + errmsg);

			} else {
				errmsg = "Finger Print Scan Successfully.";
				clearForm();
			}

			// `alertBuilder` is shared across calls, so each call replaces the message and OK
			// action it set before.
			alertBuilder.setMessage(errmsg).setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							clearForm();
						}
					});
			AlertDialog alert = alertBuilder.create();
			alert.setTitle("Finger Print Scan Status");
			alert.show();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same receipt layout as `printReceipt`, built as one string for the activity-held printer and
	 * handed to `PrintingTask`. Example: opening 800 and withdrawal 200 print a closing balance of
	 * 600.
	 */
	public void printReceiptWithRYTM(ReceiptDetails details) {
		if (ConfigurationReader.AGENT_RECEIPT_PRINTING_REQUIRED != null
				&& !ConfigurationReader.AGENT_RECEIPT_PRINTING_REQUIRED
						.equalsIgnoreCase("NO")) {
			if (MainAccountActivity.insPrinter == null) {
				Toast.makeText(getActivity(), "Printer not connected",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(),
						"Printing Receipt with " + printerName, Toast.LENGTH_SHORT)
						.show();

				try {

					String date = new SimpleDateFormat(
							"dd-MM-yyyy HH:mm").format(new Date());
					date = "Date :" + date + "\n";
					String acNo = "A\\c No." + details.getAccountNo() + "\n";

					String opBalanceVal = details.getOpBalance();
					double op = 0.0;
					if (opBalanceVal != null && !opBalanceVal.trim().equals("")
							&& !opBalanceVal.trim().equalsIgnoreCase("null")) {
						op = Double.parseDouble(opBalanceVal);
					}
					String opBalance = "Op.Balance :" + details.getOpBalance() + "\n";
					
					double clBal ;
					String printStr;
					String depositAmount = details.getDeposit();
					if (depositAmount != null && !depositAmount.trim().equals("")) {
						printStr = "Deposit Amt :" + details.getDeposit() + "\n";
						clBal = op + Double.parseDouble(depositAmount);
						details.setBalance(String.valueOf(clBal));
					} else {

						printStr = "Withdrawl Amt :" + details.getWithdrawal()
								+ "\n";
						String withdrawalAmount = details.getWithdrawal();
						double withdrawalAmt = 0.0;
						if (withdrawalAmount != null && !withdrawalAmount.trim().equalsIgnoreCase("")) {
							withdrawalAmt = Double.parseDouble(withdrawalAmount);
						}
						clBal = op - withdrawalAmt;
						details.setBalance(String.valueOf(clBal));
					}
					String closingBalance = "\n" + "Clo.Balance :" + details.getBalance()
							+ "\n";
					String agentCode = "Agent Code:" + details.getAgentCode()
							+ "\n" + "Signature : __________"
							+ "\n______________________" + "\n";

					PrintingTask(date + acNo + opBalance + printStr
							+ closingBalance + agentCode + "  "
									+ details.getFooterL1() + " " + "\n"
									+ details.getFooterL2() + "\n" + "\n" + "\n" + "\n" + "\n" + "\n");

				} catch (Exception ioEx) {
					if (ioEx.getMessage().contains("socket closed")) {
						Toast.makeText(getActivity(), "Printer not connected",Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Takes the printer name held by `MainAccountActivity`, marks the printer connected and
	 * verifies the inputs. The fallback prompt runs only if the toast or `verifyInputs` throws.
	 */
	private void connectRytmPrinter() {

		printerName = MainAccountActivity.Sbtname;
		try {
			printerConnected = true;
			Toast.makeText(getActivity(), "Connected with " + printerName,
					Toast.LENGTH_SHORT).show();
			verifyInputs();
		} catch (Exception ioEx) {

			printerConnected = false;

			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setMessage(
					"Printer is not Connected.Do you want to process the transaction?")
					.setCancelable(true)
					.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							printerAction = 1;
							dialog.dismiss();
							verifyInputs();
						}

					});

			builder.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							printerAction = 0;
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

		}

	}

	/**
	 * Starts the two-step print: `BitmapPrint` sends the header image, and its `onPostExecute`
	 * queues `PrintingTextTask` with the text.
	 */
	public void PrintingTask(String temp) {

		new BitmapPrint().execute(temp);

	}

	/**
	 * Prints the "header.bmp" asset in the background and keeps the text in `name1`. On `-100` it
	 * reports "Device not connected" and stops; on 0 it adds extra data and prints the text; on
	 * any other code it still prints the text.
	 */
	public class BitmapPrint extends AsyncTask<String, Integer, Integer> {
		String name1 = "";

		protected void onPreExecute() {
			Log.e("bitmapasync", "on pre execute");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			Log.e("bitmapasync", "do in background");
			try {

				name1 = params[0];
				AssetManager asset = getActivity().getAssets();
				InputStream stream = asset.open("header.bmp");
				try {
					// The stream is closed in the finally block even if the bitmap print throws.
					returnCode = MainAccountActivity.insPrinter.iBmpPrint(stream);
				} finally {
					stream.close();
				}

			} catch (Exception e) {
				Log.e("EXP", ".....>" + e);
			}

			return returnCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (returnCode == -100) {
					bitmapHandler.obtainMessage(1, "Device not connected")
							.sendToTarget();
				} else if (returnCode == 0) {

					MainAccountActivity.insPrinter.iPrinterAddData((byte) 0x02,"\n\n\n+" + "\n");
					new PrintingTextTask().execute(("\n\n\n"+ name1));



				} else {
					new PrintingTextTask().execute(("\n\n\n"+ name1));

				}
			} catch (Exception e) {
				Log.e("EXP", ".....>" + e);
			}
			super.onPostExecute(result);
		}


	}

	/**
	 * Flushes the printer buffer, adds the text, starts printing and maps the result to a status
	 * message in the progress dialog. A `NullPointerException`, for example when no printer object
	 * is held, becomes -100. Codes not listed here produce no message.
	 */
	public class PrintingTextTask extends
	AsyncTask<String, Integer, Integer> {

		int printResult = 0;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... if_Text) {
			try {
				MainAccountActivity.insPrinter.iFlushBuf();
				MainAccountActivity.insPrinter
				.iPrinterAddData((byte) 0x01, if_Text[0]);
				printResult = MainAccountActivity.insPrinter
						.iStartPrinting(1);
			} catch (NullPointerException e) {
				// Device not connected or removed
				printResult = -100;
			}
			return printResult;
		}

		@Override
		protected void onPostExecute(Integer result) {

			if (printResult == -100)
				ptrHandler
				.obtainMessage(1, "Device not connected")
				.sendToTarget();
			else if (printResult == 0)
				ptrHandler.obtainMessage(1,
						"Print Success").sendToTarget();
			else if (printResult == -3)
				ptrHandler.obtainMessage(1,
						"Printer platen is open").sendToTarget();

			else if (printResult == -2)
				ptrHandler.obtainMessage(1,
						"Printer paper is out").sendToTarget();
			else if (printResult == -7)
				ptrHandler.obtainMessage(1,
						"Printer improper voltage").sendToTarget();
			else if (printResult == -1)
				ptrHandler.obtainMessage(1,
						"Printer failed").sendToTarget();
			else if (printResult == -10)
				ptrHandler.obtainMessage(1,
						"Printer param error").sendToTarget();
			else if (printResult == -11)
				ptrHandler.obtainMessage(1,
						"No response from Leopard device")
				.sendToTarget();
			else if (printResult == -51)
				ptrHandler.obtainMessage(1,
						"Library is in demo version").sendToTarget();
			else if (printResult == -53)
				ptrHandler
				.obtainMessage(
						1,
						"Connected  device is not license authenticated.")
						.sendToTarget();
			else if (printResult == -50)
				ptrHandler.obtainMessage(1, "Library not valid")
				.sendToTarget();
			super.onPostExecute(result);

		}

	}
	
	/**
	 * Needs `dialogContext`, which is set when the capture button is pressed, to build the alert.
	 */
	public void dlgDhowdialog(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setMessage(message).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Checks the live finger against the stored templates in slot order 11, 12, 13, 21, 22, 23. It
	 * stops at the first one that returns -5, which is reported as a success, and reports failure
	 * after all six. Any null slot raises `NullPointerException`, which sets `returnCode` to -100
	 * and ends the task.
	 */
	public class VerifyTempleAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			dlgShowCustom(dialogContext, "Place your finger on FPS ...");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.e("Capture", "FPS Finger....>" + fingerCaptured);
			try {

				// Converting through `BigInteger` does not always give back the original bytes.
				// Hex "0001" becomes the single byte 0x01, and hex "AB" gains a leading 0x00 sign
				// byte.
				BigInteger bi = new BigInteger(fingerPrint.getFp11(), 16);
				minutiaeData = bi.toByteArray();
				Log.i("Verify", "Finger Data:\n" + minutiaeData);
				returnCode = MainAccountActivity.intFps.iFpsVerifyMinutiae(minutiaeData, new FpsConfig(0,(byte)15));

				if (returnCode == -5) {

					fpsHandler
							.obtainMessage(1,
									"Captured template verification is success")
							.sendToTarget();
				} else {
					bi = new BigInteger(fingerPrint.getFp12(), 16);
					minutiaeData = bi.toByteArray();
					returnCode = MainAccountActivity.intFps.iFpsVerifyMinutiae(minutiaeData, new FpsConfig(0,(byte)15));

					if (returnCode == -5) {

						fpsHandler
								.obtainMessage(
										1,
										"Captured template verification is success")
								.sendToTarget();
					} else {
						bi = new BigInteger(fingerPrint.getFp13(), 16);
						minutiaeData = bi.toByteArray();
						returnCode = MainAccountActivity.intFps.iFpsVerifyMinutiae(minutiaeData, new FpsConfig(0,(byte)15));

						if (returnCode == -5) {

							fpsHandler
									.obtainMessage(
											1,
											"Captured template verification is success")
									.sendToTarget();
						} else {
							bi = new BigInteger(fingerPrint.getFp21(), 16);
							minutiaeData = bi.toByteArray();
							returnCode = MainAccountActivity.intFps.iFpsVerifyMinutiae(minutiaeData, new FpsConfig(0,(byte)15));

							if (returnCode == -5) {

								fpsHandler
										.obtainMessage(
												1,
												"Captured template verification is success")
										.sendToTarget();
							} else {

								bi = new BigInteger(fingerPrint.getFp22(), 16);
								minutiaeData = bi.toByteArray();
								returnCode = MainAccountActivity.intFps.iFpsVerifyMinutiae(minutiaeData, new FpsConfig(0,(byte)15));

								if (returnCode == -5) {

									fpsHandler
											.obtainMessage(
													1,
													"Captured template verification is success")
											.sendToTarget();
								} else {
									bi = new BigInteger(fingerPrint.getFp23(),
											16);
									minutiaeData = bi.toByteArray();
									returnCode = MainAccountActivity.intFps.iFpsVerifyMinutiae(minutiaeData, new FpsConfig(0,(byte)15));

									if (returnCode == -5) {

										fpsHandler
												.obtainMessage(
														1,
														"Captured template verification is success")
												.sendToTarget();
									} else {
										fpsHandler
												.obtainMessage(
														1,
														"Captured template verification is failed,\nWrong finger placed")
												.sendToTarget();
									}

								}
							}

						}
					}

				}

			} catch (NullPointerException e) {
				returnCode = -100;
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			progressLayout.setVisibility(View.GONE);
			dialogOkButton.setVisibility(View.VISIBLE);
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Captures one template in the background. On `onPostExecute` with -5 it stores the hex
	 * template in the next empty slot and updates the counter; the sixth success submits all six.
	 * Other codes only set a status message.
	 */
	public class CaptureFingerAsyn extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			dlgShowCustom(dialogContext, "Place your finger on FPS ...");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... integers) {
			try {
				minutiaeData = new byte[3500];
				// Uses the same configuration values as the verification task.
				fpsConfig = new FpsConfig(0,(byte)15);
				minutiaeData = MainAccountActivity.intFps
						.bFpsCaptureMinutiae(fpsConfig);
				returnCode = MainAccountActivity.intFps.iGetReturnCode();
				if (minutiaeData != null) {
					byte[] minutiaeData2 = MainAccountActivity.intFps.bGetMinutiaeData();
					// `fingerDataHex` comes from the library's stored minutiae, while the slots
					// below use the array returned by the capture call.
					fingerDataHex = HexString.bufferToHex(minutiaeData2);
					Log.i("Capture", "Finger Data:\n" + minutiaeData);
				}
			} catch (NullPointerException e) {
				returnCode = -100;
			}

			return returnCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressLayout.setVisibility(View.GONE);
			dialogOkButton.setVisibility(View.VISIBLE);

			// -100 comes from the caught `NullPointerException`; the remaining codes are mapped to
			// messages as the capture library reports them.
			if (returnCode == -100) {
				fpsHandler.obtainMessage(1, "Device not connected")
						.sendToTarget();
			} else if (returnCode == -5) {
				fingerCaptured = true;
				Log.e("Capture", "FPS Finger....>" + fingerCaptured);
				fpsHandler.obtainMessage(1, "Capture finger success")
						.sendToTarget();

				// fill the next empty template slot; submit once all six are captured
				if (fingerPrint.getFp11() == null) {
					fingerPrint.setFp11(HexString.bufferToHex(minutiaeData));
					captureCountText.setText("1");
				} else if (fingerPrint.getFp12() == null) {
					fingerPrint.setFp12(HexString.bufferToHex(minutiaeData));
					captureCountText.setText("2");
				} else if (fingerPrint.getFp13() == null) {
					fingerPrint.setFp13(HexString.bufferToHex(minutiaeData));
					captureCountText.setText("3");
				} else if (fingerPrint.getFp21() == null) {
					fingerPrint.setFp21(HexString.bufferToHex(minutiaeData));
					captureCountText.setText("4");
				} else if (fingerPrint.getFp22() == null) {
					fingerPrint.setFp22(HexString.bufferToHex(minutiaeData));
					captureCountText.setText("5");
				} else if (fingerPrint.getFp23() == null) {
					fingerPrint.setFp23(HexString.bufferToHex(minutiaeData));
					captureCountText.setText("6");
					submitFingerPrint(fingerPrint);
				} else {
					captureCountText.setText("6");
					submitFingerPrint(fingerPrint);
				}

			} else if (returnCode == -52) {
				fpsHandler.obtainMessage(1, "Peripheral is inactive")
						.sendToTarget();
			} else if (returnCode == -2) {
				fingerCaptured = false;
				fpsHandler.obtainMessage(1, "Capture finger time out")
						.sendToTarget();
			} else if (returnCode == -1) {
				fpsHandler.obtainMessage(1, "Capture finger failed")
						.sendToTarget();
			} else if (returnCode == -3) {
				fpsHandler.obtainMessage(1, "Parameter error").sendToTarget();
			} else if (returnCode == -53) {
				fpsHandler
						.obtainMessage(1,
								"Connected  device is not license authenticated.")
						.sendToTarget();
			} else if (returnCode == -50) {
				fpsHandler.obtainMessage(1, "Library not valid").sendToTarget();
			}

			super.onPostExecute(result);
		}
	}

}
