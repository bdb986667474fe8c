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

/**
 * Two-tab screen: "Recharge" shows LandlineRechargeFragment and "History" shows
 * PostpaidRechargeListFragment.
 */
public class PostpaidMainFragment extends android.support.v4.b.m {
    TabLayout tabLayout;
    ApiClient apiHelper;
    String uid;
    String ato;
    String did;
    View rootView;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_postpaid__main__sample, container, false);
        tabLayout = (TabLayout) rootView.findViewById(R.id.postPaidTabs);
        ViewPager viewPager2 = (ViewPager) rootView.findViewById(R.id.postPaidViewpager);
        android.support.v4.b.r fragmentManager = n();
        viewPager2.setAdapter(new RechargePagerAdapter(fragmentManager));
        tabLayout.setupWithViewPager(viewPager2);
        tabLayout.setOnTabSelectedListener(new TabLayout.b() {
            @Override
            public void a(TabLayout.e tab) {

            }

            @Override
            public void b(TabLayout.e tab) {

            }

            @Override
            public void c(TabLayout.e tab) {

            }
        });
        // Preferences come from the application context, and missing keys become empty strings.
        SharedPreferences userIdfo = k().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        apiHelper = new ApiClient(j());
        uid = userIdfo.getString("UID", "");
        ato = userIdfo.getString("ATO", "");
        did = userIdfo.getString("DID", "");
        // The balance loads only when connected. A failure is logged and the view is still
        // returned.
        if (apiHelper.isConnected()) {
            try {
                startSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rootView;
    }

    public void startSession() {
        new BalanceLoader(k(), rootView, uid, ato, did).refresh();
    }

    class RechargePagerAdapter extends android.support.v4.b.v {
        public RechargePagerAdapter(android.support.v4.b.r fm) {
            super(fm);
        }

        @Override
        public android.support.v4.b.m a(int position) {
            // Only positions 0 and 1 are mapped. Any other position yields null here and an empty
            // title below.
            android.support.v4.b.m fragment = null;
            if (position == 0)
                fragment = new LandlineRechargeFragment();
            else if (position == 1)
                fragment = new PostpaidRechargeListFragment();
            return fragment;
        }


        @Override
        public int a() {
            return 2;
        }

        @Override
        public CharSequence b(int position) {
            String title = new String();
            if (position == 0)
                title = "Recharge";
            else if (position == 1)
                title = "History";
            return title;
        }
    }
}
