/*
 * Carries one money-transfer or charge row as twenty String fields, each null until set, with
 * getters and setters that only read and write and never convert. Nothing ties the fields
 * together. Look-alike pairs such as accountNo and accountNumber, or date, createdOn and
 * updatedOn, are stored separately, so a reader must use the one its producer fills. The fields
 * have package access, so code in the api package can reach them directly.
 */
package adhoc.app.totalrecharge.api;

/**
 * Money-transfer and service-charge row held as Strings. getChannel() reads the device field,
 * which holds the payment id in the transfer history.
 */
public class TransactionInfo {
    /**
     * Shared by getDevice and getChannel, which both return this one field, so setting device
     * changes what both report.
     */
    String device;
    String mode;
    String reference;
    /**
     * Text as received, so any sum or comparison must parse it first.
     */
    String amount;
    String beneficiary;
    String remarks;
    String updatedOn;
    /**
     * statusCode and status are independent, and nothing here derives one from the other.
     */
    String statusCode;
    /**
     * Stored as given, with no format check on the branch code.
     */
    String ifsc;
    String bankName;
    String name;
    String accountName;
    /**
     * Kept as a String, so leading zeros and any prefix survive unchanged.
     */
    String mobileNumber;
    String accountNumber;
    /**
     * Separate from device, so setPaymentId never changes what getChannel returns.
     */
    String paymentId;
    String status;
    String accountNo;
    String createdOn;
    String date;
    String transactionType;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBeneficiary() {
        return beneficiary;
    }

    public void setBeneficiary(String beneficiary) {
        this.beneficiary = beneficiary;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(String updatedOn) {
        this.updatedOn = updatedOn;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getIfsc() {
        return ifsc;
    }

    public void setIfsc(String ifsc) {
        this.ifsc = ifsc;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getChannel() {
        return device;
    }
}
