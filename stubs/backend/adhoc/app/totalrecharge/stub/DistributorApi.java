/*
 * Stand-in for the company's backend: a distributor's dealings with its accounts (the retailers
 * under it). Payments of main or special balance to an account (lpay, pay, paylist), money received
 * back from an account (loadreceipt, receipt, receiptlist), what each account still owes
 * (outlist, outpendinglist) and the account table (accountlist). Payments and receipts are kept in
 * the Store; an account's outstanding is always computed from them.
 */
package adhoc.app.totalrecharge.stub;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class DistributorApi {

    /** Entry dates as the app sends and shows them (edt). */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** One payment of balance from a distributor to one of its accounts. */
    static final class Payment {
        final String pid;
        final String distributorUid;
        final String accountUid;
        /** The amount typed, which the account owes the distributor. */
        final BigDecimal amount;
        /** What the account was credited: amount plus its commission (FCM %) on main balance. */
        final BigDecimal credited;
        /** Store.MAIN or Store.SPECIAL. */
        final String account;
        final LocalDate entryDate;
        final LocalDateTime created;

        Payment(String pid, String distributorUid, String accountUid, BigDecimal amount, BigDecimal credited,
                String account, LocalDate entryDate, LocalDateTime created) {
            this.pid = pid;
            this.distributorUid = distributorUid;
            this.accountUid = accountUid;
            this.amount = amount;
            this.credited = credited;
            this.account = account;
            this.entryDate = entryDate;
            this.created = created;
        }
    }

    /** Money a distributor received from one of its accounts: pmi "1" cash, "2" cheque, "3" NEFT. */
    static final class Receipt {
        final String rid;
        final String distributorUid;
        final String accountUid;
        final BigDecimal amount;
        final String pmi;
        final String bank, branch, chequeNo, chequeDate, reference;
        final LocalDate entryDate;
        final LocalDateTime created;

        Receipt(String rid, String distributorUid, String accountUid, BigDecimal amount, String pmi, String bank,
                String branch, String chequeNo, String chequeDate, String reference, LocalDate entryDate,
                LocalDateTime created) {
            this.rid = rid;
            this.distributorUid = distributorUid;
            this.accountUid = accountUid;
            this.amount = amount;
            this.pmi = pmi;
            this.bank = bank;
            this.branch = branch;
            this.chequeNo = chequeNo;
            this.chequeDate = chequeDate;
            this.reference = reference;
            this.entryDate = entryDate;
            this.created = created;
        }
    }

    private DistributorApi() {
    }

    static void register(Map<String, Handler> api) {
        api.put("lpay", DistributorApi::lpay);
        api.put("pay", DistributorApi::pay);
        api.put("paylist", DistributorApi::paylist);
        api.put("loadreceipt", DistributorApi::loadreceipt);
        api.put("receipt", DistributorApi::receipt);
        api.put("receiptlist", DistributorApi::receiptlist);
        api.put("outlist", DistributorApi::outlist);
        api.put("outpendinglist", DistributorApi::outpendinglist);
        api.put("accountlist", DistributorApi::accountlist);
    }

    // ---------------------------------------------------------------- records

    static List<Payment> payments(Store s) {
        return s.records("payment");
    }

    static List<Receipt> receipts(Store s) {
        return s.records("receipt");
    }

    /** The caller's account with that AID, or an IllegalArgumentException. */
    private static Store.User account(Call c, String aid) {
        if (aid == null || aid.isEmpty() || aid.equals("null")) throw new IllegalArgumentException("Please select an account");
        for (Store.User a : c.store.children(c.user.uid)) {
            if (a.aid.equals(aid)) return a;
        }
        throw new IllegalArgumentException("Invalid account");
    }

    /** Payments less receipts of one account of distributor d. Call under the store's lock. */
    static BigDecimal outstanding(Store s, String d, String accountUid) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Payment p : payments(s)) {
            if (p.distributorUid.equals(d) && p.accountUid.equals(accountUid)) sum = sum.add(p.amount);
        }
        for (Receipt r : receipts(s)) {
            if (r.distributorUid.equals(d) && r.accountUid.equals(accountUid)) sum = sum.subtract(r.amount);
        }
        return sum;
    }

    private static boolean within(LocalDate d, LocalDate from, LocalDate to) {
        return !d.isBefore(from) && !d.isAfter(to);
    }

    private static String text(String s) {
        return s == null ? "" : s.trim();
    }

    // ---------------------------------------------------------------- payments

    /** N lpay/&lt;uid&gt;/&lt;did&gt;/&lt;nonce&gt;: LST1 of the caller's accounts (ISA "1" = active). */
    static JsonObject lpay(Call c) {
        c.names("uid", "did");
        List<JsonObject> rows = new ArrayList<>();
        synchronized (c.store) {
            for (Store.User a : c.store.children(c.user.uid)) {
                rows.add(Call.row("AID", a.aid, "ANM", a.name, "MBA", Store.money(a.main), "SBA", Store.money(a.special),
                        "ISA", "1", "FCM", a.fcm));
            }
        }
        return Call.lists("LST1", rows);
    }

    /**
     * B {uid, tai, amt, ima, edt}: moves balance from the caller to account tai. On main balance
     * (ima "1") the account gets amt plus its commission FCM %; on special (ima "0") just amt. The
     * caller's same balance pays what the account gets; amt is what the account then owes.
     */
    static JsonObject pay(Call c) {
        Store s = c.store;
        Store.User d = c.user;
        String ima = c.param("ima");
        if (!Store.MAIN.equals(ima) && !Store.SPECIAL.equals(ima)) throw new IllegalArgumentException("Please select Main or Special Balance");
        BigDecimal amount = c.amount("amt");
        LocalDate entry = c.date("edt");
        synchronized (s) {
            Store.User a = account(c, c.param("tai"));
            BigDecimal credited = amount;
            if (Store.MAIN.equals(ima)) {
                credited = amount.add(amount.multiply(new BigDecimal(a.fcm)).divide(new BigDecimal(100)))
                        .setScale(2, RoundingMode.HALF_UP);
            }
            String kind = Store.MAIN.equals(ima) ? "Main Balance" : "Special Balance";
            if (s.debit(d.uid, ima, credited, "Payment to " + a.name + " (" + a.ano + ")") == null) {
                throw new IllegalArgumentException("Insufficient " + kind + " to pay Rs " + Store.money(credited));
            }
            // Recorded as the account's purchase too, so its purchase report (purchaselist) lists it.
            s.purchase(a.uid, d.uid, ima, credited, "Payment from " + d.name + " (" + d.ano + ")");
            List<Payment> list = payments(s);
            list.add(new Payment(String.valueOf(list.size() + 1), d.uid, a.uid, amount, credited, ima, entry,
                    LocalDateTime.now()));
            return Call.ok("Payment successful: Rs " + Store.money(credited) + " " + kind + " credited to " + a.name);
        }
    }

    /**
     * P paylist/&lt;uid&gt;/&lt;from&gt;/&lt;to&gt;/&lt;aid&gt;/&lt;nonce&gt;: the caller's payments by
     * entry date, aid "0" for all accounts. DIS is the payer, CST and ACC the account paid.
     */
    static JsonObject paylist(Call c) {
        c.names("uid", "fdt", "tdt", "aid");
        LocalDate from = c.date("fdt");
        LocalDate to = c.date("tdt");
        String aid = c.param("aid");
        List<JsonObject> rows = new ArrayList<>();
        synchronized (c.store) {
            for (Payment p : payments(c.store)) {
                Store.User a = c.store.user(p.accountUid);
                if (!p.distributorUid.equals(c.user.uid) || !within(p.entryDate, from, to)) continue;
                if (!"0".equals(aid) && !a.aid.equals(aid)) continue;
                String kind = Store.MAIN.equals(p.account) ? "Main Balance" : "Special Balance";
                String created = p.created.format(Store.DATE_TIME);
                rows.add(Call.row("PID", p.pid, "AMT", Store.money(p.amount), "DIS", c.user.name, "ACC", a.ano,
                        "IMA", p.account, "REM", kind + ", credited Rs " + Store.money(p.credited),
                        "EDT", p.entryDate.format(DATE), "CDT", created, "DDT", created, "CST", a.name));
            }
        }
        return Call.list(rows);
    }

    // ---------------------------------------------------------------- receipts

    /** N loadreceipt/&lt;uid&gt;/&lt;did&gt;/&lt;nonce&gt;: the caller's accounts. */
    static JsonObject loadreceipt(Call c) {
        c.names("uid", "did");
        List<JsonObject> rows = new ArrayList<>();
        for (Store.User a : c.store.children(c.user.uid)) rows.add(Call.row("AID", a.aid, "ANM", a.name));
        return Call.list(rows);
    }

    /**
     * B {uid, ati, aid, ram, edt, pmi, bnm, brn, cno, cdt, rno}: records ram received from account
     * aid by cash (pmi "1"), cheque ("2": bank, branch, cheque no and date) or NEFT ("3": bank and
     * reference). It may not exceed what the account owes.
     */
    static JsonObject receipt(Call c) {
        Store s = c.store;
        String pmi = c.param("pmi");
        String bank = text(c.param("bnm")), branch = text(c.param("brn")), chequeNo = text(c.param("cno"));
        String reference = text(c.param("rno")), chequeDate = text(c.param("cdt"));
        if ("2".equals(pmi)) {
            if (bank.isEmpty() || branch.isEmpty() || chequeNo.isEmpty()) throw new IllegalArgumentException("Please enter the cheque details");
            c.date("cdt");
        } else if ("3".equals(pmi)) {
            if (bank.isEmpty() || reference.isEmpty()) throw new IllegalArgumentException("Please enter the bank name and reference number");
        } else if (!"1".equals(pmi)) {
            throw new IllegalArgumentException("Please select a payment mode");
        }
        BigDecimal amount = c.amount("ram");
        LocalDate entry = c.date("edt");
        synchronized (s) {
            Store.User a = account(c, c.param("aid"));
            BigDecimal due = outstanding(s, c.user.uid, a.uid);
            if (amount.compareTo(due) > 0) {
                throw new IllegalArgumentException("Amount is more than the outstanding of " + a.name + " (Rs " + Store.money(due) + ")");
            }
            List<Receipt> list = receipts(s);
            list.add(new Receipt(String.valueOf(list.size() + 1), c.user.uid, a.uid, amount, pmi,
                    bank, "2".equals(pmi) ? branch : "", "2".equals(pmi) ? chequeNo : "", "2".equals(pmi) ? chequeDate : "",
                    reference, entry, LocalDateTime.now()));
            return Call.ok("Receipt of Rs " + Store.money(amount) + " added for " + a.name);
        }
    }

    /**
     * P receiptlist/&lt;uid&gt;/&lt;aid&gt;/&lt;from&gt;/&lt;to&gt;/&lt;nonce&gt;: the caller's receipts
     * by entry date, aid "0" for all accounts. ISC "1" would be a cancelled one; none are.
     */
    static JsonObject receiptlist(Call c) {
        c.names("uid", "aid", "fdt", "tdt");
        LocalDate from = c.date("fdt");
        LocalDate to = c.date("tdt");
        String aid = c.param("aid");
        List<JsonObject> rows = new ArrayList<>();
        synchronized (c.store) {
            for (Receipt r : receipts(c.store)) {
                Store.User a = c.store.user(r.accountUid);
                if (!r.distributorUid.equals(c.user.uid) || !within(r.entryDate, from, to)) continue;
                if (!"0".equals(aid) && !a.aid.equals(aid)) continue;
                rows.add(Call.row("ANM", a.name, "EDT", r.entryDate.format(DATE), "DDT", r.created.format(Store.DATE_TIME),
                        "REC", Store.money(r.amount), "ISC", "0"));
            }
        }
        return Call.list(rows);
    }

    // ---------------------------------------------------------------- outstanding

    /**
     * N outlist/&lt;uid&gt;/&lt;did&gt;/&lt;nonce&gt;: per account that was ever paid, the amounts paid
     * (AMT) and received (REC) and what it still owes (BAL).
     */
    static JsonObject outlist(Call c) {
        c.names("uid", "did");
        List<JsonObject> rows = new ArrayList<>();
        synchronized (c.store) {
            for (Store.User a : c.store.children(c.user.uid)) {
                BigDecimal paid = BigDecimal.ZERO;
                for (Payment p : payments(c.store)) {
                    if (p.distributorUid.equals(c.user.uid) && p.accountUid.equals(a.uid)) paid = paid.add(p.amount);
                }
                if (paid.signum() == 0) continue;
                BigDecimal balance = outstanding(c.store, c.user.uid, a.uid);
                rows.add(Call.row("AID", a.aid, "ANM", a.name, "AMT", Store.money(paid),
                        "REC", Store.money(paid.subtract(balance)), "BAL", Store.money(balance)));
            }
        }
        return Call.list(rows);
    }

    /**
     * P outpendinglist/&lt;uid&gt;/&lt;aid&gt;/&lt;nonce&gt;: the payments of one account not yet
     * covered by its receipts, which settle the oldest payments first.
     */
    static JsonObject outpendinglist(Call c) {
        c.names("uid", "aid");
        List<JsonObject> rows = new ArrayList<>();
        synchronized (c.store) {
            Store.User a = account(c, c.param("aid"));
            BigDecimal received = BigDecimal.ZERO;
            for (Receipt r : receipts(c.store)) {
                if (r.distributorUid.equals(c.user.uid) && r.accountUid.equals(a.uid)) received = received.add(r.amount);
            }
            for (Payment p : payments(c.store)) {
                if (!p.distributorUid.equals(c.user.uid) || !p.accountUid.equals(a.uid)) continue;
                BigDecimal settled = received.min(p.amount);
                received = received.subtract(settled);
                BigDecimal balance = p.amount.subtract(settled);
                if (balance.signum() == 0) continue;
                rows.add(Call.row("PID", p.pid, "AID", a.aid, "EDT", p.entryDate.format(DATE),
                        "DDT", p.created.format(Store.DATE_TIME), "ANO", a.ano, "ANM", a.name,
                        "AMT", Store.money(p.amount), "REC", Store.money(settled), "BAL", Store.money(balance)));
            }
        }
        return Call.list(rows);
    }

    // ---------------------------------------------------------------- accounts

    /**
     * P accountlist/&lt;AID&gt;/&lt;ATI&gt;/&lt;nonce&gt;: the accounts under the caller (whose AID the
     * path must name), with main (BAL) and special (SBA) balance. STA and IAS "1": active.
     */
    static JsonObject accountlist(Call c) {
        c.names("pid", "ati");
        if (!c.user.aid.equals(c.param("pid"))) throw new IllegalArgumentException("Invalid account");
        List<JsonObject> rows = new ArrayList<>();
        synchronized (c.store) {
            for (Store.User a : c.store.children(c.user.uid)) {
                rows.add(Call.row("AID", a.aid, "ATI", a.ati, "ANM", a.name, "ANO", a.ano, "STA", "1", "RMN", a.mobile,
                        "BAL", Store.money(a.main), "SBA", Store.money(a.special), "IAS", "1"));
            }
        }
        return Call.list(rows);
    }
}
