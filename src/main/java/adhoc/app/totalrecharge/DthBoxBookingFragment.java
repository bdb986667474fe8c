/*
 * Shows a DTH box booking form with three chained spinners (brand, then type, then box) and sends
 * the booking to the server. Each list is loaded by an AsyncTask that signs its GET with an
 * RSA-encrypted nonce and device id. Choosing a real entry in one spinner stores its ids in shared
 * fields and starts the task for the next spinner. The box task and bookDth read those stored ids.
 * Proceed checks the inputs and asks for confirmation, and bookDth then posts an encrypted JSON
 * payload through Ion. On success it tells the parent BookingTabFragment to reload its bookings
 * and clears the form.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.adapter.CircleInfo;
import adhoc.app.totalrecharge.adapter.CircleSpinnerAdapter;
import adhoc.app.totalrecharge.adapter.OperatorSpinnerAdapter;
import adhoc.app.totalrecharge.adapter.StateSpinnerAdapter;
import adhoc.app.totalrecharge.api.ApiClient;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parent must be a BookingTabFragment: onCreateView reads its rootView, and a successful
 * booking calls its loadBookings.
 */
public class DthBoxBookingFragment extends android.support.v4.app.Fragment {

    Spinner brandSpinner, typeSpinner, boxSpinner;
    EditText nameField, numberField, addressField, quantityField, addressTwoField;
    Button proceedButton;
    /**
     * Each list holds server rows plus a hint entry at index 0 once its task finishes, so position
     * 0 always means "nothing chosen".
     */
    ArrayList<CircleInfo> brandItems = new ArrayList<>();
    ArrayList<CircleInfo> typeItems = new ArrayList<>();
    ArrayList<CircleInfo> boxItems = new ArrayList<>();
    /**
     * Last selected position of each spinner. Zero is the hint, and proceed refuses to book while
     * any of them is zero.
     */
    int brandPosition, typePosition, boxPosition;
    /**
     * brandId is the chosen brand's label, boxTypeId and typeId are the chosen type's label and
     * id, and boxId is the chosen box's subtitle. The listeners write them and the later tasks and
     * bookDth read them.
     */
    String brandId, boxTypeId, typeId, boxId, userId;
    /**
     * Each list task and each booking puts its own new dialog here before its call and dismisses
     * whatever is stored here when its call returns.
     */
    ProgressDialog progressDialog;
    String customerName, customerNumber, customerAddress, quantity, customerAddressTwo;
    /**
     * Read once from preferences in onCreateView. did is encrypted into every request's API key
     * header, and ato is sent as the auth token on booking.
     */
    String ato, did;
    /**
     * Used on the UI thread for network checks, dialogs and encryption. Each background task
     * builds its own ApiClient instead.
     */
    ApiClient apiHelper;
    SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dth_box_booking_main, container, false);

        brandSpinner = (Spinner) rootView.findViewById(R.id.spinner1);
        typeSpinner = (Spinner) rootView.findViewById(R.id.spinner2);
        boxSpinner = (Spinner) rootView.findViewById(R.id.spinner3);
        nameField = (EditText) rootView.findViewById(R.id.dth_user_name);
        numberField = (EditText) rootView.findViewById(R.id.dth_user_number);
        addressField = (EditText) rootView.findViewById(R.id.dth_user_address);
        proceedButton = (Button) rootView.findViewById(R.id.proceed);
        addressTwoField = (EditText) rootView.findViewById(R.id.dth_user_addresstwo);
        quantityField = (EditText) rootView.findViewById(R.id.dth_user_quantity);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);

        // refreshText is in the rootView of the parent BookingTabFragment, not in this
        // fragment's layout. The cast fails under any other parent.
        TextView refreshText = (TextView) ((BookingTabFragment)getParentFragment()).rootView.findViewById(R.id.refreshText);
        // Preferences file "UserId", private mode. UID, ATO and DID default to "", and an empty ATO
        // blocks proceed.
        SharedPreferences userInfo = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = userInfo.getString("UID", "");
        ato = userInfo.getString("ATO", "");
        did = userInfo.getString("DID", "");

        apiHelper = new ApiClient(getContext());

        // The brand list loads only when the network is up. Otherwise all three spinners stay
        // empty until a swipe or a tap on refreshText reloads them.
        if(apiHelper.isNetworkAvailable()) {
            try {
                new BrandListTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

        brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                brandPosition = position;
                // The list must already hold a row at this position, which holds once a task has
                // set an adapter built from the same list.
                CircleInfo brandItem = brandItems.get(position);
                brandId = brandItem.getLabel();
                // Only a real brand starts the type fetch. For example, choosing position 2 loads
                // types for that brand's label. Going back to the hint fetches nothing and leaves
                // the type and box lists as they were.
                if(brandPosition != 0) {
                    try {
                        new TypeListTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                typePosition = position;
                // The type row supplies two values: its label becomes boxTypeId and its id becomes
                // typeId. BoxListTask puts both into its URL path.
                CircleInfo typeItem = typeItems.get(position);
                boxTypeId = typeItem.getLabel();
                typeId = typeItem.getId();
                // As with brands, only a non-hint type triggers the box fetch.
                if(typePosition != 0) {
                    try {
                       new BoxListTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        boxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boxPosition = position;
                // Choosing a box starts no request. The subtitle stored here becomes the bid sent
                // by bookDth.
                CircleInfo boxItem = boxItems.get(position);
                boxId = boxItem.getSubtitle();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values are copied into fields here because the confirmation dialog's Yes
                // handler reads them later.
                customerName = nameField.getText().toString();
                customerNumber = numberField.getText().toString();
                customerAddress = addressField.getText().toString();
                quantity = quantityField.getText().toString();
                customerAddressTwo = addressTwoField.getText().toString();

                if(apiHelper.isNetworkAvailable()) {
                    // Any empty required text, any spinner still on its hint, or an empty ato
                    // blocks the booking. The second address line is optional.
                    if (customerName.isEmpty() || customerNumber.isEmpty() || customerAddress.isEmpty() || brandPosition == 0 || typePosition == 0 || boxPosition == 0 || quantity.isEmpty() || ato.isEmpty()) {
                        // Only the four text checks add lines. If the block comes from a spinner
                        // on its hint or an empty ato, the toast shows an empty message.
                        StringBuffer stringBuffer = new StringBuffer();
                            if(customerName.isEmpty()){
                            stringBuffer.append("Please Enter Name\n");
                            }
                            if(customerNumber.isEmpty()){
                            stringBuffer.append("Please Enter Number\n");
                            }
                            if(customerAddress.isEmpty()){
                            stringBuffer.append("Please Enter Address\n");
                            }
                            if(quantity.isEmpty()){
                            stringBuffer.append("Please Enter Quantity\n");
                        }
                        Toast.makeText(getActivity(), stringBuffer, Toast.LENGTH_SHORT).show();
                    } else {
                            // The dialog cannot be cancelled, so the user must answer Yes or No.
                            // No simply closes it.
                            new android.app.AlertDialog.Builder(getActivity())
                                    .setMessage("Do you want to book DTH \n name " + customerName + "\n Number " + customerNumber + "\n Address " + customerAddress + "\n Quantity" + quantity)
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // Runs on the UI thread. Any exception thrown while
                                                // bookDth sets up the request is printed, and the
                                                // dialog still closes.
                                                bookDth(customerName, customerNumber, customerAddress, customerAddressTwo, quantity);
                                            }catch(Exception e){
                                                e.printStackTrace();
                                            }
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("No", null)
                                    .show();

                        }
                    } else{
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Pull to refresh clears the form and reloads brands from scratch. Type and box lists
        // refill only after new selections.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetForm();
                if(apiHelper.isNetworkAvailable()) {
                    try {
                        new BrandListTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                // The spinner is stopped at once, because the task runs asynchronously. The task's
                // own progress dialog is what shows loading.
                refreshLayout.setRefreshing(false);
            }
        });

        // Tapping the parent's refreshText does the same reload as a swipe. The refresh indicator
        // is switched on and off within this same handler.
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.setRefreshing(true);
                resetForm();
                if(apiHelper.isNetworkAvailable()) {
                    try {
                        new BrandListTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    /**
     * Clears the text fields and puts every spinner back on its hint. The selection listeners then
     * see position 0 and start no fetch, and the spinners keep their old entries until the lists
     * are reloaded.
     */
    public void resetForm(){
        nameField.setText("");
        numberField.setText("");
        addressField.setText("");
        addressTwoField.setText("");
        quantityField.setText("");
        typeSpinner.setSelection(0);
        boxSpinner.setSelection(0);
        brandSpinner.setSelection(0);
    }

    /**
     * A raw AsyncTask: doInBackground returns the response String as an Object, and onPostExecute
     * casts it back.
     */
    public class BrandListTask extends AsyncTask{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request, so the loading dialog is showing by the
            // time the GET starts.
            progressDialog = apiHelper.showLoadingDialog(getActivity());
        }

        @Override
        protected String doInBackground(Object[] params) {
            // Runs on a worker thread, so the blocking httpGet happens off the UI thread.
            ApiClient apiClient = new ApiClient(getContext());
            Long nonce = ApiClient.generateNonce(12);
            // The nonce's decimal text is RSA-encrypted and newlines are stripped so it fits in
            // one header value. The same nonce also ends the URL path.
            String secretKey = apiClient.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", "");
            String apiKey = apiClient.rsaEncrypt(did).replaceAll("\n", "");
            // The URL is the base URL plus the API path plus /listboxbrand/ plus the nonce. The
            // encrypted nonce and the encrypted device id go along as secret key and API key.
            String response = apiClient.httpGet(ApiClient.baseUrl + ApiClient.apiPath + "/listboxbrand/" + nonce, secretKey, apiKey);
            Log.e("Integrating", "Response from url: " + response);
            // The list is emptied here and refilled in onPostExecute. A null response leaves it
            // empty.
            brandItems.clear();
            return response;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            String response = (String) o;
            apiHelper.dismissDialog(progressDialog);
            // With a null response the existing adapter stays attached, and nothing is refilled.
            if (response != null) {
                try {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Expects a body of the form {"DS":{"LST":[...]}}. Any failure in parsing or
                    // walking it lands in the outer catch, which leaves brandItems with whatever
                    // rows were added so far.
                    JSONArray brandResponse = json.optJSONObject("DS").optJSONArray("LST");
                    for (int i = 0; i < brandResponse.length(); i++) {
                        CircleInfo brandInfo = new CircleInfo();
                        JSONObject brandObject = null;
                        try {
                            brandObject = brandResponse.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Each row's BBI becomes the label, which the brand listener reads as
                        // brandId. BBN becomes the code.
                        String brandBookingId = brandObject.optString("BBI").toString();
                        String brandBookingName = brandObject.optString("BBN").toString();
                        brandInfo.setLabel(brandBookingId);
                        brandInfo.setCode(brandBookingName);
                        brandItems.add(brandInfo);
                    }
                    CircleInfo brandInfoHint = new CircleInfo();
                    brandInfoHint.setCode("Select DTH ");
                    // The hint is inserted at index 0 after the loop, so server rows start at
                    // position 1. For example, two brands give a size-3 list with real positions 1
                    // and 2.
                    brandItems.add(0, brandInfoHint);

                    // The adapter is built only while getActivity() is non-null. Otherwise the refilled list
                    // is not attached.
                    if (getActivity() != null) {
                        CircleSpinnerAdapter brandSpinnerAdapter = new CircleSpinnerAdapter(getActivity(), R.layout.electricity_circle_spinner, R.id.electricity_text, brandItems);
                        brandSpinner.setAdapter(brandSpinnerAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same request pattern as BrandListTask, with the brand stored in brandId added to the path.
     */
    public class TypeListTask extends AsyncTask{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The processing dialog is created without an activity argument, unlike the loading
            // dialog used by the other two tasks.
            progressDialog = apiHelper.showProcessingDialog();
        }

        @Override
        protected String doInBackground(Object[] params) {
            ApiClient apiClient = new ApiClient(getContext());
            Long nonce = ApiClient.generateNonce(12);
            String secretKey = apiClient.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", "");
            String apiKey = apiClient.rsaEncrypt(did).replaceAll("\n","");
            // brandId is read on the worker thread when the request is built, so it is the brand
            // selected most recently before this point.
            String response = apiClient.httpGet(ApiClient.baseUrl + ApiClient.apiPath + "/getboxtype/" + brandId + "/" + nonce, secretKey, apiKey);
            Log.e("Integrating", "Response from url: " + response);
            typeItems.clear();
            return response;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            String response = (String) o;
            // The outer try also covers the dialog dismissal, so a failure there does not stop the
            // task from finishing.
            try {
                apiHelper.dismissDialog(progressDialog);
                if (response != null) {
                    try {
                        JSONObject json = null;
                        try {
                            json = new JSONObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        JSONArray typeResponse = json.optJSONObject("DS").optJSONArray("LST");
                        for (int i = 0; i < typeResponse.length(); i++) {
                            CircleInfo typeInfo = new CircleInfo();
                            JSONObject typeObject = null;
                            try {
                                typeObject = typeResponse.getJSONObject(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Each row yields three values. BBI becomes the label (boxTypeId), BTI
                            // becomes the id (typeId), and BTN becomes the title.
                            String boxBookingId = typeObject.optString("BBI").toString();
                            String boxCode = typeObject.optString("BTI").toString();
                            String boxTypeName = typeObject.optString("BTN").toString();

                            typeInfo.setLabel(boxBookingId);
                            typeInfo.setTitle(boxTypeName);
                            typeInfo.setId(boxCode);
                            typeItems.add(typeInfo);
                        }
                        // The type hint carries only a title. The type listener reads its label
                        // and id as typeId and boxTypeId whenever position 0 is selected.
                        CircleInfo typeInfoHint = new CircleInfo();
                        typeInfoHint.setTitle( "Select DTH Type");
                        typeItems.add(0, typeInfoHint);

                        // The adapter is built here without the getActivity() null check that
                        // BrandListTask uses.
                        StateSpinnerAdapter typeSpinnerAdapter = new StateSpinnerAdapter(getActivity(), R.layout.electricity_circle_spinner, R.id.electricity_text, typeItems);
                        typeSpinner.setAdapter(typeSpinnerAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the boxes for the chosen type, using the same nonce and key headers as the other
     * list tasks.
     */
    public class BoxListTask extends AsyncTask{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = apiHelper.showLoadingDialog(getActivity());
        }

        @Override
        protected String doInBackground(Object[] params) {
            ApiClient apiClient = new ApiClient(getContext());
            Long nonce = ApiClient.generateNonce(12);
            String secretKey = apiClient.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", "");
            String apiKey = apiClient.rsaEncrypt(did).replaceAll("\n","");
            // Both type values go into the path as /getbox/{boxTypeId}/{typeId}/{nonce}.
            String response = apiClient.httpGet(ApiClient.baseUrl + ApiClient.apiPath + "/getbox/" + boxTypeId + "/" + typeId + "/" + nonce, secretKey, apiKey);
            Log.e("Integrating", "Response from url: " + response);
            boxItems.clear();
            return response;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            String response = (String) o;
            try {
                apiHelper.dismissDialog(progressDialog);
                if (response != null) {
                    // A JSON error leaves json null, and the exception it then causes is caught by
                    // the outer try.
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONArray boxResponse = json.optJSONObject("DS").optJSONArray("LST");
                    for (int i = 0; i < boxResponse.length(); i++) {
                        CircleInfo boxInfo = new CircleInfo();
                        JSONObject boxObject = null;
                        try {
                            boxObject = boxResponse.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // This local boxId shadows the field, so the field changes only when a box
                        // is selected in the spinner.
                        String boxId = boxObject.optString("BID").toString();
                        String boxBookingId = boxObject.optString("BBI").toString();
                        String boxCode = boxObject.optString("BTI").toString();
                        String boxProviderCode = boxObject.optString("PCO").toString();
                        String boxProviderName = boxObject.optString("PNM").toString();
                        String serialNo = boxObject.optString("SRT").toString();

                        // BID becomes the subtitle, which is the only value the box listener
                        // reads. The other five fields are stored for the spinner adapter.
                        boxInfo.setSubtitle(boxId);
                        boxInfo.setLabel(boxBookingId);
                        boxInfo.setId(boxCode);
                        boxInfo.setExtra(boxProviderCode);
                        boxInfo.setValue(boxProviderName);
                        boxInfo.setDescription(serialNo);

                        boxItems.add(boxInfo);
                    }
                    // The hint sets only the value, and it is inserted at index 0, so server rows
                    // start at position 1.
                    CircleInfo boxInfoHint = new CircleInfo();
                    boxInfoHint.setValue( "Select DTH Type");
                    boxItems.add(0, boxInfoHint);
                    OperatorSpinnerAdapter boxSpinnerAdapter = new OperatorSpinnerAdapter(getActivity(), R.layout.electricity_circle_spinner, R.id.electricity_text, boxItems);
                    boxSpinner.setAdapter(boxSpinnerAdapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from the confirmation dialog on the UI thread, so all RSA encryption here runs on the
     * UI thread before Ion sends the request.
     */
    public void bookDth(String name, String number, String address, String address2, String quantity){
        progressDialog = apiHelper.showProcessingDialog();
        Uri builtUri = Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "adddthbox")
                .appendQueryParameter("bbi", brandId)
                .appendQueryParameter("bti", typeId)
                .appendQueryParameter("bid", boxId)
                .appendQueryParameter("qty", quantity)
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("cnm", name)
                .appendQueryParameter("cno", number)
                .appendQueryParameter("ad1", address)
                .appendQueryParameter("ad2", address2)
                .appendQueryParameter("ato", ato)
                .appendQueryParameter("did", did)
                .build();
        String requestUrl = builtUri.toString();
        // One nonce serves two purposes: it goes inside the encrypted payload as secretkey, and,
        // encrypted separately, in the secret key header.
        Long nonce = ApiClient.generateNonce(12);
        // The payload uses the ids stored by the spinner listeners at confirm time. ato is left
        // out of the payload and travels as the auth token header instead.
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("api", "adddthbox");
            parameters.put("bbi", brandId);
            parameters.put("bti", typeId);
            parameters.put("bid", boxId);
            parameters.put("qty", quantity);
            parameters.put("uid", userId);
            parameters.put("cnm", name);
            parameters.put("cno", number);
            parameters.put("ad1", address);
            parameters.put("ad2", address2);
            parameters.put("did", did);
            parameters.put("secretkey", nonce);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole JSON text is RSA-encrypted as one string, and newlines are stripped so the
        // value is a single line. It is then wrapped as the body {"para": <ciphertext>}.
        String newParameters = String.valueOf(parameters);
        String encryptedparameters = apiHelper.rsaEncrypt(newParameters).replaceAll("\n", "");
        String encryptedSecretKey = apiHelper.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", "");
        String encryptedApiKey = apiHelper.rsaEncrypt(did).replaceAll("\n", "");
        JsonObject params = new JsonObject();
        params.addProperty("para", encryptedparameters);
        // Ion.with(this) ties the request to this fragment. The callback receives both the parsed
        // JSON and the HTTP response.
        Ion.with(this)
                .load(ApiClient.baseUrl + ApiClient.apiPath + "adddthbox")
                .setHeader(ApiClient.authTokenHeader, ato)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, encryptedSecretKey)
                .setHeader(ApiClient.apiKeyHeader, encryptedApiKey)
                .setJsonObjectBody(params)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        // The dialog is dismissed first, whatever the result.
                        apiHelper.dismissDialog(progressDialog);
                        // A transport or parse error is only printed, and the user sees no
                        // message.
                        if (e != null) {
                            e.printStackTrace();
                            // something went wrong
                        } else {
                            if (result != null) {
                                // The reply must carry a boolean res and a string msg. Both are
                                // read from the parsed body.
                                Boolean success = result.getResult().get("res").getAsBoolean();
                                // On success the message is shown in a dialog that cannot be
                                // cancelled. Its Ok button reloads the parent's bookings and then
                                // clears this form.
                                if (success) {
                                    String message = result.getResult().get("msg").getAsString();
                                    Log.e("Login Integration", "Login successfull ..." + message);

                                    new android.app.AlertDialog.Builder(getActivity())
                                            .setTitle("Booking Status")
                                            .setMessage(message)
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ((BookingTabFragment)getParentFragment()).loadBookings();
                                                    resetForm();
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                } else if (!success) {
                                    String message = result.getResult().get("msg").getAsString();
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                    new android.app.AlertDialog.Builder(getActivity())
                                            .setTitle("Booking Status")
                                            .setMessage(message)
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            }
                        }
                    }
                });
    }


}
