/*
 * Shows a list of BillingInfo, one row of six text views per item. getView inflates the row layout
 * only when no recycled view is passed, finds the six views once into a holder stored as the
 * view's tag, and reads it back on reuse. Each billing field is copied into its view only when it
 * is non-null and non-empty.
 */
package adhoc.app.totalrecharge.adapter;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.BillingInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class PostpaidListAdapter extends ArrayAdapter<BillingInfo> {
	Context context;
	List<BillingInfo> items;

	public PostpaidListAdapter(android.support.v4.app.FragmentActivity context, List<BillingInfo> items) {
		super(context, R.layout.postpaid_list_item, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// Size of the list kept by the constructor; getView reads the same list by position.
		return items.size();
	}

	public class PostpaidViewHolder {
		TextView mobileNumber;
		TextView amount;
		TextView transaction;
		TextView provider;
		TextView date;
		TextView status;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final BillingInfo postpaidDetails = items.get(position);
		PostpaidViewHolder holder = null;

		// Inflating with the parent and attachToRoot false applies the row layout's sizes for the
		// list, while leaving the adding of the row to the list itself.
		if (convertView == null) {
			holder = new PostpaidViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.postpaid_list_item, parent, false);

			holder.mobileNumber = (TextView) convertView
					.findViewById(R.id.user_mobileNumber);
			holder.amount = (TextView) convertView
					.findViewById(R.id.user_amount);
			holder.transaction = (TextView) convertView
					.findViewById(R.id.user_transaction);
			holder.provider = (TextView) convertView
					.findViewById(R.id.user_provider);
			holder.status = (TextView) convertView
					.findViewById(R.id.user_status);
			holder.date = (TextView) convertView.findViewById(R.id.user_date);
			convertView.setTag(holder);
		} else {
			holder = (PostpaidViewHolder) convertView.getTag();
		}

		// Fields go to views named for other data: phone to mobileNumber, address to amount, state
		// to transaction, email to provider, title to date and country to status.
		if (postpaidDetails.getPhone() != null
				&& !postpaidDetails.getPhone().isEmpty()) {
			holder.mobileNumber.setText(postpaidDetails.getPhone());
		}

		if (postpaidDetails.getAddress() != null
				&& !postpaidDetails.getAddress().isEmpty()) {
			holder.amount.setText(postpaidDetails.getAddress());
		}

		if (postpaidDetails.getState() != null
				&& !postpaidDetails.getState().isEmpty()) {
			holder.transaction.setText(postpaidDetails.getState());
		}

		if (postpaidDetails.getEmail() != null
				&& !postpaidDetails.getEmail().isEmpty()) {
			holder.provider.setText(postpaidDetails.getEmail());
		}
		if (postpaidDetails.getTitle() != null
				&& !postpaidDetails.getTitle().isEmpty()) {
			holder.date.setText(postpaidDetails.getTitle());
		}
		if (postpaidDetails.getCountry() != null
				&& !postpaidDetails.getCountry().isEmpty()) {
			holder.status.setText(postpaidDetails.getCountry());
		}
		return convertView;
	}

}
