/*
 * Runs one Android screen that pays a beneficiary, and can save a new beneficiary first, for three
 * entry routes chosen by the CallingScreen argument. onCreateView binds the views, reads the
 * arguments and calls initSpinners. initSpinners sets the transfer type, shows one of six layouts,
 * and prefills fields or loads lists from the server. Each server call builds a JSON request
 * carrying the MOBILE BANKING interface, the default debit account and the login values from the
 * arguments, sends it through RequestAPI.sendRequest and reads errorCode, errorMesage, status and
 * accountsData. Selection listeners copy record fields into shared fields that validatePayment and
 * payTransaction read later, and the status dialog's OK leads through resetForm back to the
 * transfer beneficiaries screen.
 */
package com.belrofen.bankmill;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import org.json.JSONObject;

/**
 * Holds the form's views and the values copied from the chosen beneficiary and payment method.
 * These fields persist between listener calls, so the order of selections decides what
 * validatePayment and payTransaction see.
 */
public class PaySaveFragment extends Fragment {

	EditText payeeNameEdit;
	EditText emailEdit;
	EditText mobileNumberEdit;
	EditText mmidEdit;
	EditText remarksEdit;
	EditText ifscCodeEdit;

	View rootView;
	Spinner bankNameSpinner;

	AlertDialog.Builder alertDialogBuilder;

	TransferBeneficiariesFragment transferBeneficiariesFragment;
	SelfBankBeneficiariesFragment selfBankBeneficiariesFragment;
	OtherBankBeneficiariesFragment otherBankBeneficiariesFragment;
	Spinner shortNameSpinner;
	Spinner beneficiaryNameSpinner;
	Spinner invoiceNumberSpinner;
	Spinner paymentMethodSpinner;

	EditText uniqueNumberEdit;
	EditText subProductCodeEdit;
	EditText productCodeEdit;

	/**
	 * Hint text for the unique number field, built as a record field plus a colon.
	 * prefillSelectedBeneficiary also uses it to decide whether that field is shown.
	 */
	String uniqueNumberLabel;

	EditText destIdNumberEdit;
	EditText reDestAccountNumberEdit;
	EditText destAccountNameEdit;
	EditText amountEdit;
	EditText otpEdit;
	Button generateOtpButton;
	Button payAndSaveButton;
	Button payOnlyButton;
	Button backButton;

	EditText nickNameEdit;

	/**
	 * Set by initSpinners to Bank Registered Only, Other Bank Transfer or Self Bank Transfer
	 * according to callingScreen. It stays empty when the caller matches none of them, and
	 * payTransaction then falls through to InterBankTransfer.
	 */
	String transferType = "";
	String callingScreen = "";
	/**
	 * NEW selects the layout for entering a new beneficiary. Any other value selects the
	 * registered layout and a prefill from the BenShortNameDetails record.
	 */
	String newOrRegisteredDetail = "";
	/**
	 * The saved values from a registered beneficiary record. payTransaction and submitUtrPayment
	 * use them in place of the matching field whenever that field is not shown.
	 */
	String savedIfscCode = "";
	String savedDetail = "";
	String savedMmid = "";
	String savedMobileNumber = "";

	/**
	 * Stays "0" until a payment method record is applied, and is sent as PaymentMethodsId in that
	 * state.
	 */
	String paymentMethodId = "0";
	String paymentMethodName = "";

	/**
	 * Holds the OTP text that generateOtp takes from accountsData. validatePayment requires the
	 * typed OTP to equal it, ignoring case.
	 */
	String generatedOtp = "";

	/**
	 * Title used in the Bank Registered Only validation messages. Only prefillBankBeneficiary sets
	 * it.
	 */
	String uniqueNumberTitle = "";
	String beneficiaryType = "";
	String destIdLabel = "";

	/**
	 * Exact length required of the destination id, checked only when it is above zero and
	 * lengthValidationType is not empty; the value 0 turns the check off.
	 */
	int minLength = 0;

	String lengthValidationType = "";
	/**
	 * Amount limits taken from the chosen payment method. A record whose limit field is empty or
	 * the text null leaves the previous limit in place. While maxAmount is still 0, any positive
	 * amount fails the maximum check.
	 */
	double minAmount = 0;
	double maxAmount = 0;

	/**
	 * Lookup tables keyed by the text shown in the matching spinner. bankNameMap maps a bank name
	 * to its code field. The other maps hold the whole backtick-split record under its display
	 * name.
	 */
	HashMap bankNameMap;
	HashMap paymentMethodDetailsMap;
	HashMap invoiceDetailsMap;
	HashMap beneficiaryDetailsMap;

	String debitAccountNumber = "";
	String paymentMethodReference = "";
	String payMethodRelationshipId = "";

	/**
	 * Registered beneficiary record passed as BenShortNameDetails. prefillSelectedBeneficiary
	 * reads indexes 0 to 16, so the record needs at least 17 entries.
	 */
	String[] beneficiaryShortNameDetails;
	/**
	 * Bank beneficiary record passed as BankBeneficiaries. prefillBankBeneficiary reads indexes up
	 * to 12, so the record needs at least 13 entries.
	 */
	String[] bankBeneficiaryDetails;

	String accountNumber = "";

	/**
	 * Sent as BeneficiaryID in the payment method, add and pay requests. It keeps "0" until a
	 * prefill or a beneficiary selection replaces it.
	 */
	String beneficiaryId = "0";
	int uniqueNumberLength = 0;
	String uniqueNumberFormat = "";
	boolean uniqueNumberVisible = false;
	String payeeRelationshipId = "0";
	String invoiceDetailsId = "0";
	String beneficiaryBankCode = "";
	String beneficiaryBranchCode = "";
	String accountHolderName = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and the container adds it.
		rootView = inflater.inflate(R.layout.pay_save, container, false);

		// A single builder is reused by payTransaction and submitUtrPayment, and each call sets
		// its message and OK button again before creating the dialog.
		alertDialogBuilder = new AlertDialog.Builder(this.getActivity());

		// Common Fields on screen.
		subProductCodeEdit = (EditText) rootView
				.findViewById(R.id.SubProductCode);
		uniqueNumberEdit = (EditText) rootView.findViewById(R.id.UniqueNumber);
		productCodeEdit = (EditText) rootView.findViewById(R.id.Product_code);
		nickNameEdit = (EditText) rootView.findViewById(R.id.payeeNickName);
		payeeNameEdit = (EditText) rootView.findViewById(R.id.payeeName);
		emailEdit = (EditText) rootView.findViewById(R.id.Email);
		mmidEdit = (EditText) rootView.findViewById(R.id.mmid);
		mobileNumberEdit = (EditText) rootView.findViewById(R.id.mobilenumber);
		remarksEdit = (EditText) rootView.findViewById(R.id.Remarks);
		bankNameSpinner = (Spinner) rootView.findViewById(R.id.BankName);
		shortNameSpinner = (Spinner) rootView.findViewById(R.id.BanfShortName);
		beneficiaryNameSpinner = (Spinner) rootView
				.findViewById(R.id.BeneficiaryNames);
		invoiceNumberSpinner = (Spinner) rootView
				.findViewById(R.id.InvoiceNumber);
		paymentMethodSpinner = (Spinner) rootView
				.findViewById(R.id.PaymentMethod);

		destIdNumberEdit = (EditText) rootView.findViewById(R.id.DestIdNumber);
		reDestAccountNumberEdit = (EditText) rootView
				.findViewById(R.id.ReDestAccNumber);
		destAccountNameEdit = (EditText) rootView
				.findViewById(R.id.DestAccountName);

		amountEdit = (EditText) rootView.findViewById(R.id.Amount);
		otpEdit = (EditText) rootView.findViewById(R.id.OTPNo);

		// Read from a static application field once, when the view is created. Every request on
		// this screen sends it as debitBankCustomerAccountNo.
		debitAccountNumber = BankMillApplication.CustomerDefaultAccount;
		generateOtpButton = (Button) rootView.findViewById(R.id.GenOtp);
		payAndSaveButton = (Button) rootView.findViewById(R.id.PayAndSave);
		payOnlyButton = (Button) rootView.findViewById(R.id.payOnly);
		backButton = (Button) rootView.findViewById(R.id.back);
		ifscCodeEdit = (EditText) rootView.findViewById(R.id.IFSCCode);

		// The arguments carry the route, the NEW flag, both beneficiary records and the holder
		// name. Each request method also reads the login values from this same bundle later.
		Bundle bundle = getArguments();
		if (bundle != null) {
			callingScreen = bundle.getString("CallingScreen");
			newOrRegisteredDetail = bundle.getString("New_Or_Registered_Detail");

			beneficiaryShortNameDetails = bundle
					.getStringArray("BenShortNameDetails");
			bankBeneficiaryDetails = bundle
					.getStringArray("BankBeneficiaries");
			accountHolderName = bundle.getString("AccountName");
		}

		// Must run after the views are bound and the arguments are read, because it branches on
		// callingScreen and may fill the bound fields.
		initSpinners();

		shortNameSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Position 0 is the placeholder that initSpinners adds. The selection
						// Android reports when an adapter is first set, and a reset to the
						// placeholder, both do nothing here.
						if (parent.getSelectedItemPosition() > 0) {
							// prefillSelectedBeneficiary reads the record from the arguments, not
							// the chosen item, so every non-placeholder choice gives the same
							// prefill.
							prefillSelectedBeneficiary();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		beneficiaryNameSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (parent.getSelectedItemPosition() > 0) {
							// Applies the chosen beneficiary record and reloads payment methods
							// for its id.
							onBeneficiarySelected();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		paymentMethodSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (parent.getSelectedItemPosition() > 0) {
							// Copies the chosen method's record into the limit, length and label
							// fields.
							onPaymentMethodSelected();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		invoiceNumberSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (parent.getSelectedItemPosition() > 0) {
							// Stores the chosen invoice's id for the payment request.
							onInvoiceSelected();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		generateOtpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// generateOtp returns only after sendRequest hands back the response, so the
				// countdown starts once the OTP is stored.
				generateOtp();

				// Runs 30000 ms with a tick every 1000 ms. While it runs the button stays disabled
				// and shows whole seconds left, so 29999 ms displays Time Left:29. When it ends,
				// the button is enabled again as Resend OTP.
				new CountDownTimer(30000, 1000) {

					public void onTick(long millisUntilFinished) {
						generateOtpButton.setEnabled(false);
						generateOtpButton.setText("Time Left:" + ""
								+ millisUntilFinished / 1000);
					}

					public void onFinish() {

						generateOtpButton.setEnabled(true);
						generateOtpButton.setText("Resend OTP");
					}

				}.start();
			}
		});

		payAndSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// validatePayment returns a list of two items: the flag "1" or "0" and a message,
				// which is empty on success.
				ArrayList tempResultArr = validatePayment();

				String validationFlag = tempResultArr.get(0).toString();
				String validationMessage = tempResultArr.get(1).toString();

				if (validationFlag != null && validationFlag.equalsIgnoreCase("1")) {
					// Disables the button and removes its listener while the add-and-pay requests
					// run, so repeated taps do not submit twice.
					payAndSaveButton.setEnabled(false);
					payAndSaveButton.setOnClickListener(null);
					payAndSaveButton.setClickable(false);		

					String flag = addBeneficiaryAndRecover();

					// addBeneficiaryAndRecover returns "1" when the add failed, and only then is
					// the button restored. On any other code payTransaction has already run and
					// the button stays disabled.
					if (flag.equalsIgnoreCase("1")) {
						payAndSaveButton.setEnabled(true);
						// Inside the anonymous listener, this is the listener itself, so the same
						// handler is attached again.
						payAndSaveButton.setOnClickListener(this);
						payAndSaveButton.setClickable(true);
					}
				} else {
					Toast.makeText(getActivity(), validationMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		});

		payOnlyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ArrayList tempResultArr = validatePayment();

				String validationFlag = tempResultArr.get(0).toString();
				String validationMessage = tempResultArr.get(1).toString();

				if (validationFlag != null && validationFlag.equalsIgnoreCase("1")) {
					// The button is disabled around payTransaction and enabled again afterwards,
					// whatever the outcome, because the call returns only after the request
					// finishes.
					payOnlyButton.setEnabled(false);
					payOnlyButton.setOnClickListener(null);
					payOnlyButton.setClickable(false);					
					payTransaction();
					payOnlyButton.setEnabled(true);
					payOnlyButton.setOnClickListener(this);
					payOnlyButton.setClickable(true);
				} else {
					Toast.makeText(getActivity(), validationMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Reads CallingScreen again from the arguments to choose which list screen to go
				// back to. If it matches none of the three names, the tap does nothing.
				Bundle bundle = getArguments();

				if (bundle != null) {
					callingScreen = bundle.getString("CallingScreen");
				}

				if (callingScreen != null
						&& callingScreen.trim().equalsIgnoreCase(
								"TransferBeneficiariesFragment")) {
					transferBeneficiariesFragment = new TransferBeneficiariesFragment();
					// Passes the same bundle on, so the previous screen receives the login values
					// and route again, then replaces the content of main_fragment.
					Bundle params = getArguments();
					transferBeneficiariesFragment.setArguments(params);
					getFragmentManager()
							.beginTransaction()
							.replace(R.id.main_fragment,
									transferBeneficiariesFragment).commit();
				} else if (callingScreen != null
						&& callingScreen.trim().equalsIgnoreCase(
								"SelfBankBeneficiariesFragment")) {
					selfBankBeneficiariesFragment = new SelfBankBeneficiariesFragment();
					Bundle params = getArguments();
					selfBankBeneficiariesFragment.setArguments(params);
					getFragmentManager()
							.beginTransaction()
							.replace(R.id.main_fragment,
									selfBankBeneficiariesFragment).commit();
				} else if (callingScreen != null
						&& callingScreen.trim().equalsIgnoreCase(
								"OtherBankBeneficiariesFragment")) {
					otherBankBeneficiariesFragment = new OtherBankBeneficiariesFragment();
					Bundle params = getArguments();
					otherBankBeneficiariesFragment.setArguments(params);
					getFragmentManager()
							.beginTransaction()
							.replace(R.id.main_fragment,
									otherBankBeneficiariesFragment).commit();
				}
			}
		});

