/*
 * Inflates the with layout into the given container and returns it, with no other setup.
 * attachToRoot is false because the fragment manager attaches the view itself.
 */
package adhoc.app.totalrecharge.Distributor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import adhoc.app.totalrecharge.R;

public class PlaceholderFragment extends android.support.v4.app.Fragment{


    public PlaceholderFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.with, container, false);

        return rootView;
    }

}
