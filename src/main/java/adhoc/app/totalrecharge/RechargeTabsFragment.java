/*
 * Hosts a two-tab pager, with a recharge page and a history page, inside this fragment and
 * refreshes the account balance when it opens. onCreateView reads UID, ATO and DID from the
 * "UserId" preferences, attaches TabPagerAdapter through the child fragment manager, links the
 * tabs to the pager and installs a back-key handler that returns to a new DashboardFragment.
 * onPageSelected looks up the page the pager already holds and tells it to refresh or reload.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class RechargeTabsFragment extends android.support.v4.app.Fragment implements ViewPager.OnPageChangeListener {
    ApiClient apiClient;
    TabLayout tabLayout;
    ViewPager viewPager;
    TextView refreshText;
    String userId;
    String accessToken;
    String deviceId;
    /**
     * Kept so that onPageSelected can look up the live page objects through instantiateItem.
     */
    TabPagerAdapter pagerAdapter;
    View rootView;
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Positions 0 and 1 must stay in the same order as the adapter's pages, or the casts below
        // fail. instantiateItem returns the page the pager shows (getItem would make a new one).
        switch (position){
            case 0:
                RechargeMobileFragment mobileFragment = (RechargeMobileFragment) pagerAdapter.instantiateItem(viewPager, position);
                mobileFragment.refresh();
                break;
            // Any position other than 0 or 1 falls through the switch and does nothing.
            case 1:
                RechargeHistoryFragment historyFragment = (RechargeHistoryFragment) pagerAdapter.instantiateItem(viewPager, position);
                historyFragment.reloadHistory();
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Pages are created on demand by getItem and may be destroyed and rebuilt from saved state as
     * the user swipes, so references to them should be fetched when needed rather than stored.
     */
    class TabPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter
    {
        public TabPagerAdapter(android.support.v4.app.FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }
        @Override
        public int getCount() { return 2; }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_UNCHANGED keeps the recharge page in place, POSITION_NONE lets the others be recreated
            if(object instanceof RechargeMobileFragment){
                return POSITION_UNCHANGED;
            }
            else{
                // After notifyDataSetChanged, a history page is therefore dropped and rebuilt
                // through getItem, while the recharge page keeps its current state.
                return POSITION_NONE;
            }
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // Returns null for any position other than 0 or 1, but getCount limits the pager to
            // those two positions.
            android.support.v4.app.Fragment fragment = null;
            if (position == 0) { fragment = new RechargeMobileFragment(); }
            else if (position == 1) { fragment = new RechargeHistoryFragment(); }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // These titles become the tab labels when setupWithViewPager reads them from the
            // adapter.
            String title = new String();
            if (position == 0) { title = "Recharge"; }
            else if (position == 1) { title = "History"; }
            return title;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sample, container, false);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        // INVISIBLE hides the refresh text but keeps its space in the layout.
        refreshText.setVisibility(View.INVISIBLE);
        SharedPreferences preferences = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        apiClient = new ApiClient(getContext());
        userId = preferences.getString("UID","");
        accessToken = preferences.getString("ATO","");
        deviceId = preferences.getString("DID","");


        // The child manager is used so that the pages are owned by this fragment and are removed
        // along with it.
        android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
        pagerAdapter = new TabPagerAdapter(fragmentManager);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tapping a tab moves the pager to the page at the same index.
                viewPager.setCurrentItem(tab.getPosition());

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        if (apiClient.isNetworkAvailable()) {
            loadBalance();
        }
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // Pops every back-stack entry down to and including the one named
                            // after DashboardFragment (nothing is popped if no such entry exists),
                            // then puts a fresh DashboardFragment in the container and consumes
                            // the key.
                            getFragmentManager().popBackStack(DashboardFragment.class.getSimpleName(), android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            DashboardFragment dashboardFragment = new DashboardFragment();

                            android.support.v4.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();


                            fragmentTransaction.replace(R.id.fragment_container, dashboardFragment);
                            fragmentTransaction.commit();
                            return true;

                        default:
                            break;
                    }
                }
                // Other keys, and key-up events, are left to the default handling.
                return false;
            }
        });
        return rootView;
    }


    /**
     * Exceptions thrown while creating or starting the BalanceLoader are printed, not shown to the
     * user.
     */
    public void loadBalance(){
        try {
            BalanceLoader balanceLoader = new BalanceLoader(getActivity(),rootView,userId,accessToken,deviceId);
            balanceLoader.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
