/*
 * Hosts a two-page tab screen. The layout's TabLayout is tied to a ViewPager, and the pager's
 * adapter yields a recharge page and a history page. The fragment then reads the stored user id
 * and ATO code and, when ApiClient reports a network, runs loadBalance. The inflated rootView is
 * kept in a field because loadBalance hands it to MainScreenBinder, so onCreateView must run
 * before any loadBalance call.
 */
package adhoc.app.totalrecharge.End_User;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.MainScreenBinder;

/**
 * A {@link Fragment} subclass.
 */
public class DthTabFragment extends Fragment {

    TabLayout tabLayout;
    ApiClient networkHelper;
    String uid;
    String atoCode;
    View rootView;

    public DthTabFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_end_user__dth_tab_view,
                container, false);

        tabLayout = (TabLayout) rootView.findViewById(R.id.dthTabs);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.dthViewpager);
        // The child fragment manager is used so the page fragments belong to this fragment rather
        // than to the activity.
        FragmentManager fragmentManager = getChildFragmentManager();
        viewPager.setAdapter(new DthPagerAdapter(fragmentManager
        ));
        // setupWithViewPager makes one tab per adapter page and takes each tab's text from
        // getPageTitle.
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


        Application myApp = getActivity().getApplication();
        SharedPreferences settings = myApp.getSharedPreferences("UserId", Context.MODE_PRIVATE);
        // A missing key reads as an empty string, not null; uid is passed on to MainScreenBinder,
        // while atoCode is only stored.
        uid = settings.getString("UID", "");
        atoCode = settings.getString("ATO", "");
        networkHelper = new ApiClient(getContext());

        if(networkHelper.isNetworkAvailable()){
            loadBalance();
        }
        return rootView;

    }

    public void loadBalance(){
        try {

            // Any exception while building or initialising the binder is printed and swallowed, so
            // a balance failure leaves the tabs usable.
            MainScreenBinder mainScreenBinder = new MainScreenBinder(getActivity(),rootView,uid);
            mainScreenBinder.init();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Two fixed pages; FragmentPagerAdapter keeps each created page fragment in the manager, so
     * getItem is called only when a page is first needed.
     */
    class DthPagerAdapter extends FragmentPagerAdapter {

        public DthPagerAdapter(FragmentManager manager) {
            super(manager);

        }


        @Override
        public Fragment getItem(int position) {
            // getCount caps positions at 0 and 1, so the pager never receives the null fallback.
            Fragment fragment = null;
            if (position == 0) {
                fragment = new OperatorRechargeFragment();
            } else if (position == 1) {
                fragment = new DthRechargeHistoryFragment();
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = new String();
            if (position == 0) {
                title = "Recharge";
            } else if (position == 1) {
                title = "History";
            }

            return title;
        }
    }


}
