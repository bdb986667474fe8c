/*
 * Runs a three-step DTH box booking form. Brands load when the view is created, choosing a brand
 * loads its types, and choosing a type loads its boxes. Each step is an AsyncTask that fetches
 * JSON from ApiClient.baseUrl, turns the "DS"/"LST" array into CircleInfo rows, puts a prompt row
 * at index 0 and gives the spinner a new adapter. The spinner listeners copy ids from the chosen
 * row into fields that the next task's URL and the final booking request read, so the steps must
 * run in brand, type, box order. Proceed checks the form, asks for confirmation, then
 * submitBooking sends everything through Ion and shows the server's "msg".
 */
package adhoc.app.totalrecharge.End_User;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.adapter.CircleInfo;
import adhoc.app.totalrecharge.adapter.CircleSpinnerAdapter;
import adhoc.app.totalrecharge.adapter.OperatorSpinnerAdapter;
import adhoc.app.totalrecharge.adapter.StateSpinnerAdapter;
import adhoc.app.totalrecharge.api.ApiClient;

/**
 * Must sit inside a DthBoxRechargeFragment: onCreateView, both refresh handlers and the booking
 * reply cast getParentFragment() to that type to read its rootView or call loadRechargeForm.
 */
public class DthRechargeFragment extends Fragment {

    /**
     * Used only on the UI thread, for network checks before loads and before booking; each load
     * task builds its own ApiClient for the HTTP call.
     */
    ApiClient apiClient;

    /**
     * Each server row keeps "BBI" in label and "BBN" in code; index 0 is a prompt row with only
     * code set. The spinner's adapter is built over this same list, so a spinner position is also
     * a list index.
     */
    ArrayList<CircleInfo> brandList = new ArrayList<>();
    /**
     * Each row keeps "BBI" in label, "BTI" in id and "BTN" in title, with a prompt row at index 0.
     */
    ArrayList<CircleInfo> typeList = new ArrayList<>();
    /**
     * Each row keeps "BID" in subtitle, "BBI" in label, "BTI" in id, "PCO" in extra, "PNM" in
     * value and "SRT" in description, with a prompt row at index 0.
     */
    ArrayList<CircleInfo> boxList = new ArrayList<>();

    Spinner brandSpinner, typeSpinner, boxSpinner;
    EditText nameInput, numberInput, addressInput, quantityInput, addressTwoInput;
    Button proceedButton;
    SwipeRefreshLayout refreshLayout;
    /**
     * brandId comes from the brand row's label and feeds TypeLoadTask and the booking's "bbi".
     * typeBrandId and typeId come from the type row and feed BoxLoadTask, and typeId also feeds
     * "bti". boxId feeds "bid". The customer fields are filled on each Proceed click.
     */
    String userId, brandId, typeBrandId, typeId, accessToken, boxId, customerName, customerNumber, customerAddress, quantity, customerAddressTwo;
    /**
     * Each load task's onPreExecute and submitBooking replace this field, and each completion
     * dismisses whichever dialog it holds at that moment.
     */
    ProgressDialog progressDialog;

