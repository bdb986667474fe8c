package adhoc.app.totalrecharge;

import android.os.Bundle;
import android.support.v4.b.m;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates the distributor_withdrawal layout. It binds no views and keeps no state.
 */
public class DistributorWithdrawalFragment extends m {

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.distributor_withdrawal, container, false);
        return view;
    }
    @Override
    public void a(Bundle savedInstanceState) {
        // Only calls the superclass, with nothing added.
        super.a(savedInstanceState);
    }
}
