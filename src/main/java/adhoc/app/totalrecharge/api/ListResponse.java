/*
 * Gson fills both lists through the annotated keys. There are no setters, and a key missing from
 * the JSON leaves its list null rather than empty.
 */
package adhoc.app.totalrecharge.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "DS" object of the listoffer reply: "LST" holds the plans, "TYP" the plan types offered.
 */
public class ListResponse {
    @SerializedName("LST")
    List<ProductDetail> messages;
    @SerializedName("TYP")
    List<String> items;

    public List<ProductDetail> getMessages() {
        return messages;
    }

    public List<String> getItems() {
        return items;
    }
}
