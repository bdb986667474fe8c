/*
 * Fills a list with one freshly inflated row per CardInfo in beneficiaries, and wires each row's
 * two buttons back to a MoneyTransferFragment3. For an enabled entry, the transfer button opens a
 * dialog that shows the entry's fields and an amount box. Confirm passes the typed amount and the
 * entry's fields to fetchTransferSummary. A disabled entry goes to showUnverifiedDialog instead.
 * The remove button passes the entry's getColor and getTitle values to openBeneficiaryDetail.
 * getCount, getView and both click handlers index directly into the caller's list object, so its
 * current contents decide what each position means.
 */
package adhoc.app.totalrecharge.adapter;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.MoneyTransferFragment3;
import adhoc.app.totalrecharge.api.CardInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class BeneficiaryAdapter extends ArrayAdapter<CardInfo> {
    /**
     * The same list object handed to super; rows and click handlers look items up in it by
     * position.
     */
    ArrayList<CardInfo> beneficiaries;
    Activity hostActivity;
    Context context;
    /**
     * Overwritten with the position of each row as it is built, so it ends up holding the last row
     * drawn, not a row the user picked.
     */
    int selectedPosition;
    /**
     * Receives every action the rows produce: transfer summary, unverified entry and opening an
     * entry's details.
     */
    MoneyTransferFragment3 listener;
    /**
     * Filled from the dialog's amount box only when Confirm is pressed, so it keeps the text of
     * the last confirmed transfer.
     */
    String enteredAmount;

    /**
     * The layoutId argument is never read, and rows always use money_alert_layout. context keeps the
     * first argument as the Context for inflation and dialogs. hostActivity keeps the Activity
     * whose inflater builds the dialog body.
     */
    public BeneficiaryAdapter(FragmentActivity fragmentActivity, int layoutId,
                              ArrayList<CardInfo> details, Activity activity,MoneyTransferFragment3 listener) {
        super(activity, R.layout.money_alert_layout, details);
        context = fragmentActivity;
        hostActivity = activity;
        beneficiaries = details;
        this.listener = listener;
    }

    /**
     * Stored as each row's tag, but getView never reads a tag back, because it inflates a new row
     * on every call.
     */
    public class BeneficiaryViewHolder {
        TextView nameView;
        TextView accountView;
        TextView bankAccountView;
        TextView amountView;
        Button transferButton, removeButton;
    }

    @Override
    public int getCount() {
        return beneficiaries.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CardInfo userDetail = beneficiaries.get(position);
        selectedPosition = position;
        View view;
        BeneficiaryViewHolder holder = new BeneficiaryViewHolder();
        // convertView is ignored and a new row is inflated every time, so each row gets its own
        // views and its own listeners bound to this call's position.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        view = layoutInflater.inflate(R.layout.money_alert_layout, parent, false);
        holder.nameView = (TextView) view.findViewById(R.id.name);
        holder.accountView = (TextView) view.findViewById(R.id.acc);
        holder.bankAccountView = (TextView) view.findViewById(R.id.bacc);
        holder.amountView = (TextView) view.findViewById(R.id.amt);
        holder.transferButton = (Button) view.findViewById(R.id.addTransfer);
        holder.removeButton = (Button) view.findViewById(R.id.removeBenificiary);

        holder.transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is fetched again at click time, so if the list changed after the row
                // was drawn, the handler acts on whatever now sits at this position.
                final CardInfo userRequest = beneficiaries.get(position);
                // getEnabled picks the path: true builds the transfer dialog here, false hands off
                // to the listener's unverified dialog.
                if (userRequest.getEnabled()) {
                    String userName = userRequest.getCode();
                    final String userAccountNo = userRequest.getUrl();
                    final String userBankAccount = userRequest.getColor();
                    String userAmount = userRequest.getSummary();
                    final String enteredName = userRequest.getTitle();
                    // getCode supplies both the name shown in the dialog and the contact number
                    // passed to the listener.
                    final String enteredContactNumber = userRequest.getCode();
                    final String enteredEmailId = userRequest.getLabel();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    LayoutInflater inflater = hostActivity.getLayoutInflater();
                    // Inflated with no parent because the AlertDialog supplies the container once
                    // setView attaches it.
                    View alerView = inflater.inflate(R.layout.alert_money_transfer, null);
                    builder.setView(alerView);
                    TextView name = (TextView) alerView.findViewById(R.id.name);
                    TextView accNo = (TextView) alerView.findViewById(R.id.acc);
                    TextView bacc = (TextView) alerView.findViewById(R.id.bacc);
                    TextView amount = (TextView) alerView.findViewById(R.id.amt);
                    final EditText enterAmount = (EditText) alerView.findViewById(R.id.enetrAmount);
                    name.setText(userName);
                    accNo.setText(userAccountNo);
                    bacc.setText(userBankAccount);
                    amount.setText(userAmount);
                    // With setCancelable(false), back or an outside touch does not close the
                    // dialog; only Confirm or Cancel does. Cancel has no listener, so it only
                    // dismisses.
                    builder.setCancelable(false)
                            .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Any exception from reading the box or from the listener is
                                    // caught and printed, so the dialog still closes and the user
                                    // sees no error.
                                    try {
                                        enteredAmount = enterAmount.getText().toString();
                                        // Arguments go in this order: typed amount, getColor,
                                        // getTitle, getUrl, getLabel, getCode. Any change here
                                        // must match fetchTransferSummary's parameter order.
                                        listener.fetchTransferSummary(enteredAmount, userBankAccount,enteredName, userAccountNo, enteredEmailId,enteredContactNumber);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                    .setNegativeButton("Cancel",null)
                    .show();
                } else{
                    String userAccount = userRequest.getTitle();
                    // Only the entry's getTitle value reaches the listener when the entry is not
                    // enabled.
                    listener.showUnverifiedDialog(userAccount);
                }
            }
        });
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CardInfo userRequest = beneficiaries.get(position);
                String userName = userRequest.getCode();
                String userAccountNo = userRequest.getUrl();
                final String userBankAccount = userRequest.getColor();
                String userAmount = userRequest.getSummary();
                String userAccount = userRequest.getTitle();
                // This passes the bank account (getColor) and title to openBeneficiaryDetail. It
                // does not take the item out of beneficiaries.
                listener.openBeneficiaryDetail(userBankAccount, userAccount);
            }
        });
        view.setTag(holder);
        // Each of the four labels is set only for a non-null, non-empty value; otherwise the
        // layout's own text stays. Since the row is always new, no earlier item's text can appear.
        if (userDetail.getCode() != null && !userDetail.getCode().isEmpty()) {
            holder.nameView.setText(userDetail.getCode());
        }
        if (userDetail.getColor() != null && !userDetail.getColor().isEmpty()) {
            holder.bankAccountView.setText(userDetail.getColor());
        }
        if (userDetail.getUrl() != null && !userDetail.getUrl().isEmpty()) {
            holder.accountView.setText(userDetail.getUrl());
        }

        if (userDetail.getSummary() != null && !userDetail.getSummary().isEmpty()) {
            holder.amountView.setText(userDetail.getSummary());
        }
        return view;
    }
}
