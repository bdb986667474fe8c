/*
 * Shows the money-transfer home screen. It reads the saved user credentials, refreshes the
 * balance, and makes three tappable areas open the PIN, charges and transfer-history screens. Each
 * of those swaps goes through the activity's fragment_container and is put on the back stack, so
 * popping it returns here. The hardware Back key is handled on the root view instead and leads to
 * a fresh dashboard. Balance loading is handed to BalanceLoader with the same credentials and can
 * be repeated from the refresh text.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MoneyTransferHomeFragment extends Fragment {

    RelativeLayout mtChargesLayout, paymentReportsLayout, customerSearchLayout;
    View rootView;
    /**
     * Credential strings read once in onCreateView. A missing preference key gives "", which is
     * still passed on to BalanceLoader.
     */
    String uid, ato, did;
    TextView refreshText;
    ApiClient transferApi;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fragment__money_transfer__home, container, false);
        customerSearchLayout = (RelativeLayout) rootView.findViewById(R.id.customer_search_relative);
        mtChargesLayout = (RelativeLayout) rootView.findViewById(R.id.mtChargesRelative);
        paymentReportsLayout = (RelativeLayout) rootView.findViewById(R.id.paymentReportsRelative);
        refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        // TransferHistoryFragment reads the same three keys from this same "UserId" preferences
        // file.
        SharedPreferences sharedPreferences = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        transferApi = new ApiClient(getContext());
        uid = sharedPreferences.getString("UID", "");
        ato = sharedPreferences.getString("ATO", "");
        did = sharedPreferences.getString("DID", "");
        // Runs only after uid, ato and did are read, because BalanceLoader is built from them.
        loadBalance();
        customerSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TpinFragment tpinFragment = new TpinFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // replace takes this fragment's view out of the container. The charges and history
                // handlers use add instead, which leaves this screen underneath the new one.
                fragmentTransaction.replace(R.id.fragment_container, tpinFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        mtChargesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoneyTransferChargesFragment chargesFragment = new MoneyTransferChargesFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.fragment_container, chargesFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        paymentReportsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Passes "number" = "0" to the history screen, which does not read it.
                bundle.putString("number","0");
                TransferHistoryFragment transferHistoryFragment = new TransferHistoryFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                transferHistoryFragment.setArguments(bundle);
                fragmentTransaction.add(R.id.fragment_container, transferHistoryFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        // The root view must be focusable and hold focus to receive key events; without these two
        // calls the Back listener below never fires.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            String tag = DashboardFragment.class.getSimpleName();
                            // Pops every back-stack entry down to and including one named after
                            // DashboardFragment, if such an entry exists; otherwise nothing is
                            // popped.
                            getFragmentManager().popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            MoneyTransferFragment3 fragmentA = new MoneyTransferFragment3();
                            DashboardFragment fragmentB = new DashboardFragment();
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.remove(fragmentA);
                            // The new dashboard is not added to the back stack, so this
                            // transaction cannot be undone by popping it.
                            fragmentTransaction.replace(R.id.fragment_container, fragmentB);
                            fragmentTransaction.commit();
                            // Returning true consumes the key-down so the activity does not also
                            // handle Back. The matching key-up and all other keys return false.
                            return true;
                    }
                }
                return false;
            }
        });
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBalance();
            }
        });
        return rootView;
    }

    /**
     * Builds a new BalanceLoader on each call, using the current root view and credentials. Any
     * exception is printed and swallowed, so a failed refresh leaves the screen usable.
     */
    public void loadBalance() {
        try {
            BalanceLoader balanceLoader = new BalanceLoader(getActivity(), rootView, uid, ato, did);
            balanceLoader.refresh();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
