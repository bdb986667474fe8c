/*
 * Hosts a navigation drawer whose items swap one fragment into fragment_container or open another
 * screen. onCreate sets up the toolbar, places the dashboard on a fresh start, wires the drawer
 * toggle and registers this activity as the drawer's item listener. onNavigationItemSelected then
 * handles each pick and closes the drawer. Back first closes an open drawer before leaving. Log
 * out clears the "UserId" preferences, the same store the notification and recharge screens read
 * their session values from.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.Bus_Ticket.Activity_Bus_Ticket;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    NavigationView navigationView = null;
    Toolbar toolbar = null;


	// Handles a click on a navigation drawer item
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {

		// Each fragment branch builds a new instance and replaces whatever the container holds.
		// Nothing is added to the back stack, so Back leaves the activity instead of returning to
		// the previous fragment.
		int id = item.getItemId();

		if (id == R.id.home) {
			DashboardFragment dashboardFragment = new DashboardFragment();
			android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, dashboardFragment);
			fragmentTransaction.commit();
		} else if (id == R.id.dth) {
			DthMainFragment dthRechargeFragment = new DthMainFragment();
			android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, dthRechargeFragment);
			fragmentTransaction.commit();
		} else if (id == R.id.mobile) {
			RechargeTabsFragment rechargeTabsFragment = new RechargeTabsFragment();
			android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, rechargeTabsFragment);
			fragmentTransaction.commit();
		} else if (id == R.id.landline) {
			PostpaidMainFragment landlineRechargeFragment = new PostpaidMainFragment();
			android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, landlineRechargeFragment);
			fragmentTransaction.commit();
		} else if (id == R.id.electricity) {
			ElectricityTabFragment electricityFragment = new ElectricityTabFragment();
			android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, electricityFragment);
			fragmentTransaction.commit();
		} else if (id == R.id.bus_ticket_online_booking) {
			// Bus booking opens a separate activity instead of a fragment; this activity stays
			// below it, so Back returns here.
			startActivity(new Intent(MainActivity.this, Activity_Bus_Ticket.class));
		} else if (id == R.id.dth_box_booking) {
			BookingTabFragment dthBoxBookingFragment = new BookingTabFragment();
			android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, dthBoxBookingFragment);
			fragmentTransaction.commit();
		} else if (id == R.id.log_out) {
			// As the retailer's log out: the stored session goes and this screen finishes, so Back
			// from the login screen does not return here.
			getSharedPreferences("UserId", MODE_PRIVATE).edit().clear().commit();
			startActivity(new Intent(MainActivity.this, Login_Main.class));
			finish();
		}

		// This runs after every branch, log out included, so the drawer is closed even when the
		// activity is finishing.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(Gravity.START);
		// Returning true tells NavigationView to show the picked item as selected.
		return true;
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Gravity.START matches the side closeDrawer uses elsewhere in this class, so Back closes
		// the same drawer the items close.
		if (drawer.isDrawerOpen(Gravity.START)) {
			drawer.closeDrawer(Gravity.START);
		} else {
			super.onBackPressed();
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The title is hidden twice, through the action bar flag and by blanking the toolbar's
		// title and subtitle, so no label appears beside the drawer icon.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setTitle("");
		toolbar.setSubtitle("");

		// The dashboard is placed at a fresh start, the same fragment the home item shows; a
		// recreated screen keeps the fragment restored from its saved state.
		if (savedInstanceState == null) {
			DashboardFragment dashboardFragment = new DashboardFragment();
			android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, dashboardFragment);
			fragmentTransaction.commit();
		}

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle ties the toolbar's drawer icon to the drawer; the two strings are the
		// accessibility descriptions for the open and closed states.
		android.support.v7.app.ActionBarDrawerToggle mDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		// As drawer listener, the toggle receives slide events and animates its icon while the
		// drawer moves.
		drawer.setDrawerListener(mDrawerToggle);
		// syncState sets the icon to the drawer's current state, which matters when the drawer was
		// restored open.
		mDrawerToggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		// Without this registration, taps on drawer items would do nothing, because
		// onNavigationItemSelected is never called.
		navigationView.setNavigationItemSelectedListener(this);
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Fills the toolbar's options menu from R.menu.main.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// No option is handled here; every selection falls through to the default handling.
		return super.onOptionsItemSelected(item);
	}

}
