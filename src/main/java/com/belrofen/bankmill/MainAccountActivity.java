/*
 * Hosts the signed-in banking screen: a bottom bar of icons and labels swaps fragments (home,
 * balance, statement, transfer, passbook, change password) into one container, and a side drawer
 * offers home, password change and, when fingerprint is enabled, customer registration. Login
 * values arrive as intent extras and are copied into fields and into one shared fragmentArgs
 * Bundle that every navigation handler adds keys to before handing it on. HomeFragment reports the
 * chosen account, mode and checked id through the AccountSelection callbacks, and later clicks
 * read those fields. When fingerprint or receipt printing is configured, onCreate activates the
 * device library; onStart then loads a saved Bluetooth device name, scans for it, connects, and
 * builds static device objects on the connection's streams. Logout and the back key both end the
 * process.
 */
package com.belrofen.bankmill;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.evdetra.api.Clscr;
import com.evdetra.api.FPS;
import com.evdetra.api.MagCard;
import com.evdetra.api.Printer;
import com.evdetra.api.SAM;
import com.evdetra.api.SerialPort1;
import com.evdetra.api.SerialPort2;
import com.evdetra.api.Setup;
import com.evdetra.api.SmartCard;
import com.belrofen.bankmill.application.BankMillApplication;
import com.belrofen.bankmill.bluetoothFPS.Act_BTDiscovery;
import com.belrofen.bankmill.bluetoothFPS.BluetoothComm;
import com.belrofen.bankmill.dbhandler.DatabaseHelper;
import com.belrofen.bankmill.helper.ConfigurationReader;
import com.belrofen.bankmill.helper.CreateRequest;
import com.belrofen.bankmill.helper.Logger;
import com.belrofen.bankmill.model.AgentDetails;
import com.belrofen.bankmill.model.UserAccountDetails;
import com.belrofen.bankmill.nav.DrawerItemCustomAdapter;
import com.belrofen.bankmill.nav.ObjectDrawerItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements HomeFragment.AccountSelection so HomeFragment can push the selected account, mode and
 * checked id back into this activity's fields.
 */
public class MainAccountActivity extends Activity implements HomeFragment.AccountSelection{
	
	/**
	 * Session values copied from the launching intent's extras in onCreate; with no extras they
	 * keep their Java defaults (null or 0) and are still passed on to fragments and preferences.
	 */
	String bankName;
	int pin;
	String mobileNumber;
	String password;
	/**
	 * Each entry is split on '|' and its first piece is used as the account number for password
	 * change, so "12345|SAVINGS" yields "12345"; the array is also stored as a string set in
	 * shared preferences.
	 */
	String[] accountDetails;
	String accountNumber;
	/**
	 * Set by HomeFragment through onCheckedId and forwarded as "intCheckedId" only when mode is
	 * non-empty.
	 */
	int checkedId;
	/**
	 * One Bundle reused by nearly every click handler; keys put by one handler (such as
	 * "accountBalance" or "strMode") remain for the fragments shown later, until drawer item 0
	 * swaps in a fresh Bundle.
	 */
	Bundle fragmentArgs = new Bundle();
	HomeFragment homeFragment;
	BalanceFragment balanceFragment;
	DatabaseHelper dbHelper;
	private boolean btConnectedFlag = true;
	LinearLayout transferLayout;
	private ImageView logoutButton, balanceButton, homeButton, settingsButton, statementButton, transferButton, passbookButton;
	TextView homeLabel, balanceLabel, statementLabel, transferLabel, passbookLabel;
	/**
	 * mode stays null until HomeFragment calls onModeSelection, and most handlers test it for null
	 * before comparing; customerTxnAllowed starts as "NO" but is overwritten from the extras when
	 * extras exist.
	 */
	String mode, customerTxnAllowed="NO", systemGenPassword;
	/**
	 * Shared by both balance tasks: created in onPreExecute, then dismissed and set to null in
	 * onPostExecute.
	 */
	private ProgressDialog progressDialog;
	final Context context = this;
	private ListView drawerList;
	private String[] drawerItemNames;
    
    ////////////////////////////////////
	BluetoothComm bluetoothComm;
	/**
	 * Static device objects built by ConnectDeviceTask once a Bluetooth link succeeds; they stay
	 * null until then and keep their values across instances of this activity.
	 */
	public static WindowManager manager;
	public static FPS intFps = null;
	public static Printer insPrinter = null;
	public static MagCard insMagcard = null;
	public static SmartCard insSmartcard=null;
	public static SerialPort1 insSerialPort1=null;
	public static SerialPort2 insSerialPort2=null;
	public static Clscr clscr;
	public static SAM sam;
	public static Setup insSetup = null;
	/**
	 * Static field holding the name box of the most recent configuration dialog; onActivityResult
	 * writes the discovered name into it, so showConfigFile must have run first.
	 */
	private static EditText btNameField; 
	public final static String  TAG            = "Prow LeoApp Main ";
	
	/**
	 * Copied from BluetoothComm's streams after a successful connection and shared by every device
	 * object built on them.
	 */
	public static OutputStream output;
	public static InputStream input;
	
	/**
	 * Filled by foundReceiver when a discovered device's name matches targetDeviceName, then
	 * passed to ConnectDeviceTask.
	 */
	public static String DEVICE_MAC="";
	public static BluetoothAdapter mBtAdapter;
	public static BankMillApplication mGP;
	/**
	 * onStart skips the automatic saved-device connection while this is true.
	 */
	Boolean btDisconnected = false;
	/**
	 * Device name loaded from the internal file mytextfile.txt; both showConfigFile and
	 * loadSavedDevice reset it to "" before rereading it.
	 */
	public static String Sbtname = "";
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to tell the
	 * enable prompt from the discovery screen.
	 */
	private final int REQUEST_BT_ENABLE   = 1;
	private final int REQUEST_BT_DISCOVER = 2;
	
	/**
	 * Written by the two broadcast receivers on the main thread and polled by ScanDeviceTask's
	 * background loop; startBluetoothSearch resets both flags before each scan.
	 */
	private boolean discoveryFinished = false;
	private boolean deviceFound       = false;
	private String  targetDeviceName  = "";
	
	/**
	 * Only the handler's message 2 reads this dialog to update its tvMessage view; any failure in
	 * that lookup is caught and printed.
	 */
	public static Dialog dlgCustomdialog;

	   /**
	    * Gates several of the Log calls.
	    */
	   public static volatile boolean help = true;
////////////////////////////////////////////////////////////////////////////////////////////////	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the screen in a fixed order: window flags, layout, drawer, extras, view lookups,
		// then either the forced password-change screen or the home screen, then every click
		// listener, and last the optional Bluetooth setup.
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; requesting them after content
		// is added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.activity_main_account);
		// setupDrawer looks views up by id, so it has to follow setContentView.
		setupDrawer();
		Bundle extras = getIntent().getExtras();
		// Without extras, every session field keeps its default and the fragments below receive
		// nulls and a pin of 0.
		if (extras != null)
		{
			bankName = extras.getString("bankName");
			pin = extras.getInt("pin");
			mobileNumber = extras.getString("mobileNumber");
			password = extras.getString("password");
			accountDetails = extras.getStringArray("accountDetails");
			accountNumber = extras.getString("account");
			customerTxnAllowed = extras.getString("CustomerTxnAllowed");
			systemGenPassword = extras.getString("systemGenPassword");
		}
		// Shared database helper used for offline balance and agent account lookups.
		dbHelper = DatabaseHelper.getInstance(this);
		logoutButton = (ImageView) findViewById(R.id.imgAccountLogout);
		balanceButton = (ImageView) findViewById(R.id.btnBalance);
		statementButton = (ImageView) findViewById(R.id.btnStatement);
		transferButton = (ImageView) findViewById(R.id.btnTransfer);
		settingsButton = (ImageView) findViewById(R.id.btnSettings);
		passbookButton = (ImageView) findViewById(R.id.btnMore);
		homeButton = (ImageView) findViewById(R.id.btnHome);
		homeLabel = (TextView) findViewById(R.id.HomeId);
		balanceLabel = (TextView) findViewById(R.id.BalanceId);
		statementLabel = (TextView) findViewById(R.id.StatementId);
		transferLabel = (TextView) findViewById(R.id.TransferId);
		transferLayout = (LinearLayout) findViewById(R.id.fLinearTransfer);
		passbookLabel = (TextView) findViewById(R.id.PassbookId);
		// The settings icon is hidden, so its listener cannot be reached from this bar; password
		// change is shown through the forced path or drawer item 1.
		settingsButton.setVisibility(View.GONE);

