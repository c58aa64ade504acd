/*
 * Asks the user to confirm one transaction by typing back a random three-digit code shown in the
 * dialog. The transaction, its list position and a callback are passed through the constructor. A
 * correct code calls OnTransConfirmed; Cancel calls OnTransCancellation; both then close the
 * dialog. A wrong code clears the input and keeps the dialog open.
 */
package com.belrofen.bankmill;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrofen.bankmill.model.AgentTransactionModel;

public class CustomDialog extends DialogFragment {
    EditText codeInput;
    TextView randomNumberText;
    long randomCode;
    int position;
    AgentTransactionModel transaction;
    private OnTransactionConfirm confirmListener;

    public CustomDialog() {
    }

    public CustomDialog(AgentTransactionModel transaction, int position, OnTransactionConfirm confirmListener) {
        this.transaction = transaction;
        this.position = position;
        this.confirmListener = confirmListener;
        // Math.random()*900 lies in [0, 900), floor gives 0 to 899, and adding 100 gives a code
        // from 100 to 999, so it always has three digits.
        this.randomCode = (long) (Math.floor(Math.random() * 900)) + 100;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.custom_dialog, null);


        codeInput = ((EditText) v.findViewById(R.id.editNum));
        randomNumberText = ((TextView) v
                .findViewById(R.id.txtRandomNumber));
        randomNumberText.setText(String.valueOf(randomCode));
        // Rebuilt through the empty constructor (after a restart), there is no transaction to confirm
        if (confirmListener == null) {
            dismiss();
        }


        // The no-op listeners are still needed: AlertDialog creates a button only when a
        // listener-bearing setter is called, and getButton below would otherwise return null.
        builder.setView(v).setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setView(v).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setTitle("Confirm Transaction");

        final AlertDialog dialog = builder.create();
        // The dialog is shown here because its buttons exist only after show(); getButton is
        // called right after this.
        dialog.show();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // The button handlers are replaced after show() so a wrong code keeps the dialog open
        positiveButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The typed text must match exactly, so leading zeros or spaces fail; for example,
                // " 457" does not match 457.
                if (codeInput.getText().toString().equals(String.valueOf(randomCode))) {
                    confirmListener.OnTransConfirmed(transaction, position);
                    dialog.dismiss();



                } else {
                    Toast.makeText(getActivity(), "Please enter correct number", Toast.LENGTH_LONG)
                            .show();
                    codeInput.setText("");
                }

            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                new Button.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Cancellation is reported back with the same transaction and position, so
                        // the caller can undo any pending state for that row.
                        confirmListener.OnTransCancellation(transaction, position);
                        dialog.dismiss();

                    }
                });

        return dialog;
    }

    /**
     * Implemented by the caller. The position lets it tell which list entry the confirmed or
     * cancelled transaction came from.
     */
    public interface OnTransactionConfirm {
        void OnTransConfirmed(AgentTransactionModel transaction, int position);

        void OnTransCancellation(AgentTransactionModel transaction, int position);
    }

}
