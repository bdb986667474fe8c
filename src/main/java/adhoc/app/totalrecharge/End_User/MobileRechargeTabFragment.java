/*
 * Hosts two pager tabs: page 0 is a new MobileRechargeFragment titled "Recharge" and page 1 a new
 * RechargeHistoryFragment titled "History". Both are placed through the child fragment manager, so
 * their getParentFragment() returns this fragment. onCreateView inflates the layout and hides the
 * shared refresh text, which the recharge page later shows. It also reads UID and ATO from the
 * "UserId" preferences and, when the network is up, binds ads through MainScreenBinder. The child
 * pages call back through the package-visible rootView field and loadAds.
 */
package adhoc.app.totalrecharge.End_User;

import android.app.Application;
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
import adhoc.app.totalrecharge.api.MainScreenBinder;

public class MobileRechargeTabFragment extends Fragment  implements ViewPager.OnPageChangeListener {
    ViewPager viewPager;
    TabLayout tabLayout;
    TabPagerAdapter pagerAdapter;
    ApiClient apiClient;
    String uid , ato;
    /**
     * Assigned first in onCreateView; both child pages look up refreshText through it, so it must
     * be set before the pager creates them.
     */
    View rootView;
    TextView refreshTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

         rootView = inflater.inflate(R.layout.fragment_enduser__mobile_tabview, container, false);
         tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
         viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        refreshTextView = (TextView) rootView.findViewById(R.id.refreshText);
        // Hidden here; MobileRechargeFragment makes it visible when its page's view is created.
        refreshTextView.setVisibility(View.INVISIBLE);

        Application application = getActivity().getApplication();
        SharedPreferences preferences = application.getSharedPreferences(
                "UserId", android.content.Context.MODE_PRIVATE);

        apiClient = new ApiClient(getContext());
        uid = preferences.getString("UID","");
        ato = preferences.getString("ATO","");


        // The child manager makes each page's getParentFragment() return this fragment, which the
        // casts in both pages depend on.
        FragmentManager manager = getChildFragmentManager();
        pagerAdapter = new TabPagerAdapter(manager);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        tabLayout.setupWithViewPager(viewPager);
        // Tapping a tab moves the pager to the page with the same index.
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

      // Ads are bound at creation only when the network is available; later calls come from the
      // child pages.
      if(apiClient.isNetworkAvailable()){
          loadAds();
      }
        return rootView;
    }

    /**
     * Builds a new MainScreenBinder from the current activity, rootView and uid on each call, so
     * it needs rootView set; any exception is printed and the screen stays as it was.
     */
    public void loadAds(){
        try {
            MainScreenBinder binder =  new MainScreenBinder(getActivity(),rootView,uid);
            binder.init();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * pagerAdapter.getItem(position) builds a new fragment on every call, so reload runs on that new
     * instance.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position){
            case 0 :
                MobileRechargeFragment rechargeFragment = (MobileRechargeFragment) pagerAdapter.getItem(position);
                rechargeFragment.reload();
                break;
            case 1 :
                RechargeHistoryFragment historyFragment = (RechargeHistoryFragment ) pagerAdapter.getItem(position);
                 historyFragment.reload();
                break;

        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * State-saving adapter for the two pages, backed by the child fragment manager passed in.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two pages; getItem returns null for any position other than 0 and 1.
            return 2;
        }
        @Override
        public int getItemPosition(Object object) {
            // Only RechargeMobileFragment instances keep their position; both pages created below
            // get POSITION_NONE.
            int index;
            if (object instanceof RechargeMobileFragment)
                index = POSITION_UNCHANGED;
            else
                index = POSITION_NONE;
            return index;
        }
        /**
         * Creates a new fragment on each call, with page order 0 recharge and 1 history.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            if(position == 0){
                fragment = new MobileRechargeFragment();
            }else if(position == 1){
                fragment = new RechargeHistoryFragment();
            }
            return fragment;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Same order as getItem: 0 is "Recharge", 1 is "History", and any other position gets
            // an empty string.
            String title = new String();
            if(position ==0){
                title = "Recharge";
            } else if(position == 1){
                title = "History";
            }
            return title;
        }
    }
}
