/*
 * Shows one row of five labels per ReportInfo record, reusing recycled rows through a holder kept
 * in the tag. Each label's text comes from a record getter, chosen by pairing and not by the
 * label's name. A label is written only when its getter returns non-empty text.
 */
package adhoc.app.totalrecharge.adapter;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ReportInfo;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ElectricityListAdapter extends ArrayAdapter<ReportInfo> {
    Context context;
    /**
     * The caller's list; getCount and getView index into it.
     */
    List<ReportInfo> items;

    /**
     * No layout argument; the row layout is fixed to electricity_list.
     */
    public ElectricityListAdapter(FragmentActivity fragmentActivity, List<ReportInfo> transactions) {
        super(fragmentActivity, R.layout.electricity_list, transactions);
        this.context = fragmentActivity;
        this.items = transactions;

    }

    public class ElectricityViewHolder {
        TextView mobileNumber;
        TextView name;
        TextView amount;
        TextView date;
        TextView status;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ReportInfo transaction = items.get(position);

        ElectricityViewHolder holder;
        // A new row is inflated and its five labels cached only when no row is offered for reuse.
        if (convertView == null) {
            holder = new ElectricityViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.electricity_list, parent, false);

            holder.mobileNumber = (TextView) convertView.findViewById(R.id.user_mobileNumber);
            holder.amount = (TextView) convertView.findViewById(R.id.user_amount);
            holder.name = (TextView) convertView.findViewById(R.id.user_name);
            holder.date = (TextView) convertView.findViewById(R.id.user_date);
            holder.status = (TextView) convertView.findViewById(R.id.user_status);
            convertView.setTag(holder);
        } else {
            holder = (ElectricityViewHolder) convertView.getTag();
        }

        // Getter-to-label mapping: getAmountPaid to mobileNumber, getTxnId to amount, getBankName
        // to name, getReceiptNo to date, getRefundId to status.
        if (!transaction.getAmountPaid().isEmpty() && (transaction.getAmountPaid() != null)) {
            holder.mobileNumber.setText(transaction.getAmountPaid());
        }
        if (!transaction.getTxnId().isEmpty() && (transaction.getTxnId() != null)) {
            holder.amount.setText(transaction.getTxnId());
        }
        if (!transaction.getBankName().isEmpty() && (transaction.getBankName() != null)) {
            holder.name.setText(transaction.getBankName());
        }
        if (!transaction.getReceiptNo().isEmpty() && (transaction.getReceiptNo() != null)) {
            holder.date.setText(transaction.getReceiptNo());
        }
        if (!transaction.getRefundId().isEmpty() && (transaction.getRefundId() != null)) {
            holder.status.setText(transaction.getRefundId());
        }
        return convertView;
    }

}
