/*
 * Runs the login screen. Once runtime permissions are held, it copies a bundled config.json to
 * external storage, loads it into ConfigurationReader's static fields, and builds the header, logo
 * and contact text from those values. A login tap validates the mobile number and password. With
 * no active network it checks them against locally stored login and account records; otherwise it
 * sends an AUTH request on an AsyncTask and parses the XML reply. A successful login copies flags
 * into BankMillApplication's static fields, stores the login and account list, and opens
 * MainAccountActivity with the details as extras.
 */
package com.belrofen.bankmill;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrofen.bankmill.application.BankMillApplication;
import com.belrofen.bankmill.dbhandler.DatabaseHelper;
import com.belrofen.bankmill.helper.ConfigurationReader;
import com.belrofen.bankmill.helper.CreateRequest;
import com.belrofen.bankmill.helper.Logger;
import com.belrofen.bankmill.helper.PermissionUtils;
import com.belrofen.bankmill.helper.WebHelper;
import com.belrofen.bankmill.helper.XMLHelper;
import com.belrofen.bankmill.model.LoginModel;
import com.belrofen.bankmill.model.UserAccountDetails;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainActivity extends Activity {

	private EditText mobileNumberField;
	private EditText passwordField;
	private Button loginButton;
	/**
	 * Created in onPreExecute and dismissed and cleared in onPostExecute; the offline branch also
	 * creates one, then dismisses it once the local lookups succeed.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set in onCreate from the static getInstance, so it stays null when permissions are missing
	 * and the setup block is skipped.
	 */
	DatabaseHelper databaseHelper;
	TextView messageView, forgotPasswordView, headerText, mailView;
	ImageView logoView;
	
	@SuppressWarnings({ "deprecation", "static-access" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.activity_main);
			// Requests permissions only on Android M and above; the result arrives in
			// onRequestPermissionsResult, which recreates the activity once they are granted.
			requestAppPermissions();
		}catch(Exception ex) {
			Logger.logError(ex);
			ex.printStackTrace();
		}
		
		// Without the permissions the whole setup below is skipped, so the layout shows with no
		// listeners until a grant triggers recreate and this check passes on the next onCreate.
		if(PermissionUtils.checkPermissions(MainActivity.this,BankMillApplication.ACCESS_PERMISSIONS)) {
		 
		// Must run before the header is built, because the header text reads the
		// ConfigurationReader values that loadConfiguration fills.
		setupConfig();
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			// permitAll lifts StrictMode's main-thread disk and network checks for this thread,
			// where both click handlers and onPostExecute run their lookups.
			StrictMode.setThreadPolicy(policy);
		}
		
		mobileNumberField = (EditText) findViewById(R.id.editMobile);
		// getInstance is static, reached here through the still-null field, which is why the
		// static-access warning is suppressed.
		databaseHelper = databaseHelper.getInstance(this);
		passwordField = (EditText) findViewById(R.id.editPassword);
		loginButton = (Button) findViewById(R.id.btnLogin);
		headerText =(TextView)findViewById(R.id.txtHeader);
		 logoView=(ImageView)findViewById(R.id.logo);
		mailView=(TextView)findViewById(R.id.txtMailVal);
		String productName="";
		String passbookType="";
		// Worked example: BANKMILL_PRODUCT_NAME "YES", PASSBOOK_NAME_REQUIRED "YES", APP_MOD
		// "Customer" and BANK_LONG_NAME "X Bank" give "BankMill X Bank ePassbook"; with APP_MOD
		// "Agent" the suffix is " Agent Banking".
		if(ConfigurationReader.BANKMILL_PRODUCT_NAME.equalsIgnoreCase("YES"))
		productName="BankMill ";
		if(ConfigurationReader.PASSBOOK_NAME_REQUIRED.equalsIgnoreCase("YES") && ConfigurationReader.APP_MOD.equalsIgnoreCase("Customer"))
			passbookType=" ePassbook";
		else if (ConfigurationReader.PASSBOOK_NAME_REQUIRED.equalsIgnoreCase("YES") && ConfigurationReader.APP_MOD.equalsIgnoreCase("Agent"))
			passbookType=" Agent Banking";
		// The Agent and Customer branches set the same text; any other mode gets no suffix, since
		// passbookType stays empty for it.
		if (ConfigurationReader.APP_MOD.equalsIgnoreCase("Agent"))
			headerText.setText(productName + ConfigurationReader.BANK_LONG_NAME+ passbookType);
		else if (ConfigurationReader.APP_MOD.equalsIgnoreCase("Customer"))
			headerText.setText(productName + ConfigurationReader.BANK_LONG_NAME+ passbookType);
		else
			headerText.setText(productName +ConfigurationReader.BANK_LONG_NAME);
		headerText.setTextColor(Color.parseColor("#000000"));
		forgotPasswordView = (TextView) findViewById(R.id.txtForgotPassword);
		messageView = (TextView) findViewById(R.id.txtMessage);
		if (!ConfigurationReader.CONTACT_MAIL.equalsIgnoreCase("")) {
			// 0 is View.VISIBLE; the mail line is shown only when ContactMail in the config is
			// non-empty.
			mailView.setVisibility(0);
			mailView.setText(ConfigurationReader.CONTACT_MAIL);
		}
		
	
		try{
			
			// A missing or unreadable logo asset is logged and leaves the ImageView empty, without
			// stopping the screen from loading.
			InputStream logoStream = getAssets().open("logo.jpg");
			Drawable logo= Drawable.createFromStream(logoStream, null);
			logoStream.close();
			logoView.setImageDrawable(logo);
		}catch(Exception e)
		{
			e.printStackTrace();
			Logger.logError(e);
		}
		
		forgotPasswordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					messageView.setText("Please contact your nearest branch.");
				} catch (Exception ex) {
					Log.e("tag", ex.getMessage());
					Logger.logError(ex);
				}
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String mobileNumber = mobileNumberField.getText()
						.toString();
				final String password = passwordField.getText().toString();
				messageView.setText("");

				// Only when both fields are empty does the generic toast show; if just one is
				// empty, the validators below show a field-specific toast.
				if (mobileNumber.equalsIgnoreCase("")
						&& password.equalsIgnoreCase("")) {
					Toast.makeText(MainActivity.this, "Please enter mobile number/password",
							Toast.LENGTH_LONG).show();
				} else if(!validateMobileNumber(mobileNumber)){
					return;
				} else if(!validatePassword(password)){
					return; 
				} else {
					// Offline path: login is checked against records saved by an earlier online
					// login, so a number that has never logged in online cannot log in here.
					if (!isNetworkAvailable()) {
						progressDialog = new ProgressDialog(MainActivity.this);
						progressDialog.setMessage("Signing in...");

						// Get last login credentials from database
						LoginModel user = LoginModel.validateUser(mobileNumber,databaseHelper);
						// validateUser matches on the mobile number alone; a null result means no
						// stored login exists for it.
						if (user == null) {
							Toast.makeText(MainActivity.this, "Check your connection and try again",
									Toast.LENGTH_LONG).show();
							return;
						}
						// A stored version that differs from the configured VersionNo blocks
						// offline login, the same rule the online path applies to the server's
						// VERSION_NO.
						if(!user.getColVersionNo().equalsIgnoreCase(ConfigurationReader.VSERSION_NO)){
							Toast.makeText(MainActivity.this, "Please note that a new version is now available." +
									"Please download the latest version before continue. ",
									Toast.LENGTH_LONG).show();
							return;
						}else{
							if(user != null){
							// These statics are read elsewhere in the app, so they are set before
							// any screen change.
							BankMillApplication.LAST_LOGIN_DATE_TIME = user.getLastLoginDatetime();
							BankMillApplication.MOBILE_APP_OFF_LINE_TXN_ALLOWED = user.getOffLineTxnAllowed();
							BankMillApplication.MOBILE_APP_SEND_SMS_FROM_AGENT_MOBILE_DIRECTLY = user.getSendSMSFromAgentMobileDirectly();
							
							}
						}
							
						LoginModel data = LoginModel.getUserDetail(
								mobileNumber, password,databaseHelper);

						
						ArrayList<UserAccountDetails> userAccountDetails = UserAccountDetails.getAll(
								mobileNumber, databaseHelper);

						// A null from either the password lookup or the account lookup is reported
						// as a password problem.
						if (data == null || userAccountDetails == null) {
							Toast.makeText(MainActivity.this, "Please check your password.",
									Toast.LENGTH_LONG).show();
							return;
						}
						progressDialog.dismiss();
						progressDialog = null;

						// Directly move to next activity
						Intent registeredAccountIntent = new Intent(
								MainActivity.this, MainAccountActivity.class);
						registeredAccountIntent.putExtra("bankName",
								data.getColBankName());
						registeredAccountIntent.putExtra("pin",
								data.getColPin());
						registeredAccountIntent.putExtra("mobileNumber",
								mobileNumber);
						registeredAccountIntent.putExtra("password",
								password);
						registeredAccountIntent.putExtra("CustomerTxnAllowed",
								data.getCustomerTransferTxnAllowed());
						String accountDetails[] = new String[userAccountDetails
								.size()];
						for (int i = 0; i < userAccountDetails.size(); i++) {
							// Each entry is "accountNo|name", e.g. "1001|Savings"; the online path
							// instead passes the server's arrData in this slot.
							accountDetails[i] = userAccountDetails.get(i)
									.getColAccountNo()
									+ "|"
									+ userAccountDetails.get(i).getName();
						}
						registeredAccountIntent.putExtra("accountDetails",
								accountDetails);
						startActivity(registeredAccountIntent);
						finish();
					} else {
						// Online path: onPreExecute and onPostExecute run on the main thread, and
						// only the HTTP call in doInBackground runs off it.
						new AsyncTask() {
							@Override
							protected void onPreExecute() {
								progressDialog = new ProgressDialog(MainActivity.this);
								progressDialog
										.setMessage("Signing in...");
								// Non-cancelable so the user cannot tap login again while a
								// request is in flight.
								progressDialog.setCancelable(false);
								progressDialog.show();
								super.onPreExecute();
							}

							@Override
							protected Object doInBackground(Object[] params) {
								return sendAuthRequest(mobileNumber, password);
							}

							@Override
							protected void onPostExecute(Object result) {
								progressDialog.dismiss();
								progressDialog = null;
								String bank = "";
								String pin = "";
								String status = "";
								String password_to_show="";
								String lastLoginVersionNo = "";
								// Stays 0 if the reply holds no RESPONSE element, which sends
								// control into the success branch below.
								int errorcode = 0;
								String customerTxnAllowed="NO";
								String lastLoginDateTime ="";
								String offLineTxnAllowed= "0";
								String sendSMSFromAgentMobileDirectly ="0";
								
								
								XMLHelper helper= new XMLHelper();
								org.w3c.dom.Document doc = helper.getDomElement(String.valueOf(result));
								NodeList nl = doc.getElementsByTagName("RESPONSE");
								if(nl != null){
								// Each RESPONSE element overwrites the same variables and static
								// fields, so the last one in the reply wins.
								for (int i = 0; i < nl.getLength(); i++) {
									Element e = (Element) nl.item(i);	 
									status = helper.getValue(e,"RESULT");
									// Integer.parseInt throws NumberFormatException if ERRORCODE
									// is missing or not numeric.
									errorcode = Integer.parseInt(helper.getValue(e,"ERRORCODE"));
									lastLoginVersionNo = helper.getValue(e,"VERSION_NO");
									customerTxnAllowed = helper.getValue(e,"CUSTOMER_TRANSFER_TXN_ALLOWED");
									String SessionID = helper.getValue(e,"SESSION_ID");
									password_to_show=helper.getValue(e,"SYSTEM_GENERATED_PASSWORD");
									lastLoginDateTime = helper.getValue(e,"LAST_LOGIN_DATE_TIME");
									offLineTxnAllowed = helper.getValue(e,"MOBILE_APP_OFF_LINE_TXN_ALLOWED");
									sendSMSFromAgentMobileDirectly = helper.getValue(e,"MOBILE_APP_SEND_SMS_FROM_AGENT_MOBILE_DIRECTLY");
									BankMillApplication.SESSION_ID=SessionID;
									BankMillApplication.LAST_LOGIN_DATE_TIME=lastLoginDateTime;
									BankMillApplication.MOBILE_APP_OFF_LINE_TXN_ALLOWED=offLineTxnAllowed;
									BankMillApplication.MOBILE_APP_SEND_SMS_FROM_AGENT_MOBILE_DIRECTLY=sendSMSFromAgentMobileDirectly;
								}
								}
								// Codes handled: 3 means bad credentials, 100 a connection
								// problem, 0 success; any other value falls to the generic failure
								// toast.
								if (errorcode == 3) {
									Toast.makeText(MainActivity.this, "Invalid Login Name or Password",
											Toast.LENGTH_LONG).show();
						
								} else if (errorcode == 0 || errorcode==100) {
									if(errorcode==100){
										
										Toast.makeText(MainActivity.this, "Check your connection and try again",
												Toast.LENGTH_LONG).show();
									}
									else{
									if(!lastLoginVersionNo.equalsIgnoreCase(ConfigurationReader.VSERSION_NO)){
										Toast.makeText(MainActivity.this, "Please note that a new version is now available.Please download the latest version before continue.",
												Toast.LENGTH_LONG).show();
										return;
									}else{
									// RESULT is read as "bank,pin", e.g. "ABC,1234" gives bank
									// "ABC" and pin "1234"; pin must parse as an int for the calls
									// below.
									String bankArray[] = status.split(",");
									bank = bankArray[0];
									pin = bankArray[1];
									
									String[] arrData = CreateRequest.getAllAccountDetailsWithAgent(bank,
											Integer.parseInt(pin), mobileNumber, password,databaseHelper);

									// A first entry equal to "noAccount" is treated like an empty
									// list and stops the login.
									if (arrData == null || arrData.length ==0 || arrData[0].toString().equalsIgnoreCase("noAccount")) {
										Toast.makeText(MainActivity.this, "User account details not found.",
												Toast.LENGTH_LONG).show();
						
										return;
									}
									// Read before saveAll below, so these hold the records from
									// before this login.
									LoginModel user = LoginModel.getUserDetail(
											mobileNumber, password,databaseHelper);
									ArrayList<UserAccountDetails> alAccountDetails = UserAccountDetails
											.getAll(mobileNumber, databaseHelper);
									
									if (arrData.length > 0) {
											// Stores the credentials, version and flags that the
											// offline path later reads through validateUser and
											// getUserDetail.
											LoginModel
													.saveAll(mobileNumber,password, bank, Integer.parseInt(pin), lastLoginVersionNo, customerTxnAllowed, lastLoginDateTime, offLineTxnAllowed, sendSMSFromAgentMobileDirectly, databaseHelper);
											if (alAccountDetails != null
													&& !alAccountDetails
															.isEmpty()) {
												// Existing account rows for this number are deleted
												// before the new list is saved; with no existing
												// rows the list is simply saved.
												UserAccountDetails
														.deleteRecords(mobileNumber,databaseHelper);
												UserAccountDetails.saveAll(
														arrData, mobileNumber,
														databaseHelper);
												
												} else {
												UserAccountDetails.saveAll(
														arrData, mobileNumber,
														databaseHelper);
											}

										
										Intent registeredAccountIntent = new Intent(
												MainActivity.this,
												MainAccountActivity.class);
										registeredAccountIntent.putExtra(
												"bankName", bank);
										registeredAccountIntent.putExtra(
												"pin",
												Integer.parseInt(pin));
										registeredAccountIntent.putExtra(
												"mobileNumber",
												mobileNumber);
										registeredAccountIntent.putExtra(
												"password",
												password);
										registeredAccountIntent.putExtra(
												"accountDetails",
												arrData);
										registeredAccountIntent.putExtra(
												"CustomerTxnAllowed",customerTxnAllowed);
										registeredAccountIntent.putExtra(
												"systemGenPassword",password_to_show);
										startActivity(registeredAccountIntent);
										finish();
									} else if (user != null
											&& alAccountDetails != null) {
										String[] OfflineArrData = new String[alAccountDetails
														.size()];
										for (int i = 0; i < alAccountDetails
												.size(); i++) {
													OfflineArrData[i] = alAccountDetails.get(i).getColAccountNo();
										}

										Intent registeredAccountIntent = new Intent(
												MainActivity.this,
												MainAccountActivity.class);
										registeredAccountIntent.putExtra(
												"bankName",
												user.getColBankName());
										registeredAccountIntent.putExtra(
												"pin",
												user.getColPin());
										registeredAccountIntent.putExtra(
												"mobileNumber",
												mobileNumber);
										registeredAccountIntent.putExtra(
												"password",
												password);
										registeredAccountIntent.putExtra(
												"accountDetails",
												arrData);
										// A second putExtra under the same key replaces the first,
										// so the receiver gets OfflineArrData.
										registeredAccountIntent.putExtra(
												"accountDetails",
												OfflineArrData);
										registeredAccountIntent.putExtra("CustomerTxnAllowed",user.getCustomerTransferTxnAllowed());
										registeredAccountIntent.putExtra(
												"systemGenPassword",password_to_show);
										startActivity(registeredAccountIntent);
										finish();
									} else {
										Toast.makeText(MainActivity.this, "Check you connection and try again.",
												Toast.LENGTH_LONG)
												.show();
										return;
									}
							
									}
									}
									
								}else {
									Toast.makeText(MainActivity.this, "Login failed, please try again.",
											Toast.LENGTH_LONG).show();
								}
								super.onPostExecute(result);
							}
						}.execute(null, null, null);
					}
				}
			}
		});
	}}

	/**
	 * Builds a relative path and query for WebHelper.doGet: the Message parameter is four words
	 * joined by %20, e.g. number 9000000000, org ABC and password "pa ss" give
	 * "MobileNo=9000000000&Message=BANKMILL%20ABC%20AUTH%20pa%20ss&Operator=…".
	 */
	private String sendAuthRequest(String mobileNumber, String password) {
		StringBuilder query = new StringBuilder();
		query.append("XMLMobileBankingServlet?");
		query.append("MobileNo=");
		query.append(mobileNumber);
		query.append("&");
		query.append("Message=");
		query.append("BANKMILL");
		query.append("%20");
		query.append(ConfigurationReader.ORG_NAME);
		query.append("%20");
		query.append("AUTH");
		query.append("%20");
		// Only the password is URI-encoded; the mobile number has already passed the digits-only
		// check, and ORG_NAME is appended as read from the config.
		query.append(Uri.encode(password));
		query.append("&");
		query.append("Operator=");
		query.append("Airtel@Delhi");
		return WebHelper.doGet(query.toString());
	}
	

	/**
	 * Any run of digits passes, of any length, so "12" is accepted while "90-00" and "+91…" are
	 * rejected; each failure shows a toast and returns false.
	 */
	private boolean validateMobileNumber(String mobileNo) {
		boolean status=false;
		Pattern pattern = Pattern.compile("^[0-9]*$");
		Matcher matcher = pattern.matcher(mobileNo);
		// Tested before the pattern because ^[0-9]*$ also matches the empty string.
		if (mobileNo == null || mobileNo.equalsIgnoreCase("")) {
			Toast.makeText(MainActivity.this, "Please enter mobile number(Ex.9000000000).",
					Toast.LENGTH_LONG).show();
		}
		else if (!matcher.matches()) {
			Toast.makeText(MainActivity.this, "Please enter valid mobile number (Ex. 9000000000).",
					Toast.LENGTH_LONG).show();
		} else {
			status=true;
		}
		return status;
	}

	/**
	 * Returns true only for at least six characters: "abc12" (five) is rejected and "abc123"
	 * accepted, with a toast for each rejection.
	 */
	private boolean validatePassword(String password) {
		if (password == null || password.equalsIgnoreCase("")) {
			Toast.makeText(MainActivity.this, "Please enter password.",
					Toast.LENGTH_LONG).show();
		}
		else if (password != null	&& password.length() < 6) {
			Toast.makeText(MainActivity.this, "Password must contain atleast 6 characters.",
					Toast.LENGTH_LONG).show();
		} else {
			return true;
		}
		return false;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	/**
	 * True only when an active network exists and reports both available and connected; any
	 * exception, or no active network, yields false.
	 */
	public  boolean isNetworkAvailable(){
        boolean available = false;
        try{
        ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected())
            available = true;
        }catch(Exception ex){
        	
        	ex.printStackTrace();
        	Logger.logError(ex);
        }
        finally{
        System.out.println("In blank   "+available);}
        return available;
    }


	/**
	 * Below Android M, permissions are granted at install, so there is nothing to request.
	 */
	private void requestAppPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			//This Android version doesn't support Runtime Permissions feature.
			//Proceed as usual.
			return;
		}

		//Get the permissions still needed
		if (!PermissionUtils.checkPermissions(this, BankMillApplication.ACCESS_PERMISSIONS)) {
			// Request code 100 must match the case handled in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this,
					BankMillApplication.ACCESS_PERMISSIONS,
					100);
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch(requestCode) {
			case 100:
				// Only the first result is checked, so the grant decision rests on the first
				// permission in ACCESS_PERMISSIONS.
				if((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)){
					setupConfig();
					// onCreate sets up the login screen only once the permissions are held
					recreate();
				} else{
					//Permission denied, or the request was interrupted or cancelled
					Toast.makeText(this, "Permission Denied.", Toast.LENGTH_LONG).show();
				}
				break;
			default:
				super.onRequestPermissionsResult (requestCode, permissions, grantResults);
		}
	}
  /**
   * The copy must come first so loadConfiguration finds config.json on external storage; because
   * createDirectory rewrites the file from the asset on every call, each run loads the bundled
   * values.
   */
  private void setupConfig(){
	  createDirectory(getApplicationContext(),"config.json","config.json");
	 
	  loadConfiguration();
  }

	private static void loadConfiguration() {
		try {
			FileInputStream is;
			File file = new File(Environment
					.getExternalStorageDirectory()
					+ "/Bankmill/"
					+ "config.json");
			// With no file, the method returns and every ConfigurationReader field keeps its prior
			// value.
			if (file.exists()) {
				is = new FileInputStream(file);
			} else {
				return;
			}

			// getStringFromInputStream closes the reader and with it this FileInputStream.
			JSONObject jsObject = new JSONObject(getStringFromInputStream(is));
			// If APP_MODE is absent, getString throws JSONException, which the catch below logs; a
			// missing later key likewise stops the assignments partway, keeping earlier ones.
			if(jsObject.has("APP_MODE") || jsObject.getString("APP_MODE").length()!=0)
			{
				ConfigurationReader.APP_MOD = jsObject.getString("APP_MODE");
				ConfigurationReader.ROLE_AGENT = jsObject.getString("ROLE_AGENT");
				ConfigurationReader.ROLE_PERSONAL = jsObject.getString("ROLE_PERSONAL");
				ConfigurationReader.BANK_SHORT_NAME = jsObject.getString("BANK_SHORT_NAME");
				ConfigurationReader.BANK_LONG_NAME = jsObject.getString("BANK_LONG_NAME");
				ConfigurationReader.BASE_URL = jsObject.getString("ServerURL");
				ConfigurationReader.CURRENCY = jsObject.getString("Currency");
				ConfigurationReader.STALE_PERIOD = jsObject.getString("StalePeriod");
				// The configured ImagePath is appended directly to the external storage root, so
				// it should begin with a slash.
				ConfigurationReader.IMAGE_PATHN_AME = Environment.getExternalStorageDirectory()+jsObject.getString("ImagePath");
				ConfigurationReader.IMAGE_NAME = jsObject.getString("ImageName");
				ConfigurationReader.VSERSION_NO = jsObject.getString("VersionNo");
				ConfigurationReader.ORG_NAME = jsObject.getString("OrgName");
				ConfigurationReader.CONTACT_MAIL = jsObject.getString("ContactMail");
				ConfigurationReader.PERSONAL_BANKING_ALLOWED = jsObject.getString("PERSONAL_BANKING_ALLOWED");
				ConfigurationReader.AGENT_WITHDRAWAL_ALLOWED = jsObject.getString("AGENT_WITHDRAWAL_ALLOWED");
				ConfigurationReader.BANKMILL_PRODUCT_NAME = jsObject.getString("BANKMILL_PRODUCT_NAME");
				ConfigurationReader.PASSBOOK_NAME_REQUIRED = jsObject.getString("PASSBOOK_NAME_REQUIRED");
				ConfigurationReader.EXTERNAL_BANK_REFERENCE = jsObject.getString("EXTERNAL_BANK_REFERENCE");
				ConfigurationReader.ADD_MONEY_ALLOWED = jsObject.getString("ADD_MONEY_ALLOWED");
				ConfigurationReader.RECEIPT_FOOTER = jsObject.getString("RECEIPT_FOOTER");
				ConfigurationReader.AGENT_RECEIPT_PRINTING_REQUIRED = jsObject.getString("AGENT_RECEIPT_PRINTING_REQUIRED");
				ConfigurationReader.FINGER_PRINT_ENABLED = jsObject.getString("FINGER_PRINT_ENABLED");
				ConfigurationReader.OTP_OR_FINGERSCAN_AT_CASH_WITHDRAWAL = jsObject.getString("OTP_OR_FINGERSCAN_AT_CASH_WITHDRAWAL");
				ConfigurationReader.FINGER_PRINT_REGISTRATION_WITH_OPT = jsObject.getString("FINGER_PRINT_REGISTRATION_WITH_OPT");
				ConfigurationReader.AGENT_RECEIPT_PRINTER_NAME = jsObject.getString("AGENT_RECEIPT_PRINTER_NAME");
				
			}


		} catch (Exception e) {
			Logger.logError(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Lines are joined without separators, which suits JSON but removes newlines; on an
	 * IOException it returns whatever was read before the failure.
	 */
	public static String getStringFromInputStream(InputStream stream) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		try {
			br = new BufferedReader(new InputStreamReader(stream));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Logger.logError(e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
	
	
	
	/**
	 * Copies the named asset into <external storage>/Bankmill in 1024-byte chunks, creating the
	 * folder first if needed and otherwise deleting any existing file before rewriting it;
	 * failures are logged, not thrown.
	 */
	public static void createDirectory(Context c, String name, String path) {
		File local_db = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/Bankmill");
		AssetManager localAsset = c.getAssets();
		try {
			if (local_db.exists() == false) {
				local_db.mkdirs();
				InputStream in = localAsset.open(name);
				OutputStream out = new FileOutputStream(local_db + "/" + name);
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			} else {
				InputStream in = localAsset.open(name);
				File file = new File(local_db + "/" + name);
				if (file.exists()) {
					file.delete();
				}
				OutputStream out = new FileOutputStream(local_db + "/" + name);
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(e);
		}
	}
	
	
	/**
	 * Returns <external storage>/localdb, creating it if missing; returns null when storage is not
	 * mounted or the folder cannot be created, so callers must check for null.
	 */
	public File getLocalDBFolder() {

		String state = Environment.getExternalStorageState();

		File folder = null;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// 	We can read and write the media
			String strPath = Environment.getExternalStorageDirectory()
					.toString();
			folder = new File(strPath + File.separator + "localdb");
			if (!folder.exists()) {
				if (!folder.mkdirs()) {       //If there is no folder it will be created.
					Log.d(MainActivity.class.getName(), "failed to create directory");
					return null;
				}
			}
		}
		return folder;
	}
	
}
