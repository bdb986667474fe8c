// Stands in for com.toptoche.searchablespinnerlibrary.SearchableSpinner (the searchable spinner
// library). A plain stand-in: an ordinary Spinner with the layout constructors, no search dialog.
package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The library's setTitle and setPositiveButton, which set up its search dialog, are absent here.
 */
public class SearchableSpinner extends Spinner {

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
