/*
 * Stand-in for the company's backend: balance summary (mybal), the notification list and the
 * push-id registration (registerAlert) of the logged-in user.
 */
package adhoc.app.totalrecharge.stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AccountApi {

    private AccountApi() {
    }

    static void register(Map<String, Handler> api) {
        api.put("mybal", AccountApi::mybal);
        api.put("notification", AccountApi::notification);
        api.put("registerAlert", AccountApi::registerAlert);
    }

    /**
     * P mybal/&lt;uid&gt;/&lt;did&gt;/&lt;nonce&gt; or Q uid, ato, did. One row with the union of
     * keys the callers read.
     */
    static JsonObject mybal(Call c) {
        c.names("uid", "did");
        Store.User u = c.user;
        JsonObject row;
        synchronized (c.store) {
            row = Call.row(
                    "ANM", u.name,
                    "ANO", u.ano,
                    "MBA", Store.money(u.main),
                    "SBA", Store.money(u.special),
                    "RNO", u.mobile,
                    "PAM", Store.money(u.pending),
                    "VER", c.store.appVersion(),
                    "FCM", u.fcm);
        }
        return Call.list(List.of(row));
    }

    /** P notification/&lt;uid&gt;/&lt;nonce&gt;: the user's notifications, newest first. */
    static JsonObject notification(Call c) {
        c.names("uid");
        List<JsonObject> rows = new ArrayList<>();
        for (Store.Notice n : c.store.notices(c.user)) {
            rows.add(Call.row("MSG", n.msg, "MTI", n.mti, "EDT", n.created.format(Store.DATE_TIME)));
        }
        return Call.list(rows);
    }

    /** Q uid, ATO, mid (or did where there is no mid, as End_User/HomeFragment sends it). */
    static JsonObject registerAlert(Call c) {
        String pushId = c.param("mid", "did");
        if (pushId == null || pushId.isEmpty() || pushId.equals("null")) return Call.fail("Invalid push id");
        c.store.registerPush(c.user, pushId);
        return Call.ok("Push notification registered");
    }
}
