/*
 * Shows plan rows from ProductDetail records, filling amount, validity and description labels. The
 * type string fixed at construction decides whether the small amount and talk-time labels appear.
 * Rows are recycled through a holder kept in the tag.
 */
package adhoc.app.totalrecharge.adapter;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ProductDetail;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class OfferListAdapter extends ArrayAdapter<ProductDetail> {
    Context context;
    List<ProductDetail> items;
    /**
     * Compared against "dth" on every getView call.
     */
    String type;

    /**
     * type must not be null, because getView calls equals on it. It is fixed for
     * the adapter's lifetime.
     */
    public OfferListAdapter(FragmentActivity fragmentActivity, List<ProductDetail> offerList, String type) {
        super(fragmentActivity, R.layout.offer_list_layout, offerList);
        this.context = fragmentActivity;
        this.items = offerList;
        this.type = type;
    }

    public class OfferViewHolder {
        TextView planAmount, validity, description, planAmountBig, talkTime;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ProductDetail offerRequestDetail = items.get(position);
        OfferViewHolder holder;
        // Inflate and cache the five labels only when no row is offered for reuse.
        if (convertView == null) {
            holder = new OfferViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.offer_list_layout, parent, false);

            holder.planAmount = (TextView) convertView.findViewById(R.id.planAmount);
            holder.validity = (TextView) convertView.findViewById(R.id.planValdity);
            holder.description = (TextView) convertView.findViewById(R.id.planDescription);
            holder.planAmountBig = (TextView) convertView.findViewById(R.id.planAmountBig);
            holder.talkTime = (TextView) convertView.findViewById(R.id.talkTime);

            convertView.setTag(holder);
        } else {
            holder = (OfferViewHolder) convertView.getTag();
        }

        // For "dth", planAmount and talkTime are hidden. Nothing here shows them again, and type
        // never changes, so every row this adapter builds or recycles has the same visibility.
        if (this.type.equals("dth")) {
            holder.planAmount.setVisibility(View.GONE);
            holder.talkTime.setVisibility(View.GONE);
        }

        // getAmount fills both planAmount and planAmountBig; when type is "dth", only the big one
        // is visible.
        holder.planAmount.setText(offerRequestDetail.getAmount());
        holder.validity.setText(offerRequestDetail.getValue());
        holder.description.setText(offerRequestDetail.getDescription());
        holder.planAmountBig.setText(offerRequestDetail.getAmount());

        return convertView;
    }
}