		return rootView;
	}

	/**
	 * Gives each spinner an adapter that holds only a placeholder at position 0, which the
	 * listeners and resetForm rely on. It then sets transferType and picks the layout and data
	 * loading for the route.
	 */
	private void initSpinners() {
        ArrayList<String> beneficiaryShortNameList = new ArrayList<String>();
		beneficiaryShortNameList.add("Please Select Beneficiary Short Name..");
		ArrayAdapter adapter = new ArrayAdapter(this.getActivity(),
				android.R.layout.simple_spinner_item, beneficiaryShortNameList);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		shortNameSpinner.setAdapter(adapter);

        ArrayList<String> beneficiaryNamesList = new ArrayList<String>();
		beneficiaryNamesList.add("Please Select Beneficiary Name..");
		adapter = new ArrayAdapter(this.getActivity(),
				android.R.layout.simple_spinner_item, beneficiaryNamesList);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		beneficiaryNameSpinner.setAdapter(adapter);

        ArrayList<String> invoiceDetailsList = new ArrayList<String>();
		invoiceDetailsList.add("Please Select Invoice No..");
		adapter = new ArrayAdapter(this.getActivity(),
				android.R.layout.simple_spinner_item, invoiceDetailsList);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		invoiceNumberSpinner.setAdapter(adapter);

        ArrayList<String> paymentMethodDetailsList = new ArrayList<String>();
		paymentMethodDetailsList.add("Please Select Payment Method..");
		adapter = new ArrayAdapter(this.getActivity(),
				android.R.layout.simple_spinner_item, paymentMethodDetailsList);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		paymentMethodSpinner.setAdapter(adapter);

		if (callingScreen != null
				&& callingScreen.trim().equalsIgnoreCase(
						"TransferBeneficiariesFragment")) {
			// On the NEW path, prefillBankBeneficiary runs before loadPaymentMethods so the
			// record's beneficiary id is sent in the BeneficiaryPaymentMethod request.
			transferType = "Bank Registered Only";
			if (newOrRegisteredDetail.equalsIgnoreCase("NEW")) {
				prefillBankBeneficiary();
				loadPaymentMethods();
				showTransferNewLayout();
			} else {
				// The layout is applied before the prefill, because the prefill then shows the
				// MMID, destination id and unique number fields according to the record. The
				// reverse order would hide them again.
				showTransferRegisteredLayout();
				prefillSelectedBeneficiary();
			}
		} else if (callingScreen != null
				&& callingScreen.trim().equalsIgnoreCase(
						"OtherBankBeneficiariesFragment")) {
			transferType = "Other Bank Transfer";
			// Methods are loaded before a new beneficiary is known, so BeneficiaryID "0" is sent.
			// On the registered path, prefillSelectedBeneficiary loads them again with the
			// record's id.
			loadPaymentMethods();
			if (newOrRegisteredDetail.equalsIgnoreCase("NEW")) {
				showOtherBankNewLayout();

				// If External Bank Identifier is Full Bank Name then load bank
				// names in spinner
				if ("FULL BANK NAME"
						.equalsIgnoreCase(ConfigurationReader.EXTERNAL_BANK_REFERENCE)) {
					// Bank names are fetched only for new other-bank payees under the FULL BANK
					// NAME setting. Otherwise showOtherBankNewLayout shows the IFSC field.
					loadBankNames();
				}
			} else {
				showOtherBankRegisteredLayout();
				prefillSelectedBeneficiary();
			}
		} else if (callingScreen != null
				&& callingScreen.trim().equalsIgnoreCase(
						"SelfBankBeneficiariesFragment")) {
			transferType = "Self Bank Transfer";
            // The self bank route takes its method from loadSelfBankPaymentMethods, and
            // prefillSelectedBeneficiary skips loadPaymentMethods for this transfer type.
            loadSelfBankPaymentMethods();
			if (newOrRegisteredDetail.equalsIgnoreCase("NEW")) {
				showSelfBankNewLayout();
			} else {
				showSelfBankRegisteredLayout();
				prefillSelectedBeneficiary();
			}
		}
	}

	/**
	 * Fetches bank names with the getBankNames service and fills the bank spinner. The map is
	 * replaced before the request, so a failed call leaves it empty.
	 */
	private void loadBankNames() {
		bankNameMap = new HashMap();
		JSONObject jsonobj = new JSONObject();
		JSONObject jsonobj2;
		String[] bankNameDetails;
		try {
			jsonobj.put("deliveryChannelInterface", "MOBILE BANKING");
			jsonobj.put("debitBankCustomerAccountNo", this.debitAccountNumber);
			String service = "getBankNames";
			if (service != null && !service.trim().equals("")
					&& !service.trim().equalsIgnoreCase("null")) {
				jsonobj.put("deliveryChannelService", "getBankNames");
			} else {
				jsonobj.put("deliveryChannelService",
						"getBankCreatedBeneficiaryDetails");
			}
			String loginPassword = "";
			String loginId = "";
			String customerMobileNumber = "";
			Bundle bundle = getArguments();

			if (bundle != null) {
				loginId = bundle.getString("mobileNumber");
				loginPassword = bundle.getString("password");
				customerMobileNumber = loginId;
			}
			
			jsonobj.put("LoginPassword", loginPassword);
			jsonobj.put("LoginId", loginId);
			jsonobj.put("CustomerMobileNo", customerMobileNumber);

			// A null response throws at the first isNull call, and the catch below prints the
			// exception.
			jsonobj2 = RequestAPI.sendRequest(jsonobj, "CxsGasTransaction");

			String errorCode = "1", errorDescription = "", status = "0", responseData = "";


			if (!jsonobj2.isNull("errorCode")) {
				errorCode = jsonobj2.getString("errorCode");
			}

			if (!jsonobj2.isNull("errorMesage")) {
				errorDescription = jsonobj2.getString("errorMesage");
			}
			if (!jsonobj2.isNull("status")) {
				status = jsonobj2.getString("status");
			}

			if (!jsonobj2.isNull("accountsData")) {
				responseData = jsonobj2.getString("accountsData");
			}

			// Records are separated by ~ and fields by a backtick; field 0 is the bank code and
			// field 1 the name. For example, 01`Alpha~02`Beta gives the placeholder, Alpha and
			// Beta, and maps Alpha to 01. Empty data yields a single record with no field 1, which
			// throws, so the spinner adapter is not set.
			bankNameDetails = responseData.split("~");
            ArrayList<String> bankList = new ArrayList<String>();
			bankList.add("Please Select Bank Name..");
			for (int i = 0; i < bankNameDetails.length; i++) {
				String[] bankDetails = bankNameDetails[i].split("`");
				// A bank name that appears twice overwrites its earlier map entry but is listed
				// twice in the spinner.
				bankNameMap.put(bankDetails[1], bankDetails[0]);
				bankList.add(bankDetails[1]);
			}

			ArrayAdapter adapter = new ArrayAdapter(this.getActivity(),
					android.R.layout.simple_spinner_item, bankList);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			bankNameSpinner.setAdapter(adapter);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The selected text must be a key in beneficiaryDetailsMap. From the record, field 0 is the
	 * id, fields 2 and 3 are the bank and branch codes, 10 to 12 the unique number length, format
	 * and title, and 13 the beneficiary type.
	 */
	private void onBeneficiarySelected() {
		String beneficiaryName = beneficiaryNameSpinner.getSelectedItem()
				.toString();

		String[] benDetails = (String[]) beneficiaryDetailsMap
				.get(beneficiaryName);
		beneficiaryId = benDetails[0];
		beneficiaryBankCode = benDetails[2];
		beneficiaryBranchCode = benDetails[3];
		String uniqueNumTitle = benDetails[12] + ":";
		uniqueNumberLabel = uniqueNumTitle;
		beneficiaryType = benDetails[13];
		String uncLengthStr = benDetails[10];
		uniqueNumberFormat = benDetails[11];

		// Reset first, so a record without a length turns the check off instead of keeping the
		// previous beneficiary's length. The length text must be digits, or parseInt throws.
		uniqueNumberLength = 0;
		if (uncLengthStr != null && !uncLengthStr.trim().equalsIgnoreCase("")
				&& !uncLengthStr.trim().equalsIgnoreCase("null")) {
			uniqueNumberLength = Integer.parseInt(uncLengthStr);
		}

		uniqueNumberEdit.setHint(uniqueNumTitle);

		// Invoice-payment beneficiaries show the invoice spinner and fetch their invoices. Other
		// beneficiaries hide it.
		if (beneficiaryType != null
				&& beneficiaryType.equalsIgnoreCase("BENEFICIARY INVOICE PAYMENT")) {
			invoiceNumberSpinner.setVisibility(View.VISIBLE);
			loadInvoices();
		} else {
			invoiceNumberSpinner.setVisibility(View.GONE);
		}

		// Reloads the methods so the request carries the beneficiary id just stored.
		loadPaymentMethods();
	}

	/**
	 * Applies the method record keyed by the spinner text. Fields 0 to 9 are the id, name,
	 * beneficiary type, destination label, length, length validation type, minimum, maximum,
	 * reference and relationship id.
	 */
	private void onPaymentMethodSelected() {
		String paymentDetailName = paymentMethodSpinner.getSelectedItem()
				.toString();

		String[] paymentDetails = (String[]) paymentMethodDetailsMap
				.get(paymentDetailName);
		paymentMethodId = paymentDetails[0];
		paymentMethodName = paymentDetails[1];
		// Replaces any beneficiaryType set by a beneficiary record, and this value decides whether
		// validatePayment runs the destination account checks.
		beneficiaryType = paymentDetails[2];
		destIdLabel = paymentDetails[3];
		String lengthStr = paymentDetails[4];
		lengthValidationType = paymentDetails[5];
		String minimumAmount = paymentDetails[6];
		String maximumAmount = paymentDetails[7];
		paymentMethodReference = paymentDetails[8];
		payMethodRelationshipId = paymentDetails[9];

		// A limit is replaced only when its text is present, so a method without limits keeps the
		// previous method's values.
		if (minimumAmount != null && !minimumAmount.equalsIgnoreCase("")
				&& !minimumAmount.equalsIgnoreCase("null")) {
			minAmount = Double.parseDouble(minimumAmount);
		}

		if (maximumAmount != null && !maximumAmount.equalsIgnoreCase("")
				&& !maximumAmount.equalsIgnoreCase("null")) {
			maxAmount = Double.parseDouble(maximumAmount);
		}

		minLength = 0;
		if (lengthStr != null && !lengthStr.equalsIgnoreCase("")
				&& !lengthStr.equalsIgnoreCase("null")) {
			minLength = Integer.parseInt(lengthStr);
		}

		// Account-id based methods show the destination id and name fields. The label gains a
		// suffix, so Account becomes Account Number:. Each call reads destIdLabel from the record
		// again, so repeated calls give the same label.
		if (beneficiaryType != null
				&& beneficiaryType.equalsIgnoreCase("DESTINATION ACCOUNT ID BASED")) {
			destIdNumberEdit.setVisibility(View.VISIBLE);
			destAccountNameEdit.setVisibility(View.VISIBLE);
			destIdLabel = destIdLabel + " Number:";

			// Self bank transfers ask for the account number a second time instead of a name. The
			// re-entry hint becomes Re-Enter Account Number: in the example above.
			if (transferType != null
					&& transferType.equalsIgnoreCase("Self Bank Transfer")) {
				String reEnterLabel = "Re-Enter " + destIdLabel;
				reDestAccountNumberEdit.setHint(reEnterLabel);
				destAccountNameEdit.setVisibility(View.GONE);
			}

			destIdNumberEdit.setHint(destIdLabel);
		} else {

			// Other method types turn the length check off by clearing both of its inputs.
			minLength = 0;
			lengthValidationType = "";
		}
	}

	// Prefill Bank Beneficiary details based on beneficiary is choosen from
	// from list.
	private void prefillBankBeneficiary() {
		// Reads the BankBeneficiaries record. productCodeEdit receives field 2 and
		// subProductCodeEdit receives field 3, and both become read-only.
		String[] benDetails = bankBeneficiaryDetails;
		beneficiaryId = benDetails[0];
		String subProdCode = benDetails[2];
		String prodCode = benDetails[3];
		String uniqueNumLength = benDetails[10];
		uniqueNumberFormat = benDetails[11];
		uniqueNumberTitle = benDetails[12] + ":";

		uniqueNumberEdit.setHint(uniqueNumberTitle);

		// An empty length leaves uniqueNumberLength as it was, which is 0 on first use.
		if (uniqueNumLength != null
				&& !uniqueNumLength.trim().equalsIgnoreCase("")) {
			uniqueNumberLength = Integer.parseInt(uniqueNumLength);
		}

		productCodeEdit.setText(subProdCode);
		subProductCodeEdit.setText(prodCode);

		// Clearing clickable, cursor and both focus flags makes the field display-only while it
		// stays visible.
		productCodeEdit.setClickable(false);
		productCodeEdit.setCursorVisible(false);
		productCodeEdit.setFocusable(false);
		productCodeEdit.setFocusableInTouchMode(false);

		subProductCodeEdit.setClickable(false);
		subProductCodeEdit.setCursorVisible(false);
		subProductCodeEdit.setFocusable(false);
		subProductCodeEdit.setFocusableInTouchMode(false);
	}

	// Prefill Beneficiary Short Name details based on beneficiary is choosen
	// from from list.
	private void prefillSelectedBeneficiary() {
		// Reads the BenShortNameDetails record. Fields 0, 1, 3 and 4 are the relationship id,
		// nickname, beneficiary id and account number; 6 to 9 the unique number length, format,
		// label and type; 11 and 12 the codes; 13 to 16 the saved IFSC, detail, MMID and mobile
		// number.
		String[] benDetails = beneficiaryShortNameDetails;
		payeeRelationshipId = benDetails[0];
		String nickName = benDetails[1];
		String bankCode = benDetails[11];
		String branchCode = benDetails[12];
		savedIfscCode = benDetails[13];
		savedDetail = benDetails[14];
		savedMmid = benDetails[15];
		savedMobileNumber = benDetails[16];

		productCodeEdit.setText(bankCode);
		subProductCodeEdit.setText(branchCode);

		productCodeEdit.setClickable(false);
		productCodeEdit.setCursorVisible(false);
		productCodeEdit.setFocusable(false);
		productCodeEdit.setFocusableInTouchMode(false);

		subProductCodeEdit.setClickable(false);
		subProductCodeEdit.setCursorVisible(false);
		subProductCodeEdit.setFocusable(false);
		subProductCodeEdit.setFocusableInTouchMode(false);

		beneficiaryId = benDetails[3];
		accountNumber = benDetails[4];
		nickNameEdit.setText(nickName);
		destIdNumberEdit.setText(accountNumber);

		// MMID is shown and filled only when the record holds a value other than empty or the text
		// null. Otherwise payTransaction falls back to savedMmid because the field is hidden.
		if (savedMmid != null && !savedMmid.trim().equalsIgnoreCase("null")
				&& !savedMmid.trim().equals("")) {
			mmidEdit.setVisibility(View.VISIBLE);
			mmidEdit.setText(savedMmid);
		} else {
			mmidEdit.setVisibility(View.GONE);
		}

		// The destination id is visible only when the record has an account number.
		if (accountNumber != null && !accountNumber.trim().equalsIgnoreCase("null")
				&& !accountNumber.trim().equals("")) {
			destIdNumberEdit.setVisibility(View.VISIBLE);
			destIdNumberEdit.setText(accountNumber);
		} else {
			destIdNumberEdit.setVisibility(View.GONE);
		}

		nickNameEdit.setClickable(false);
		nickNameEdit.setCursorVisible(false);
		nickNameEdit.setFocusable(false);
		nickNameEdit.setFocusableInTouchMode(false);

		destIdNumberEdit.setClickable(false);
		destIdNumberEdit.setCursorVisible(false);
		destIdNumberEdit.setFocusable(false);
		destIdNumberEdit.setFocusableInTouchMode(false);

		String uniqueNumLength = benDetails[6];
		uniqueNumberFormat = benDetails[7];

		if (uniqueNumLength != null
				&& !uniqueNumLength.trim().equalsIgnoreCase("")
				&& !uniqueNumLength.trim().equalsIgnoreCase("null")) {
			uniqueNumberLength = Integer.parseInt(uniqueNumLength);
		}

		// The colon is appended before the test below, so a record holding the text null becomes
		// null:, which is why that form is excluded too.
		uniqueNumberLabel = benDetails[8] + ":";
		beneficiaryType = benDetails[9];

		if (uniqueNumLength != null
				&& !uniqueNumLength.trim().equalsIgnoreCase("")
				&& !uniqueNumLength.trim().equalsIgnoreCase("null")) {
			uniqueNumberLength = Integer.parseInt(uniqueNumLength);
		}

		if (uniqueNumberLabel != null
				&& !uniqueNumberLabel.equalsIgnoreCase("")
				&& !uniqueNumberLabel.equalsIgnoreCase("null")
				&& !uniqueNumberLabel.equalsIgnoreCase("null:")) {
			uniqueNumberEdit.setVisibility(View.VISIBLE);
			uniqueNumberEdit.setHint(uniqueNumberLabel);
			// The unique number field is filled with the account number from field 4 and made
			// read-only.
			uniqueNumberEdit.setText(accountNumber);

			uniqueNumberEdit.setClickable(false);
			uniqueNumberEdit.setCursorVisible(false);
			uniqueNumberEdit.setFocusable(false);
			uniqueNumberEdit.setFocusableInTouchMode(false);
			uniqueNumberVisible = true;
		} else {
			uniqueNumberEdit.setVisibility(View.GONE);
			uniqueNumberVisible = false;
		}

		if (beneficiaryType != null
				&& beneficiaryType.equalsIgnoreCase("BENEFICIARY INVOICE PAYMENT")) {
			invoiceNumberSpinner.setVisibility(View.VISIBLE);
			loadInvoices();
		} else {
			invoiceNumberSpinner.setVisibility(View.GONE);
		}

		// Self bank transfers already took their method from loadSelfBankPaymentMethods, so the
		// general method list is not loaded for them.
		if(!transferType.equalsIgnoreCase("Self Bank Transfer")) {
			loadPaymentMethods();
		}
	}

	/**
	 * Looks up the invoice by its number, which is record field 1, and keeps field 0 as the id
	 * sent with the payment.
	 */
	private void onInvoiceSelected() {
		String invoiceNumber = invoiceNumberSpinner.getSelectedItem()
				.toString();

		String[] invoiceDetails = (String[]) invoiceDetailsMap.get(invoiceNumber);
		invoiceDetailsId = invoiceDetails[0];
	}

    /**
     * Requests SelfBankPaymentMethodDetails and copies each record with more than one field into
     * the same fields onPaymentMethodSelected sets. With several records, the last one's values
     * remain.
     */
    private void loadSelfBankPaymentMethods() {

        JSONObject jsonobj = new JSONObject();
        JSONObject jsonobj2;

        String[] paymentMethodDetails;
        try {
            jsonobj.put("deliveryChannelInterface", "MOBILE BANKING");
            jsonobj.put("debitBankCustomerAccountNo", this.debitAccountNumber);
            String service = "SelfBankPaymentMethodDetails";
            if (service != null && !service.trim().equals("")
                    && !service.trim().equalsIgnoreCase("null")) {
                jsonobj.put("deliveryChannelService",
                        "SelfBankPaymentMethodDetails");
            } else {
                jsonobj.put("deliveryChannelService",
                        "getBankCreatedBeneficiaryDetails");
            }
            String loginPassword = "";
            String loginId = "";
            String customerMobileNumber = "";
            Bundle bundle = getArguments();

            if (bundle != null) {
                loginId = bundle.getString("mobileNumber");
                loginPassword = bundle.getString("password");
                customerMobileNumber = loginId;
            }
            jsonobj.put("LoginPassword", loginPassword);
            jsonobj.put("LoginId", loginId);
            jsonobj.put("CustomerMobileNo", customerMobileNumber);


            jsonobj2 = RequestAPI.sendRequest(jsonobj, "CxsGasTransaction");
            String errorCode = "";
            String errorDescription = "";
            String status = "";
            String responseData = "";

            // A null response leaves responseData empty. Splitting it gives one empty record,
            // which the length check below skips.
            if (jsonobj2 != null) {


                if (!jsonobj2.isNull("errorCode")) {
                    errorCode = jsonobj2.getString("errorCode");
                }

                if (!jsonobj2.isNull("errorMesage")) {
                    errorDescription = jsonobj2.getString("errorMesage");
                }
                if (!jsonobj2.isNull("status")) {
                    status = jsonobj2.getString("status");
                }

                if (!jsonobj2.isNull("accountsData")) {
                    responseData = jsonobj2.getString("accountsData");
                }
            }

            paymentMethodDetails = responseData.split("~");

            ArrayList<String> paymentMethodDetailsList = new ArrayList<String>();
            paymentMethodDetailsList.add("Please Select Beneficiary.");

            for (int i = 0; i < paymentMethodDetails.length; i++) {
                String[] payDetails = paymentMethodDetails[i].split("`");

                // Records with fewer than 10 fields throw at a missing index. The catch prints the
                // exception, and fields already copied stay set.
                if (payDetails.length > 1) {
                    paymentMethodId = payDetails[0];
                    paymentMethodName = payDetails[1];
                    beneficiaryType = payDetails[2];
                    destIdLabel = payDetails[3];
                    String lengthStr = payDetails[4];
                    lengthValidationType = payDetails[5];
                    String minimumAmount = payDetails[6];
                    String maximumAmount = payDetails[7];
                    paymentMethodReference = payDetails[8];
                    payMethodRelationshipId = payDetails[9];

                    if (minimumAmount != null
                            && !minimumAmount.equalsIgnoreCase("")
                            && !minimumAmount.equalsIgnoreCase("null")) {
                        minAmount = Double.parseDouble(minimumAmount);
                    }

                    if (maximumAmount != null
                            && !maximumAmount.equalsIgnoreCase("")
                            && !maximumAmount.equalsIgnoreCase("null")) {
                        maxAmount = Double.parseDouble(maximumAmount);
                    }

                    if (lengthStr != null && !lengthStr.equalsIgnoreCase("")
                            && !lengthStr.equalsIgnoreCase("null")) {
                        minLength = Integer.parseInt(lengthStr);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


	}

	/**
	 * Fetches the beneficiary's invoices with BeneficiaryInvoices. A new map is created each call,
	 * so invoices from an earlier beneficiary are dropped.
	 */
	private void loadInvoices() {
		try {
			invoiceDetailsMap = new HashMap();
			JSONObject jobj = new JSONObject();
			jobj.put("deliveryChannelInterface", "MOBILE BANKING");
			jobj.put("debitBankCustomerAccountNo", this.debitAccountNumber);
			jobj.put("deliveryChannelService", "BeneficiaryInvoices");
			String loginPassword = "";
			String loginId = "";
			String customerMobileNumber = "";
			Bundle bundle = getArguments();

			if (bundle != null) {
				loginId = bundle.getString("mobileNumber");
				loginPassword = bundle.getString("password");
				customerMobileNumber = loginId;
			}
			jobj.put("LoginPassword", loginPassword);
			jobj.put("LoginId", loginId);
			jobj.put("CustomerMobileNo", customerMobileNumber);

			JSONObject jobj2 = RequestAPI.sendRequest(jobj, "CxsGasTransaction");

			String errorCode = "";
			String errorDescription = "";
			String status = "";
			String responseData = "";

			if (!jobj2.isNull("errorCode")) {
				errorCode = jobj2.getString("errorCode");
			}

			if (!jobj2.isNull("errorMesage")) {
				errorDescription = jobj2.getString("errorMesage");
			}

			if (!jobj2.isNull("status")) {
				status = jobj2.getString("status");
			}

			if (!jobj2.isNull("accountsData")) {
				responseData = jobj2.getString("accountsData");
			}

			String[] responseDataTemp = responseData.split("~");
            ArrayList<String> invoiceNumberList = new ArrayList<String>();
			invoiceNumberList.add("Please Select Invoice No..");

			// Each record is keyed by its field 1, the invoice number. A repeated number
			// overwrites the earlier record in the map but is listed twice in the spinner.
			for (int i = 0; i < responseDataTemp.length; i++) {
				String[] invoiceDetail = responseDataTemp[i].split("`");
				invoiceDetailsMap.put(invoiceDetail[1], invoiceDetail);
				invoiceNumberList.add(invoiceDetail[1]);
			}
			ArrayAdapter adapter = new ArrayAdapter(this.getActivity(),
					android.R.layout.simple_spinner_item, invoiceNumberList);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			invoiceNumberSpinner.setAdapter(adapter);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fetches payment methods for the current beneficiaryId, so callers must set that id first.
	 * The map is replaced before the request.
	 */
	private void loadPaymentMethods() {

		try {
			paymentMethodDetailsMap = new HashMap();

			JSONObject jsonobj = new JSONObject();
			JSONObject jsonobj2;
			jsonobj.put("deliveryChannelInterface", "MOBILE BANKING");
			jsonobj.put("debitBankCustomerAccountNo", this.debitAccountNumber);
			jsonobj.put("deliveryChannelService", "BeneficiaryPaymentMethod");

			// The other-bank route sends OtherBank; every other route sends the literal SelftBank
			// as written.
			if (callingScreen != null
					&& callingScreen.trim().equalsIgnoreCase(
							"OtherBankBeneficiariesFragment")) {
				jsonobj.put("FundTransferTo", "OtherBank");
			} else {
				jsonobj.put("FundTransferTo", "SelftBank");
			}

			jsonobj.put("BeneficiaryID", beneficiaryId);
			String loginPassword = "";
			String loginId = "";
			String customerMobileNumber = "";
			Bundle bundle = getArguments();

			if (bundle != null) {
				loginId = bundle.getString("mobileNumber");
				loginPassword = bundle.getString("password");
				customerMobileNumber = loginId;
			}
			jsonobj.put("LoginPassword", loginPassword);
			jsonobj.put("LoginId", loginId);
			jsonobj.put("CustomerMobileNo", customerMobileNumber);

			jsonobj2 = RequestAPI.sendRequest(jsonobj, "CxsGasTransaction");
			String[] paymentMethodDetails;
			String errorCode = "1", errorDescription = "", status = "0", responseData = "";


			if (!jsonobj2.isNull("errorCode")) {
				errorCode = jsonobj2.getString("errorCode");
			}

			if (!jsonobj2.isNull("errorMesage")) {
				errorDescription = jsonobj2.getString("errorMesage");
			}
			if (!jsonobj2.isNull("status")) {
				status = jsonobj2.getString("status");
			}

			if (!jsonobj2.isNull("accountsData")) {
				responseData = jsonobj2.getString("accountsData");
			}

			paymentMethodDetails = responseData.split("~");
            ArrayList<String> paymentMethodDetailsList = new ArrayList<String>();
			paymentMethodDetailsList.add("Please Select Payment Method..");

			for (int i = 0; i < paymentMethodDetails.length; i++) {
				String[] payDetails = paymentMethodDetails[i].split("`");
				// Single-field records, including the one produced by empty data, are skipped.
				if (payDetails != null && payDetails.length > 1) {
					// Records named Self Bank are left out on the other-bank route.
					if (callingScreen != null
							&& callingScreen.trim().equalsIgnoreCase(
									"OtherBankBeneficiariesFragment")
							&& payDetails[1].equalsIgnoreCase("Self Bank")) {
						// Self Bank is not offered for other bank transfers
					} else {
						paymentMethodDetailsMap.put(payDetails[1], payDetails);
						paymentMethodDetailsList.add(payDetails[1]);
					}
				}
			}

			ArrayAdapter adapter = new ArrayAdapter(this.getActivity(),
					android.R.layout.simple_spinner_item, paymentMethodDetailsList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			paymentMethodSpinner.setAdapter(adapter);

			// A size of 2 means the placeholder plus exactly one method. That method is selected
			// and applied at once and the spinner is hidden. With no methods, the spinner keeps
			// the visibility the layout gave it.
			if(paymentMethodDetailsList.size() == 2) {
				paymentMethodSpinner.setSelection(1);
				onPaymentMethodSelected();
				paymentMethodSpinner.setVisibility(View.GONE);
			}

			if(paymentMethodDetailsList.size() > 2) {
				paymentMethodSpinner.setVisibility(View.VISIBLE);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Requests GenerateOTP and stores the returned accountsData as generatedOtp, or empty when it
	 * is absent. If the request throws, generatedOtp keeps its previous value.
	 */
	private void generateOtp() {

		try {
			JSONObject jsonobj = new JSONObject();

			JSONObject jsonobj2;
			jsonobj.put("deliveryChannelInterface", "MOBILE BANKING");
			jsonobj.put("debitBankCustomerAccountNo", this.debitAccountNumber);
			String service = "GenerateOTP";
			if (service != null && !service.trim().equals("")
					&& !service.trim().equalsIgnoreCase("null")) {
				jsonobj.put("deliveryChannelService", "GenerateOTP");
			} else {
				jsonobj.put("deliveryChannelService",
						"getBankCreatedBeneficiaryDetails");
			}
			String loginPassword = "";
			String loginId = "";
			String customerMobileNumber = "";
			Bundle bundle = getArguments();

			if (bundle != null) {
				loginId = bundle.getString("mobileNumber");
				loginPassword = bundle.getString("password");
				customerMobileNumber = loginId;
			}
			jsonobj.put("LoginPassword", loginPassword);
			jsonobj.put("LoginId", loginId);
			jsonobj.put("CustomerMobileNo", customerMobileNumber);

			jsonobj2 = RequestAPI.sendRequest(jsonobj, "CxsGasTransaction");

			String errorCode = "1", errorDescription = "", status = "0";

			if (!jsonobj2.isNull("errorCode")) {
				errorCode = jsonobj2.getString("errorCode");
			}

			if (!jsonobj2.isNull("errorMesage")) {
				errorDescription = jsonobj2.getString("errorMesage");
			}
			if (!jsonobj2.isNull("status")) {
				status = jsonobj2.getString("status");
			}

			generatedOtp = jsonobj2.isNull("accountsData") ? ""
					: jsonobj2.getString("accountsData");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Saves the beneficiary and then pays only when the returned code is not "1". The code goes
	 * back to the pay-and-save handler, which uses it to decide whether to restore the button.
	 */
	private String addBeneficiaryAndRecover() {
		String respMsg = addBeneficiary();

		if(!respMsg.equalsIgnoreCase("1")) {
			payTransaction();
		}

		return respMsg;
	}

	/**
	 * Builds an AddBeneficiary request from the entry fields. Other-bank payees send the IFSC only
	 * when the setting is not FULL BANK NAME. The transfer route marks the beneficiary Bank
	 * Created and sends the typed unique code.
	 */
	private String addBeneficiary() {
		String responseMessage = "";
		JSONObject jsonobj2 = null;
		JSONObject jsonobj = new JSONObject();

		String beneficiaryBankType = "Customer Created";
		String payeeName = payeeNameEdit.getText().toString();
		String nickName = nickNameEdit.getText().toString();
		String accountNo = destIdNumberEdit.getText().toString();
		String mobileNumber = mobileNumberEdit.getText().toString();
		String ifscCode = "";
		String email = emailEdit.getText().toString();
		String remarks = remarksEdit.getText().toString();
		String mmid = mmidEdit.getText().toString();
		String customerUniqueCode = "";
		String flag = "0";

		boolean otherBank = false;
		
		if (callingScreen != null
				&& callingScreen.trim().equalsIgnoreCase(
						"OtherBankBeneficiariesFragment")) {
			otherBank = true;

			if (!"FULL BANK NAME"
					.equalsIgnoreCase(ConfigurationReader.EXTERNAL_BANK_REFERENCE)) {
				ifscCode = ifscCodeEdit.getText().toString();
			}
			beneficiaryBankType = "Customer Created";
		}

		if (callingScreen != null
				&& callingScreen.trim().equalsIgnoreCase(
						"TransferBeneficiariesFragment")) {
			beneficiaryBankType = "Bank Created";
			customerUniqueCode = uniqueNumberEdit.getText().toString();
		}

		try {

			jsonobj.put("deliveryChannelInterface", "MOBILE BANKING");
			jsonobj.put("deliveryChannelService", "AddBeneficiary");
			jsonobj.put("BeneficiaryBankType", beneficiaryBankType);
			jsonobj.put("debitBankCustomerAccountNo", this.debitAccountNumber);
			jsonobj.put("creditBankCustomerAccountName", payeeName);
			jsonobj.put("AddBeneficiaryNickName", nickName);
			jsonobj.put("creditBankCustomerAccountNo", accountNo);

			jsonobj.put("AddBENEFICIARY_MMID", mmid);
			jsonobj.put("BeneficiaryMobileNo", mobileNumber);
			jsonobj.put("AddBeneficiaryEmailID", email);
			jsonobj.put("AddBeneficiaryRemarks", remarks);

			jsonobj.put("BeneficiaryID", beneficiaryId);
			jsonobj.put("BeneficiaryGenUniqueCustCode", customerUniqueCode);
			jsonobj.put("externalBankIFSCCode", ifscCode);

			// Under FULL BANK NAME, other-bank payees send the bank spinner's text as the full
			// name.
			if ("FULL BANK NAME"
					.equalsIgnoreCase(ConfigurationReader.EXTERNAL_BANK_REFERENCE)
					&& otherBank) {
				jsonobj.put("BeneficiaryBankFullName", bankNameSpinner
						.getSelectedItem().toString());
			}

			String loginPassword = "";
			String loginId = "";
			String customerMobileNumber = "";
			Bundle bundle = getArguments();

			if (bundle != null) {
				loginId = bundle.getString("mobileNumber");
				loginPassword = bundle.getString("password");
				customerMobileNumber = loginId;
			}
			
			jsonobj.put("LoginPassword", loginPassword);
			jsonobj.put("LoginId", loginId);
			jsonobj.put("CustomerMobileNo", customerMobileNumber);

			jsonobj2 = RequestAPI.sendRequest(jsonobj, "CxsGasTransaction");

			String errorCode = "", errorDescription = "", status = "";

			if (!jsonobj2.isNull("errorCode")) {
				// errorCode = 1 means Error
				errorCode = jsonobj2.getString("errorCode");
			}

			if (!jsonobj2.isNull("errorMesage")) {
				errorDescription = jsonobj2.getString("errorMesage");
			}
			if (!jsonobj2.isNull("status")) {
				status = jsonobj2.getString("status");
			}
			if (status != null && status.trim().equals("0")) {
				System.out.println("Error Message :" + errorDescription);
			}

			// The flag is the server's errorCode as received. A response without errorCode leaves
			// it empty, which is not "1", so the caller goes on to pay.
			responseMessage = errorDescription;
			flag = errorCode;
			// Only code "1" shows the server message as a toast.
			if (flag.equalsIgnoreCase("1")) {
				Toast.makeText(this.getActivity(), responseMessage,
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any exception reports "1", so no payment is made and the pay-and-save button is
			// restored.
			flag = "1";
		}

		return flag;
	}
	
	/**
	 * Sends the payment and reports the result in a dialog. For the GHANA BANKS validation path,
	 * it shows a confirmation or a toast instead.
	 */
	private void payTransaction() {
		JSONObject jsonobj;
		JSONObject jsonobj2 = null;
		String paymentType = "RECHARGE";

		String mmid = mmidEdit.getText().toString();
		// isShown is false when the field or a parent is hidden, as in the registered layouts. The
		// value saved from the record is sent in that case.
		if (!mmidEdit.isShown()) {
			mmid = savedMmid;
		}

		String mobileNumber = mobileNumberEdit.getText().toString();
		if (!mobileNumberEdit.isShown()) {
			mobileNumber = savedMobileNumber;
		}

		String nickName = "";
		String accountNo = "";
		String ifscCode = "";
		String customerUniqueCode = "";

		boolean otherBank = false;

		
		if (callingScreen != null
				&& callingScreen.trim().equalsIgnoreCase(
						"OtherBankBeneficiariesFragment")) {

			otherBank = true;

			// Under FULL BANK NAME no IFSC is sent. Otherwise the typed code is used, or the saved
			// one when the field is hidden.
			if (!"FULL BANK NAME"
					.equalsIgnoreCase(ConfigurationReader.EXTERNAL_BANK_REFERENCE)) {
				ifscCode = ifscCodeEdit.getText().toString();
				if (!ifscCodeEdit.isShown()) {
					ifscCode = savedIfscCode;
				}
			}
		}

		String amount = amountEdit.getText().toString();

		customerUniqueCode = uniqueNumberEdit.getText().toString();
		accountNo = destIdNumberEdit.getText().toString();

		String destAccountName = destAccountNameEdit.getText().toString();

		// An empty destination name falls back to the payee name field.
		if (destAccountName == null || destAccountName.trim().equals("")) {
			destAccountName = payeeNameEdit.getText().toString();
		}

		jsonobj = new JSONObject();
		// The transfer type picks the service. The Self Bank method switches it to Inter Account
		// Transfer, and GHANA BANKS switches it to the validation service only on the other-bank
		// route. For example, Bank Registered Only with GHANA BANKS stays InterBankTransfer.
		if (transferType.equalsIgnoreCase("RECHARGE")) {
			paymentType = "RECHARGE";
		} else if (transferType.equalsIgnoreCase("Self Bank Transfer")) {
			paymentType = "Inter Account Transfer";
		} else {
			paymentType = "InterBankTransfer";
		}

		if (paymentMethodName.equalsIgnoreCase("Self Bank")) {
			paymentType = "Inter Account Transfer";
		}

		if (transferType.equalsIgnoreCase("Other Bank Transfer")) {
			if (paymentMethodName.equalsIgnoreCase("GHANA BANKS")) {
				paymentType = "InterBank_GhanaBanks_AccountName_Validation";
			}
		}

		String paymentMethodRemarks = remarksEdit.getText().toString();

		String bankFullName = "";
		// The bank name is sent only for new other-bank payees under the FULL BANK NAME setting,
		// and is empty otherwise.
		if ("FULL BANK NAME"
				.equalsIgnoreCase(ConfigurationReader.EXTERNAL_BANK_REFERENCE)
				&& otherBank && newOrRegisteredDetail.equalsIgnoreCase("NEW")) {
			bankFullName = bankNameSpinner.getSelectedItem().toString();
		}
		
		

		nickName = nickNameEdit.getText().toString();
		try {

			jsonobj.put("deliveryChannelInterface", "MOBILE BANKING");
			jsonobj.put("debitBankCustomerAccountNo", this.debitAccountNumber);
			jsonobj.put("debitBankCustomerAccountName", accountHolderName);
			jsonobj.put("BeneficiaryID", beneficiaryId);
			jsonobj.put("amount", amount);
			jsonobj.put("creditBankCustomerAccountName", destAccountName);
			jsonobj.put("AddBeneficiaryNickName", nickName);
			jsonobj.put("PayeeBeneficiaryRelationshipId", payeeRelationshipId);
			jsonobj.put("PaymentMethodsId", paymentMethodId);
			jsonobj.put("BeneficiaryInvoicesDetailsId", invoiceDetailsId);
			jsonobj.put("PayMethodRelationshipId", payMethodRelationshipId);
			jsonobj.put("BeneficiaryGenUniqueCustCode", customerUniqueCode);
			jsonobj.put("PaymentMethodName", paymentMethodName);
			jsonobj.put("FATRANSNarration", paymentMethodRemarks);
			jsonobj.put("externalBankIFSCCode", ifscCode);
			jsonobj.put("BeneficiaryBankFullName", bankFullName);
			
			// The PAYMILL method also sends the organisation name from the configuration.
			if(paymentMethodName.equalsIgnoreCase("PAYMILL")) {
				jsonobj.put("SourceBankShortName", ConfigurationReader.ORG_NAME);
			}
			
			// paymentType holds a single value, so at most one of these blocks adds the service
			// name and its account fields.
			if (paymentType.equalsIgnoreCase("Inter Account Transfer")) {
				jsonobj.put("creditBankCustomerAccountNo", accountNo);
				jsonobj.put("deliveryChannelService", "Inter Account Transfer");
			}

			if (paymentType.equalsIgnoreCase("InterBankTransfer")) {
				jsonobj.put("deliveryChannelService", "Inter Bank Transfer");
				jsonobj.put("externalBankAccountName", destAccountName);
				jsonobj.put("externalBankAccountNo", accountNo);
				jsonobj.put("AddBENEFICIARY_MMID", mmid);
				jsonobj.put("BeneficiaryMobileNo", mobileNumber);
			}

			if (paymentType
					.equalsIgnoreCase("InterBank_GhanaBanks_AccountName_Validation")) {
				jsonobj.put("deliveryChannelService",
						"InterBank_GhanaBanks_AccountName_Validation");
				jsonobj.put("externalBankAccountName", destAccountName);
				jsonobj.put("externalBankAccountNo", accountNo);
				jsonobj.put("fundSourceTypeName", paymentMethodName);
			}

			String loginPassword = "";
			String loginId = "";
			String customerMobileNumber = "";
			Bundle bundle = getArguments();

			if (bundle != null) {
				loginId = bundle.getString("mobileNumber");
				loginPassword = bundle.getString("password");
				customerMobileNumber = loginId;
			}
			
			jsonobj.put("LoginPassword", loginPassword);
			jsonobj.put("LoginId", loginId);
			jsonobj.put("CustomerMobileNo", customerMobileNumber);

			jsonobj2 = RequestAPI.sendRequest(jsonobj, "CxsGasTransaction");

			String errorCode = "1", errorDescription = "", status = "", responseData = "";

			if (!jsonobj2.isNull("errorCode")) {
				errorCode = jsonobj2.getString("errorCode");
			}

			if (!jsonobj2.isNull("errorMesage")) {
				errorDescription = jsonobj2.getString("errorMesage");
			}
			if (!jsonobj2.isNull("status")) {
				status = jsonobj2.getString("status");
			}

			String utrNumber = "";

			// The UTR from bankmillUTR is appended to the message unless status is "0". For
			// example, Done becomes Done UTR No. 123.
			if (!jsonobj2.isNull("bankmillUTR")) {
				utrNumber = jsonobj2.getString("bankmillUTR");
			}

			if (status != null && status.trim().equals("0")) {
				System.out.println("Error Message :" + errorDescription);
			} else {
				errorDescription = errorDescription
						+ " UTR No. " + utrNumber;
			}

			// The validation path reads accountsData split by #, which must give exactly 7 parts:
			// response code, description, account name, visited status, transfer status, failed
			// reason and UTR. String.split drops trailing empty parts, so a reply ending in empty
			// fields gives fewer than 7.
			if (paymentType.equalsIgnoreCase("InterBank_GhanaBanks_AccountName_Validation")) {
				if (!jsonobj2.isNull("accountsData")) {
					responseData = jsonobj2.getString("accountsData");
				}

				System.out.println("ResponseData:" + responseData);
				String beneficiaryDetails = responseData;
                String[] benVisitedArr = beneficiaryDetails.split("#");

				if (benVisitedArr.length == 7) {
					String responseCode = benVisitedArr[0];
					String responseDesc = benVisitedArr[1];
					String beneficiaryAccountName = benVisitedArr[2];
					String beneficiaryVisitedStatus = benVisitedArr[3];
					String fundTransferTransactionStatus = benVisitedArr[4];
					String failedReason = benVisitedArr[5];
					String gasTRUtr = benVisitedArr[6];

					if (beneficiaryVisitedStatus != null
							&& !beneficiaryVisitedStatus.trim().equalsIgnoreCase("")
							&& !beneficiaryVisitedStatus.trim().equalsIgnoreCase(
									"null")) {
						// A non-empty visited status asks the user to confirm. Index 5 and index 2
						// are passed on, and submitUtrPayment sends them as gasUTR and
						// IIIrdPartyUTR.
						showConfirmationDialog("Beneficiary Name: " +
								beneficiaryVisitedStatus
								+ ", Please Confirm ?", failedReason, beneficiaryAccountName);
					} else {
						Toast.makeText(this.getActivity(), fundTransferTransactionStatus,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this.getActivity(),
							"Server is Down.Please wait for some time.",
							Toast.LENGTH_LONG).show();
				}

				// Returns without the status dialog. The payment continues only if the user
				// confirms.
				return;
			}

			// OK calls resetForm, which clears the form and leaves this screen.
			alertDialogBuilder.setMessage(errorDescription)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							resetForm();
						}
					});

			AlertDialog alert = alertDialogBuilder.create();
			alert.setTitle("Transaction Status");
			alert.show();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure here, including a null response, shows the server-down toast.
			Toast.makeText(this.getActivity(),
					"Server is Down.Please wait for some time.",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Yes sends the confirmed payment through submitUtrPayment. No dismisses the dialog without a
	 * request.
	 */
	private void showConfirmationDialog(String message, final String gasUTR,
			final String thirdPartyUTR) {

		new AlertDialog.Builder(this.getActivity()).setTitle("Confirmation Dialog")
				.setMessage(message).setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						submitUtrPayment(gasUTR, thirdPartyUTR);
					}
				}).setNegativeButton(android.R.string.no, null).show();
	}

	/**
	 * Sends the confirmed transfer with the Inter Bank Transfer service and both UTR values.
	 * Unlike payTransaction, it takes the destination name as typed, with no fallback to the payee
	 * name.
	 */
	private void submitUtrPayment(String gasUTR, String thirdPartyUTR) {
		JSONObject jsonobj;
		JSONObject jsonobj2 = null;

		String accountNo = "";
		String ifscCode = "";
		String customerUniqueCode = "";

		boolean otherBank = false;

		if (callingScreen != null
				&& callingScreen.trim().equalsIgnoreCase(
						"OtherBankBeneficiariesFragment")) {

			otherBank = true;

			if (!"FULL BANK NAME"
					.equalsIgnoreCase(ConfigurationReader.EXTERNAL_BANK_REFERENCE)) {
				ifscCode = ifscCodeEdit.getText().toString();
				if (!ifscCodeEdit.isShown()) {
					ifscCode = savedIfscCode;
				}
			}
		}

		String amount = amountEdit.getText().toString();

		customerUniqueCode = uniqueNumberEdit.getText().toString();
		accountNo = destIdNumberEdit.getText().toString();

		String destAccountName = destAccountNameEdit.getText().toString();

		jsonobj = new JSONObject();

		// Returns without a request unless the route is Other Bank Transfer or the method is GHANA
		// BANKS.
		if (!(transferType.equalsIgnoreCase("Other Bank Transfer") || paymentMethodName
				.equalsIgnoreCase("GHANA BANKS"))) {
			return;
		}

		String paymentMethodRemarks = remarksEdit.getText().toString();

		String bankFullName = "";

		if ("FULL BANK NAME"
				.equalsIgnoreCase(ConfigurationReader.EXTERNAL_BANK_REFERENCE)
				&& otherBank && newOrRegisteredDetail.equalsIgnoreCase("NEW")) {
			bankFullName = bankNameSpinner.getSelectedItem().toString();

		}

		try {

			jsonobj.put("deliveryChannelInterface", "MOBILE BANKING");
			jsonobj.put("debitBankCustomerAccountNo", this.debitAccountNumber);
			jsonobj.put("BeneficiaryID", beneficiaryId);
			jsonobj.put("amount", amount);
			jsonobj.put("creditBankCustomerAccountName", destAccountName);
			jsonobj.put("PayeeBeneficiaryRelationshipId", payeeRelationshipId);
			jsonobj.put("PaymentMethodsId", paymentMethodId);
			jsonobj.put("BeneficiaryInvoicesDetailsId", invoiceDetailsId);
			jsonobj.put("PayMethodRelationshipId", payMethodRelationshipId);
			jsonobj.put("BeneficiaryGenUniqueCustCode", customerUniqueCode);
			jsonobj.put("PaymentMethodName", paymentMethodName);
			jsonobj.put("FATRANSNarration", paymentMethodRemarks);
			jsonobj.put("externalBankIFSCCode", ifscCode);
			jsonobj.put("BeneficiaryBankFullName", bankFullName);
			jsonobj.put("deliveryChannelService", "Inter Bank Transfer");
			jsonobj.put("externalBankAccountName", destAccountName);
			jsonobj.put("externalBankAccountNo", accountNo);
			jsonobj.put("fundSourceTypeName", paymentMethodName);
			jsonobj.put("gasUTR", gasUTR);
			jsonobj.put("IIIrdPartyUTR", thirdPartyUTR);

			String loginPassword = "";
			String loginId = "";
			String customerMobileNumber = "";
			Bundle bundle = getArguments();

			if (bundle != null) {
				loginId = bundle.getString("mobileNumber");
				loginPassword = bundle.getString("password");
				customerMobileNumber = loginId;
			}
			
			jsonobj.put("LoginPassword", loginPassword);
			jsonobj.put("LoginId", loginId);
			jsonobj.put("CustomerMobileNo", customerMobileNumber);

			jsonobj2 = RequestAPI.sendRequest(jsonobj, "CxsGasTransaction");

			String errorCode = "0", errorDescription = "", status = "";


			if (!jsonobj2.isNull("errorCode")) {
				// errorCode = 1 means Error
				errorCode = jsonobj2.getString("errorCode");
			}

			if (!jsonobj2.isNull("errorMesage")) {
				errorDescription = jsonobj2.getString("errorMesage");
			}
			if (!jsonobj2.isNull("status")) {
				status = jsonobj2.getString("status");
			}
			if (status != null && status.trim().equals("0")) {
				System.out.println("Error Message :" + errorDescription);
			}

			// The result is shown the same way as in payTransaction, and OK resets the form. An
			// exception is only printed, with no toast.
			alertDialogBuilder.setMessage(errorDescription).setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							resetForm();
						}
					});

			AlertDialog alert = alertDialogBuilder.create();
			alert.setTitle("Transaction Status");
			alert.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs the checks in a fixed order and returns the first failure as ["0", message], or ["1",
	 * ""] when all pass.
	 */
	private ArrayList validatePayment() {
		int validationFlag = 1;

		ArrayList resultArr = new ArrayList();

		String validationMessage = "";
		String beneficiaryShortName = shortNameSpinner.getSelectedItem()
				.toString();
		String paymentMethod = paymentMethodSpinner.getSelectedItem()
				.toString();
		String amount = amountEdit.getText().toString();
		String destAccountNo = destIdNumberEdit.getText().toString();
		String reDestAccountNo = reDestAccountNumberEdit.getText().toString();
		String destAccName = destAccountNameEdit.getText().toString();
		String mmid = mmidEdit.getText().toString();
		String mobileNo = mobileNumberEdit.getText().toString();
		String otpNumber = otpEdit.getText().toString();
		String remarks = remarksEdit.getText().toString();

		String customerUniqueCode = uniqueNumberEdit.getText().toString();

		double parsedAmount = 0;

		// An empty amount leaves parsedAmount at 0 and is rejected later with Please Enter Amount.
		// Non-numeric text fails at once.
		if (amount != null && !amount.trim().equalsIgnoreCase("")) {
			try {
				parsedAmount = Double.parseDouble(amount);
			} catch (NumberFormatException ex) {
				validationFlag = 0;
				validationMessage = "Please Enter Valid Amount";
			}
		}

		if (validationFlag == 1) {
			if (transferType.equalsIgnoreCase("Self Bank Transfer")
					&& paymentMethod.equalsIgnoreCase("Self Bank")) {
				validationFlag = 0;
				validationMessage = "You can select only Self Bank Payment Method for Self Bank Transfer";
			} else if (beneficiaryType != null
					&& beneficiaryType.equalsIgnoreCase("DESTINATION ACCOUNT ID BASED")) {

				// Account checks run only for account-id based types. An entered MMID requires a
				// mobile number and skips the account number checks.
				if (!mmid.equalsIgnoreCase("")) {
					if (mobileNo.equalsIgnoreCase("")) {
						validationFlag = 0;
						validationMessage = "Mobile No. is Mandatory If MMID Entered";
					}
				} else if (destAccountNo.equalsIgnoreCase("")) {
					validationFlag = 0;
					validationMessage = "Please Enter " + destIdLabel;
				} else if (minLength > 0
						&& !lengthValidationType.equalsIgnoreCase("")) {

					// With minLength 10, an entry of 12345 gives the message Length of Account
					// Number: must be exactly 10 character. The name and re-entry checks below run
					// only when this length check is active.
					if (destAccountNo.length() != minLength) {
						validationFlag = 0;
						validationMessage = "Length of "
								+ destIdLabel
								+ " must be exactly "
								+ minLength + " character";
					} else if (!transferType
							.equalsIgnoreCase("Self Bank Transfer")
							&& destAccountNameEdit.isShown() && destAccName.equalsIgnoreCase("")) {
						validationFlag = 0;
						validationMessage = "Please Enter Account Name ";
					} else if (transferType
							.equalsIgnoreCase("Self Bank Transfer")
							&& reDestAccountNumberEdit.isShown() && !destAccountNo.equals(reDestAccountNo)) {
						validationFlag = 0;
						validationMessage = "Enter Account No. and Re-Enter Account No. did not match.";
					}
				}
			}
		}

		if (validationFlag == 0) {
			resultArr.add(String.valueOf(validationFlag));
			resultArr.add(validationMessage);
			return resultArr;
		}

		// On the Bank Registered Only route, the typed unique code is checked against the record's
		// length and then its format. Format names are compared exactly as the record spells them.
		if (transferType.equalsIgnoreCase("Bank Registered Only")) {
			if (uniqueNumberLength > 0
					&& customerUniqueCode.length() != uniqueNumberLength) {
				validationFlag = 0;
				validationMessage = "Length of "
						+ uniqueNumberTitle
						+ " must be exactly "
						+ uniqueNumberLength + " character";
			}	else if (uniqueNumberFormat != null
					&& uniqueNumberFormat.equalsIgnoreCase("ALPHA NUMERIC")
					&& !isAlphaNumeric(customerUniqueCode)) {
				validationFlag = 0;
				validationMessage = uniqueNumberTitle
						+ " must be ALPHA " + "NUMERIC";
			} else if (uniqueNumberFormat != null
					&& uniqueNumberFormat.equalsIgnoreCase("ALPHA ONLY")
					&& !isAlphaOnly(customerUniqueCode)) {
				validationFlag = 0;
				validationMessage = uniqueNumberTitle
						+ " must be ALPHA ";
			} else if (uniqueNumberFormat != null
					&& uniqueNumberFormat.equalsIgnoreCase("NUMBERIC ONLY")
					&& !isNumericOnly(customerUniqueCode)) {
				validationFlag = 0;
				validationMessage = uniqueNumberTitle
						+ " must be NUMERIC ";
			}
		}

		if (validationFlag == 0) {
			resultArr.add(String.valueOf(validationFlag));
			resultArr.add(validationMessage);
			return resultArr;
		}

		// The remaining checks run in order: at least 10 remark characters for GHANA BANKS, then
		// amount present, OTP present, OTP equal to generatedOtp, then the minimum and the
		// maximum.
		if (paymentMethod.equalsIgnoreCase("GHANA BANKS")
				&& (remarks == null || remarks.length() < 10)) {
			validationFlag = 0;
			validationMessage = "Description must be at least 10 characters.";
		} else if (amount.equalsIgnoreCase("")) {
			validationFlag = 0;
			validationMessage = "Please Enter Amount";
		} else if (otpNumber.equalsIgnoreCase("")) {
			validationFlag = 0;
			validationMessage = "Please Enter OTP.";
		} else if (!generatedOtp.equalsIgnoreCase(otpNumber)) {
			validationFlag = 0;
			validationMessage = "Please Generate and Type Correct OTP.";
		} else if (parsedAmount < minAmount
				&& !paymentMethod.equalsIgnoreCase("0")
				&& !paymentMethod.equalsIgnoreCase("")) {			
			validationFlag = 0;
			validationMessage = "Amount can not be less than Min. Amount Allowed "
					+ minAmount + " for " + paymentMethod;
		} else if (parsedAmount > maxAmount
				&& !paymentMethod.equalsIgnoreCase("0")
				&& !paymentMethod.equalsIgnoreCase("")) {
			validationFlag = 0;
			validationMessage = "Amount can not be greater than Max. Amount Allowed "
					+ maxAmount + " for " + paymentMethod;
		} else {
			validationFlag = 1;
		}

		// The list is still empty at this point, because every earlier failure returned, so the
		// final flag and message are added.
		if(resultArr != null && resultArr.isEmpty()) {
			resultArr.add(String.valueOf(validationFlag));
			resultArr.add(validationMessage);
		}
		
		return resultArr;
	}

	/**
	 * String.matches must match the whole string, and the + needs at least one character. AB12
	 * passes, while AB-12 and an empty code fail.
	 */
	private boolean isAlphaNumeric(String s) {
		String pattern = "[a-zA-Z0-9]+";
		return s.matches(pattern);
	}

	/**
	 * Letters only, for example ABC; a single digit or an empty string fails.
	 */
	private boolean isAlphaOnly(String s) {
		String pattern = "[a-zA-Z]+";
		return s.matches(pattern);
	}

	/**
	 * ASCII digits only, for example 0042; a sign, a decimal point or an empty string fails.
	 */
	private boolean isNumericOnly(String s) {
		String pattern = "[0-9]+";
		return s.matches(pattern);
	}

	/**
	 * Clears the selections and entries. Spinner position 0 is the placeholder, so the listeners
	 * do nothing. It then always opens the transfer beneficiaries screen with the same arguments,
	 * whatever route led here.
	 */
	private void resetForm() {
		shortNameSpinner.setSelection(0);
		beneficiaryNameSpinner.setSelection(0);
		invoiceNumberSpinner.setSelection(0);
		paymentMethodSpinner.setSelection(0);
		uniqueNumberEdit.setText("");
		destIdNumberEdit.setText("");
		reDestAccountNumberEdit.setText("");
		destAccountNameEdit.setText("");
		amountEdit.setText("");
		otpEdit.setText("");
		remarksEdit.setText("");
		destAccountNameEdit.setText("");

		transferBeneficiariesFragment = new TransferBeneficiariesFragment();
		Bundle params = getArguments();
		transferBeneficiariesFragment.setArguments(params);
		getFragmentManager().beginTransaction()
				.replace(R.id.main_fragment, transferBeneficiariesFragment)
				.commit();
	}

	/**
	 * New self-bank payee: shows the entry fields, the account number with its re-entry and Pay
	 * and Save. The method spinner stays hidden because loadSelfBankPaymentMethods supplies the
	 * method.
	 */
	private void showSelfBankNewLayout() {
		
		nickNameEdit.setVisibility(View.VISIBLE);

		payeeNameEdit.setVisibility(View.VISIBLE);
		emailEdit.setVisibility(View.VISIBLE);
		mobileNumberEdit.setVisibility(View.VISIBLE);
		remarksEdit.setVisibility(View.VISIBLE);

		destIdNumberEdit.setVisibility(View.VISIBLE);
		reDestAccountNumberEdit.setVisibility(View.VISIBLE);

		payAndSaveButton.setVisibility(View.VISIBLE);

		shortNameSpinner.setVisibility(View.GONE);
		beneficiaryNameSpinner.setVisibility(View.GONE);
		invoiceNumberSpinner.setVisibility(View.GONE);
		destAccountNameEdit.setVisibility(View.GONE);
		uniqueNumberEdit.setVisibility(View.GONE);
		bankNameSpinner.setVisibility(View.GONE);
		paymentMethodSpinner.setVisibility(View.GONE);

		subProductCodeEdit.setVisibility(View.GONE);
		productCodeEdit.setVisibility(View.GONE);
		ifscCodeEdit.setVisibility(View.GONE);
		
		destIdNumberEdit.setHint("Account Number");
		reDestAccountNumberEdit.setHint("Re Enter Account Number");
	}

	/**
	 * Registered self-bank payee: shows only the nickname, account and remarks. Pay and Save is
	 * hidden, so only Pay Only submits. The prefill that follows may show the MMID and unique
	 * number.
	 */
	private void showSelfBankRegisteredLayout() {
		
		nickNameEdit.setVisibility(View.VISIBLE);
		destIdNumberEdit.setVisibility(View.VISIBLE);
		remarksEdit.setVisibility(View.VISIBLE);
		
		shortNameSpinner.setVisibility(View.GONE);
		beneficiaryNameSpinner.setVisibility(View.GONE);
		invoiceNumberSpinner.setVisibility(View.GONE);
		destAccountNameEdit.setVisibility(View.GONE);
		uniqueNumberEdit.setVisibility(View.GONE);
		bankNameSpinner.setVisibility(View.GONE);

		payAndSaveButton.setVisibility(View.GONE);
		reDestAccountNumberEdit.setVisibility(View.GONE);
		payeeNameEdit.setVisibility(View.GONE);
		emailEdit.setVisibility(View.GONE);
		mobileNumberEdit.setVisibility(View.GONE);

		paymentMethodSpinner.setVisibility(View.GONE);

		subProductCodeEdit.setVisibility(View.GONE);
		productCodeEdit.setVisibility(View.GONE);
		ifscCodeEdit.setVisibility(View.GONE);
	}

	/**
	 * New other-bank payee: shows the bank spinner or the IFSC field according to the setting,
	 * matching when addBeneficiary and payTransaction read the IFSC. It leaves method spinner
	 * visibility to loadPaymentMethods, which ran before it.
	 */
	private void showOtherBankNewLayout() {
		
		nickNameEdit.setVisibility(View.VISIBLE);

		payeeNameEdit.setVisibility(View.VISIBLE);
		emailEdit.setVisibility(View.VISIBLE);
		mobileNumberEdit.setVisibility(View.VISIBLE);
		remarksEdit.setVisibility(View.VISIBLE);

		destIdNumberEdit.setVisibility(View.VISIBLE);
		reDestAccountNumberEdit.setVisibility(View.VISIBLE);

		payAndSaveButton.setVisibility(View.VISIBLE);

		if ("FULL BANK NAME"
				.equalsIgnoreCase(ConfigurationReader.EXTERNAL_BANK_REFERENCE)) {
			bankNameSpinner.setVisibility(View.VISIBLE);
			ifscCodeEdit.setVisibility(View.GONE);
		} else {
			bankNameSpinner.setVisibility(View.GONE);
			ifscCodeEdit.setVisibility(View.VISIBLE);
		}

		shortNameSpinner.setVisibility(View.GONE);
		beneficiaryNameSpinner.setVisibility(View.GONE);
		invoiceNumberSpinner.setVisibility(View.GONE);
		destAccountNameEdit.setVisibility(View.GONE);
		uniqueNumberEdit.setVisibility(View.GONE);

		subProductCodeEdit.setVisibility(View.GONE);
		productCodeEdit.setVisibility(View.GONE);
		
		destIdNumberEdit.setHint("Account Number");
		reDestAccountNumberEdit.setHint("Re Enter Account Number");
	}

	/**
	 * Registered other-bank payee: hides the entry fields and MMID. The prefill that follows shows
	 * the MMID again when the record has one.
	 */
	private void showOtherBankRegisteredLayout() {
		
		nickNameEdit.setVisibility(View.VISIBLE);
		destIdNumberEdit.setVisibility(View.VISIBLE);
		remarksEdit.setVisibility(View.VISIBLE);
		
		shortNameSpinner.setVisibility(View.GONE);
		beneficiaryNameSpinner.setVisibility(View.GONE);
		invoiceNumberSpinner.setVisibility(View.GONE);
		destAccountNameEdit.setVisibility(View.GONE);
		uniqueNumberEdit.setVisibility(View.GONE);
		bankNameSpinner.setVisibility(View.GONE);

		bankNameSpinner.setVisibility(View.GONE);

		payAndSaveButton.setVisibility(View.GONE);
		reDestAccountNumberEdit.setVisibility(View.GONE);
		payeeNameEdit.setVisibility(View.GONE);
		emailEdit.setVisibility(View.GONE);
		mobileNumberEdit.setVisibility(View.GONE);

		ifscCodeEdit.setVisibility(View.GONE);

		bankNameSpinner.setVisibility(View.GONE);

		mmidEdit.setVisibility(View.GONE);

		subProductCodeEdit.setVisibility(View.GONE);
		productCodeEdit.setVisibility(View.GONE);
	}

	/**
	 * New transfer payee: shows the code fields and the unique number for typing, plus Pay and
	 * Save. The destination account field is hidden.
	 */
	private void showTransferNewLayout() {

		subProductCodeEdit.setVisibility(View.VISIBLE);
		uniqueNumberEdit.setVisibility(View.VISIBLE);
		productCodeEdit.setVisibility(View.VISIBLE);

		payAndSaveButton.setVisibility(View.VISIBLE);

		shortNameSpinner.setVisibility(View.GONE);
		beneficiaryNameSpinner.setVisibility(View.GONE);
		invoiceNumberSpinner.setVisibility(View.GONE);
		destAccountNameEdit.setVisibility(View.GONE);
		bankNameSpinner.setVisibility(View.GONE);

		bankNameSpinner.setVisibility(View.GONE);

		reDestAccountNumberEdit.setVisibility(View.GONE);
		destIdNumberEdit.setVisibility(View.GONE);
		payeeNameEdit.setVisibility(View.GONE);
		emailEdit.setVisibility(View.GONE);
		mobileNumberEdit.setVisibility(View.GONE);
		ifscCodeEdit.setVisibility(View.GONE);

		bankNameSpinner.setVisibility(View.GONE);
	}

	/**
	 * Registered transfer payee: only the read-only code fields are shown here. The prefill that
	 * follows decides whether the destination id and unique number appear.
	 */
	private void showTransferRegisteredLayout() {
		subProductCodeEdit.setVisibility(View.VISIBLE);
		productCodeEdit.setVisibility(View.VISIBLE);

		shortNameSpinner.setVisibility(View.GONE);
		beneficiaryNameSpinner.setVisibility(View.GONE);
		invoiceNumberSpinner.setVisibility(View.GONE);
		destAccountNameEdit.setVisibility(View.GONE);
		uniqueNumberEdit.setVisibility(View.GONE);
		bankNameSpinner.setVisibility(View.GONE);

		bankNameSpinner.setVisibility(View.GONE);

		payAndSaveButton.setVisibility(View.GONE);
		reDestAccountNumberEdit.setVisibility(View.GONE);
		destIdNumberEdit.setVisibility(View.GONE);
		payeeNameEdit.setVisibility(View.GONE);
		emailEdit.setVisibility(View.GONE);
		mobileNumberEdit.setVisibility(View.GONE);
		ifscCodeEdit.setVisibility(View.GONE);

		bankNameSpinner.setVisibility(View.GONE);
	}

}
