package adhoc.app.totalrecharge.api;

/**
 * Payment record held entirely as Strings. amount is not parsed, and date and time are stored
 * apart, so any arithmetic or time comparison must convert them first. transactionId, status,
 * time, provider, message and label have setters but no getters in this class.
 */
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
}
