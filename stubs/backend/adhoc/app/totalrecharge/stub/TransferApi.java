/*
 * Stand-in for the company's backend: money transfer. The transfer PIN (CheckPINNo,
 * doResetTPIN), senders known by mobile number (mtvaliatemobileno, mtregistration), their
 * beneficiaries (mtaddbeneficiary, mtRemoveBeneficiary), the OTPs sent and checked for them
 * (mtdoResendOTP, mtotcverification), the charge slabs (mtServiceCharge, getmtcharge), the
 * transfers themselves (mtaddmoneymransfer, which debits the caller's main balance) and their
 * history (mtList). Data in TransferStore. The same handlers serve the B/P forms of the retailer
 * screens and the Q forms of the end-user screens (replies carry both shapes, keys both spellings).
 */
package adhoc.app.totalrecharge.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import adhoc.app.totalrecharge.stub.TransferStore.Beneficiary;
import adhoc.app.totalrecharge.stub.TransferStore.OtpRef;
import adhoc.app.totalrecharge.stub.TransferStore.Sender;
import adhoc.app.totalrecharge.stub.TransferStore.Slab;
import adhoc.app.totalrecharge.stub.TransferStore.Transfer;

final class TransferApi {

    private static final SecureRandom RANDOM = new SecureRandom();

    private TransferApi() {
    }

    static void register(Map<String, Handler> api) {
        api.put("CheckPINNo", TransferApi::checkPin);
        api.put("doResetTPIN", TransferApi::resetPin);
        api.put("mtvaliatemobileno", TransferApi::validateMobile);
        api.put("mtregistration", TransferApi::registerSender);
        api.put("mtdoResendOTP", TransferApi::sendOtp);
        api.put("mtotcverification", TransferApi::verifyOtp);
        api.put("mtaddbeneficiary", TransferApi::addBeneficiary);
        api.put("mtRemoveBeneficiary", TransferApi::removeBeneficiary);
        api.put("mtServiceCharge", TransferApi::serviceCharge);
        api.put("getmtcharge", TransferApi::charge);
        api.put("mtaddmoneymransfer", TransferApi::transfer);
        api.put("mtList", TransferApi::history);
    }

    // ---------------------------------------------------------------- TPIN

    /**
     * B pin. A right TPIN gets a fresh 10-digit PUB, remembered for the caller; the app derives
     * PRI from it (TpinFragment) and sends both with each transfer.
     */
    static JsonObject checkPin(Call c) {
        TransferStore ts = c.store.transfers;
        String pub = digits(10);
        synchronized (c.store) {
            String pin = c.param("pin");
            if (pin == null || !pin.equals(ts.tpin(c.user.uid))) throw new IllegalArgumentException("Invalid TPIN");
            ts.setPinKey(c.user.uid, pub);
        }
        JsonObject o = Call.ok("TPIN verified");
        o.addProperty("PUB", pub);
        return o;
    }

    /** B: a new 4-digit TPIN, sent by SMS to the caller's registered mobile; the old key lapses. */
    static JsonObject resetPin(Call c) {
        TransferStore ts = c.store.transfers;
        String tpin = digits(4);
        synchronized (c.store) {
            ts.setTpin(c.user.uid, tpin);
            ts.setPinKey(c.user.uid, null);
            c.store.sms(c.user.mobile, "Your new money transfer TPIN is " + tpin + ". Do not share it with anyone.");
        }
        return Call.ok("TPIN reset. The new TPIN was sent by SMS to your registered mobile number");
    }

    /** What TpinFragment derives from pub: p3 + (p0+17) + p0 + (p2+11) + p4 + p2, pN the Nth pair. */
    static String privateKey(String pub) {
        String[] p = {pub.substring(0, 2), pub.substring(2, 4), pub.substring(4, 6), pub.substring(6, 8), pub.substring(8, 10)};
        return p[3] + (Long.parseLong(p[0]) + 17L) + p[0] + (Long.parseLong(p[2]) + 11L) + p[4] + p[2];
    }

    // ---------------------------------------------------------------- senders

