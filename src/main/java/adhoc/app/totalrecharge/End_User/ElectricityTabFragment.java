/*
 * Hosts the electricity screen: a TabLayout and ViewPager whose state-saving adapter yields a Pay
 * Bill page and a History page. It also holds a refresh text that starts hidden and that the Pay
 * Bill page wires up through rootView. After the pager is set up, it reads the stored uid and,
 * when ApiClient reports a network, calls loadBalance. Both pages call loadBalance back through
 * getParentFragment, and rootView is assigned before the adapter that creates them.
 */
package adhoc.app.totalrecharge.End_User;

import android.app.Application;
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
import adhoc.app.totalrecharge.api.MainScreenBinder;

/**
 * A simple {@link Fragment} subclass.
 */
public class ElectricityTabFragment extends Fragment
{
    TabLayout tabLayout;
    ViewPager viewPager;
    ElectricityPagerAdapter pagerAdapter;
    ApiClient networkHelper;
    String uid;
    String atoCode;
    /**
     * Package-visible so ElectricityRechargeFragment can find the refresh text in it; loadBalance
     * also passes it to MainScreenBinder.
     */
    View rootView;
    TextView refreshText;

    public ElectricityTabFragment() {
        // Required empty public constructor
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_end_user__electricity_tab_view, container, false);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        // INVISIBLE keeps the text's space in the layout while it is hidden.
        refreshText.setVisibility(View.INVISIBLE);

        FragmentManager fragmentManager=getChildFragmentManager();
        pagerAdapter = new ElectricityPagerAdapter(fragmentManager);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Moves the pager to the selected tab's position, so tab taps change pages through
                // this listener.
                viewPager.setCurrentItem(tab.getPosition());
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
        networkHelper = new ApiClient(getContext());
        uid = settings.getString("UID", "");
        atoCode = settings.getString("ATO", "");

        if(networkHelper.isNetworkAvailable()){
            try {
                loadBalance();
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }


        return rootView;
    }

    /**
     * Each call builds a new MainScreenBinder over rootView and uid and runs init(). Exceptions
     * propagate to the caller; onCreateView catches them around its own call.
     */
    public void loadBalance(){
        MainScreenBinder mainScreenBinder = new MainScreenBinder(getActivity(),rootView,uid);
        mainScreenBinder.init();
    }


    class ElectricityPagerAdapter extends FragmentStatePagerAdapter {

        public ElectricityPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        /**
         * Anything that is not a RechargeMobileFragment, which includes both pages here, reports
         * POSITION_NONE. Each notifyDataSetChanged therefore has the pager remove the page and ask
         * getItem for a new instance.
         */
        @Override
        public int getItemPosition(Object object) {
            if(object instanceof RechargeMobileFragment){
                return POSITION_UNCHANGED;
            }else {
                return POSITION_NONE;
            }

        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 and 1 occur, since getCount returns 2.
            Fragment fragment=null;
            if(position==0){
                fragment = new ElectricityRechargeFragment();


            }else if(position==1){
                fragment=new ElectricityHistoryFragment();

            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            String title= new String();
            if(position==0){
                title="Pay Bill";
            }else if(position==1){
                title="History";
            }

            return title;

        }
    }


}
