/*
 * Supplies spinner rows over CardInfo records, showing each record's getCode text in the
 * electricity_text label. getView and getDropDownView run identical logic, so the closed spinner
 * and its open list agree. Both reuse a recycled row through the holder in its tag. getItemId is
 * not overridden, so ArrayAdapter's default applies and the id is the position.
 */
package adhoc.app.totalrecharge.adapter;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.CardInfo;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class OfferSpinnerAdapter extends ArrayAdapter<CardInfo> {
    Context context;
    /**
     * The caller's list, read by position in getCount and both view methods.
     */
    List<CardInfo> items;

    /**
     * layoutId and textViewId are not read; the layout and text id passed to super are fixed.
     */
    public OfferSpinnerAdapter(FragmentActivity fragmentActivity, int layoutId,
                               int textViewId, List<CardInfo> records) {
        super(fragmentActivity, R.layout.electricity_circle_spinner, R.id.electricity_text, records);
        this.context = fragmentActivity;
        this.items = records;

    }
    public class OfferSpinnerViewHolder {
        TextView label;
    }

    @Override
    public int getCount() {

        return items.size();
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        CardInfo cardDetail = items.get(position);
        OfferSpinnerViewHolder holder;
        // A null convertView means no row to reuse: inflate one and cache the label; otherwise the
        // cached label is read back from the tag.
        if(convertView==null)
        {
            holder = new OfferSpinnerViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.electricity_circle_spinner, parent, false);
            holder.label = (TextView) convertView.findViewById(R.id.electricity_text);
            convertView.setTag(holder);
        }
        else
        {
            holder = (OfferSpinnerViewHolder) convertView.getTag();
        }
        // A null or empty code clears the label to "", so a recycled row never shows an earlier
        // entry's code.
        if(cardDetail.getCode() != null && !cardDetail.getCode().isEmpty())
        {
            holder.label.setText(cardDetail.getCode());
        }
        else
        {
            holder.label.setText("");
        }

        return convertView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CardInfo cardDetail = items.get(position);
        OfferSpinnerViewHolder holder;
        if(convertView==null)
        {
            holder = new OfferSpinnerViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.electricity_circle_spinner, parent, false);

            holder.label = (TextView) convertView.findViewById(R.id.electricity_text);
            convertView.setTag(holder);
        }
        else
        {
            holder = (OfferSpinnerViewHolder) convertView.getTag();
        }
        // Same code-or-empty rule as the drop-down, so the face matches the chosen entry.
        if(cardDetail.getCode() != null && !cardDetail.getCode().isEmpty())
        {
            holder.label.setText(cardDetail.getCode());
        }
        else
        {
            holder.label.setText("");
        }

        return convertView;
    }


}
