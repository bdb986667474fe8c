/*
 * Shows notification rows from AddressInfo records: the message label takes getCity, the date
 * label takes getState, and getPincode picks the status icon. Rows are recycled through a holder
 * stored in the tag. Text is written only when non-empty, and the icon only for one of four codes.
 */
package adhoc.app.totalrecharge.adapter;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.AddressInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class NotificationListAdapter extends ArrayAdapter<AddressInfo> {
    Context context;
    List<AddressInfo> items;

    /**
     * Unlike the other adapters here, it takes any Context, not a FragmentActivity.
     */
    public NotificationListAdapter(Context context, List<AddressInfo> notificationDetails) {
        super(context, R.layout.notification_list_layout, notificationDetails);

        this.context = context;
        this.items = notificationDetails;
    }

    public class NotificationViewHolder{
        TextView message;
        TextView date;
        ImageView image;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AddressInfo notificationRequestDetail = items.get(position);
        NotificationViewHolder holder;
        // Inflate and cache the three views only when no row is offered for reuse.
        if(convertView==null){
            holder = new NotificationViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.notification_list_layout, parent, false);

            holder.message = (TextView) convertView.findViewById(R.id.notificationMessage);
            holder.date = (TextView) convertView.findViewById(R.id.notificationDate);
            holder.image = (ImageView) convertView.findViewById(R.id.notificationImage);

            convertView.setTag(holder);
        } else {
            holder = (NotificationViewHolder) convertView.getTag();
        }

        // City and state fill the two labels only when non-null and non-empty.
        if((notificationRequestDetail.getCity() != null) && !notificationRequestDetail.getCity().isEmpty()) {
            holder.message.setText(notificationRequestDetail.getCity());
        }

        if((notificationRequestDetail.getState() != null) && !notificationRequestDetail.getState().isEmpty()) {
            holder.date.setText(notificationRequestDetail.getState());
        }

        // getPincode chooses the icon: "1" warning, "2" alert, "3" success, "4" failure. The
        // values exclude each other, so at most one of the four blocks runs, and any other code
        // sets no image.
        if(notificationRequestDetail.getPincode().equals("1")) {
            holder.image.setImageResource(R.drawable.warning);
        }

        if(notificationRequestDetail.getPincode().equals("2")) {
            holder.image.setImageResource(R.drawable.alert);
        }

        if(notificationRequestDetail.getPincode().equals("3")) {
            holder.image.setImageResource(R.drawable.success);
        }

        if(notificationRequestDetail.getPincode().equals("4")) {
            holder.image.setImageResource(R.drawable.failure);
        }

        return convertView;
    }
}
