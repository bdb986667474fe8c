/*
 * Hosts two tabs, Recharge and History, backed by ReceiptFragment and ReceiptListFragment, under a
 * balance header. onCreateView builds a TabsPagerAdapter on the child fragment manager and sets it
 * on the ViewPager. It then links the TabLayout to the pager, reads UID, ATO and DID from the
 * UserId preferences, and passes them with rootView to BalanceLoader. Tab selection is forwarded
 * to the pager by index.
 */
package adhoc.app.totalrecharge.Distributor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.RechargeMobileFragment;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

public class ReceiptTabsFragment extends android.support.v4.app.Fragment {

    TabLayout tabLayout;
    ViewPager viewPager;
    TabsPagerAdapter pagerAdapter;
    TextView mainBal;
    TextView specialBal;


    ApiClient apiHelper;
    String userId;
    String ato;
    String deviceId;
    View rootView;


    public ReceiptTabsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_fragment__receipt__tabview, container, false);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // The child manager keeps the page fragments nested in this fragment, so they follow its
        // lifecycle.
        android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
        // Creating TabsPagerAdapter adapter
        pagerAdapter = new TabsPagerAdapter(fragmentManager);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();

        // setupWithViewPager creates one tab per adapter page and takes each label from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        //Setting up globals
        mainBal = (TextView) rootView.findViewById(R.id.mainBal);
        specialBal = (TextView) rootView.findViewById(R.id.splBal);

        TextView textViewRunning = (TextView) rootView.findViewById(R.id.textScrolling);
        textViewRunning.setSelected(true);


        //Getting userId from shared prefference
        SharedPreferences prefs = getContext().getSharedPreferences(
                "UserId", Context.MODE_PRIVATE);

        userId = prefs.getString("UID", "");
        ato = prefs.getString("ATO", "");
        deviceId = prefs.getString("DID", "");


        //instantiate the helper
        apiHelper = new ApiClient(getContext());



        //calling method to load Account Mainbalances
        try {
            loadBalances();
        } catch (Exception e) {
            e.printStackTrace();
        }



        // Listener for TabLayout when tab is selected
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // The tab index is used directly as the page index; both run from 0 to 1.
                viewPager.setCurrentItem(tab.getPosition());

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });



        return rootView;
    }


    public void loadBalances(){
        BalanceLoader balanceLoader = new BalanceLoader(getActivity(), rootView, userId, ato, deviceId);
        balanceLoader.refresh();
    }


    /**
     * Makes page fragments on demand. FragmentStatePagerAdapter destroys off-screen pages and
     * saves their state, so getItem may run again for the same position.
     */
    class TabsPagerAdapter extends FragmentStatePagerAdapter {




        public TabsPagerAdapter(android.support.v4.app.FragmentManager fm){
            super(fm);

        }



        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public int getItemPosition(Object object) {

            // Only RechargeMobileFragment instances return POSITION_UNCHANGED. Every other page,
            // both tabs here included, returns POSITION_NONE.
            if (object instanceof RechargeMobileFragment)
                return POSITION_UNCHANGED;
            else
                return POSITION_NONE;

        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {

            android.support.v4.app.Fragment fragment = null;

            // getCount is 2, so only positions 0 and 1 are requested. Any other index would return
            // null.
            if (position == 0){
                fragment = new ReceiptFragment();

            }else if (position == 1){
                fragment = new ReceiptListFragment();

            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // A position other than 0 or 1 gets an empty title.
            String title = new String();

            if(position == 0){
                title = "Recharge";
            }else if (position == 1){
                title = "History";
            }

            return title;
        }
    }
}
