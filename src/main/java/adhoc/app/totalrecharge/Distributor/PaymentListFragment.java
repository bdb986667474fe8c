/*
 * Fixes the query to today's payments for all accounts, and reruns PaymentListFragment2's load
 * task whenever the page comes into view.
 */
package adhoc.app.totalrecharge.Distributor;

import android.os.Bundle;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * "History" page of DistributorTabsFragment: today's payments to all accounts. It is
 * PaymentListFragment2 with the arguments PaymentFilterFragment would pass: fromDate and toDate
 * both today (d-M-yyyy, no zero padding) and aid "0". Like ReceiptListFragment, it reloads each
 * time it is selected, so payments made on the Payment page show up.
 */
public class PaymentListFragment extends PaymentListFragment2 {

    public PaymentListFragment() {
        // The date is formatted once, when the fragment is built; without zero padding, day 5 of
        // month 3 appears as "5-3-" followed by the four-digit year.
        String today = new SimpleDateFormat("d-M-yyyy").format(new Date());
        Bundle args = new Bundle();
        args.putString("fromDate", today);
        args.putString("toDate", today);
        args.putString("aid", "0");
        setArguments(args);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // rootView is null until the view is built, and the hint may arrive before that, so an
        // early hint starts no load and touches no view.
        if (isVisibleToUser && rootView != null) {
            totalAmount = 0.00;
            emptyText.setVisibility(View.GONE);
            new PaymentListLoadTask().execute();
        }
    }
}
