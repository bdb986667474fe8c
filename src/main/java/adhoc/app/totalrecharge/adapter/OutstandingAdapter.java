/*
 * Shows a list of PlanDetails, one row of six text views per item. getView inflates the row layout
 * only when no recycled view is passed, finds the six views once into a holder stored as the
 * view's tag, and reads that holder back on reuse. Each plan field is copied into its view only
 * when it is non-null and non-empty.
 */
package adhoc.app.totalrecharge.adapter;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.PlanDetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class OutstandingAdapter extends ArrayAdapter<PlanDetails> {
	Context context;
	List<PlanDetails> items;

	public OutstandingAdapter(android.support.v4.app.FragmentActivity context, List<PlanDetails> items) {
		super(context, R.layout.outstanding_list_layout, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// Size of the list kept by the constructor, which is the same list getView reads by
		// position.
		return items.size();
	}

	public class OutstandingViewHolder {
		TextView amount;
		TextView received;
		TextView name;
		TextView accountNo;
		TextView balance;
		TextView date;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final PlanDetails planDetails = items.get(position);
		OutstandingViewHolder holder = null;

		if (convertView == null) {
			holder = new OutstandingViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.outstanding_list_layout, parent, false);

			holder.name = (TextView) convertView.findViewById(R.id.user_name);
			holder.accountNo = (TextView) convertView
					.findViewById(R.id.user_accountNo);
			holder.amount = (TextView) convertView
					.findViewById(R.id.user_amount);
			holder.received = (TextView) convertView
					.findViewById(R.id.user_received);
			holder.balance = (TextView) convertView
					.findViewById(R.id.user_balance);
			holder.date = (TextView) convertView.findViewById(R.id.user_date);
			convertView.setTag(holder);
		} else {
			// A recycled view that this adapter inflated comes back with an OutstandingViewHolder
			// as its tag, so no lookups are repeated.
			holder = (OutstandingViewHolder) convertView.getTag();
		}

		// Plan fields land in views named for other data: title in name, circle in accountNo,
		// price in amount, validity in received, description in balance and operator in date.
		if (planDetails.getTitle() != null
				&& !planDetails.getTitle().isEmpty()) {
			holder.name.setText(planDetails.getTitle());
		}

		if (planDetails.getCircle() != null
				&& !planDetails.getCircle().isEmpty()) {
			holder.accountNo.setText(planDetails.getCircle());
		}

		if (planDetails.getPrice() != null
				&& !planDetails.getPrice().isEmpty()) {
			holder.amount.setText(planDetails.getPrice());
		}

		if (planDetails.getValidity() != null
				&& !planDetails.getValidity().isEmpty()) {
			holder.received.setText(planDetails.getValidity());
		}
		if (planDetails.getDescription() != null
				&& !planDetails.getDescription().isEmpty()) {
			holder.balance.setText(planDetails.getDescription());
		}
		if (planDetails.getOperator() != null
				&& !planDetails.getOperator().isEmpty()) {
			holder.date.setText(planDetails.getOperator());
		}
		return convertView;
	}

}
