/*
 * Stand-in for the company's backend: the reports and account calls of a logged-in user. The
 * account statement (as), the purchase report (purchaselist), today's report per operator (drpt),
 * the recharge status of a number (getstatus), the password change (resetPassword) and the
 * customer-care number (getSupportCallNumber). Every figure comes from the store's records.
 */
package adhoc.app.totalrecharge.stub;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ReportApi {

    private ReportApi() {
    }

    static void register(Map<String, Handler> api) {
        api.put("as", ReportApi::statement);
        api.put("purchaselist", ReportApi::purchaseList);
        api.put("drpt", ReportApi::dailyReport);
        api.put("getstatus", ReportApi::status);
        api.put("resetPassword", ReportApi::resetPassword);
        api.put("getSupportCallNumber", ReportApi::supportNumber);
    }

    /**
     * P as/&lt;uid&gt;/&lt;account&gt;/&lt;from&gt;/&lt;to&gt;/&lt;nonce&gt; or Q uid, ism, fdt, tdt: the ledger
     * rows of the caller's main ("1") or special ("0") account dated from..to, oldest first.
     */
    static JsonObject statement(Call c) {
        c.names("uid", "ism", "fdt", "tdt");
        Store.User u = c.user;
        String account = c.param("ism");
        LocalDate from = c.date("fdt");
        LocalDate to = c.date("tdt");
        List<JsonObject> rows = new ArrayList<>();
        for (Store.Row r : c.store.rows(u.uid, account, from, to)) {
            String created = r.created.format(Store.DATE_TIME);
            // DET is read by the app and never shown; nothing tells what it holds, so it stays empty.
            rows.add(Call.row(
                    "AID", u.aid,
                    "OPE", Store.money(r.opening),
                    "CRE", Store.money(r.credit),
                    "DEB", Store.money(r.debit),
                    "CLO", Store.money(r.closing),
                    "DES", r.description,
                    "MOB", u.mobile,
                    "UID", u.uid,
                    "CBY", u.uid,
                    "CDT", created,
                    "ISM", r.account,
                    "DET", "",
                    "EDT", created));
        }
        return Call.list(rows);
    }

    /**
     * P purchaselist/&lt;uid&gt;/&lt;from&gt;/&lt;to&gt;/&lt;nonce&gt; or Q uid, fdt, tdt: the balance paid to
     * the caller (Store.purchases) dated from..to, oldest first. ACC names the account credited.
     */
    static JsonObject purchaseList(Call c) {
        c.names("uid", "fdt", "tdt");
        LocalDate from = c.date("fdt");
        LocalDate to = c.date("tdt");
        List<JsonObject> rows = new ArrayList<>();
        for (Store.Purchase p : c.store.purchases()) {
            LocalDate d = p.created.toLocalDate();
            if (!p.uid.equals(c.user.uid) || d.isBefore(from) || d.isAfter(to)) continue;
            Store.User by = c.store.user(p.byUid);
            String created = p.created.format(Store.DATE_TIME);
            rows.add(Call.row(
                    "PID", String.valueOf(p.id),
                    "AMT", Store.money(p.amount),
                    "CST", by == null ? "" : by.name,
                    "ACC", Store.MAIN.equals(p.account) ? "Main" : "Special",
                    "IMA", p.account,
                    "REM", p.remarks,
                    "EDT", created,
                    "CDT", created,
                    "DDT", created));
        }
        return Call.list(rows);
    }

    /**
     * P drpt/&lt;uid&gt;/&lt;nonce&gt; or Q uid, ato: the caller's recharges made today that did not fail,
     * summed per operator (LST: ORA, AMT), and their total (LST1: AMT). With none, both lists are
     * empty.
     */
    static JsonObject dailyReport(Call c) {
        c.names("uid");
        LocalDate today = LocalDate.now();
        Map<String, BigDecimal> perOperator = new LinkedHashMap<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Store.Recharge r : c.store.recharges()) {
            if (!r.uid.equals(c.user.uid) || !r.created.toLocalDate().equals(today) || failed(r)) continue;
            perOperator.merge(r.operatorName, r.amount, BigDecimal::add);
            total = total.add(r.amount);
        }
        List<JsonObject> lst = new ArrayList<>();
        for (Map.Entry<String, BigDecimal> e : perOperator.entrySet()) {
            lst.add(Call.row("ORA", e.getKey(), "AMT", Store.money(e.getValue())));
        }
        List<JsonObject> lst1 = new ArrayList<>();
        if (!lst.isEmpty()) lst1.add(Call.row("AMT", Store.money(total)));
        return Call.lists("LST", lst, "LST1", lst1);
    }

    /**
     * P getstatus/&lt;uid&gt;/&lt;number&gt;/&lt;nonce&gt; or Q num, uid: the caller's recharges of that number,
     * newest first, with their status (SNM; SID 1 success, 2 pending, 3 failed).
     */
    static JsonObject status(Call c) {
        c.names("uid", "num");
        String number = c.param("num");
        if (number == null || number.isEmpty()) throw new IllegalArgumentException("Please enter the number");
        List<JsonObject> rows = new ArrayList<>();
        for (Store.Recharge r : c.store.recharges()) {
            if (!r.uid.equals(c.user.uid) || !r.number.equals(number)) continue;
            String sid = failed(r) ? "3" : "Success".equalsIgnoreCase(r.status) ? "1" : "2";
            rows.add(0, Call.row(
                    "RID", String.valueOf(r.id),
                    "ANO", c.user.ano,
                    "NUM", r.number,
                    "RES", "Recharge " + r.status,
                    "AMT", Store.money(r.amount),
                    "TID", r.transactionId,
                    "SID", sid,
                    "SNM", r.status,
                    "OPE", r.operatorName,
                    "EDT", r.created.format(Store.DATE_TIME)));
        }
        return Call.list(rows);
    }

    private static boolean failed(Store.Recharge r) {
        return r.status != null && r.status.toLowerCase().startsWith("fail");
    }

    /**
     * B resetPassword, B to ?api=resetPassword, or Q GET: {uid, pwd (new), opwd (old)}. The old
     * password must match; the new one is stored and the caller's sessions end, so the next login
     * takes the new password.
     */
    static JsonObject resetPassword(Call c) {
        Store.User u = c.user;
        String pwd = c.param("pwd");
        if (pwd == null || pwd.isEmpty()) return Call.fail("Please enter a new password");
        synchronized (c.store) {
            if (!u.password.equals(c.param("opwd"))) return Call.fail("Old password is incorrect");
            u.password = pwd;
            c.store.endSessions(u);
        }
        return Call.ok("Password changed successfully. Please login again");
    }

    /** P getSupportCallNumber/&lt;nonce&gt; or Q ato: LST [{SCN}]. */
    static JsonObject supportNumber(Call c) {
        return Call.list(List.of(Call.row("SCN", c.store.supportNumber())));
    }
}
