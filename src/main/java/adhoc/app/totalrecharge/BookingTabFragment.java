/*
 * Shows a two-tab pager inside a TabLayout, hosted by a child fragment manager, with
 * DthBoxBookingFragment as the Recharge tab and DthBoxBookingFragment2 as the History tab.
 * onCreateView builds the pager and tabs, reads the credentials from the "UserId" preferences and
 * then calls loadBookings. loadBookings builds a BalanceLoader over this fragment's view and the
 * credentials and calls refresh(). The History page also calls loadBookings through
 * getParentFragment() each time it fetches.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BookingTabFragment extends Fragment {


    // provides the recharge and history pages
    BookingPagerAdapter pagerAdapter;


    ViewPager viewPager;
    TabLayout tabLayout;

    View rootView;
    ApiClient apiHelper;
    String userId, authToken, deviceId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_fragment__dth__box__booking__tab_view, container, false);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        // The child fragment manager ties the pages to this fragment's lifecycle, since they live
        // inside it rather than directly in the activity.
        android.support.v4.app.FragmentManager manager = getChildFragmentManager();
        pagerAdapter = new BookingPagerAdapter(manager);

        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();

        // Tab titles come from the adapter's getPageTitle(position), so the adapter must be set on the pager
        // before this call.
        tabLayout.setupWithViewPager(viewPager);


        // These three values must be read before loadBookings runs at the end of onCreateView,
        // because it passes them to BalanceLoader; a missing key gives the empty string.
        SharedPreferences userIdPrefrences = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        apiHelper = new ApiClient(getContext());
        userId = userIdPrefrences.getString("UID", "");
        authToken = userIdPrefrences.getString("ATO", "");
        deviceId = userIdPrefrences.getString("DID", "");

        // Tapping a tab moves the pager to that position; the other two callbacks do nothing.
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

        // Called last so that rootView and the three credential fields are already set.
        loadBookings();
        return rootView;
    }
    /**
     * Depends on rootView, so it can only run after onCreateView has stored it. Any exception from
     * building or refreshing the BalanceLoader is printed and not passed on to the caller.
     */
    public void loadBookings()
    {
        try{
            new BalanceLoader(getActivity(),rootView,userId,authToken,deviceId).refresh();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Pages are created on demand through getItem, only for positions 0 and 1, because getCount
     * returns 2.
     */
    class BookingPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

        public BookingPagerAdapter(android.support.v4.app.FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return 2;
        }

        // POSITION_UNCHANGED keeps the page in place, POSITION_NONE lets it be recreated
        @Override
        public int getItemPosition(Object object) {
            // Only a RechargeMobileFragment reports POSITION_UNCHANGED. Every other page object reports POSITION_NONE.
            if(object instanceof RechargeMobileFragment) {
                return POSITION_UNCHANGED;
            }
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {

            // Any position other than 0 or 1 returns null.
            Fragment fragment = null;

            if (position == 0)
            {
                fragment = new DthBoxBookingFragment();
            }
            else if (position == 1)
            {
                fragment = new DthBoxBookingFragment2();
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // For example, position 0 gives "Recharge" and position 1 gives "History"; any other
            // position returns the empty String created here.
            String title = new String();

            if (position == 0)
            {
                title = "Recharge";
            }
            else if (position == 1)
            {
                title = "History";
            }

            return title;
        }
    }
}
