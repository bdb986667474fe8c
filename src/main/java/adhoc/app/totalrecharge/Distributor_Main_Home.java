/*
 * Shows the distributor's home as four swipeable tabs. onCreate installs the toolbar and fills a
 * ViewPager with fragments through TabAdapter. It then binds the TabLayout to that pager, so each
 * tab takes its title from the adapter.
 */
package adhoc.app.totalrecharge;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

public class Distributor_Main_Home extends android.support.v7.app.AppCompatActivity {

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Static, so the adapter holds no implicit reference to the activity; it keeps fragments and
     * titles in two parallel lists.
     */
    static class TabAdapter extends android.support.v4.app.FragmentPagerAdapter{

        private final List<android.support.v4.app.Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Appends to both lists together, which keeps fragment i matched with title i; getCount
         * and getPageTitle rely on that pairing.
         */
        public void addFragment(android.support.v4.app.Fragment fragment,String title){
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    private void setupViewPager(ViewPager viewPager){

        TabAdapter adapter = new TabAdapter(getSupportFragmentManager());
        // Insertion order sets tab order: Stock Transfer is position 0 and Accounts Statement is
        // position 3.
        adapter.addFragment(new DistributorStockTransferFragment(),"Stock Transfer");
        adapter.addFragment(new DistributorPaymentFragment(),"Payment");
        adapter.addFragment(new DistributorWithdrawalFragment(),"Withdrawal");
        adapter.addFragment(new DistributorAccountsFragment(),"Accounts Statement");
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.distributor_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Comes after setSupportActionBar so that the toolbar is the bar that shows the up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Runs after setupViewPager so the adapter is already set; the tabs are created from its
        // page titles.
        tabLayout.setupWithViewPager(viewPager);
    }
}
