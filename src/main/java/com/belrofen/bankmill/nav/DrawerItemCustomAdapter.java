/*
 * Array adapter that turns each ObjectDrawerItem into a row inflated from the given layout,
 * showing the item's icon resource and name. getView builds a new row on each call without using
 * convertView. It casts the context to Activity to get its inflater, so the adapter must be built
 * with an Activity.
 */
package com.belrofen.bankmill.nav;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrofen.bankmill.R;

public class DrawerItemCustomAdapter extends ArrayAdapter<ObjectDrawerItem> {
	 
    Context context;  
    ObjectDrawerItem[] data = null;
    int layoutResource;
     
    public DrawerItemCustomAdapter(Context context, int layoutResource, ObjectDrawerItem[] data) {
        super(context, layoutResource, data);
        this.layoutResource = layoutResource;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
         
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(layoutResource, parent, false);
        ImageView icon = (ImageView) view.findViewById(R.id.imageViewIcon);
        TextView itemName = (TextView) view.findViewById(R.id.textViewName);
         
        // The position indexes the same array that was handed to the superclass, so the counts
        // agree.
        ObjectDrawerItem dItem = this.data[position];
        icon.setImageResource(dItem.icon);
        itemName.setText(dItem.name);

        return view;
    }
 
}
