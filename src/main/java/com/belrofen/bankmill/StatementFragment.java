/*
 * Collects a start and end date for an account statement, checks them against locally stored
 * passbook data, and opens AccountStatement2Fragment for that range. Two date-picker buttons fill
 * read-only text fields in dd-MM-yyyy form and reject future dates. On submit, the fragment checks
 * that both dates are set and in order. getDetails then queries the local database through
 * DatabaseHelper for downloaded months and passbook entries, and its result string decides between
 * a toast and navigation. Login and account values come from the arguments Bundle read in
 * onCreateView and are passed on in a fresh Bundle.
 */
package com.belrofen.bankmill;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrofen.bankmill.dbhandler.DatabaseHelper;
import com.belrofen.bankmill.model.DownloadedMonth;
import com.belrofen.bankmill.model.Passbook;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class StatementFragment extends Fragment {

	/**
	 * Every parse and format in this class uses this one pattern: two-digit day, two-digit month,
	 * four-digit year, joined by dashes.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd-MM-yyyy");
	AccountStatement2Fragment accountStatementFragment;
	String bankName;
	/**
	 * Read with getInt, so it is 0 when the arguments lack the key.
	 */
	int pin;
	String mobileNumber;
	String account;
	String password;
	EditText startDateInput;
	EditText endDateInput;
	TextView accountInfoView;
	Button fromCalendarButton;
	Button toCalendarButton;
	String[] accountDetails;
	TextView headerView;
	DatabaseHelper dbHelper;
	private Button submitButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_statement,
				container, false);
		// The header lives in the activity's layout, not this fragment's, so it is found through
		// getActivity().
		headerView = (TextView) (getActivity().findViewById(R.id.txtHeader));
		headerView.setText("Statement");
		headerView.setTextColor(Color.parseColor("#000000"));

		startDateInput = (EditText) rootView.findViewById(R.id.editTextStart);
		// Disabled so dates can only be entered through the pickers, which keeps the text in the
		// format the parser expects.
		startDateInput.setEnabled(false);

		endDateInput = (EditText) rootView.findViewById(R.id.editTextTo);
		endDateInput.setEnabled(false);

		submitButton = (Button) rootView
				.findViewById(R.id.btnAccountStatementSubmit);
		fromCalendarButton = (Button) rootView.findViewById(R.id.btnFromCalendar);
		toCalendarButton = (Button) rootView.findViewById(R.id.btnToCalendar);
		accountInfoView = (TextView) rootView.findViewById(R.id.txtAccountInfo);
		dbHelper = DatabaseHelper.getInstance(getActivity());

		fromCalendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens on today's date.
				final Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);

				// date picker dialog
				DatePickerDialog fromDatePickerDialog = new DatePickerDialog(
						getActivity(), new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker arg0, int year,
									int month, int day) {
								DecimalFormat mFormat = new DecimalFormat("00");

								// DatePicker months are zero-based, hence the +1. DecimalFormat
								// pads to two digits, so day 5 with month index 2 gives "05-03-"
								// followed by the year.
								String strMonth = mFormat.format(month + 1);
								String strDay = mFormat.format(day);
								String strDate = strDay + "-" + strMonth + "-"
										+ year;
								try {

									// Today is formatted and parsed back to drop the time of day,
									// so picking today compares equal and is accepted.
									Date date = dateFormat.parse(strDate);
									String sCurrentDate = dateFormat
											.format(new java.util.Date());
									Date currentDate = dateFormat
											.parse(sCurrentDate);
									if (currentDate.compareTo(date) >= 0) {
										startDateInput.setText(strDate);

									} else {
										Toast.makeText(
												getActivity(),
												"Start date can not be greater than current date.",
												Toast.LENGTH_LONG).show();
									}
								} catch (Exception expParse) {
								}
							}
						}, year, month, day);
				fromDatePickerDialog.show();
			}
		});

		toCalendarButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);

				// date picker dialog
				DatePickerDialog toDatePickerDialog = new DatePickerDialog(
						getActivity(), new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker arg0, int year,
									int month, int day) {
								DecimalFormat mFormat = new DecimalFormat("00");

								String strMonth = mFormat.format(month + 1);
								String strDay = mFormat.format(day);
								String strDate = strDay + "-" + strMonth + "-"
										+ year;
								try {

									// Same check as the start picker: today or earlier is
									// accepted, and a later date leaves the field unchanged.
									Date date = dateFormat.parse(strDate);
									String sCurrentDate = dateFormat
											.format(new java.util.Date());
									Date currentDate = dateFormat
											.parse(sCurrentDate);

									if (currentDate.compareTo(date) >= 0) {
										endDateInput.setText(strDate);

									} else {

										Toast.makeText(
												getActivity(),
												"End date can not be greater than current date.",
												Toast.LENGTH_LONG).show();
										return;
									}
								} catch (Exception expParse) {
								}
							}
						}, year, month, day);
				toDatePickerDialog.show();
			}
		});

		// Get the values
		Bundle bundle = getArguments();
		if (bundle != null) {
			bankName = bundle.getString("bankName");
			// Read with getInt, so it stays 0 when the key is absent.
			pin = bundle.getInt("pin");
			mobileNumber = bundle.getString("mobileNumber");
			account = bundle.getString("account");
			password = bundle.getString("password");
		}

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Calendar c = Calendar.getInstance();
					c.add(Calendar.MONTH, -1);
					String strStartDate = startDateInput.getText().toString();
					String strEndDate = endDateInput.getText().toString();

					// Comparing against "" acts as an emptiness check; the fields are only set by
					// the pickers, so non-empty text is a full date.
					if (strStartDate.equalsIgnoreCase("")) {
						Toast.makeText(getActivity(),
								"Please select start date", Toast.LENGTH_SHORT)
								.show();
						return;
					} else if (strEndDate.equalsIgnoreCase("")) {
						Toast.makeText(getActivity(),
								"Please select end date", Toast.LENGTH_SHORT)
								.show();
						return;
					}

					Date StartDt = dateFormat.parse(startDateInput.getText()
							.toString());
					Date EndDt = dateFormat.parse(endDateInput.getText()
							.toString());
					// compareTo above 0 means the start is after the end. Equal dates pass, giving
					// a one-day range.
					if (StartDt.compareTo(EndDt) > 0) {
						Toast.makeText(
								getActivity(),
								"Start date should be less than end date.",
								Toast.LENGTH_LONG).show();
						return;
					} else {
						String fromDate = startDateInput.getText().toString();
						String toDate = endDateInput.getText().toString();

						// Check if the Summary already updated for this month

						String strDetails = getDetails(fromDate, toDate,
								account);

						// The month name in the toasts uses the device locale's short month names.
						SimpleDateFormat mndSDF = new SimpleDateFormat("MMM");
						String strStartMonth = mndSDF.format(Long
								.valueOf(dateFormat.parse(fromDate).getTime()));
						String strEndMonth = mndSDF.format(Long.valueOf(dateFormat
								.parse(toDate).getTime()));
						// Characters from index 6 onward are the year in the dd-MM-yyyy layout.
						String strStartYear = fromDate.substring(6,
								fromDate.length());
						String strEndYear = toDate.substring(6,
								toDate.length());

						// getDetails returns one of four codes, or an empty string after an error.
						// The empty string, like "DataFound", falls through to opening the
						// statement.
						if (strDetails != null
								&& strDetails
										.equalsIgnoreCase("MonthNotUpdatedStart")) {
							Toast.makeText(
									getActivity(),
									"Passbook is not updated for "
											+ strStartMonth + "-"
											+ strStartYear
											+ ", please update the passbook for the time interval for which you wish to see the account statement.",
									Toast.LENGTH_LONG).show();
							return;
						} else if (strDetails != null
								&& strDetails
										.equalsIgnoreCase("MonthNotUpdatedEnd")) {
							Toast.makeText(
									getActivity(),
									"Passbook is not updated for "
											+ strEndMonth + "-" + strEndYear
											+ ", please update the passbook for the time interval for which you wish to see the account statement.",
									Toast.LENGTH_LONG).show();
							return;
						} else if (strDetails != null
								&& strDetails.equalsIgnoreCase("NoDataFound")) {
							Toast.makeText(
									getActivity(),
									"No transaction found for the selected duration "
											+ fromDate + " to " + toDate,
									Toast.LENGTH_LONG).show();
							return;
						} else {
							accountStatementFragment = new AccountStatement2Fragment();
							// A new Bundle, so the statement screen receives only the keys put
							// here.
							Bundle bundle = new Bundle();
							bundle.putString("bankName", bankName);
							bundle.putInt("pin", pin);
							bundle.putString("mobileNumber", mobileNumber);
							bundle.putString("password", password);
							bundle.putString("account", account);
							bundle.putString("startDate", fromDate);
							bundle.putString("endDate", toDate);
							bundle.putStringArray("accountDetails",
									accountDetails);

							accountStatementFragment.setArguments(bundle);
							FragmentTransaction transaction = getFragmentManager()
									.beginTransaction();

							/**
							 * The first argument of replace() is the
							 * ViewGroup into which the fragment should be
							 * placed.
							 */
							transaction.replace(R.id.main_fragment,
									accountStatementFragment);
							// Added to the back stack, so pressing Back returns to this date form.
							transaction.addToBackStack(null);

							transaction.commit();
						}
					}
				} catch (Exception e) {
					Log.e("tag", e.getMessage());
				}

			}
		});

		return rootView;

	}

	/**
	 * Checks the local database in a fixed order: whether the start month is downloaded, whether
	 * the end month is downloaded, then whether any passbook entries fall in the range. The first
	 * failing check decides the code. Month and year are cut from the dd-MM-yyyy strings by
	 * position.
	 */
	public String getDetails(String startDate, String endDate, String sAccount) {
		String returnDetails = "";
		try {
			// The month is the two characters at index 3 and 4, e.g. "03" from "dd-03-yyyy".
			String sStartMonth = startDate.substring(3, 5);
			String sStartYear = startDate.substring(6, endDate.length());
			String sEndMonth = endDate.substring(3, 5);
			String sEndYear = endDate.substring(6, endDate.length());

			ArrayList<DownloadedMonth> startMonthDownloadedList = DownloadedMonth
					.getAllMonth(sStartMonth, sStartYear, sAccount, dbHelper);
			ArrayList<DownloadedMonth> endMonthDownloadedList = DownloadedMonth
					.getAllMonth(sEndMonth, sEndYear, sAccount, dbHelper);

			if (startMonthDownloadedList.isEmpty()) {
				returnDetails = "MonthNotUpdatedStart";
				return returnDetails;
			} else if (endMonthDownloadedList.isEmpty()) {
				returnDetails = "MonthNotUpdatedEnd";
				return returnDetails;
			} else {
				// Now we have to check whether their is some transaction done

				ArrayList<Passbook> passbookList = Passbook.getAll(startDate,
						endDate, account, dbHelper);

				if (passbookList.isEmpty()) {
					returnDetails = "NoDataFound";
					return returnDetails;
				} else {
					returnDetails = "DataFound";
					return returnDetails;
				}
			}
		} catch (Exception exp) {
			// Any failure is logged and the empty string is returned.
			exp.printStackTrace();
		}
		return returnDetails;
	}

}
