/*
 * Swaps OfferListFragment's tab pages for AllDthOfferFragment, built from the same operator id,
 * plan type and "from" value.
 */
package adhoc.app.totalrecharge.fragments;

import android.support.v4.app.Fragment;

/**
 * Plan browser opened from DthRechargeFragment: OfferListFragment with AllDthOfferFragment pages.
 */
public class DthOffersFragment extends OfferListFragment {

    @Override
    Fragment makePage(String type) {
        return new AllDthOfferFragment(operatorId, type, from);
    }
}