		// A "YES" here (any case) forces the user onto ChangePasswordFragment with the bottom
		// icons and labels disabled; the transaction has no back stack entry. accountDetails must
		// be non-null with at least one entry, or the split throws and onCreate fails.
		if(systemGenPassword !=null && systemGenPassword.equalsIgnoreCase("YES")){
			ChangePasswordFragment fragment = new ChangePasswordFragment();
			Bundle args = new Bundle();
			args.putString("account", accountDetails[0].split("\\|")[0]);
			args.putString("bankName", bankName);
			args.putInt("pin", pin);
			args.putString("mobileNumber", mobileNumber);
			args.putString("CustomerTxnAllowed", customerTxnAllowed);
			args.putString("password", password);
			fragment.setArguments(args);
			homeButton.setEnabled(false);
			balanceButton.setEnabled(false);
			statementButton.setEnabled(false);
			transferButton.setEnabled(false);
			passbookButton.setEnabled(false);
			homeLabel.setEnabled(false);
			balanceLabel.setEnabled(false);
			statementLabel.setEnabled(false);
			transferLabel.setEnabled(false);
			passbookLabel.setEnabled(false);
			getFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).commit();
		}
		else{
			// Normal path: the shared Bundle receives the session values, preferences are saved,
			// navigation is enabled and home is shown with a back stack entry.
			homeFragment = new HomeFragment();
			fragmentArgs.putString("bankName", bankName);
			fragmentArgs.putInt("pin", pin);
			fragmentArgs.putString("mobileNumber", mobileNumber);
			fragmentArgs.putString("password", password);
			fragmentArgs.putStringArray("accountDetails", accountDetails);
			fragmentArgs.putString("account", accountNumber);
			fragmentArgs.putString("CustomerTxnAllowed", customerTxnAllowed);
			homeFragment.setArguments(fragmentArgs);
			// Arrays.asList inside createSharedPreference throws if accountDetails is null, so
			// this path also needs the extra present.
			createSharedPreference();
			homeButton.setEnabled(true);
			balanceButton.setEnabled(true);
			statementButton.setEnabled(true);
			transferButton.setEnabled(true);
			balanceButton.setEnabled(true);
			passbookButton.setEnabled(true);
			homeLabel.setEnabled(true);
			balanceLabel.setEnabled(true);
			statementLabel.setEnabled(true);
			transferLabel.setEnabled(true);
			passbookLabel.setEnabled(true);
			getFragmentManager().beginTransaction().replace(R.id.main_fragment, homeFragment).addToBackStack(null).commit();
		}
		
		// When online, the balance is fetched in the background; when offline, the amount stored
		// locally for accountNumber is shown instead. In both cases the icon is highlighted and
		// BalanceFragment reads the value from the "accountBalance" key of the shared Bundle.
		balanceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					if(BankMillApplication.isNetworkAvailable()){
						new AsyncTask<Object, Object, Object>() {

							@Override
							protected void onPreExecute() {
								progressDialog = new ProgressDialog(MainAccountActivity.this);
								progressDialog.setMessage("Please wait...");
								// The non-cancelable dialog keeps the user on this screen until
								// onPostExecute dismisses it.
								progressDialog.setCancelable(false);
								progressDialog.show();
								super.onPreExecute();
							}

							@Override
							protected Object doInBackground(Object... params) {

								String accBalance = null;
								// Agent mode queries the agent's own account instead of the
								// selected one; the network is checked again here because it may
								// have dropped since the click.
								if(mode!=null && mode.equalsIgnoreCase(ConfigurationReader.ROLE_AGENT)){
									String agentAccountNo;
									if(BankMillApplication.isNetworkAvailable()){
										agentAccountNo = BankMillApplication.AgentAccountNo;
									}
									else{
										// Offline, the agent account is read from the local
										// database and cached in
										// BankMillApplication.AgentAccountNo for later online
										// calls.
										agentAccountNo = AgentDetails.get(dbHelper).getAgentAccountNo();
										BankMillApplication.AgentAccountNo = agentAccountNo;
									}
									accBalance = CreateRequest.getAccountBalance(bankName, pin, mobileNumber, password, agentAccountNo);
								}
								else
								{
									accBalance = CreateRequest.getAccountBalance(bankName, pin, mobileNumber, password, accountNumber);
								}
								return accBalance;
							}

							@Override
							protected void onPostExecute(Object result) {
								progressDialog.dismiss();
								progressDialog = null;
								// An empty reply or the text "ConnectionBroken" (any case) is
								// treated as a failed request and only a toast is shown; any other
								// text becomes the displayed balance.
								if(String.valueOf(result).equalsIgnoreCase("") || String.valueOf(result).equalsIgnoreCase("ConnectionBroken")){
									Toast.makeText(MainAccountActivity.this, "Check your connection and try again", Toast.LENGTH_LONG).show();
								}
								else{
									setImages();
									balanceButton.setImageResource(R.drawable.balance_hover);
									balanceLabel.setTextColor(Color.parseColor("#007efc"));
									balanceFragment = new BalanceFragment();
									fragmentArgs.putString("accountBalance", String.valueOf(result));
									balanceFragment.setArguments(fragmentArgs);
									getFragmentManager().beginTransaction().replace(R.id.main_fragment, balanceFragment).commit();								
								}
								super.onPostExecute(result);
							}
						}.execute(null, null, null);
					}
					else{
						setImages();
						balanceButton.setImageResource(R.drawable.balance_hover);
						balanceLabel.setTextColor(Color.parseColor("#007efc"));
						balanceFragment = new BalanceFragment();
						// Offline path: UserAccountDetails.get must find a row for accountNumber,
						// otherwise the call throws and the exception is only logged.
						fragmentArgs.putString("accountBalance", String.valueOf(UserAccountDetails.get(accountNumber, dbHelper).getColAmount()));
						balanceFragment.setArguments(fragmentArgs);  
						getFragmentManager().beginTransaction().replace(R.id.main_fragment, balanceFragment).commit();
					}	
				}catch(Exception e){
					Log.e("tag", e.getMessage());
					Logger.logError(e);
				}
			}
		});
		
		// Behaves exactly like the balance icon's listener, so the two must be edited together.
		balanceLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					if(BankMillApplication.isNetworkAvailable()){
						new AsyncTask<Object, Object, Object>() {

							@Override
							protected void onPreExecute() {
								progressDialog = new ProgressDialog(MainAccountActivity.this);
								progressDialog.setMessage("Please wait...");
								progressDialog.setCancelable(false);
								progressDialog.show();
								super.onPreExecute();
							}

							@Override
							protected Object doInBackground(Object... params) {

								String accBalance = null;
								if(mode!=null && mode.equalsIgnoreCase(ConfigurationReader.ROLE_AGENT)){
									String agentAccountNo;
									if(BankMillApplication.isNetworkAvailable()){
										agentAccountNo = BankMillApplication.AgentAccountNo;
									}
									else{
										agentAccountNo = AgentDetails.get(dbHelper).getAgentAccountNo();
										BankMillApplication.AgentAccountNo = agentAccountNo;
									}
									accBalance = CreateRequest.getAccountBalance(bankName, pin, mobileNumber, password, agentAccountNo);
								}
								else
								{
									accBalance = CreateRequest.getAccountBalance(bankName, pin, mobileNumber, password, accountNumber);
								}
								return accBalance;
							}

							@Override
							protected void onPostExecute(Object result) {
								progressDialog.dismiss();
								progressDialog = null;
								if(String.valueOf(result).equalsIgnoreCase("") || String.valueOf(result).equalsIgnoreCase("ConnectionBroken")){
									Toast.makeText(MainAccountActivity.this, "Check your connection and try again", Toast.LENGTH_LONG).show();
								}
								else{
									setImages();
									balanceButton.setImageResource(R.drawable.balance_hover);
									balanceLabel.setTextColor(Color.parseColor("#007efc"));
									balanceFragment = new BalanceFragment();
									fragmentArgs.putString("accountBalance", String.valueOf(result));
									balanceFragment.setArguments(fragmentArgs);
									getFragmentManager().beginTransaction().replace(R.id.main_fragment, balanceFragment).commit();								
								}
								super.onPostExecute(result);
							}
						}.execute(null, null, null);
					}
					else{
						setImages();
						balanceButton.setImageResource(R.drawable.balance_hover);
						balanceLabel.setTextColor(Color.parseColor("#007efc"));
						balanceFragment = new BalanceFragment();
						fragmentArgs.putString("accountBalance", String.valueOf(UserAccountDetails.get(accountNumber, dbHelper).getColAmount()));
						balanceFragment.setArguments(fragmentArgs);  
						getFragmentManager().beginTransaction().replace(R.id.main_fragment, balanceFragment).commit();
					}	
				}catch(Exception e){
					Log.e("tag", e.getMessage());
					Logger.logError(e);
				}
			}
		});
		
		// Agent mode gets AgentStatementFragment and every other mode, including null, gets
		// StatementFragment; both receive the current account, the mode and, when mode is
		// non-empty, the checked id.
		statementButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try	{
					setImages();
					statementButton.setImageResource(R.drawable.statement_hover);
					statementLabel.setTextColor(Color.parseColor("#007efc"));
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					fragmentArgs.putString("account", accountNumber);
					if(mode!=null && !mode.equalsIgnoreCase(""))
						fragmentArgs.putInt("intCheckedId", checkedId);	

					if(mode!=null && mode.equalsIgnoreCase(ConfigurationReader.ROLE_AGENT)){
						AgentStatementFragment statementFragment = new AgentStatementFragment();
						statementFragment.setArguments(fragmentArgs);
						fragmentArgs.putString("strMode", mode);	

						fragmentTransaction.replace(R.id.main_fragment, statementFragment);
					}
					else{
						StatementFragment statementFragment = new StatementFragment();
						fragmentArgs.putString("strMode", mode);	
						statementFragment.setArguments(fragmentArgs);
						fragmentTransaction.replace(R.id.main_fragment, statementFragment);
					}
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();                
				}catch(Exception e){
					Log.e("tag", e.getMessage());
					Logger.logError(e);
				}
			}
		});
		
		// Same logic as the statement icon's listener; keep the two in step.
		statementLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try	{
					setImages();
					statementButton.setImageResource(R.drawable.statement_hover);
					statementLabel.setTextColor(Color.parseColor("#007efc"));
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					fragmentArgs.putString("account", accountNumber);
					if(mode!=null && !mode.equalsIgnoreCase(""))
						fragmentArgs.putInt("intCheckedId", checkedId);				
					if(mode!=null && mode.equalsIgnoreCase(ConfigurationReader.ROLE_AGENT)){
						AgentStatementFragment statementFragment = new AgentStatementFragment();
						statementFragment.setArguments(fragmentArgs);
						fragmentArgs.putString("strMode", mode);	

						fragmentTransaction.replace(R.id.main_fragment, statementFragment);
					}
					else{
						StatementFragment statementFragment = new StatementFragment();
						fragmentArgs.putString("strMode", mode);	
						statementFragment.setArguments(fragmentArgs);
						fragmentTransaction.replace(R.id.main_fragment, statementFragment);
					}
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();                
				}catch(Exception e){
					Log.e("tag", e.getMessage());
					Logger.logError(e);
				}
			}
		});
		
		// The click target is the transfer layout, not the icon. A customer build or a
		// personal-role session is blocked offline first, then blocked unless customerTxnAllowed
		// is "YES"; agents skip both checks.
		transferLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try	{
					if((ConfigurationReader.APP_MOD.equalsIgnoreCase("Customer") || (mode!=null && mode.equalsIgnoreCase(ConfigurationReader.ROLE_PERSONAL)))
							&& !BankMillApplication.isNetworkAvailable()
							){
						Toast.makeText(MainAccountActivity.this, "Transfer is not allowed in Offline Mode. Check your connection and try again", Toast.LENGTH_LONG).show();
						return;
					}
					if((ConfigurationReader.APP_MOD.equalsIgnoreCase("Customer") || (mode!=null && mode.equalsIgnoreCase(ConfigurationReader.ROLE_PERSONAL)))
							&& !customerTxnAllowed.equalsIgnoreCase("YES")
							){
						Toast.makeText(MainAccountActivity.this, "Transfer service currently not available", Toast.LENGTH_LONG).show();
						return;
					}
					setImages();
					transferButton.setImageResource(R.drawable.transfer_hover);
					transferLabel.setTextColor(Color.parseColor("#007efc"));             	
					System.out.println("strSelectedMode one :"+mode);
					// Any non-null mode other than "Personal Banking" opens the agent transfer
					// screen; a null mode falls to the beneficiary screen with strMode set to
					// "Personal Banking". Inside this first branch mode is non-null, so strMode is
					// mode itself.
					if(mode!=null && !mode.trim().equalsIgnoreCase("Personal Banking")){
						AgentTransferFragment fragment=new AgentTransferFragment();	           		            		
						fragmentArgs.putString("mobileNumber", mobileNumber);
						fragmentArgs.putString("password", password);
						fragmentArgs.putString("bankName",bankName);
						fragmentArgs.putInt("pin", pin);
						fragmentArgs.putString("account", accountNumber);
						fragmentArgs.putString("strMode", mode == null ? "Personal Banking" : mode);	
						fragment.setArguments(fragmentArgs);
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.replace(R.id.main_fragment, fragment);
						transaction.addToBackStack(null);
						transaction.commit();
					}
					else{
						TransferBeneficiariesFragment fragment = new TransferBeneficiariesFragment();           				            
					    fragmentArgs.putString("mobileNumber", mobileNumber);
					    fragmentArgs.putString("password", password);
					    fragmentArgs.putString("bankName", bankName);
					    fragmentArgs.putInt("pin", pin);
					    fragmentArgs.putString("account", accountNumber);
					    fragmentArgs.putString("strMode", mode == null ? "Personal Banking" : mode);	
	                	fragment.setArguments(fragmentArgs);
	                	FragmentTransaction transaction = getFragmentManager().beginTransaction();
	                	transaction.replace(R.id.main_fragment, fragment);
	                	transaction.addToBackStack(null);
	                	transaction.commit();
					}		
				}catch(Throwable e){
					Log.e("tag", e.getMessage());
					Logger.logError(e);
				}
			}
		});
		
		// Opens ChangePasswordFragment with the shared Bundle and a back stack entry, unlike the
		// forced path in onCreate, which builds its own Bundle and adds no back stack entry.
		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					setImages();
					settingsButton.setImageResource(R.drawable.setting_hover);             
					ChangePasswordFragment fragment = new ChangePasswordFragment();            
					fragmentArgs.putString("account", accountNumber);
					fragment.setArguments(fragmentArgs);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.main_fragment, fragment);
					transaction.addToBackStack(null);
					transaction.commit();
				}catch(Exception e){
					Log.e("tag", e.getMessage());
					Logger.logError(e);
				}
			}
		});
		
		// Recreates HomeFragment and passes back the last mode and checked id it reported, plus
		// the current account.
		homeButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				try{
					setImages();
					homeButton.setImageResource(R.drawable.home_hover);
					homeLabel.setTextColor(Color.parseColor("#007efc"));
					homeFragment = new HomeFragment();
					if(mode!=null && !mode.equalsIgnoreCase("")){
						fragmentArgs.putString("strMode", mode);
						fragmentArgs.putInt("intCheckedId", checkedId);
					}
					fragmentArgs.putString("account", accountNumber);
					homeFragment.setArguments(fragmentArgs);
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction(); 
					fragmentTransaction.replace(R.id.main_fragment, homeFragment);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				}catch(Throwable e){
					Log.e("tag", e.getMessage());
					Logger.logError(e);
				}
			}
		});
		
		// Mirrors the home icon's listener.
		homeLabel.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				try{
					setImages();
					homeButton.setImageResource(R.drawable.home_hover);
					homeLabel.setTextColor(Color.parseColor("#007efc"));
					homeFragment = new HomeFragment();
					if(mode!=null && !mode.equalsIgnoreCase("")){
						fragmentArgs.putString("strMode", mode);
						fragmentArgs.putInt("intCheckedId", checkedId);
					}
					fragmentArgs.putString("account", accountNumber);
					homeFragment.setArguments(fragmentArgs);
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction(); 
					fragmentTransaction.replace(R.id.main_fragment, homeFragment);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				}catch(Exception e){
					Log.e("tag", e.getMessage());
					Logger.logError(e);
				}
			}
		});

		// Agents are told to switch to personal banking; every other mode gets PassbookFragment
		// with a back stack entry. The checked id is put into the Bundle even when the click is
		// refused.
		passbookButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				try
				{
					if(mode!=null && !mode.equalsIgnoreCase(""))
						fragmentArgs.putInt("intCheckedId", checkedId);	
					
					if(mode!=null && mode.equalsIgnoreCase(ConfigurationReader.ROLE_AGENT)){
						Toast.makeText(MainAccountActivity.this, "Please choose personal banking to download passbook.", Toast.LENGTH_LONG).show();
					}
					else{
						setImages();
						passbookButton.setImageResource(R.drawable.passbook_hover);
						passbookLabel.setTextColor(Color.parseColor("#007efc"));
						PassbookFragment passbookFragment = new PassbookFragment();            
						fragmentArgs.putString("account", accountNumber);
						passbookFragment.setArguments(fragmentArgs);
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.replace(R.id.main_fragment, passbookFragment);
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}
				catch(Exception e){
					Log.e("tag", e.getMessage());
				}
			}
		});
		
		// Same as the passbook icon, but also puts the password key, which the shared Bundle
		// already holds from onCreate's normal path.
		passbookLabel.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				try
				{
					if(mode!=null && !mode.equalsIgnoreCase(""))
						fragmentArgs.putInt("intCheckedId", checkedId);	
					
					if(mode!=null && mode.equalsIgnoreCase(ConfigurationReader.ROLE_AGENT)){
						Toast.makeText(MainAccountActivity.this, "Please choose personal banking to download passbook.", Toast.LENGTH_LONG).show();
					}
					else{
						setImages();
						passbookButton.setImageResource(R.drawable.passbook_hover);
						passbookLabel.setTextColor(Color.parseColor("#007efc"));
						PassbookFragment passbookFragment = new PassbookFragment();            
						fragmentArgs.putString("account", accountNumber);
						fragmentArgs.putString("password", password);
						passbookFragment.setArguments(fragmentArgs);
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.replace(R.id.main_fragment, passbookFragment);
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}
				catch(Exception e){
					Log.e("tag", e.getMessage());
				}	
			}
		});
		
		// Shows the confirmation dialog; nothing ends until the user confirms.
		logoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					AppLogOut();
				}catch(Exception e){
					Log.e("tag", e.getMessage());
				}
			}
		});
		
	   ////////////////////////////Bluetooth related//////////////////////////////////////////////////////////	
				
		if("YES".equalsIgnoreCase(ConfigurationReader.FINGER_PRINT_ENABLED) || "RYTMONEY".equalsIgnoreCase(ConfigurationReader.AGENT_RECEIPT_PRINTER_NAME) && "YES".equalsIgnoreCase(ConfigurationReader.AGENT_RECEIPT_PRINTING_REQUIRED)){
		// On API 23 and above, Bluetooth discovery reports nearby devices only to apps holding
		// location permission, so this request comes before any scan.
		checkLocationPermission();
		
		mBtAdapter  = BluetoothAdapter.getDefaultAdapter(); 

		try{
			insSetup = new Setup();
		
			// The result is only logged; whether or not activation succeeds, insSetup is later
			// passed to every device object.
			boolean bLibResEn = insSetup.blActivateLibrary(context,R.raw.licence);
			if(bLibResEn){
			if(help){
				Log.v(TAG,"Library Activated......");
			}
			}
			else
				{
					if(!bLibResEn && help){
						Log.v(TAG,"Library Not Activated...");
					}
				}
			}
		catch (Exception e) 
			 {
				// activation failures are ignored
			 }
		
		// Clearing the static flag lets loadSavedDevice go on to the scan-and-connect path instead
		// of returning IGNORECASE.
		BluetoothComm.BTconnected   =false;
		manager = (WindowManager)this.getSystemService(WINDOW_SERVICE); 
		}
	}
	
	/**
	 * Fills the side drawer. The list's positions are passed straight to showDrawerFragment, so
	 * item order must match its cases: 0 home, 1 change password, 2 fingerprint registration. The
	 * third item exists only when FINGER_PRINT_ENABLED is "YES", and the string array then needs
	 * at least three names.
	 */
	private void setupDrawer() {
		if(ConfigurationReader.FINGER_PRINT_ENABLED.equalsIgnoreCase("YES")) {
			// Initialise navigation drawer menu array
			drawerItemNames = getResources().getStringArray(R.array.navigation_drawer_items_array);

			// initialise the drawer list
			drawerList = (ListView) findViewById(R.id.left_drawer);

			// Create navigation menu list items
			ObjectDrawerItem[] drawerItems = new ObjectDrawerItem[3];
			drawerItems[0] = new ObjectDrawerItem(R.drawable.home, drawerItemNames[0]);
			drawerItems[1] = new ObjectDrawerItem(R.drawable.setting, drawerItemNames[1]);
			drawerItems[2] = new ObjectDrawerItem(R.drawable.ic_scanner_black, drawerItemNames[2]);

		// set the custom adapters to draw nav menu items
		DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(this, R.layout.listview_item_row, drawerItems);
		drawerList.setAdapter(adapter);

		final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_root);

		ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_hamb, R.string
				.navigation_drawer_open, R.string.navigation_drawer_close);

		// Set the drawer toggle as the DrawerListener
		drawerLayout.setDrawerListener(actionBarDrawerToggle);
		// syncState aligns the toggle with the drawer's current open or closed state.
		actionBarDrawerToggle.syncState();

			// The custom hamburger view opens the drawer from the start edge.
			findViewById(R.id.ivHamb).setOnClickListener((View v) -> {
				drawerLayout.openDrawer(GravityCompat.START);
			});


		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// display navigation drawer view upon clicking nav menu items
				showDrawerFragment(position);
				// The drawer closes after the fragment swap has been started.
				drawerLayout.closeDrawer(GravityCompat.START);
			}
		});
		} else {
			// Initialise navigation drawer menu array
			drawerItemNames = getResources().getStringArray(R.array.navigation_drawer_items_array);

			// initialise the drawer list
			drawerList = (ListView) findViewById(R.id.left_drawer);

			// Create navigation menu list items
			ObjectDrawerItem[] drawerItems = new ObjectDrawerItem[2];
			drawerItems[0] = new ObjectDrawerItem(R.drawable.home, drawerItemNames[0]);
			drawerItems[1] = new ObjectDrawerItem(R.drawable.setting, drawerItemNames[1]);


			// set the custom adapters to draw nav menu items
			DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(this, R.layout.listview_item_row, drawerItems);
			// Non-fingerprint branch: same wiring with two items, so case 2 of showDrawerFragment
			// cannot be reached.
			drawerList.setAdapter(adapter);

			final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_root);

			ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_hamb, R.string
					.navigation_drawer_open, R.string.navigation_drawer_close);

			// Set the drawer toggle as the DrawerListener
			drawerLayout.setDrawerListener(actionBarDrawerToggle);
			actionBarDrawerToggle.syncState();

			findViewById(R.id.ivHamb).setOnClickListener((View v) -> {
				drawerLayout.openDrawer(GravityCompat.START);
			});


			drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// display navigation drawer view upon clicking nav menu items
					showDrawerFragment(position);
					drawerLayout.closeDrawer(GravityCompat.START);
				}
			});
		}
	}
	
	/**
	 * Asks for confirmation. Confirm copies the database to external storage, starts MainActivity,
	 * releases ActiveAndroid and ends the process with System.exit(0); Cancel only closes the
	 * dialog.
	 */
	public void AppLogOut(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to logout?");
		builder.setCancelable(true);
		builder.setPositiveButton("Confirm",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
					// The copy runs before ActiveAndroid is disposed and before the process exits.
					pullDatabase();
					Intent mainIntent = new Intent(MainAccountActivity.this, MainActivity.class);
					startActivity(mainIntent);
					dialog.cancel();
					dialog.dismiss();
					ActiveAndroid.dispose();
					Runtime.getRuntime().gc();
					Runtime.getRuntime().freeMemory();
					System.exit(0);
					
					finish();
			}
		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				dialog.dismiss();
			}
		});
		
		AlertDialog alert11 = builder.create();
		alert11.show();
	}
	
	/**
	 * Opens PrinterScanActivity with the bank, pin and permission flags, then finishes this
	 * activity.
	 */
	public void PrinterScan(){
		Intent mainIntent = new Intent(MainAccountActivity.this, PrinterScanActivity.class);
		mainIntent.putExtra("bankName", bankName);
		mainIntent.putExtra("pin", pin);
		mainIntent.putExtra("CustomerTxnAllowed", customerTxnAllowed);
		mainIntent.putExtra("systemGenPassword", systemGenPassword);
		startActivity(mainIntent);
		finish();
	}

	// Copies the app database into the "localdb" folder of the app's own external files
	private void pullDatabase(){
		// Locates Bankmill.db next to the app's databases, then copies it byte for byte through
		// FileChannel.transferFrom. Nothing happens if the file does not exist. Any exception is
		// printed and the success toast is skipped.
		try {
			String backupDBPath = getDatabasePath("Bankmill.db").getParent();
			File currentDB = new File(backupDBPath, "Bankmill.db");
			File backupDB = new File(getLocalDBFolder()+ File.separator + "Bankmill.db");


			if (currentDB.exists()) {
				FileChannel src = new FileInputStream(currentDB).getChannel();
				FileChannel dst = new FileOutputStream(backupDB).getChannel();
				// transferFrom copies from position 0 for src.size() bytes, so the backup file
				// ends up holding the whole database.
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();
				Toast.makeText((Context) getApplicationContext(),
						"Data pulled successfully",
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns <external files dir>/localdb, creating the folder when needed. Returns null when
	 * external storage is not mounted or mkdirs fails.
	 */
	public File getLocalDBFolder(){
		File root = null;
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String path = getExternalFilesDir(null).toString();
			File dirLogger = new File(path + File.separator + "localdb");
			root = dirLogger;
			//create folder if not exists
			if(!dirLogger.exists()){
				if(!dirLogger.mkdirs()){
					Log.d(MainActivity.class.getName(), "failed to create directory");
					return null;
				}
			}    		
		}
		return root;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main_account, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings menu item is consumed without any action; other items go to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Called by HomeFragment; the new account is read on the next balance, statement, transfer,
	 * passbook or home click.
	 */
	@Override
	public void onAccountSelection(String strSelectedAccountNumber) {
		this.accountNumber = strSelectedAccountNumber;		
	}

	/**
	 * Stores the role or mode string that the click handlers compare against the agent and
	 * personal roles and "Personal Banking".
	 */
	@Override
	public void onModeSelection(String strSelectedMode) {
		mode = strSelectedMode;
	}

	@Override
	public void onCheckedId(int checkedId) {
		this.checkedId = checkedId;
	}

	/**
	 * Resets every icon and label to its plain look, so each handler can then highlight only its
	 * own item. The settings icon has no label to reset.
	 */
	public void setImages(){
		homeButton.setImageResource(R.drawable.home);
		balanceButton.setImageResource(R.drawable.balance);
		statementButton.setImageResource(R.drawable.statement);
		transferButton.setImageResource(R.drawable.transfer);
		settingsButton.setImageResource(R.drawable.setting);
		passbookButton.setImageResource(R.drawable.passbook);
		homeLabel.setTextColor(Color.parseColor("#666666"));
		balanceLabel.setTextColor(Color.parseColor("#666666"));
		statementLabel.setTextColor(Color.parseColor("#666666"));
		transferLabel.setTextColor(Color.parseColor("#666666"));
		passbookLabel.setTextColor(Color.parseColor("#666666"));
	}
	
	/**
	 * Saves the session into the private "BankMillData" preferences. apply() writes
	 * asynchronously. A HashSet drops duplicates and order, so {"A|1","A|1","B|2"} is stored as
	 * two entries in no fixed order.
	 */
	public void createSharedPreference(){
		SharedPreferences sp = getApplicationContext().getSharedPreferences("BankMillData", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		Set<String> set = new HashSet<String>(Arrays.asList(accountDetails));
		editor.putString("BANK_NAME", bankName);
		editor.putInt("PIN", pin);
		editor.putString("MOBILE_NUMBER", mobileNumber);
		editor.putString("PASSWORD", password);
		editor.putStringSet("ACCOUNT_DETAILS", set);
		editor.putString("ACCOUNT_NUMBER", accountNumber);
		editor.apply();
	}
	
	/**
	 * The first back press (repeat count 0) opens MainActivity, finishes this activity, moves the
	 * task back, disposes ActiveAndroid and exits the process, so the super call below runs only
	 * for other keys or repeats.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent mainIntent = new Intent(MainAccountActivity.this, MainActivity.class);
			startActivity(mainIntent);
			finish();
			moveTaskToBack(true); 			
			ActiveAndroid.dispose();
			Runtime.getRuntime().gc();
			Runtime.getRuntime().freeMemory();
			System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
	}////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * On API 23 and above, checks fine location through reflection and requests fine and coarse
	 * location together when it is not granted; below 23 it does nothing.
	 */
	private void checkLocationPermission() {
		   boolean Fbool    = false;
			   Log.e("TAG", " +++ CheckForCoarseLocationPermission");
		   if (Build.VERSION.SDK_INT >= 23) {   
					 
						  try {
							  Method M_check =Activity.class.getMethod("checkSelfPermission",new Class[]{String.class});
								  
								  // invoke returns a boxed Integer, which is compared to
								  // PERMISSION_GRANTED through its string form; any reflection or
								  // parse failure leaves Fbool false and leads to a request.
								  if (Integer.parseInt(M_check.invoke(this,new Object[]{Manifest.permission.ACCESS_FINE_LOCATION}).toString())
								              == PackageManager.PERMISSION_GRANTED){
								          Fbool   = true;
								  }
						  } catch (Exception e) {
							  Fbool   = false;
						  }
					 
				   
				   if (!Fbool){
					   Method M_Request = null;
					   try {
							   M_Request =Activity.class.getMethod("requestPermissions", new Class[]{String[].class, int.class});
						   
						   // The fixed request code comes back to the platform's permission result
						   // callback; failures of the reflective call are ignored.
						   M_Request.invoke(this,new Object[]{new String[] {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},74565});
					   } catch (Exception e) {
						   // permission request failures are ignored
					   }			
				   }
		   }	   
	   }
	
	/**
	 * Shows a non-cancelable dialog for the Bluetooth device name, prefilled from mytextfile.txt
	 * in internal storage. OK saves the name and tries to connect, SCAN picks a name from
	 * discovery, and Cancel only closes the dialog.
	 */
	public void showConfigFile() {
		final Dialog configDialog =  new  Dialog(context);
		configDialog.getWindow();
		configDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		configDialog.setCancelable(false);
		configDialog.setContentView(R.layout.dlg_btconfig);

		TextView lblTitle 	= (TextView)configDialog.findViewById(R.id.textView1);
		TextView lblEntBT	= (TextView)configDialog.findViewById(R.id.textViewEnterBT);

		lblTitle.setWidth(400);

		btNameField = (EditText)configDialog.findViewById(R.id.edt_btconfig);

		if (fileExistance("mytextfile.txt")) {
			Log.e(TAG,"file exists");
			try{
				FileInputStream fin = openFileInput("mytextfile.txt");
				InputStreamReader inputStreamReader = new InputStreamReader(fin);
				char[] inputBuffer = new char[100];
				Sbtname = "";
				int charRead;

				// Reads in 100-char chunks and appends them, so a 130-char name arrives as 100
				// plus 30 characters.
				while ((charRead = inputStreamReader.read(inputBuffer))>0) {                      
					// char to string conversion
					String readstring = String.copyValueOf(inputBuffer,0, charRead);
					Sbtname += readstring;

				}
				inputStreamReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Sbtname is never assigned null in this class, so the field is always set, either to the
		// last loaded name or to empty text.
		if ((Sbtname != null) || (Sbtname != null)) {
			Log.e(TAG,"s!==null");
			btNameField.setText(Sbtname);
		}

		Button btnOK 		= (Button)configDialog.findViewById(R.id.btn_OK);
		Button btnSCAN 		= (Button)configDialog.findViewById(R.id.btn_Scan);
		Button btncancel 	= (Button)configDialog.findViewById(R.id.btn_cancel);

		btnOK.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {

				FileOutputStream fOut;
				try {
					openFileOutput("mytextfile.txt",MODE_PRIVATE);

					openFileInput("mytextfile.txt");

					// MODE_PRIVATE replaces the earlier content, so the file holds only the text
					// typed now, which may be empty.
					fOut = openFileOutput("mytextfile.txt",MODE_PRIVATE);

					OutputStreamWriter osw = new OutputStreamWriter(fOut);

					//---write the string to the file---
					osw.write(btNameField.getText().toString());

					try {
						osw.close();
					} catch (IOException e) {

						e.printStackTrace();
					}
					Toast.makeText(getBaseContext(),"BTname saved successfully!",Toast.LENGTH_SHORT).show();
				} catch (FileNotFoundException e) {        
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}

				// An empty name posts message 3, which shows the "Do BT Config" toast; the
				// connection checks below still run.
				if (btNameField.length()==0) 
				{
					handler.obtainMessage(3,"Do BT Config").sendToTarget();      	  		
				}

				// With a link already up, only a message is shown. Otherwise the adapter must be
				// on, and ConnectSavedDeviceTask rereads the name just saved and starts the scan.
				// The dialog closes in every case.
				if(BluetoothComm.BTconnected) {
					dlgMessage("Bluetooth already connected to another device, Please do BT disconnect & retry ");
				}
				else if (!BluetoothComm.BTconnected) {
					if (mBtAdapter.isEnabled()==false) { 
						Toast.makeText(MainAccountActivity.this,"BT is turned OFF",Toast.LENGTH_SHORT).show();

					} else if (mBtAdapter.isEnabled()) {
						new ConnectSavedDeviceTask().execute("");
					}
				}	 
				configDialog.dismiss();				
			}
		});

		btnSCAN.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {              

				// If the adapter is off, the system enable prompt comes first, and
				// onActivityResult opens the discovery screen after RESULT_OK; the chosen name is
				// only written into the field and still needs OK to be saved.
				if (!mBtAdapter.isEnabled()) {
					// Bluetooth is not enabled. Enable it
					Intent intentRqstEnableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(intentRqstEnableBT, REQUEST_BT_ENABLE);                   
				} else {
					// Show all Fixtures present in the system
					Intent intentActBTDiscover = new Intent(MainAccountActivity.this, Act_BTDiscovery.class);
					startActivityForResult(intentActBTDiscover, REQUEST_BT_DISCOVER);
				}
			}
		});

		btncancel.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}
	
	/**
	 * Runs every time the activity becomes visible, so the saved-device flow repeats on each
	 * return; loadSavedDevice returns IGNORECASE while a link is already marked connected. Nothing
	 * happens until mBtAdapter has been set.
	 */
	@Override
	protected void onStart() {
		Log.e(TAG, "++ onStart ++");
		if(mBtAdapter != null){
			if (!mBtAdapter.isEnabled()) {
				Log.e(TAG,"BT Not Enabled");
				try{
					// Turn on Bluetooth
					mBtAdapter.enable(); 
					SystemClock.sleep(2600);
					if(mBtAdapter.isEnabled()==false)
					{
						Log.e(TAG,"Unable to start BT.....! ");
						Toast.makeText(MainAccountActivity.this,"Unable to start BT\nClosing Application",Toast.LENGTH_SHORT).show();
					}
					Log.e(TAG,"About to connect BT ");                     
					mGP = (BankMillApplication)getApplicationContext();
					new ConnectSavedDeviceTask().execute("");        

				}
				catch(Exception e2){
					Log.e(TAG,"BT Turn on Exception generated.....! ");
					e2.printStackTrace();
				}
			}  
			else if(mBtAdapter.isEnabled()){
				Log.e(TAG,"BT ENABLED");
				mGP = (BankMillApplication)getApplicationContext();

				if (btDisconnected) {
					Log.e(TAG,"bluetooth is disconnected");
				}
				else{
					new ConnectSavedDeviceTask().execute("");        
				}  
			}
		}
		super.onStart();
	}
	
	/**
	 * Only logs; no Bluetooth state is released on pause.
	 */
	@Override
    protected void onPause() {
		Log.e(TAG,"++++++++ON PAUSE++++++++");
		super.onPause();
    }
	
	/**
	 * Chains the two Bluetooth screens: a granted enable request opens discovery, and a discovery
	 * result puts its "NAME" extra into the configuration dialog's field.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
	 String sBtname="";
	  Log.e(TAG,"onActivity result... requestcode"+requestCode+"...resultcode..."+resultCode+" intentdata...."+data);
      switch (requestCode) {

        case REQUEST_BT_ENABLE:
          // When the request to enable Bluetooth returns
          if (resultCode == Activity.RESULT_OK) {
           // Bluetooth is now enabled
           // Launch the DeviceListActivity to see devices
              Log.e(TAG, " REQUEST_BT_ENABLE..... Activity.RESULT_OK  ");  
           Intent intentActDiscover = new Intent(this, Act_BTDiscovery.class);
           startActivityForResult(intentActDiscover, REQUEST_BT_DISCOVER);      
          }
          break;

        case REQUEST_BT_DISCOVER:
           if (resultCode == Activity.RESULT_OK) {
                  Log.e(TAG,"REQUEST_BT_DISCOVER....Activity.RESULT_OK");
                  // getExtras() and the "NAME" key are expected on every RESULT_OK from
                  // Act_BTDiscovery.
                  sBtname = data.getExtras().getString("NAME");
                  Log.e(TAG,"sBtname...."+sBtname);  
                  btNameField.setText(sBtname);
           }
          break;
      }
	}
	
	/**
	 * Checks for the file in the app's private internal files directory, where openFileInput and
	 * openFileOutput read and write.
	 */
	public boolean fileExistance(String fname){
		File file = getBaseContext().getFileStreamPath(fname);
		return file.exists();   
	}
	
	/**
	 * Searches for targetDeviceName: onPreExecute starts discovery on the main thread,
	 * doInBackground waits for a receiver flag, and onPostExecute cancels discovery and connects
	 * when the name was matched.
	 */
	class ScanDeviceTask extends AsyncTask<String, Integer, Integer>{

		private ProgressDialog progressDialog = null;

		/**
		 * DEV_TIMEOUT and ERROR share the value 1, but a timeout is rewritten to DEV_FOUND before
		 * returning, so onScanResult sees 1 only when the adapter is off.
		 */
		private static final int DEV_FOUND        = 2;
		private static final int ERROR            = 1;

		@Override
		protected Integer doInBackground(String ... params) {

			return searchDevice(params);
		}

		@Override
		public void onPostExecute(Integer result) {

			onScanResult(result);
		}

		@Override
		public void onPreExecute() { 
			Log.e(TAG,"scanDeviceTask   onPreExecute....");
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Searching Device...."+targetDeviceName);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();             
			try {
				startBluetoothSearch();        
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG,"Exception...."+e);
			}    
		}
		private static final int DEV_TIMEOUT = 1;
		protected Integer searchDevice(String ... params) {
			int              iRetval=DEV_TIMEOUT;

			Log.e(TAG,"scanDeviceTask   doInBackground....");
			if (mBtAdapter.isEnabled()==false) {
				return ERROR;	
			}

			// The wait polls every 100 ms, at most 200 times. Since 20000 is a multiple of 100,
			// timeout reaches exactly 0 when it runs out.
			int timeout = 20000; // scan for up to 20 seconds
			int delayInMillis=100;
			while (timeout > 0) {

				if( (discoveryFinished==true) || (deviceFound==true)){

					iRetval  = DEV_FOUND;
					break;
				}
				else{

					timeout -= delayInMillis;
					SystemClock.sleep(delayInMillis);
				}
			}

			// At timeout both flags are false, so onScanResult takes neither inner branch and no
			// connection is tried.
			if (timeout==0){ 
				Log.e(TAG,"scanDeviceTask Returning due to timeout...");
				iRetval = DEV_FOUND;
			} 
			return iRetval; 
		}        

		/**
		 * Runs on the main thread: closes the progress dialog, stops any ongoing discovery, then
		 * connects to DEVICE_MAC only when foundReceiver matched the name.
		 */
		public void onScanResult(Integer result) {
			Log.e(TAG,"ScanDeviceTask...OnPostExecute....");
			if(progressDialog.isShowing()) { progressDialog.dismiss();}
			if(mBtAdapter.isDiscovering()) 
			{ 
				mBtAdapter.cancelDiscovery();
			}

			if (result == DEV_FOUND) {

				if (deviceFound) {
					Log.e(TAG,"ScanDevicTask Device found......"+deviceFound);      

					new ConnectDeviceTask().execute(DEVICE_MAC);
				}
				else if (discoveryFinished) {
					// When discovery ended without a match, finishedReceiver has already shown the
					// configuration dialog and a toast, so only a log entry is written here.
					Log.e(TAG,"Discovery finished...."+discoveryFinished);
					Log.e(TAG," We must start a RE-SCAN but i am not sure yet.....");                 	               	
				}
			}
			else 
			if(result == ERROR) //BT is OFF
			{        	
				Toast.makeText(MainAccountActivity.this,"BT is OFF",Toast.LENGTH_SHORT).show();
			}			
		}

	}
    
	/**
	 * Opens the Bluetooth link to the MAC address in params[0] in the background and, on success,
	 * builds every static device object on the link's streams; the result on the main thread
	 * closes the progress dialog and reports success.
	 */
	class ConnectDeviceTask extends AsyncTask<String, Integer, Integer> {
   
        private ProgressDialog progressDialog = null;
        
        /**
         * connectToDevice returns only CONN_SUCCESS or CONN_FAIL.
         */
        private static final int CONN_SUCCESS   =2;
        private static final int CONN_FAIL      =1;
        private static final int CONN_NO_DEVICE =3;
        private static final int IGNORECASE     =4;
        
        /**
         * Read on the device during doInBackground and only logged in onConnectResult.
         */
        int batteryLevel;
        String firmwareVersion;
        boolean connected =false;
        
 
         @Override
        protected Integer doInBackground(String ... params) {

              return connectToDevice(params);
        }

        @Override
        public void onPostExecute(Integer result) {

              onConnectResult(result);
        }

        @Override
        public void onPreExecute() { 

              Log.e(TAG,"ConnectSocketTaskl..... OnPreExecute...");
              progressDialog = new ProgressDialog(context);
              progressDialog.setMessage("Connecting....");
              progressDialog.setCancelable(false);
              progressDialog.setCanceledOnTouchOutside(false);

              progressDialog.show();    
        }
  
       protected Integer connectToDevice(String... params) {
		    Log.e(TAG,"ConnectSocketTask1....doinBackground..");
		    Integer iRetval  = CONN_FAIL;
		    Log.e(TAG,"connSocketTask Dev to Connect : "+params[0]);
      
		    /* If previous bluetooth connection exists */
		          if ( (bluetoothComm != null) && (bluetoothComm.isConnect() == true)) {
		            // Any earlier open link is closed before a new BluetoothComm replaces it.
		            bluetoothComm.closeConn();
		          }
		      /* Start Bluetooth to connect with selected device */
		          bluetoothComm = new BluetoothComm(params[0]);
		          
		          // Connect to remote device 
		
		      try{
		    	  // An exception leaves connected false, which leads to CONN_FAIL.
		    	  connected = bluetoothComm.createConn1();
		      }
		      catch(Exception e){
		    	  e.printStackTrace();
		    	  Log.e(TAG,"Exception Occuredd...."+e);
		      }
		      if (connected) {
		    	  Log.e(TAG,"Bluetoothcomm... bRetval......"+connected);
		    	  try {
						// The 2000 ms pause comes before the streams are wrapped. Every device
						// object shares the same output, input and insSetup.
						Thread.sleep(2000);
			          MainAccountActivity.output=BluetoothComm.mosOut;
	                  MainAccountActivity.input=BluetoothComm.misIn;
	                  MainAccountActivity.insPrinter = new Printer(insSetup,output,input);
	                  MainAccountActivity.intFps = new FPS(insSetup,output,input);
	                  MainAccountActivity.insMagcard = new MagCard(insSetup,output,input);
	                  MainAccountActivity.insSmartcard = new SmartCard(insSetup,output,input);
	                  MainAccountActivity.insSerialPort1 = new SerialPort1(insSetup,output,input);
	                  MainAccountActivity.insSerialPort2 = new SerialPort2(insSetup,output,input);
	                  MainAccountActivity.clscr = new Clscr(insSetup,output,input);
	                  MainAccountActivity.sam = new SAM(insSetup,output,input);
	                  batteryLevel = insPrinter.iGetBatteryStatus();
	                  firmwareVersion = insPrinter.sGetFirmwareVersion();            
		    	  } catch (Exception e) {
						e.printStackTrace();
					}
		          // CONN_SUCCESS is returned even if building the device objects or reading
		          // battery or firmware threw, because that exception is only printed.
		          iRetval = CONN_SUCCESS;
		      }
		      else { 
		    	  	Log.e(TAG,"Bluetoothcomm...bRetval......"+connected);
                	iRetval = CONN_FAIL;
		      }      
		      return iRetval;
      
       }
       /**
        * On success the dialog is closed and the connect-success message is shown; the failure and
        * other codes only close the dialog and log, except CONN_NO_DEVICE, which also asks for BT
        * configuration.
        */
       public void onConnectResult(Integer result) {
            if (CONN_SUCCESS == result ) { 
                  if(help){
                        Log.e(TAG,"Bluetooth connected Successfully");
                  }
                  
                  try {
                        Log.e(TAG,"insserrioport2 is instantiated");                        
                        Log.e(TAG,"clscr is instantiated"); 
                        Log.e(TAG,"sam is instantiated");
                        Log.e(TAG,"Battery Value.........: "+batteryLevel);
                        Log.e(TAG,"sFIRMWARE VERSION...."+firmwareVersion);
                        progressDialog.dismiss();  
                   btConnectedFlag = true;
                        
	                 dlgMessage(getString(R.string.actMain_msg_device_connect_succes));
	                     }
	                     catch (Exception e) {
	                               progressDialog.dismiss();
	                               e.printStackTrace();
	              }                 
            }
             else
             if (CONN_NO_DEVICE == result ) {
                  progressDialog.dismiss();
                  if(help){
                        Log.e(TAG,">>>>> CONN_NO_DEVICE Bletooth No device is set");  
                  }
                  dlgMessage("Pleaseee do BT Config in Menu");
                  
            }
             else if (CONN_FAIL==result) {
                  Log.e(TAG,">>>>> CONN_FAIL 11111Bletooth connection fail");
                  progressDialog.dismiss();
             }
             else if (IGNORECASE==result) {
                  progressDialog.dismiss();
                  if(help){
                        Log.e(TAG,">>>>> IGNORECASE");
                  }
             }

            else{
                  progressDialog.dismiss();
                  if(help){
                  Log.e(TAG,">>>>> else Bletooth connection fail");
                  }
            }
      }
}

	/**
	 * First stage of the automatic connection: loads the saved device name in the background and
	 * decides whether to ask for configuration, do nothing, or start ScanDeviceTask for that name.
	 */
	class ConnectSavedDeviceTask extends AsyncTask<String, Integer, Integer> {
    
    private ProgressDialog progressDialog = null;
    
    /**
     * DEVICE_NAME_LOADED (0) reaches the final else in onSavedDeviceResult and starts the scan.
     */
    private static final int DEVICE_NAME_LOADED = 0;
    private static final int CONN_FAIL      =1;
    private static final int CONN_NO_DEVICE =3;
    private static final int IGNORECASE     =4;
    
    /**
     * Returns CONN_NO_DEVICE when the file is missing or empty, IGNORECASE when
     * BluetoothComm.BTconnected is true, and DEVICE_NAME_LOADED otherwise, after copying the name
     * into targetDeviceName. Example: a file holding "BT-01" while no link is up sets
     * targetDeviceName to "BT-01" and returns 0.
     */
    protected Integer loadSavedDevice(String ... params) {
    	Integer iRetval = CONN_NO_DEVICE;
		Log.e(TAG, "connSocketTask doInBackground");
		if (fileExistance("mytextfile.txt")){
			Log.e(TAG,"file exists");
			try{
				FileInputStream fin = openFileInput("mytextfile.txt");
				InputStreamReader inputStreamReader = new InputStreamReader(fin);
				char[] inputBuffer = new char[100];
				Sbtname = "";
				int charRead;

				// Same chunked read as showConfigFile; a read error still leaves whatever was read
				// so far in Sbtname.
				while ((charRead = inputStreamReader.read(inputBuffer))>0) {                      
					// char to string conversion
					String readstring = String.copyValueOf(inputBuffer,0, charRead);
					Sbtname += readstring;

				}
				inputStreamReader.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			if (Sbtname !=null && Sbtname.length()!=0) {

				if ((Sbtname != null) || (Sbtname != null)) {
					Log.e(TAG,"s!==null");

				}

				if(BluetoothComm.BTconnected) {
					Log.e(TAG,">>>>> Its already connected.........");
					iRetval = IGNORECASE;

				}
				else{
					Log.e(TAG,">>>>> Its NOT connected.........");
					// targetDeviceName is set here on the background thread and read later by
					// ScanDeviceTask and foundReceiver.
					targetDeviceName = Sbtname;
					Log.e(TAG,"ConnectsocketTask.....DEVICENAME.." +targetDeviceName+
							"..DeviceMac....."+DEVICE_MAC);
					iRetval = DEVICE_NAME_LOADED;
				}
			}
			else
			{
				iRetval = CONN_NO_DEVICE;
			}

		} else {
			Log.d(TAG, "connSocketTask doInBackground NO Name in shared Pref");
			iRetval = CONN_NO_DEVICE;
		}
		return iRetval;
	}

     
    @Override
    protected Integer doInBackground(String ... params) {

        return  loadSavedDevice(params);
    }

    @Override
    public void onPostExecute(Integer result) {

          onSavedDeviceResult(result);
    }

    @Override
    public void onPreExecute() {

          Log.e(TAG,"connSocketTask onPreExecute");
          progressDialog = new ProgressDialog(context);
          progressDialog.setMessage(getString(R.string.actMain_msg_device_connecting));
          progressDialog.setCancelable(false);
          progressDialog.setCanceledOnTouchOutside(false);

          progressDialog.show();
    }
    
/**
 * Routes on the loaded result: no saved name opens the configuration dialog, an existing link is
 * ignored, and a loaded name starts the scan.
 */
public void onSavedDeviceResult(Integer result) {
	   Log.e(TAG,"connSocketTask onPostExecute"+result);
	   progressDialog.dismiss();
	     if (CONN_NO_DEVICE == result ) {
	      progressDialog.dismiss();
	      if(help){
	           Log.e(TAG,">>>>> CONN_NO_DEVICE Bletooth No device is set");  
	           }
	           showConfigFile();
	     }
	     else  if (IGNORECASE==result) {
	      progressDialog.dismiss();
	      if(help){
	       Log.e(TAG,">>>>> IGNORECASE");
	      }
	     }
	     else if (CONN_FAIL==result) {
	      progressDialog.dismiss();
	      if(help){
	       Log.e(TAG,">>>>> CONN_FAIL 11111Bletooth connection fail");
	      }
	      dlgMessage(getString(R.string.actMain_msg_device_connect_fail));
	     }
	     else
	     {
	      // targetDeviceName was set by loadSavedDevice just before this result arrived.
	      new ScanDeviceTask().execute(targetDeviceName);
	     }
	   }
	 }
////////////////////////////////////////////////////////////////////////////////////////////
	
  private void startBluetoothSearch(){	  
        // Resets the flags before registering so a value left from an earlier scan cannot end the
        // new poll at once; both receivers are unregistered only by finishedReceiver.
        Log.e(TAG,"Start search()");
        discoveryFinished = false;
        deviceFound       = false;

        // Register for broadcasts when discovery has finished
        IntentFilter filtr_finished = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(finishedReceiver, filtr_finished);
  
        // Register for broadcasts when a device is discovered
        IntentFilter filtr_found = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(foundReceiver, filtr_found);
  
        // startDiscovery returns at once; results arrive through the two receivers.
        mBtAdapter.startDiscovery();
  }  
  
  /**
   * Handles each discovered device on the main thread and records its MAC when its name equals
   * targetDeviceName exactly, case included. Discovery keeps running; ScanDeviceTask's poll picks
   * up deviceFound.
   */
  private BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
         
              Log.i(TAG,"_foundReceiver Bluetooth device found :");
              BluetoothDevice   device     = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
              String            devName    = "";
              Bundle            extras     = intent.getExtras();
      
              Log.d(TAG,"_foundReceiver MAC  : "+device.getAddress());		
              Log.d(TAG,"_foundReceiver RSSI : "+extras.get(BluetoothDevice.EXTRA_RSSI));
              Log.d(TAG,"_foundReceiver COD  : "+extras.get(BluetoothDevice.EXTRA_CLASS));
              if (device.getBondState()==BluetoothDevice.BOND_BONDED){
                    Log.d(TAG,"_foundReceiver BOND : Paired");
              }
              else{
                    Log.d(TAG,"_foundReceiver BOND : NOT Paired");
              }
              // A name may be missing at first; the loop sleeps 300 ms up to 10 times (at most 3 s
              // on the main thread) and breaks when count reaches 0 with the name still null.
              int count = 10;
              while (device.getName()==null){
        
                    Log.i(TAG,"_foundReceiver Try : "+count);
                    if (count==0){

                          Log.e(TAG,"_foundReceiver DEVICE NAME CANNOT BE IDENTIFIED for MAC : "+device.getAddress());
                          break;
                    }
                    SystemClock.sleep(300);
                    count--;
              }
              devName = device.getName();
              Log.e(TAG,"_foundReceiver Device Name is "+devName+" for MAC : "+device.getAddress());
              // equals(null) is false, so a device whose name never resolves cannot match.
              if (targetDeviceName.equals(devName)){

                    Log.d(TAG,"_foundReceiver Device Identified");
                    DEVICE_MAC    = device.getAddress();
                    deviceFound   = true; 
              }          
        }
  };
 
  /**
   * Fires when discovery ends, which also happens after cancelDiscovery. It unregisters both
   * receivers, then stops discovery if a device matched, or else reopens the configuration dialog.
   */
  private BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

              Log.d(TAG, "_finshedReceiver Bluetooth scanning is finished");
              // Setting this flag ends ScanDeviceTask's wait even when no device matched.
              discoveryFinished = true;
              unregisterReceiver(foundReceiver);
              unregisterReceiver(finishedReceiver);
              if (deviceFound){
                    Log.d(TAG, "_finshedReceiver Not required as device is found");
                    mBtAdapter.cancelDiscovery();
              }
              else{
                    Log.d(TAG, "_finshedReceiver Device NOT Found");
                    showConfigFile();
                    	 Toast.makeText(MainAccountActivity.this, "Device NOT Found", Toast.LENGTH_LONG).show(); 
              }
        }
  };
	
	/**
	 * Closes the link and turns the adapter off. If bluetoothComm was never created, the
	 * NullPointerException is caught, so disable() is skipped and only super.onDestroy runs.
	 */
	@Override
	protected void onDestroy()  {
		try{
					Log.e(TAG,"ON DESTROY");
					bluetoothComm.closeConn();
					mBtAdapter.disable();
					Log.e(TAG,"before super.ondestroy0");
		}  
		catch(Exception e){
			// ignored
		}
		super.onDestroy();
	}
	
	/**
	 * Posts UI work onto the main thread. Message 1 shows an alert and then, having no break, also
	 * runs message 2's text update; message 2 sets the custom dialog's text; message 3 shows obj
	 * as a short toast. In this class only message 3 is sent, from the configuration dialog's OK
	 * button.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {



		public void handleMessage(Message msg) {
			switch(msg.what)
			{

				case 1: //Used for Dailogbox
				{
					String title = (String)msg.obj;
					showdialog(title);

				}
				// falls through to the progress dialog update

				case 2: //Used for ProgressDailog box
				{
					// A missing dialog or view throws here, and the exception is only printed.
					try
					{					
						TextView tvMessage = (TextView)dlgCustomdialog.findViewById(R.id.tvMessage);
						tvMessage.setText(""+msg.obj);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				break;

				case 3:
				{
					Toast.makeText(context,(String)msg.obj,Toast.LENGTH_SHORT).show();
				}
				break;

			}
		}
	};
	
	/**
	 * Shows a non-cancelable alert titled "BankMill" with msg and an OK button that dismisses it.
	 */
	public void showdialog(String msg) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("BankMill");
		alertDialogBuilder.setMessage(msg).setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}

		});
		AlertDialog alertDialog1 = alertDialogBuilder.create();
		alertDialog1.show();
	}
	/**
	 * Shows a non-cancelable dialog built from the dlg_message layout with strMessage; only its
	 * button closes it.
	 */
	public void dlgMessage(String strMessage) {
		Dialog dlg	= new Dialog(MainAccountActivity.this);

		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.dlg_message);
		dlg.setCancelable(false);

		TextView tv_title1 	= (TextView)dlg.findViewById(R.id.tv_title1);
		tv_title1.setWidth(400);

		TextView   tvMsg 		= (TextView)dlg.findViewById(R.id.tv_Meaasge);
		Button     btnYes		= (Button)dlg.findViewById(R.id.btn_Yes);       

		tvMsg.setText(strMessage);

		btnYes.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}
	/**
	 * Shows the fragment for a drawer position; the positions match the order of the items built
	 * in setupDrawer.
	 */
	private void showDrawerFragment(int position) {
		switch (position) {
			case 0:
				homeFragment = new HomeFragment();
				// Starts a fresh Bundle, dropping keys such as "accountBalance", "strMode" and
				// "intCheckedId" added by earlier clicks, then repeats onCreate's normal path,
				// preferences and navigation enabling included.
				fragmentArgs = new Bundle();
				fragmentArgs.putString("bankName", bankName);
				fragmentArgs.putInt("pin", pin);
				fragmentArgs.putString("mobileNumber", mobileNumber);
				fragmentArgs.putString("password", password);
				fragmentArgs.putStringArray("accountDetails", accountDetails);
				fragmentArgs.putString("account", accountNumber);
				fragmentArgs.putString("CustomerTxnAllowed", customerTxnAllowed);
				homeFragment.setArguments(fragmentArgs);
				createSharedPreference();
				homeButton.setEnabled(true);
				balanceButton.setEnabled(true);
				statementButton.setEnabled(true);
				transferButton.setEnabled(true);
				balanceButton.setEnabled(true);
				passbookButton.setEnabled(true);
				homeLabel.setEnabled(true);
				balanceLabel.setEnabled(true);
				statementLabel.setEnabled(true);
				transferLabel.setEnabled(true);
				passbookLabel.setEnabled(true);
				getFragmentManager().beginTransaction().replace(R.id.main_fragment, homeFragment).addToBackStack(null).commit();

				break;
			// Same as onCreate's forced password-change path: needs a non-empty accountDetails,
			// adds no back stack entry, and disables the bottom icons and labels; in this class
			// only drawer item 0 enables them again.
			case 1:
				ChangePasswordFragment fragment = new ChangePasswordFragment();
				Bundle args = new Bundle();
				args.putString("account", accountDetails[0].split("\\|")[0]);
				args.putString("bankName", bankName);
				args.putInt("pin", pin);
				args.putString("mobileNumber", mobileNumber);
				args.putString("CustomerTxnAllowed", customerTxnAllowed);
				args.putString("password", password);
				fragment.setArguments(args);
				homeButton.setEnabled(false);
				balanceButton.setEnabled(false);
				statementButton.setEnabled(false);
				transferButton.setEnabled(false);
				passbookButton.setEnabled(false);
				homeLabel.setEnabled(false);
				balanceLabel.setEnabled(false);
				statementLabel.setEnabled(false);
				transferLabel.setEnabled(false);
				passbookLabel.setEnabled(false);
				getFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).commit();

				break;


			// Reachable only when the drawer was built with three items; the fragment gets its own
			// Bundle, with strMode falling back to "Personal Banking" when mode is null.
			case 2:
				AgentFingerPrintCustomerRegistration fpFragment = new AgentFingerPrintCustomerRegistration();
				Bundle argsPageFP = new Bundle();
				argsPageFP.putString("mobileNumber", mobileNumber);
				argsPageFP.putString("password", password);
				argsPageFP.putString("bankName", bankName);
				argsPageFP.putInt("pin", pin);
				argsPageFP.putString("account", accountNumber);
				argsPageFP.putString("strMode", mode == null ? "Personal Banking" : mode);
				fpFragment.setArguments(argsPageFP);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.main_fragment, fpFragment);
				transaction.addToBackStack(null);
				transaction.commit();
				break;

		}
	}


	}
