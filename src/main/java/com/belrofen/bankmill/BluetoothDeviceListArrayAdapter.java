/*
 * Renders BluetoothDeviceListItem rows in a list as the platform two-line item, with the device
 * name in bold black above its address in black. Rows are recycled through convertView.
 */
package com.belrofen.bankmill;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class BluetoothDeviceListArrayAdapter extends ArrayAdapter<BluetoothDeviceListItem> {

    private LayoutInflater mInflater;

    public BluetoothDeviceListArrayAdapter(Context activity, List<BluetoothDeviceListItem> devices) {
        // Passes 0 as the resource ID because getView inflates its own layout.
        super(activity,0,devices);
        mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A new row is inflated only when none is offered for reuse. It is inflated with no
        // parent, so parent layout parameters are not applied.
        if (convertView == null) {
            vi = mInflater.inflate(android.R.layout.simple_list_item_2, null);
        }
        BluetoothDeviceListItem i = getItem(position);
        // For a null item, a recycled row keeps whatever text it showed before.
        if (i != null) {
            TextView deviceName = (TextView) vi.findViewById(android.R.id.text1);
            deviceName.setTypeface(Typeface.DEFAULT_BOLD);
            TextView deviceAddress = (TextView) vi.findViewById(android.R.id.text2);
            deviceName.setTypeface(Typeface.DEFAULT_BOLD);
            deviceName.setTextColor(Color.BLACK);
            deviceAddress.setTextColor(Color.BLACK);
            deviceName.setText(i.getDeviceName());
            deviceAddress.setText(i.getDeviceAddress());
        }
        return vi;
    }

}
