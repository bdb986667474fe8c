/*
 * Shows the service-charge slabs as a table. It requests them with the aid and ato from "UserId"
 * preferences, keeps the reply in `charges`, and rebuilds a TableLayout with a header row and one
 * row per slab, separated by one-pixel black lines. After the load starts, it also builds a
 * MainScreenBinder over the root view with the uid and calls init(). The refresh text and
 * swipe-to-refresh first clear the table, then repeat the load and the binder setup, and call
 * loadBalance() when a connection is present.
 */
package adhoc.app.totalrecharge.End_User;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.MainScreenBinder;
import adhoc.app.totalrecharge.api.TransactionInfo;

public class ServiceChargeFragment extends android.support.v4.app.Fragment {

    TableLayout chargeTable;
    ProgressDialog progressDialog;
    /**
     * Cleared at the start of each successful reply, so it holds only the slabs of the latest
     * response.
     */
    ArrayList<TransactionInfo> charges = new ArrayList<>();
    /**
     * Kept so loadBalance() and the swipe handler can hand the same root view to MainScreenBinder.
     */
    View rootView;
    ApiClient apiHelper;
    /**
     * aid and ato go with the charge request. uid is passed only to MainScreenBinder.
     */
    String uid,ato,aid;
    TextView emptyText;
    SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_end_user__mt_charges, container, false);

        emptyText = (TextView)rootView.findViewById(R.id.emptyCharge);
        // Hidden at start and made visible only by showCharges() when a reply has no slabs.
        emptyText.setVisibility(View.GONE);

        chargeTable = (TableLayout) rootView.findViewById(R.id.tableLayoutOne);

        TextView refreshText = (TextView)rootView.findViewById(R.id.refreshText);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);

        apiHelper = new ApiClient(getContext());

        SharedPreferences preferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        uid = preferences.getString("UID", "");
        ato = preferences.getString("ATO", "");
        aid = preferences.getString("AID", "");

        if(apiHelper.isNetworkAvailable())
        {
            try {
                // loadCharges() returns after starting the request. The table is filled later in
                // its callback.
                loadCharges();
                new MainScreenBinder(getActivity(), rootView, uid).init();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            Toast.makeText(getActivity(), "Please Check Internet Connection",
                    Toast.LENGTH_SHORT).show();
        }


        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                refreshLayout.setRefreshing(true);
                // Removes the old header, rows and lines first. Otherwise showCharges() would add
                // a second table under the first.
                chargeTable.removeAllViews();

                if(apiHelper.isNetworkAvailable())
                {
                    try {
                        loadCharges();
                        // Here the binder receives the tapped refresh view v. The swipe handler
                        // and loadBalance() pass rootView instead.
                        new MainScreenBinder(getActivity(), v, uid).init();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), "Please Check Internet Connection",
                            Toast.LENGTH_SHORT).show();
                }

                // With a connection, loadBalance builds another MainScreenBinder, so init runs
                // a second time after the one in the block above.
                if(apiHelper.isNetworkAvailable())
                {
                    loadBalance();
                }
                // Stops the indicator right after the request starts. The progress dialog from
                // loadCharges() stays up until the reply.
                refreshLayout.setRefreshing(false);

            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                refreshLayout.setRefreshing(true);
                // Same sequence as the refresh text: clear, reload charges, run the binder on
                // rootView, then loadBalance().
                chargeTable.removeAllViews();

                if(apiHelper.isNetworkAvailable())
                {
                    try {
                        loadCharges();
                        new MainScreenBinder(getActivity(), rootView, uid).init();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), "Please Check Internet Connection",
                            Toast.LENGTH_SHORT).show();
                }

                if(apiHelper.isNetworkAvailable())
                {
                    loadBalance();
                }
                refreshLayout.setRefreshing(false);


            }
        });

        return rootView;
    }

    public void loadCharges()
    {

        // Created anew on each call and dismissed in the callback whatever the outcome.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        // The values are percent-encoded. The result is baseUrl followed by
        // ?api=mtServiceCharge&aid=…&ato=….
        String url = Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "mtServiceCharge")
                .appendQueryParameter("aid", aid)
                .appendQueryParameter("ato", ato)
                .build().toString();

        Ion.with(getActivity())
                .load(url)
                         .asJsonObject().withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        progressDialog.dismiss();
                        if (e != null) {
                            // On failure the table stays empty, since it was cleared before the
                            // reload, and no message is shown.
                            e.printStackTrace();
                        } else {
                            if (result != null) {
                                // The slabs are read from DS.LST. A missing key or a null parsed
                                // body throws inside the callback.
                                JsonObject ds = result.getResult().get("DS").getAsJsonObject();
                                JsonArray list = ds.get("LST").getAsJsonArray();
                                charges.clear();
                                for (int i = 0; i < list.size(); i++) {
                                    JsonObject baseObj = list.get(i).getAsJsonObject();
                                    // Each slab is mapped SAM→device, EAM→mode and VAL→reference.
                                    // showCharges() shows these under "Start Amount", "End Amount"
                                    // and "Service Charge".
                                    String SAM = baseObj.get("SAM").getAsString();
                                    String EAM = baseObj.get("EAM").getAsString();
                                    String VAL = baseObj.get("VAL").getAsString();
                                    TransactionInfo data = new TransactionInfo();
                                    data.setDevice(SAM);
                                    data.setMode(EAM);
                                    data.setReference(VAL);
                                    charges.add(data);
                                }

                                showCharges(charges);
                            }
                        }
                    }
                });


    }


    public void showCharges(ArrayList<TransactionInfo> chargesList)
    {
        try{
            // An empty list shows the empty text and adds no header row.
            if (chargesList.isEmpty() || chargesList.size()<0)
            {
                emptyText.setVisibility(View.VISIBLE);
            }
            else {
                // Header row with three centred labels. Each label is followed by a one-pixel-wide
                // black view that acts as a column line.
                TableRow tableRow = new TableRow(getActivity());
                TableRow.LayoutParams tableLayoutParams = new
                        TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT);
                tableRow.setLayoutParams(tableLayoutParams);

                TextView fromAmount = new TextView(getActivity());
                fromAmount.setGravity(Gravity.CENTER);
                fromAmount.setPadding(10, 10, 10, 10);
                fromAmount.setTextColor(Color.BLACK);

                View view1 = new View(getActivity());
                // Width 1 with MATCH_PARENT height draws a vertical line the full height of the
                // row.
                TableRow.LayoutParams rowView = new TableRow.LayoutParams(1,ViewGroup.LayoutParams.MATCH_PARENT);
                view1.setLayoutParams(rowView);
                view1.setBackgroundColor(Color.BLACK);

                TextView toAmount = new TextView(getActivity());
                toAmount.setGravity(Gravity.CENTER);
                toAmount.setPadding(10, 10, 10, 10);

                View view2 = new View(getActivity());
                TableRow.LayoutParams rowView1 = new TableRow.LayoutParams(1,ViewGroup.LayoutParams.MATCH_PARENT);
                view2.setLayoutParams(rowView1);
                view2.setBackgroundColor(Color.BLACK);

                TextView charge = new TextView(getActivity());
                charge.setGravity(Gravity.CENTER);
                charge.setPadding(10, 10, 10, 10);
                charge.setTextColor(Color.BLACK);

                View view3 = new View(getActivity());
                TableRow.LayoutParams rowView2 = new TableRow.LayoutParams(1,ViewGroup.LayoutParams.MATCH_PARENT);
                view3.setLayoutParams(rowView2);
                view3.setBackgroundColor(Color.BLACK);


                fromAmount.setText("Start Amount");
                toAmount.setText("End Amount");
                charge.setText("Service Charge");


                tableRow.addView(fromAmount);
                tableRow.addView(view1);
                tableRow.addView(toAmount);
                tableRow.addView(view2);
                tableRow.addView(charge);
                tableRow.addView(view3);


                // Horizontal line below the header row
                View viewC = new View(getActivity());
                TableLayout.LayoutParams rowViewC = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1);
                viewC.setLayoutParams(rowViewC);
                viewC.setBackgroundColor(Color.BLACK);


                // The header goes in at index 0 and its underline is appended after it, so the
                // slab rows follow below.
                chargeTable.addView(tableRow,0);
                chargeTable.addView(viewC);



                // Each slab appends two children, its row and a one-pixel line. With 3 slabs, for
                // example, the table ends with 2 + 3×2 = 8 children.
                for (int x=0; x<chargesList.size(); x++)
                {
                    TableRow tableRow1 = new TableRow(getActivity());
                    TableRow.LayoutParams rowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT);
                    rowParams.setMargins(1,1,1,1);
                    tableRow1.setLayoutParams(rowParams);


                    TextView fromAmount1 = new TextView(getActivity());
                    fromAmount1.setPadding(10, 10, 10, 10);


                    View viewA = new View(getActivity());
                    TableRow.LayoutParams rowViewA = new TableRow.LayoutParams(1,ViewGroup.LayoutParams.MATCH_PARENT);
                    viewA.setLayoutParams(rowViewA);
                    viewA.setBackgroundColor(Color.BLACK);

                    TextView toAmount1 = new TextView(getActivity());
                    toAmount1.setPadding(10, 10, 10, 10);


                    View viewB = new View(getActivity());
                    TableRow.LayoutParams rowViewB = new TableRow.LayoutParams(1,ViewGroup.LayoutParams.MATCH_PARENT);
                    viewB.setLayoutParams(rowViewB);
                    viewB.setBackgroundColor(Color.BLACK);


                    TextView charge1 = new TextView(getActivity());
                    charge1.setPadding(10, 10, 10, 10);


                    View viewD = new View(getActivity());
                    TableRow.LayoutParams rowViewCA = new TableRow.LayoutParams(1,ViewGroup.LayoutParams.MATCH_PARENT);
                    viewD.setLayoutParams(rowViewCA);
                    viewD.setBackgroundColor(Color.BLACK);


                    // Column order matches the header: device, mode, reference.
                    fromAmount1.setText(chargesList.get(x).getDevice());
                    toAmount1.setText(chargesList.get(x).getMode());
                    charge1.setText(chargesList.get(x).getReference());


                    tableRow1.addView(fromAmount1);
                    tableRow1.addView(viewA);
                    tableRow1.addView(toAmount1);
                    tableRow1.addView(viewB);
                    tableRow1.addView(charge1);
                    tableRow1.addView(viewD);


                    chargeTable.addView(tableRow1);

                    View view = new View(getActivity());
                    TableLayout.LayoutParams row = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1);
                    view.setLayoutParams(row);
                    view.setBackgroundColor(Color.BLACK);

                    chargeTable.addView(view);
                }
            }


        } catch (Exception e) {
            // Any view error is only logged, which leaves the table as far as it got.
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the MainScreenBinder over rootView with the stored uid and runs init() again.
     * Errors are only logged.
     */
    public void loadBalance()
    {
        try {
            new MainScreenBinder(getActivity(), rootView, uid).init();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
