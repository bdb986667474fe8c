/*
 * Describes one product as seven strings, and Gson maps channel and type to the JSON keys "IPH"
 * and "OPE". The operator-style setters store into existing fields. As a result, getProductName
 * and getType return whatever setOperatorId and setOperatorName wrote last.
 */
package adhoc.app.totalrecharge.api;

import com.google.gson.annotations.SerializedName;

public class ProductOffer{
    String network;
    String productName;
    String category;
    String productCode;
    @SerializedName("IPH")
    String channel;
    @SerializedName("OPE")
    String type;
    String operator;

    /**
     * productCode has no setter, so only Gson or code in this package can fill it; toString
     * returns it.
     */
    public String getProductCode() {
        return productCode;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getProductName() {
        return productName;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getType() {
        return type;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setOperatorId(String operatorId) {
        this.productName = operatorId;
    }

    public void setOperatorCode(String operatorCode) {
        this.category = operatorCode;
    }

    public void setOperatorName(String operatorName) {
        this.type = operatorName;
    }

    /**
     * setMinLength writes operator and setMaxLength writes network, and neither field has a
     * getter.
     */
    public void setMinLength(String minLength) {
        this.operator = minLength;
    }

    public void setMaxLength(String maxLength) {
        this.network = maxLength;
    }

    /**
     * Overwrites channel, the field Gson maps to "IPH".
     */
    public void setImageUrl(String imageUrl) {
        this.channel = imageUrl;
    }

    @Override
    public String toString(){
        return getProductCode();
    }

}
