/*
 * Binds a list of ItemObject entries to inflated beneficiary tiles in a RecyclerView, writing each
 * item's name into the tile's text view and reporting taps through AdapterCallback. The adapter
 * keeps the list it was given, so getItemCount and onBindViewHolder read that same list.
 */
package com.belrofen.bankmill.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrofen.bankmill.R;
import com.belrofen.bankmill.model.ItemObject;

import java.util.List;

/**
 * One tile per item, showing its name. A tap on a tile hands the
 * item's name and id to the callback.
 */
public class SampleRecyclerViewAdapter extends RecyclerView.Adapter<SampleRecyclerViewAdapter.ViewHolder> {

    private Context context;
    private List<ItemObject> items;
    private AdapterCallback callback;

    public SampleRecyclerViewAdapter(Context context, List<ItemObject> items, AdapterCallback callback) {
        this.context = context;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the tile take the parent's layout params,
        // and leaves attaching it to the RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.beneficiary_tile, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the anonymous click listener can capture it; each bind installs a fresh
        // listener, so a recycled holder reports the item bound last.
        final ItemObject item = items.get(position);
        holder.name.setText(item.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onMethodCallback(item.getName(), item.get_id());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder, so binding does not repeat findViewById.
         */
        TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.textViewName);
        }
    }

    public interface AdapterCallback {
        void onMethodCallback(String name, String id);
    }
}
