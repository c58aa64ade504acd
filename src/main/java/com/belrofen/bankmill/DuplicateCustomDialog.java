/*
 * Shows a checkable list of strings and reports the checked subset to a caller-supplied callback
 * when the user presses Confirm or Cancel. DuplicateViewAdapter owns the selection list and pushes
 * it here through onCheckedTextView after each tap. The dialog keeps the latest list and passes it
 * on when a button is pressed. The buttons are rewired after show() in the same way as in
 * CustomDialog.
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
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class DuplicateCustomDialog extends DialogFragment implements DuplicateViewAdapter.ItemCheckListener {
    List items;
    long randomCode;
    private ListView listView;
    public OnTransactionConfirm OnTransactionConfirmListener;
    List<String> selectedItems;

    /**
     * Receives the adapter's own list object each time, so selectedItems always reflects the
     * adapter's current selection.
     */
    @Override
    public void onCheckedTextView(List<String> selectedItems) {
        this.selectedItems = selectedItems;
    }

    public DuplicateCustomDialog() {
    }

    public DuplicateCustomDialog(List transactions, OnTransactionConfirm confirmListener) {
        this.items = transactions;
        this.OnTransactionConfirmListener = confirmListener;
        this.randomCode = (long) (Math.floor(Math.random() * 900)) + 100;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.duplicate_custom_dialog, null);

        listView = (ListView) v.findViewById(R.id.listViewStatement);
        // Rebuilt through the empty constructor there is no list, so an empty one is set to let
        // the adapter work while the dialog dismisses.
        if (items == null) {
            items = new ArrayList();
            dismiss();
        }
        DuplicateViewAdapter adapter = new DuplicateViewAdapter(getActivity(), items);
        adapter.setListener(this);
        listView.setAdapter(adapter);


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
        dialog.show();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        positiveButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // If no row was ever tapped, selectedItems is still null and null is passed to the
                // listener.
                OnTransactionConfirmListener.OnTransConfirmed(selectedItems);
                dialog.dismiss();
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Cancellation also hands over the current selection, so the caller can see what
                // was checked before the user backed out.
                OnTransactionConfirmListener.OnTransCancellation(selectedItems);
                dialog.dismiss();

            }
        });

        return dialog;
    }

    public interface OnTransactionConfirm {
        void OnTransConfirmed(List selectedItems);

        void OnTransCancellation(List selectedItems);
    }

}
