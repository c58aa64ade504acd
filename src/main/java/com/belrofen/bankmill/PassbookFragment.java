/*
 * Lets the user pick a month and either the current or the previous year, downloads that month's
 * statement from an XML servlet in an AsyncTask, and stores it locally through Passbook and
 * DownloadedMonth with the shared DatabaseHelper. The button handler turns the selection into
 * first and last day strings, doInBackground calls fetchStatement, and onPostExecute parses the
 * RESPONSE/RESULT/ERRORCODE elements. From these it either reports an error, records an empty
 * month, saves a new month, or asks before replacing a month already recorded. downloadMonth,
 * downloadYear, progressDialog and the credential fields are shared between the listener, the task
 * and the dialog callbacks.
 */
package com.belrofen.bankmill;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrofen.bankmill.dbhandler.DatabaseHelper;
import com.belrofen.bankmill.helper.WebHelper;
import com.belrofen.bankmill.helper.XMLHelper;
import com.belrofen.bankmill.model.DownloadedMonth;
import com.belrofen.bankmill.model.Passbook;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PassbookFragment extends Fragment {
	

	/**
	 * These fields are filled from the arguments in onCreateView; without arguments they stay null
	 * or 0, and encodeParam then sends a null value as the text "null".
	 */
	String bankName;
	int pin;
	String mobileNumber;
	String account;
	String password;
	Spinner monthsSpinner;
	Spinner yearsSpinner;
	Button getStatementButton;
	/**
	 * Cut from firstDay: characters 5-6 give the two-digit month and 0-3 the four-digit year.
	 */
	String downloadMonth;
	String downloadYear;
	/**
	 * Two entries: index 0 is the current year and index 1 the year before.
	 */
	private Integer[] years;
	private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Parses the "01-MM-yyyy" text built in the click handler.
	 */
	private static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd-MM-yyyy");
	private ProgressDialog progressDialog;
	TextView headerText;
	DatabaseHelper dbHelper;
	
	/**
	 * Left-pads with "0" up to padLength; a string already that long or longer comes back
	 * unchanged because the loop runs zero times. Example: "3" with 2 gives "03", "12" gives "12".
	 */
	String padNumber(String str, int padLength){
		//determine string length
		int n = str.length();
		int len = 0;
		String charpad = "0";
		String tmp = "";
		//get length to be padded (left side)
		len = padLength - n;
		//run loop to concat
		for(int i=0;i<len;i++){
			tmp = tmp + charpad;
		}
		//return to caller
		return tmp + str;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	View v = inflater.inflate(R.layout.fragment_passbook, container, false);    	
    	// The header belongs to the activity's layout, not to this fragment's view, so it is
    	// looked up through getActivity.
    	headerText = (TextView)getActivity().findViewById(R.id.txtHeader);
    	headerText.setText("Update Passbook"); 
    	headerText.setTextColor(Color.parseColor("#000000"));
    	getStatementButton = (Button)v.findViewById(R.id.btngetStatement);
    	Calendar cal= Calendar.getInstance();
    	int year = cal.get(Calendar.YEAR); 
    	int month = cal.get(Calendar.MONTH);
    	dbHelper = DatabaseHelper.getInstance(getActivity());
    	
    	monthsSpinner = (Spinner) v.findViewById(R.id.monthsSel);
        ArrayAdapter<CharSequence>  adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.months_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource
                    (android.R.layout.simple_spinner_dropdown_item);
        monthsSpinner.setAdapter(adapter); 
                
        // The year spinner shows Integer values, so toString below yields plain digits such as the
        // current year.
        years = new Integer[2];
        years[0] = year;//0 = current
        years[1] = year-1;//1 = prev
        yearsSpinner = (Spinner) v.findViewById(R.id.yearsSel);
        ArrayAdapter<Integer> adapter1 = new ArrayAdapter<Integer>(
                getActivity(), android.R.layout.simple_spinner_item, years);
        adapter1.setDropDownViewResource
                    (android.R.layout.simple_spinner_dropdown_item);
        yearsSpinner.setAdapter(adapter1); 
        
		Bundle args = getArguments();
		if(args!=null){
			bankName = args.getString("bankName");
			pin = args.getInt("pin");
			mobileNumber = args.getString("mobileNumber");
			account = args.getString("account");
			password = args.getString("password");
		}
        
        getStatementButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					int i = monthsSpinner.getSelectedItemPosition();
					// Spinner positions are zero-based, so adding 1 gives the calendar month;
					// position 2 becomes "3", then "03" after padding.
					String k = String.valueOf(i+1);
					// Produces "MM-yyyy", which forms the date text together with the "01-" prefix
					// below.
					String m = padNumber(k,2) + "-" + yearsSpinner.getSelectedItem().toString();
					if(m.equalsIgnoreCase("")){
						Toast.makeText(getActivity(), "Please select month and year.", Toast.LENGTH_LONG).show();
						return;
					}
	            			            			            	
	            	Date aDate = displayDateFormat.parse("01-"+m);//forcing the date to 1st of the month
	            	
	            	// Both values are yyyy-MM-dd and are used as the statement range and later as
	            	// the delete range on a re-download.
	            	final String firstDay = getFirstDay(aDate);
	            	final String lastDay = getLastDay(aDate);
	            	downloadMonth = firstDay.substring(5,7);
	            	downloadYear = firstDay.substring(0,4);
	            	
	            	// doInBackground runs off the UI thread, while onPreExecute and onPostExecute
	            	// run on it, which is why the dialogs and Toasts are created only in those
	            	// two.
	            	new AsyncTask<Object, Object, Object>(){

						protected void onPreExecute() {
							progressDialog = new ProgressDialog(getActivity());
							progressDialog.setMessage("Downloading passbook...");						        
							// Not cancelable, so the dialog stays until onPostExecute dismisses
							// it.
							progressDialog.setCancelable(false);
							progressDialog.show();
							super.onPreExecute();
						};
						
						@Override
						protected Object doInBackground(Object... arg0) {
							return fetchStatement(bankName, pin, mobileNumber, password, account, firstDay, lastDay);
						}
						
						protected void onPostExecute(Object result) {
							progressDialog.dismiss();
							progressDialog = null;
							XMLHelper xmlHelper = new XMLHelper();													
							// String.valueOf turns a null result into the text "null" before it is
							// parsed.
							Document doc = xmlHelper.getDomElement(String.valueOf(result));
							NodeList responseNodes =  doc.getElementsByTagName("RESPONSE");
							Element ele;
							String data="";
							int errCode=0;
							// Only the last RESPONSE element's values survive the loop; with no
							// RESPONSE nodes errCode stays 0 and data stays empty.
							for (int k =0; k < responseNodes.getLength(); k++) {
								ele = (Element)responseNodes.item(k);
								data = xmlHelper.getValue(ele,"RESULT");
								// A non-numeric ERRORCODE throws here, and no try in onPostExecute
								// covers this line.
								errCode = Integer.parseInt(xmlHelper.getValue(ele, "ERRORCODE"));
							}
							if(errCode!=0){
								// For a non-zero code the server's RESULT text itself is shown to
								// the user.
								Toast.makeText(getActivity(), data, Toast.LENGTH_LONG).show();
							}else{
								try {
									// Each comma-separated piece is passed to Passbook.saveAll;
									// empty data still yields one empty piece.
									String[] strstm = data.split(",");
									int count=strstm.length;
									// The month is recorded as downloaded even though no passbook
									// rows are saved for it.
									if(count == 1 && data.trim().equalsIgnoreCase("No Transaction found for Account.")){
										DownloadedMonth.saveData(downloadMonth,downloadYear, account, dbHelper);
										Toast.makeText(getActivity(), "Passbook updated successfully." +                
												"Transaction not found for selected month." , Toast.LENGTH_LONG).show();	
									}else{
										String downloadedMonth = "";
										String downloadedYear = "";
										ArrayList<DownloadedMonth> downloadedMnthRecords = DownloadedMonth.getAllMonth(downloadMonth,downloadYear, account, dbHelper);
										if(downloadedMnthRecords.isEmpty()){
											//No records - Hence downloading for 1st time.
											DownloadedMonth.saveData(downloadMonth,downloadYear, account, dbHelper);
											Passbook.saveAll(strstm, account, dbHelper);
											Toast.makeText(getActivity(), "Passbook updated successfully. " , Toast.LENGTH_LONG).show();
										}
										else{
											// Only the month and year of the last record returned
											// are kept for the comparison below.
											for(int d = 0;d<downloadedMnthRecords.size();d++){
												DownloadedMonth mnthRec = (DownloadedMonth)downloadedMnthRecords.get(d);
												downloadedMonth = mnthRec.getDownloadedMonth();
												downloadedYear = mnthRec.getDownloadedYear();
											}
											if(!downloadedMonth.equalsIgnoreCase(downloadMonth) && 
													!downloadedYear.equalsIgnoreCase(downloadYear)){
												//this month not already downloaded
												DownloadedMonth.saveData(downloadMonth,downloadYear, account, dbHelper);
												Passbook.saveAll(strstm, account, dbHelper);
												Toast.makeText(getActivity(), "Passbook updated successfully. " , Toast.LENGTH_LONG).show();	
											}else{
												//this month is already downloaded. Re-download??
												AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
												builder.setMessage("Passbook already updated for the given month, Do you want to update again?").setCancelable(true)
												.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														try{
															// Removes the month marker and that month's passbook
															// rows between firstDay and lastDay before saving
															// both again, so the re-download does not add a
															// second copy; a failure partway shows the retry
															// message.
															DownloadedMonth.deleteData(downloadMonth,downloadYear, account, dbHelper);	
															Passbook.delAllRecords(firstDay, lastDay, account, dbHelper);															
															DownloadedMonth.saveData(downloadMonth,downloadYear, account, dbHelper);
															Passbook.saveAll(strstm, account, dbHelper);
															Toast.makeText(getActivity(), "Passbook updated successfully. " , Toast.LENGTH_LONG).show();	
															dialog.cancel();															
														}catch(Exception ex){
															ex.printStackTrace();
															Toast.makeText(getActivity(), "Passbook update failed. Please download the month again.", Toast.LENGTH_LONG).show();
														}					
													}
												})
												.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();											
													}
												}); 
												AlertDialog alert = builder.create();
												alert.show();
											}//else												
										}//else						
									}//else
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(getActivity(), "Passbook update failed. Please try again.", Toast.LENGTH_LONG).show();
								}								
							}
							super.onPostExecute(result);
						};
						
					}.execute(null,null,null);
	            	
				} catch (Exception e) {
					Log.e("tag", e.getMessage());
				}				
			}
		});
		
		return v; 	
    }
    /**
     * Keeps the year and month of date, sets the day to 1 and formats it as yyyy-MM-dd.
     */
    public String getFirstDay(Date date){
    	Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        Date thisDate = c.getTime();
        SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd");
        return formattedDate.format(thisDate);
    }
	public String getLastDay(Date date){ 
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // getActualMaximum gives 28 to 31 depending on month and leap year; February of a leap
        // year yields day 29.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date thisDate = c.getTime();
        SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd");
        return formattedDate.format(thisDate);        
    }
    
    private String fetchStatement(String bankName, int pin, String mobileno, String password, String accnum, String fromDate, String toDate){
    	// The Message parameter is a series of URL-encoded fields joined by %20: a fixed prefix,
    	// bank name, STMT, account, from date, to date, password and pin; MobileNo and Operator
    	// are separate query parameters.
    	return WebHelper.doGet("XMLMobileBankingServlet?MobileNo="+encodeParam(mobileno)+"&Message=BANKMILL%20"+encodeParam(bankName)+"%20STMT%20"+encodeParam(accnum)+"%20"+encodeParam(fromDate)+"%20"+encodeParam(toDate)+"%20"+encodeParam(password)+"%20"+encodeParam(String.valueOf(pin))+"&Operator=Airtel@Delhi");     	
    }

    /**
     * String.valueOf maps null to "null"; UTF-8 is always supported in Java, so the catch is not
     * expected to run.
     */
    private static String encodeParam(String value){
    	try {
    		return URLEncoder.encode(String.valueOf(value), "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		throw new IllegalStateException(e);
    	}
    }


}
