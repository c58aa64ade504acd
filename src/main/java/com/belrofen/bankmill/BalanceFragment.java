/*
 * Shows one account balance: it sets the activity's header to "Account Balance" and writes
 * ConfigurationReader.CURRENCY followed by the balance string from the arguments.
 */
package com.belrofen.bankmill;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrofen.bankmill.helper.ConfigurationReader;

public class BalanceFragment extends Fragment {
	
	private TextView balanceText;
	TextView headerText;
	String account;
	/**
	 * This default is shown when the fragment has no arguments bundle.
	 */
	String accountBalance = "0.00";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_balance, container, false);
		headerText=(TextView)getActivity().findViewById(R.id.txtHeader);
		headerText.setText("Account Balance");
		headerText.setTextColor(Color.parseColor("#000000"));
		balanceText = (TextView) v.findViewById(R.id.txtBalance);
		
		Bundle b = getArguments();
		if (b != null) {
			account = b.getString("account");
			// With a bundle present, this replaces the "0.00" default only when the key is present.
			accountBalance = b.getString("accountBalance", accountBalance);
		}
		// The balance string is shown as given, not reformatted, so "1500.5" stays "1500.5".
		balanceText.setText(ConfigurationReader.CURRENCY+" "+accountBalance);

		return v;
	}
}