    /**
     * B/Q mno. Unknown: res false, ISN "1" (register). Registered but not verified: an OTP goes out,
     * res false, ISN "2", Rcode/RNO. Verified: res true with both reply shapes, DATA{...} for the
     * retailer screens and Beneficiary{id:{...}} for the end-user ones.
     */
    static JsonObject validateMobile(Call c) {
        String mno = mobile(c);
        TransferStore ts = c.store.transfers;
        synchronized (c.store) {
            Sender s = ts.sender(mno);
            if (s == null) {
                JsonObject o = Call.fail("Sender not registered. Please register the sender");
                o.addProperty("ISN", "1");
                return o;
            }
            if (!s.verified) {
                OtpRef r = otp(c, s.mobile, TransferStore.CUSTVERIFICATION, null);
                JsonObject o = Call.fail("Sender not verified. OTP sent to " + mno);
                o.addProperty("ISN", "2");
                refs(o, r);
                return o;
            }
            JsonObject o = Call.ok("Sender found");
            o.addProperty("ISN", "0");
            JsonObject data = new JsonObject();
            data.addProperty("SENDER_NAME", s.name());
            data.addProperty("SENDER_MOBILE", s.mobile);
            data.addProperty("SENDER_MONTHLYLIMIT", Store.money(s.monthlyLimit));
            data.addProperty("SENDER_AVAILBAL", Store.money(ts.remaining(s)));
            data.addProperty("SENDER_CUSTTYPE", s.custType);
            JsonArray list = new JsonArray();
            JsonObject map = new JsonObject();
            for (Beneficiary b : s.beneficiaries) {
                JsonObject d = new JsonObject();
                d.addProperty("BENE_ID", b.id);
                d.addProperty("BENE_NAME", b.name);
                d.addProperty("BENE_BANKNAME", b.bank);
                d.addProperty("BANK_ACCOUNTNO", b.account);
                d.addProperty("BANKIFSC_CODE", b.ifsc);
                d.addProperty("BENE_TYPE", b.type);
                d.addProperty("IS_BENEVERIFIED", b.otpVerified);
                d.addProperty("BENE_OTP_VERIFIED", b.otpVerified);
                list.add(d);
                map.add(String.valueOf(b.id), Call.row(
                        "BeneficiaryCode", String.valueOf(b.id),
                        "BeneficiaryName", b.name,
                        "BeneficiaryType", b.type,
                        "AccountNumber", b.account,
                        "AccountType", "",
                        "IFSC", b.ifsc,
                        "BankName", b.bank,
                        "Active", b.otpVerified ? "1" : "0"));
            }
            data.add("BENEFICIARY_DATA", list);
            o.add("DATA", data);
            o.add("Beneficiary", map);
            return o;
        }
    }

    /** B/Q mno, fnm, lnm: a new (or still unverified) sender; the verification OTP goes out. */
    static JsonObject registerSender(Call c) {
        String mno = mobile(c);
        String fnm = text(c, "fnm"), lnm = text(c, "lnm");
        if (fnm.isEmpty() || lnm.isEmpty()) throw new IllegalArgumentException("Please enter first and last name");
        TransferStore ts = c.store.transfers;
        synchronized (c.store) {
            Sender s = ts.sender(mno);
            if (s != null && s.verified) throw new IllegalArgumentException("Sender already registered");
            if (s == null) {
                s = ts.addSender(mno, fnm, lnm);
            } else {
                s.firstName = fnm;
                s.lastName = lnm;
            }
            OtpRef r = otp(c, mno, TransferStore.CUSTVERIFICATION, null);
            JsonObject o = Call.ok("Sender registered. OTP sent to " + mno);
            refs(o, r);
            return o;
        }
    }

    // ---------------------------------------------------------------- OTPs

    /** B mno, req (CUSTVERIFICATION, BENVERIFICATION or BENDELETE): a new OTP and its Rcode/RNO. */
    static JsonObject sendOtp(Call c) {
        String mno = mobile(c);
        String req = c.param("req");
        if (!TransferStore.CUSTVERIFICATION.equals(req) && !TransferStore.BENVERIFICATION.equals(req)
                && !TransferStore.BENDELETE.equals(req)) {
            throw new IllegalArgumentException("Invalid OTP request");
        }
        synchronized (c.store) {
            if (c.store.transfers.sender(mno) == null) throw new IllegalArgumentException("Sender not registered");
            OtpRef r = otp(c, mno, req, null);
            JsonObject o = Call.ok("OTP sent to " + mno);
            refs(o, r);
            return o;
        }
    }