    /**
     * Zero means the prompt row is chosen. The int default is 0, so Proceed refuses to book until
     * all three spinners have a real row selected.
     */
    int brandPosition, typePosition, boxPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_end_user_dthboxrecharge, container, false);

        brandSpinner = (Spinner) view.findViewById(R.id.spinner1);
        typeSpinner = (Spinner) view.findViewById(R.id.spinner2);
        boxSpinner = (Spinner) view.findViewById(R.id.spinner3);
        nameInput = (EditText) view.findViewById(R.id.dth_user_name);
        numberInput = (EditText) view.findViewById(R.id.dth_user_number);
        addressInput = (EditText) view.findViewById(R.id.dth_user_address);
        proceedButton = (Button) view.findViewById(R.id.proceed);
        addressTwoInput = (EditText) view.findViewById(R.id.dth_user_addresstwo);
        quantityInput = (EditText) view.findViewById(R.id.dth_user_quantity);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);

        // The cast happens while the view is being built, so using this fragment under any other
        // parent fails here.
        DthBoxRechargeFragment parentFragment = (DthBoxRechargeFragment)getParentFragment();
        TextView refreshText = (TextView) parentFragment.rootView.findViewById(R.id.refreshText);

        // A missing key yields an empty string, and Proceed's accessToken.isEmpty() check then
        // blocks booking.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = sharedPreferences.getString("UID", "");
        accessToken = sharedPreferences.getString("ATO","");

        apiClient = new ApiClient(getContext());
        // Without a connection no adapter is set, so the brand spinner stays empty until a refresh
        // succeeds.
        if (apiClient.isNetworkAvailable()) {
            try {
                new BrandLoadTask().execute(new Void[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

        brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // For example, picking the third entry gives i = 2, which is the second row from
                // the server, because the prompt occupies index 0.
                brandPosition = i;

                CircleInfo selectedBrand = brandList.get(i);

                // brandId is overwritten for every choice, including the prompt row; only a
                // nonzero position starts TypeLoadTask.
                brandId = selectedBrand.getLabel();

                // position 0 is the "Select" prompt entry
                if(brandPosition != 0) {

                    try {
                        new TypeLoadTask().execute(new Void[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                typePosition = i;

                // typeList.get(i) relies on the adapter being built over typeList, so both share
                // the same indexing.
                CircleInfo selectedType = typeList.get(i);

                typeBrandId = selectedType.getLabel();
                // BoxLoadTask reads typeBrandId and typeId together, so both are taken from the
                // same row here.
                typeId = selectedType.getId();

                if(typePosition != 0) {

                    try {
                        new BoxLoadTask().execute(new Void[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        boxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                boxPosition = i;

                CircleInfo selectedBox = boxList.get(i);

                // The box id is stored in subtitle (from "BID"), not in label or id, which here
                // hold the brand and type ids.
                boxId = selectedBox.getSubtitle();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Copying the inputs into fields lets the Yes handler, which runs later, send the
                // values read at the moment of this click.
                customerName = nameInput.getText().toString();
                customerNumber = numberInput.getText().toString();
                customerAddress = addressInput.getText().toString();
                quantity = quantityInput.getText().toString();
                customerAddressTwo = addressTwoInput.getText().toString();

                if (apiClient.isNetworkAvailable()){
                    // The second address line is optional, and quantity only has to be non-empty.
                    // All three spinners must be off their prompt rows, and accessToken must be
                    // set.
                    if (!customerName.isEmpty() && !customerNumber.isEmpty() && !customerAddress.isEmpty() && brandPosition!=0 && typePosition!=0 && boxPosition!=0 && !quantity.isEmpty() && !accessToken.isEmpty()){
                        new AlertDialog.Builder(getActivity())
                                .setMessage("Do you want to book DTH \n name "+customerName +"\n Number "+customerNumber+ "\n Address "+customerAddress+ "\n Quantity"+quantity)
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        try {
                                            submitBooking(customerName, customerNumber, customerAddress,customerAddressTwo,quantity);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("No", null)
                                .show();
                    }else {
                        // Only empty text inputs add a line here; a spinner left on its prompt or
                        // an empty accessToken adds nothing to the message.
                        StringBuffer messageBuffer = new StringBuffer();

                        if (customerName.isEmpty()) {
                            messageBuffer.append("Please Enter Name\n");
                        }
                        if (customerNumber.isEmpty()){
                            messageBuffer.append("Please Enter Number\n");
                        }
                        if (customerAddress.isEmpty()){
                            messageBuffer.append("Please Enter Address\n");
                        }
                        if (quantity.isEmpty()){
                            messageBuffer.append("Please Enter Quantity\n");
                        }

                        Toast.makeText(getActivity(), messageBuffer,Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Clearing first empties the inputs at once, and the spinners drop back to their
                // prompt rows while the brand list is fetched again.
                resetForm();

                if (apiClient.isNetworkAvailable()){
                    try {
                        new BrandLoadTask().execute(new Void[0]);

                        ((DthBoxRechargeFragment)getParentFragment()).loadRechargeForm();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }

                // The refresh spinner stops as soon as the tasks have started, not when they
                // finish; the progress dialog covers the load itself.
                refreshLayout.setRefreshing(false);
            }
        });

        // refreshText lives in DthBoxRechargeFragment's header, outside this fragment's layout. Each new
        // layout replaces the listener set before.
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the refresh indicator for a tap on the parent's text, matching the look of
                // a swipe; it is turned off again once the reload has started.
                refreshLayout.setRefreshing(true);

                resetForm();

                if (apiClient.isNetworkAvailable()){
                    try {
                        new BrandLoadTask().execute(new Void[0]);

                        ((DthBoxRechargeFragment)getParentFragment()).loadRechargeForm();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }

                refreshLayout.setRefreshing(false);
            }
        });

        return view;
    }


    /**
     * Sets the type and box spinners to the prompt row but keeps their loaded lists. If a listener
     * runs for these prompt rows, its nonzero check starts no load task.
     */
    public void resetForm() {
        nameInput.setText("");
        numberInput.setText("");
        addressInput.setText("");
        addressTwoInput.setText("");
        quantityInput.setText("");
        typeSpinner.setSelection(0);
        boxSpinner.setSelection(0);
        brandSpinner.setSelection(0);
    }

    /**
     * Name, number, addresses and quantity come in as arguments, while brandId, typeId, boxId,
     * userId and accessToken are read from the fields the listeners and onCreateView filled.
     */
    public void submitBooking(String name, String number, String address, String addresstwo, String quantity) {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        // appendQueryParameter percent-encodes each value, so a space or "&" in a name or address
        // stays inside its own parameter.
        Uri.Builder uri = Uri.parse(ApiClient.baseUrl)
                .buildUpon()
                .appendQueryParameter("api", "adddthbox")
                .appendQueryParameter("bbi", brandId)
                .appendQueryParameter("bti", typeId)
                .appendQueryParameter("bid", boxId)
                .appendQueryParameter("qty",quantity)
                .appendQueryParameter("uid",userId)
                .appendQueryParameter("cnm", name)
                .appendQueryParameter("cno",number)
                .appendQueryParameter("ad1", address)
                .appendQueryParameter("ad2", addresstwo)
                .appendQueryParameter("ato", accessToken);

        String url = uri.build().toString();

        // Ion.with(this) ties the request to this fragment; the callback gets either an exception
        // or the response wrapper holding the parsed JSON object.
        Ion.with(this).load(url)
                .asJsonObject()
                .withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {

                        // Dismissed first so the dialog closes on an error as well as on a reply.
                        // An error asks the user to try again, and the form stays filled.
                        progressDialog.dismiss();

                        if (e != null) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
                        } else {
                            if (result != null) {
                                // The reply must be a JSON object with a boolean "res" and a
                                // string "msg"; the value of "res" picks the branch below.
                                Boolean res = result.getResult().get("res").getAsBoolean();
                                if (res) {
                                    String msg = result.getResult().get("msg").getAsString();
                                    Log.e("Login Integration", "Login successfull ..." + msg);
                                    // On success the dialog can't be cancelled, so the form is
                                    // cleared and the parent reloaded only when the user presses
                                    // Ok.
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Booking Status")
                                            .setMessage(msg)
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,int id) {
                                                    ((DthBoxRechargeFragment)getParentFragment()).loadRechargeForm();

                                                    resetForm();
                                                    dialog.dismiss();

                                                }
                                            })
                                            .show();
                                } else {
                                    if (!res) {
                                        String msg = result.getResult().get("msg").getAsString();
                                        // On a refusal the message appears both as a toast and in
                                        // a dialog, and the form stays filled so the user can
                                        // correct it and retry.
                                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("Booking Status")
                                                .setMessage(msg)
                                                .setCancelable(false)
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,int id) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Uses a raw AsyncTask: doInBackground hands off to fetchBrands on the worker thread, and
     * onPostExecute hands the String to populateBrands on the UI thread after onPreExecute has
     * shown the dialog.
     */
    public class BrandLoadTask extends AsyncTask {

        protected String fetchBrands(Void... voids) {

            // Runs off the UI thread and returns httpGetSimple's result as is; populateBrands
            // skips parsing when that result is null.
            ApiClient apiClient = new ApiClient(getContext());

            // Built by plain concatenation, so accessToken goes into the query without encoding.
            String url = ApiClient.baseUrl + "?api=listboxbrand&ato=" + accessToken;

            String response = apiClient.httpGetSimple(url);

            Log.e("Integrating", "Response from url: " + response);

            return response;
        }

        protected void populateBrands(String response){

            super.onPostExecute(response);

            // Dismissed before the null check, so a failed fetch still closes the dialog.
            progressDialog.dismiss();
            if (response != null) {
                try {
                    JSONObject jsonObject = null;

                    try {
                        // If the body can't be parsed, jsonObject stays null and the next line
                        // throws; the outer catch then ends the method with brandList and the
                        // spinner unchanged.
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Expects a reply shaped like {"DS":{"LST":[...]}}; a missing "DS" or "LST"
                    // makes the chained call throw into the outer catch.
                    JSONObject optJS = jsonObject.optJSONObject("DS");

                    JSONArray optJA = optJS.optJSONArray("LST");

                    // Cleared here on the UI thread, which the spinner's adapter reads, so a reload
                    // does not append to the previous entries.
                    brandList.clear();
                    for (int i = 0; i < optJA.length(); i++) {

                        JSONObject jsonObj = null;
                        try {
                            jsonObj = optJA.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // optString returns an empty string for a missing key, so a row without
                        // "BBI" still gets added, with an empty label.
                        String bbi = jsonObj.optString("BBI").toString();
                        String bbn = jsonObj.optString("BBN").toString();

                        CircleInfo info = new CircleInfo();

                        info.setLabel(bbi);
                        info.setCode(bbn);

                        brandList.add(info);
                    }

                    CircleInfo info = new CircleInfo();
                    info.setCode("Select DTH ");

                    // The prompt is inserted after the loop, so server row k ends up at position
                    // k+1; with three brands the list holds four entries.
                    brandList.add(0,info);

                    // When getActivity() returns null the adapter is not built, but the parsed list is kept.
                    if (getActivity() != null) {
                        // A fresh adapter is built on every load, and the spinner's selection
                        // starts again from the prompt.
                        CircleSpinnerAdapter adapter =
                                new CircleSpinnerAdapter(getActivity(), R.layout.electricity_circle_spinner, R.id.electricity_text, brandList);
                        brandSpinner.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchBrands((Void[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            populateBrands((String)o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }
    }

    public class TypeLoadTask extends AsyncTask{

        protected String fetchTypes(Void... voids) {

            ApiClient apiClient = new ApiClient(getContext());

            // Uses the brandId copied by the brand listener, so this task must start only after a
            // real brand row has been chosen.
            String url = ApiClient.baseUrl + "?api=getboxtype&bbi=" + brandId + "&ato=" + accessToken;

            String response = apiClient.httpGetSimple(url);

            Log.e("Integrating", "Response from url: " + response);

            return response;
        }

        protected void populateTypes(String response){

            super.onPostExecute(response);

            // As in the brand task, the dialog closes before the null check, so an empty response
            // still clears it.
            progressDialog.dismiss();
            if (response != null) {
                try {
                    try {
                        JSONObject jsonObject = null;

                        try {
                            // A parse failure leaves jsonObject null; the null dereference below
                            // falls to the catch, leaving the type spinner's previous contents.
                            jsonObject = new JSONObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONObject optJS = jsonObject.optJSONObject("DS");

                        JSONArray optJA = optJS.optJSONArray("LST");

                        // Cleared only after "DS" and "LST" have been read; a reply missing either
                        // leaves the earlier types in place.
                        typeList.clear();
                        for (int i = 0; i < optJA.length(); i++) {

                            JSONObject jsonObj = null;
                            try {
                                jsonObj = optJA.getJSONObject(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String bbi = jsonObj.optString("BBI").toString();
                            String bti = jsonObj.optString("BTI").toString();
                            // Keeps the brand id echoed in each row as well; the type listener
                            // later copies that label into typeBrandId.
                            String btn = jsonObj.optString("BTN").toString();

                            CircleInfo info = new CircleInfo();

                            info.setLabel(bbi);
                            info.setTitle(btn);
                            info.setId(bti);

                            typeList.add(info);
                        }

                        CircleInfo info = new CircleInfo();
                        info.setTitle("Select DTH Type");

                        // Unlike the brand task, the adapter is built without checking
                        // getActivity(); if that throws, the catch below swallows it.
                        typeList.add(0, info);

                        StateSpinnerAdapter adapter =
                                new StateSpinnerAdapter(getActivity(), R.layout.electricity_circle_spinner, R.id.electricity_text, typeList);
                        typeSpinner.setAdapter(adapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchTypes((Void[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            populateTypes((String)o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

    }

    public class BoxLoadTask extends AsyncTask{

        protected String fetchBoxes(Void... voids) {

            ApiClient apiClient = new ApiClient(getContext());

            // Sends typeBrandId, the brand id echoed in the chosen type row, together with typeId,
            // rather than the brandId field.
            String url = ApiClient.baseUrl + "?api=getbox&bbi=" + typeBrandId + "&bti=" + typeId + "&ato=" + accessToken;

            String response = apiClient.httpGetSimple(url);

            Log.e("Integrating", "Response from url: " + response);

            return response;
        }

        protected void populateBoxes(String response){

            super.onPostExecute(response);

            // The try here also wraps the dismiss, so any failure from the dismiss through to
            // setting the adapter ends the method without rethrowing.
            try {
                progressDialog.dismiss();
                if (response != null) {
                    JSONObject jsonObject = null;

                    try {
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject optJS = jsonObject.optJSONObject("DS");

                    JSONArray optJA = optJS.optJSONArray("LST");

                    // Cleared only after the reply's structure has been read, so a malformed reply
                    // keeps the previous boxes listed.
                    boxList.clear();
                    for (int i = 0; i < optJA.length(); i++) {
                        JSONObject jsonObj = null;
                        try {
                            jsonObj = optJA.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String bid = jsonObj.optString("BID").toString();
                        String bbi = jsonObj.optString("BBI").toString();
                        String bti = jsonObj.optString("BTI").toString();
                        String pco = jsonObj.optString("PCO").toString();
                        String pnm = jsonObj.optString("PNM").toString();
                        // Every key is read with optString, so missing keys become empty strings
                        // rather than failing the row.
                        String srt = jsonObj.optString("SRT").toString();

                        CircleInfo info = new CircleInfo();

                        info.setSubtitle(bid);
                        info.setLabel(bbi);
                        info.setId(bti);
                        info.setExtra(pco);
                        info.setValue(pnm);
                        info.setDescription(srt);

                        boxList.add(info);
                    }

                    CircleInfo info = new CircleInfo();
                    // The prompt text goes into value, the same field that server rows fill from
                    // "PNM".
                    info.setValue("Select DTH Type");

                    boxList.add(0, info);

                    // The box list uses OperatorSpinnerAdapter, while brands and types use
                    // CircleSpinnerAdapter and StateSpinnerAdapter, each built over its own list.
                    OperatorSpinnerAdapter adapter =
                            new OperatorSpinnerAdapter(getActivity(), R.layout.electricity_circle_spinner, R.id.electricity_text, boxList);
                    boxSpinner.setAdapter(adapter);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchBoxes((Void[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            populateBoxes((String)o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the shared progressDialog; populateBoxes dismisses whichever dialog the
            // field holds when it runs.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }
    }
}
