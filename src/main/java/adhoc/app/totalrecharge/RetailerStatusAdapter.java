/*
 * Feeds a list of TariffInfo items into a ListView, one retailer_status row per item. getView
 * inflates a row only when no recycled view is offered. It caches the six TextViews in a
 * ViewHolder stored as the row's tag, so recycled rows skip findViewById. Each row is then filled
 * from the item at that position.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.api.TariffInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class RetailerStatusAdapter extends ArrayAdapter<TariffInfo> {
    Context context;
    List<TariffInfo> items;

    public RetailerStatusAdapter(android.support.v4.app.FragmentActivity context, List<TariffInfo> items) {
        super(context, R.layout.retailer_status, items);
        this.context = context;
        this.items = items;
    }
    @Override
    public int getCount() {
        // The count comes from the list passed to the constructor, the same list handed to
        // ArrayAdapter, so changes to it show up after a notify.
        return items.size();
    }

    public class ViewHolder{
        TextView mobileNumberView;
        TextView amountView;
        TextView transactionView;
        TextView providerView;
        TextView dateView;
        TextView statusView;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        TariffInfo tariff=items.get(position);

        if (convertView == null ){
            holder=new ViewHolder();
            LayoutInflater li=LayoutInflater.from(getContext());
            convertView=li.inflate(R.layout.retailer_status,parent,false);
            holder.mobileNumberView=(TextView)convertView.findViewById(R.id.user_status_mobileNumber);
            holder.amountView =(TextView)convertView.findViewById(R.id.user_status_amount);
            holder.transactionView =(TextView)convertView.findViewById(R.id.user_status_transaction);
            holder.providerView =(TextView)convertView.findViewById(R.id.user_status_provider);
            holder.dateView=(TextView)convertView.findViewById(R.id.user_status_date);
            holder.statusView =(TextView)convertView.findViewById(R.id.user_status);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();}

        // The views are filled as named in the code: validity goes into the mobile-number view,
        // data into amount, speed into transaction, description into provider, price into date,
        // and rental into status. getValidity() is called with toString(), so a null validity
        // throws here.
        holder.mobileNumberView.setText(tariff.getValidity().toString());
        holder.amountView.setText(tariff.getData());
        holder.transactionView.setText(tariff.getSpeed());
        holder.providerView.setText(tariff.getDescription());
        holder.dateView.setText(tariff.getPrice());
        holder.statusView.setText(tariff.getRental());

        return convertView;
    }
}
