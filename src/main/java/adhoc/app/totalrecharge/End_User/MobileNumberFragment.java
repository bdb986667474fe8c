/*
 * Shows a screen for entering a mobile number, and keeps a balance area inside its own view up to
 * date. On creation it reads the user, ATO and device codes from the "UserId" preferences and runs
 * loadHistory, which passes them, with the root view, to a BalanceLoader. The button acts only
 * when the network is up and the number is not empty. It then adds a MoneyTransferFragment2 with
 * no arguments and pops back to the MoneyTransferHomeFragment entry. Last, it replaces the
 * container with a MoneyTransferHistoryFragment that carries the number under "number". Swiping
 * down or tapping the refresh text clears the input and runs loadHistory again.
 */
package adhoc.app.totalrecharge.End_User;

import adhoc.app.totalrecharge.MoneyTransferFragment2;
import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class MobileNumberFragment extends android.support.v4.app.Fragment {
    EditText mobileNumberInput;
    Button historyButton;

    String userId, atoCode,deviceId;
    SwipeRefreshLayout swipeRefresh;

    View rootView;

    ApiClient networkHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_end_user__mobile_number__money_transfer, container, false);

        mobileNumberInput = (EditText) rootView.findViewById(R.id.mobile_number);
        historyButton = (Button) rootView.findViewById(R.id.getHistory);
        networkHelper = new ApiClient(getActivity());
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);

        // Missing keys read as empty strings, so when nothing has been saved, loadHistory still
        // runs, with empty codes.
        SharedPreferences pref = getActivity().getApplication().getSharedPreferences("UserId",Context.MODE_PRIVATE);
        networkHelper = new ApiClient(getContext());
        userId = pref.getString("UID","");
        atoCode = pref.getString("ATO","");
        deviceId = pref.getString("DID","");


        // Runs after the codes are read, because BalanceLoader receives them when it is
        // constructed.
        loadHistory();

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobileNumber = mobileNumberInput.getText().toString();
                if(networkHelper.isNetworkAvailable())
                {
                    // With the network up, an empty number does nothing and shows no message.
                    if(!mobileNumber.isEmpty())
                    {
                        MoneyTransferFragment2 transferFragment2 = new MoneyTransferFragment2();
                        Bundle b = new Bundle();
                        b.putString("number",mobileNumber);
                        getFragmentManager().beginTransaction()
                                .add(R.id.fragment_container, transferFragment2)
                                .commit();
                        // POP_BACK_STACK_INCLUSIVE removes the named entry as well as every entry
                        // above it. This pop and both commits are queued, and the fragment manager
                        // runs them later, in the order they were issued.
                        getFragmentManager().popBackStack(MoneyTransferHomeFragment.class.getSimpleName(),FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        MoneyTransferHistoryFragment frg = new MoneyTransferHistoryFragment();
                        android.support.v4.app.FragmentTransaction trans = getFragmentManager().beginTransaction();
                        // The number bundle goes only to the history fragment. The replace that
                        // follows removes every fragment in the container, including the one added
                        // just above.
                        frg.setArguments(b);
                        trans.replace(R.id.fragment_container,frg);
                        trans.commit();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(),"Please check Internet Connection",Toast.LENGTH_SHORT).show();
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mobileNumberInput.setText("");
                loadHistory();
                // Turned off as soon as loadHistory returns; it is not tied to the loader
                // finishing its work.
                swipeRefresh.setRefreshing(false);
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does not trigger the swipe listener, so this shows the spinner by hand and
                // then repeats the swipe steps.
                swipeRefresh.setRefreshing(true);
                mobileNumberInput.setText("");
                loadHistory();
                swipeRefresh.setRefreshing(false);
            }
        });
        return rootView;
    }

    /**
     * Builds a fresh BalanceLoader on each call from the current codes and root view. Any
     * exception it throws is printed and swallowed.
     */
    public void loadHistory() {
        try {
            new BalanceLoader(getActivity(),rootView,userId,atoCode, deviceId).refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
