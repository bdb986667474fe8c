/*
 * Registers a customer for the mobile number passed in the "number" argument. It sends the first
 * and last name with the stored user id and token through the mtregistration request, made
 * asynchronously with Ion. The click handler validates the input and opens the wait dialog, and
 * registerUser's callback closes it. On a true "res" the server message is shown, the form is
 * cleared, and OtpVerificationFragment replaces the container with "number" and "rnoValue" as its
 * arguments. On a false "res" only the server message is shown.
 */
package adhoc.app.totalrecharge.End_User;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.MainScreenBinder;

import com.koushikdutta.ion.Ion;

public class RegistrationFragment extends android.support.v4.app.Fragment {

    EditText firstNameInput, lastNameInput;
    Button registerButton;
    String userId, mobileNumber, authToken;
    ProgressDialog progressDialog;
    ApiClient apiHelper;
    View rootView;
    SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_end_user__money_transfer__registration, container, false);
        firstNameInput = (EditText) rootView.findViewById(R.id.first_name);
        lastNameInput = (EditText) rootView.findViewById(R.id.last_name);
        registerButton = (Button) rootView.findViewById(R.id.register_now);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        apiHelper = new ApiClient(getContext());
        // The fragment must be created with a "number" argument. This value is sent as mno without
        // being checked.
        mobileNumber = getArguments().getString("number");
        SharedPreferences preference = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = preference.getString("UID", "");
        authToken = preference.getString("ATO", "");
        try {
            // Binds the shared header views for the stored user id. A failure is printed and does
            // not stop the form from working.
            new MainScreenBinder(getActivity(), rootView, userId).init();
        } catch (Exception e) {
            e.printStackTrace();
        }
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Register user
                String firstName = firstNameInput.getText().toString();
                String lastName = lastNameInput.getText().toString();
                if (apiHelper.isNetworkAvailable()) {
                    if (!firstName.isEmpty() && !lastName.isEmpty()) {
                        // The dialog is opened here and stored in the field, and registerUser's
                        // callback dismisses it through that field. Calling registerUser without
                        // first setting progressDialog leaves the callback with an unset dialog or
                        // a stale one.
                        progressDialog = apiHelper.showWaitDialog();
                        try {
                            registerUser(firstName, lastName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // One line is added for each empty name. For example, with both names
                        // empty the toast reads "Please Enter First Name\n" followed by "Please
                        // Enter Last Name\n".
                        StringBuffer sb = new StringBuffer();
                        if (firstName.isEmpty()) {
                            sb.append("Please Enter First Name\n");
                        }
                        if (lastName.isEmpty()) {
                            sb.append("Please Enter Last Name\n");
                        }
                        Toast.makeText(getActivity(), sb, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Refreshing here only clears the two inputs. It does not rebind the header, and the
        // indicator is switched off right away.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                firstNameInput.setText("");
                lastNameInput.setText("");
                refreshLayout.setRefreshing(false);
            }
        });

        // Clears the inputs the same way as pull-to-refresh, but without touching the refresh
        // indicator.
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstNameInput.setText("");
                lastNameInput.setText("");
            }
        });

        return rootView;
    }


    public void clearFields() {
        firstNameInput.setText("");
        lastNameInput.setText("");
    }

    /**
     * Builds the request with Uri.Builder, which encodes each value, and returns immediately. All
     * results are handled in the Ion callback on completion.
     */
    public void registerUser(String firstName, String lastName) {

        String url = Uri.parse(ApiClient.baseUrl)
                .buildUpon()
                .appendQueryParameter("api", "mtregistration")
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("mno", mobileNumber)
                .appendQueryParameter("fnm", firstName)
                .appendQueryParameter("lnm", lastName)
                .appendQueryParameter("ato", authToken)
                .build().toString();

        Ion.with(getActivity())
                .load(url).asJsonObject()
                .withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {
                        // The dialog is dismissed first, so it closes whether the call failed,
                        // returned null or returned a reply.
                        apiHelper.dismissDialog(progressDialog);
                        // A transport or parse error is only printed. The user sees no message,
                        // and the names stay in the form.
                        if (e != null)
                            e.printStackTrace();
                        else {
                            if (result != null) {
                                // This read of "res" sits outside both try blocks, unlike the
                                // "msg" and "RNO" reads below, which are guarded.
                                Boolean response = Boolean.valueOf(result.getResult().get("res").getAsBoolean());
                                if (response) {
                                    try {
                                        final String message = result.getResult().get("msg").getAsString();
                                        // The reference number is passed on under "rnoValue", the
                                        // key OtpVerificationFragment receives together with
                                        // "number".
                                        String rnoValue = result.getResult().get("RNO").getAsString();
                                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                        clearFields();
                                        RegistrationFragment register = new RegistrationFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("number", mobileNumber);
                                        bundle.putString("rnoValue", rnoValue);
                                        OtpVerificationFragment otpFragment = new OtpVerificationFragment();
                                        android.support.v4.app.FragmentTransaction transaction = RegistrationFragment.this.getFragmentManager().beginTransaction();
                                        otpFragment.setArguments(bundle);
                                        transaction.replace(R.id.fragment_container, otpFragment);
                                        // The OTP entry is recorded under RegistrationFragment's
                                        // name, so Back leaves the OTP screen and returns to the
                                        // registration form.
                                        transaction.addToBackStack(RegistrationFragment.class.getSimpleName());
                                        transaction.commit();
                                    } catch (Exception tx) {
                                        tx.printStackTrace();
                                    }
                                } else {
                                    try{
                                        // On failure the server message is shown as a toast, and
                                        // the typed names are kept so the user can correct them
                                        // and retry.
                                        String msg = result.getResult().get("msg").getAsString();
                                        Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT).show();
                                    }catch (Exception txe){
                                        txe.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                });

    }

}
