/*
 * Fetches the offers for one oid, keeps those whose product id equals the type argument and lists
 * them. onCreateView reads the arguments and the uid, ato and did preferences, then calls
 * loadOffers. The Ion callback in loadOffers either builds offers and the adapter or shows the
 * empty-state text. A tap writes the amount under RechargeAmount in the "UserId" preferences,
 * empties the back stack and shows DthMainFragment. The back key shows DthMainFragment without
 * storing an amount.
 */
package adhoc.app.totalrecharge.fragments;

import adhoc.app.totalrecharge.DashboardFragment;
import adhoc.app.totalrecharge.DthMainFragment;
import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.adapter.OfferListAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.DataResponse;
import adhoc.app.totalrecharge.api.ListResponse;
import adhoc.app.totalrecharge.api.ProductDetail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AllDthOfferFragment extends Fragment {

    ApiClient apiHelper;
    ListView offerListView;
    OfferListAdapter offerAdapter;
    TextView noOfferText;
    /**
     * Filled from the arguments in onCreateView: oid goes into the request, filterType decides
     * which offers are kept, and from is passed unchanged to OfferListAdapter.
     */
    String oid;
    /**
     * Read from the "UserId" preferences with "" as the default, so a missing entry gives an empty
     * path segment or header value rather than null.
     */
    String did, ato, uid, from;
    /**
     * Holds the filtered offers and serves as the adapter's data, so a clicked row position
     * indexes straight into it. It is rebuilt on each successful response and is null until the
     * first one is handled.
     */
    List<ProductDetail> offers;
    String filterType;
    View rootView;
    TextView termsText;

    /**
     * A page recreated after a rotation or a process restore comes back through this constructor
     * with the arguments the other one set; onCreateView reads oid, filterType and from
     * from them.
     */
    public AllDthOfferFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments the three values stay null; a null filterType matches no offer that
        // has a product id, so the empty-state text appears.
        if (getArguments() != null) {
            oid = getArguments().getString("oid");
            filterType = getArguments().getString("type");
            from = getArguments().getString("categoryId");
        }
        rootView = inflater.inflate(R.layout.fragment_all_dth_offers, container, false);
        offerListView = (ListView) rootView.findViewById(R.id.allOfferListView);
        noOfferText = (TextView) rootView.findViewById(R.id.noOfferText);
        // Stays hidden unless a response arrives with no matching offer; a failed request leaves
        // it hidden.
        noOfferText.setVisibility(View.GONE);
        termsText = (TextView) rootView.findViewById(R.id.rechargeTermsAndCondition);
        String temrsNote = "<b>Note :</b> " + getActivity().getResources().getString(R.string.rechargeTerms);
        termsText.setText(Html.fromHtml(temrsNote));


        apiHelper = new ApiClient(getActivity());

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        uid = sharedPreferences.getString("UID", "");
        ato = sharedPreferences.getString("ATO", "");
        did = sharedPreferences.getString("DID", "");

        // Offline, no request is sent, so the list stays empty and noOfferText stays hidden.
        if (apiHelper.isNetworkAvailable()) {
            loadOffers();
        } else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

        // A row can be clicked only after the adapter is set, which happens once offers is filled,
        // so offers is non-null here and the index is in range.
        offerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long l) {

                String amount = offers.get(index).getAmount();
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("UserId", Context.MODE_PRIVATE).edit();
                editor.putString("RechargeAmount", amount);
                // commit writes synchronously, so the amount is saved before the screen below is
                // replaced.
                editor.commit();

                AllDthOfferFragment reFragment = new AllDthOfferFragment();
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, so
                // pressing back on the DTH screen does not return to this list.
                AllDthOfferFragment.this.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                DthMainFragment dthAmountFragment = new DthMainFragment();
                FragmentTransaction ft = AllDthOfferFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(reFragment);
                ft.replace(R.id.fragment_container, dthAmountFragment);
                ft.commit();
            }
        });

        // Back key returns to the DTH screen
        rootView.setFocusableInTouchMode(true);
        // Key events go only to the focused view, so the root must be focusable in touch mode and
        // hold focus for the listener below to receive back.
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the press is handled, and the release falls through to return false, so one
                // back press starts one transaction.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Pops down to and including the entry named after DashboardFragment's
                        // simple name; if no entry has that name, nothing is popped.
                        AllDthOfferFragment.this.getFragmentManager().popBackStack(DashboardFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        DthMainFragment dthMainFragment = new DthMainFragment();
                        FragmentTransaction fms = AllDthOfferFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                        fms.replace(R.id.fragment_container, dthMainFragment);
                        fms.commit();
                        return true;
                    }
                }
                return false;
            }
        });
        return rootView;
    }

    /**
     * onCreateView reads the keys "type" and "categoryId" back into filterType and from, so a
     * renamed key here must be renamed there too.
     */
    @SuppressLint("ValidFragment")
    public AllDthOfferFragment(String oid, String type, String from) {
        Bundle args = new Bundle();
        args.putString("oid", oid);
        args.putString("type", type);
        args.putString("categoryId", from);
        setArguments(args);
    }

    /**
     * Starts one asynchronous GET to the listoffer endpoint with uid, oid and the nonce as path
     * segments, and returns before any offer is loaded.
     */
    public void loadOffers() {

        // Takes a new nonce per call and puts the same value into the JSON object, the URL path
        // and, encrypted, the secret key header.
        Long nonce = ApiClient.generateNonce(12);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api", "listoffer");
            jsonObject.put("uid", uid);
            jsonObject.put("oid", oid);
            jsonObject.put("did", did);
            jsonObject.put("secretkey", nonce);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Line breaks are removed from each encrypted string because key and id become header
        // values, and HTTP header values cannot contain line breaks.
        String para = apiHelper.rsaEncrypt(String.valueOf(jsonObject)).replaceAll("\n", "");
        String key = apiHelper.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", "");
        String id = apiHelper.rsaEncrypt(did).replaceAll("\n", "");

        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("para", para);

        Ion.with(getActivity())
                .load(ApiClient.baseUrl + ApiClient.apiPath + "/listoffer/" + uid + "/" + oid + "/" + nonce)
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, ato)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, key)
                .setHeader(ApiClient.apiKeyHeader, id)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> response) {
                        // On a network or parse failure the exception is only logged; no toast
                        // appears and the screen keeps its current state.
                        if (e != null) {
                            e.printStackTrace();
                            return;
                        }

                        if (response != null) {
                            try {
                                Gson gsonObj = new Gson();
                                // Gson maps the reply through DataResponse, whose data comes from
                                // the "DS" key. A missing key or null result causes a null
                                // dereference below, and the catch reports it as a toast.
                                DataResponse infoResponse = gsonObj.fromJson(response.getResult(), DataResponse.class);
                                ListResponse list = infoResponse.getData();
                                list.getItems();

                                List<ProductDetail> allOffersList = list.getMessages();
                                offers = new ArrayList<ProductDetail>();

                                // Keep only the offers of the selected type
                                for (int i = 0; i < allOffersList.size(); i++) {
                                    // Example: with filterType "A" and product ids "A", "B", "A",
                                    // the first and third offers are copied and offers ends with
                                    // two entries. A null product id makes equals throw, which
                                    // ends the loop in the catch.
                                    String offerType = allOffersList.get(i).getProductId();

                                    if (offerType.equals(filterType) || offerType == filterType) {
                                        ProductDetail offerResp = new ProductDetail();
                                        offerResp.setAmount(allOffersList.get(i).getAmount());
                                        offerResp.setProductId(allOffersList.get(i).getProductId());
                                        offerResp.setDescription(allOffersList.get(i).getDescription());
                                        offerResp.setListId(allOffersList.get(i).getListId());
                                        offerResp.setDetailId(allOffersList.get(i).getDetailId());
                                        offerResp.setTotal(allOffersList.get(i).getTotal());
                                        offerResp.setValue(allOffersList.get(i).getValue());

                                        offers.add(offerResp);
                                    }
                                }
                                // The adapter is set only for a non-empty list; otherwise the text
                                // is shown and any earlier adapter stays in place.
                                if (offers.size() != 0) {
                                    noOfferText.setVisibility(View.GONE);
                                    offerAdapter = new OfferListAdapter(getActivity(), offers, from);
                                    offerListView.setAdapter(offerAdapter);
                                } else {
                                    noOfferText.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception jsonerror) {
                                jsonerror.printStackTrace();
                                Toast.makeText(getActivity(), jsonerror.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

}
