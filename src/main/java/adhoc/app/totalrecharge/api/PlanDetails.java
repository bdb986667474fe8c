/*
 * Holds eleven plan strings and exposes several of them under a second set of account and amount
 * names. These names read and write the same fields, so a value set under one name shows through
 * the other. For example, setAmount("199") makes both getPrice and getPaidAmount return "199". The
 * fields data, talktime and entryDate can be set but have no getter.
 */
package adhoc.app.totalrecharge.api;

public class PlanDetails {
    String data;
    String offerCode;
    String circle;
    String operator;
    String price;
    String validity;
    String talktime;
    String description;
    String title;
    String accountId;
    String entryDate;

    public String getCircle() {
        return circle;
    }

    public void setCircle(String circle) {
        this.circle = circle;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getValidity() {
        return validity;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getOfferCode() {
        return offerCode;
    }

    public void setTalktime(String talktime) {
        this.talktime = talktime;
    }

    public String getTitle() {
        return title;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public String getPrice() {
        return price;
    }

    public void setOfferCode(String offerCode) {
        this.offerCode = offerCode;
    }

    public String getDescription() {
        return description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Reads title, the same field that getTitle, setTitle and setAccountName use.
     */
    public String getAccountName() {
        return title;
    }

    public void setAccountName(String accountName) {
        this.title = accountName;
    }

    /**
     * Writes circle, so getCircle returns the account number afterwards.
     */
    public void setAccountNumber(String accountNumber) {
        this.circle = accountNumber;
    }

    public String getPaidAmount() {
        return price;
    }

    public void setAmount(String amount) {
        this.price = amount;
    }

    /**
     * Returns validity; setValidity and setReceivedAmount both feed it, and the last call wins.
     */
    public String getReceivedAmount() {
        return validity;
    }

    public void setReceivedAmount(String receivedAmount) {
        this.validity = receivedAmount;
    }

    /**
     * Returns description, the field also used by setDescription and getDescription.
     */
    public String getBalanceAmount() {
        return description;
    }

    public void setBalanceAmount(String balanceAmount) {
        this.description = balanceAmount;
    }

    /**
     * Stores into operator, which getOperator reads back.
     */
    public void setDueDate(String dueDate) {
        this.operator = dueDate;
    }

    /**
     * Stores into offerCode, which getOfferCode reads back.
     */
    public void setPlanId(String planId) {
        this.offerCode = planId;
    }

    public void setEntryDate(String entryDate) {
        this.entryDate = entryDate;
    }

    /**
     * accountId has its own getter and setter, and no alias writes it.
     */
    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

}
