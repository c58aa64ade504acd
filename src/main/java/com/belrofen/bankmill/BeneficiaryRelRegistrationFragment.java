/*
 * Lets a customer register a payee in one of two ways: pick a bank-created beneficiary from a
 * server list, or type in the details of a customer-created one. The radio group switches between
 * the two field sets. Picking the bank type fetches the beneficiary list into a spinner, and
 * choosing an entry fills the product codes and sets the shared fields beneficiaryId,
 * requiredLength, validationType and fieldLabel. validateForm reads those fields when submit is
 * pressed, and addBeneficiary sends the request only if validation passes. Every request goes
 * through RequestAPI.sendRequest with login values taken from the fragment arguments. The selfBank
 * flag and ConfigurationReader.EXTERNAL_BANK_REFERENCE together decide whether an IFSC code or a
 * bank name is asked for.
 */
package com.belrofen.bankmill;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.belrofen.bankmill.apiservice.RequestAPI;
import com.belrofen.bankmill.application.BankMillApplication;
import com.belrofen.bankmill.helper.ConfigurationReader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class BeneficiaryRelRegistrationFragment extends Fragment {

	private RadioGroup beneficiaryTypeGroup;
	private EditText productCode;
	CheckBox selfBankCheckBox;
	EditText payeeName;
	EditText accountNumber;
	EditText confirmAccountNumber;
	EditText mobileNumber;
	EditText email;
	EditText ifscCode;
	Spinner bankNameSpinner;
	Spinner beneficiaryDetailsSpinner;
	EditText subProductCode;
	EditText uniqueNumber;
	Button submitButton;
	EditText payeeNickName;
	EditText description;
	EditText remarks;
	View rootView;
	/**
	 * Filled from BankMillApplication.CustomerDefaultAccount when the view is created and sent as
	 * the debit account in every request, so a later change to that value is only seen once the
	 * view is rebuilt.
	 */
	String debitAccount = "";
	/**
	 * "0" means no bank-created beneficiary is chosen, and validateForm rejects the bank type in
	 * that state. fillBeneficiaryDetails sets it from the first field of the chosen record.
	 */
	String beneficiaryId = "0";
	/**
	 * Maps each beneficiary display name to its full backtick-split record. It is replaced with a
	 * new map on each load.
	 */
	HashMap beneficiaryDetailsMap;
	/**
	 * Maps each bank display name to the first field of its record.
	 */
	HashMap bankNamesMap;
	/**
	 * Exact length the unique number must have. Zero turns the length check off.
	 */
	int requiredLength = 0;
	/**
	 * Compared in validateForm against the three character-class labels. Any other value skips the
	 * character check.
	 */
	String validationType = "";
	/**
	 * 1 while the self-bank box is ticked. In that state neither an IFSC code nor a bank name is
	 * shown or required.
	 */
	int selfBank = 0;
	/**
	 * Label from the chosen record with ":" appended. It is used as the unique-number hint and
	 * inside validation messages.
	 */
	String fieldLabel = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.beneficiary_rel_registration, container, false);
		productCode = (EditText) rootView.findViewById(R.id.Product_code);
		selfBankCheckBox = (CheckBox) rootView.findViewById(R.id.SelftBank);
		payeeName = (EditText) rootView.findViewById(R.id.payeeName);
		accountNumber = (EditText) rootView.findViewById(R.id.acctNo);
		confirmAccountNumber = (EditText) rootView.findViewById(R.id.conAccNo);
		mobileNumber = (EditText) rootView.findViewById(R.id.mobilenumber);
		email = (EditText) rootView.findViewById(R.id.Email);
		ifscCode = (EditText) rootView.findViewById(R.id.IFSCCode);
		bankNameSpinner = (Spinner) rootView.findViewById(R.id.BankName);
		beneficiaryDetailsSpinner = (Spinner) rootView.findViewById(R.id.Beneficiary_Details);
		subProductCode = (EditText) rootView.findViewById(R.id.SubProductCode);
		uniqueNumber = (EditText) rootView.findViewById(R.id.UniqueNumber);
		beneficiaryTypeGroup = (RadioGroup) rootView.findViewById(R.id.group1);
		
		submitButton = (Button) rootView.findViewById(R.id.submit);
		payeeNickName = (EditText) rootView.findViewById(R.id.payeeNickName);
		description = (EditText) rootView.findViewById(R.id.Description);
		remarks = (EditText) rootView.findViewById(R.id.Remarks);

		debitAccount = BankMillApplication.CustomerDefaultAccount;
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// validateForm returns two strings: "1" or "0" for pass or fail, then the message
				// to show on failure.
				ArrayList result = validateForm();
				String flag = result.get(0).toString();
				String message = result.get(1).toString();
				if (flag !=null && flag.equalsIgnoreCase("1")) {
					addBeneficiary();
				} else {
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		beneficiaryTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rbuttonBank) {
					showBankFields();
					hideCustomerFields();
					// Empty arguments make loadBeneficiaryDetails use the default list service and
					// send an empty BeneficiaryID.
					loadBeneficiaryDetails("","");
					
				} else if (checkedId == R.id.rbuttonCust) {
					showCustomerFields();
					hideBankFields();
					 // The bank list is fetched only in FULL BANK NAME mode with self bank
					 // unticked. It is fetched again each time this button is re-selected.
					 if ("FULL BANK NAME".equalsIgnoreCase(ConfigurationReader.EXTERNAL_BANK_REFERENCE) && selfBank == 0)
 						loadBankNames();
				}
			}
		});
		
		selfBankCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ticking hides both bank identifiers. Unticking shows exactly one of them, chosen
				// by the configured bank reference, in the same way as showCustomerFields.
				if (isChecked) {
					bankNameSpinner.setVisibility(View.GONE);
					ifscCode.setVisibility(View.GONE);
					selfBank = 1;
				}else {
					selfBank = 0;
					if ("FULL BANK NAME".equalsIgnoreCase(ConfigurationReader.EXTERNAL_BANK_REFERENCE)) {
						ifscCode.setVisibility(View.GONE);
						bankNameSpinner.setVisibility(View.VISIBLE);
					}else {
						ifscCode.setVisibility(View.VISIBLE);
						bankNameSpinner.setVisibility(View.GONE);
					}
				}
			}
		});

		beneficiaryDetailsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Position 0 is the "Please Select Beneficiary." placeholder. Selecting it does
				// not call fillBeneficiaryDetails, so the previous beneficiaryId and validation
				// settings stay in place.
				int position = arg0.getSelectedItemPosition();
				if(position > 0 ){
					fillBeneficiaryDetails();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		return rootView;
	}

	/**
	 * Expects a radio button to be checked. The type sent is that button's label text.
	 */
	private void addBeneficiary() {
		int checkedId = beneficiaryTypeGroup.getCheckedRadioButtonId();
		RadioButton radioButton = (RadioButton) rootView.findViewById(checkedId);
		String beneficiaryType = radioButton.getText().toString();
		String payeeNameTxt = payeeName.getText().toString();
		String payeeNickNameTxt = payeeNickName.getText().toString();
		String acctNoTxt = accountNumber.getText().toString();
		String mobileNumberTxt = mobileNumber.getText().toString();
		String emailTxt = email.getText().toString();
		String remarksTxt = remarks.getText().toString();
		String descriptionTxt = description.getText().toString();
		String ifscCodeTxt = ifscCode.getText().toString();
		String uniqueNumberTxt = uniqueNumber.getText().toString();

		JSONObject json=new JSONObject();
		try {
			json.put("deliveryChannelInterface", "INTERNET BANKING");
			json.put("deliveryChannelService", "AddBeneficiary");
			json.put("BeneficiaryBankType",beneficiaryType);
			json.put("debitBankCustomerAccountNo",debitAccount);
			json.put("creditBankCustomerAccountName",payeeNameTxt);
			json.put("AddBeneficiaryNickName",payeeNickNameTxt);
			json.put("creditBankCustomerAccountNo",acctNoTxt);
			json.put("BeneficiaryMobileNo",mobileNumberTxt);
			json.put("AddBeneficiaryEmailID",emailTxt);
			json.put("AddBeneficiaryRemarks",remarksTxt);
			json.put("AddBeneficiaryDescription",descriptionTxt);
			// Carries the ID set by the last fillBeneficiaryDetails call, or "0" if no entry has
			// been picked.
			json.put("BeneficiaryID",beneficiaryId);
			json.put("BeneficiaryGenUniqueCustCode",uniqueNumberTxt);
			json.put("externalBankIFSCCode", ifscCodeTxt);
			// The bank name goes in only in FULL BANK NAME mode, with self bank unticked and a
			// type label of "Customer Created".
			if ("FULL BANK NAME".equalsIgnoreCase(ConfigurationReader.EXTERNAL_BANK_REFERENCE) && selfBank == 0) {
				if ("Customer Created".equalsIgnoreCase(beneficiaryType))
					json.put("BeneficiaryBankFullName", bankNameSpinner.getSelectedItem().toString());
			}

			String pin = "";
			String LoginId = "";
			String Phone = "";
			// Login values come from the fragment arguments, and LoginId reuses the mobile number.
			// Without arguments all three stay empty strings.
			Bundle extras=getArguments();
			if(extras != null) {
				Phone=extras.getString("mobileNumber");
				pin=extras.getString("password");
				LoginId=Phone;
			}
			json.put("LoginPassword",pin);
			json.put("LoginId",LoginId);
			json.put("CustomerMobileNo",Phone);

			// The response replaces the request object. Keys that are missing or null leave the
			// matching local as "".
			json =RequestAPI.sendRequest(json,"CxsGasTransaction");
			String errorCode = "";
			if(!json.isNull("errorCode")) { errorCode = json.getString("errorCode"); }
			String errorMessage = "";
			if(!json.isNull("errorMesage")) { errorMessage = json.getString("errorMesage"); }
			String msgStatus = "";
			if(!json.isNull("status")) { msgStatus = json.getString("status"); }
			if(msgStatus!=null && msgStatus.trim().equals("0")){
				System.out.println("Error Message :"+errorMessage);
			}
			// The server's message is shown and the form cleared whatever the status value.
			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			clearForm();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "Unable to add beneficiary. Please try again.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing unless the checked type label is "Bank Created". A blank or "null" service name
	 * falls back to getBankCreatedBeneficiaryDetails.
	 */
	private void loadBeneficiaryDetails(String deliveryChannelService,String bid) {
		beneficiaryDetailsMap = new HashMap();
		int checkedId = beneficiaryTypeGroup.getCheckedRadioButtonId();
		RadioButton radioButton = (RadioButton) rootView.findViewById(checkedId);
		String beneficiaryType = radioButton.getText().toString();
		JSONObject json = null;
		try {
			if("Bank Created".equalsIgnoreCase(beneficiaryType)){
				//Get Bank Created beneficiary details
				json=new JSONObject();
				json.put("deliveryChannelInterface", "INTERNET BANKING");
				json.put("BeneficiaryID",bid);
				json.put("debitBankCustomerAccountNo", debitAccount);
				if(deliveryChannelService != null && !deliveryChannelService.trim().equals("") && !deliveryChannelService.trim().equalsIgnoreCase("null")){
					json.put("deliveryChannelService", deliveryChannelService);
				}else
					json.put("deliveryChannelService", "getBankCreatedBeneficiaryDetails");

				String pin = "";
				String LoginId = "";
				String Phone = "";
				Bundle extras=getArguments();
				if(extras != null) {
					Phone=extras.getString("mobileNumber");
					pin=extras.getString("password");
					LoginId=Phone;
				}
				json.put("LoginPassword",pin);
				json.put("LoginId",LoginId);
				json.put("CustomerMobileNo",Phone);

				json = RequestAPI.sendRequest(json,"CxsGasTransaction");
				String errorCode = "";
				if(!json.isNull("errorCode")) { errorCode = json.getString("errorCode"); }
				String errorMessage = "";
				if(!json.isNull("errorMesage")) { errorMessage = json.getString("errorMesage"); }
				String msgStatus = "";
				if(!json.isNull("status")) { msgStatus = json.getString("status"); }

				String accountData = "";
				if(!json.isNull("accountsData")) { accountData = json.getString("accountsData"); }

				// accountsData holds records split by "~", each with fields split by "`". The
				// second field is both the spinner text and the map key. For
				// "7`Acme`P1`S1~9`Beta`P2`S2" the spinner gets the placeholder, then "Acme" and
				// "Beta". A duplicate name adds a second spinner row but overwrites the map entry.
				// An empty accountsData gives one empty record whose index 1 throws, so the old
				// adapter stays.
				String[] arrayBense = accountData.split("~");
				ArrayList<String> spinnerArray = new ArrayList<String>();
				spinnerArray.add("Please Select Beneficiary.");
				for (int i = 0; i < arrayBense.length; i++) {
					String[] balanceData = arrayBense[i].split("`");
					beneficiaryDetailsMap.put(balanceData[1],balanceData);
					spinnerArray.add(balanceData[1]);
				}
				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
				spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				beneficiaryDetailsSpinner.setAdapter(spinnerArrayAdapter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the bank-name spinner from the same "~" and "`" record format. The service name is
	 * fixed as getBankNames.
	 */
	private void loadBankNames(){
		bankNamesMap = new HashMap();
		int checkedId = beneficiaryTypeGroup.getCheckedRadioButtonId();
		RadioButton radioButton = (RadioButton) rootView.findViewById(checkedId);
		String beneficiaryType = radioButton.getText().toString();
		JSONObject json = null;
		try {
			//Get beneficiary bank names
			json=new JSONObject();
			json.put("deliveryChannelInterface", "INTERNET BANKING");
			json.put("debitBankCustomerAccountNo", debitAccount);
			String deliveryChannelService = "getBankNames";
			if(deliveryChannelService != null && !deliveryChannelService.trim().equals("") && !deliveryChannelService.trim().equalsIgnoreCase("null")){
				json.put("deliveryChannelService", deliveryChannelService);
			}else
			json.put("deliveryChannelService", "getBankCreatedBeneficiaryDetails");

			String pin = "";
			String LoginId = "";
			String Phone = "";
			Bundle extras=getArguments();
			if(extras != null) {
				Phone=extras.getString("mobileNumber");
				pin=extras.getString("password");
				LoginId=Phone;
			}
			json.put("LoginPassword",pin);
			json.put("LoginId",LoginId);
			json.put("CustomerMobileNo",Phone);

			json = RequestAPI.sendRequest(json,"CxsGasTransaction");
			String errorCode = "";
			if(!json.isNull("errorCode")) { errorCode = json.getString("errorCode"); }
			String errorMessage = "";
			if(!json.isNull("errorMesage")) { errorMessage = json.getString("errorMesage"); }
			String msgStatus = "";
			if(!json.isNull("status")) { msgStatus = json.getString("status"); }

			String accountData = "";
			if(!json.isNull("accountsData")) { accountData = json.getString("accountsData"); }

			String[] arrayBankNames = accountData.split("~");
			ArrayList<String> spinnerArray = new ArrayList<String>();
			spinnerArray.add("Please Select Bank Name..");
			for (int i = 0; i < arrayBankNames.length; i++) {
				String[] balanceData = arrayBankNames[i].split("`");
				// The first field is kept as the value. A record with fewer than two fields
				// throws, and the catch below leaves the old adapter in place.
				bankNamesMap.put(balanceData[1],balanceData[0]);
				spinnerArray.add(balanceData[1]);
			}
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bankNameSpinner.setAdapter(spinnerArrayAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads fields 0, 2, 3, 10, 11 and 12 of the chosen record, so a record needs at least 13
	 * fields. This runs from the spinner listener with no catch around it.
	 */
	private void fillBeneficiaryDetails (){
		String benSelect = beneficiaryDetailsSpinner.getSelectedItem().toString();
		String[] valueArr = (String[]) beneficiaryDetailsMap.get(benSelect);
		// The selected text is not a key in the map, for example after the list was reloaded, so
		// the selection is treated as none.
		if (valueArr == null) {
			beneficiaryId = "0";
			return;
		}

		beneficiaryId = valueArr[0];
		String prodctCode = valueArr[2];
		String subProdctCode = valueArr[3];
		String length = valueArr[10];
		validationType = valueArr[11];
		// A label field of "Ref" becomes "Ref:". The validation messages then read, for example,
		// "Please Enter Ref:".
		fieldLabel = valueArr[12] + ":";
		uniqueNumber.setHint(fieldLabel);

		// A blank length turns the length check off. A non-numeric one throws
		// NumberFormatException.
		requiredLength = 0;
		if(length != null && !length.trim().equalsIgnoreCase("")){
			requiredLength = Integer.parseInt(length);
		}

		productCode.setText(prodctCode);
		subProductCode.setText(subProdctCode);
	}

	/**
	 * Clears the text fields and returns both spinners to the placeholder. Position 0 does not
	 * trigger fillBeneficiaryDetails, so beneficiaryId, selfBank and the validation settings keep
	 * their values.
	 */
	private void clearForm(){
		productCode.setText("");
		payeeName.setText("");
		accountNumber.setText("");
		confirmAccountNumber.setText("");
		mobileNumber.setText("");
		email.setText("");
		ifscCode.setText("");
		subProductCode.setText("");
		uniqueNumber.setText("");
		payeeNickName.setText("");
		description.setText("");
		remarks.setText("");
		beneficiaryDetailsSpinner.setSelection(0);
		bankNameSpinner.setSelection(0);
	}

	private void showBankFields(){
		beneficiaryDetailsSpinner.setVisibility(View.VISIBLE);
		productCode.setVisibility(View.VISIBLE);
		subProductCode.setVisibility(View.VISIBLE);
		uniqueNumber.setVisibility(View.VISIBLE);
	}

	private void hideBankFields(){
		beneficiaryDetailsSpinner.setVisibility(View.GONE);
		productCode.setVisibility(View.GONE);
		subProductCode.setVisibility(View.GONE);
		uniqueNumber.setVisibility(View.GONE);
	}

	/**
	 * Hides every customer-created input, including the self-bank box, when the bank type is
	 * chosen.
	 */
	private void hideCustomerFields(){
		payeeName.setVisibility(View.GONE);
		accountNumber.setVisibility(View.GONE);
		confirmAccountNumber.setVisibility(View.GONE);
		mobileNumber.setVisibility(View.GONE);
		email.setVisibility(View.GONE);
		ifscCode.setVisibility(View.GONE);
		bankNameSpinner.setVisibility(View.GONE);
		selfBankCheckBox.setVisibility(View.GONE);
	}

	/**
	 * Shows all customer inputs first, then narrows the bank identifiers to match the current
	 * selfBank and configuration.
	 */
	private void showCustomerFields(){
		payeeName.setVisibility(View.VISIBLE);
		accountNumber.setVisibility(View.VISIBLE);
		confirmAccountNumber.setVisibility(View.VISIBLE);
		mobileNumber.setVisibility(View.VISIBLE);
		email.setVisibility(View.VISIBLE);
		ifscCode.setVisibility(View.VISIBLE);
		bankNameSpinner.setVisibility(View.VISIBLE);
		selfBankCheckBox.setVisibility(View.VISIBLE);
		// With self bank ticked both IFSC and bank name are hidden. Otherwise exactly one stays
		// visible, chosen by the configured bank reference.
		if (selfBank == 1) {
			ifscCode.setVisibility(View.GONE);
			bankNameSpinner.setVisibility(View.GONE);
		} else if ("FULL BANK NAME".equalsIgnoreCase(ConfigurationReader.EXTERNAL_BANK_REFERENCE)) {
			ifscCode.setVisibility(View.GONE);
			bankNameSpinner.setVisibility(View.VISIBLE);
		}else {
			ifscCode.setVisibility(View.VISIBLE);
			bankNameSpinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks each rule in a fixed order and keeps only the first failing message. The result list
	 * is [flag, message], with message empty when the flag is "1".
	 */
	private ArrayList validateForm(){
		ArrayList<String> arrayList =new ArrayList<String>();
		boolean flag = false;
		String message = "";

		int checkedId = beneficiaryTypeGroup.getCheckedRadioButtonId();
		RadioButton radioButton = (RadioButton) rootView.findViewById(checkedId);
		String beneficiaryType = radioButton.getText().toString();
		String payeeNameTxt = payeeName.getText().toString();
		String payeeNickNameTxt = payeeNickName.getText().toString();
		String accountNumberTxt = accountNumber.getText().toString();
		String confirmAccountNumberTxt = confirmAccountNumber.getText().toString();
		String mobileNumberTxt = mobileNumber.getText().toString();
		String emailTxt = email.getText().toString();
		String remarksTxt = remarks.getText().toString();
		String descriptionTxt = description.getText().toString();
		String ifscCodeTxt = ifscCode.getText().toString();
		String procodeCodeTxt = productCode.getText().toString();
		String sProdctCodeTxt = subProductCode.getText().toString();
		String uniqueNumberTxt = uniqueNumber.getText().toString();
		int bankNameSpinnerPos = bankNameSpinner.getSelectedItemPosition();

		// The beneficiary type is the checked button's label. Only "Bank Created" takes the first
		// branch, and any other label is validated as customer-created.
		if(beneficiaryType == null || beneficiaryType.equalsIgnoreCase("")){
			message = "Please Select Beneficiary Type";
		}else if(beneficiaryType.equalsIgnoreCase("Bank Created")){
			if (beneficiaryId == null || beneficiaryId.equalsIgnoreCase("") || beneficiaryId.equalsIgnoreCase("0")){
				message = "Please Select Beneficiary Details";
			} else if(procodeCodeTxt == null || procodeCodeTxt.equalsIgnoreCase("")) {
				message = "Please Enter Product Code";
			} else if(sProdctCodeTxt == null || sProdctCodeTxt.equalsIgnoreCase("")) {
				message = "Please Enter Sub Product Code";
			} else if(uniqueNumberTxt == null || uniqueNumberTxt.equalsIgnoreCase("")) {
				message = "Please Enter " +fieldLabel;
			} else if(requiredLength > 0 && uniqueNumberTxt.length() != requiredLength) {
				message = "Length of " +fieldLabel+ " must be exactly "+requiredLength+" character";
			} else if (validationType != null && validationType.equalsIgnoreCase("ALPHA NUMERIC") && !isAlphaNumeric(uniqueNumberTxt)){
				message = fieldLabel+" must be ALPHA NUMERIC";
			} else if (validationType != null && validationType.equalsIgnoreCase("ALPHA ONLY") && !isAlphaOnly(uniqueNumberTxt)){
				message = fieldLabel+" must be ALPHA ";
			} else if (validationType != null && validationType.equalsIgnoreCase("NUMBERIC ONLY") && !isNumericOnly(uniqueNumberTxt)){
				message = fieldLabel+" must be NUMERIC ";
			}else if(payeeNickNameTxt == null || payeeNickNameTxt.equalsIgnoreCase("")) {
				message = "Please Enter Beneficiary Short Name";
			}else {
				flag = true;
			}
		}else{
			if (payeeNickNameTxt == null || payeeNickNameTxt.equalsIgnoreCase("")) {
				message = "Please Enter Beneficiary Short Name";
			} else if (payeeNameTxt == null || payeeNameTxt.equalsIgnoreCase("")) {
				message = "Please Enter Beneficiary Name";
			} else if (accountNumberTxt == null || accountNumberTxt.equalsIgnoreCase("")) {
				message = "Please Enter Account Number";
			} else if (confirmAccountNumberTxt == null || confirmAccountNumberTxt.equalsIgnoreCase("")) {
				message = "Please Enter Confirm Account Number";
			} else if ((ifscCodeTxt == null || ifscCodeTxt.equalsIgnoreCase("")) && selfBank == 0 && !("FULL BANK NAME".equalsIgnoreCase(ConfigurationReader.EXTERNAL_BANK_REFERENCE))) {
				message = "Please Enter IFSC Code";
			} else if ((ifscCodeTxt != null && ifscCodeTxt.length() != 11) && selfBank == 0 && !("FULL BANK NAME".equalsIgnoreCase(ConfigurationReader.EXTERNAL_BANK_REFERENCE))) {
				message = "Please Enter  Correct IFSC Code";
			} else if((bankNameSpinnerPos == 0) && (selfBank == 0) && "FULL BANK NAME".equalsIgnoreCase(ConfigurationReader.EXTERNAL_BANK_REFERENCE)){
				message = "Please Select Bank Name";
			} else if (!accountNumberTxt.equalsIgnoreCase(confirmAccountNumberTxt)) {
				message = "Account Number and Confirm Account Number must match.";
			} else {
				flag = true;
			}
		}
		// Encodes the flag as "1" or "0", which the submit handler compares against "1".
		arrayList.add(String.valueOf(flag?1:0));
		arrayList.add(message);
		return arrayList;
	}

	/**
	 * String.matches must cover the whole input. "AB12" passes, while "AB-12" and the empty string
	 * fail.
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
}
