/*
 * Shows the end-user screen: a toolbar, a navigation drawer whose header shows values from the
 * "UserId" preferences, and a single fragment_container. onCreate wires the views, fills the
 * header through loadUserData, shows HomeFragment and registers this activity as the drawer's item
 * listener. After that, onNavigationItemSelected swaps the fragment in that container, shows a
 * dialog or logs out. The soft keyboard is hidden when the drawer opens or closes and when a touch
 * lands outside a focused EditText, and Back closes an open drawer before any other handling.
 */
package adhoc.app.totalrecharge.End_User;

import adhoc.app.totalrecharge.AccountStatementFragment;
import adhoc.app.totalrecharge.BaseFragment;
import adhoc.app.totalrecharge.ElectricityFragment;
import adhoc.app.totalrecharge.Login_Main;
import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class EndUserActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    NavigationView navigationView;
    /**
     * Header views that loadUserData writes to; onCreate must look them up before it calls
     * loadUserData.
     */
    TextView retailerAccountNumberView, userNameView, userNumberView;
    ApiClient apiHelper;
    String userId;

    public EndUserActivity() {
    }

    /**
     * Builds the screen in a fixed order. The header TextViews are found before loadUserData fills
     * them. The drawer toggle is created after the toolbar becomes the support action bar, so its
     * icon appears there. The ConstantConditions suppression covers getSupportActionBar, which
     * returns the toolbar set just before.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_user);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setSubtitle("");

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The header lives inside the NavigationView, not the activity layout, so its views are
        // looked up through getHeaderView(0) rather than findViewById on the activity.
        View navHeader = navigationView.getHeaderView(0);
        userNameView = (TextView) navHeader.findViewById(R.id.userName);
        userNumberView = (TextView) navHeader.findViewById(R.id.userNumber);
        retailerAccountNumberView = (TextView) navHeader.findViewById(R.id.retailerAccountNumber);

        // This is the same "UserId" file that loadUserData reads and that log out clears.
        SharedPreferences pref = getApplication().getSharedPreferences("UserId", MODE_PRIVATE);
        pref.getString("UNM", "");
        pref.getString("LNM", "");

        apiHelper = new ApiClient(getApplicationContext());
        userId = pref.getString("UID", "");
        loadUserData();

        // This first home screen is not added to the back stack, so Back from it falls through to
        // the default handler and finishes the activity. It runs on every onCreate, including
        // after recreation, and replaces whatever the fragment manager restored.
        HomeFragment homeFragment = new HomeFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, homeFragment);
        transaction.commit();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle drives the drawer icon in the toolbar. Its overrides dismiss a keyboard left
        // up by a form field whichever way the drawer moves.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusedView = EndUserActivity.this.getCurrentFocus();
                // getCurrentFocus returns null when no view has focus, and then there is no window
                // token to hide the keyboard from.
                if (focusedView != null) {
                    inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusedView = EndUserActivity.this.getCurrentFocus();
                if (focusedView != null) {
                    inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
            }
        };

        // syncState must follow registration so the icon matches the drawer's current open or
        // closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.end_user_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every item goes to the superclass.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each fragment branch replaces the whole content of fragment_container and pushes the
     * transaction on the back stack, so Back returns to the previous screen; the string given to
     * addToBackStack only names the entry. The drawer is closed for every item, including log out
     * and ids no branch matches, and true is returned so the tapped item shows as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        FragmentTransaction transaction;
        int id = item.getItemId();
        if (id == R.id.enduser_home) {
            HomeFragment homeFragment = new HomeFragment();
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, homeFragment);
            transaction.addToBackStack(HomeFragment.class.getSimpleName());
            transaction.commit();
        } else if (id == R.id.enduser_mobile) {
            MobileRechargeTabFragment mobileRechargeTabFragment = new MobileRechargeTabFragment();
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, mobileRechargeTabFragment);
            transaction.addToBackStack(MobileRechargeTabFragment.class.getSimpleName());
            transaction.commit();
        } else if (id == R.id.enduser_dth) {
            DthTabFragment dthTabFragment = new DthTabFragment();
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, dthTabFragment);
            transaction.addToBackStack(HomeFragment.class.getSimpleName());
            transaction.commit();
        } else if (id == R.id.enduser_landline) {
            PostpaidTabFragment postpaidTabFragment = new PostpaidTabFragment();
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, postpaidTabFragment);
            transaction.addToBackStack(HomeFragment.class.getSimpleName());
            transaction.commit();
        } else if (id == R.id.enduser_electricity) {
            ElectricityTabFragment electricityTabFragment = new ElectricityTabFragment();
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, electricityTabFragment);
            transaction.addToBackStack(ElectricityFragment.class.getSimpleName());
            transaction.commit();
        } else if (id == R.id.enduser_bus_ticket_online_booking) {
            // Not cancelable, so only the Ok button, which just dismisses it, closes this dialog.
            new AlertDialog.Builder(this).setTitle("Bus Ticket Booking").setMessage(
                    "Bus Ticket Booking is under Construction").setCancelable(false).setPositiveButton(
                    "Ok", new DialogInterface.OnClickListener() {

                        @SuppressLint("InflateParams")
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
        } else if (id == R.id.enduser_dth_box_booking) {
            DthBoxRechargeFragment dthBoxRechargeFragment = new DthBoxRechargeFragment();
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, dthBoxRechargeFragment);
            transaction.addToBackStack(HomeFragment.class.getSimpleName());
            transaction.commit();
        } else if (id == R.id.enduser_bank_account) {
            AccountStatementFragment accountStatementFragment = new AccountStatementFragment();
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, accountStatementFragment);
            transaction.addToBackStack(BaseFragment.class.getSimpleName());
            transaction.commit();
        } else if (id == R.id.enduser_show_balance) {
            ShowBalanceFragment showBalanceFragment = new ShowBalanceFragment();
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, showBalanceFragment);
            transaction.addToBackStack(HomeFragment.class.getSimpleName());
            transaction.commit();
        } else if (id == R.id.enduser_change_password) {
            ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, changePasswordFragment);
            transaction.addToBackStack(HomeFragment.class.getSimpleName());
            transaction.commit();
        } else if (id == R.id.log_out) {
            SharedPreferences.Editor editor = getApplication().getSharedPreferences(
                    "UserId", MODE_PRIVATE).edit();
            // Removes every key in the "UserId" file, not just the ones this screen reads. commit
            // writes the change before the login screen starts, so that screen sees no stored
            // user.
            editor.clear();
            editor.commit();
            startActivity(new Intent(EndUserActivity.this, Login_Main.class));
            // finish removes this activity so Back from the login screen cannot return to the
            // drawer screen.
            finish();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Runs before any child view sees the touch. On a finger-down outside the focused EditText's
     * visible rectangle, compared with the touch's raw coordinates, focus is cleared and the
     * keyboard hidden. For example, with the field at 0,100 to 1080,250, a tap at 500,600 hides
     * the keyboard, while a tap at 500,200 leaves it up.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tap still reaches the view under it.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * An open drawer takes the first Back press. Otherwise the default handling pops the fragment
     * back stack or, when the stack is empty, finishes the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Copies the "UNM", "LNM" and "ANO" values into the three header views, showing empty text for
     * any missing key. The header views must already be looked up, as onCreate does.
     */
    public void loadUserData() {
        SharedPreferences pref = getApplication().getSharedPreferences("UserId", MODE_PRIVATE);
        userNameView.setText(pref.getString("UNM", ""));
        userNumberView.setText(pref.getString("LNM", ""));
        retailerAccountNumberView.setText(pref.getString("ANO", ""));
    }
}
