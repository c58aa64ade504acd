/*
 * Builds a payment form where the beneficiary type chosen in the first spinner decides which
 * further lists appear. Each list is filled by a RequestAPI.sendRequest call whose accountsData
 * text is split into rows on "~" and fields on "`". Selecting an entry copies fields of its row
 * into shared member fields such as beneficiaryId, paymentMethodId, minAmount and maxAmount, which
 * later requests and validatePayment read. The steps therefore have to run in order: beneficiary
 * type, then short name or beneficiary, then payment method. The OTP button stores a fetched code
 * in generatedOtp, and submitting sends the transfer only when validatePayment returns status "1",
 * after which the form is reset.
 */
package com.belrofen.bankmill;

import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.belrofen.bankmill.apiservice.RequestAPI;
import com.belrofen.bankmill.application.BankMillApplication;
import com.belrofen.bankmill.helper.ConfigurationReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class TransferMakePaymentFragment extends Fragment{
	/**
	 * Each spinner keeps a prompt at position 0 that the selection listeners skip, so real entries
	 * start at position 1.
	 */
	Spinner benfTypeSpinner;
	Spinner shortNameSpinner;
	Spinner beneficiarySpinner;
	Spinner invoiceSpinner;
	Spinner paymentMethodSpinner;
	/**
	 * Details of the chosen payment method, copied from its row. "0" is what goes out as
	 * PaymentMethodsId when no method has been chosen.
	 */
	String paymentMethodId = "0";
	String paymentMethodName = "";
	/**
	 * Field 12 of a bank beneficiary row or field 8 of a short-name row, with ":" appended, used
	 * as the unique-number hint.
	 */
	String hintLabel;

	EditText uniqueNumberField;
	EditText destIdField;
	EditText reDestAccountField;
	EditText destAccountNameField;
	EditText amountField;
	EditText otpField;

	/**
	 * Each map is keyed by field 1 of a response row, which is also the text shown in the matching
	 * spinner, and holds the whole split row. A repeated field 1 keeps only the last row in the
	 * map while the spinner lists the text twice.
	 */
	HashMap shortNameMap;
	HashMap beneficiaryMap;
	HashMap invoiceMap;
	HashMap paymentMethodMap;


	Button generateOtpButton;
	Button submitButton;
	View rootView;
	/**
	 * Holds the accountsData text from the last OTP request; validatePayment compares the typed
	 * OTP with it, ignoring case.
	 */
	String generatedOtp = "";
	
	String uniqueNumberLabel = "";
	/**
	 * First set from the beneficiary or short-name row, then overwritten by field 2 of the
	 * payment-method row. Visibility and validation read whichever assignment came last.
	 */
	String beneficiaryType = "";
	String accountLabel = "";
	/**
	 * The expected destination length and format come from the payment method. The length check in
	 * validatePayment runs only when the length is above 0 and the format is non-empty.
	 */
	int accountLength = 0;
	String accountFormat = "";
	/**
	 * Amount limits from the chosen payment method. They keep their previous value when a later
	 * row has an empty or "null" limit.
	 */
	double minAmount = 0;
	double maxAmount = 0;
	String customerAccountNo = "";
	String payMethodDetail = "";
	String payMethodRelationshipId = "";
	String uniqueNumberValue = "";
	/**
	 * Identifiers sent with the payment. "0" is sent when the matching choice was never made.
	 */
	String beneficiaryId = "0";
	/**
	 * The required unique-number length; 0 means no length check.
	 */
	int uniqueNumberLength = 0;
	String validationType = "";
	boolean uniqueNumberShown = false;
	String payeeRelationshipId = "0";
	String invoiceDetailsId = "0";
	String beneficiaryAccountType = "";
	String beneficiaryBankCode = "";
	
	/**
	 * Inflates the layout, binds the views, gives every spinner a prompt-only adapter and only
	 * then attaches the listeners and button handlers.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{

		rootView = inflater.inflate(R.layout.transfer_make_payment, container, false);

		benfTypeSpinner = (Spinner) rootView.findViewById(R.id.BenfTypeName);
		shortNameSpinner = (Spinner) rootView.findViewById(R.id.BanfShortName);
		beneficiarySpinner = (Spinner) rootView.findViewById(R.id.BeneficiaryNames);
		invoiceSpinner = (Spinner) rootView.findViewById(R.id.InvoiceNumber);
		uniqueNumberField = (EditText) rootView.findViewById(R.id.UniqueNumberP);
		paymentMethodSpinner = (Spinner) rootView.findViewById(R.id.PaymentMethod);
 		destIdField = (EditText) rootView.findViewById(R.id.DestIdNumber);
		reDestAccountField = (EditText) rootView.findViewById(R.id.ReDestAccNumber);
		destAccountNameField = (EditText) rootView.findViewById(R.id.DestAccountName);
		amountField = (EditText) rootView.findViewById(R.id.Amount);
		otpField = (EditText) rootView.findViewById(R.id.OTPNo);
		generateOtpButton = (Button) rootView.findViewById(R.id.GenOtp);
		submitButton = (Button) rootView.findViewById(R.id.submitPay);
		
		// Every request sends this value as debitBankCustomerAccountNo, so it is read once here,
		// before any list can be loaded.
		customerAccountNo = BankMillApplication.CustomerDefaultAccount;

		initSpinners();
 		
		// The position check skips the prompt. That covers the selection reported when an adapter
		// is set and the one after resetForm moves back to 0.
		benfTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			 public void onItemSelected(AdapterView<?> parent, View arg1,
				int pos, long itemid) {
			    int position = parent.getSelectedItemPosition();

			    if (position > 0) {
					onBenefTypeSelected();
			    }
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		    });

		// Short names exist only for customer-registered beneficiaries; picking one reloads the
		// invoices and payment methods.
		shortNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			 public void onItemSelected(AdapterView<?> parent, View arg1,
				int pos, long itemid) {
			    int position = parent.getSelectedItemPosition();

			    if (position > 0) {
			    	onShortNameSelected();
			    }
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		    });



		// Bank beneficiaries exist only for "Bank Registered Only"; picking one reloads the
		// invoices and payment methods.
		beneficiarySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			 public void onItemSelected(AdapterView<?> parent, View arg1,
					 int pos, long itemid) {
				 int position = parent.getSelectedItemPosition();
				 if (position > 0) {
					 onBeneficiarySelected();
				 }
			 }

			 @Override
			 public void onNothingSelected(AdapterView<?> arg0) {
			 }
		 });



		// Choosing a method sets the amount limits and the destination rules that validatePayment
		// checks.
		paymentMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			 public void onItemSelected(AdapterView<?> parent, View arg1,
					 int pos, long itemid) {
				 int position = parent.getSelectedItemPosition();
				 if (position > 0) {
					 onPaymentMethodSelected();
				 }
			 }

			 @Override
			 public void onNothingSelected(AdapterView<?> arg0) {
			 }
		 });

		invoiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			 public void onItemSelected(AdapterView<?> parent, View arg1,
					 int pos, long itemid) {
				 int position = parent.getSelectedItemPosition();
				 if (position > 0) {
					 onInvoiceSelected();
				 }
			 }

			 @Override
			 public void onNothingSelected(AdapterView<?> arg0) {
			 }
		 });


		generateOtpButton.setOnClickListener(new View.OnClickListener(){
			@Override
            public void onClick(View v) {
				// requestOtp sends its request and stores the result in generatedOtp before the
				// countdown below starts.
				requestOtp(); 
				
                // Runs 30 s with a tick each second. Every tick keeps the button disabled and
                // shows whole seconds left; for example, 29500 ms shows "Time Left:29". onFinish
                // enables the button again as "Resend OTP".
                new CountDownTimer(30000, 1000) {
            		
                    public void onTick(long millisUntilFinished) {
                    	generateOtpButton.setEnabled(false);
                    	generateOtpButton.setText("Time Left:" + millisUntilFinished / 1000);
                    }

                    public void onFinish() {
                    	generateOtpButton.setEnabled(true);
                    	generateOtpButton.setText("Resend OTP");
                    }

                }.start();
               }
			});

		submitButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// validatePayment returns exactly two entries on each of its paths, a status "1"
				// or "0" and a message, so both indexes below exist.
				ArrayList result = validatePayment();

				String status = result.get(0).toString();
				String message = result.get(1).toString();

				if (status != null && status.equalsIgnoreCase("1")){
					submitPayment();
				}else{

					// On failure only the validation message is shown, and no request is sent.
					Toast.makeText(getActivity(),
							message, Toast.LENGTH_LONG).show();

				}

			}
		});

		return rootView;
	}

	/**
	 * Gives each spinner an adapter holding just its prompt. The beneficiary type list also gets
	 * the three fixed types that onBenefTypeSelected matches by text.
	 */
	private void initSpinners()
	{

		//Beneficiary Type		 	
		List<String> spinnerArray = new ArrayList<String>();
		// These texts are compared literally in onBenefTypeSelected, validatePayment and
		// submitPayment, so renaming one here changes those branches.
		spinnerArray.add("Please Select Bank Name..");		
		spinnerArray.add("Self Bank Transfer");
		spinnerArray.add("Customer Registered");
		spinnerArray.add("Bank Registered Only");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, spinnerArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		 
		benfTypeSpinner.setAdapter(adapter);


		//BeneficiaryShortname - CustomerRegistered
		List<String> shortNameArray = new ArrayList<String>();
		shortNameArray.add("Please Select Beneficiary Short Name..");

		ArrayAdapter<String> shNAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, shortNameArray);
		shNAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		shortNameSpinner.setAdapter(shNAdapter);

		//BenefName - BankRegisteredOnly
		List<String> 	beneficiaryArray = new ArrayList<String>();
		beneficiaryArray.add("Please Select Beneficiary Name..");

		ArrayAdapter<String> beneficiaryAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, beneficiaryArray);
		beneficiaryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		beneficiarySpinner.setAdapter(beneficiaryAdapter);

		// InvoiceNumber
		List<String> invoiceArray = new ArrayList<String>();
		invoiceArray.add("Please Select Invoice No..");

		ArrayAdapter<String> invoiceNoAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, invoiceArray);
		invoiceNoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		invoiceSpinner.setAdapter(invoiceNoAdapter);

		// PaymentMethod

		List<String> paymentMethodArray = new ArrayList<String>();
		paymentMethodArray.add("Please Select Payment Method..");
		

		ArrayAdapter<String> paymentMethodAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, paymentMethodArray);
		paymentMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		paymentMethodSpinner.setAdapter(paymentMethodAdapter);

	}
	
	/**
	 * Matches the chosen text; any text other than the two named below, such as "Customer
	 * Registered", takes the last branch and loads short names.
	 */
	private void onBenefTypeSelected()
	{
		String selectedBenefType = benfTypeSpinner.getSelectedItem().toString();
		if (selectedBenefType.equalsIgnoreCase("Self Bank Transfer")) 
		{
			// Both hide helpers also hide reDestAccountField, so it is shown again only after they
			// have run.
			hideShortNameFields();
			hideBeneficiaryFields();
			destIdField.setHint("Destination Account No.");
			reDestAccountField.setHint("Re-Enter Destination Account No.");
			invoiceSpinner.setVisibility(View.GONE);
			uniqueNumberField.setVisibility(View.GONE);
			paymentMethodSpinner.setVisibility(View.GONE);
			reDestAccountField.setVisibility(View.VISIBLE);
			
			// A self transfer shows no payment-method spinner; the method details are copied
			// straight from the response into the shared fields instead.
			loadSelfPaymentMethods();

		} 
		else  if (selectedBenefType.equalsIgnoreCase("Bank Registered Only")) 
		{
			paymentMethodSpinner.setVisibility(View.VISIBLE);
			showBeneficiaryField();
			hideShortNameFields();			
			// The spinner is made visible before its list is requested, so the fresh adapter
			// replaces the prompt-only one in view.
			loadBankBeneficiaries();
		
		}
		else
		{
			paymentMethodSpinner.setVisibility(View.VISIBLE);
			showShortNameField();
			hideBeneficiaryFields();
			loadCustomerBeneficiaries();
		}
	}
	
	/**
	 * Requests the bank-created beneficiaries for the default account and rebuilds beneficiaryMap
	 * and the beneficiary spinner from the returned rows.
	 */
	private void loadBankBeneficiaries() 
	{		
		try 
		{		
			
			beneficiaryMap = new HashMap();
			JSONObject jsonobj = new JSONObject();
			
			jsonobj.put("deliveryChannelInterface", "INTERNET BANKING");
			jsonobj.put("debitBankCustomerAccountNo", customerAccountNo);
			jsonobj.put("deliveryChannelService", "getBankCreatedBeneficiaryDetails");
			String loginPassword = "";
			String loginId = "";
			String customerMobileNo = "";
			// The login id and password come from the fragment arguments under "mobileNumber" and
			// "password". The mobile number doubles as LoginId and CustomerMobileNo, and without
			// arguments empty strings are sent.
			Bundle localBundle = getArguments();
			
			if (localBundle != null){
				loginId = localBundle.getString("mobileNumber");
				loginPassword = localBundle.getString("password");
				customerMobileNo = loginId;
			}

			jsonobj.put("LoginPassword", loginPassword);
			jsonobj.put("LoginId", loginId);
			jsonobj.put("CustomerMobileNo", customerMobileNo);

			JSONObject responseObject = RequestAPI.sendRequest(jsonobj,
					"CxsGasTransaction");

			String errorCode = "";
			String errorMessage = "";
			String status = "";

			if (!responseObject.isNull("errorCode")) {
				errorCode = responseObject.getString("errorCode");
			}

			// The error text is read from the key spelled "errorMesage".
			if (!responseObject.isNull("errorMesage")) {
				errorMessage = responseObject.getString("errorMesage");
			}

			if (!responseObject.isNull("status")) {
				status = responseObject.getString("status");
			}

			String data = "";
			if (!responseObject.isNull("accountsData")) {
				data = responseObject.getString("accountsData");
			}

			// rows are separated by "~", fields within a row by "`"
			String[] resultArray = data.split("~");
			
			List<String> beneficiaryArray = new ArrayList<String>();
			beneficiaryArray.add("Please Select Beneficiary Name..");

			// For example, accountsData "5`First`S`B~6`Second`S`B" gives two rows. The spinner
			// shows the prompt, "First" and "Second", and beneficiaryMap maps each name to its
			// four fields.
			for (int i = 0; i < resultArray.length; i++) {				 
			 	String row = resultArray[i];
				String[] dataArray = row.split("`");
				// An empty accountsData splits into one empty row that has no field 1. The
				// resulting exception goes to the catch block, so setAdapter below is not reached.
				beneficiaryMap.put(dataArray[1], dataArray);
				beneficiaryArray.add(dataArray[1]);
			}
	 		ArrayAdapter<String> beneficiaryAdapter = new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_spinner_item, beneficiaryArray);
				beneficiaryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				beneficiarySpinner.setAdapter(beneficiaryAdapter);

			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
	}

	/**
	 * Reads the chosen bank beneficiary's row: field 0 is the id, 2 the account type, 3 the bank
	 * code, 10 the unique-number length, 11 the validation type, 12 the hint text and 13 the
	 * beneficiary type.
	 */
	private void onBeneficiarySelected()
	{
		
		String benefName = beneficiarySpinner.getSelectedItem().toString();

		String[] arr = (String[])beneficiaryMap.get(benefName);

		beneficiaryId = arr[0];
		beneficiaryAccountType	=  arr[2];
		beneficiaryBankCode = arr[3];
		hintLabel = arr[12] + ":";
		beneficiaryType = arr[13];
				
		String uniqueLength = arr[10];
		validationType = arr[11];

		// Resetting to 0 first means a row with an empty or "null" length drops the previous
		// beneficiary's length check; "8" gives 8, and "null" is skipped.
		uniqueNumberLength = 0;
		if (uniqueLength != null && !uniqueLength.trim().equalsIgnoreCase("")
		&& !uniqueLength.trim().equalsIgnoreCase("null"))
		{
			uniqueNumberLength = Integer.parseInt(uniqueLength);
		}


		uniqueNumberField.setHint(hintLabel);

		// Invoice payments need the invoice list, which is loaded here, before the payment
		// methods.
		if (beneficiaryType != null && beneficiaryType.equalsIgnoreCase("BENEFICIARY INVOICE PAYMENT"))
		{

			invoiceSpinner.setVisibility(View.VISIBLE);
			loadInvoices();
		}
		else
		{
			invoiceSpinner.setVisibility(View.GONE);
		}

		// loadPaymentMethods sends the beneficiaryId set above as BeneficiaryID, so this call has
		// to come after it.
		loadPaymentMethods();
	}

	/**
	 * Copies fields 0 to 9 of the chosen method's row into the shared fields and shows or hides
	 * the destination fields by the row's beneficiary type. loadPaymentMethods also calls it
	 * directly when only one method exists.
	 */
	private void onPaymentMethodSelected()
	{
		String selectedBenefType = benfTypeSpinner.getSelectedItem().toString();

		String paymentMethod	= paymentMethodSpinner.getSelectedItem().toString();

		String arr[] = (String[])paymentMethodMap.get(paymentMethod);
		paymentMethodId   	=  arr[0];
		paymentMethodName 	=  arr[1];
		beneficiaryType 	=  arr[2];
		accountLabel 	    =  arr[3];
		String length 	    =  arr[4];
		accountFormat 		=  arr[5];
		String minAmt 		=  arr[6];
		String maxAmt 		=  arr[7];
		payMethodDetail     =  arr[8];
		payMethodRelationshipId = arr[9];

		// Empty or "null" limits leave the old values in place; "100" and "5000" give 100.0 and
		// 5000.0.
		if (minAmt != null && !minAmt.equalsIgnoreCase("") && !minAmt.equalsIgnoreCase("null"))
		{
			minAmount =  Double.parseDouble(minAmt);
		}

		if (maxAmt != null && !maxAmt.equalsIgnoreCase("") && !maxAmt.equalsIgnoreCase("null"))
		{
			maxAmount =  Double.parseDouble(maxAmt);
		}

		accountLength = 0;
		if (length != null && !length.equalsIgnoreCase("") && !length.equalsIgnoreCase("null"))
		{
			accountLength = Integer.parseInt(length);
		}


		// Methods based on a destination account id show the destination fields. For example, the
		// label "Account" becomes the hint "Account Number:", and for a self transfer the re-entry
		// hint becomes "Re-Enter Account Number:".
		if (beneficiaryType != null && beneficiaryType.equals("DESTINATION ACCOUNT ID BASED"))
		{
			 destIdField.setVisibility(View.VISIBLE);
			 destAccountNameField.setVisibility(View.VISIBLE);
			 accountLabel = accountLabel + " Number:";

			if (selectedBenefType != null && selectedBenefType.equalsIgnoreCase("Self Bank Transfer"))
			{
				String hint = "Re-Enter " + accountLabel;
				reDestAccountField.setHint(hint);
				// A self transfer needs no account name in validatePayment, so the name field is
				// hidden.
				destAccountNameField.setVisibility(View.GONE);
			}

			destIdField.setHint(accountLabel);
		}
		else
		{
			// Other methods need no destination, so the length and format are cleared and all
			// three destination fields are hidden.
			accountLength = 0;
			accountFormat = "";
			destIdField.setVisibility(View.GONE);
			reDestAccountField.setVisibility(View.GONE);
			destAccountNameField.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Reads the chosen customer beneficiary's row: field 0 is the relationship id, 3 the
	 * beneficiary id, 4 the stored unique number, 6 the length, 7 the validation type, 8 the hint
	 * text and 9 the beneficiary type.
	 */
	private void onShortNameSelected()
	{

		String shortName = shortNameSpinner.getSelectedItem().toString();

		String arr[] = (String[])shortNameMap.get(shortName);

		payeeRelationshipId = arr[0];
		beneficiaryId 	    = arr[3];
		uniqueNumberValue   = arr[4];
		String uniqueLength = arr[6];
		validationType 	    = arr[7];

		uniqueNumberLength = 0;
		if (uniqueLength != null && !uniqueLength.trim().equalsIgnoreCase("")
				&& !uniqueLength.trim().equalsIgnoreCase("null"))
		{
			uniqueNumberLength = Integer.parseInt(uniqueLength);
		}

		hintLabel			= arr[8] + ":";
		beneficiaryType		= arr[9];

		if (uniqueLength != null && !uniqueLength.trim().equalsIgnoreCase("")&& !uniqueLength.trim().equalsIgnoreCase("null"))
		{
			uniqueNumberLength =  Integer.parseInt(uniqueLength);

		}

		// A field 8 holding the text "null" yields "null:" and counts as no label, which hides the
		// unique-number field. Otherwise the field is shown and prefilled with field 4.
		if (hintLabel != null && !hintLabel.equalsIgnoreCase("")  && !hintLabel.equalsIgnoreCase("null")
				&& !hintLabel.equalsIgnoreCase("null:"))
		{
			uniqueNumberField.setVisibility(View.VISIBLE);
			uniqueNumberField.setHint(hintLabel);
			uniqueNumberField.setText(uniqueNumberValue);
			uniqueNumberShown = true;
		}
		else
		{
				uniqueNumberField.setVisibility(View.GONE);
				uniqueNumberShown = false;
		}

		if (beneficiaryType != null && beneficiaryType.equals("BENEFICIARY INVOICE PAYMENT"))
		{

			invoiceSpinner.setVisibility(View.VISIBLE);

			loadInvoices();

		}
		else
		{
			invoiceSpinner.setVisibility(View.GONE);
		}

		// Runs after beneficiaryId has been taken from field 3, since the payment-method request
		// sends it.
		loadPaymentMethods();
	}

	/**
	 * The chosen invoice's field 0 becomes invoiceDetailsId, sent with the payment as
	 * BeneficiaryInvoicesDetailsId.
	 */
	private void onInvoiceSelected()
	{
		String invoice = invoiceSpinner.getSelectedItem().toString();
		String arr[] = (String[])invoiceMap.get(invoice);
		invoiceDetailsId = arr[0];
	}

 
	/**
	 * Requests the customer-created beneficiaries and rebuilds shortNameMap and the short-name
	 * spinner, using the same row and field splitting as loadBankBeneficiaries.
	 */
	private void loadCustomerBeneficiaries() 
	{
		
		try 
		{		
			
			shortNameMap = new HashMap();
			JSONObject jsonobj = new JSONObject();
			
			jsonobj.put("deliveryChannelInterface", "INTERNET BANKING");
			jsonobj.put("debitBankCustomerAccountNo", customerAccountNo);
			jsonobj.put("deliveryChannelService", "CustomerCreatedBeneficiary");
			String loginPassword = "";
			String loginId = "";
			String customerMobileNo = "";
			Bundle localBundle = getArguments();
			
			if (localBundle != null){
				loginId = localBundle.getString("mobileNumber");
				loginPassword = localBundle.getString("password");
				customerMobileNo = loginId;
			}

			jsonobj.put("LoginPassword", loginPassword);
			jsonobj.put("LoginId", loginId);
			jsonobj.put("CustomerMobileNo", customerMobileNo);

			JSONObject responseObject = RequestAPI.sendRequest(jsonobj,
					"CxsGasTransaction");

			String errorCode = "";
			String errorMessage = "";
			String status = "";

			if (!responseObject.isNull("errorCode")) {
				errorCode = responseObject.getString("errorCode");
			}

			if (!responseObject.isNull("errorMesage")) {
				errorMessage = responseObject.getString("errorMesage");
			}

			if (!responseObject.isNull("status")) {
				status = responseObject.getString("status");
			}

			String data = "";
			if (!responseObject.isNull("accountsData")) {
				data = responseObject.getString("accountsData");
			}

			String[] resultArray = data.split("~");

			List<String> shortNameArray = new ArrayList<String>();
			shortNameArray.add("Please Select Beneficiary Short Name..");

			for (int i = 0; i < resultArray.length; i++) {
				 
				String row = resultArray[i];
				String[] dataArray = row.split("`");
				shortNameMap.put(dataArray[1], dataArray);
				shortNameArray.add(dataArray[1]);
			}
	 		ArrayAdapter<String> shortNameAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, shortNameArray);
			shortNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			shortNameSpinner.setAdapter(shortNameAdapter);

			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
	}

	/**
	 * Fills no spinner. Each returned row's fields are copied into the shared payment-method
	 * fields in turn, so after the loop the ids, name and labels are those of the last row.
	 */
	private void loadSelfPaymentMethods() 
	{
		
		try 
		{		
 			JSONObject jsonobj = new JSONObject();
			
			jsonobj.put("deliveryChannelInterface", "INTERNET BANKING");
			jsonobj.put("debitBankCustomerAccountNo", customerAccountNo);
			
			final String dcFunction = "SelfBankPaymentMethodDetails";

			if (dcFunction != null && !dcFunction.trim().equals("") 
					&& !dcFunction.trim().equalsIgnoreCase("null")) 
			{
				jsonobj.put("deliveryChannelService", "SelfBankPaymentMethodDetails");
			} 
			else 
			{
				jsonobj.put("deliveryChannelService", "getBankCreatedBeneficiaryDetails");
			}
			
			String loginPassword = "";
			String loginId = "";
			String customerMobileNo = "";
			Bundle localBundle = getArguments();
			
			if (localBundle != null){
				loginId = localBundle.getString("mobileNumber");
				loginPassword = localBundle.getString("password");
				customerMobileNo = loginId;
			}

			jsonobj.put("LoginPassword", loginPassword);
			jsonobj.put("LoginId", loginId);
			jsonobj.put("CustomerMobileNo", customerMobileNo);

			JSONObject responseObject = RequestAPI.sendRequest(jsonobj,
					"CxsGasTransaction");

			String errorCode = "";
			String errorMessage = "";
			String status = "";

			if (!responseObject.isNull("errorCode")) 
			{
				errorCode = responseObject.getString("errorCode");
			}

			if (!responseObject.isNull("errorMesage")) 
			{
				errorMessage = responseObject.getString("errorMesage");
			}

			if (!responseObject.isNull("status")) 
			{
				status = responseObject.getString("status");
			}

			String data = "";
			if (!responseObject.isNull("accountsData")) {
				data = responseObject.getString("accountsData");
			}

			
			String[] resultArray = data.split("~");

			List<String> selfPaymentMethodArray = new ArrayList<String>();
			selfPaymentMethodArray.add("Please Select Beneficiary.");

			for (int i = 0; i < resultArray.length; i++) 
			{				 
			 	String row = resultArray[i];
				String[] dataArray = row.split("`");	 
				paymentMethodId 	=  dataArray[0];
				paymentMethodName 	= dataArray[1];
				beneficiaryType 	=  dataArray[2];
				accountLabel 	    =  dataArray[3];
				String length 	    =  dataArray[4];
				accountFormat 		=  dataArray[5];
				String minAmt 		=  dataArray[6];
				String maxAmt 		=  dataArray[7];
				payMethodDetail       = dataArray[8];
				payMethodRelationshipId = dataArray[9];

				 // Limits and length from an earlier row stay in place when a later row leaves
				 // them empty or "null".
				 if (minAmt != null && !minAmt.equalsIgnoreCase("") && !minAmt.equalsIgnoreCase("null"))
					{
						minAmount =  Double.parseDouble(minAmt);
					}

					if (maxAmt != null && !maxAmt.equalsIgnoreCase("") && !maxAmt.equalsIgnoreCase("null"))
					{
						maxAmount =  Double.parseDouble(maxAmt);
					}

					if (length != null && !length.equalsIgnoreCase("") && !length.equalsIgnoreCase("null"))
					{
						accountLength = Integer.parseInt(length);
					}
			}
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
	}

	/**
	 * Requests the invoices and rebuilds invoiceMap and the invoice spinner. The request carries
	 * only the account and credentials, not the chosen beneficiary.
	 */
	private void loadInvoices() 
	{
		
		try 
		{		
		
			invoiceMap = new HashMap();
			JSONObject jsonobj = new JSONObject();
			
			jsonobj.put("deliveryChannelInterface", "INTERNET BANKING");
			jsonobj.put("debitBankCustomerAccountNo", customerAccountNo);
			jsonobj.put("deliveryChannelService", "BeneficiaryInvoices");

			String loginPassword = "";
			String loginId = "";
			String customerMobileNo = "";
			Bundle localBundle = getArguments();
			
			if (localBundle != null){
				loginId = localBundle.getString("mobileNumber");
				loginPassword = localBundle.getString("password");
				customerMobileNo = loginId;
			}

			jsonobj.put("LoginPassword", loginPassword);
			jsonobj.put("LoginId", loginId);
			jsonobj.put("CustomerMobileNo", customerMobileNo);

			JSONObject responseObject = RequestAPI.sendRequest(jsonobj,
					"CxsGasTransaction");

			String errorCode = "";
			String errorMessage = "";
			String status = "";

			if (!responseObject.isNull("errorCode")) {
				errorCode = responseObject.getString("errorCode");
			}

			if (!responseObject.isNull("errorMesage")) {
				errorMessage = responseObject.getString("errorMesage");
			}

			if (!responseObject.isNull("status")) {
				status = responseObject.getString("status");
			}

			String data = "";
			if (!responseObject.isNull("accountsData")) {
				data = responseObject.getString("accountsData");
			}

			String[] resultArray = data.split("~");

		   List<String> invoiceNoArray = new ArrayList<String>();
		   invoiceNoArray.add("Please Select Invoice No..");

			for (int i = 0; i < resultArray.length; i++) 
			{
				 
				String row = resultArray[i];
				String[] dataArray = row.split("`");
				invoiceMap.put(dataArray[1], dataArray);
				
				invoiceNoArray.add(dataArray[1]);
			}
	 		ArrayAdapter<String> invoiceAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, invoiceNoArray);
			invoiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			invoiceSpinner.setAdapter(invoiceAdapter);

			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
	}
	
	/**
	 * Requests the payment methods for the current beneficiaryId and rebuilds paymentMethodMap and
	 * the method spinner.
	 */
	private void loadPaymentMethods() 
	{
		
		try 
		{		
			paymentMethodMap = new HashMap();
			JSONObject jsonobj = new JSONObject();
			
			jsonobj.put("deliveryChannelInterface", "INTERNET BANKING");
			jsonobj.put("debitBankCustomerAccountNo", customerAccountNo);
			jsonobj.put("deliveryChannelService", "BeneficiaryPaymentMethod");
			jsonobj.put("BeneficiaryID", beneficiaryId);

			String loginPassword = "";
			String loginId = "";
			String customerMobileNo = "";
			Bundle localBundle = getArguments();
			
			if (localBundle != null){
				loginId = localBundle.getString("mobileNumber");
				loginPassword = localBundle.getString("password");
				customerMobileNo = loginId;
			}

			jsonobj.put("LoginPassword", loginPassword);
			jsonobj.put("LoginId", loginId);
			jsonobj.put("CustomerMobileNo", customerMobileNo);

			JSONObject responseObject = RequestAPI.sendRequest(jsonobj,
					"CxsGasTransaction");

			String errorCode = "";
			String errorMessage = "";
			String status = "";

			if (!responseObject.isNull("errorCode")) 
			{
				errorCode = responseObject.getString("errorCode");
			}

			if (!responseObject.isNull("errorMesage")) 
			{
				errorMessage = responseObject.getString("errorMesage");
			}

			if (!responseObject.isNull("status")) 
			{
				status = responseObject.getString("status");
			}

			String data = "";
			if (!responseObject.isNull("accountsData")) {
				data = responseObject.getString("accountsData");
			}

			String[] resultArray = data.split("~");

			List<String> paymentMethodArray = new ArrayList<String>();
			paymentMethodArray.add("Please Select Payment Method..");

			for (int i = 0; i < resultArray.length; i++) 
			{				 
			 	String row = resultArray[i];
				String[] dataArray = row.split("`");
				paymentMethodMap.put(dataArray[1], dataArray);
				paymentMethodArray.add(dataArray[1]);
			}
	 		ArrayAdapter<String> paymentMethodAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, paymentMethodArray);
			paymentMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			paymentMethodSpinner.setAdapter(paymentMethodAdapter);

			// a single payment method is selected automatically and the spinner hidden
			if (paymentMethodArray.size() == 2){
				paymentMethodSpinner.setSelection(1);
				// A size of 2 is the prompt plus one row. Calling the handler directly sets that
				// method's limits and destination rules before the spinner is hidden.
				onPaymentMethodSelected();
				paymentMethodSpinner.setVisibility(View.GONE);
			}

			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
	}

	/**
	 * Sends a GenerateOTP request and keeps the response's accountsData text, or an empty string
	 * when it is missing, as the expected OTP.
	 */
	private void requestOtp() 
	{			
					
		try 
		{
			JSONObject jsonobj = new JSONObject();

			jsonobj.put("deliveryChannelInterface", "INTERNET BANKING");
			jsonobj.put("debitBankCustomerAccountNo", customerAccountNo);
			
			final String dcFunction = "GenerateOTP";

			if (dcFunction != null && !dcFunction.trim().equals("") 
					&& !dcFunction.trim().equalsIgnoreCase("null")) 
			{
				jsonobj.put("deliveryChannelService", "GenerateOTP");
			} 
			else 
			{
				jsonobj.put("deliveryChannelService", "getBankCreatedBeneficiaryDetails");
			}
			

			String loginPassword = "";
			String loginId = "";
			String customerMobileNo = "";
			Bundle localBundle = getArguments();
			
			if (localBundle != null){
				loginId = localBundle.getString("mobileNumber");
				loginPassword = localBundle.getString("password");
				customerMobileNo = loginId;
			}

			jsonobj.put("LoginPassword", loginPassword);
			jsonobj.put("LoginId", loginId);
			jsonobj.put("CustomerMobileNo", customerMobileNo);

			JSONObject responseObject = RequestAPI.sendRequest(jsonobj,
					"CxsGasTransaction");

			String errorCode = "";
			String errorMessage = "";
			String status = "";

			if (!responseObject.isNull("errorCode")) 
			{
				errorCode = responseObject.getString("errorCode");
			}

			if (!responseObject.isNull("errorMesage")) 
			{
				errorMessage = responseObject.getString("errorMesage");
			}

			if (!responseObject.isNull("status")) 
			{
				status = responseObject.getString("status");
			}

			String data = "";
			if (!responseObject.isNull("accountsData")) 
			{
				data = responseObject.getString("accountsData");
			}

			// If sending or reading fails, the exception skips this line and generatedOtp keeps
			// its previous value.
			generatedOtp = data;

			} catch (Exception ex) 
			{
				ex.printStackTrace();
			}
	}
					
	
	/**
	 * Builds the transfer request from the form text and the shared fields set by the selection
	 * handlers, sends it, shows the server's message and resets the form.
	 */
	private void submitPayment() 
	{

		String selectedBenefType = benfTypeSpinner.getSelectedItem().toString();
		String amount = amountField.getText().toString();
		String uniqueNumber = uniqueNumberField.getText().toString();

		String destId = destIdField.getText().toString();
		String destAccountName = destAccountNameField.getText().toString();

		String deliveryChannelService = "";
		JSONObject jsonObj = new JSONObject();


		// The service follows the beneficiary type: a self transfer uses "Inter Account Transfer"
		// and the other listed types use "InterBankTransfer".
		if (selectedBenefType.equalsIgnoreCase("RECHARGE")) 
		{
			deliveryChannelService = "RECHARGE";
		} else if (selectedBenefType
				.equalsIgnoreCase("Self Bank Transfer")) {
			deliveryChannelService = "Inter Account Transfer";
		}
		else 
		{
			deliveryChannelService = "InterBankTransfer";

		}

		//IF PAYMENT METHOD* == "Self Bank" or IMPS then deliveryChannelService =  Inter Account Transfer
		if (paymentMethodName.equalsIgnoreCase("Self Bank") ||
				paymentMethodName.equalsIgnoreCase("IMPS")){

			deliveryChannelService = "Inter Account Transfer";
		}

		
		try 
		{
		
			// This request names "MOBILE BANKING" as its interface, where the list and OTP
			// requests use "INTERNET BANKING".
			jsonObj.put("deliveryChannelInterface", "MOBILE BANKING");
			jsonObj.put("debitBankCustomerAccountNo",customerAccountNo);

			jsonObj.put("BeneficiaryID", beneficiaryId);

			jsonObj.put("amount", amount);
 			jsonObj.put("creditBankCustomerAccountName", destAccountName);
			jsonObj.put("PayeeBeneficiaryRelationshipId", payeeRelationshipId);
			jsonObj.put("PaymentMethodsId", paymentMethodId);
			jsonObj.put("BeneficiaryInvoicesDetailsId", invoiceDetailsId);
			jsonObj.put("PayMethodRelationshipId", payMethodRelationshipId);
			jsonObj.put("BeneficiaryGenUniqueCustCode", uniqueNumber);
			jsonObj.put("PaymentMethodName", paymentMethodName);

			// The organisation name from ConfigurationReader is added only for the payment method
			// with this literal name.
			if (paymentMethodName.equalsIgnoreCase("PAYMILL")){
				jsonObj.put("SourceBankShortName", ConfigurationReader.ORG_NAME);
			}


			// An internal transfer carries the destination id as creditBankCustomerAccountNo.
			if (deliveryChannelService.equalsIgnoreCase("Inter Account Transfer"))
			{
				jsonObj.put("creditBankCustomerAccountNo", destId);
				jsonObj.put("deliveryChannelService", "Inter Account Transfer");

			}

			// The internal value "InterBankTransfer" is sent as "Inter Bank Transfer", with the
			// destination id and name in the external account keys.
			if (deliveryChannelService.equalsIgnoreCase("InterBankTransfer")) 
			{
				jsonObj.put("deliveryChannelService", "Inter Bank Transfer");
				jsonObj.put("externalBankAccountName", destAccountName);
				jsonObj.put("externalBankAccountNo", destId);
			}

			String loginPassword = "";
			String loginId = "";
			String customerMobileNo = "";
			Bundle localBundle = getArguments();

			if (localBundle != null){
				loginId = localBundle.getString("mobileNumber");
				loginPassword = localBundle.getString("password");
				customerMobileNo = loginId;
			}

			jsonObj.put("LoginPassword", loginPassword);
			jsonObj.put("LoginId", loginId);
			jsonObj.put("CustomerMobileNo", customerMobileNo);


			JSONObject responseObject = RequestAPI.sendRequest(jsonObj,
					"CxsGasTransaction");

			String errorCode = "";
			String errorMessage = "";
			String status = "";

			if (!responseObject.isNull("errorCode")) 
			{
				errorCode = responseObject.getString("errorCode");
			}
			if (!responseObject.isNull("errorMesage")) 
			{
				errorMessage = responseObject.getString("errorMesage");
			}
			if (!responseObject.isNull("status")) 
			{
				status = responseObject.getString("status");
			}

			// A status of "0" is only printed. The toast and reset below run for every parsed
			// response; only an exception, caught below, leaves the inputs as typed.
			if (status != null && status.trim().equals("0")) 
			{
				// Error
				System.out.println("Error Message :" + errorMessage);
			}
			Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

		    // resetForm moves the spinners to position 0, which the listeners skip, so the shared
		    // ids, limits and generatedOtp keep their last values.
		    resetForm();
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}

	}

	// returns ["1", ""] when valid, otherwise ["0", message]
	private ArrayList validatePayment() 
	{	
		// Checks run in three stages, each returning at its first failure: first the beneficiary
		// type and destination, then the unique number for bank-registered beneficiaries, then the
		// amount, OTP and limits.
		ArrayList arrayList = new ArrayList();
		boolean flag = false;
		String msg = "";

		int selectedBeneficiaryPos   = benfTypeSpinner.getSelectedItemPosition();
		String selectedBenefType     = benfTypeSpinner.getSelectedItem().toString();
		String selectedShortName 	= shortNameSpinner.getSelectedItem().toString();
		String selectedPaymentMethod = paymentMethodSpinner.getSelectedItem().toString();

		String amount = amountField.getText().toString();
		String destId = destIdField.getText().toString();
		String reEnteredDestId = reDestAccountField.getText().toString();
		String destAccountName = destAccountNameField.getText().toString();
		String userGeneratedOtp = otpField.getText().toString();

		String uniqueNumber  = uniqueNumberField.getText().toString();

		// A non-numeric amount returns at once. An empty one leaves 0.0 here and is reported later
		// as "Please Enter Amount".
		double enteredAmount = 0.00;
		if(amount != null && !amount.trim().equalsIgnoreCase("")){
			try {
				enteredAmount = Double.parseDouble(amount);
			} catch (NumberFormatException ex) {
				arrayList.add("0");
				arrayList.add("Please Enter Valid Amount");
				return arrayList;
			}
		}
		if (selectedBeneficiaryPos == 0) 
		{
			flag = false;
			msg = "Please Select Beneficiary Type";
		}
		else if (selectedBenefType.equalsIgnoreCase("Self Bank Transfer")
				&& selectedPaymentMethod.equalsIgnoreCase("Self Bank")){
			flag = false;
			msg = "You can select only Self Bank Payment Method for Self Bank Transfer";
		}

		else if (beneficiaryType != null && beneficiaryType.equals("DESTINATION ACCOUNT ID BASED"))
		{
			//Destination Account Id NO specification
			if(destId.equalsIgnoreCase(""))
			{
				// The destination checks run only when the last beneficiaryType assignment is
				// "DESTINATION ACCOUNT ID BASED"; an empty id is reported with the method's label.
				flag = false;
				msg = "Please Enter " + accountLabel;
			}
			else if (accountLength > 0 && !accountFormat.equalsIgnoreCase(""))
			{

				// For example, with accountLength 10 and destId "12345", the message reads "Length
				// of Account Number: must be exactly 10 character". Without a length and format,
				// any non-empty id passes.
				if (destId.length() != accountLength)
				{
					flag = false;
					msg = "Length of " + accountLabel +" must be exactly " + accountLength + " character";
				}
				else if (!selectedBenefType.equalsIgnoreCase("Self Bank Transfer") &&
						destAccountName.equalsIgnoreCase("")) {
					// An account name is required for every type except a self transfer, and a
					// self transfer requires the re-entered number to match instead.
					flag = false;
					msg = "Please Enter Account Name ";
				}
				else if (selectedBenefType.equalsIgnoreCase("Self Bank Transfer") &&
						!destId.equals(reEnteredDestId)) {
					flag = false;
					msg = "Enter Account No. and Re-Enter Account No. did not match.";
				}
				else
				{
					flag = true;
					msg = "";
				}

			}
			else
			{
				flag = true;
				msg = "";
			}
		}
		else
		{
			flag = true;
			msg = "";
		}

		if(!flag)
		{
			arrayList.add("0");
			arrayList.add(msg);
			return arrayList;
		}

		// The unique-number rules apply only to "Bank Registered Only". Length is checked before
		// the character class, and a validation type matching none of the three texts adds no
		// check.
		if (selectedBenefType.equalsIgnoreCase("Bank Registered Only"))
		{
			if(uniqueNumberLength > 0 && uniqueNumber.length() != uniqueNumberLength)
			{
				flag = false;
				msg = "Length of " + uniqueNumberLabel +" must be exactly "+ uniqueNumberLength + " character";
			}
			else if (validationType != null && validationType.equalsIgnoreCase("ALPHA NUMERIC"))
			{
				if (!isAlphaNumeric(uniqueNumber))
				{	 
					flag = false;
					msg = uniqueNumberLabel +" must be ALPHA NUMERIC";
				}
			}
			else if (validationType != null && validationType.equalsIgnoreCase("ALPHA ONLY"))
			{
				if (!isAlphaOnly(uniqueNumber))
				{	 
					flag = false;
					msg = uniqueNumberLabel +" must be ALPHA ";
				}
			}
			else if (validationType != null && validationType.equalsIgnoreCase("NUMBERIC ONLY"))
			{
				if (!isNumericOnly(uniqueNumber))
				{	 
					flag = false;
					msg = uniqueNumberLabel +" must be NUMERIC ";
				}
			}

		}

		if(!flag)
		{
			arrayList.add("0");
			arrayList.add(msg);
			return arrayList;
		}

		//Validated Amount	
		if(amount.equalsIgnoreCase(""))
		{
			// The amount is checked before the OTP, so an empty amount is reported even when the
			// OTP is also missing.
			flag = false;
			msg = "Please Enter Amount";
		}
		else if (userGeneratedOtp.equalsIgnoreCase("")){
			flag = false;
			msg = "Please Enter OTP.";
		}
		else if(!generatedOtp.equalsIgnoreCase(userGeneratedOtp)){
			flag = false;
			msg = "Please Generate and Type Correct OTP.";
 		}
		else if(enteredAmount < minAmount && !(selectedPaymentMethod.equalsIgnoreCase("0")) 
					&& !(selectedPaymentMethod.equalsIgnoreCase("")))
			{
				// For example, with minAmount 100 and an amount of 50, the message reads "Amount
				// can not be less than Min. Amount Allowed 100.0 for ..." because a double
				// concatenates with one decimal.
				flag = false;
				msg = "Amount can not be less than Min. Amount Allowed " + minAmount + " for " + selectedPaymentMethod;
			}
			else if (enteredAmount > maxAmount && !(selectedPaymentMethod.equalsIgnoreCase("0"))
					&& !(selectedPaymentMethod.equalsIgnoreCase("")))
			{
				// maxAmount stays 0 until a payment method with a maximum has been chosen, so a
				// positive amount passes this check only after such a choice.
				flag = false;
				msg = "Amount can not be greater than Max. Amount Allowed " + maxAmount + " for " + selectedPaymentMethod;
			}
			else
			{
				flag = true;
				msg = "";
			}

			// Every failure above has already returned, so the list is empty here and receives the
			// final status and message.
			if (arrayList != null && arrayList.isEmpty()) 
			{
				arrayList.add(flag ? "1" : "0");
				arrayList.add(msg);
			}

		return arrayList;
	}
	 /**
	  * Each pattern must match the whole string and needs at least one character; "AB12" passes
	  * isAlphaNumeric, while "AB-12" and "" fail.
	  */
	 private boolean isAlphaNumeric(String s){   
		    String pattern= "[a-zA-Z0-9]+";
		       
		  return s.matches(pattern);    
		    }   
		  
		  private boolean isAlphaOnly(String s){   
		    String pattern= "[a-zA-Z]+";
		       
		  return s.matches(pattern);    
		    
		  }  

		private boolean isNumericOnly(String s){   
		    String pattern= "[0-9]+";
		       
		  return s.matches(pattern);    
		    
		  }
		  
		  /**
		   * Returns the spinners to their prompts and clears the text fields. Visibility and the
		   * shared fields set by earlier selections stay as they are.
		   */
		  private void resetForm()
			{
			 
				  benfTypeSpinner.setSelection(0);
		          shortNameSpinner.setSelection(0);
		          beneficiarySpinner.setSelection(0);
		          invoiceSpinner.setSelection(0);
		          paymentMethodSpinner.setSelection(0);


				uniqueNumberField.setText("");
		          destIdField.setText("");
		    	  reDestAccountField.setText("");
		          destAccountNameField.setText("");
				  amountField.setText("");
				  otpField.setText("");
			}
		  
		  /**
		   * Also hides the re-entry field, which only the self-transfer branch shows again.
		   */
		  private void hideShortNameFields()
			{
			  shortNameSpinner.setVisibility(View.GONE);
				  
			  reDestAccountField.setVisibility(View.GONE);
		
			}
		  
		  private void showShortNameField()
				{
				  shortNameSpinner.setVisibility(View.VISIBLE);
		
				}

		/**
		 * Also hides the re-entry field, so callers that need it must show it after this call.
		 */
		private void hideBeneficiaryFields()
		{
			beneficiarySpinner.setVisibility(View.GONE);

			reDestAccountField.setVisibility(View.GONE);

		}

		private void showBeneficiaryField()
		{
			beneficiarySpinner.setVisibility(View.VISIBLE);

		}
}
