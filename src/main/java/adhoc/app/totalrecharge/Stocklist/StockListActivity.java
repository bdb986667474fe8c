/*
 * Distributor-side screen that opens on a stock list and swaps other distributor fragments into
 * the same container from a navigation drawer. onCreate fills the drawer header from the "UserId"
 * preferences and sends the user to Login_Main when the token "ATO" is empty. It then enlarges the
 * toolbar's image buttons, commits the base stock list without a back-stack entry and wires up the
 * drawer toggle. Drawer choices replace the container and push a back-stack entry, so Back steps
 * through earlier screens before leaving. Logout removes only the session entries rather than
 * every stored value.
 */
package adhoc.app.totalrecharge.Stocklist;

import adhoc.app.totalrecharge.Distributor.AccountListFragment;
import adhoc.app.totalrecharge.Distributor.AccountStatementFragment2;
import adhoc.app.totalrecharge.Distributor.BalanceFragment;
import adhoc.app.totalrecharge.Distributor.ChangePasswordFragment;
import adhoc.app.totalrecharge.Distributor.DistributorOutstandingFragment;
import adhoc.app.totalrecharge.Distributor.DistributorPaymentFragment;
import adhoc.app.totalrecharge.Distributor.DistributorTabsFragment;
import adhoc.app.totalrecharge.Distributor.HomeFragment;
import adhoc.app.totalrecharge.Distributor.PaymentFilterFragment;
import adhoc.app.totalrecharge.Distributor.PlaceholderFragment;
import adhoc.app.totalrecharge.Distributor.ReceiptTabsFragment;
import adhoc.app.totalrecharge.Distributor.StatementFragment;
import adhoc.app.totalrecharge.Distributor.AccountStatementFragment;
import adhoc.app.totalrecharge.Login_Main;
import adhoc.app.totalrecharge.NotificationActivity;
import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class StockListActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /* Navigation drawer */
    NavigationView navigationView;
    /**
     * Header views in the drawer, filled once in onCreate from "UNM", "LNM" and "ANO".
     */
    TextView distributorNameView;
    TextView distributorNumberView;
    TextView distributorAccountView;

    /**
     * Kept as a field so the toggle outlives onCreate; it is created there with the custom drawer
     * callbacks.
     */
    ActionBarDrawerToggle drawerToggle;
    /**
     * Dismissed in onPause when non-null, so any dialog showing is closed whenever the screen
     * pauses.
     */
    AlertDialog logoutDialog;

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        FragmentTransaction trans;
        switch (item.getItemId()) {
            case R.id.home:
                StockListFragment stockFragment = new StockListFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, stockFragment);
                trans.addToBackStack(HomeFragment.class.getSimpleName());
                trans.commit();
                break;

            case R.id.payment:
                DistributorTabsFragment paymentFragment = new DistributorTabsFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, paymentFragment);
                trans.addToBackStack(DistributorPaymentFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.withdrawal:
                ReceiptTabsFragment receiptFragment = new ReceiptTabsFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, receiptFragment);
                trans.addToBackStack(PlaceholderFragment.class.getSimpleName());
                trans.commit();
                break;

            case R.id.outStanding:
                DistributorOutstandingFragment outStandingFragment = new DistributorOutstandingFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, outStandingFragment);
                trans.addToBackStack(BalanceFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.statement:
                AccountStatementFragment2 statementFragment = new AccountStatementFragment2();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, statementFragment);
                trans.addToBackStack(StatementFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.show_balance:
                BalanceFragment balanceFragment = new BalanceFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, balanceFragment);
                trans.addToBackStack(BalanceFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.accountList:
                AccountListFragment accountListFragment = new AccountListFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, accountListFragment);
                trans.addToBackStack(BalanceFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.paymentList:
                PaymentFilterFragment paymentFilterFragment = new PaymentFilterFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, paymentFilterFragment);
                trans.addToBackStack(BalanceFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.receiptList:
                AccountStatementFragment receiptListFragment = new AccountStatementFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, receiptListFragment);
                trans.addToBackStack(BalanceFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.changePassword:
                ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, changePasswordFragment);
                trans.addToBackStack(BalanceFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.log_out:
                // The "ATI" entry and the session token "ATO" are removed; every other value in
                // "UserId" is kept. commit() writes synchronously, before Login_Main starts.
                SharedPreferences userPrefs = getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
                SharedPreferences.Editor coreEditor = userPrefs.edit();
                coreEditor.remove("ATI").remove("ATO").commit();
                // Starting Login_Main and finishing keeps Back on the login screen from returning
                // here.
                startActivity(new Intent(StockListActivity.this, Login_Main.class));
                finish();
                break;

            default:
                break;
        }
        // Also runs for unmatched items, so the drawer always closes.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * A touch-down outside the focused EditText's visible rectangle clears its focus and hides the
     * keyboard. The event is still passed on, so the touched view also receives it.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Hides the action bar title, and the toolbar's own title and subtitle are blanked as
        // well.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        distributorNameView = (TextView) headerView.findViewById(R.id.distributorName);
        distributorNumberView = (TextView) headerView.findViewById(R.id.distributorNumber);
        distributorAccountView = (TextView) headerView.findViewById(R.id.distributorAccountNumber);

        ImageView notification = (ImageView) findViewById(R.id.showNotification);

        // Header values default to null, which shows empty text. The user id and the token default
        // to "", so a missing token counts as empty.
        SharedPreferences coreData = getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        String distributorName = coreData.getString("UNM", null);
        String distributorNumber = coreData.getString("LNM", null);
        String distributorAccount = coreData.getString("ANO", null);
        String distributorUserId = coreData.getString("UID", "");
        String authToken = coreData.getString("ATO", "");
        distributorNameView.setText(distributorName);
        distributorNumberView.setText(distributorNumber);
        distributorAccountView.setText(distributorAccount);

        if (authToken.equals(null) || authToken.isEmpty()) {
            // An empty token starts the login screen and finishes this one.
            startActivity(new Intent(StockListActivity.this, Login_Main.class));
            finish();
        }

        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() here means returning from NotificationActivity does not come back to
                // this screen through Back.
                Intent intent = new Intent(StockListActivity.this, NotificationActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // enlarge the toolbar's navigation buttons
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // A scale of 1.5 on both axes enlarges only the drawn button; its layout size stays
            // the same, so it can overlap neighbouring toolbar content.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                ImageButton imageButton = (ImageButton) toolbar.getChildAt(i);
                imageButton.setScaleX(1.5f);
                imageButton.setScaleY(1.5f);
            }
        }

        // Committed without addToBackStack, so the stock list is the base and Back on it leaves
        // the screen. It runs on every onCreate, so a recreated screen gets a fresh stock list in
        // place of the restored fragment.
        StockListFragment homeFragment = new StockListFragment();
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.fragment_container, homeFragment);
        trans.commit();

        DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);

        // Opening or closing the drawer hides the keyboard of the focused view, if there is one.
        drawerToggle = new ActionBarDrawerToggle(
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
        // Registers the toggle for drawer events and sets the account_navi indicator. syncState()
        // comes last so the toolbar icon matches the drawer's current state.
        drawer.setDrawerListener(drawerToggle);
        drawerToggle.setHomeAsUpIndicator(R.drawable.account_navi);
        drawerToggle.syncState();
        // A fresh lookup of the same nav_view held in the field; it receives the item listener.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Shows ApiClient.appVersion as the title of the version_id menu item.
        MenuItem versionName = navigationView.getMenu().findItem(R.id.version_id);
        versionName.setTitle(ApiClient.appVersion);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates distributor__main into the options menu; returning true lets it show.
        getMenuInflater().inflate(R.menu.distributor__main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item falls through to the default handling.
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // super.onPause() runs first, and then any logout dialog is dismissed.
        super.onPause();
        if (logoutDialog != null) {
            logoutDialog.dismiss();
        }
    }
}
