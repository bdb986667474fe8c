/*
 * Supplies spinner rows over CircleInfo records, showing each record's title field. getView and
 * getDropDownView run identical logic, reusing recycled rows through a holder in the tag.
 * getItemId reports 0 for every entry, so callers identify the chosen state by its position.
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

public class StateSpinnerAdapter extends ArrayAdapter<CircleInfo> {
    Context context;
    /**
     * The caller's list; getCount and both view methods index into it.
     */
    List<CircleInfo> items;
    /**
     * layoutId and textViewId are not read; the layout and text id passed to super are fixed.
     */
    public StateSpinnerAdapter(FragmentActivity fragmentActivity, int layoutId,
                               int textViewId, List<CircleInfo> records) {
        super(fragmentActivity, R.layout.electricity_circle_spinner, R.id.electricity_text, records);
        this.context = fragmentActivity;
        this.items = records;

    }
    public class StateViewHolder {
        TextView label;
    }

    @Override
    public int getCount() {

        return items.size();
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        CircleInfo state = items.get(position);

        StateViewHolder holder;
        // Inflate and tag a new row only when none is offered for reuse.
        if (convertView == null) {
            holder = new StateViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.electricity_circle_spinner, parent, false);

            holder.label = (TextView) convertView.findViewById(R.id.electricity_text);
            convertView.setTag(holder);
        } else {
            holder = (StateViewHolder) convertView.getTag();
        }
        // getTitle supplies the text; null or empty clears the label to "" so no earlier state's
        // title lingers in a recycled row.
        if (state.getTitle() != null && !state.getTitle().isEmpty()) {
            holder.label.setText(state.getTitle());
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

        CircleInfo state = items.get(position);
        StateViewHolder holder;
        if (convertView == null) {
            holder = new StateViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.electricity_circle_spinner, parent, false);

            holder.label = (TextView) convertView.findViewById(R.id.electricity_text);
            convertView.setTag(holder);
        } else {
            holder = (StateViewHolder) convertView.getTag();
        }
        // Same title-or-empty rule as the drop-down rows, keeping the closed face and the list in
        // step.
        if (state.getTitle() != null && !state.getTitle().isEmpty()) {
            holder.label.setText(state.getTitle());
        } else {
            holder.label.setText("");
        }

        return convertView;
    }

}
