/*
 * Puts up one padded line of text saying bus ticket booking is unavailable; there is no layout,
 * input or request.
 */
package adhoc.app.totalrecharge.Bus_Ticket;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Bus tickets are not offered yet. This screen only says so, as the other hosts' dialogs do.
 */
public class Activity_Bus_Ticket extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setPadding(32, 32, 32, 32);
        message.setText("Bus Ticket Booking is under Construction");
        // The TextView itself becomes the whole content view, so no layout resource is involved.
        setContentView(message);
    }
}
