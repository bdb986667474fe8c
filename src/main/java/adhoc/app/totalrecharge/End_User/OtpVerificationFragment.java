/*
 * Shows an OTP entry screen for a mobile number and sends the entered code to the server for
 * verification. onCreateView reads "number" and "rnoValue" from the arguments and uid and
 * authToken from the "UserId" preferences, then calls loadBalance and wires the buttons and the
 * refresh controls. Verify checks the network and a non-empty code, shows a wait dialog and calls
 * verifyOtp. The Ion callback in verifyOtp dismisses that dialog and, when "res" is true, moves to
 * AddBeneficiaryFragment with the number. Cancel and success both pop the back stack by
 * MobileNumberFragment2's simple name and push the new screen under that same name.
 */
package adhoc.app.totalrecharge.End_User;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.VerifyOtpFragment;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.CardInfo;
import adhoc.app.totalrecharge.api.MainScreenBinder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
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

import java.util.ArrayList;

public class OtpVerificationFragment extends Fragment {
    View rootView;
    EditText otpField;
    Button verifyButton;
    Button cancelButton;
    ApiClient apiClient;
    ProgressDialog progressDialog;
    /**
     * Filled once in onCreateView and reused unchanged in every verifyOtp URL.
     */
    String mobileNumber, rno, uid, authToken;
    ArrayList<CardInfo> otpEntries = new ArrayList<>();
    SwipeRefreshLayout refreshLayout;

    public OtpVerificationFragment(){}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_end_user__registration__otp,container,false);

        otpField = (EditText)rootView.findViewById(R.id.enter_otp);
        verifyButton = (Button)rootView.findViewById(R.id.verify_now);
        cancelButton = (Button)rootView.findViewById(R.id.cancel);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refresh);
        TextView refreshText = (TextView)rootView.findViewById(R.id.refreshText);

        apiClient = new ApiClient(getContext());
        // Callers must set arguments holding "number" and "rnoValue" before this fragment is
        // shown, because getString is called on the Bundle without a null check.
        Bundle bundle = this.getArguments();
        mobileNumber = bundle.getString("number");
        rno = bundle.getString("rnoValue");
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        // Missing keys fall back to the empty string, so the request then carries empty uid and
        // ato values.
        uid = sharedPreferences.getString("UID","");
        authToken = sharedPreferences.getString("ATO","");

        try {
            loadBalance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otp = otpField.getText().toString();
                // The network is checked before the input, so with no connection the connection
                // toast appears even when the field is empty.
                if (apiClient.isNetworkAvailable()){
                    if (!otp.isEmpty()){
                        // Kept in a field so that the asynchronous callback in verifyOtp can
                        // dismiss it later.
                        progressDialog = apiClient.showWaitDialog();
                        try {
                            verifyOtp(otp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        Toast.makeText(getActivity(),"Please enter OTP",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears any half-typed code and reloads, then stops the spinner as soon as
                // loadBalance returns.
                otpField.setText("");
                loadBalance();
                refreshLayout.setRefreshing(false);
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the spinner and runs the same steps as a pull-to-refresh, for users who
                // tap instead of swiping.
                refreshLayout.setRefreshing(true);
                otpField.setText("");
                loadBalance();
                refreshLayout.setRefreshing(false);
            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // POP_BACK_STACK_INCLUSIVE removes the entry named after MobileNumberFragment2 and
                // everything above it. A fresh instance is then pushed under the same name, so
                // repeated cancels do not pile up entries.
                getFragmentManager().popBackStack(MobileNumberFragment2.class.getSimpleName(),FragmentManager.POP_BACK_STACK_INCLUSIVE);
                MobileNumberFragment2 mobileNumber2Fragment =
                        new MobileNumberFragment2();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, mobileNumber2Fragment);
                fragmentTransaction.addToBackStack(MobileNumberFragment2.class.getSimpleName());
                fragmentTransaction.commit();
            }
        });

        return rootView;
    }

    /**
     * Builds a MainScreenBinder from the activity, this root view and uid and calls init. Any
     * exception is printed and swallowed, so a refresh never fails because of it.
     */
    public void loadBalance(){
        try {
            new MainScreenBinder(getActivity(), rootView, uid).init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void verifyOtp(String otp){
        // Uri.Builder percent-encodes each value, so a number such as "+91 98" is sent as
        // %2B91%2098.
        String url = Uri.parse(apiClient.baseUrl).buildUpon()
                .appendQueryParameter("api","mtotcverification")
                .appendQueryParameter("mno",mobileNumber)
                .appendQueryParameter("rno",rno)
                .appendQueryParameter("otc",otp)
                .appendQueryParameter("uid",uid)
                .appendQueryParameter("ato",authToken)
                .build().toString();

        // The request is asynchronous. onCompleted receives either an exception or the response.
        Ion.with(getActivity())
                .load(url)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        // Dismissed before any branch so that the dialog closes on error, on
                        // success and on rejection alike.
                        apiClient.dismissDialog(progressDialog);
                        // A request error is only printed, and no toast tells the user.
                        if (e != null) {
                            e.printStackTrace();
                        }else {
                            if (result != null){
                                // "res" decides the branch. "msg" is shown in both branches, so
                                // the server supplies the text of both outcomes.
                                boolean isSuccess = Boolean.valueOf(result.getResult().get("res").getAsBoolean());
                                if (isSuccess){
                                    String message = result.getResult().get("msg").getAsString();
                                    Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();

                                    // The code is cleared before the screen changes.
                                    otpField.setText("");

                                    new VerifyOtpFragment();
                                    Bundle otpBundle = new Bundle();
                                    otpBundle.putString("number",mobileNumber);
                                    // Uses the same pop-and-push by name as Cancel.
                                    // AddBeneficiaryFragment is stored under
                                    // MobileNumberFragment2's name, so a later pop by that name
                                    // removes it too.
                                    getFragmentManager().popBackStack(MobileNumberFragment2.class.getSimpleName(),FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    AddBeneficiaryFragment addBeneficiaryFragment = new AddBeneficiaryFragment();
                                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                    addBeneficiaryFragment.setArguments(otpBundle);
                                    fragmentTransaction.replace(R.id.fragment_container, addBeneficiaryFragment);
                                    fragmentTransaction.addToBackStack(MobileNumberFragment2.class.getSimpleName());
                                    fragmentTransaction.commit();
                                }else{
                                    // On rejection the entered code stays in the field so the user
                                    // can correct it.
                                    String message = result.getResult().get("msg").getAsString();
                                    Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                });
    }
}
