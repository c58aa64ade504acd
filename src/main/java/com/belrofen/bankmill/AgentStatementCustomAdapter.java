/*
 * Adapts a list of Statement objects to agent statement rows, one inflated row per entry. Each row
 * shows the date, customer account, a CR or DR label and the amount. A row is shaded light grey
 * when the statement's mode is offline. Rows are reused through convertView, with a ViewHolder
 * kept as the view's tag.
 */
package com.belrofen.bankmill;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class AgentStatementCustomAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	List<Statement> statements;

	public AgentStatementCustomAdapter(Context context,
			List<Statement> StatementList) {
		this.context = context;
		this.statements = StatementList;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return statements.size();
	}

	@Override
	public Statement getItem(int position) {
		return statements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just the list positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		View view = convertView;

		if (view == null) {
			view = inflater.inflate(R.layout.agent_view_custom_row, null);

			holder = new ViewHolder();

			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The holder's views are looked up again on every bind, so the tag only marks a reused
		// row.
		holder.dateView = bindText(view, R.id.textViewDate,
				statements.get(position).getDate());
		
		holder.accountNoView = bindText(view, R.id.textViewAccountNo, statements.get(position)
				.getCustomerAccountNo());
		
		// A type of D shows as CR and any other type shows as DR. A null type throws.
		holder.typeView = bindText(view, R.id.textViewType, (statements.get(position)
				.getType().equalsIgnoreCase("D") ? "CR" : "DR"));

		holder.amountView = bindText(view, R.id.textViewAmount, statements.get(position)
				.getAmount());
		
		// Mode must be non-null. The colour is set on every bind, because a reused row would
		// otherwise keep its last colour.
		if (statements.get(position).getMode()
				.equalsIgnoreCase("offline")) {
			view.setBackgroundColor(Color.LTGRAY);
		} else {
			view.setBackgroundColor(Color.WHITE);
		}

		return view;
	}

	/**
	 * Binds the specified TextView.
	 * 
	 * @param view
	 *            The view to search.
	 * @param id
	 *            The desired resource identifier.
	 * @param value
	 *            The text to set in the TextView.
	 */
	private TextView bindText(View view, int id, String value) {
		final TextView textView = (TextView) view.findViewById(id);
		textView.setText(value);
		return textView;
	}

	class ViewHolder {
		TextView dateView;
		TextView typeView;
		TextView amountView;
		TextView accountNoView;
	}
}
