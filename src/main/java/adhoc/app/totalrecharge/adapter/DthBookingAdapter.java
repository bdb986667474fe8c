/*
 * Shows booking-history rows, one per CircleInfo, with five labels filled from five of its fields.
 * getView reuses a recycled row through a holder kept in its tag. Every label is set on each call,
 * either to the field text or to "", so no text carries over from a recycled row.
 */
package adhoc.app.totalrecharge.adapter;

import adhoc.app.totalrecharge.R;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DthBookingAdapter extends ArrayAdapter<CircleInfo> {
    Context context;
    /**
     * The caller's list; getCount and getView read it directly.
     */
    ArrayList<CircleInfo> items;
    /**
     * layoutId is not read; the row layout is always dth_box_booking_history.
     */
    public DthBookingAdapter(FragmentActivity fragmentActivity, int layoutId, ArrayList<CircleInfo> transactions) {
        super(fragmentActivity, R.layout.dth_box_booking_history, transactions);
        this.context = fragmentActivity;
        this.items = transactions;

    }
    public class DthViewHolder {
        /**
         * Holds the five labels so a recycled row skips five findViewById lookups.
         */
        TextView productName, requiredQty, amount, customerName, number;
    }

    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        CircleInfo transaction = items.get(position);

        DthViewHolder holder;
        // Inflate and tag a new row only when none is offered for reuse; otherwise cast the stored
        // tag back.
        if (convertView == null) {
            holder = new DthViewHolder();
            // Inflates from the stored activity, the same Context given to super.
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.dth_box_booking_history, parent, false);
            holder.productName = (TextView)convertView.findViewById(R.id.product_name);
            holder.requiredQty = (TextView)convertView.findViewById(R.id.required_qty);
            holder.amount = (TextView)convertView.findViewById(R.id.amount);
            holder.customerName = (TextView)convertView.findViewById(R.id.customer_name);
            holder.number = (TextView)convertView.findViewById(R.id.number);
            convertView.setTag(holder);
        } else {
            holder = (DthViewHolder) convertView.getTag();
        }
        // Field-to-label mapping: value to product name, region to required quantity, category to
        // amount, tag to customer name, kind to number. A null or empty field clears its label.
        if (transaction.getValue() != null && !transaction.getValue().isEmpty()) {
            holder.productName.setText(transaction.getValue());
        } else {
            holder.productName.setText("");
        }
        if (transaction.getRegion() != null && !transaction.getRegion().isEmpty()) {
            holder.requiredQty.setText(transaction.getRegion());
        } else {
            holder.requiredQty.setText("");
        }
        if (transaction.getCategory() != null && !transaction.getCategory().isEmpty()) {
            holder.amount.setText(transaction.getCategory());
        } else {
            holder.amount.setText("");
        }
        if (transaction.getTag() != null && !transaction.getTag().isEmpty()) {
            holder.customerName.setText(transaction.getTag());
        } else {
            holder.customerName.setText("");
        }
        if (transaction.getKind() != null && !transaction.getKind().isEmpty()) {
            holder.number.setText(transaction.getKind());
        } else {
            holder.number.setText("");
        }
        return convertView;
    }
}
