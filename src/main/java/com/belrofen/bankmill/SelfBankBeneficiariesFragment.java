/*
 * Lets the customer pick a same-bank transfer beneficiary and hands the choice to PaySaveFragment.
 * onCreateView wires the views, reads the default account from BankMillApplication and calls
 * loadBeneficiaries. loadBeneficiaries asks the server for the beneficiary list, fills the
 * spinner, and keeps each entry's fields in beneficiaryMap, keyed by the entry's second field.
 * submitBeneficiary then reads the spinner choice and that map, adds a new-or-registered flag and
 * the entry's fields to the arguments Bundle, and swaps in PaySaveFragment. The Back button
 * instead swaps in TransferBeneficiariesFragment with the same Bundle.
 */
package com.belrofen.bankmill;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.belrofen.bankmill.apiservice.RequestAPI;
import com.belrofen.bankmill.application.BankMillApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SelfBankBeneficiariesFragment extends Fragment {

	TransferBeneficiariesFragment transferFragment;
	PaySaveFragment paySaveFragment;

	private Spinner beneficiarySpinner;
	private Button backButton, submitButton;

	String customerAccount = "";
	/**
	 * Maps a beneficiary's display name, the second backtick-separated field, to the full array of
	 * its fields. It is a raw HashMap, so reads must cast to String[]. A later entry with the same
	 * name replaces the earlier one, though both names still appear in the spinner.
	 */
	HashMap beneficiaryMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.self_bank_transfers,
				container, false);

		beneficiarySpinner = (Spinner) rootView
				.findViewById(R.id.SelfBankTransfer);

		backButton = (Button) rootView.findViewById(R.id.back);
		submitButton = (Button) rootView.findViewById(R.id.submit);

		// Read once when the view is created; the request below sends this account as the debit
		// account.
		customerAccount = BankMillApplication.CustomerDefaultAccount;

		// Called before the listeners are set, so the spinner is filled, or left without an
		// adapter if loading fails, by the time the view is returned.
		loadBeneficiaries();

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				transferFragment = new TransferBeneficiariesFragment();
				// The same arguments object is handed back, so the previous screen gets the mobile
				// number, password and other values it was opened with.
				Bundle bundle = getArguments();
				transferFragment.setArguments(bundle);
				getFragmentManager().beginTransaction()
						.replace(R.id.main_fragment, transferFragment).commit();
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitBeneficiary();
			}

		});

		return rootView;
	}

	private void loadBeneficiaries() {
		try {
			beneficiaryMap = new HashMap();
			JSONObject request = new JSONObject();
			request.put("deliveryChannelInterface", "INTERNET BANKING");
			request.put("debitBankCustomerAccountNo", customerAccount);
			request.put("deliveryChannelService",
					"CustomerCreatedSelfBankBeneficiary");
			// Stays empty when there is no response or no accountsData key. Splitting it then
			// yields one empty string, which fails the length check below, so the spinner holds
			// only "New".
			String accountsData = "";
			String strMobileNumber = "";
			String strPassword = "";
			String strCustomerMobileNumber = "";
			// Get the password and mobile number
			Bundle bundle = getArguments();
			if (bundle != null) {
				strMobileNumber = bundle.getString("mobileNumber");
				strPassword = bundle.getString("password");
				strCustomerMobileNumber = strMobileNumber;
			}
			request.put("LoginPassword", strPassword);
			request.put("LoginId", strMobileNumber);
			request.put("CustomerMobileNo", strCustomerMobileNumber);

			// The request carries the channel, service name, debit account and login fields. A
			// null response leaves every parsed field empty.
			JSONObject response = RequestAPI.sendRequest(request,
					"CxsGasTransaction");
			String errorCode = "";
			String errorMessage = "";
			String status = "";
			if (response != null) {

				if (!response.isNull("errorCode")) {
					errorCode = response.getString("errorCode");
				}
				if (!response.isNull("errorMesage")) {
					errorMessage = response.getString("errorMesage");
				}
				if (!response.isNull("status")) {
					status = response.getString("status");
				}
				if (!response.isNull("accountsData")) {
					accountsData = response.getString("accountsData");
				}
			}

			// Entries are separated by '~' and fields within an entry by '`'. Example:
			// "x`Alice`123~y`Bob`456" gives the spinner items New, Alice and Bob, and maps Alice
			// to [x, Alice, 123]. Entries with fewer than two fields are skipped.
			String[] beneficiaries = accountsData.split("~");
			List<String> spinnerArray = new ArrayList<String>();
			// "New" always sits at position 0. submitBeneficiary checks for this position to tell
			// a new beneficiary from a registered one.
			spinnerArray.add("New");
			for (int i = 0; i < beneficiaries.length; i++) {
				String[] sAcc = beneficiaries[i].split("`");
				if (sAcc != null && sAcc.length > 1) {
					beneficiaryMap.put(sAcc[1], sAcc);
					spinnerArray.add(sAcc[1]);
				}
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item,
					spinnerArray);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			beneficiarySpinner.setAdapter(adapter);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds PaySaveFragment's arguments from the current selection. Position 0 marks a new
	 * beneficiary; any other position marks a registered one and attaches that beneficiary's
	 * stored fields.
	 */
	void submitBeneficiary() {
		ArrayList<String> benShortNameList = new ArrayList<String>();
		paySaveFragment = new PaySaveFragment();
		if (beneficiarySpinner.getSelectedItem() == null) { // the beneficiaries did not load
			Toast.makeText(getActivity(), "Check your connection and try again", Toast.LENGTH_LONG).show();
			return;
		}
		String strBeneficiary = beneficiarySpinner.getSelectedItem().toString();
		// The arguments Bundle is changed in place and then given to PaySaveFragment, so it
		// carries every key this fragment received plus the ones added here.
		Bundle bundle = getArguments();
		if (bundle != null) {

			String strMobileNumber = bundle.getString("mobileNumber");
			String strPassword = bundle.getString("password");
			String strBankName = bundle.getString("bankName");
			String strAccount = bundle.getString("account");
			String strMode = bundle.getString("strMode");

			bundle.putString("mobileNumber", strMobileNumber);
			bundle.putString("bankName", strBankName);

			bundle.putString("password", strPassword);
			bundle.putString("account", strAccount);
			bundle.putString("CallingScreen", "SelfBankBeneficiariesFragment");

			String strNewRegistered = (String) beneficiarySpinner
					.getSelectedItem();
			// The check uses the spinner position, so a saved beneficiary whose name reads "new"
			// still takes the REGISTERED branch.
			if (strNewRegistered != null
					&& beneficiarySpinner.getSelectedItemPosition() == 0) {
				bundle.putString("New_Or_Registered_Detail", "NEW");
			} else {
				bundle.putString("New_Or_Registered_Detail", "REGISTERED");
				// Looked up by display name, so when two entries share a name, the fields of the
				// last one stored are sent.
				String[] strAccDetail = (String[]) beneficiaryMap
						.get(strBeneficiary);
				bundle.putStringArray("BenShortNameDetails", strAccDetail);
			}
		}
		// If there were no arguments, PaySaveFragment gets a null Bundle with no new-or-registered
		// flag.
		paySaveFragment.setArguments(bundle);
		getFragmentManager().beginTransaction()
				.replace(R.id.main_fragment, paySaveFragment).commit();
	}
}
