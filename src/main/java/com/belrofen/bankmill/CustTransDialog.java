/*
 * Shows, as a dialog, the locally stored transactions for one account together with a
 * total-deposit figure and a balance. The balance starts either from the stored account amount or,
 * when the network is up, from a balance fetched online through CreateRequest. It is then adjusted
 * by the transactions whose mode is "offline". Both onCreateView and loadOnlineBalance fill the
 * same two TextView fields. The nested TransactionAdapter renders each transaction as a row and
 * shades offline ones grey.
 */
package com.belrofen.bankmill;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrofen.bankmill.application.BankMillApplication;
import com.belrofen.bankmill.dbhandler.DatabaseHelper;
import com.belrofen.bankmill.helper.ConfigurationReader;
import com.belrofen.bankmill.helper.CreateRequest;
import com.belrofen.bankmill.model.AgentTransactionModel;
import com.belrofen.bankmill.model.UserAccountDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustTransDialog extends DialogFragment {
	public static final String TAG = "CustTransDialog";
	String mobileNumber;
	String bankName;
	String password;
	int pin;
	String account;
	TextView totalDepositText;
	TextView totalAmountText;
	DatabaseHelper databaseHelper;
	/**
	 * Loaded once from the database in onCreateView and shared by the list adapter and the
	 * online-balance task.
	 */
	ArrayList<AgentTransactionModel> transactions;
	private ProgressDialog progressDialog;
	String strMode;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cust_trans_dialog, container,
				false);
		ListView tranxList = (ListView) view.findViewById(R.id.tranactionList);
		Button OKButton = (Button) view.findViewById(R.id.btnOK);
		TextView emptyView = (TextView)view.findViewById(R.id.emptyTextView);
		totalDepositText = (TextView) view.findViewById(R.id.totalAmountD);
		totalAmountText = (TextView) view.findViewById(R.id.totalAmount);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			mobileNumber = bundle.getString("mobileNumber");
			password = bundle.getString("password");
			bankName = bundle.getString("bankName");
			pin = bundle.getInt("pin");
			account = bundle.getString("account");
			strMode = bundle.getString("strMode");
		}
		databaseHelper = DatabaseHelper.getInstance(getActivity());
		
		// Both the transactions and the starting balance are read from the local database for the
		// account passed in the arguments.
		transactions = AgentTransactionModel.getTransactionDetails(
				account, databaseHelper);
		UserAccountDetails model = UserAccountDetails
				.get(account, databaseHelper);
		double totalAmount = model.getColAmount();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
		"d MMM yyyy");

		// Offline transactions adjust the balance: type "D" subtracts and any other type adds.
		// Deposits, meanwhile, sum every "D" row whatever its mode. For example, a stored 1000
		// with offline D 200, offline C 50 and online D 100 gives a balance of 850 and a deposit
		// total of 300.
		double totalDeposit = 0;
		for (int i = 0; i < transactions.size(); i++) {
			AgentTransactionModel pass = transactions.get(i);
			Date trans_date = new Date(pass.getColDate());

			String tx_date = simpleDateFormat.format(trans_date);

			if (pass.getTransactionMode().equalsIgnoreCase(
					"offline")) {
				if (pass.getColType().equalsIgnoreCase("D")) {

					// Double.parseDouble throws on a non-numeric stored amount, which would abort
					// building the dialog.
					totalAmount = totalAmount
							- Double.parseDouble(pass.getColAmount());
				} else {
					totalAmount = totalAmount
							+ Double.parseDouble(pass.getColAmount());
				}

			}

			
			if (pass.getColType().equalsIgnoreCase("D")) {

				totalDeposit += Double
						.parseDouble(pass.getColAmount());
			}
		

		}
		
		
		TransactionAdapter adapter = new TransactionAdapter(getActivity(), transactions);
		// With a network connection, the totals computed above are not shown; the async task below
		// recomputes them from the fetched balance and fills the labels when it finishes.
		if (BankMillApplication.isNetworkAvailable()) {
			loadOnlineBalance(transactions);
			tranxList.setAdapter(adapter);
		}else{	
			tranxList.setAdapter(adapter);
			// Without a network connection, the labels show the locally derived totals at once,
			// with two decimal places.
			totalDepositText.setText("Total Deposit :"
					+ ConfigurationReader.CURRENCY
					+ " "
					+ String.format("%.2f", totalDeposit));

			// The offline path labels the figure "Agent Account Balance", while the online path
			// uses "Customer Account Balance".
			totalAmountText.setText("Agent Account Balance :"
					+ ConfigurationReader.CURRENCY + " "
					+ String.format("%.2f", totalAmount));
			
		}
		
		//add empty view...
		tranxList.setEmptyView(emptyView);
		
		OKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dismiss();
			}
		});

		getDialog().setTitle("Transaction Details");
		return view;
	}
	
	/**
	 * Fetches a balance in the background and then repeats the offline-adjustment and deposit sums
	 * against that figure instead of the stored amount.
	 */
	private void loadOnlineBalance(
			final ArrayList<AgentTransactionModel> transactions) {

		AsyncTask<Void, Void, Object> onlineBalance = new AsyncTask<Void, Void, Object>() {

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage("Please wait...");
				progressDialog.setCancelable(false);
				progressDialog.show();

				super.onPreExecute();

			}

			@Override
			protected Object doInBackground(Void... arg0) {
				// The balance request uses the agent account number held on BankMillApplication,
				// not the account from this dialog's arguments.
				String agentAccountNo = BankMillApplication.AgentAccountNo;
				return CreateRequest.getAccountBalance(bankName, pin,
						mobileNumber, password, agentAccountNo);
			}

			@Override
			protected void onPostExecute(Object result) {
				progressDialog.dismiss();
				progressDialog = null;
				double totalAmount;
                try{
                    // A null or non-numeric result (null becomes the text "null") fails to parse.
                    // The task then shows a toast and returns, leaving both total labels empty.
                    totalAmount= Double.parseDouble(String.valueOf(result));
                }catch(Exception e){
                    Toast.makeText(getActivity(), "Check your connection and try again", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same rules as in onCreateView: offline "D" rows subtract from the fetched
                // balance, other offline rows add to it, and every "D" row counts as a deposit.
                double totalDeposit = 0;
                for (AgentTransactionModel pass : transactions) {

                    if (pass.getTransactionMode().equalsIgnoreCase(
                            "offline")) {
                        if (pass.getColType().equalsIgnoreCase("D")) {

                            totalAmount = totalAmount
                                    - Double.parseDouble(pass.getColAmount());
                        } else {
                            totalAmount = totalAmount
                                    + Double.parseDouble(pass.getColAmount());
                        }
                    }

                    System.out.println("pass.getColType()   " + pass.getColType());
                    if (pass.getColType().equalsIgnoreCase("D")) {

                        totalDeposit += Double
                                .parseDouble(pass.getColAmount());
                    } else {
                        double credit = Double.parseDouble(pass.getColAmount());
                    }

                }
                totalDepositText.setText("Total Deposit :"
                        + ConfigurationReader.CURRENCY
                        + " "
                        + String.format("%.2f", totalDeposit));

                // Written only after a successful parse, replacing nothing, since the online path
                // never set these labels earlier.
                totalAmountText.setText("Customer Account Balance :"
                        + ConfigurationReader.CURRENCY + " "
                        + String.format("%.2f", totalAmount));

                super.onPostExecute(result);
            }
        };
		onlineBalance.execute(null, null, null);
	}

	
	/** ListView Adapter for showing transaction list **/
	public class TransactionAdapter extends BaseAdapter {
		/**
		 * Holds the same list object the dialog built, so the rows match the list used for the
		 * totals.
		 */
		List<AgentTransactionModel> transactions;
		LayoutInflater inflater;
		Context context;

		public TransactionAdapter(Context context,
				List<AgentTransactionModel> transactions) {
			this.context = context;
			this.transactions = transactions;
			inflater = LayoutInflater.from(this.context);

		}

		@Override
		public int getCount() {
			return transactions.size();
		}

		@Override
		public AgentTransactionModel getItem(int position) {
			return transactions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through the holder tag, but each call still looks up and rebinds every
		 * TextView and resets the background, so a recycled row never keeps stale text or shading.
		 */
		@Override
		public View getView(int Possition, View view, ViewGroup parent) {
			final RowHolder holder;

			if (view == null) {
				view = inflater.inflate(R.layout.agent_view_custom_row, null);
				holder = new RowHolder();
				view.setTag(holder);
			} else {
				holder = (RowHolder) view.getTag();
			}
			// The row date uses a two-digit day ("dd MMM yyyy"), and the row is rendered from the
			// stored millisecond value through Date.
			holder.dateText = bindText(view, R.id.textViewDate, new SimpleDateFormat(
					"dd MMM yyyy").format(new Date(transactions.get(Possition).getColDate())));
			
			holder.accountNoText = bindText(view, R.id.textViewAccountNo, transactions.get(Possition).getColAccountno());
			
			// A stored "D" type is shown as "CR" and anything else as "DR".
			String txType = transactions.get(Possition).getColType().equalsIgnoreCase("D") ? "CR" : "DR";
			holder.typeText = bindText(view, R.id.textViewType, txType);
			holder.amountText = bindText(view, R.id.textViewAmount, transactions.get(Possition).getColAmount());
			// Offline rows get a light grey background and all others white; both branches are
			// needed because recycled views keep their old colour.
			if(transactions.get(Possition).getTransactionMode().equalsIgnoreCase("offline")){
				view.setBackgroundColor(Color.LTGRAY);
			}else{
				view.setBackgroundColor(Color.WHITE);
			}
			return view;

		}
		
		private TextView bindText(View view, int txtId, String value) {
			TextView textView = (TextView) view.findViewById(txtId);
			textView.setText(value);
			return textView;
		}

		class RowHolder {
			private TextView dateText;
			private TextView typeText;
			private TextView amountText;
			private TextView accountNoText;
		}

	}
}
