package adhoc.app.totalrecharge.Distributor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.b.m;
import android.support.v4.b.r;
import android.support.v4.b.x;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.RechargeMobileFragment;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

/**
 * Two tab pages, Recharge and History, above a balance header that BalanceLoader fills once the
 * view is built.
 */
public class DistributorTabsFragment extends m {

    ViewPager viewPager;
    TabsPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    TextView mainBalanceView, specialBalanceView;
    View rootView;
    ApiClient apiHelper;
    String accountToken, userId, deviceId;

    // builds the fragment's view
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_fragment_payment_tabview, container, false);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        r fm = n();

        pagerAdapter = new TabsPagerAdapter(fm);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.c();
        // Tab labels come from the adapter's b(int), so page order and title order must stay in
        // step.
        tabLayout.setupWithViewPager(viewPager);

        mainBalanceView = (TextView) rootView.findViewById(R.id.mainBal);
        specialBalanceView = (TextView) rootView.findViewById(R.id.splBal);

        TextView firstBal = (TextView) rootView.findViewById(R.id.textScrolling);
        // A scrolling (marquee) TextView only moves while it is selected, so this starts the
        // scroll.
        firstBal.setSelected(true);

        SharedPreferences sharedPreferences = k().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);

        apiHelper = new ApiClient(j());
        // Keys missing from the "UserId" preferences read as empty strings, never null.
        userId = sharedPreferences.getString("UID", "");
        accountToken = sharedPreferences.getString("ATO", "");
        deviceId = sharedPreferences.getString("DID", "");

        tabLayout.setOnTabSelectedListener(new TabLayout.b() {
            // tab selected
            @Override
            public void a(TabLayout.e tab) {
                // Keeps the pager on the tab the user picked. The other two callbacks are left
                // empty on purpose.
                viewPager.setCurrentItem(tab.c());
            }

            @Override
            public void b(TabLayout.e tab) {

            }

            @Override
            public void c(TabLayout.e tab) {

            }
        });

        // With no connection the balances are not requested and no message is shown. Any exception
        // from the load is only logged.
        if (apiHelper.isNetworkAvailable()) {
            try {
                loadBalances();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rootView;
    }


    public void loadBalances() {
        // A new loader is built on each call from the currently saved credentials and this
        // fragment's root view.
        final BalanceLoader balanceLoader = new BalanceLoader(k(), rootView, userId, accountToken, deviceId);
        balanceLoader.refresh();
    }

    class TabsPagerAdapter extends x {
        public TabsPagerAdapter(r fm) {
            super(fm);
        }

        // page position: -1 keeps the page, -2 recreates it
        @Override
        public int a(Object object) {

            if (object instanceof RechargeMobileFragment) {
                return -1;
            }
            return -2;
        }

        // page count
        @Override
        public int a() {
            // Must match the positions handled in a(int) and b(int). Any other position gives a
            // null page and an empty title.
            return 2;
        }

        // page fragment
        @Override
        public m a(int position) {

            m f = null;
            if (position == 0) {
                f = new DistributorPaymentFragment();

            } else if (position == 1) {
                f = new PaymentListFragment();
            }
            return f;
        }

        // page title
        @Override
        public CharSequence b(int position) {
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
