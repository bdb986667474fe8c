/*
 * Shows a screen made only from the distributor_accounts_statement layout; it loads no data and
 * keeps no state of its own.
 */
package adhoc.app.totalrecharge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DistributorAccountsFragment extends android.support.v4.app.Fragment {

    // Inflates the fragment's layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false returns the view unattached, so the fragment manager adds it to the
        // container.
        View rootView = inflater.inflate(R.layout.distributor_accounts_statement, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
