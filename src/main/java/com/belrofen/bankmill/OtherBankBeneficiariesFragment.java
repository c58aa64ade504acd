/*
 * Shows a spinner of the customer's other-bank beneficiaries fetched from a remote service and
 * passes the chosen one on to PaySaveFragment. onCreateView first copies the default account from
 * BankMillApplication and then calls loadBeneficiaries. That method sends a JSON request built
 * from the credentials in the fragment arguments and parses "accountsData" into beneficiaryMap and
 * the spinner, with "New" always at position 0. Later, submitPayment reads the shared map and the
 * spinner selection and writes the decision into the same arguments Bundle. It then replaces the
 * main_fragment container. Back returns to TransferBeneficiariesFragment with those same
 * arguments.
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

public class OtherBankBeneficiariesFragment extends Fragment{
	/**
	 * Created fresh on each back click and used only for that one transaction.
	 */
	TransferBeneficiariesFragment transferFragment;
	private Spinner beneficiarySpinner;
	private Button backButton;
	private Button submitButton;
	/**
	 * Maps a beneficiary name (the second back-quote field) to its whole split record; a later
	 * record with the same name replaces the earlier one here, though both names still appear in
	 * the spinner.
	 */
	HashMap beneficiaryMap;
	String defaultAccount="";
    PaySaveFragment paySaveFragment;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	View v = inflater.inflate(R.layout.other_bank_transfers, container, false); 
    	beneficiarySpinner=(Spinner) v.findViewById(R.id.OtherBankTransfer);
    	backButton=(Button)v.findViewById(R.id.back);	
    	submitButton=(Button)v.findViewById(R.id.submitPay);	
    	// Must be set before loadBeneficiaries runs, because the request reads this field as the
    	// debit account.
    	defaultAccount=BankMillApplication.CustomerDefaultAccount;
    	// Called before the listeners are attached; if it fails, the spinner has no adapter and
    	// submit falls into the null-selection toast.
    	loadBeneficiaries();
    	backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				transferFragment = new TransferBeneficiariesFragment();		
				// The same Bundle object is handed on, so any keys submitPayment wrote into it
				// earlier travel back with it.
				Bundle args = getArguments();				
				transferFragment.setArguments(args);
				getFragmentManager().beginTransaction()
						.replace(R.id.main_fragment, transferFragment).commit();	
				
			}
		});
    	submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				submitPayment();
			}
		}); 
    	return v;  
    }
    private void loadBeneficiaries() {
		try{ 
			// A new map on each load drops beneficiaries left from an earlier call.
			beneficiaryMap = new HashMap();
			JSONObject jsonObject = new JSONObject(); 	
			jsonObject.put("deliveryChannelInterface", "INTERNET BANKING");
			jsonObject.put("debitBankCustomerAccountNo", defaultAccount);		
			jsonObject.put("deliveryChannelService", "CustomerCreatedOtherBankBeneficiary");
			
			Bundle args = getArguments();
			String Password="";
			String mobNo="";
			String CustomerMobileNo="";
			// Without arguments, the login fields go out as empty strings.
			if(args!=null){						
				mobNo = args.getString("mobileNumber");
				Password = args.getString("password");				
				CustomerMobileNo = mobNo; 
			}
			jsonObject.put("LoginPassword", Password);	
			jsonObject.put("LoginId", mobNo);	
			jsonObject.put("CustomerMobileNo", CustomerMobileNo);	
			JSONObject returnedJsonObject = RequestAPI.sendRequest(jsonObject, "CxsGasTransaction");		
			String errorCode=null;
			String errorMsg=null;
			String strStatus=null;
			String strAccounts = "";
			if(!returnedJsonObject.isNull("errorCode")){
				errorCode=returnedJsonObject.getString("errorCode");
			}
			if(!returnedJsonObject.isNull("errorMesage")){
				errorMsg=returnedJsonObject.getString("errorMesage");
			}
			
			if(!returnedJsonObject.isNull("status")){
				strStatus=returnedJsonObject.getString("status");
			}
			// A missing accountsData leaves strAccounts empty; "".split("~") gives one empty
			// element, which splits to a single field and is skipped, so only "New" remains.
			if(!returnedJsonObject.isNull("accountsData")){
				strAccounts=returnedJsonObject.getString("accountsData");
			}
			// Records are separated by "~" and fields by a back-quote; e.g. "1`benA`x~2`benB`y"
			// yields spinner items New, benA, benB.
			String[] strAvlAccounts=strAccounts.split("~");			
			
			List<String> spinnerArray =  new ArrayList<String>();
			spinnerArray.add("New");
			for(int i=0;i<strAvlAccounts.length;i++){
				String[] strActDetailsArray=strAvlAccounts[i].split("`");
				// Requiring more than one field guarantees index 1 exists.
				if(strActDetailsArray!=null && strActDetailsArray.length>1){
					if(strActDetailsArray[1]!=null){
						String benName=strActDetailsArray[1];
						beneficiaryMap.put(benName, strActDetailsArray);	
						spinnerArray.add(benName);
					}
				}
				
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
			beneficiarySpinner.setAdapter(adapter);	
			
			
		}catch(Exception ex){
			// Any failure here, such as a JSON error or a null response, leaves the spinner
			// without the list rather than stopping the screen.
			ex.printStackTrace();
		}

    }
	void submitPayment(){
    	new ArrayList<Object>();
    	paySaveFragment=new PaySaveFragment();
    	if(beneficiarySpinner.getSelectedItem()==null){ // the beneficiaries did not load
    		Toast.makeText(getActivity(), "Check your connection and try again", Toast.LENGTH_LONG).show();
    		return;
    	}
    	String benName=beneficiarySpinner.getSelectedItem().toString();	
		Bundle args = getArguments();
		// With no arguments, args stays null and PaySaveFragment receives null arguments with no
		// selection keys.
		if(args!=null){						
			String mobNo = args.getString("mobileNumber");
			String pwd = args.getString("password");
			String bankName=args.getString("bankName");
			String account=args.getString("account");
			String mode=args.getString("strMode");
						
			// These re-put the values read just above; only CallingScreen and the selection keys
			// below are new to the Bundle.
			args.putString("mobileNumber",mobNo);
			args.putString("bankName",bankName);
			args.putString("password",pwd);
			args.putString("account",account);
			args.putString("CallingScreen","OtherBankBeneficiariesFragment");

			String strSelectedBen=(String)beneficiarySpinner.getSelectedItem();
			// Position 0 is always the "New" entry added first in loadBeneficiaries.
			if(strSelectedBen!=null && beneficiarySpinner.getSelectedItemPosition() == 0) {
				args.putString("New_Or_Registered_Detail","NEW");										
			}
			else {				
				args.putString("New_Or_Registered_Detail","REGISTERED");
				// The lookup is by displayed name, so with duplicate names the record loaded last
				// is returned.
				String[] valArray=(String[])beneficiaryMap.get(benName);
				args.putStringArray("BenShortNameDetails", valArray);
			}					

		}
		// The edited arguments Bundle becomes the next screen's input, replacing this fragment in
		// main_fragment.
		paySaveFragment.setArguments(args);
		getFragmentManager().beginTransaction()
		.replace(R.id.main_fragment, paySaveFragment).commit();
		
    }
}
