/*
 * Shows a list of UserSession as receipt rows of four text views. getView inflates the row layout
 * only when no recycled view is passed, caches the four views in a holder set as the view's tag,
 * and reads it back on reuse. Each call rewrites all four views from the item at that position,
 * turning the message field into a status word.
 */
package adhoc.app.totalrecharge.adapter;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.UserSession;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ReceiptAdapter extends ArrayAdapter<UserSession> {
	Context context;
	List<UserSession> items;

	public ReceiptAdapter(android.support.v4.app.FragmentActivity context, List<UserSession> items) {
		super(context, R.layout.receipt_layout, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// Size of the list kept by the constructor; getView reads the same list by position.
		return items.size();
	}

	public class ReceiptViewHolder {
		TextView receipt;
		TextView name;
		TextView date;
		TextView status;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final UserSession receiptItem = items.get(position);
		ReceiptViewHolder holder = null;

		if (convertView == null) {
			holder = new ReceiptViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.receipt_layout, parent, false);

			// Lookups happen only for a fresh view; a reused view supplies the same four views
			// through its tag.
			holder.name = (TextView) convertView
					.findViewById(R.id.user_receipt_name);
			holder.receipt = (TextView) convertView
					.findViewById(R.id.user_receipt);
			holder.date = (TextView) convertView
					.findViewById(R.id.user_receipt_date);
			holder.status = (TextView) convertView
					.findViewById(R.id.user_status_value);
			convertView.setTag(holder);
		} else {
			holder = (ReceiptViewHolder) convertView.getTag();
		}

		// A missing value clears its view, so a recycled row keeps none of its old text.
		if (receiptItem.getCustomerId() != null
				&& !receiptItem.getCustomerId().isEmpty()) {
			// The views show other fields than their names suggest: customer id in name, token in
			// date and status in receipt.
			holder.name.setText(receiptItem.getCustomerId());
		} else {
			holder.name.setText("");
		}
		if (receiptItem.getToken() != null && !receiptItem.getToken().isEmpty()) {
			holder.date.setText(receiptItem.getToken());
		} else {
			holder.date.setText("");
		}

		if (receiptItem.getStatus() != null
				&& !receiptItem.getStatus().isEmpty()) {
			holder.receipt.setText(receiptItem.getStatus());
		} else {
			holder.receipt.setText("");
		}

		// "1" marks a cancelled receipt, anything else a successful one
		if (receiptItem.getMessage() != null
				&& !receiptItem.getMessage().isEmpty()) {
			// The match is exact. "1" shows Cancelled, while "01" or " 1" shows Success. A null or
			// empty message clears the status.
			if (receiptItem.getMessage().equals("1"))
				holder.status.setText("Cancelled");
			else
				holder.status.setText("Success");
		} else {
			holder.status.setText("");
		}

		return convertView;
	}
}
