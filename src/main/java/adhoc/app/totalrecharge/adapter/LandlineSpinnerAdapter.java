/*
 * Fills a spinner with one row per ProductOffer, each labelled with the offer's type. The closed
 * spinner and its open drop-down build rows the same way. They inflate the row layout only when no
 * recycled view is offered, keep its text view in a holder stored as the view's tag, and then set
 * the text from the item at that position. All three overridden methods read the items list kept
 * by the constructor.
 */
package adhoc.app.totalrecharge.adapter;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ProductOffer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class LandlineSpinnerAdapter extends ArrayAdapter<ProductOffer> {
	Context context;
	List<ProductOffer> items;

	public LandlineSpinnerAdapter(android.support.v4.app.FragmentActivity context,int textViewResourceId, int spinnerItem, List<ProductOffer> items) {
		super(context, R.layout.fragment_landline_main_spinner, R.id.textData, items);
		this.context = context;
		this.items = items;
	}
	@Override
	public int getCount() {
		// Counts the kept list, so a valid position in both row methods runs from 0 to
		// items.size() - 1.
		return items.size();
	}

	public class LandlineSpinnerViewHolder {
		TextView text;
	}
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		ProductOffer item = items.get(position);
		LandlineSpinnerViewHolder holder = null;

		// A null convertView means no row can be reused; otherwise its tag already holds the
		// holder made in this branch.
		if (convertView == null) {
			holder = new LandlineSpinnerViewHolder();

			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.fragment_landline_main_spinner, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.textData);
			convertView.setTag(holder);
		} else {
			holder = (LandlineSpinnerViewHolder) convertView.getTag();
		}

		if (item.getType() != null && !item.getType().isEmpty()) {
			holder.text.setText(item.getType());
		}


		return convertView;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProductOffer item = items.get(position);
		LandlineSpinnerViewHolder holder = null;

		if (convertView == null) {
			holder = new LandlineSpinnerViewHolder();

			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.fragment_landline_main_spinner, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.textData);
			convertView.setTag(holder);
		} else {
			holder = (LandlineSpinnerViewHolder) convertView.getTag();
		}

		if (item.getType() != null && !item.getType().isEmpty()) {
			holder.text.setText(item.getType());
		}
		return convertView;

	}
}