    /**
     * B mno, rcd, otc, req, bid / Q mno, rno, otc. The reference says what the OTP was for (req,
     * when sent, must agree): CUSTVERIFICATION verifies the sender, BENVERIFICATION the
     * beneficiary bid (or the one the OTP went out with). A wrong OTP is refused and may be retried.
     */
    static JsonObject verifyOtp(Call c) {
        String mno = mobile(c);
        TransferStore ts = c.store.transfers;
        synchronized (c.store) {
            OtpRef r = ts.ref(c.param("rcd", "rno"));
            String req = c.param("req");
            if (r == null || !r.mobile.equals(mno) || TransferStore.BENDELETE.equals(r.purpose)
                    || (req != null && !req.isEmpty() && !req.equals(r.purpose))) {
                throw new IllegalArgumentException("Invalid OTP request");
            }
            Sender s = ts.sender(mno);
            if (s == null) throw new IllegalArgumentException("Sender not registered");
            Beneficiary b = null;
            if (TransferStore.BENVERIFICATION.equals(r.purpose)) {
                Long bid = id(c.param("bid", "bcd"));
                b = s.beneficiary(bid != null ? bid : r.beneficiaryId != null ? r.beneficiaryId : -1);
                if (b == null) throw new IllegalArgumentException("Beneficiary not found");
            }
            if (!c.store.checkOtp(r.key(), c.param("otc"))) throw new IllegalArgumentException("Invalid OTP");
            if (b == null) {
                s.verified = true;
                return Call.ok("Sender verified successfully");
            }
            b.otpVerified = true;
            return Call.ok("Beneficiary verified successfully");
        }
    }

    // ---------------------------------------------------------------- beneficiaries

    /**
     * B/Q mno, rty (IMPS/NEFT), bnm (holder), bac (account), ifsc, bnk: a new unverified
     * beneficiary of a verified sender; its verification OTP goes out. Reply BID, Rcode and RNO.
     */
    static JsonObject addBeneficiary(Call c) {
        String mno = mobile(c);
        String rty = text(c, "rty").toUpperCase();
        String bnm = text(c, "bnm");
        String bac = text(c, "bac");
        String ifsc = text(c, "ifsc").toUpperCase();
        if (!rty.equals("IMPS") && !rty.equals("NEFT")) throw new IllegalArgumentException("Please select IMPS or NEFT");
        if (bnm.isEmpty()) throw new IllegalArgumentException("Please enter the beneficiary name");
        if (!bac.matches("\\d{6,18}")) throw new IllegalArgumentException("Invalid account number");
        if (!ifsc.matches("[A-Z]{4}0[A-Z0-9]{6}")) throw new IllegalArgumentException("Invalid IFSC code");
        TransferStore ts = c.store.transfers;
        synchronized (c.store) {
            Sender s = verifiedSender(ts, mno);
            for (Beneficiary b : s.beneficiaries) {
                if (b.account.equals(bac) && b.ifsc.equals(ifsc)) throw new IllegalArgumentException("Beneficiary already added");
            }
            Beneficiary b = ts.addBeneficiary(s, bnm, bac, ifsc, bankName(ifsc, c.param("bnk")), rty);
            OtpRef r = otp(c, mno, TransferStore.BENVERIFICATION, b.id);
            JsonObject o = Call.ok("Beneficiary added. OTP sent to " + mno);
            o.addProperty("BID", b.id);
            refs(o, r);
            return o;
        }
    }

    /** B mno, rcd (a BENDELETE OTP), otc, bid: removes the sender's beneficiary. */
    static JsonObject removeBeneficiary(Call c) {
        String mno = mobile(c);
        TransferStore ts = c.store.transfers;
        synchronized (c.store) {
            OtpRef r = ts.ref(c.param("rcd", "rno"));
            if (r == null || !r.mobile.equals(mno) || !TransferStore.BENDELETE.equals(r.purpose)) {
                throw new IllegalArgumentException("Invalid OTP request");
            }
            Sender s = verifiedSender(ts, mno);
            Long bid = id(c.param("bid", "bcd"));
            Beneficiary b = bid == null ? null : s.beneficiary(bid);
            if (b == null) throw new IllegalArgumentException("Beneficiary not found");
            if (!c.store.checkOtp(r.key(), c.param("otc"))) throw new IllegalArgumentException("Invalid OTP");
            ts.removeBeneficiary(s, b);
            return Call.ok("Beneficiary " + b.name + " removed");
        }
    }

