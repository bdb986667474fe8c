/*
 * Stand-in for the company's backend: one api request as the stand-in server hands it to a Handler,
 * plus the shapes of its replies (res/msg and the "DS" lists).
 */
package adhoc.app.totalrecharge.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Call {

    /** The api name, exactly as sent. */
    public final String name;
    /** "Q" (query "api"), "P" (path, no body) or "B" (path with a {"para":...} body). */
    public final String form;
    /** Path segments after the name, empty ones kept; in a GET the last one is the nonce. Empty for Q. */
    public final List<String> segments;
    /** The decrypted para JSON, or an empty object. */
    public final JsonObject json;
    public final Store store;
    /** The caller, from the session token; null for the pre-login apis. */
    public Store.User user;

    private final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    Call(String name, String form, List<String> segments, Map<String, String> query, JsonObject json,
         Map<String, String> headers, Store store) {
        this.name = name;
        this.form = form;
        this.segments = segments;
        this.json = json == null ? new JsonObject() : json;
        this.store = store;
        params.putAll(query);
        for (Map.Entry<String, com.google.gson.JsonElement> e : this.json.entrySet()) {
            if (e.getValue().isJsonNull()) continue;
            params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        }
        this.headers.putAll(headers);
    }

    /** The value of the first of keys present in the query or JSON (any case), or null. */
    public String param(String... keys) {
        for (String k : keys) {
            String v = params.get(k);
            if (v != null) return v;
        }
        return null;
    }

    /**
     * Names the path segments in order, so param() finds them too; a name already given by the
     * query or JSON keeps that value. Returns this.
     */
    public Call names(String... names) {
        for (int i = 0; i < names.length && i < segments.size(); i++) {
            params.putIfAbsent(names[i], segments.get(i));
        }
        return this;
    }

    /** Segment i, or null. */
    public String seg(int i) {
        return i < segments.size() ? segments.get(i) : null;
    }

    public String header(String name) {
        return headers.get(name);
    }

    /** The first of keys as a positive amount; IllegalArgumentException("Invalid amount") otherwise. */
    public BigDecimal amount(String... keys) {
        try {
            BigDecimal a = new BigDecimal(param(keys).trim());
            if (a.signum() > 0) return a;
        } catch (RuntimeException e) {
            // falls through
        }
        throw new IllegalArgumentException("Invalid amount");
    }

    /** The first of keys as a date (Store.parseDate); IllegalArgumentException("Invalid date") otherwise. */
    public LocalDate date(String... keys) {
        LocalDate d = Store.parseDate(param(keys));
        if (d == null) throw new IllegalArgumentException("Invalid date");
        return d;
    }

    // ---------------------------------------------------------------- replies

    /** {"res":res,"msg":msg} */
    public static JsonObject res(boolean res, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("res", res);
        o.addProperty("msg", msg);
        return o;
    }

    public static JsonObject ok(String msg) {
        return res(true, msg);
    }

    public static JsonObject fail(String msg) {
        return res(false, msg);
    }

    /** {"DS":{"LST":[rows]}} */
    public static JsonObject list(Collection<JsonObject> rows) {
        return lists("LST", rows);
    }

    /** {"DS":{k1:[...], k2:[...]}} from pairs of key and Collection&lt;JsonObject&gt;. */
    @SuppressWarnings("unchecked")
    public static JsonObject lists(Object... keyAndRows) {
        JsonObject ds = new JsonObject();
        for (int i = 0; i < keyAndRows.length; i += 2) {
            JsonArray a = new JsonArray();
            for (JsonObject r : (Collection<JsonObject>) keyAndRows[i + 1]) a.add(r);
            ds.add((String) keyAndRows[i], a);
        }
        JsonObject o = new JsonObject();
        o.add("DS", ds);
        return o;
    }

    /** A row of string values from key, value pairs; a null value is written as "". */
    public static JsonObject row(String... keyAndValue) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyAndValue.length; i += 2) {
            o.addProperty(keyAndValue[i], keyAndValue[i + 1] == null ? "" : keyAndValue[i + 1]);
        }
        return o;
    }
}
