/*
 * Shows the fixed fragment_create_account layout and nothing else: no arguments, listeners or
 * requests.
 */
package adhoc.app.totalrecharge.Distributor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import adhoc.app.totalrecharge.R;

/**
 * Opened by HomeFragment's "create account" tile. Accounts are created by the company, so the
 * screen only says so.
 */
public class CreateAccountFragment extends android.support.v4.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would fail.
        return inflater.inflate(R.layout.fragment_create_account, container, false);
    }
}
