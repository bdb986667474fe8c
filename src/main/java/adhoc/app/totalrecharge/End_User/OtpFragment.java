/*
 * Takes the OTP a user received for a beneficiary and checks it with the server. The mobile number
 * and rno come from the fragment arguments, and UID and ATO come from the "UserId" preferences;
 * verifyOtp sends all of them with the OTP as query parameters. A true "res" reply clears the
 * input and replaces this screen with MoneyTransferFragment for the same number. Cancel returns to
 * AddBeneficiaryFragment with both values. A swipe or a tap on the refresh text only clears the
 * OTP and rebinds the header through loadData.
 */
package adhoc.app.totalrecharge.End_User;

import adhoc.app.totalrecharge.AddBeneficiaryFragment;
import adhoc.app.totalrecharge.MoneyTransferFragment2;
import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.ResendOtpFragment;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.CardInfo;
import adhoc.app.totalrecharge.api.MainScreenBinder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class OtpFragment extends android.support.v4.app.Fragment {

    View rootView;
    EditText otpInput;
    Button verifyNow, cancel;
    ArrayList<CardInfo> items = new ArrayList<CardInfo>();
    SwipeRefreshLayout refreshLayout;
    /**
     * mobileNumber and regNumber come from the "number" and "rno" arguments. The fragment must be
     * created with an arguments Bundle, because getArguments() is used without a null check.
     */
    String mobileNumber, regNumber, userId, authToken;
    ApiClient apiHelper;
    ProgressDialog progressDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_end_user__benificiary__otp, container, false);
        otpInput = (EditText)rootView.findViewById(R.id.enter_otp);
        verifyNow = (Button)rootView.findViewById(R.id.verify_now);
        cancel = (Button)rootView.findViewById(R.id.cancel);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refresh);
        TextView refreshText=(TextView)rootView.findViewById(R.id.refreshText);

        apiHelper = new ApiClient(getContext());

        Bundle bundle = getArguments();
        mobileNumber = bundle.getString("number");
        regNumber = bundle.getString("rno");
        SharedPreferences prefs=getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId=prefs.getString("UID","");
        authToken =prefs.getString("ATO","");

        try {
            loadData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        verifyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String otp = otpInput.getText().toString();
                if (apiHelper.isNetworkAvailable()) {
                    if (!otp.isEmpty()) {
                        // The dialog from showWaitDialog is kept in the field so that the Ion
                        // callback can dismiss it. It is shown before verifyOtp, so the screen is
                        // blocked while the request is in flight.
                        progressDialog=apiHelper.showWaitDialog();
                        try {
                            verifyOtp(otp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(getActivity(), "Please enter OTP", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //otp reset
                otpInput.setText("");
                loadData();
                // The spinner is cleared right after loadData is called, not when any loaded data
                // arrives.
                refreshLayout.setRefreshing(false);
            }
        });
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //otp reset
                otpInput.setText("");
                loadData();
                refreshLayout.setRefreshing(false);
            }
        });

        // Pops the back stack down to and including the entry named for MoneyTransferFragment2,
        // then shows AddBeneficiaryFragment with the same number and rno, so the OTP screen is not
        // left on the stack.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ResendOtpFragment();
                Bundle args = new Bundle();
                args.putString("number",mobileNumber);
                args.putString("rno",regNumber);
                getFragmentManager().popBackStack(MoneyTransferFragment2.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                AddBeneficiaryFragment destination2 = new AddBeneficiaryFragment();
                android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                destination2.setArguments(args);
                ft.replace(R.id.fragment_container, destination2);
                // The new entry is recorded under ResendOtpFragment's simple name, which a later
                // popBackStack by name can use to find it.
                ft.addToBackStack(ResendOtpFragment.class.getSimpleName());
                ft.commit();
            }
        });
        return rootView;
    }

    public void loadData() {
        try {
            MainScreenBinder mainScreenBinder = new MainScreenBinder(getActivity(), rootView, userId);
            mainScreenBinder.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the URL with Uri.Builder, so appendQueryParameter percent-encodes each value,
     * including the typed OTP; a space in the OTP, for example, is sent as %20.
     */
    public void verifyOtp(String otpText) {
        String otpUrl = Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "mtotcverification")
                .appendQueryParameter("mno",mobileNumber)
                .appendQueryParameter("rno",regNumber)
                .appendQueryParameter("otc", otpText)
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("ato", authToken)
                .build().toString();

        Ion.with(getActivity())
                .load(otpUrl)
                .asJsonObject()
                .withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {
                        // The dialog is dismissed first in every case, and a transport error then
                        // only prints its trace, with no toast.
                        apiHelper.dismissDialog(progressDialog);
                        if (e != null) {
                            e.printStackTrace();
                        } else {
                            if (result != null) {
                                // The reply is read without any HTTP status check, so a body
                                // lacking "res" or "msg" throws inside this callback.
                                boolean responseStatus = result.getResult().get("res").getAsBoolean();
                                if (responseStatus) {
                                    String responseMessage = result.getResult().get("msg").getAsString();

                                    Toast.makeText(getActivity(), responseMessage, Toast.LENGTH_SHORT).show();
                                    otpInput.setText("");

                                    new ResendOtpFragment();
                                    Bundle args = new Bundle();
                                    args.putString("number",mobileNumber);
                                    // Everything from the MobileNumberFragment2 entry upward is
                                    // popped, and MoneyTransferFragment is added under that same
                                    // name, so a later pop by that name removes it too.
                                    getFragmentManager().popBackStack(MobileNumberFragment2.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    MoneyTransferFragment destination2 = new MoneyTransferFragment();
                                    android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    // Only the mobile number is passed on, and rno is not
                                    // forwarded to the next screen.
                                    destination2.setArguments(args);
                                    ft.replace(R.id.fragment_container, destination2);
                                    ft.addToBackStack(MobileNumberFragment2.class.getSimpleName());
                                    ft.commit();
                                } else {
                                    String responseMessage = result.getResult().get("msg").getAsString();
                                    Toast.makeText(getActivity(), responseMessage, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                });

    }

}
