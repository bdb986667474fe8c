/*
 * Hosts a two-page ViewPager linked to a TabLayout, with a payment page labelled Recharge and a
 * payment-list page labelled History. It also starts a balance refresh through BalanceLoader when
 * the network is available. TabsPagerAdapter supplies the pages by position. It reports every page
 * that is not a RechargeMobileFragment as changed, so the pager rebuilds those pages whenever the
 * adapter is notified.
 */
package adhoc.app.totalrecharge.Distributor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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

public class DistributorTabsFragment extends Fragment {

    ViewPager viewPager;
    TabsPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    TextView mainBalanceView, specialBalanceView;
    View rootView;
    ApiClient apiHelper;
    String accountToken, userId, deviceId;

    // builds the fragment's view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_fragment_payment_tabview, container, false);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        FragmentManager fm = getChildFragmentManager();

        pagerAdapter = new TabsPagerAdapter(fm);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        // Tab labels come from the adapter's getPageTitle, so page order and title order must stay in
        // step.
        tabLayout.setupWithViewPager(viewPager);

        mainBalanceView = (TextView) rootView.findViewById(R.id.mainBal);
        specialBalanceView = (TextView) rootView.findViewById(R.id.splBal);

        TextView runningText = (TextView) rootView.findViewById(R.id.textScrolling);
        // A TextView set to marquee only scrolls while selected, so it is marked selected here.
        runningText.setSelected(true);

        // Same "UserId" preference file that AccountListFragment reads, opened through the
        // application context; missing keys yield "".
        SharedPreferences sharedPreferences = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);

        apiHelper = new ApiClient(getContext());
        userId = sharedPreferences.getString("UID", "");
        accountToken = sharedPreferences.getString("ATO", "");
        deviceId = sharedPreferences.getString("DID", "");

        // Tapping a tab moves the pager to the same position; the other two callbacks do nothing.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // tab selected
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

        // With no network the balance is not loaded and no message is shown.
        if (apiHelper.isNetworkAvailable()) {
            try {
                loadBalances();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rootView;
    }


    /**
     * Passes this fragment's root view along with the stored user id, account token and device id;
     * refresh() starts the load.
     */
    public void loadBalances() {
        final BalanceLoader balanceLoader = new BalanceLoader(getActivity(), rootView, userId, accountToken, deviceId);
        balanceLoader.refresh();
    }

    /**
     * Creates page fragments on demand; FragmentStatePagerAdapter may destroy off-screen pages,
     * save their state and rebuild them later through getItem.
     */
    class TabsPagerAdapter extends FragmentStatePagerAdapter {
        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // page position: POSITION_UNCHANGED keeps the page, POSITION_NONE recreates it
        @Override
        public int getItemPosition(Object object) {

            // Only a RechargeMobileFragment keeps its place. Any other page is reported as gone,
            // so after notifyDataSetChanged the pager drops it and asks getItem for a new one.
            if (object instanceof RechargeMobileFragment) {
                return POSITION_UNCHANGED;
            }
            return POSITION_NONE;
        }

        // page count
        @Override
        public int getCount() {
            // Must match the positions handled in getItem and getPageTitle. Any other position gives a
            // null page and an empty title.
            return 2;
        }

        // page fragment
        @Override
        public Fragment getItem(int position) {

            // Position 0 maps to the payment page and 1 to the list page, with a new instance on
            // each call.
            Fragment f = null;
            if (position == 0) {
                f = new DistributorPaymentFragment();

            } else if (position == 1) {
                f = new PaymentListFragment();
            }
            return f;
        }

        // page title
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same positions as getItem, so the tab labels line up with the
            // pages.
            CharSequence title = new String();
            if (position == 0) {
                title = "Recharge";
            } else if (position == 1) {
                title = "History";
            }
            return title;
        }
    }

}
