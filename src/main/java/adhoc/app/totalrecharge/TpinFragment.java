/*
 * Asks for the transaction PIN before money transfer and offers a TPIN reset. onCreateView reads
 * the stored credentials, loads the balance through BalanceLoader, and wires the reset label to a
 * confirmation dialog that calls resetTpin, and the submit button to verifyPin. Both methods send
 * an RSA-encrypted JSON payload with an encrypted nonce and device-id header through Ion, and
 * branch on the boolean "res" field of the reply. A successful PIN check stores the returned PUB
 * value and a value derived from it as "pub" and "private" in the "UserId" preferences, then
 * replaces this screen with MoneyTransferFragment2.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TpinFragment extends Fragment {

    EditText pinField;
    TextView resetPinLabel;
    ApiClient apiClient;
    Button submitButton;
    /**
     * Shared between each request method and its callback, which closes it through
     * apiClient.dismissDialog.
     */
    ProgressDialog progressDialog;
    /**
     * Loaded from the "UserId" preferences in onCreateView; every request reads them from here, so
     * onCreateView must run first.
     */
    String userId,authToken,deviceId;
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fragment__money__transfer__pin,container,false);
        pinField = (EditText)rootView.findViewById(R.id.enterPin);
        submitButton = (Button)rootView.findViewById(R.id.submitPin);
        resetPinLabel = (TextView)rootView.findViewById(R.id.resetPin);
        apiClient = new ApiClient(getActivity());
        SharedPreferences userInfo = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = userInfo.getString("UID", "");
        authToken = userInfo.getString("ATO",  "");
        deviceId = userInfo.getString("DID",  "");
        /*****get fields*****/
        try {
            new BalanceLoader( getActivity(), rootView, userId, authToken, deviceId).refresh();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        /*****reset pin button*****/
        resetPinLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation cannot be dismissed by tapping outside, so the user must pick
                // Reset or Cancel; Cancel has no listener and only closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle("TPin Reset")
                        .setMessage("Do you want to reset TPIN")
                        .setCancelable(false)
                        .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    resetTpin();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).setNegativeButton("Cancel", null)
                        .show();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pin = pinField.getText().toString();
                // Connectivity is checked before the PIN, so when offline the connection toast
                // appears even if the field is empty.
                if (apiClient.isNetworkAvailable()) {
                    if (pin.isEmpty() || pin == null) {
                        Toast.makeText(getActivity(), "Please Enter Pin", Toast.LENGTH_SHORT).show();
                    } else {
                        verifyPin(pin);
                    }
                }else{
                    Toast.makeText(getActivity(), "Please check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });


        return rootView;
    }


    /**
     * Asks the doResetTPIN endpoint to reset the PIN for the stored user and device. The payload
     * is the encrypted JSON, and the same nonce also goes encrypted in the secret-key header. The
     * server's msg is shown in a dialog on success and in a toast on failure.
     */
    public void resetTpin(){
        progressDialog = apiClient.showLoadingDialog(getActivity());
        Uri.Builder builder = Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api","doResetTPIN")
                .appendQueryParameter("uid",userId)
                .appendQueryParameter("did",deviceId);
        String url = builder.build().toString();
        // The nonce is embedded in the payload and also sent separately, encrypted, as the
        // secret-key header.
        Long secreteKey = apiClient.generateNonce(12);
        JSONObject tpinRestJson = new JSONObject();
        try {
            tpinRestJson.put("api", "doResetTPIN");
            tpinRestJson.put("uid", userId);
            tpinRestJson.put("did", deviceId);
            tpinRestJson.put("secretkey", secreteKey);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        // Newlines are stripped because HTTP header values, and the single "para" string, must not
        // contain line breaks.
        String para = apiClient.rsaEncrypt(String.valueOf(tpinRestJson)).replaceAll("\n", "");
        String secretKey = apiClient.rsaEncrypt(String.valueOf(secreteKey)).replaceAll("\n", "");
        String apiKey = apiClient.rsaEncrypt(deviceId).replaceAll("\n", "");
        JsonObject obj2 = new JsonObject();
        obj2.addProperty("para", para);
        Ion.with(this)
                .load(ApiClient.baseUrl + ApiClient.apiPath + "/doResetTPIN")
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, authToken)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, secretKey)
                .setHeader(ApiClient.apiKeyHeader, apiKey)
                .setJsonObjectBody(obj2)
                .asJsonObject().withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        // The dialog closes before the branches, so it never stays open after any
                        // reply or error.
                        apiClient.dismissDialog(progressDialog);
                        if (e != null) {
                            e.printStackTrace();
                        } else {
                            if (result != null) {

                                // The reply must contain a boolean "res" and a string "msg". There
                                // is no try block in this callback, so a missing field throws out
                                // of it.
                                Boolean success = result.getResult().get("res").getAsBoolean();
                                if (success) {
                                    String msg = result.getResult().get("msg").getAsString();

                                    // The result is shown in a dialog that cannot be cancelled, so
                                    // the user must acknowledge it with OK.
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("TPin Reset Status")
                                            .setMessage(msg)
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();


                                } else {
                                    String respontoMsg = result.getResult().get("msg").getAsString();
                                    Toast.makeText(getActivity(), respontoMsg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }

                });
    }
    /**
     * Sends the entered PIN to CheckPINNo, built the same way as resetTpin with the PIN added to
     * the payload. On success it stores the server's PUB and a derived value, then moves on to the
     * sender lookup screen; on failure it shows the server's msg.
     */
    public void verifyPin(String pin){
        progressDialog = apiClient.showProcessingDialog();
        Uri.Builder builder = Uri.parse(ApiClient.baseUrl).buildUpon()
               .appendQueryParameter("api","CheckPINNo")
                .appendQueryParameter("uid",userId)
               .appendQueryParameter("pin",pin)
                .appendQueryParameter("did",deviceId);
        String url = builder.build().toString();
        Long secreteKey = apiClient.generateNonce(12);
        JSONObject tpinValidateJSON = new JSONObject();
        try {
            tpinValidateJSON.put("api", "CheckPINNo");
            tpinValidateJSON.put("uid", userId);
            tpinValidateJSON.put("pin", pin);
            tpinValidateJSON.put("did", deviceId);
            tpinValidateJSON.put("secretkey", secreteKey);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        String para = apiClient.rsaEncrypt(String.valueOf(tpinValidateJSON)).replaceAll("\n", "");
        String secretKey = apiClient.rsaEncrypt(String.valueOf(secreteKey)).replaceAll("\n", "");
        String apiKey = apiClient.rsaEncrypt(deviceId).replaceAll("\n", "");
            JsonObject obj2 = new JsonObject();
        obj2.addProperty("para",para);
        Ion.with(this)
                .load(ApiClient.baseUrl + ApiClient.apiPath + "/CheckPINNo")
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, authToken)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader,  secretKey)
                .setHeader(ApiClient.apiKeyHeader,  apiKey)
                .setJsonObjectBody(obj2)
                .asJsonObject().withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        apiClient.dismissDialog(progressDialog);
                        if(e!=null){
                            e.printStackTrace();
                        } else {
                            if(result != null ){
                                // As in resetTpin, "res" must be present; a missing field throws
                                // out of the callback unhandled.
                                Boolean success = result.getResult().get("res").getAsBoolean();
                                if(success){
                                    String pub = result.getResult().get("PUB").getAsString();
                                    SharedPreferences userInfo =getActivity().getSharedPreferences("UserId", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = userInfo.edit();
                                    editor.putString("pub",pub);
                                    // commit writes synchronously, so "pub" is on disk before the
                                    // derived value is computed.
                                    editor.commit();
                                    // PUB must be at least ten characters long, or substring
                                    // throws; it is cut into five two-character pairs, e.g.
                                    // "0102030405" gives 01, 02, 03, 04, 05.
                                    String[] pubArr = {
                                            (pub).substring(0, 2),
                                            (pub).substring(2, 4),
                                            (pub).substring(4, 6),
                                            (pub).substring(6, 8),
                                            (pub).substring(8, 10)
                                    };
                                    // The parts are concatenated in the order pair 3, pair 0 plus
                                    // 17, pair 0, pair 2 plus 11, pair 4, pair 2. For "0102030405"
                                    // that is "04" + "18" + "01" + "14" + "05" + "03" =
                                    // "041801140503". Pairs 0 and 2 must parse as numbers, and
                                    // parsing drops a leading zero before the addition.
                                    String privateKey = pubArr[3].toString()
                                            + String.valueOf(Long.parseLong(pubArr[0].toString()) + 17L).toString()
                                            + pubArr[0].toString()
                                            + String.valueOf(Long.parseLong(pubArr[2].toString()) + 11L).toString()
                                            + pubArr[4].toString()
                                            + pubArr[2].toString();
                                    // A second editor on the same "UserId" file adds "private";
                                    // the "pub" entry committed above stays in place.
                                    SharedPreferences userInfos = getActivity().getSharedPreferences("UserId", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editors = userInfos.edit();
                                    editors.putString("private", privateKey);
                                    editors.commit();
                                    Fragment homeFragment = new TpinFragment();
                                    // Pops back-stack entries down to and including the latest one
                                    // named after MoneyTransferHomeFragment before showing the
                                    // sender lookup screen.
                                    getFragmentManager().popBackStack(MoneyTransferHomeFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    Fragment prevFragment = new MoneyTransferFragment2();
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    // The new MoneyTransferFragment2 is not added to the back
                                    // stack; its own back-key handler returns to a new
                                    // TpinFragment.
                                    transaction.replace(R.id.fragment_container, prevFragment);
                                    transaction.commit();
                                }else {
                                    // On a wrong PIN or other failure, the server's "msg" is shown
                                    // and the user stays on this screen to try again.
                                    String respontoMsg = result.getResult().get("msg").getAsString();
                                    Toast.makeText(getActivity(), respontoMsg, Toast.LENGTH_SHORT).show();

                                }
                            }
                        }
                    }
                });
    }


}
