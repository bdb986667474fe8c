/*
 * Builds a tab bar whose tabs come from the server. onCreateView reads the arguments and starts
 * one request, and its callback later installs a pager adapter and links the tabs to it. Pages are
 * made on demand through makePage, which subclasses override to change the page type while keeping
 * this loading. Until the reply arrives, and after any failure, the pager has no adapter and no
 * tabs show.
 */
package adhoc.app.totalrecharge.fragments;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.DataResponse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.List;

/**
 * Plan browser for the operator in the "operatorId" argument. It asks listoffer once for the plan
 * types of that operator and shows one tab per type, each an AllOfferFragment filtered on it. The
 * "from" argument is handed to the pages.
 */
public class OfferListFragment extends Fragment {

    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Read from the arguments on every onCreateView and captured by each page made afterwards.
     */
    String operatorId, from;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_offer_tabs, container, false);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // getArguments() must be non-null, so a fragment created without a Bundle fails here.
        operatorId = getArguments().getString("operatorId");
        from = getArguments().getString("from");
        // Runs on every view creation, so coming back after the view was destroyed asks the server
        // again.
        loadPlanTypes();
        return rootView;
    }

    /**
     * The page for one plan type.
     */
    Fragment makePage(String type) {
        return new AllOfferFragment(operatorId, type, from);
    }

    /**
     * Same signed GET as AllOfferFragment.loadOffers. The plan types are the reply's
     * ListResponse.getItems().
     */
    void loadPlanTypes() {
        ApiClient apiHelper = new ApiClient(getActivity());
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        String uid = sharedPreferences.getString("UID", "");
        String did = sharedPreferences.getString("DID", "");
        // One fresh nonce per call goes into the URL path and, RSA-encrypted, into the secret-key
        // header, so both carry the same value.
        Long nonce = ApiClient.generateNonce(12);

        Ion.with(getActivity())
                .load(ApiClient.baseUrl + ApiClient.apiPath + "/listoffer/" + uid + "/" + operatorId + "/" + nonce)
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, sharedPreferences.getString("ATO", ""))
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, apiHelper.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", ""))
                .setHeader(ApiClient.apiKeyHeader, apiHelper.rsaEncrypt(did).replaceAll("\n", ""))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Nothing is shown after a transport error or once the screen has gone.
                        if (e != null || !isAdded()) {
                            return;
                        }
                        try {
                            // A null result, data block or item list throws here and is caught
                            // below, which leaves the pager without an adapter.
                            final List<String> types = new Gson().fromJson(result, DataResponse.class).getData().getItems();
                            // The pages are nested in this fragment, so they live in the child
                            // fragment manager. The state adapter drops pages far from the current
                            // one and rebuilds them later through makePage.
                            viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
                                @Override
                                public int getCount() { return types.size(); }

                                @Override
                                public Fragment getItem(int position) { return makePage(types.get(position)); }

                                @Override
                                public CharSequence getPageTitle(int position) { return types.get(position); }
                            });
                            // Must follow setAdapter, because setupWithViewPager builds the tabs
                            // from the adapter's count and page titles, one tab per plan type.
                            tabLayout.setupWithViewPager(viewPager);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }
}
