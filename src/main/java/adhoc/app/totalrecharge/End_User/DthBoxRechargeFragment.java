/*
 * Hosts two tabs in a ViewPager, a recharge form and the box-booking history, and refreshes a form
 * area in its own layout. The tabs come from a FragmentStatePagerAdapter on the child fragment
 * manager, so each tab's parent fragment is this fragment. DthBoxHistoryFragment depends on this
 * when it casts getParentFragment() and calls loadRechargeForm. loadRechargeForm passes the root
 * view and the UID, ATO and DID values from the "UserId" preferences to a new BalanceLoader and
 * asks it to refresh.
 */
package adhoc.app.totalrecharge.End_User;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.RechargeMobileFragment;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

public class DthBoxRechargeFragment extends android.support.v4.app.Fragment {

    /**
     * Kept so that loadRechargeForm can pass it to BalanceLoader; it is null until onCreateView
     * runs.
     */
    View rootView;
    TabLayout tabLayout;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    ApiClient network;
    String userId,ato,deviceId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_end__user__dth_box_recharge, container, false);
        tabLayout = (TabLayout)rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager)rootView.findViewById(R.id.viewpager);
        android.support.v4.app.FragmentManager manager = getChildFragmentManager();
        // Using the child fragment manager makes getParentFragment() in each tab return this
        // fragment.
        pagerAdapter = new TabPagerAdapter(manager);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        tabLayout.setupWithViewPager(viewPager);

        SharedPreferences sp = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        network=new ApiClient(getContext());
        userId = sp.getString("UID","");
        ato = sp.getString("ATO","");
        deviceId = sp.getString("DID","");
        // The listener moves the pager to whichever tab is tapped; unselect and reselect do
        // nothing.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        // Runs after the preference fields are read, because loadRechargeForm passes userId, ato
        // and deviceId to BalanceLoader.
        loadRechargeForm();

        return rootView;
    }

    class TabPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

        public TabPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }


        @Override
        public int getCount() {

            // Fixed at two pages: position 0 is the recharge form and position 1 is the booking
            // history.
            return 2;
        }

        @Override
        public int getItemPosition(Object object) {
            // Only RechargeMobileFragment instances keep their position; any other object is recreated.
            if (object instanceof RechargeMobileFragment) {
                return POSITION_UNCHANGED;
            }
            return POSITION_NONE;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {

            // Any position other than 0 or 1 returns null; getCount keeps the pager to those two.
            android.support.v4.app.Fragment mFragment=null;

            if(position==0){
                mFragment = new DthRechargeFragment();
            }
            else if(position==1){
                mFragment = new DthBoxHistoryFragment();
            }
            return mFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Any position other than 0 or 1 gets an empty title.
            String tabTitle = new String();
            if(position==0){
                tabTitle="Recharge";
            }
            else if(position==1){
                tabTitle="History";
            }
            return tabTitle;
        }
    }

    /**
     * Called from onCreateView and from the history tab's visibility and swipe paths. Each call
     * builds a new BalanceLoader, and any exception is logged, not rethrown.
     */
    public void loadRechargeForm(){
        try {
            BalanceLoader loader = new BalanceLoader(getActivity(), rootView, userId, ato, deviceId);
            loader.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
