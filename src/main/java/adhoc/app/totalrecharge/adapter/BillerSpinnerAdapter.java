/*
 * Supplies the rows of a spinner over ReportInfo records, showing each record's getReportStatus
 * text in the single electricity_text label. getView draws the closed spinner's face and
 * getDropDownView draws each entry of the open list. Both run the same code, so the two always
 * show the same text for a given position. Each method recycles a row handed back by the spinner
 * through the holder stored in its tag.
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

public class BillerSpinnerAdapter extends ArrayAdapter<ReportInfo> {
    Context context;
    /**
     * The caller's list itself; getCount and both view methods read it by position, so it must not
     * shrink while the spinner shows it.
     */
    List<ReportInfo> items;

    /**
     * layoutId and textViewId are not read; the layout and text id passed to super are fixed.
     */
    public BillerSpinnerAdapter(FragmentActivity fragmentActivity, int layoutId,
                                int textViewId, List<ReportInfo> records) {
        super(fragmentActivity, R.layout.electricity_circle_spinner, R.id.electricity_text, records);
        this.context = fragmentActivity;
        this.items = records;

    }

    /**
     * Caches the one label so a recycled row skips findViewById.
     */
    public class BillerViewHolder {
        TextView label;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        ReportInfo reportRequestDetail = items.get(position);
        BillerViewHolder holder;
        // A null convertView means there is no row to reuse: inflate one and cache its label in a
        // tag. Otherwise the tag is cast back, which relies on every row here having been made by
        // this branch.
        if (convertView == null) {
            holder = new BillerViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.electricity_circle_spinner, parent, false);

            holder.label = (TextView) convertView.findViewById(R.id.electricity_text);
            convertView.setTag(holder);
        } else {
            holder = (BillerViewHolder) convertView.getTag();
        }
        // The null test comes first, so a missing status is skipped instead of throwing on
        // isEmpty.
        if ((reportRequestDetail.getReportStatus() != null) && !reportRequestDetail.getReportStatus().isEmpty()) {
            holder.label.setText(reportRequestDetail.getReportStatus());
        }
        return convertView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ReportInfo reportRequestDetail = items.get(position);
        BillerViewHolder holder;
        if (convertView == null) {
            holder = new BillerViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.electricity_circle_spinner, parent, false);

            holder.label = (TextView) convertView.findViewById(R.id.electricity_text);
            convertView.setTag(holder);
        } else {
            holder = (BillerViewHolder) convertView.getTag();
        }
        // Same text rule as the drop-down rows, so the closed spinner shows exactly the text of
        // the chosen entry.
        if ((reportRequestDetail.getReportStatus() != null) && !reportRequestDetail.getReportStatus().isEmpty()) {
            holder.label.setText(reportRequestDetail.getReportStatus());
        }
        return convertView;
    }
}
