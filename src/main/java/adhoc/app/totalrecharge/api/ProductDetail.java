/*
 * Gson writes the fields by reflection under the annotated keys, so the Java field names can
 * change freely, while the key strings decide which JSON members are read. Every value stays a
 * String; e.g. an amount of "199" is never parsed.
 */
package adhoc.app.totalrecharge.api;

import com.google.gson.annotations.SerializedName;

/**
 * One plan of the listoffer reply, read by Gson under these keys: "AMT" amount, "PTY" productId
 * (the plan type), "DES" description, "LID" listId, "DID" detailId, "TOT" total, "VAL" value (the
 * validity). getProductId() gives "" for a missing type, since screens compare it with equals.
 */
public class ProductDetail {
    @SerializedName("AMT")
    String amount;
    @SerializedName("PTY")
    String productId;
    @SerializedName("DES")
    String description;
    @SerializedName("LID")
    String listId;
    @SerializedName("DID")
    String detailId;
    @SerializedName("TOT")
    String total;
    @SerializedName("VAL")
    String value;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getProductId() {
        // Only this getter is null-guarded. A plan without "PTY" makes getProductId().equals(type)
        // false instead of throwing, while getAmount() and the rest can still return null.
        return productId == null ? "" : productId;
    }

    public void setProductId(String productId) {
        // null is accepted here too; the getter still turns it into "".
        this.productId = productId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getListId() {
        return listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
