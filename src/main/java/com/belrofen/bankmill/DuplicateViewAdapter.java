/*
 * Backs the list in DuplicateCustomDialog: each row is a CheckedTextView showing one string item.
 * The adapter keeps the selected items in its own list; tapping a row flips its check and reports
 * the whole list to the registered ItemCheckListener. Check state is restored from that list
 * whenever a row view is bound or recycled.
 */
package com.belrofen.bankmill;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

public class DuplicateViewAdapter extends BaseAdapter {
    List<String> items;
    Activity activity;
    /**
     * Selection is stored by string value, not by position, so two equal items share one checked
     * state.
     */
    List<String> selectedItems = new ArrayList<String>();
    ItemCheckListener listener;

    public DuplicateViewAdapter(Activity activity, List<String> items) {
        super();
        this.activity = activity;
        this.items = items;

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; nothing in this adapter relies on item ids.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        RowHolder rowHolder;
        final String item = (String) getItem(position);
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            view = inflater.inflate(R.layout.duplicate_view_adapter_row, parent, false);
            rowHolder = new RowHolder();
            rowHolder.checkedTextView = (CheckedTextView) view.findViewById(R.id.checkedTextView);

            view.setTag(rowHolder);
        } else {
            rowHolder = (RowHolder) view.getTag();
        }
        rowHolder.checkedTextView.setText(item);
        // Restoring the check from selectedItems is what keeps a recycled view from showing the
        // previous row's tick.
        rowHolder.checkedTextView.setChecked(selectedItems.contains(item));
        final RowHolder fholder = rowHolder;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With no listener set, taps neither toggle the row nor change the selection.
                if (listener != null) {
                    boolean isChecked = fholder.checkedTextView.isChecked();
                    if (isChecked) {
                        fholder.checkedTextView.setChecked(false);
                        // remove deletes only the first equal string; the size check just skips
                        // the call on an empty list.
                        if (selectedItems != null && selectedItems.size() > 0) {
                            selectedItems.remove(item);
                        }
                        listener.onCheckedTextView(selectedItems);
                    } else {
                        fholder.checkedTextView.setChecked(true);
                        selectedItems.add(item);
                        listener.onCheckedTextView(selectedItems);
                    }
                }
            }
        });
        return view;
    }

    public void setListener(ItemCheckListener listener) {
        this.listener = listener;
    }

    interface ItemCheckListener {
        void onCheckedTextView(List<String> selectedItems);
    }

    class RowHolder {
        CheckedTextView checkedTextView;
    }
}