    // ---------------------------------------------------------------- charges

    /** P mtServiceCharge/&lt;aid&gt;/&lt;nonce&gt; or Q aid: the slabs, SAM..EAM, VAL, ISA "1" flat / "0" %. */
    static JsonObject serviceCharge(Call c) {
        c.names("aid");
        if (!c.user.aid.equals(c.param("aid"))) throw new IllegalArgumentException("Invalid account");
        List<JsonObject> rows = new ArrayList<>();
        for (Slab s : c.store.transfers.slabs()) {
            rows.add(Call.row("SAM", s.from.toPlainString(), "EAM", s.to.toPlainString(),
                    "VAL", s.value.toPlainString(), "ISA", s.flat ? "1" : "0"));
        }
        return Call.list(rows);
    }

    /**
     * P getmtcharge/&lt;uid&gt;/&lt;amount&gt;/&lt;nonce&gt; or Q amt: the charge of the amount's slab.
     * One row: CVL the slab's rate, COM the charge, VAL amount plus charge (what the caller pays).
     */
    static JsonObject charge(Call c) {
        c.names("uid", "amt");
        BigDecimal amount = c.amount("amt");
        Slab slab = slab(c.store.transfers, amount);
        BigDecimal charge = slab.charge(amount);
        return Call.list(List.of(Call.row(
                "AMT", Store.money(amount),
                "CVL", slab.flat ? Store.money(slab.value) : slab.value.toPlainString() + "%",
                "COM", Store.money(charge),
                "VAL", Store.money(amount.add(charge)))));
    }

    // ---------------------------------------------------------------- transfers

    /**
     * B (para as plain JSON from MoneyTransferFragment3) mno, bid, amt, rty, PUB, PRI / Q mno, bcd,
     * amt, rty. The beneficiary must be verified, the amount within a slab and the sender's
     * remaining limit, PUB/PRI (when sent) the key of the caller's last TPIN check, and the
     * caller's main balance must cover amount plus charge, which it is debited.
     */
    static JsonObject transfer(Call c) {
        String mno = mobile(c);
        BigDecimal amount = c.amount("amt");
        Long bid = id(c.param("bid", "bcd"));
        String pub = c.param("PUB"), pri = c.param("PRI");
        TransferStore ts = c.store.transfers;
        synchronized (c.store) {
            Sender s = verifiedSender(ts, mno);
            Beneficiary b = bid == null ? null : s.beneficiary(bid);
            if (b == null) throw new IllegalArgumentException("Beneficiary not found");
            if (!b.otpVerified) throw new IllegalArgumentException("Beneficiary not verified");
            if (pub != null || pri != null) {
                String key = ts.pinKey(c.user.uid);
                if (key == null || !key.equals(pub) || !privateKey(key).equals(pri)) {
                    throw new IllegalArgumentException("TPIN session expired. Please enter your TPIN again");
                }
            }
            Slab slab = slab(ts, amount);
            BigDecimal remaining = ts.remaining(s);
            if (amount.compareTo(remaining) > 0) {
                throw new IllegalArgumentException("Transfer amount exceeds the sender's remaining limit of Rs " + Store.money(remaining));
            }
            BigDecimal charge = slab.charge(amount);
            BigDecimal total = amount.add(charge);
            if (c.store.balance(c.user.uid, Store.MAIN).compareTo(total) < 0) throw new IllegalArgumentException("Insufficient balance");
            String rty = c.param("rty");
            Transfer t = ts.addTransfer(c.user.uid, s, b, rty == null || rty.isEmpty() ? b.type : rty.toUpperCase(), amount, charge);
            c.store.debit(c.user.uid, Store.MAIN, total, "Money transfer " + t.pid + " to " + b.name + " A/c " + b.account
                    + " (Rs " + Store.money(amount) + " + charge Rs " + Store.money(charge) + ")");
            JsonObject o = Call.ok("Rs " + Store.money(amount) + " sent to " + b.name + " A/c " + b.account
                    + ". Payment Id " + t.pid + ", charge Rs " + Store.money(charge));
            o.addProperty("PID", t.pid);
            o.addProperty("AMT", Store.money(amount));
            o.addProperty("COM", Store.money(charge));
            return o;
        }
    }

