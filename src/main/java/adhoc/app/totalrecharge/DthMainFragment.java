/*
 * Hosts the DTH screen: a two-page tab strip (recharge form and history) over a ViewPager, the
 * balance views, and a back-key handler. onCreateView reads the UID, ATO and DID strings from the
 * "UserId" preferences, with an empty string when a key is absent, and keeps them in fields.
 * loadBalance later hands those fields and the inflated root view to BalanceLoader. The pages call
 * loadBalance after their own loads, so rootView and the credential fields must be set in
 * onCreateView before any page asks for a refresh.
 */
package adhoc.app.totalrecharge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

public class DthMainFragment extends android.support.v4.app.Fragment {

  TextView mainBalance, specialBalance;
   ApiClient apiHelper;
    String userId, ato, did;

TabLayout tabLayout;
    View rootView;

    public DthMainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fragment__dth__sample, container, false);
        tabLayout = (TabLayout) rootView.findViewById(R.id.dthTabs);

        final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.dthViewpager);
        // The pages are nested inside this fragment, so they must be managed by the child fragment
        // manager; with it, each page's getParentFragment() returns this instance.
        android.support.v4.app.FragmentManager fm = getChildFragmentManager();
        // The tab fragments cast their host back to DthMainFragment to call loadBalance.
        TabsPagerAdapter adapter = new TabsPagerAdapter(fm);
        viewPager.setAdapter(adapter);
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
        mainBalance = (TextView) rootView.findViewById(R.id.mainBal);
        specialBalance = (TextView) rootView.findViewById(R.id.splBal);
        TextView textView = (TextView) rootView.findViewById(R.id.textScrolling);
        // A TextView's marquee scrolling runs only while the view is selected or focused;
        // selecting it starts the scroll without taking focus away from rootView.
        textView.setSelected(true);
        // All three values default to an empty string when missing, so later code sees empty
        // strings, never null, from these reads.
        SharedPreferences sp = DthMainFragment.this.getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = sp.getString("UID", "");
        ato = sp.getString("ATO", "");
        did = sp.getString("DID", "");
        apiHelper = new ApiClient(getContext());
        // The balance is fetched here only if the network is up at creation; otherwise it waits
        // until a page calls loadBalance.
        if(apiHelper.isNetworkAvailable()) {
            loadBalance();

        }
        // A View.OnKeyListener only receives key events while its view has focus, so rootView is
        // made focusable and given focus before the listener is attached.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Back key returns to the dashboard
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Pops every back-stack entry down to and including the one named after
                        // DashboardFragment, then replaces the container with a new
                        // DashboardFragment, so the dashboard shows as a fresh instance.
                        getFragmentManager().popBackStack(DashboardFragment.class.getSimpleName(), android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        android.support.v4.app.Fragment fragment = new DashboardFragment();
                        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, fragment);
                        transaction.commit();
                        // Returning true consumes the back press so the activity does not also
                        // handle it; only ACTION_DOWN is acted on, and the matching ACTION_UP
                        // falls through to false.
                        return true;
                    }
                }
                return false;
            }
        });

return rootView;
}

/**
 * Builds a new BalanceLoader on each call from the current activity, root view and stored
 * credentials, then asks it to refresh. Any exception is printed and swallowed, so the pages that
 * call this never see a failure.
 */
public void loadBalance() {
        try {
        new BalanceLoader(DthMainFragment.this.getActivity(),rootView,userId,ato,did).refresh();
        } catch (Exception e1) {
        e1.printStackTrace();
        }
        }


// Pages: recharge form and recharge history
class TabsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
public TabsPagerAdapter(android.support.v4.app.FragmentManager fm) {
        super(fm);
        }

@Override
public int getCount() {
        // This count must match the positions handled in getItem(int); any position other than 0 or 1
        // would get a null fragment.
        return 2;
        }

/**
 * FragmentPagerAdapter calls this only when no fragment for the position is already in the
 * manager, so each page is created once and then reused.
 */
@Override
public android.support.v4.app.Fragment getItem(int position) {

        android.support.v4.app.Fragment fragment = null;
        if (position == 0) {
        fragment = new DthRechargeFragment();
        } else if (position == 1) {
        fragment = new DthRechargeListFragment();
        }
        return fragment;
        }

@Override
public CharSequence getPageTitle(int position) {
        // Starts as an empty string, so a position other than 0 or 1 gets an empty title.
        String title = new String();
        if(position == 0)
        title = "Recharge";
        else if(position == 1)
        title ="History";

        return title;
        }

        }
        }
