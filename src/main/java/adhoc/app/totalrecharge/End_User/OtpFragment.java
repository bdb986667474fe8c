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
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.b.b.h_2;

import java.util.ArrayList;

public class OtpFragment extends android.support.v4.b.m {

    View rootView;
    EditText otpInput;
    Button verifyNow, cancel;
    ArrayList<CardInfo> items = new ArrayList<CardInfo>();
    SwipeRefreshLayout refreshLayout;
    String mobileNumber, regNumber, userId, authToken;
    ApiClient apiHelper;
    ProgressDialog progressDialog;
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_end_user__benificiary__otp, container, false);
        otpInput = (EditText)rootView.findViewById(R.id.enter_otp);
        verifyNow = (Button)rootView.findViewById(R.id.verify_now);
        cancel = (Button)rootView.findViewById(R.id.cancel);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refresh);
        TextView refreshText=(TextView)rootView.findViewById(R.id.refreshText);

        apiHelper = new ApiClient(j());

        Bundle bundle = i();
        mobileNumber = bundle.getString("number");
        regNumber = bundle.getString("rno");
        SharedPreferences prefs=j().getSharedPreferences("UserId", Context.MODE_PRIVATE);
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
                        progressDialog=apiHelper.showWaitDialog();
                        try {
                            verifyOtp(otp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(k(), "Please enter OTP", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(k(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.b() {
            @Override
            public void a() {
                //otp reset
                otpInput.setText("");
                loadData();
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

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ResendOtpFragment();
                Bundle args = new Bundle();
                args.putString("number",mobileNumber);
                args.putString("rno",regNumber);
                m().a(MoneyTransferFragment2.class.getSimpleName(), 1);
                AddBeneficiaryFragment destination2 = new AddBeneficiaryFragment();
                android.support.v4.b.y ft = m().a();
                destination2.g(args);
                ft.b(R.id.fragment_container, destination2);
                ft.a(ResendOtpFragment.class.getSimpleName());
                ft.b();
            }
        });
        return rootView;
    }

    public void loadData() {
        try {
            MainScreenBinder mainScreenBinder = new MainScreenBinder(k(), rootView, userId);
            mainScreenBinder.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void verifyOtp(String otpText) {
        String otpUrl = Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "mtotcverification")
                .appendQueryParameter("mno",mobileNumber)
                .appendQueryParameter("rno",regNumber)
                .appendQueryParameter("otc", otpText)
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("ato", authToken)
                .build().toString();

        ((com.b.b.b.b.a.a_2) h_2.a(k())
                .b(otpUrl))
                .a()
                .l()
                .a(new com.b.a.b.f<com.b.b.t<com.google.a.l>>() {
                    @Override
                    public void a(Exception e, com.b.b.t<com.google.a.l> result) {
                        apiHelper.dismissDialog(progressDialog);
                        if (e != null) {
                            e.printStackTrace();
                        } else {
                            if (result != null) {
                                boolean responseStatus = result.b().a("res").g();
                                if (responseStatus) {
                                    String responseMessage = result.b().a("msg").c();

                                    Toast.makeText(k(), responseMessage, Toast.LENGTH_SHORT).show();
                                    otpInput.setText("");

                                    new ResendOtpFragment();
                                    Bundle args = new Bundle();
                                    args.putString("number",mobileNumber);
                                    m().a(MobileNumberFragment2.class.getSimpleName(), 1);
                                    MoneyTransferFragment destination2 = new MoneyTransferFragment();
                                    android.support.v4.b.y ft = m().a();
                                    destination2.g(args);
                                    ft.b(R.id.fragment_container, destination2);
                                    ft.a(MobileNumberFragment2.class.getSimpleName());
                                    ft.b();
                                } else {
                                    String responseMessage = result.b().a("msg").c();
                                    Toast.makeText(k(), responseMessage, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                });

    }

}
