/*
 * Fills a spinner with one row per ContactInfo, labelled with the contact's type. The closed view
 * and the drop-down build rows the same way. They inflate the row layout without a parent only
 * when no recycled view is passed, keep its payerList text view in a holder set as the view's tag,
 * then copy the type in when it is non-null and non-empty.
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

import java.util.ArrayList;

public class PaymentSpinnerAdapter extends ArrayAdapter<ContactInfo> {
	Context context;
	ArrayList<ContactInfo> items;

	/**
	 * The row methods inflate through the kept context and read the kept list.
	 */
	public PaymentSpinnerAdapter(android.support.v4.app.FragmentActivity context, int textViewResourceId,
			int spinnerItem, ArrayList<ContactInfo> items) {
		super(context, R.layout.payment_spinner_layout, R.id.textData, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// Size of the kept list; both row methods index it by position.
		return items.size();
	}

	/**
	 * Every position reports the same id, 0, so ids do not tell rows apart.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	public class PaymentSpinnerViewHolder {
		TextView text;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		ContactInfo item = items.get(position);
		PaymentSpinnerViewHolder holder = null;

		if (convertView == null) {
			holder = new PaymentSpinnerViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);

			convertView = inflater.inflate(R.layout.payment_spinner_layout,
					null);
			holder.text = (TextView) convertView.findViewById(R.id.payerList);
			convertView.setTag(holder);
		} else {
			holder = (PaymentSpinnerViewHolder) convertView.getTag();
		}

		if (item.getType() != null && !item.getType().isEmpty()) {
			holder.text.setText(item.getType());
		}

		return convertView;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactInfo item = items.get(position);
		PaymentSpinnerViewHolder holder = null;

		if (convertView == null) {
			holder = new PaymentSpinnerViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);

			convertView = inflater.inflate(R.layout.payment_spinner_layout,
					null);
			holder.text = (TextView) convertView.findViewById(R.id.payerList);
			convertView.setTag(holder);
		} else {
			holder = (PaymentSpinnerViewHolder) convertView.getTag();
		}

		if (item.getType() != null && !item.getType().isEmpty()) {
			holder.text.setText(item.getType());
		}

		return convertView;

	}
}
