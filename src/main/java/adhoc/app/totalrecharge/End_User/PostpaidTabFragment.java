/*
 * Hosts two pages in a ViewPager linked to a TabLayout: "Recharge" with PostpaidRechargeFragment
 * and "History" with PostpaidRechargeHistoryFragment. It reads uid and authToken from the "UserId"
 * preferences and, when online, calls loadBalance, which hands the activity, this root view and
 * uid to MainScreenBinder.init. The history page calls loadBalance on this fragment when it
 * becomes visible, so rootView and uid must be set before that happens.
 */
package adhoc.app.totalrecharge.End_User;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.MainScreenBinder;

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
import android.widget.TextView;

public class PostpaidTabFragment extends Fragment {
    TabLayout tabLayout;
    ApiClient apiClient;
    String uid, authToken;
    TextView refreshText;
    View rootView;

    public PostpaidTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_end_user__postpaid_tabview, container, false);

        tabLayout = (TabLayout) rootView.findViewById(R.id.postPaidTabs);
        refreshText = (TextView)rootView.findViewById(R.id.refreshText);
        // The refresh text in this layout is kept invisible, so it cannot be tapped.
        refreshText.setVisibility(View.INVISIBLE);

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.postPaidViewpager);
        // The child manager nests the pages in this fragment, so getParentFragment() in a page
        // returns this fragment.
        FragmentManager fm = getChildFragmentManager();

        // The pager must have its adapter before setupWithViewPager, which builds one tab per page
        // from getPageTitle.
        viewPager.setAdapter(new TabPagerAdapter(fm));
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


        // Reads the same "UserId" preferences file as the pages.
        SharedPreferences sharedPreferences = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        apiClient = new ApiClient(getContext());

        uid = sharedPreferences.getString("UID","");
        authToken = sharedPreferences.getString("ATO","");

        //Load the balance if network available
            if (apiClient.isNetworkAvailable()){
                try {
                    loadBalance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        return rootView;
    }

    /**
     * Has no try of its own, so callers catch its exceptions, as both callers in these files do.
     */
    public void loadBalance(){

        new MainScreenBinder(getActivity(), rootView, uid).init();
    }

    class TabPagerAdapter extends FragmentPagerAdapter{
        public TabPagerAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The branches cover positions 0 and 1. Since getCount is 2, the pager asks for no
            // other position.
            Fragment fragment = null;
            if(position == 0){
                fragment = new PostpaidRechargeFragment();
            }else if(position == 1){
                fragment = new PostpaidRechargeHistoryFragment();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of branches in getItem and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position outside 0 and 1 gets an empty title.
            String title = new String();
            if(position == 0){
                title = "Recharge";
            }else if(position == 1){
                title = "History";
            }
            return title;
        }
    }
}
