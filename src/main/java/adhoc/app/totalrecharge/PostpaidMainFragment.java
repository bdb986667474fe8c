/*
 * Builds a postpaid screen with two tabs, Recharge and History, whose pages come from a nested
 * pager adapter, and starts a balance refresh when the view is created. onCreateView wires the
 * pager to the tab strip and reads the stored user, token and device values. It then calls
 * loadBalance, which hands those values and the root view to BalanceLoader, so loadBalance depends
 * on onCreateView having run first.
 */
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

public class PostpaidMainFragment extends android.support.v4.app.Fragment {
    TabLayout tabLayout;
    ApiClient apiHelper;
    String uid;
    String ato;
    String did;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_postpaid__main__sample, container, false);
        tabLayout = (TabLayout) rootView.findViewById(R.id.postPaidTabs);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.postPaidViewpager);
        // The child manager is used because the pages live inside this fragment's view, not in the
        // activity's container.
        android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
        viewPager.setAdapter(new RechargePagerAdapter(fragmentManager));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Missing keys read as empty strings, so without a stored login BalanceLoader receives
        // three empty values rather than null.
        SharedPreferences userIdPrefs = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        apiHelper = new ApiClient(getContext());
        uid = userIdPrefs.getString("UID", "");
        ato = userIdPrefs.getString("ATO", "");
        did = userIdPrefs.getString("DID", "");
        // With no network the balance is not loaded and the user is told nothing; anything
        // loadBalance throws is only logged.
        if (apiHelper.isNetworkAvailable()) {
            try {
                loadBalance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rootView;
    }

    /**
     * Uses rootView and the stored ids, so it only works after onCreateView has assigned them;
     * each call creates a fresh loader.
     */
    public void loadBalance() {
        new BalanceLoader(getActivity(), rootView, uid, ato, did).refresh();
    }

    class RechargePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        public RechargePagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            android.support.v4.app.Fragment fragment = null;
            // Position 0 gives the recharge page and 1 the history list; the pager only asks for
            // positions below getCount, which is 2.
            if (position == 0)
                fragment = new LandlineRechargeFragment();
            else if (position == 1)
                fragment = new PostpaidRechargeListFragment();
            return fragment;
        }


        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position order as getItem, and any other position gets an
            // empty title.
            String title = new String();
            if (position == 0)
                title = "Recharge";
            else if (position == 1)
                title = "History";
            return title;
        }
    }
}
