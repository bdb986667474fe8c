/*
 * Holds fourteen payment strings, and most of its setters are aliases that store into those same
 * fields under other names. Several aliases share a field, so the field keeps only the value from
 * whichever setter ran last. Only name, amount, currency, date, mode and receipt can be read back
 * through getters; the rest stay in package-private fields.
 */
package adhoc.app.totalrecharge.api;

public class PaymentDetails {
    String orderId;
    String transactionId;
    String amount;
    String currency;
    String status;
    String date;
    String time;
    String mode;
    String receipt;
    String reference;
    String provider;
    String message;
    String name;
    String label;

    public String getName() {
        return name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAmount() {
        return amount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCurrency() {
        return currency;
    }

    public void setReference(String refrence) {
        this.reference = refrence;
    }

    public String getDate() {
        return date;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getMode() {
        return mode;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Shares orderId with setOrderId, and no getter exposes orderId.
     */
    public void setRechargeId(String rechargeId) {
        this.orderId = rechargeId;
    }

    /**
     * Writes currency, so getCurrency returns this value when it was the later of the two currency
     * setters to run.
     */
    public void setRechargeNumber(String rechargeNumber) {
        this.currency = rechargeNumber;
    }

    /**
     * setApiSerialNumber and setResult both write provider; calling setApiSerialNumber("a") then
     * setResult("b") leaves provider as "b".
     */
    public void setApiSerialNumber(String apiSerialNumber) {
        this.provider = apiSerialNumber;
    }

    public void setResult(String result) {
        this.provider = result;
    }

    public void setOperatorId(String operatorId) {
        this.transactionId = operatorId;
    }

    public void setOperatorName(String operatorName) {
        this.status = operatorName;
    }

    /**
     * setClosingDate and setClosingBalance both land in time, so only one of the two values
     * survives on an object.
     */
    public void setClosingDate(String closingDate) {
        this.time = closingDate;
    }

    public void setClosingBalance(String closingBalance) {
        this.time = closingBalance;
    }

    /**
     * setCircle and setStatusId share label, and the later call replaces the earlier value.
     */
    public void setCircle(String circle) {
        this.label = circle;
    }

    public void setStatusId(String statusId) {
        this.label = statusId;
    }

    /**
     * This setter and setStatusName both store into receipt, which getReceipt returns, so the
     * getter shows whichever ran last.
     */
    public void setSubscriberName(String subscriberName) {
        this.receipt = subscriberName;
    }

    public void setStatusName(String statusName) {
        this.receipt = statusName;
    }

    public void setRechargeDate(String rechargeDate) {
        this.reference = rechargeDate;
    }

    public void setCreatedDate(String createdDate) {
        this.reference = createdDate;
    }

    /**
     * setCompletedDate and setEditedDate write name, the field behind getName, alongside setName
     * itself.
     */
    public void setCompletedDate(String completedDate) {
        this.name = completedDate;
    }

    public void setEditedDate(String editedDate) {
        this.name = editedDate;
    }

    /**
     * setApiMessage and setRechargeTypeName share message, which has no getter.
     */
    public void setApiMessage(String apiMessage) {
        this.message = apiMessage;
    }

    public void setRechargeTypeName(String rechargeTypeName) {
        this.message = rechargeTypeName;
    }

    /**
     * Stores into amount, so getAmount returns this string unless setAmount runs afterwards.
     */
    public void setOperatorReference(String operatorReference) {
        this.amount = operatorReference;
    }
}
