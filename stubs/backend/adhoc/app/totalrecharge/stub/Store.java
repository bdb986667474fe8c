/*
 * Stand-in for the backend's database: users and their accounts, balances, the statement ledger,
 * sessions, trusted devices, notifications, push ids, the SMS/OTP gateway, recharges, DTH box bookings, purchases
 * (balance paid to an account) and the support number. All in memory.
 * Every method is synchronized on the store, so a handler that needs several steps to happen
 * together can wrap them in synchronized (store) { ... }.
 */
package adhoc.app.totalrecharge.stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Store {

    /** Account flags as the app sends them ("ism", "ima", the statement's account segment). */
    public static final String MAIN = "1";
    public static final String SPECIAL = "0";

    /** Date-time text used in replies (EDT, CDT, ...). */
    public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /** One login with its account. Fields are read and written under the store's lock. */
    public static final class User {
        public final String uid;
        public final String mobile;
        public String password;
        public final String name;
        /** "1".."3" distributor levels, "4" retailer, "5" end user. */
        public final String ati;
        public final String aid;
        public final String ano;
        /** uid of the distributor above this account, or null. */
        public final String parentUid;
        /** Commission percentage (mybal/lpay FCM). */
        public String fcm;
        public BigDecimal main = BigDecimal.ZERO;
        public BigDecimal special = BigDecimal.ZERO;
        public BigDecimal pending = BigDecimal.ZERO;
        public final Set<String> devices = new LinkedHashSet<>();
        public final Set<String> pushIds = new LinkedHashSet<>();
        public final List<Notice> notices = new ArrayList<>();

        User(String uid, String mobile, String password, String name, String ati, String aid, String ano,
             String parentUid, String fcm) {
            this.uid = uid;
            this.mobile = mobile;
            this.password = password;
            this.name = name;
            this.ati = ati;
            this.aid = aid;
            this.ano = ano;
            this.parentUid = parentUid;
            this.fcm = fcm;
        }
    }

    /** One statement row of one account of one user. */
    public static final class Row {
        public final long id;
        public final String uid;
        /** MAIN or SPECIAL. */
        public final String account;
        public final BigDecimal opening, credit, debit, closing;
        public final String description;
        public final LocalDateTime created;

        Row(long id, String uid, String account, BigDecimal opening, BigDecimal credit, BigDecimal debit,
            BigDecimal closing, String description, LocalDateTime created) {
            this.id = id;
            this.uid = uid;
            this.account = account;
            this.opening = opening;
            this.credit = credit;
            this.debit = debit;
            this.closing = closing;
            this.description = description;
            this.created = created;
        }
    }

    /** A notification: MTI "1" warning, "2" alert, "3" success, "4" failure. */
    public static final class Notice {
        public final String mti;
        public final String msg;
        public final LocalDateTime created;

        Notice(String mti, String msg, LocalDateTime created) {
            this.mti = mti;
            this.msg = msg;
            this.created = created;
        }
    }

    /** One SMS the backend sent; otp is null for SMS that carry none. */
    public static final class Sms {
        public final String mobile;
        public final String text;
        public final String otp;
        public final LocalDateTime sent;

        Sms(String mobile, String text, String otp, LocalDateTime sent) {
            this.mobile = mobile;
            this.text = text;
            this.otp = otp;
            this.sent = sent;
        }
    }

    /**
     * Balance bought by (paid to) an account: the purchase report of uid, the payment list of
     * byUid. Written by purchase(...), which also credits the account.
     */
    public static final class Purchase {
        public final long id;
        public final String uid, byUid;
        /** MAIN or SPECIAL. */
        public final String account;
        public final BigDecimal amount;
        public final String remarks;
        public final LocalDateTime created;

        Purchase(long id, String uid, String byUid, String account, BigDecimal amount, String remarks,
                 LocalDateTime created) {
            this.id = id;
            this.uid = uid;
            this.byUid = byUid;
            this.account = account;
            this.amount = amount;
            this.remarks = remarks;
            this.created = created;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<Row> ledger = new ArrayList<>();
    private final Map<String, String> otps = new HashMap<>();
    private final List<Sms> outbox = new ArrayList<>();
    private final Map<String, List<Object>> records = new HashMap<>();
    private final List<Recharge> recharges = new ArrayList<>();
    private final List<Purchase> purchases = new ArrayList<>();
    private String appVersion;
    private String supportNumber;
    private long nextRowId;
    private final List<Booking> bookings = new ArrayList<>();
    /** Money-transfer data: TPINs, senders, beneficiaries, OTP references, charge slabs, transfers. */
    public final TransferStore transfers = new TransferStore();

    public Store() {
        reset();
    }

    /** Drops everything and seeds the test users again, each with opening balances and notices. */
    public synchronized void reset() {
        users.clear();
        sessions.clear();
        ledger.clear();
        otps.clear();
        outbox.clear();
        records.clear();
        recharges.clear();
        purchases.clear();
        appVersion = "1.0";
        supportNumber = "18004251234";
        nextRowId = 1;
        bookings.clear();
        seed("1000001", "9000000001", "pass1", "Arun Kumar", "1", "201", "TRA000201", null, "2.5");
        seed("1000002", "9000000002", "pass2", "Bala Murugan", "2", "202", "TRA000202", null, "2.5");
        seed("1000003", "9000000003", "pass3", "Chitra Devi", "3", "203", "TRA000203", null, "2.5");
        seed("1000004", "9000000004", "pass4", "Ravi Shankar", "4", "204", "TRA000204", "1000001", "1.5");
        seed("1000005", "9000000005", "pass5", "Suresh Babu", "5", "205", "TRA000205", null, "0");
        transfers.reset(users.values());
    }

    private void seed(String uid, String mobile, String password, String name, String ati, String aid, String ano,
                      String parentUid, String fcm) {
        User u = new User(uid, mobile, password, name, ati, aid, ano, parentUid, fcm);
        users.put(uid, u);
        credit(uid, MAIN, new BigDecimal("5000"), "Opening balance");
        credit(uid, SPECIAL, new BigDecimal("1000"), "Opening balance");
        LocalDateTime now = LocalDateTime.now();
        u.notices.add(new Notice("3", "Welcome to Total Recharge, " + name, now.minusDays(2)));
        u.notices.add(new Notice("1", "Never share your password or OTP with anyone", now.minusDays(1)));
        u.notices.add(new Notice("2", "Scheduled maintenance tonight from 1 AM to 2 AM", now.minusHours(3)));
    }

    // ---------------------------------------------------------------- users

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized User user(String uid) {
        return uid == null ? null : users.get(uid);
    }

    public synchronized User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) return u;
        }
        return null;
    }

    public synchronized User userByAid(String aid) {
        for (User u : users.values()) {
            if (u.aid.equals(aid)) return u;
        }
        return null;
    }

    /** The first seeded user of that type. */
    public synchronized User userByAti(String ati) {
        for (User u : users.values()) {
            if (u.ati.equals(ati)) return u;
        }
        return null;
    }

    /** Accounts whose parent distributor is parentUid. */
    public synchronized List<User> children(String parentUid) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (parentUid.equals(u.parentUid)) list.add(u);
        }
        return list;
    }

    // ---------------------------------------------------------------- devices, sessions, push ids

    public synchronized boolean isTrusted(User u, String did) {
        return u.devices.contains(did);
    }

    public synchronized void trustDevice(User u, String did) {
        u.devices.add(did);
    }

    /** Issues a fresh access token (ATO) for u: 64 hex characters, safe raw in a URL. */
    public synchronized String newSession(User u) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 32; i++) token.append(String.format("%02x", random.nextInt(256)));
        sessions.put(token.toString(), u.uid);
        return token.toString();
    }

    public synchronized User userByToken(String token) {
        return token == null ? null : user(sessions.get(token));
    }

    public synchronized void endSessions(User u) {
        sessions.values().removeIf(u.uid::equals);
    }

    public synchronized void registerPush(User u, String pushId) {
        u.pushIds.add(pushId);
    }

    // ---------------------------------------------------------------- notifications

    public synchronized void notify(User u, String mti, String msg) {
        u.notices.add(new Notice(mti, msg, LocalDateTime.now()));
    }

    /** Newest first. */
    public synchronized List<Notice> notices(User u) {
        List<Notice> list = new ArrayList<>(u.notices);
        Collections.reverse(list);
        return list;
    }

    // ---------------------------------------------------------------- balances and ledger

    public synchronized BigDecimal balance(String uid, String account) {
        User u = must(uid);
        return MAIN.equals(account(account)) ? u.main : u.special;
    }

    /** Adds amount to the account and writes the statement row. */
    public synchronized Row credit(String uid, String account, BigDecimal amount, String description) {
        return post(uid, account, amount, BigDecimal.ZERO, description);
    }

    /**
     * Takes amount from the account and writes the statement row, or returns null (writing
     * nothing) when the balance can't cover it.
     */
    public synchronized Row debit(String uid, String account, BigDecimal amount, String description) {
        if (balance(uid, account).compareTo(amount) < 0) return null;
        return post(uid, account, BigDecimal.ZERO, amount, description);
    }

    private Row post(String uid, String account, BigDecimal credit, BigDecimal debit, String description) {
        if (credit.signum() < 0 || debit.signum() < 0 || credit.signum() + debit.signum() == 0) {
            throw new IllegalArgumentException("Invalid amount");
        }
        User u = must(uid);
        String acc = account(account);
        BigDecimal opening = balance(uid, acc);
        BigDecimal closing = opening.add(credit).subtract(debit);
        if (MAIN.equals(acc)) u.main = closing; else u.special = closing;
        Row row = new Row(nextRowId++, uid, acc, opening, credit, debit, closing, description, LocalDateTime.now());
        ledger.add(row);
        return row;
    }

    /** Rows of one account in order, from..to inclusive by date; null bounds are open. */
    public synchronized List<Row> rows(String uid, String account, LocalDate from, LocalDate to) {
        String acc = account(account);
        List<Row> list = new ArrayList<>();
        for (Row r : ledger) {
            LocalDate d = r.created.toLocalDate();
            if (r.uid.equals(uid) && r.account.equals(acc)
                    && (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to))) {
                list.add(r);
            }
        }
        return list;
    }

    private static String account(String account) {
        if (MAIN.equals(account) || SPECIAL.equals(account)) return account;
        throw new IllegalArgumentException("Invalid account");
    }

    private User must(String uid) {
        User u = users.get(uid);
        if (u == null) throw new IllegalArgumentException("Invalid account");
        return u;
    }

    // ---------------------------------------------------------------- recharges and box bookings

    /** Services of a Recharge. */
    public static final String MOBILE = "mobile", DTH = "dth", POSTPAID = "postpaid", ELECTRICITY = "electricity";

    /**
     * One recharge or bill payment that the main balance paid for (RechargeApi), kept for the
     * histories and the reports. operatorName is the operator, or the electricity board; number
     * is the mobile, subscriber, postpaid or service number.
     */
    public static final class Recharge {
        public long id;
        public String uid, service, operatorId, operatorName, number;
        public BigDecimal amount;
        /** The main balance after the debit. */
        public BigDecimal closing;
        /** Status id and name, e.g. "1" "Success". */
        public String statusId, status;
        /** Our transaction id and the operator's reference. */
        public String transactionId, operatorRef;
        public LocalDateTime created, completed;
        /** Electricity only: the customer's contact name, number and e-mail. */
        public String contactName, contactNumber, email;
    }

    /** One DTH set-top-box booking; amount = price × quantity, paid from the main balance. */
    public static final class Booking {
        public long id;
        public String uid, brandId, typeId, boxId, product;
        public int quantity;
        public BigDecimal price, amount;
        public String customerName, customerNumber, address1, address2;
        public LocalDateTime created;
    }

    /** Stores r with the next id and returns it. */
    public synchronized Recharge addRecharge(Recharge r) {
        r.id = recharges.size() + 1;
        recharges.add(r);
        return r;
    }

    /** Recharges in the order made, of uid (null: everyone's) and service (null: every service). */
    public synchronized List<Recharge> recharges(String uid, String service) {
        List<Recharge> list = new ArrayList<>();
        for (Recharge r : recharges) {
            if ((uid == null || r.uid.equals(uid)) && (service == null || r.service.equals(service))) list.add(r);
        }
        return list;
    }

    /** Stores b with the next id and returns it. */
    public synchronized Booking addBooking(Booking b) {
        b.id = bookings.size() + 1;
        bookings.add(b);
        return b;
    }

    /** Box bookings of uid in the order made. */
    public synchronized List<Booking> bookings(String uid) {
        List<Booking> list = new ArrayList<>();
        for (Booking b : bookings) {
            if (b.uid.equals(uid)) list.add(b);
        }
        return list;
    }

    /** Records a recharge of uid made now (no balance change; the caller debits). */
    public synchronized Recharge addRecharge(String uid, String service, String oid, String operator, String number,
                                             BigDecimal amount, String status, String tid) {
        Recharge r = new Recharge();
        r.uid = uid;
        r.service = service;
        r.operatorId = oid;
        r.operatorName = operator;
        r.number = number;
        r.amount = amount;
        r.status = status;
        r.transactionId = tid;
        r.created = LocalDateTime.now();
        return addRecharge(r);
    }

    /**
     * Pays amount into account of uid (a credit row described by remarks) and records it as a
     * purchase of uid paid by byUid. Returns the record.
     */
    public synchronized Purchase purchase(String uid, String byUid, String account, BigDecimal amount, String remarks) {
        Row row = credit(uid, account, amount, remarks);
        Purchase p = new Purchase(purchases.size() + 1, uid, byUid, row.account, amount, remarks, row.created);
        purchases.add(p);
        return p;
    }

    /** All purchases, oldest first. */
    public synchronized List<Purchase> purchases() {
        return new ArrayList<>(purchases);
    }

    // ---------------------------------------------------------------- SMS and OTPs

    /**
     * Makes a 6-digit OTP for key (e.g. "device:UID:DID"), replacing any earlier one for that key,
     * and sends it by SMS to mobile. Returns the OTP.
     */
    public synchronized String sendOtp(String mobile, String key, String purpose) {
        String otp = String.format("%06d", random.nextInt(1000000));
        otps.put(key, otp);
        record(mobile, otp + " is your " + purpose + " OTP. Do not share it with anyone.", otp);
        return otp;
    }

    /** True, and the OTP is used up, when otp is the one last sent for key. */
    public synchronized boolean checkOtp(String key, String otp) {
        if (otp == null || !otp.equals(otps.get(key))) return false;
        otps.remove(key);
        return true;
    }

    /** Sends an SMS that carries no OTP. */
    public synchronized void sms(String mobile, String text) {
        record(mobile, text, null);
    }

    private void record(String mobile, String text, String otp) {
        outbox.add(new Sms(mobile, text, otp, LocalDateTime.now()));
        System.out.println("[backend SMS to " + mobile + "] " + text);
    }

    /** The OTP of the last SMS with an OTP sent to mobile, or null. */
    public synchronized String lastOtp(String mobile) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            Sms s = outbox.get(i);
            if (s.otp != null && s.mobile.equals(mobile)) return s.otp;
        }
        return null;
    }

    public synchronized List<Sms> sms() {
        return new ArrayList<>(outbox);
    }

    // ---------------------------------------------------------------- records of an api area

    /**
     * The list of records of one kind that an api area keeps (e.g. "payment"), empty at first and
     * dropped by reset(). Read and change it under the store's lock.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> records(String kind) {
        return (List<T>) records.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    // ---------------------------------------------------------------- app version, formats

    /** mybal's VER; the app offers an update when it differs from its versionName. */
    public synchronized String appVersion() {
        return appVersion;
    }

    public synchronized void setAppVersion(String version) {
        appVersion = version;
    }

    /** getSupportCallNumber's SCN. */
    public synchronized String supportNumber() {
        return supportNumber;
    }

    /** Money as the replies show it: two decimals, plain. */
    public static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * A date as the app sends it: d or dd, M or MM, yyyy, separated by '-' or '/' (org.json's "\/"
     * arrives as "/" already). Null when text is not such a date.
     */
    public static LocalDate parseDate(String text) {
        if (text == null) return null;
        String[] p = text.trim().split("[-/]");
        if (p.length != 3) return null;
        try {
            return LocalDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[1]), Integer.parseInt(p[0]));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
