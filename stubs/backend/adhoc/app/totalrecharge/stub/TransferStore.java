/*
 * Stand-in for the money-transfer (remittance) part of the backend's database: each user's
 * transfer PIN (TPIN) and the key CheckPINNo issued, the senders (remitters) known by mobile
 * number with their beneficiaries, the references of the OTPs sent for them, the service-charge
 * slabs and the transfers made. Held by Store (Store.transfers) and reseeded with it. Its methods
 * are synchronized; a handler that needs several steps to happen together wraps them in
 * synchronized (store) { ... } (always the store's lock first, then this one's).
 */
package adhoc.app.totalrecharge.stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TransferStore {

    /** The TPIN every seeded user starts with. */
    public static final String SEEDED_TPIN = "1234";
    /** Monthly limit of a sender without full KYC (the only kind the stand-in registers). */
    public static final BigDecimal MONTHLY_LIMIT = new BigDecimal("25000");
    public static final String CUST_TYPE = "NONKYC";

    /** OTP purposes, as the app sends them in "req". */
    public static final String CUSTVERIFICATION = "CUSTVERIFICATION";
    public static final String BENVERIFICATION = "BENVERIFICATION";
    public static final String BENDELETE = "BENDELETE";

    /** A remitter, known by mobile number; verified once the registration OTP was entered. */
    public static final class Sender {
        public final String mobile;
        public String firstName, lastName;
        public boolean verified;
        public final BigDecimal monthlyLimit;
        public final String custType;
        public final List<Beneficiary> beneficiaries = new ArrayList<>();

        Sender(String mobile, String firstName, String lastName, BigDecimal monthlyLimit, String custType) {
            this.mobile = mobile;
            this.firstName = firstName;
            this.lastName = lastName;
            this.monthlyLimit = monthlyLimit;
            this.custType = custType;
        }

        public String name() {
            return (firstName + " " + lastName).trim();
        }

        public Beneficiary beneficiary(long id) {
            for (Beneficiary b : beneficiaries) {
                if (b.id == id) return b;
            }
            return null;
        }
    }

    /** A payee of one sender; otpVerified once the sender entered the BENVERIFICATION OTP. */
    public static final class Beneficiary {
        public final long id;
        public final String name, account, ifsc, bank, type;
        public boolean otpVerified;

        Beneficiary(long id, String name, String account, String ifsc, String bank, String type) {
            this.id = id;
            this.name = name;
            this.account = account;
            this.ifsc = ifsc;
            this.bank = bank;
            this.type = type;
        }
    }

    /** What one OTP reference (the Rcode/RNO of a reply) was sent for. */
    public static final class OtpRef {
        public final String ref, mobile, purpose;
        /** The beneficiary it verifies, when the OTP went out with mtaddbeneficiary; else null. */
        public final Long beneficiaryId;

        OtpRef(String ref, String mobile, String purpose, Long beneficiaryId) {
            this.ref = ref;
            this.mobile = mobile;
            this.purpose = purpose;
            this.beneficiaryId = beneficiaryId;
        }

        /** The Store.sendOtp/checkOtp key of this reference. */
        public String key() {
            return "mt:" + ref;
        }
    }

    /** One service-charge slab: from..to amount, a flat charge (flat) or a percentage. */
    public static final class Slab {
        public final BigDecimal from, to, value;
        public final boolean flat;

        Slab(String from, String to, String value, boolean flat) {
            this.from = new BigDecimal(from);
            this.to = new BigDecimal(to);
            this.value = new BigDecimal(value);
            this.flat = flat;
        }

        public BigDecimal charge(BigDecimal amount) {
            BigDecimal c = flat ? value : amount.multiply(value).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
            return c.setScale(2, RoundingMode.HALF_UP);
        }
    }

    /** One money transfer made by a user (retailer or end user) for a sender. */
    public static final class Transfer {
        public final String pid, uid, senderMobile, senderName, beneficiaryName, account, ifsc, bank, type, status;
        public final long beneficiaryId;
        public final BigDecimal amount, charge;
        public final LocalDateTime created;

        Transfer(String pid, String uid, Sender s, Beneficiary b, String type, BigDecimal amount, BigDecimal charge,
                 String status, LocalDateTime created) {
            this.pid = pid;
            this.uid = uid;
            this.senderMobile = s.mobile;
            this.senderName = s.name();
            this.beneficiaryId = b.id;
            this.beneficiaryName = b.name;
            this.account = b.account;
            this.ifsc = b.ifsc;
            this.bank = b.bank;
            this.type = type;
            this.amount = amount;
            this.charge = charge;
            this.status = status;
            this.created = created;
        }
    }

    private final Map<String, String> tpins = new HashMap<>();
    private final Map<String, String> pinKeys = new HashMap<>();
    private final Map<String, Sender> senders = new LinkedHashMap<>();
    private final Map<String, OtpRef> refs = new HashMap<>();
    private final List<Slab> slabs = new ArrayList<>();
    private final List<Transfer> transfers = new ArrayList<>();
    private long nextBeneficiaryId, nextRef, nextTransfer;

    /** Drops everything and seeds again: a TPIN per user, the slabs, a verified and an unverified sender. */
    synchronized void reset(Collection<Store.User> users) {
        tpins.clear();
        pinKeys.clear();
        senders.clear();
        refs.clear();
        slabs.clear();
        transfers.clear();
        nextBeneficiaryId = 101;
        nextRef = 700001;
        nextTransfer = 1;
        for (Store.User u : users) tpins.put(u.uid, SEEDED_TPIN);
        slabs.add(new Slab("1", "1000", "10", true));
        slabs.add(new Slab("1001", "5000", "25", true));
        slabs.add(new Slab("5001", "25000", "0.5", false));
        Sender kumar = addSender("9800000001", "Kumar", "Raj");
        kumar.verified = true;
        addBeneficiary(kumar, "Lakshmi Raj", "123456789012", "SBIN0001234", "State Bank of India", "IMPS").otpVerified = true;
        addBeneficiary(kumar, "Mohan Das", "998877665544", "HDFC0000456", "HDFC Bank", "NEFT");
        addSender("9800000002", "Priya", "Nair");
    }

    // ---------------------------------------------------------------- TPIN

    public synchronized String tpin(String uid) {
        return tpins.get(uid);
    }

    public synchronized void setTpin(String uid, String tpin) {
        tpins.put(uid, tpin);
    }

    /** The PUB key CheckPINNo last gave uid, or null. */
    public synchronized String pinKey(String uid) {
        return pinKeys.get(uid);
    }

    public synchronized void setPinKey(String uid, String pub) {
        pinKeys.put(uid, pub);
    }

    // ---------------------------------------------------------------- senders and beneficiaries

    public synchronized Sender sender(String mobile) {
        return mobile == null ? null : senders.get(mobile);
    }

    public synchronized List<Sender> senders() {
        return new ArrayList<>(senders.values());
    }

    public synchronized Sender addSender(String mobile, String firstName, String lastName) {
        Sender s = new Sender(mobile, firstName, lastName, MONTHLY_LIMIT, CUST_TYPE);
        senders.put(mobile, s);
        return s;
    }

    public synchronized Beneficiary addBeneficiary(Sender s, String name, String account, String ifsc, String bank, String type) {
        Beneficiary b = new Beneficiary(nextBeneficiaryId++, name, account, ifsc, bank, type);
        s.beneficiaries.add(b);
        return b;
    }

    public synchronized void removeBeneficiary(Sender s, Beneficiary b) {
        s.beneficiaries.remove(b);
    }

    /** The sender's monthly limit less what was sent for it this calendar month. */
    public synchronized BigDecimal remaining(Sender s) {
        BigDecimal used = BigDecimal.ZERO;
        YearMonth now = YearMonth.now();
        for (Transfer t : transfers) {
            if (t.senderMobile.equals(s.mobile) && YearMonth.from(t.created).equals(now)) used = used.add(t.amount);
        }
        return s.monthlyLimit.subtract(used).max(BigDecimal.ZERO);
    }

    // ---------------------------------------------------------------- OTP references

    /** A new reference for an OTP about to be sent to mobile for purpose (and beneficiaryId, or null). */
    public synchronized OtpRef newRef(String mobile, String purpose, Long beneficiaryId) {
        OtpRef r = new OtpRef(String.valueOf(nextRef++), mobile, purpose, beneficiaryId);
        refs.put(r.ref, r);
        return r;
    }

    public synchronized OtpRef ref(String ref) {
        return ref == null ? null : refs.get(ref.trim());
    }

    // ---------------------------------------------------------------- charges and transfers

    public synchronized List<Slab> slabs() {
        return new ArrayList<>(slabs);
    }

    /** The slab amount falls in (the first whose upper bound covers it), or null when out of range. */
    public synchronized Slab slab(BigDecimal amount) {
        if (slabs.isEmpty() || amount.compareTo(slabs.get(0).from) < 0) return null;
        for (Slab s : slabs) {
            if (amount.compareTo(s.to) <= 0) return s;
        }
        return null;
    }

    public synchronized Transfer addTransfer(String uid, Sender s, Beneficiary b, String type, BigDecimal amount, BigDecimal charge) {
        Transfer t = new Transfer(String.format("MT%06d", nextTransfer++), uid, s, b, type, amount, charge, "Success",
                LocalDateTime.now());
        transfers.add(t);
        return t;
    }

    /** Transfers made by uid, in order. */
    public synchronized List<Transfer> transfers(String uid) {
        List<Transfer> list = new ArrayList<>();
        for (Transfer t : transfers) {
            if (t.uid.equals(uid)) list.add(t);
        }
        return list;
    }
}
