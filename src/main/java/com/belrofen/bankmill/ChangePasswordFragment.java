/*
 * Lets a signed-in user change the banking password from a form with old, new and confirm fields.
 * On a tap of the change button, the click handler checks all three fields locally through
 * validateOldPassword and validateNewPassword. It then runs an AsyncTask whose background step
 * calls requestPasswordChange, which sends a GET request built from the bank name, PIN and mobile
 * number taken from the fragment arguments. The result handler reads the XML reply's
 * RESPONSE/ERRORCODE. Only on code 0 does it save the new password to the local database and clear
 * the form.
 */
package com.belrofen.bankmill;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrofen.bankmill.dbhandler.DatabaseHelper;
import com.belrofen.bankmill.helper.WebHelper;
import com.belrofen.bankmill.helper.XMLHelper;
import com.belrofen.bankmill.model.LoginModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChangePasswordFragment extends Fragment {
    /**
     * These four values come from the fragment arguments in onCreateView; if no arguments were
     * set, the strings stay null and pin stays 0.
     */
    int pin;
    String bankName;
    String mobileNumber;
    String account;

    Button changeButton;

    EditText oldPasswordEdit;
    EditText newPasswordEdit;
    EditText confirmPasswordEdit;

    DatabaseHelper databaseHelper;
    TextView headerText;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        // The header TextView belongs to the host activity's layout, not to rootView, so it is
        // looked up through getActivity() and retitled while this screen is shown.
        headerText = (TextView) getActivity().findViewById(R.id.txtHeader);
        headerText.setText("Change Password");
        headerText.setTextColor(Color.parseColor("#000000"));
        oldPasswordEdit = (EditText) rootView.findViewById(R.id.OldPasswordEdit);
        newPasswordEdit = (EditText) rootView.findViewById(R.id.NewPasswordEdit);
        confirmPasswordEdit = (EditText) rootView.findViewById(R.id.ConfirmPasswordEdit);
        changeButton = (Button) rootView.findViewById(R.id.btnChangePassword);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            bankName = bundle.getString("bankName");
            // Bundle.getInt returns 0 when the key is missing, so a missing PIN is sent as 0
            // rather than failing.
            pin = bundle.getInt("pin");
            mobileNumber = bundle.getString("mobileNumber");
            account = bundle.getString("account");
        }

        databaseHelper = DatabaseHelper.getInstance(getActivity());
        changeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The try covers only validation and starting the task; the task's callbacks run
                // after onClick has returned, so exceptions thrown inside them are not caught
                // here.
                try {
                    final String newPassword = newPasswordEdit.getText()
                            .toString();
                    final String confirmNewPasword = confirmPasswordEdit
                            .getText().toString();
                    final String oldPassword = oldPasswordEdit
                            .getText().toString();

                    // The checks run in a fixed order and stop at the first failure, so the user
                    // sees one toast at a time: old password, then new, then confirmation, then
                    // the two comparisons.
                    if (!validateOldPassword(oldPassword)) {
                        return;
                    }
                    if (!validateNewPassword(newPassword)) {
                        return;
                    }
                    // The confirmation is put through the full new-password rules as well, so a
                    // bad confirmation is reported on its own even before the mismatch check.
                    if (!validateNewPassword(confirmNewPasword)) {
                        return;
                    }
                    // The comparison is case-sensitive, so "Abc123" as old and "abc123" as new is
                    // allowed through.
                    if (oldPassword.equals(newPassword)) {
                        Toast.makeText(
                                getActivity(),
                                "Old password and new password cannot be same.",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!newPassword.equals(confirmNewPasword)) {
                        Toast.makeText(
                                getActivity(),
                                "New password and confirm password must be same.",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    AsyncTask<Void, Void, Object> changePassword = new AsyncTask<Void, Void, Object>() {

                        @Override
                        protected void onPreExecute() {
                            // The dialog is not cancelable, which blocks further taps on the form
                            // until onPostExecute dismisses it.
                            progressDialog = new ProgressDialog(
                                    getActivity());
                            progressDialog
                                    .setMessage("Please wait...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            super.onPreExecute();

                        }

                        @Override
                        protected Object doInBackground(Void... arg0) {
                            // Runs off the UI thread because requestPasswordChange does a blocking
                            // network call; the three password strings are captured as finals from
                            // onClick.
                            return requestPasswordChange(bankName, pin,
                                    mobileNumber, newPassword, oldPassword);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            progressDialog.dismiss();
                            progressDialog = null;
                            XMLHelper xmlHelper = new XMLHelper();
                            // String.valueOf turns a null response into the text "null", so the
                            // XML helper always receives a string.
                            Document doc = xmlHelper.getDomElement(String.valueOf(result));
                            String errorString = "";
                            // 100 is the "no answer" default: if the reply has no RESPONSE
                            // element, errorCode stays 100 and the "could not be updated" branch
                            // is taken.
                            int errorCode = 100;
                            NodeList nl = doc.getElementsByTagName("RESPONSE");
                            // If several RESPONSE elements arrive, each overwrites errorString and
                            // errorCode, so the last one decides the outcome.
                            for (int i = 0; i < nl.getLength(); i++) {

                                Element chat = (Element) nl.item(i);
                                errorString = xmlHelper.getValue(chat, "RESULT");
                                // A non-numeric or missing ERRORCODE value makes parseInt throw a
                                // NumberFormatException here, on the UI thread.
                                errorCode = Integer
                                        .parseInt(xmlHelper.getValue(chat,
                                                "ERRORCODE"));
                            }

                            // Any code other than 0 and 100 is reported as a wrong old password;
                            // for example, ERRORCODE 3 shows that message no matter what RESULT
                            // says.
                            if (errorCode != 0 && errorCode != 100) {
                                Toast.makeText(
                                        getActivity(),
                                        "Sorry, you have provided an incorrect old password",
                                        Toast.LENGTH_LONG).show();
                            } else {

                                // A server reply of 100 and a reply with no RESPONSE element both
                                // land here, prefixed with whatever RESULT text was read (empty in
                                // the second case).
                                if (errorCode == 100) {
                                    Toast.makeText(
                                            getActivity(),
                                            errorString
                                                    + " Password could not be updated.",
                                            Toast.LENGTH_LONG).show();
                                }

                                else {
                                    // updating new password in database
                                    LoginModel.UpdateUserDetail(mobileNumber,
                                            newPassword, databaseHelper);
                                    Toast.makeText(getActivity(),
                                            "Password updated successfully.",
                                            Toast.LENGTH_LONG).show();
                                    // The fields are cleared only after a successful change, so
                                    // after an error the user can correct the input without
                                    // retyping everything.
                                    newPasswordEdit.setText("");
                                    confirmPasswordEdit.setText("");
                                    oldPasswordEdit.setText("");

                                }

                            }
                            super.onPostExecute(result);
                        }
                    };

                    changePassword.execute(null, null, null);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return rootView;
    }

    /**
     * Returns true only for a non-empty value of at least 6 characters with no space; for example,
     * "abc12" fails the length check and "abc 123" fails the space check.
     */
    private boolean validateOldPassword(String oldPassword) {

        if (oldPassword == null || oldPassword.equalsIgnoreCase("")) {
            Toast.makeText(getActivity(),
                    "Please enter old password.",
                    Toast.LENGTH_LONG).show();

        } else if (oldPassword != null
                && oldPassword.length() < 6) {

            Toast.makeText(
                    getActivity(),
                    "Old password must contain at least 6 characters.",
                    Toast.LENGTH_LONG).show();

        } else if (oldPassword.contains(" ")) {
            Toast.makeText(getActivity(),
                    "Old password should not contain whitespace.",
                    Toast.LENGTH_LONG).show();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Same checks as the old password, plus a character whitelist; for example, "pass%12" passes
     * length and space checks but fails the whitelist.
     */
    private boolean validateNewPassword(String newPassword) {

        if (newPassword == null || newPassword.equalsIgnoreCase("")) {
            Toast.makeText(getActivity(),
                    "Please enter new password.",

                    Toast.LENGTH_LONG).show();
        } else if (newPassword != null
                && newPassword.length() < 6) {
            Toast.makeText(
                    getActivity(),
                    "New password must contain atleast 6 characters.",
                    Toast.LENGTH_LONG).show();

        } else if (newPassword.contains(" ")) {
            Toast.makeText(getActivity(),
                    "Password should not contain whitespace.",
                    Toast.LENGTH_LONG).show();

        } else if (newPassword != null && !newPassword.matches("^[a-zA-Z0-9!@#$_]*$")) {
            // The pattern allows only ASCII letters, digits and the five symbols !@#$_ for the
            // whole string; the space case is already caught above, so this message covers any
            // other character.
            Toast.makeText(
                    getActivity(),
                    "New password may contain numbers,alphabets and these special characters(!@#$_) only.",
                    Toast.LENGTH_LONG).show();
        } else {
            return true;
        }
        return false;
    }

    private String requestPasswordChange(String bankId, int pin,
                                         String mobileNumber, String newPassword, String oldPassword) {

        // The command words are separated by encoded spaces (%20). Only the two passwords go
        // through Uri.encode, so an allowed symbol such as # or $ cannot break the query; bankId,
        // mobileNumber and pin are inserted as they are.
        String query = "XMLMobileBankingServlet?MobileNo=" + mobileNumber
                + "&Message=BANKMILL%20" + bankId + "%20CPSSWRD%20" + Uri.encode(oldPassword)
                + "%20" + Uri.encode(newPassword) + "%20"
                + pin + "&Operator=Airtel@Delhi";

        // WebHelper.doGet is given a relative servlet path; its return value is handed back
        // unchanged, and onPostExecute parses it as XML.
        String response = WebHelper.doGet(query);
        return response;

    }
}
