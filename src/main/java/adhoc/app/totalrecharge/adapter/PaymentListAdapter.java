/*
 * Shows a list of ContactInfo, one row of five text views per item. getView inflates the row
 * layout only when no recycled view is passed, caches the five views in a holder kept as the
 * view's tag, and reads it back on reuse. Every view is then set on each call, with an empty
 * string where the field is null or empty.
 */
package adhoc.app.totalrecharge.adapter;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ContactInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class PaymentListAdapter extends ArrayAdapter<ContactInfo> {
	Context context;
	List<ContactInfo> items;

	public PaymentListAdapter(android.support.v4.app.FragmentActivity context, List<ContactInfo> items) {
		super(context, R.layout.payment_list, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// Size of the list kept by the constructor; getView reads the same list by position.
		return items.size();
	}

	// ViewHolder class to hold reference of our View items
	public class PaymentListViewHolder {
		TextView date;
		TextView amount;
		TextView account;
		TextView accountName;
		TextView remarks;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ContactInfo item = items.get(position);
		PaymentListViewHolder holder = null;

		if (convertView == null) {
			holder = new PaymentListViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.payment_list, parent, false);

			holder.date = (TextView) convertView
					.findViewById(R.id.user_payment_date);
			holder.amount = (TextView) convertView
					.findViewById(R.id.user_payment_amount);
			holder.account = (TextView) convertView
					.findViewById(R.id.user_payment_account);
			holder.accountName = (TextView) convertView
					.findViewById(R.id.user_payment_account_name);
			holder.remarks = (TextView) convertView
					.findViewById(R.id.user_payment_remarks);
			convertView.setTag(holder);
		} else {
			holder = (PaymentListViewHolder) convertView.getTag();
		}

		// Fields go to views named for other data: country to date, owner name to amount, district
		// to account and city to remarks.
		if (item.getCountry() != null && !item.getCountry().isEmpty()) {
			holder.date.setText(item.getCountry());
		} else {
			holder.date.setText("");
		}
		if (item.getOwnerName() != null && !item.getOwnerName().isEmpty()) {
			holder.amount.setText(item.getOwnerName());
		} else {
			holder.amount.setText("");
		}
		if (item.getDistrict() != null && !item.getDistrict().isEmpty()) {
			holder.account.setText(item.getDistrict());
		} else {
			holder.account.setText("");
		}
		// The region is written first and may be overwritten below. Example: region "North" with
		// landmark "Gate 2" shows "Gate 2". With an empty landmark it shows "North", and with both
		// empty it shows "".
		if (item.getRegion() != null && !item.getRegion().isEmpty()) {
			holder.accountName.setText(item.getRegion());
		} else {
			holder.accountName.setText("");
		}
		// A non-empty landmark replaces the region in the account name field
		if (item.getLandmark() != null && !item.getLandmark().isEmpty())
			holder.accountName.setText(item.getLandmark());
		if (item.getCity() != null && !item.getCity().isEmpty()) {
			holder.remarks.setText(item.getCity());
		} else {
			holder.remarks.setText("");
		}

		return convertView;

	}
}
