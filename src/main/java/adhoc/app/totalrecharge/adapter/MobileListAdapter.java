/*
 * Shows a list of PaymentDetails, one row of six text views per item. getView inflates the row
 * layout only when no recycled view is passed, looks up the six views once into a holder kept as
 * the view's tag, and reads the holder back from the tag on reuse. Each field is then copied into
 * its view only when it is non-null and non-empty.
 */
package adhoc.app.totalrecharge.adapter;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.PaymentDetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class MobileListAdapter extends ArrayAdapter<PaymentDetails> { 
	Context context;
	List<PaymentDetails> items;

	public MobileListAdapter(android.support.v4.app.FragmentActivity context, List<PaymentDetails> items) {
		super(context, R.layout.mobile_list_view, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// Size of the list kept by the constructor; getView indexes the same list by position.
		return items.size();
	}

	public class MobileListViewHolder {
		TextView mobileNumber;
		TextView amount;
		TextView transaction;
		TextView provider;
		TextView date;
		TextView status;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final PaymentDetails mobileListItem = items.get(position);
		MobileListViewHolder holder = null;

		if (convertView == null) {
			// The holder is made only together with a fresh view, so every view this adapter
			// inflates carries one in its tag.
			holder = new MobileListViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.mobile_list_view, parent, false);

			holder.mobileNumber = (TextView) convertView
					.findViewById(R.id.user_mobileNumber);
			holder.amount = (TextView) convertView.findViewById(R.id.user_amount);
			holder.transaction = (TextView) convertView
					.findViewById(R.id.user_transaction);
			holder.provider = (TextView) convertView
					.findViewById(R.id.user_provider);
			holder.date = (TextView) convertView.findViewById(R.id.user_date);
			holder.status = (TextView) convertView.findViewById(R.id.user_status);
			convertView.setTag(holder);
		} else {
			holder = (MobileListViewHolder) convertView.getTag();
		}

		// The views are filled from fields other than their names suggest: currency goes to
		// mobileNumber, date to amount, mode to transaction, amount to provider, name to date and
		// receipt to status.
		if (mobileListItem.getCurrency() != null
				&& !mobileListItem.getCurrency().isEmpty()) {
			holder.mobileNumber
					.setText(mobileListItem.getCurrency());
		}
		
		if (mobileListItem.getDate() != null
				&& !mobileListItem.getDate().isEmpty()) {
			holder.amount.setText(mobileListItem.getDate());
		}
		
		if (mobileListItem.getMode() != null
				&& !mobileListItem.getMode().isEmpty()) {
			holder.transaction.setText(mobileListItem.getMode());
		}
		
		if (mobileListItem.getAmount() != null
				&& !mobileListItem.getAmount().isEmpty()) {
			holder.provider.setText(mobileListItem.getAmount());
		}
		
		if (mobileListItem.getName() != null
				&& !mobileListItem.getName().isEmpty()) {
			holder.date.setText(mobileListItem.getName());
		}

		if (mobileListItem.getReceipt() != null
				&& !mobileListItem.getReceipt().isEmpty()) {
			holder.status.setText(mobileListItem.getReceipt());
		}
		return convertView;
	}
}
