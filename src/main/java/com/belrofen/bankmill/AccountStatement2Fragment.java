/*
 * Builds a statement screen for one account over a date range given in the fragment's arguments.
 * It reads the range's transactions through Passbook and a DatabaseHelper, turns each into a
 * Statement row for a StatementCustomAdapter, and shows opening and closing balances under the
 * list. The opening balance is worked back from a separate opening-balance query. The closing
 * balance is the stored balance of the last transaction. When no rows come back, a toast names the
 * range instead.
 */
package com.belrofen.bankmill;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrofen.bankmill.dbhandler.DatabaseHelper;
import com.belrofen.bankmill.helper.ConfigurationReader;
import com.belrofen.bankmill.model.Passbook;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccountStatement2Fragment extends Fragment {

	String bankName, mobileNumber, password, account, startDate, endDate;
	DatabaseHelper dbHelper;
	TextView headerText, openingBalanceText;
	TextView closingBalanceText;
	private ListView listView;

	int pin;
	/**
	 * The opening balance stays 0.00 when the opening-balance query gives no record.
	 */
	double openingBalance = 0.00;
	double closingBalance = 0.00;

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_account_statement2,
				container, false);
		
		
		// The header is looked up in the host activity's layout, not in rootView, and is retitled
		// for this screen.
		headerText = (TextView) getActivity().findViewById(R.id.txtHeader);
		headerText.setText("Statement");
		headerText.setTextColor(Color.parseColor("#000000"));
		
		listView = (ListView) rootView.findViewById(R.id.ListViewViewStatement);
		closingBalanceText = (TextView) rootView.findViewById(R.id.closingBalanceA);
		openingBalanceText = (TextView) rootView.findViewById(R.id.openingBalanceA);
		
		// The fragment needs an arguments bundle: without one this line throws before the view is
		// returned, since it sits outside the try.
		Bundle extras = getArguments();
		bankName = extras.getString("bankName");
		pin = extras.getInt("pin");
		mobileNumber = extras.getString("mobileNumber");
		password = extras.getString("password");
		account = extras.getString("account");
		startDate = extras.getString("startDate");
		endDate = extras.getString("endDate");
		// get the database
		dbHelper = DatabaseHelper.getInstance(getActivity());
		
		try {

			List<Statement> list = new ArrayList<Statement>();
			Passbook objTransaction = null;
			Passbook objOpeningBal = null;
			ArrayList<Passbook> listTransaction = null;
			listTransaction = Passbook.getAll(startDate, endDate, account, dbHelper);
			String date = null;
			Statement stmt = null;

			SimpleDateFormat format1 = new SimpleDateFormat("d MMM yyyy");

			
			if (listTransaction != null) {
				ArrayList<Passbook> listOpeningBalance = null;
				// get the opening balance first
				listOpeningBalance = Passbook.getOpeningBalance(startDate, endDate, account, dbHelper);
				if (listOpeningBalance != null) {
					// Each record overwrites openingBalance, so the last record in the list
					// decides it. A record holds the balance after its own amount, so that amount
					// is undone: a CR of 500.00 with closing 1500.00 gives 1000.00, and any other
					// type with amount 200.00 and closing 1000.00 gives 1200.00.
					for (int i = 0; i < listOpeningBalance.size(); i++) {
						objOpeningBal = listOpeningBalance.get(i);
						System.out.println("objOpeningBal   +   " + objOpeningBal.getColDate()
								+ "    type" + objOpeningBal.getColType() + " amount " + objOpeningBal.getColAmount() + 
								" closingBal " + objOpeningBal.getClosingBalance());
						if (objOpeningBal.getColType().equalsIgnoreCase("CR")) {
							openingBalance = Double
									.parseDouble(objOpeningBal.getClosingBalance())
									- Double.parseDouble(objOpeningBal.getColAmount());
						}
						else {
							openingBalance = Double
									.parseDouble(objOpeningBal.getClosingBalance())
									+ Double.parseDouble(objOpeningBal.getColAmount());
						}
					}	
				}
				
				for (int i = 0; i < listTransaction.size(); i++) {
					objTransaction = listTransaction.get(i);
					date = format1.format(new Date(objTransaction.getColDate()));
					stmt = new Statement(date, objTransaction.getColTransactionDesc(),
							objTransaction.getColType(), objTransaction.getColAmount(), "");

					// Overwritten on each row, so after the loop this holds the stored balance of
					// the last transaction in list order.
					closingBalance = Double.parseDouble(objTransaction.getClosingBalance());
					
					list.add(stmt);
				}
				if (list.size() > 0) {

					listView.setAdapter(new StatementCustomAdapter(
							getActivity(), list));
					
					
					openingBalanceText.setText("Opening Balance :" + ConfigurationReader.CURRENCY + " "
							+ String.format("%.2f",openingBalance));
					
					closingBalanceText.setText("Closing Balance  :" + ConfigurationReader.CURRENCY + " "
							+ String.format("%.2f",closingBalance));
				
				} else {
					Toast.makeText(
							getActivity(),
							"No transaction found for the selected duration "
									+ startDate + " to " + endDate,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						getActivity(),
						"No transaction found for the selected duration "
								+ startDate + "to " + endDate,
						Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			// A failure anywhere above is only printed: if it comes before setAdapter, the list
			// and balance labels stay empty and no toast is shown.
			e.printStackTrace();

		}

		
		return rootView;
	}

	
}
