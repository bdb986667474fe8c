/*
 * Stand-in for the company's backend: prepaid, DTH and postpaid recharges with their operators and
 * plans (ol, listoffer, arr, addpostpaidbill, mrl, drl, prl), electricity bills (loadebbill, ebp,
 * eblist) and DTH set-top-box bookings (listboxbrand, getboxtype, getbox, adddthbox,
 * listdthboxbooking). The operators, plans, boards and boxes are this stand-in's catalogue; every
 * payment is checked against and debited from the caller's main balance (a statement row), and
 * kept in Store.recharges / Store.bookings with its status.
 *
 * Each handler reads its parameters through Call.param, so the retailer's forms (path segments
 * named with Call.names, or the encrypted JSON body) and the end user's query forms (uid, ato and
 * the same keys in the query) reach the same logic. The user is always the session's.
 */
package adhoc.app.totalrecharge.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RechargeApi {

    private RechargeApi() {
    }

    static void register(Map<String, Handler> api) {
        api.put("ol", RechargeApi::operatorList);
        api.put("listoffer", RechargeApi::listOffer);
        api.put("arr", RechargeApi::recharge);
        api.put("addpostpaidbill", RechargeApi::postpaidBill);
        api.put("mrl", c -> history(c, Store.MOBILE));
        api.put("drl", c -> history(c, Store.DTH));
        api.put("prl", c -> history(c, Store.POSTPAID));
        api.put("loadebbill", RechargeApi::boardList);
        api.put("ebp", RechargeApi::electricityBill);
        api.put("eblist", RechargeApi::electricityHistory);
        api.put("listboxbrand", RechargeApi::boxBrands);
        api.put("getboxtype", RechargeApi::boxTypes);
        api.put("getbox", RechargeApi::boxes);
        api.put("adddthbox", RechargeApi::bookBox);
        api.put("listdthboxbooking", RechargeApi::bookingHistory);
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    // ---------------------------------------------------------------- catalogue

    /** An operator of one service, with the length a number of it must have. */
    static final class Operator {
        final String id, code, name, service, logo;
        final int minLength, maxLength;

        Operator(String id, String code, String name, String service, int minLength, int maxLength, String logo) {
            this.id = id;
            this.code = code;
            this.name = name;
            this.service = service;
            this.minLength = minLength;
            this.maxLength = maxLength;
            this.logo = logo;
        }
    }

    static final List<Operator> OPERATORS = List.of(
            new Operator("1", "AT", "Airtel", Store.MOBILE, 10, 10, "airtel.png"),
            new Operator("2", "VI", "Vodafone Idea", Store.MOBILE, 10, 10, "vi.png"),
            new Operator("3", "JO", "Jio", Store.MOBILE, 10, 10, "jio.png"),
            new Operator("4", "BS", "BSNL", Store.MOBILE, 10, 10, "bsnl.png"),
            new Operator("11", "TP", "Tata Play", Store.DTH, 10, 10, "tataplay.png"),
            new Operator("12", "DT", "Dish TV", Store.DTH, 11, 11, "dishtv.png"),
            new Operator("13", "AD", "Airtel Digital TV", Store.DTH, 10, 10, "airteldth.png"),
            new Operator("14", "SD", "Sun Direct", Store.DTH, 11, 11, "sundirect.png"),
            new Operator("15", "VD", "Videocon d2h", Store.DTH, 8, 12, "d2h.png"),
            new Operator("21", "ATP", "Airtel Postpaid", Store.POSTPAID, 10, 10, "airtel.png"),
            new Operator("22", "VIP", "Vi Postpaid", Store.POSTPAID, 10, 10, "vi.png"),
            new Operator("23", "JOP", "Jio Postpaid", Store.POSTPAID, 10, 10, "jio.png"),
            new Operator("24", "BSL", "BSNL Landline", Store.POSTPAID, 10, 11, "bsnl.png"));

    static Operator operator(String id) {
        for (Operator o : OPERATORS) {
            if (o.id.equals(id)) return o;
        }
        return null;
    }

    /** A plan: LID id, DID operator, PTY type, AMT, VAL validity, DES description, TOT talktime. */
    static final class Plan {
        final String id, operatorId, type, amount, validity, description, talktime;

        Plan(String id, String operatorId, String type, String amount, String validity, String description,
             String talktime) {
            this.id = id;
            this.operatorId = operatorId;
            this.type = type;
            this.amount = amount;
            this.validity = validity;
            this.description = description;
            this.talktime = talktime;
        }
    }

    static final List<Plan> PLANS = plans(
            // operator | type | amount | validity | description | talktime
            "1|Unlimited|299|28 Days|Unlimited calls, 1.5 GB/day, 100 SMS/day|Unlimited",
            "1|Unlimited|719|84 Days|Unlimited calls, 1.5 GB/day, 100 SMS/day|Unlimited",
            "1|Data|19|1 Day|1 GB data on your current pack|0",
            "1|Data|65|Current pack|4 GB data on your current pack|0",
            "1|Talktime|10|Unlimited|Talktime Rs 7.47|7.47",
            "1|Talktime|100|Unlimited|Talktime Rs 81.75|81.75",
            "2|Unlimited|299|28 Days|Unlimited calls, 1.5 GB/day, 100 SMS/day|Unlimited",
            "2|Unlimited|839|84 Days|Unlimited calls, 2 GB/day, 100 SMS/day|Unlimited",
            "2|Data|19|1 Day|1 GB data on your current pack|0",
            "2|Talktime|100|Unlimited|Talktime Rs 81.75|81.75",
            "3|Unlimited|239|28 Days|Unlimited calls, 1.5 GB/day, 100 SMS/day|Unlimited",
            "3|Unlimited|666|84 Days|Unlimited calls, 1.5 GB/day, 100 SMS/day|Unlimited",
            "3|Data|15|Current pack|1 GB data on your current pack|0",
            "3|Data|61|Current pack|6 GB data on your current pack|0",
            "4|Unlimited|187|28 Days|Unlimited calls, 2 GB/day, 100 SMS/day|Unlimited",
            "4|Talktime|110|Unlimited|Talktime Rs 110|110",
            "11|Monthly|153|1 Month|Basic pack, 100+ channels|",
            "11|Monthly|350|1 Month|Hindi Smart HD pack|",
            "11|Long Term|1800|6 Months|Hindi Smart HD pack, 6 months|",
            "12|Monthly|199|1 Month|Super Family SD pack|",
            "12|Long Term|2299|12 Months|Super Family SD pack, 12 months|",
            "13|Monthly|250|1 Month|Value Lite pack|",
            "14|Monthly|170|1 Month|Tamil Starter pack|",
            "15|Monthly|220|1 Month|Gold pack|");

    private static List<Plan> plans(String... rows) {
        List<Plan> list = new ArrayList<>();
        for (String row : rows) {
            String[] f = row.split("\\|", -1);
            list.add(new Plan(String.valueOf(list.size() + 1), f[0], f[1], f[2], f[3], f[4], f[5]));
        }
        return list;
    }

    /** An electricity board (loadebbill ECI, ECC, ECN). */
    static final String[][] BOARDS = {
            {"1", "TNEB", "Tamil Nadu (TANGEDCO)"},
            {"2", "BESCOM", "Karnataka (BESCOM)"},
            {"3", "MSEDCL", "Maharashtra (MSEDCL)"},
            {"4", "BSESR", "Delhi (BSES Rajdhani)"}};

    static String[] board(String id) {
        for (String[] b : BOARDS) {
            if (b[0].equals(id)) return b;
        }
        return null;
    }

    /** Box brands (BBI, BBN), types (BBI, BTI, BTN) and boxes (BID, BBI, BTI, PCO, PNM, SRT = price). */
    static final String[][] BRANDS = {{"1", "Tata Play"}, {"2", "Dish TV"}, {"3", "Airtel Digital TV"}};
    static final String[][] BOX_TYPES = {
            {"1", "101", "SD"}, {"1", "102", "HD"},
            {"2", "201", "SD"}, {"2", "202", "HD"},
            {"3", "301", "SD"}, {"3", "302", "HD"}, {"3", "303", "Internet TV"}};
    static final String[][] BOXES = {
            {"1001", "1", "101", "TPSD", "Tata Play SD Box", "1499"},
            {"1002", "1", "102", "TPHD", "Tata Play HD Box", "1799"},
            {"1003", "1", "102", "TPBG", "Tata Play Binge+ Box", "2499"},
            {"2001", "2", "201", "DTSD", "Dish TV SD Box", "1390"},
            {"2002", "2", "202", "DTHD", "Dish TV HD Box", "1690"},
            {"3001", "3", "301", "ADSD", "Airtel Digital TV SD Box", "1350"},
            {"3002", "3", "302", "ADHD", "Airtel Digital TV HD Box", "1700"},
            {"3003", "3", "303", "ADXS", "Airtel Xstream Box", "2000"}};

    // ---------------------------------------------------------------- operators and plans

    /** ol: every operator, LST prepaid mobile, LST1 DTH, LST2 postpaid/landline. */
    static JsonObject operatorList(Call c) {
        return Call.lists("LST", operatorRows(Store.MOBILE), "LST1", operatorRows(Store.DTH),
                "LST2", operatorRows(Store.POSTPAID));
    }

    private static List<JsonObject> operatorRows(String service) {
        List<JsonObject> rows = new ArrayList<>();
        for (Operator o : OPERATORS) {
            if (o.service.equals(service)) {
                rows.add(Call.row("OID", o.id, "OCD", o.code, "OPE", o.name, "MIL", String.valueOf(o.minLength),
                        "MXL", String.valueOf(o.maxLength), "IPH", o.logo));
            }
        }
        return rows;
    }

    /**
     * listoffer/&lt;uid&gt;/&lt;oid&gt;/&lt;nonce&gt; (or oid in the query): {"DS":{"TYP":[the
     * operator's plan types], "LST":[its plans]}}, read by Gson into ListResponse/ProductDetail.
     */
    static JsonObject listOffer(Call c) {
        c.names("uid", "oid");
        Operator op = operator(c.param("oid"));
        if (op == null) throw new IllegalArgumentException("Please select a valid operator");
        Set<String> types = new LinkedHashSet<>();
        List<JsonObject> rows = new ArrayList<>();
        for (Plan p : PLANS) {
            if (!p.operatorId.equals(op.id)) continue;
            types.add(p.type);
            rows.add(Call.row("AMT", p.amount, "PTY", p.type, "DES", p.description, "LID", p.id, "DID", op.id,
                    "TOT", p.talktime, "VAL", p.validity));
        }
        JsonObject reply = Call.list(rows);
        JsonArray typ = new JsonArray();
        for (String t : types) typ.add(t);
        reply.getAsJsonObject("DS").add("TYP", typ);
        return reply;
    }

    // ---------------------------------------------------------------- recharges and bills

    /** arr {oid, num, amt, rti}: a prepaid mobile or DTH recharge, by the operator's service. */
    static JsonObject recharge(Call c) {
        Operator op = operator(c.param("oid"));
        if (op == null || op.service.equals(Store.POSTPAID)) {
            throw new IllegalArgumentException("Please select a valid operator");
        }
        return pay(c, op, c.param("num"));
    }

    /** addpostpaidbill {oid, mno, amt}: a postpaid or landline bill. */
    static JsonObject postpaidBill(Call c) {
        Operator op = operator(c.param("oid"));
        if (op == null || !op.service.equals(Store.POSTPAID)) {
            throw new IllegalArgumentException("Please select a valid operator");
        }
        return pay(c, op, c.param("mno", "num"));
    }

    private static JsonObject pay(Call c, Operator op, String number) {
        number = number == null ? "" : number.trim();
        if (!number.matches("[0-9]+") || number.length() < op.minLength || number.length() > op.maxLength) {
            String digits = op.minLength == op.maxLength ? String.valueOf(op.minLength) : op.minLength + "-" + op.maxLength;
            throw new IllegalArgumentException("Please enter a valid " + (op.service.equals(Store.DTH)
                    ? "subscriber id" : "number") + " for " + op.name + " (" + digits + " digits)");
        }
        Store.Recharge r = new Store.Recharge();
        r.service = op.service;
        r.operatorId = op.id;
        r.operatorName = op.name;
        r.number = number;
        r.amount = c.amount("amt");
        r.operatorRef = op.code + String.format("%010d", RANDOM.nextInt(Integer.MAX_VALUE));
        charge(c, r, typeName(op.service) + " " + number + " " + op.name);
        String what = op.service.equals(Store.POSTPAID) ? "Bill payment of Rs " + Store.money(r.amount) + " for "
                : "Recharge of Rs " + Store.money(r.amount) + " to ";
        return Call.ok(what + number + " (" + op.name + ") successful. Transaction id " + r.transactionId);
    }

    /**
     * Debits r.amount from the caller's main balance with that statement description and stores r
     * as a success, all under the store's lock; refuses when the balance can't cover it.
     */
    private static void charge(Call c, Store.Recharge r, String description) {
        synchronized (c.store) {
            BigDecimal balance = c.store.balance(c.user.uid, Store.MAIN);
            Store.Row row = c.store.debit(c.user.uid, Store.MAIN, r.amount, description);
            if (row == null) {
                throw new IllegalArgumentException("Insufficient balance: your main balance Rs "
                        + Store.money(balance) + " can't cover Rs " + Store.money(r.amount));
            }
            r.uid = c.user.uid;
            r.closing = row.closing;
            r.created = row.created;
            r.completed = row.created;
            r.statusId = "1";
            r.status = "Success";
            c.store.addRecharge(r);
            r.transactionId = String.format("TR%08d", r.id);
        }
    }

    static String typeName(String service) {
        switch (service) {
            case Store.MOBILE: return "Mobile Recharge";
            case Store.DTH: return "DTH Recharge";
            case Store.POSTPAID: return "Postpaid Bill";
            default: return "Electricity Bill";
        }
    }

    /** mrl / drl / prl: the caller's recharges of that service, newest first. */
    static JsonObject history(Call c, String service) {
        c.names("uid", "did");
        List<Store.Recharge> list = c.store.recharges(c.user.uid, service);
        Collections.reverse(list);
        List<JsonObject> rows = new ArrayList<>();
        synchronized (c.store) {
            for (Store.Recharge r : list) {
                rows.add(Call.row("RID", String.valueOf(r.id), "RNO", r.number, "AMT", Store.money(r.amount),
                        "RES", r.operatorRef, "TID", r.transactionId, "ORA", r.operatorName, "OID", r.operatorId,
                        "OPE", r.operatorName, "CLO", Store.money(r.closing), "SID", r.statusId, "SNM", r.status,
                        "CDT", r.created.format(Store.DATE_TIME), "EDT", r.completed.format(Store.DATE_TIME),
                        "RTN", typeName(r.service)));
            }
        }
        return Call.list(rows);
    }

    // ---------------------------------------------------------------- electricity

    /** loadebbill: the boards, ECN name, ECC code, ECI id (sent back as cid). */
    static JsonObject boardList(Call c) {
        List<JsonObject> rows = new ArrayList<>();
        for (String[] b : BOARDS) rows.add(Call.row("ECN", b[2], "ECC", b[1], "ECI", b[0]));
        return Call.list(rows);
    }

    /** ebp {cid, sno, cnm, cno, eid (optional), amt}: pays a bill from the main balance. */
    static JsonObject electricityBill(Call c) {
        String[] board = board(c.param("cid"));
        if (board == null) throw new IllegalArgumentException("Please select a valid board");
        String serviceNo = trim(c.param("sno"));
        if (serviceNo.isEmpty()) throw new IllegalArgumentException("Please enter the service number");
        String name = trim(c.param("cnm"));
        if (name.isEmpty()) throw new IllegalArgumentException("Please enter the contact name");
        String contact = trim(c.param("cno"));
        if (!contact.matches("[0-9]{10}")) throw new IllegalArgumentException("Please enter a valid 10-digit contact number");
        Store.Recharge r = new Store.Recharge();
        r.service = Store.ELECTRICITY;
        r.operatorId = board[0];
        r.operatorName = board[2];
        r.number = serviceNo;
        r.contactName = name;
        r.contactNumber = contact;
        r.email = trim(c.param("eid"));
        r.amount = c.amount("amt");
        r.operatorRef = board[1] + String.format("%010d", RANDOM.nextInt(Integer.MAX_VALUE));
        charge(c, r, "Electricity Bill " + serviceNo + " " + board[1]);
        return Call.ok("Bill payment of Rs " + Store.money(r.amount) + " for service no " + serviceNo + " (" + board[1]
                + ") successful. Transaction id " + r.transactionId);
    }

    /**
     * eblist: the caller's bill payments, newest first. EID id, EDT/DDT paid on, SNO service no,
     * CNM/CNO/EIDI contact, AMT amount, SCH service charge (none), BAM main balance after, DNM
     * board, SNM status.
     */
    static JsonObject electricityHistory(Call c) {
        c.names("uid", "did");
        List<Store.Recharge> list = c.store.recharges(c.user.uid, Store.ELECTRICITY);
        Collections.reverse(list);
        List<JsonObject> rows = new ArrayList<>();
        synchronized (c.store) {
            for (Store.Recharge r : list) {
                String when = r.created.format(Store.DATE_TIME);
                rows.add(Call.row("EID", String.valueOf(r.id), "EDT", when, "DDT", when, "SNO", r.number,
                        "CNM", r.contactName, "CNO", r.contactNumber, "EIDI", r.email, "AMT", Store.money(r.amount),
                        "SCH", "0.00", "BAM", Store.money(r.closing), "DNM", r.operatorName, "SNM", r.status));
            }
        }
        return Call.list(rows);
    }

    // ---------------------------------------------------------------- DTH set-top boxes

    /** listboxbrand: BBI, BBN. */
    static JsonObject boxBrands(Call c) {
        List<JsonObject> rows = new ArrayList<>();
        for (String[] b : BRANDS) rows.add(Call.row("BBI", b[0], "BBN", b[1]));
        return Call.list(rows);
    }

    /** getboxtype/&lt;bbi&gt;/&lt;nonce&gt; (or bbi in the query): that brand's types, BBI, BTI, BTN. */
    static JsonObject boxTypes(Call c) {
        c.names("bbi");
        String brand = c.param("bbi");
        List<JsonObject> rows = new ArrayList<>();
        for (String[] t : BOX_TYPES) {
            if (t[0].equals(brand)) rows.add(Call.row("BBI", t[0], "BTI", t[1], "BTN", t[2]));
        }
        return Call.list(rows);
    }

    /** getbox/&lt;bbi&gt;/&lt;bti&gt;/&lt;nonce&gt; (or bbi, bti in the query): BID, BBI, BTI, PCO, PNM, SRT (price). */
    static JsonObject boxes(Call c) {
        c.names("bbi", "bti");
        List<JsonObject> rows = new ArrayList<>();
        for (String[] b : BOXES) {
            if (b[1].equals(c.param("bbi")) && b[2].equals(c.param("bti"))) {
                rows.add(Call.row("BID", b[0], "BBI", b[1], "BTI", b[2], "PCO", b[3], "PNM", b[4], "SRT", b[5]));
            }
        }
        return Call.list(rows);
    }

    /**
     * adddthbox {bbi, bti, bid, qty, cnm, cno, ad1, ad2 (optional)}: books qty boxes for the
     * customer; the price × qty is debited from the main balance.
     */
    static JsonObject bookBox(Call c) {
        String[] box = null;
        for (String[] b : BOXES) {
            if (b[0].equals(c.param("bid")) && b[1].equals(c.param("bbi")) && b[2].equals(c.param("bti"))) box = b;
        }
        if (box == null) throw new IllegalArgumentException("Please select a valid box");
        int qty;
        try {
            qty = Integer.parseInt(trim(c.param("qty")));
        } catch (NumberFormatException e) {
            qty = 0;
        }
        if (qty < 1) throw new IllegalArgumentException("Please enter a valid quantity");
        String name = trim(c.param("cnm"));
        if (name.isEmpty()) throw new IllegalArgumentException("Please enter the customer name");
        String number = trim(c.param("cno"));
        if (!number.matches("[0-9]{10}")) throw new IllegalArgumentException("Please enter a valid 10-digit customer number");
        String address = trim(c.param("ad1"));
        if (address.isEmpty()) throw new IllegalArgumentException("Please enter the address");

        Store.Booking b = new Store.Booking();
        b.brandId = box[1];
        b.typeId = box[2];
        b.boxId = box[0];
        b.product = box[4];
        b.quantity = qty;
        b.price = new BigDecimal(box[5]);
        b.amount = b.price.multiply(BigDecimal.valueOf(qty));
        b.customerName = name;
        b.customerNumber = number;
        b.address1 = address;
        b.address2 = trim(c.param("ad2"));
        synchronized (c.store) {
            BigDecimal balance = c.store.balance(c.user.uid, Store.MAIN);
            Store.Row row = c.store.debit(c.user.uid, Store.MAIN, b.amount,
                    "DTH Box Booking " + qty + " x " + b.product + " " + name);
            if (row == null) {
                throw new IllegalArgumentException("Insufficient balance: your main balance Rs "
                        + Store.money(balance) + " can't cover Rs " + Store.money(b.amount));
            }
            b.uid = c.user.uid;
            b.created = row.created;
            c.store.addBooking(b);
        }
        return Call.ok("Booking of " + qty + " x " + b.product + " for Rs " + Store.money(b.amount)
                + " confirmed. Booking id " + String.format("BK%08d", b.id));
    }

    /** listdthboxbooking: the caller's bookings, newest first: PNM, QTY, AMT, CNM, CNO (and BKI, EDT, AD1, AD2). */
    static JsonObject bookingHistory(Call c) {
        c.names("uid", "did");
        List<Store.Booking> list = c.store.bookings(c.user.uid);
        Collections.reverse(list);
        List<JsonObject> rows = new ArrayList<>();
        for (Store.Booking b : list) {
            rows.add(Call.row("BKI", String.format("BK%08d", b.id), "PNM", b.product, "QTY", String.valueOf(b.quantity),
                    "AMT", Store.money(b.amount), "CNM", b.customerName, "CNO", b.customerNumber,
                    "AD1", b.address1, "AD2", b.address2, "EDT", b.created.format(Store.DATE_TIME)));
        }
        return Call.list(rows);
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