    /**
     * P mtList/&lt;uid&gt;/&lt;mobile or empty&gt;/&lt;nonce&gt; or Q mno: the caller's transfers, newest
     * first, only the sender's when a mobile is given.
     */
    static JsonObject history(Call c) {
        c.names("uid", "mno");
        String mno = c.param("mno", "MobileNo");
        List<Transfer> list = c.store.transfers.transfers(c.user.uid);
        Collections.reverse(list);
        List<JsonObject> rows = new ArrayList<>();
        for (Transfer t : list) {
            if (mno != null && !mno.trim().isEmpty() && !t.senderMobile.equals(mno.trim())) continue;
            rows.add(Call.row(
                    "FNM", t.senderName,
                    "DDT", t.created.format(Store.DATE_TIME),
                    "ANM", t.beneficiaryName,
                    "SNM", t.status,
                    "AMT", Store.money(t.amount),
                    "MNO", t.senderMobile,
                    "ANO", t.account,
                    "IFS", t.ifsc,
                    "PTH", t.type,
                    "PID", t.pid));
        }
        return Call.list(rows);
    }

    // ---------------------------------------------------------------- helpers

    private static String mobile(Call c) {
        String mno = c.param("mno");
        if (mno == null || !mno.trim().matches("\\d{10}")) throw new IllegalArgumentException("Invalid mobile number");
        return mno.trim();
    }

    private static String text(Call c, String key) {
        String v = c.param(key);
        return v == null ? "" : v.trim();
    }

    /** A beneficiary id as sent (a number; quotes a JSON string would bring are dropped), or null. */
    private static Long id(String bid) {
        if (bid == null) return null;
        try {
            return Long.parseLong(bid.replace("\"", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Sender verifiedSender(TransferStore ts, String mno) {
        Sender s = ts.sender(mno);
        if (s == null) throw new IllegalArgumentException("Sender not registered");
        if (!s.verified) throw new IllegalArgumentException("Sender not verified");
        return s;
    }

    private static Slab slab(TransferStore ts, BigDecimal amount) {
        Slab slab = ts.slab(amount);
        if (slab == null) {
            List<Slab> all = ts.slabs();
            throw new IllegalArgumentException("Amount must be between Rs " + all.get(0).from.toPlainString()
                    + " and Rs " + all.get(all.size() - 1).to.toPlainString());
        }
        return slab;
    }

    /** Sends an OTP for purpose to mobile under a new reference, and returns the reference. */
    private static OtpRef otp(Call c, String mobile, String purpose, Long beneficiaryId) {
        OtpRef r = c.store.transfers.newRef(mobile, purpose, beneficiaryId);
        String what = TransferStore.CUSTVERIFICATION.equals(purpose) ? "money transfer sender verification"
                : TransferStore.BENVERIFICATION.equals(purpose) ? "beneficiary verification" : "beneficiary removal";
        c.store.sendOtp(mobile, r.key(), what);
        return r;
    }

    /** The OTP reference under both names the callers read: Rcode (retailer) and RNO (end user). */
    private static void refs(JsonObject o, OtpRef r) {
        o.addProperty("Rcode", r.ref);
        o.addProperty("RNO", r.ref);
    }

    /** The bank of an IFSC's first four letters; else the bnk sent; else those letters. */
    private static String bankName(String ifsc, String bnk) {
        switch (ifsc.substring(0, 4)) {
            case "SBIN": return "State Bank of India";
            case "HDFC": return "HDFC Bank";
            case "ICIC": return "ICICI Bank";
            case "UTIB": return "Axis Bank";
            case "PUNB": return "Punjab National Bank";
            case "BARB": return "Bank of Baroda";
            case "CNRB": return "Canara Bank";
            case "KKBK": return "Kotak Mahindra Bank";
            case "IOBA": return "Indian Overseas Bank";
            case "IDIB": return "Indian Bank";
            default: return bnk != null && !bnk.trim().isEmpty() ? bnk.trim() : ifsc.substring(0, 4);
        }
    }

    private static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(RANDOM.nextInt(10));
        return b.toString();
    }
}
