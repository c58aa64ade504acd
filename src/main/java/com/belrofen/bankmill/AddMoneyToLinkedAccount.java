/*
 * Lets the customer add money from a card to their default account. On creation it sets the
 * header, asks the server for fund source types to fill one spinner, and fills the expiry month
 * and year spinners. Submitting checks the fund source, email and description locally, then sends
 * the card details in a validation request and reads a four-part reply separated by '#'. A code of
 * 200 with a URL opens that URL and clears the form. Both requests carry the login id and password
 * from the arguments bundle. The back button puts TransferBeneficiariesFragment in place of this
 * fragment.
 */
package com.belrofen.bankmill;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrofen.bankmill.apiservice.RequestAPI;
import com.belrofen.bankmill.application.BankMillApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class AddMoneyToLinkedAccount extends Fragment {

	TransferBeneficiariesFragment transferFragment;
	Button submitButton, backButton;
	/**
	 * Maps each fund source display name to all fields of its record, as filled in loadAccounts.
	 */
	HashMap accountsByName;
	TextView headerView;
	Spinner monthSpinner;
	Spinner yearSpinner;
	Spinner fundSourceSpinner;
	EditText cardNameField;
	EditText cardNumberField;
	EditText cvvField;
	EditText amountField;
	EditText descriptionField;
	EditText emailField;
	/**
	 * The six expiry years offered, starting at the current year.
	 */
	private Integer[] years;
	String debitAccount = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.addmoney, container, false);
		headerView = (TextView) rootView.findViewById(R.id.addMoneyHeader);
		cardNumberField = (EditText) rootView.findViewById(R.id.CreditDebitCardNo);
		cardNameField = (EditText) rootView.findViewById(R.id.NameOnCard);
		fundSourceSpinner = (Spinner) rootView.findViewById(R.id.FundSourceType);
		monthSpinner = (Spinner) rootView.findViewById(R.id.monthsSelExpD);
		yearSpinner = (Spinner) rootView.findViewById(R.id.yearsSelExpD);
		cvvField = (EditText) rootView.findViewById(R.id.CVVNo);
		amountField = (EditText) rootView.findViewById(R.id.txtAddMoneyAmount);
		submitButton = (Button) rootView.findViewById(R.id.submit);
		backButton = (Button) rootView.findViewById(R.id.back);
		descriptionField = (EditText) rootView.findViewById(R.id.AddMoneyDescription);
		emailField = (EditText) rootView.findViewById(R.id.emailAddMoney);
		// debitAccount must be set before loadAccounts runs, because both the request and the SELF
		// BANK ACCOUNT row use it.
		debitAccount = BankMillApplication.CustomerDefaultAccount;
		// The account number is appended to the header text the layout already holds.
		String headerTxt = (String)headerView.getText() + debitAccount;
		headerView.setText(headerTxt);
		
		loadAccounts();
		initSpinners();

		
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				transferFragment = new  TransferBeneficiariesFragment();
				
				// The same arguments bundle is handed on, so the login details reach the next
				// screen.
				Bundle b = AddMoneyToLinkedAccount.this.getArguments();
				transferFragment.setArguments(b);
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.beginTransaction().replace(R.id.main_fragment, transferFragment).commit();
				
			}	
		});
		
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitAddMoney();
			}
		});
				
		return rootView;
	}


	private void initSpinners() {
		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		// getExpMonth turns the chosen label into a two-digit number, so labels other than
		// three-letter month names are sent as 00.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.months_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		monthSpinner.setAdapter(adapter);
		
		// A current year Y gives the choices Y through Y+5.
		years = new Integer[] {year, year+1, year+2, year+3, year+4, year+5};
		ArrayAdapter<Integer> adapter1 = new ArrayAdapter<Integer>(getActivity(),
				android.R.layout.simple_spinner_item, years);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearSpinner.setAdapter(adapter1);
	}
	
	/**
	 * The accountsData response is a list of records separated by "~", with fields separated by
	 * "`". The second field is the display name and the key in accountsByName. "SELF BANK ACCOUNT"
	 * is shown as the debit account number instead. A failure is toasted and leaves the spinner
	 * without an adapter.
	 */
	private void loadAccounts() {
		String customerMobileNumber = "";
		String loginPassword = "";
		String errorCode = "";
		String errorMessage = "";
		String status = "";
		String customerId = "";
		
		try {
			accountsByName = new HashMap();
			JSONObject jsonInput = new JSONObject();

			jsonInput.put("deliveryChannelInterface", "MOBILE BANKING");
			jsonInput.put("debitBankCustomerAccountNo", debitAccount);
			jsonInput.put("deliveryChannelService", "BeneficiaryFundSourceType");

			Bundle extras = getArguments();
			// Without arguments, the login fields go out as empty strings.
			if (extras != null) {
				customerMobileNumber = extras.getString("mobileNumber");
				loginPassword = extras.getString("password");
				customerId = customerMobileNumber;
			} 

			jsonInput.put("LoginPassword", loginPassword);
			jsonInput.put("LoginId", customerMobileNumber);
			jsonInput.put("CustomerMobileNo", customerId);
			JSONObject resultJson = RequestAPI.sendRequest(jsonInput, "CxsGasTransaction");

			if (!resultJson.isNull("errorCode")) {
				errorCode = resultJson.getString("errorCode");
			}
			if (!resultJson.isNull("errorMesage")) {
				errorMessage = resultJson.getString("errorMesage");
			}
			if (!resultJson.isNull("status")) {
				status = resultJson.getString("status");
			}

			String data = "";
			if (!resultJson.isNull("accountsData")) {
				data = resultJson.getString("accountsData");
			}
			// A missing or empty accountsData splits into one empty record. That record has no
			// second field and adds nothing, so the spinner stays empty.
			String[] accountData = data.split("~");

			ArrayList<String> list = new ArrayList<String>();

			for (int i = 0; i < accountData.length; i++) {
				String[] name = accountData[i].split("`");
				// Records with fewer than two fields are skipped. A repeated name replaces the
				// earlier entry in accountsByName but still adds another spinner row.
				if (name != null && name.length > 1) {
					String p = name[1];
					accountsByName.put(p, name);
					if (p != null && p.trim().equalsIgnoreCase("SELF BANK ACCOUNT")) {
						list.add(debitAccount);
					}
					else {
						list.add(p);
					}
				}
			}
			
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fundSourceSpinner.setAdapter(dataAdapter);
			fundSourceSpinner.setSelection(0);
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "Server is Down.Please wait for some time.", Toast.LENGTH_LONG).show();
		}

	}
	
	 /**
	  * Maps a three-letter month name in any letter case to its two-digit number, so "Mar" or
	  * "MAR" gives 03. Any other text gives 00.
	  */
	 public String getExpMonth(String expMon) {
		 	String retExpMon = "00";
		 	if (expMon.equalsIgnoreCase("JAN"))
		 		retExpMon = "01";
		 	if (expMon.equalsIgnoreCase("FEB"))
		 		retExpMon = "02";
		 	if (expMon.equalsIgnoreCase("MAR"))
		 		retExpMon = "03";
		 	if (expMon.equalsIgnoreCase("APR"))
		 		retExpMon = "04";
		 	if (expMon.equalsIgnoreCase("MAY"))
		 		retExpMon = "05";
		 	if (expMon.equalsIgnoreCase("JUN"))
		 		retExpMon = "06";
		 	if (expMon.equalsIgnoreCase("JUL"))
		 		retExpMon = "07";
		 	if (expMon.equalsIgnoreCase("AUG"))
		 		retExpMon = "08";
		 	if (expMon.equalsIgnoreCase("SEP"))
		 		retExpMon = "09";
		 	if (expMon.equalsIgnoreCase("OCT"))
		 		retExpMon = "10";
		 	if (expMon.equalsIgnoreCase("NOV"))
		 		retExpMon = "11";
		 	if (expMon.equalsIgnoreCase("DEC"))
		 		retExpMon = "12";
		 	return retExpMon;
		}
	 
	public static boolean isValidEmail(CharSequence target) {
	    // True only for non-empty text that fully matches the platform's email address pattern.
	    return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
	}
		
	/**
	 * Reads the form, checks it and sends an AddMoneyDetailsValidation request. The card number,
	 * amount, name and CVV are sent as typed, with no local checks on them.
	 */
	void submitAddMoney() {
		Object fundSourceItem = fundSourceSpinner.getSelectedItem();
		// An empty fund source spinner, as after a failed loadAccounts, stops the submit here
		// before any other field is read.
		if (fundSourceItem == null) {
			Toast.makeText(getActivity(), "Please select a fund source type.", Toast.LENGTH_LONG).show();
			return;
		}
		String mFSType = fundSourceItem.toString();
		String mName = cardNameField.getText().toString();
		String expMon = monthSpinner.getSelectedItem().toString();
		String expYear = yearSpinner.getSelectedItem().toString();
		String emailId = emailField.getText().toString();
		// Keeps everything after the first two characters, so a year ending in 31 is sent as 31.
		String expYearSub = expYear.substring(2, expYear.length());
		String expMonth = getExpMonth(expMon);
		String cvvNo = cvvField.getText().toString();
		String description = descriptionField.getText().toString();
		String customerMobileNumber = "";
		String customerId = "";
		String loginPassword = "";
		String mCardNo = cardNumberField.getText().toString();
		String amount = amountField.getText().toString();
		
		if (!isValidEmail(emailId)) {
			Toast.makeText(getActivity(), "Invalid Email Id.", Toast.LENGTH_LONG).show();
			return;
		}
		
	
		// Email is checked before description, so only the first failure is toasted. A description
		// needs 10 or more characters.
		if (description == null || description.length() <10) {
			Toast.makeText(getActivity(), "Description must be at least 10 characters.", Toast.LENGTH_LONG).show();
			return;
		}
			
		try {

			JSONObject jsonInput1 = new JSONObject();

			jsonInput1.put("deliveryChannelInterface", "MOBILE BANKING");
			jsonInput1.put("debitBankCustomerAccountNo", debitAccount);
			jsonInput1.put("deliveryChannelService", "AddMoneyDetailsValidation");
			// Debit and credit account are both the default account, since the money is added to
			// it.
			jsonInput1.put("creditBankCustomerAccountNo", debitAccount);
			jsonInput1.put("amount", amount);
			jsonInput1.put("fundSourceTypeName", mFSType);
			jsonInput1.put("cardHolderName", mName);
			jsonInput1.put("exp_month", expMonth);
			jsonInput1.put("exp_year", expYearSub);
			jsonInput1.put("cvv", cvvNo);
			jsonInput1.put("debitCardNo", mCardNo);
			jsonInput1.put("FATRANSNarration", description);
			jsonInput1.put("AddBeneficiaryEmailID", emailId);

			Bundle extras1 = getArguments();
			if (extras1 != null) {
				customerMobileNumber = extras1.getString("mobileNumber");
				loginPassword = extras1.getString("password");
				customerId = customerMobileNumber;
			} 

			jsonInput1.put("LoginPassword", loginPassword);
			jsonInput1.put("LoginId", customerMobileNumber);
			jsonInput1.put("CustomerMobileNo", customerId);

			JSONObject resultJson3 = RequestAPI.sendRequest(jsonInput1, "CxsGasTransaction");

			if (!resultJson3.isNull("errorCode")) {
				String errorCode = resultJson3.getString("errorCode");
			}
			if (!resultJson3.isNull("errorMesage")) {
				String errorMessage = resultJson3.getString("errorMesage");
			}
			if (!resultJson3.isNull("status")) {
				String status = resultJson3.getString("status");
			}

			String data1 = "";
			if (!resultJson3.isNull("accountsData")) {
				data1 = resultJson3.getString("accountsData");
			}

			System.out.println("ResponseData:" + data1);
			// The reply must split on '#' into exactly four parts: an object, a numeric code, a
			// redirect URL and a message. Any other count is reported as the server being down.
			String[] resObj = data1.split("#");
			if (resObj.length != 4) {
				Toast.makeText(getActivity(), "Server is Down.Please wait for some time.", Toast.LENGTH_LONG).show();
			} else {
				String mResObj = resObj[0];
				String mResCode = resObj[1];
				String mRedRUL = resObj[2];
				String mMsg = resObj[3];
				int mCode = 0;
				// A blank code stays 0, which never counts as success. A non-numeric code throws
				// and is caught below.
				if (mResCode != null && !mResCode.trim().equalsIgnoreCase("")) {
					mCode = Integer.parseInt(mResCode);
				}
				// Success needs code 200 and a URL that is neither blank nor the text null. The
				// URL is opened with an ACTION_VIEW intent, and the form is then cleared.
				if (mRedRUL != null
						&& !mRedRUL.trim().equalsIgnoreCase("")
						&& !mRedRUL.trim().equalsIgnoreCase("null") && mCode == 200) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(mRedRUL));
					startActivity(i);
					this.clearFields();
				} else {
					// On any other reply, the third part is shown as the error text if it holds
					// anything, and a generic message is shown otherwise.
					if (mRedRUL != null && !mRedRUL.trim().equalsIgnoreCase("")
							&& !mRedRUL.trim().equalsIgnoreCase("null")) {
						Toast.makeText(getActivity(), mRedRUL,
								Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(getActivity(), "Unspecified Error", Toast.LENGTH_LONG).show();
					}
				}
			}
		} catch (Exception e) {
			// Any JSON, network or number-format failure ends in the same server-down toast.
			e.printStackTrace();
			Toast.makeText(getActivity(), "Server is Down.Please wait for some time.", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Empties each text field and puts each spinner back on its first entry.
	 */
	private void clearFields() {
		cardNameField.setText("");
		amountField.setText("");
		cvvField.setText("");
		cardNumberField.setText("");
		descriptionField.setText("");
		monthSpinner.setSelection(0);
		yearSpinner.setSelection(0);
		emailField.setText("");
		fundSourceSpinner.setSelection(0);
	}
	
}
