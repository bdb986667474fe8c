/*
 * Shows a list of ContactInfo as rows of four text views. getView inflates the row layout only
 * when no recycled view is passed, caches the four views in a holder kept as the view's tag, and
 * reads it back on reuse. Each call then writes all four views from the item at that position.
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

public class PurchaseReportAdapter extends ArrayAdapter<ContactInfo> {
	Context context;
	List<ContactInfo> items;

	public PurchaseReportAdapter(android.support.v4.app.FragmentActivity context, List<ContactInfo> items) {
		super(context, R.layout.purchase_report_list, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// Size of the list kept by the constructor; getView reads the same list by position.
		return items.size();
	}

	// ViewHolder class to hold reference of our View items
	public class PurchaseReportViewHolder {
		TextView date;
		TextView amount;
		TextView account;

		TextView remarks;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ContactInfo item = items.get(position);
		PurchaseReportViewHolder holder = null;

		// Holder and view are created together, so every row this adapter inflates carries its
		// holder as the tag.
		if (convertView == null) {
			holder = new PurchaseReportViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.purchase_report_list, parent, false);

			// Views show other data than their names: date holds country, amount holds owner name,
			// account holds district and remarks holds city.
			holder.date = (TextView) convertView
					.findViewById(R.id.user_payment_date);
			holder.amount = (TextView) convertView
					.findViewById(R.id.user_payment_amount);
			holder.account = (TextView) convertView
					.findViewById(R.id.user_payment_account);

			holder.remarks = (TextView) convertView
					.findViewById(R.id.user_payment_remarks);
			convertView.setTag(holder);
		} else {
			holder = (PurchaseReportViewHolder) convertView.getTag();
		}

		// An empty value clears its view, so a recycled row keeps none of its previous text.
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

		if (item.getCity() != null && !item.getCity().isEmpty()) {
			holder.remarks.setText(item.getCity());
		} else {
			holder.remarks.setText("");
		}

		return convertView;

	}
}
