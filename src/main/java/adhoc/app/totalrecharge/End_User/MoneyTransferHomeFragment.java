/*
 * Shows the money transfer menu, where each of three tappable layouts opens its own screen:
 * customer search opens MobileNumberFragment2, charges opens ServiceChargeFragment, and payment
 * reports opens MobileNumberFragment. Each tap replaces fragment_container and adds a back stack
 * entry named with HomeFragment's simple name, so Back returns to this menu.
 */
package adhoc.app.totalrecharge.End_User;

import adhoc.app.totalrecharge.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class MoneyTransferHomeFragment  extends android.support.v4.app.Fragment{
    RelativeLayout customerSearchLayout,mtChargesLayout,paymentReportsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_end_user__money_transfer_home, container, false);

        customerSearchLayout = (RelativeLayout) rootView.findViewById(R.id.customer_search_relative);
        mtChargesLayout = (RelativeLayout) rootView.findViewById(R.id.mtChargesRelative);
        paymentReportsLayout = (RelativeLayout) rootView.findViewById(R.id.paymentReportsRelative);

        customerSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobileNumberFragment2 mobile = new MobileNumberFragment2();
                android.support.v4.app.FragmentTransaction transaction = MoneyTransferHomeFragment.this.getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container,mobile);
                // The shared HomeFragment name lets MobileNumberFragment2's Cancel remove this
                // entry with a single inclusive pop by that name.
                transaction.addToBackStack(HomeFragment.class.getSimpleName());
                transaction.commit();
            }
        });

        mtChargesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceChargeFragment serviceFragment = new ServiceChargeFragment();

                android.support.v4.app.FragmentTransaction transaction = MoneyTransferHomeFragment.this.getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container,serviceFragment);
                transaction.addToBackStack(HomeFragment.class.getSimpleName());
                transaction.commit();
            }
        });

        paymentReportsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Payment reports opens MobileNumberFragment, which is a different class from the
                // MobileNumberFragment2 used by customer search.
                MobileNumberFragment number = new MobileNumberFragment();
                android.support.v4.app.FragmentTransaction transaction = MoneyTransferHomeFragment.this.getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container,number);
                transaction.addToBackStack(HomeFragment.class.getSimpleName());
                transaction.commit();

            }
        });

        return rootView;
    }
}
