package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Hosts a two-page pager ("Pay Bill" and "History") and the balance view. Child pages call
 * loadBalance() on this fragment.
 */
public class ElectricityTabFragment extends android.support.v4.app.Fragment {

    //Declaring variables
    View rootView;
    ViewPager viewPager;
    TabLayout tabLayout;
    RechargeTabAdapter pagerAdapter;
    TextView mainBalance, specialBalance;
    ApiClient apiHelper;
    String uid, ato, did;

    //Overriding Fragment function onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Assigning roottView to view.
        rootView= inflater.inflate(R.layout.fragment_fragment__electricity__tab_view, container, false);

        //Referencing tabs to layout.
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

        //Adding viewpager to current view layout.
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        //Getting the fragment manager for the pager
        android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();

        //Creating tab adapter on the fragment manager.
        pagerAdapter = new RechargeTabAdapter(fragmentManager);

        //Adding pager adapter to view pager.
        viewPager.setAdapter(pagerAdapter);

        pagerAdapter.notifyDataSetChanged();

        //Adding tab layout towards view pager.
        tabLayout.setupWithViewPager(viewPager);

        //Scrolling balance view
        mainBalance = (TextView) rootView.findViewById(R.id.mainBal);
        specialBalance = (TextView) rootView.findViewById(R.id.splBal);
        TextView textScrolling = (TextView) rootView.findViewById(R.id.textScrolling);
        // A TextView marquee only scrolls while the view is selected.
        textScrolling.setSelected(true);

        //It Notifies when a tab is selected, reselected or unselected.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                //Switching the pager to the selected tab's position.
                viewPager.setCurrentItem(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        //Getting shared preference and storing it onto shared preference
        SharedPreferences shared = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        apiHelper = new ApiClient(this.getContext());
        // Missing preference values default to "". loadBalance() passes these fields to
        // BalanceLoader.
        uid = shared.getString("UID", "");
        ato = shared.getString("ATO", "");
        did = shared.getString("DID", "");

        //Checking Internet connection whether the network is available or not
        if(apiHelper.isNetworkAvailable()){
            //Calling method to load balance
            try {
                // Balance loads here only when a network is available. The history page calls
                // loadBalance() again when it is created and when it becomes visible.
                loadBalance();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        //Returning root view value to view.
        return rootView;
    }

    //Fragment adapter for tab layout as RechargeTabAdapter
    class RechargeTabAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

        //Adding adapter towards FragmentManager
        public RechargeTabAdapter(android.support.v4.app.FragmentManager fm) {

            //Chain to super and setting fm as arguments
            super(fm);
        }

        //Number of tabs
        @Override
        public int getCount() {

            //Returning the count
            return 2;
        }

        @Override
        public int getItemPosition(Object object){
            //POSITION_UNCHANGED keeps the page, POSITION_NONE makes the pager recreate it on notifyDataSetChanged()
            if(object instanceof RechargeMobileFragment) {
                // Any page that is not a RechargeMobileFragment falls through to POSITION_NONE and is rebuilt
                // whenever the adapter data changes.
                return POSITION_UNCHANGED;
            }

            return POSITION_NONE;
        }

        //Getting item and storing it towards fragment
        @Override
        public android.support.v4.app.Fragment getItem(int position) {

            //Creating Object for fragment
            android.support.v4.app.Fragment frag = null;

            //Checking postion to enter
            if (position == 0)
            {
                //Bill payment fragment
                frag = new ElectricityFragment();
            }
            else if (position == 1) {

                //History fragment
                frag = new ElectricityHistoryFragment();
            }
            //Returning the Fragment
            return frag;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            //getting string as tab names
            String tabName = new String();
            // Positions outside 0 and 1 get an empty title. getCount() returns 2, which keeps the pager
            // inside 0 and 1.
            if (position == 0) {
                tabName = "Pay Bill";
            } else if (position == 1) {
                tabName = "History";
            }
            return tabName;
        }
    }

    /**
     * Uses rootView, uid, ato and did set in the view-creation method. Calling it before that
     * passes nulls to BalanceLoader.
     */
    public void loadBalance() {
        BalanceLoader loader = new BalanceLoader(getActivity(), rootView, uid, ato, did);
        loader.refresh();
    }

}
