/*
 * Collects a first and last name to register the mobile number passed in the arguments as a
 * customer, then hands over to OTP verification. The register button checks the network and both
 * names, opens a wait dialog and calls registerCustomer. registerCustomer sends the details
 * RSA-encrypted through ApiClient and closes that dialog in its callback. On a true res it clears
 * the form and replaces itself with VerifyOtpFragment, passing on the number and the returned
 * Rcode. A swipe or a tap on the refresh text clears the names and reloads the account summary.
 */
package adhoc.app.totalrecharge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFragment extends Fragment {
    // UI Declarations
	EditText firstNameField;
    EditText lastNameField;
    Button registerButton;

    SwipeRefreshLayout refreshLayout;
    /**
     * Kept as a field because loadAccountSummary passes it to BalanceLoader after onCreateView has
     * set it.
     */
    View rootView;
    
    adhoc.app.totalrecharge.api.ApiClient api;
    ProgressDialog progressDialog;

    /**
     * Credentials from the UserId preferences plus the number from the arguments, all read in
     * onCreateView before any request is made.
     */
    String userId;
    String mobileNumber;
    String deviceId;
    String atoCode;

    // Inflates the registration form and wires up its listeners.
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fragment__money__registration__form, container, false);

        firstNameField = (EditText) rootView.findViewById(R.id.first_name);
        lastNameField = (EditText) rootView.findViewById(R.id.last_name);
        registerButton = (Button) rootView.findViewById(R.id.register_now);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);

        api = new adhoc.app.totalrecharge.api.ApiClient(getContext());

        // Arguments with a "number" entry are required; without arguments getArguments() returns
        // null and this line throws.
        Bundle extras = getArguments();
        mobileNumber = extras.getString("number");
        
        SharedPreferences settings = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        // A missing key falls back to an empty string.
        userId = settings.getString("UID", "");
        atoCode = settings.getString("ATO", "");
        deviceId = settings.getString("DID", "");

        // Load Balance from Server.
        try {
			// Must follow the preference reads above, because the loader is given userId, atoCode
			// and deviceId.
			loadAccountSummary();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // Register New Customer...
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String firstName = firstNameField.getText().toString();
                String lastName = lastNameField.getText().toString();

                if (api.isNetworkAvailable()) {
                    // Both names must be non-empty; otherwise one toast lists each missing name,
                    // and neither the request nor the wait dialog starts.
                    if (!firstName.isEmpty() && !lastName.isEmpty()) {
                        // Opened here and closed in registerCustomer's callback, so
                        // registerCustomer must only be called after it.
                        progressDialog = api.showWaitDialog();
                        try {
                        	registerCustomer(firstName, lastName);
						} catch (Exception e) {
							e.printStackTrace();
						}
                    } else {
                        StringBuffer errorMessage = new StringBuffer();
                        if (firstName.isEmpty())
                            errorMessage.append("Please Enter First Name\n");

                        if (lastName.isEmpty())
                            errorMessage.append("Please Enter Last Name\n");

                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                firstNameField.setText("");
                lastNameField.setText("");
                loadAccountSummary();
                // Stops the indicator right after starting the reload, not when the reload
                // finishes.
                refreshLayout.setRefreshing(false);
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	firstNameField.setText("");
                lastNameField.setText("");
                // Same reset as a swipe, but it leaves the refresh indicator alone.
                loadAccountSummary();
            }
        });

        return rootView;
    }

    // Load Account Summary Data.
    public void loadAccountSummary() {
        // Builds a fresh BalanceLoader on each call with the stored credentials and the root view.
        new adhoc.app.totalrecharge.api.BalanceLoader(getActivity(), rootView, userId, atoCode, deviceId).refresh();
    }

    // Method to register new Customer.
    public void registerCustomer(String firstName, String lastName) {
        String apiUrl = Uri.parse(adhoc.app.totalrecharge.api.ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "mtregistration")
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("mno", mobileNumber)
                . appendQueryParameter("fnm", firstName)
                .appendQueryParameter("lnm", lastName)
                .appendQueryParameter("ato", atoCode)
                .appendQueryParameter("did", deviceId)
                .build().toString();
        
        // The same nonce goes inside the encrypted JSON as secretkey and, encrypted on its own,
        // into the secret-key header.
        Long nonce = api.generateNonce(12);
        JSONObject jsonObject = new JSONObject();
    	
    	// A put that throws is only logged, so the JSON is then encrypted with whatever fields
    	// were added before it.
    	try {
    		jsonObject.put("api", "mtregistration");
			jsonObject.put("uid", userId);
			jsonObject.put("mno", mobileNumber);
			jsonObject.put("fnm", firstName);
			jsonObject.put("lnm", lastName);
			jsonObject.put("did", deviceId);
			jsonObject.put("secretkey", nonce);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	// Line breaks are removed from each encrypted value so it can travel as a single-line
    	// header value; para gets the same treatment.
    	String encParameter = api.rsaEncrypt(String.valueOf(jsonObject));
		encParameter = encParameter.replaceAll("\n", "");
		String encsecretKey = api.rsaEncrypt(String.valueOf(nonce));
		encsecretKey = encsecretKey.replaceAll("\n", "");
		String encApiKey = api.rsaEncrypt(deviceId);
		encApiKey = encApiKey.replaceAll("\n", "");
		
		// The body holds only the encrypted parameters, under the para key.
		JsonObject post = new JsonObject();
        post.addProperty("para", encParameter);
        
        // Posts to baseUrl + apiPath + "/mtregistration" with the ApiClient timeout, atoCode as
        // the auth token header, the encrypted nonce as the secret key and the encrypted deviceId
        // as the API key.
        Ion.with(getActivity())
        .load(adhoc.app.totalrecharge.api.ApiClient.baseUrl + adhoc.app.totalrecharge.api.ApiClient.apiPath + "/mtregistration")
        .setTimeout(adhoc.app.totalrecharge.api.ApiClient.timeoutMillis)
        .setHeader(adhoc.app.totalrecharge.api.ApiClient.authTokenHeader, atoCode)
        .setHeader(adhoc.app.totalrecharge.api.ApiClient.contentTypeHeader, adhoc.app.totalrecharge.api.ApiClient.jsonMimeType)
        .setHeader(adhoc.app.totalrecharge.api.ApiClient.secretKeyHeader, encsecretKey)
        .setHeader(adhoc.app.totalrecharge.api.ApiClient.apiKeyHeader, encApiKey)
        .setJsonObjectBody(post)
        .asJsonObject()
        .withResponse()
        .setCallback(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception error, Response<JsonObject> tResult) {
            	// Closes the dialog opened by the register button before handling the outcome; a
            	// network error is only logged, with no message to the user.
            	api.dismissDialog(progressDialog);

                if (error != null) {
                    error.printStackTrace();
                } else if (tResult != null) {
                    // res must be a JSON boolean; its value chooses between moving on to
                    // verification and showing the server's msg.
                    Boolean res = tResult.getResult().get("res").getAsBoolean();
                    Log.e("Print Res",tResult.getResult().toString());
                    
                    if (res) {
                        String description = null;
                        String customernumber = null;
                        try {
                            // msg and RNO are read before the toast, so a missing one stops
                            // everything here; a missing Rcode stops after the fields are cleared
                            // but before navigation.
                            description = tResult.getResult().get("msg").getAsString();
                            customernumber = tResult.getResult().get("RNO").getAsString();
                            Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
                            clearFields();

                            String rCode = tResult.getResult().get("Rcode").getAsString();
                            RegistrationFragment verifyCodeFragment = new RegistrationFragment();
                            Bundle args = new Bundle();
                            args.putString("number", mobileNumber);
                            args.putString("rCode", rCode);
                            // requestFor marks this as a customer verification for
                            // VerifyOtpFragment; that fragment replaces this one and goes on the
                            // back stack, so Back returns to the form.
                            args.putString("requestFor", "CUSTVERIFICATION");

                            VerifyOtpFragment fragment = new VerifyOtpFragment();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            fragment.setArguments(args);
                            transaction.replace(R.id.fragment_container, fragment);
                            transaction.addToBackStack(RegistrationFragment.class.getSimpleName());
                            transaction.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            String description = tResult.getResult().get("msg").getAsString();
                            Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    // Method to reset Form
    public void clearFields() {
        // Empties both names; called after a successful registration, just before moving on to
        // verification.
        firstNameField.setText("");
        lastNameField.setText("");
    }
}
