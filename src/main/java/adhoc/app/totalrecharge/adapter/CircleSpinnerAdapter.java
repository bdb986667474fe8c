/*
 * Supplies spinner rows over CircleInfo records, with each record's code as the only visible text.
 * getView and getDropDownView share identical logic, so the closed face and the open list match.
 * Both reuse the recycled row through the holder in its tag. getItemId reports the same id for
 * every entry.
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

import java.util.List;

public class CircleSpinnerAdapter extends ArrayAdapter<CircleInfo> {
    Context context;
    /**
     * The caller's list object, read by position in getCount and both view methods.
     */
    List<CircleInfo> items;
    /**
     * layoutId and textViewId are not read; the layout and text id passed to super are fixed.
     */
    public CircleSpinnerAdapter(FragmentActivity fragmentActivity, int layoutId,
                                int textViewId, List<CircleInfo> records) {
        super(fragmentActivity, R.layout.electricity_circle_spinner, R.id.electricity_text, records);
        this.context = fragmentActivity;
        this.items = records;

    }
    public class CircleViewHolder {
        TextView label;
    }
    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        CircleInfo circle = items.get(position);
        CircleViewHolder holder;
        // A fresh row is inflated and its label cached in the tag; a recycled row gives its cached
        // label back.
        if (convertView == null) {
            holder = new CircleViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.electricity_circle_spinner, parent, false);

            holder.label = (TextView) convertView.findViewById(R.id.electricity_text);
            convertView.setTag(holder);
        } else {
            holder = (CircleViewHolder) convertView.getTag();
        }
        // A null or empty code clears the label to "", so a recycled row never keeps an earlier
        // entry's code.
        if (circle.getCode() != null && !circle.getCode().isEmpty()) {
            holder.label.setText(circle.getCode());
        } else {
            holder.label.setText("");
        }
        return convertView;
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        CircleInfo circle = items.get(position);

        CircleViewHolder holder;
        if (convertView == null) {
            holder = new CircleViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.electricity_circle_spinner, parent, false);

            holder.label = (TextView) convertView.findViewById(R.id.electricity_text);
            convertView.setTag(holder);
        } else {
            holder = (CircleViewHolder) convertView.getTag();
        }
        // Same rule as the drop-down: the code text or an empty label.
        if (circle.getCode() != null && !circle.getCode().isEmpty()) {
            holder.label.setText(circle.getCode());
        } else {
            holder.label.setText("");
        }
        return convertView;
    }
}
