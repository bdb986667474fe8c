/*
 * Main screen for a retailer session: a drawer-based screen that swaps fragments into one
 * container, shows the user's details read from the "UserId" preferences, and listens for local
 * broadcasts about messaging registration and push messages. onCreate checks for the stored token
 * "ATO" and sends the user to Login_Main when it is empty. It then shows a dashboard as the base
 * screen and wires up the drawer toggle and the menu listener. onResume registers the receiver for
 * both broadcast actions and onPause unregisters it, so broadcasts are handled only while this
 * screen is in front. Back presses close the drawer first, then pop fragments, and only then offer
 * to exit.
 */
package adhoc.app.totalrecharge.Retailer;

import adhoc.app.totalrecharge.AccountStatementFragment;
import adhoc.app.totalrecharge.BalanceFragment;
import adhoc.app.totalrecharge.BaseFragment;
import adhoc.app.totalrecharge.BookingTabFragment;
import adhoc.app.totalrecharge.ChangePasswordFragment;
import adhoc.app.totalrecharge.DashboardFragment;
import adhoc.app.totalrecharge.DthBoxBookingFragment;
import adhoc.app.totalrecharge.DthMainFragment;
import adhoc.app.totalrecharge.ElectricityFragment;
import adhoc.app.totalrecharge.ElectricityTabFragment;
import adhoc.app.totalrecharge.Login_Main;
import adhoc.app.totalrecharge.NotificationActivity;
import adhoc.app.totalrecharge.PostpaidMainFragment;
import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.RechargeTabsFragment;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.notify.NotificationHelper;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Retailer_Main_Menu extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    NavigationView navigationView;

    /**
     * Header views in the drawer, filled once in onCreate from the stored "UNM", "LNM" and "ANO"
     * values; nothing here refreshes them afterwards.
     */
    TextView userNameView;
    TextView userNumberView;
    TextView accountNumberView;

    /**
     * Both are read in onCreate with an empty-string default, so a missing value shows up as ""
     * rather than null.
     */
    String userId;
    String authToken;
    ApiClient appConfig;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause. onResume always
     * follows onCreate, so the receiver is non-null by the time it is registered.
     */
    private BroadcastReceiver registrationReceiver;
    /**
     * When true, a back press with the drawer closed and an empty back stack does nothing at all
     * instead of showing the exit dialog.
     */
    Boolean isExitDisabled = false;

    // Logs the stored Firebase registration id and warns when it is missing
    private void showFirebaseRegId() {
        // Returns null when "regId" was never stored; TextUtils.isEmpty treats both null and "" as
        // missing, so either case shows the toast.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        String regId = pref.getString("regId", null);
        Log.e("Retaler_Main.Class", "Firebase reg id: " + regId);
        if (TextUtils.isEmpty(regId))
            Toast.makeText(getApplicationContext(), "Firebase Reg Id is not received yet!", Toast.LENGTH_LONG).show();
    }

    /**
     * Each fragment item replaces the container's content and pushes the transaction on the back
     * stack, so Back returns to the previous screen. The back-stack name is only a label, because
     * popBackStack() without a name ignores it. The bus-ticket item shows only a dialog, and
     * logout wipes the session. Returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        FragmentTransaction trans;
        switch (item.getItemId()) {
            case R.id.home:
                DashboardFragment mFragment = new DashboardFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, mFragment);
                trans.addToBackStack(DashboardFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.mobile:
                RechargeTabsFragment mobileFragment = new RechargeTabsFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, mobileFragment);
                trans.addToBackStack(RechargeTabsFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.dth:
                DthMainFragment dthFragment = new DthMainFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, dthFragment);
                trans.addToBackStack(DthMainFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.landline:
                PostpaidMainFragment landLineFragment = new PostpaidMainFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, landLineFragment);
                trans.addToBackStack(PostpaidMainFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.electricity:
                ElectricityTabFragment elecFragment = new ElectricityTabFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, elecFragment);
                trans.addToBackStack(ElectricityFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.bus_ticket_online_booking:
                // Not cancelable, so a tap outside or Back cannot close it; only "Ok" dismisses
                // it.
                AlertDialog.Builder busAlert = new AlertDialog.Builder(this)
                        .setTitle("Bus Ticket Booking")
                        .setMessage("Bus Ticket Booking is under Construction")
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                busAlert.show();
                break;
            case R.id.dth_box_booking:
                BookingTabFragment dthBoxBookingFragment = new BookingTabFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, dthBoxBookingFragment);
                trans.addToBackStack(DthBoxBookingFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.bank_account:
                AccountStatementFragment accountStatementFragment = new AccountStatementFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, accountStatementFragment);
                trans.addToBackStack(BaseFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.show_balance:
                BalanceFragment balanceFragment = new BalanceFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, balanceFragment);
                trans.addToBackStack(BaseFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.change_password:
                ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, changePasswordFragment);
                trans.addToBackStack(BaseFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.log_out_distributor:
                // clear() removes every key in "UserId", including the header details and the
                // token. commit() writes synchronously, so Login_Main starts with the values
                // already gone, and finish() keeps Back from returning here.
                SharedPreferences coreData = getApplication().getSharedPreferences("UserId", MODE_PRIVATE);
                SharedPreferences.Editor coreEditor = coreData.edit();
                coreEditor.clear();
                coreEditor.commit();
                startActivity(new Intent(Retailer_Main_Menu.this, Login_Main.class));
                finish();
                break;
            default:
                break;
        }
        // Runs for every item, including unmatched ones, so the drawer always closes after a
        // choice.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * On each touch-down, compares the raw touch point with the focused EditText's global visible
     * rectangle. A touch outside the field clears its focus and hides the keyboard. The event
     * still goes to super, so a tap on a button while typing both hides the keyboard and clicks
     * the button.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Handles Back in a fixed order: close an open drawer; otherwise pop one fragment entry;
     * otherwise, unless exit is disabled, ask whether to leave. The base dashboard has no
     * back-stack entry, so the exit prompt appears only once the user is back at it.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (!isExitDisabled) {
            AlertDialog.Builder exitAlert = new AlertDialog.Builder(this)
                    .setTitle("Leave application?")
                    .setMessage("Are you sure you want to exit?")
                    .setIcon(R.drawable.total_logo)
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Kills this app's whole process, not just this screen. The "No"
                            // button has a null listener, so it only dismisses the dialog.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    })
                    .setNegativeButton("No", null);
            exitAlert.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retailer__main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Hides the toolbar title text; the home icon stays shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setSubtitle("");

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        userNameView = (TextView) headerView.findViewById(R.id.userName);
        userNumberView = (TextView) headerView.findViewById(R.id.userNumber);
        accountNumberView = (TextView) headerView.findViewById(R.id.retailerAccountNumber);
        ImageView notification = (ImageView) findViewById(R.id.showNotification);
        TextView notificationCounts = (TextView) findViewById(R.id.notificationCounts);
        // The badge starts hidden. Only the stored string "0" explicitly keeps it hidden; any
        // other stored value becomes the badge text and shows the badge.
        notificationCounts.setVisibility(View.GONE);
        // With no stored count, the default "" is not "0", so the badge is shown with empty text;
        // a stored "3" shows "3".
        SharedPreferences newCount = getApplication().getSharedPreferences("notification_count", MODE_PRIVATE);
        String getcount = newCount.getString("count", "");
        if (getcount.equals("0")) {
            notificationCounts.setVisibility(View.GONE);
        } else {
            notificationCounts.setText(getcount);
            notificationCounts.setVisibility(View.VISIBLE);
        }

        SharedPreferences coreData = getApplication().getSharedPreferences("UserId", MODE_PRIVATE);
        // Each value is null when absent; passing null to a TextView's setText shows empty text.
        String userName = coreData.getString("UNM", null);
        String userNumber = coreData.getString("LNM", null);
        String accountNumber = coreData.getString("ANO", null);

        userNameView.setText(userName);
        userNumberView.setText(userNumber);
        accountNumberView.setText(accountNumber);

        appConfig = new ApiClient(getApplicationContext());
        // Empty-string defaults make a missing token fall into the empty check below.
        userId = coreData.getString("UID", "");
        authToken = coreData.getString("ATO", "");
        if (authToken.equals(null) || authToken.isEmpty()) {
            // An empty token starts the login screen and finishes this one.
            startActivity(new Intent(Retailer_Main_Menu.this, Login_Main.class));
            finish();
        }

        setupDefaults();
        // This first dashboard is not added to the back stack. It stays the base, and while it is
        // the only screen shown, the back-stack count is zero and onBackPressed offers to exit.
        // A recreated screen keeps the fragments restored from its saved state.
        if (savedInstanceState == null) {
            // The savedInstanceState check keeps a recreated screen from stacking a second
            // dashboard on top of the restored one.
            DashboardFragment dasFragment = new DashboardFragment();
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.fragment_container, dasFragment);
            trans.commit();
        }

        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // finish() after starting NotificationActivity removes this screen, so Back from
                // the notifications does not return here.
                Intent intent = new Intent(Retailer_Main_Menu.this, NotificationActivity.class);
                startActivity(intent);
                finish();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Opening or closing the drawer hides the keyboard for whichever view holds focus; with no
        // focused view, nothing happens.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View focus = getCurrentFocus();
                if (focus != null) {
                    inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View focus = getCurrentFocus();
                if (focus != null) {
                    inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }


        };
        // Registers the toggle so it follows drawer slides. syncState() then sets the toolbar icon
        // to the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        // A fresh lookup of the same nav_view the field already holds; the item listener is set on
        // it.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The menu item with id version_id shows ApiClient.appVersion as its title.
        MenuItem versionName = navigationView.getMenu().findItem(R.id.version_id);
        versionName.setTitle(ApiClient.appVersion);

        // FCM - firebase cloudmessaging
        // receives the registration and push notification broadcasts
        registrationReceiver = new BroadcastReceiver() {

            // LocalBroadcastManager delivers only the two actions registered in onResume, so
            // getAction() is one of them here. On "registrationComplete" it subscribes to the
            // topic "global" and then logs the stored registration id. On "pushNotification" it
            // toasts the "message" extra; a missing extra reads as "Push notification: null".
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("registrationComplete")) {
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("global");
                    showFirebaseRegId();
                } else if (intent.getAction().equals("pushNotification")) {
                    String message = intent.getStringExtra("message");
                    Toast.makeText(getApplicationContext(), "Push notification: " + message, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates retailer__main into the options menu; returning true lets it show.
        getMenuInflater().inflate(R.menu.retailer__main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defers every item to the default handling.
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    public void setupDefaults() {

    }

    // fcm
    @Override
    protected void onPause() {
        // Unregistering before super.onPause() pairs with the registration in onResume. One
        // unregisterReceiver call removes both filters added for this receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        super.onPause();
    }

    // fcm
    @Override
    protected void onResume() {
        // The same receiver is registered twice, once per action filter, so each action reaches
        // onReceive.
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("pushNotification"));

        // Runs on every resume, after the receivers are registered, so it repeats each time the
        // screen returns to the front.
        NotificationHelper.cancelAllNotifications(getApplicationContext());


    }
}
