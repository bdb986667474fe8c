/*
 * Fetches the offers for one oid, keeps those whose product id equals the type argument and lists
 * them for a pick. onCreateView reads the arguments and the uid, ato and did preferences before
 * calling loadOffers. The Ion callback in loadOffers fills offers and sets the adapter, or shows
 * the empty-state text. A tap saves the amount as RechargeAmount in the "UserId" preferences,
 * clears the back stack and swaps in RechargeTabsFragment. The back key swaps one in with an empty
 * "amount" argument instead.
 */
package adhoc.app.totalrecharge.fragments;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.RechargeTabsFragment;
import adhoc.app.totalrecharge.adapter.OfferListAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.DataResponse;
import adhoc.app.totalrecharge.api.ListResponse;
import adhoc.app.totalrecharge.api.ProductDetail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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

@SuppressLint("ValidFragment")
public class AllOfferFragment extends DialogFragment {

    ApiClient apiHelper;
    ListView offerListView;
    OfferListAdapter offerAdapter;
    TextView noOfferText;
    /**
     * Set from the arguments in onCreateView; oid is sent with the request, and loadOffers
     * compares each offer's product id against filterType.
     */
    String oid;
    /**
     * from is passed through to OfferListAdapter untouched, while uid, ato and did come from the
     * "UserId" preferences with "" as the default.
     */
    String did, ato, uid, from;
    /**
     * Rebuilt by each handled response and used as the adapter's data, so a row position from a
     * click is a direct index into it.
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
    public AllOfferFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments leave oid, filterType and from null; with a null filterType, no offer
        // that has a product id is kept.
        if (getArguments() != null) {
            oid = getArguments().getString("oid");
            filterType = getArguments().getString("type");
            from = getArguments().getString("categoryId");
        }
        rootView = inflater.inflate(R.layout.fragment_all_offer, container, false);
        offerListView = (ListView) rootView.findViewById(R.id.allOfferListView);
        noOfferText = (TextView) rootView.findViewById(R.id.noOfferText);
        // Shown only once a response leaves no matching offer; an offline start or failed request
        // keeps it hidden.
        noOfferText.setVisibility(View.GONE);
        termsText = (TextView) rootView.findViewById(R.id.rechargeTermsAndCondition);
        String temrsNote = "<b>Note :</b> " + getActivity().getResources().getString(R.string.rechargeTerms);
        termsText.setText(Html.fromHtml(temrsNote));


        apiHelper = new ApiClient(getActivity());

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        uid = sharedPreferences.getString("UID", "");
        ato = sharedPreferences.getString("ATO", "");
        did = sharedPreferences.getString("DID", "");

        // loadOffers needs apiHelper and the three preference values, which is why it runs only
        // after they are set.
        if (apiHelper.isNetworkAvailable()) {
            loadOffers();
        } else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

        // Rows exist only after the adapter is set on a filled offers list, so offers cannot be
        // null when this runs.
        offerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long l) {

                String amount = offers.get(index).getAmount();
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("UserId", Context.MODE_PRIVATE).edit();
                editor.putString("RechargeAmount", amount);
                // The synchronous commit stores the amount before the transaction below replaces
                // this screen.
                editor.commit();

                AllOfferFragment reFragment = new AllOfferFragment();
                // Passing null with the inclusive flag empties the whole back stack, so back from
                // the recharge screen cannot reach this list.
                AllOfferFragment.this.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                RechargeTabsFragment rechargeTabsFragment = new RechargeTabsFragment();
                FragmentTransaction ft = AllOfferFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(reFragment);
                // replace removes whatever fragment_container holds, this list included, and adds
                // a new RechargeTabsFragment with no arguments.
                ft.replace(R.id.fragment_container, rechargeTabsFragment);
                ft.commit();
            }
        });

        // Back key returns to the recharge screen
        rootView.setFocusableInTouchMode(true);
        // Only the focused view receives key events, so the root takes focus here for the back key
        // to reach the listener below.
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Any back key event, press or release alike, runs this block and is consumed;
                // unlike the tap path, it leaves the back stack untouched.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Bundle bundle = new Bundle();
                    // The new RechargeTabsFragment gets an empty "amount" argument, whereas a tap
                    // passes no arguments and stores the amount in preferences instead.
                    bundle.putString("amount", "");
                    RechargeTabsFragment rechargeTabsFragment = new RechargeTabsFragment();
                    FragmentTransaction fms = AllOfferFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                    rechargeTabsFragment.setArguments(bundle);
                    fms.replace(R.id.fragment_container, rechargeTabsFragment);
                    fms.commit();
                    return true;

                }
                return false;
            }
        });
        return rootView;
    }

    /**
     * The keys "type" and "categoryId" end up in filterType and from when onCreateView reads them
     * back, so the key names here and there must match.
     */
    @SuppressLint("ValidFragment")
    public AllOfferFragment(String oid, String type, String from) {
        Bundle args = new Bundle();
        args.putString("oid", oid);
        args.putString("type", type);
        args.putString("categoryId", from);
        setArguments(args);
    }

    /**
     * Sends one asynchronous GET to the listoffer endpoint with uid, oid and the nonce in the
     * path, and returns before the reply arrives.
     */
    public void loadOffers() {

        // Generates a new nonce on each call; the same value is placed in the JSON object,
        // appended to the URL and, encrypted, sent as the secret key header.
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
        // Each encrypted string loses its line breaks, since key and id are sent as header values,
        // which cannot carry them.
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
                        // A failed request or unreadable reply is only logged: no toast appears
                        // and the list keeps whatever it showed.
                        if (e != null) {
                            e.printStackTrace();
                            return;
                        }

                        if (response != null) {
                            try {
                                Gson gsonObj = new Gson();
                                // DataResponse takes its data from the "DS" key; if that key is
                                // missing or the result is null, the null dereference that follows
                                // is caught and shown as a toast.
                                DataResponse infoResponse = gsonObj.fromJson(response.getResult(), DataResponse.class);
                                ListResponse list = infoResponse.getData();
                                list.getItems();

                                List<ProductDetail> allOffersList = list.getMessages();
                                offers = new ArrayList<ProductDetail>();

                                // Keep only the offers of the selected type
                                for (int i = 0; i < allOffersList.size(); i++) {
                                    // For instance, with filterType "B" and product ids "A", "B",
                                    // "B", the last two offers are copied. A null product id
                                    // throws on equals and aborts the loop in the catch.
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
                                // With matches, a new adapter is built over offers; with none,
                                // only the text is shown and any adapter from an earlier response
                                // remains.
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
