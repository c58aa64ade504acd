/*
 * Feeds a list of Statement rows into an AdapterView, showing each row's date, transaction, type
 * and amount in the view_work_custom_row layout. getView reuses a recycled row view and its
 * ViewHolder tag when one is given, then fills the four text views through bindTextView.
 */
package com.belrofen.bankmill;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class StatementCustomAdapter extends BaseAdapter {
	Context context;
	List<Statement> statements;
	LayoutInflater inflater;

	public StatementCustomAdapter(Context context, List<Statement> listWorks) {
		this.context = context;
		this.statements = listWorks;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		// The list is kept by reference, so outside changes to it show once the adapter is
		// notified.
		return statements.size();
	}

	@Override
	public Statement getItem(int position) {
		return statements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes if rows are inserted or removed
		// before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_work_custom_row, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// All four views are looked up and set on every call, whether the row is new or recycled.
		holder.dateView = bindTextView(convertView, R.id.textViewDate,
				statements.get(position).getDate());
		holder.transactionView = bindTextView(convertView,
				R.id.textViewTransaction, statements.get(position)
						.getTransaction());
		holder.typeView = bindTextView(convertView, R.id.textViewType,
				statements.get(position).getType());
		holder.amountView = bindTextView(convertView, R.id.textViewAmount,
				statements.get(position).getAmount());

		return convertView;

	}

	private TextView bindTextView(View convertView, int id, String val) {
		TextView txtView = (TextView) convertView.findViewById(id);
		txtView.setText(val);
		return txtView;
	}

	class ViewHolder {
		TextView dateView;
		TextView transactionView;
		TextView typeView;
		TextView amountView;

		private ViewHolder() {
		}
	}

}
