/*
 * Holds one report row exactly as text. Every field is a String that starts null and changes only
 * through its setter, with no parsing, trimming or checks, so amounts and dates keep whatever form
 * the sender used. The fields have package access, so code in the api package, such as a mapper
 * working on fields, can fill or read them without the accessors.
 */
package adhoc.app.totalrecharge.api;

/**
 * Electricity biller or bill-payment row, every value kept as a String.
 */
public class ReportInfo {
    String reportStatus;
    String receiptDate;
    String reportDate;
    String bankRef;
    String txnStatus;
    String receiptNo;
    /**
     * Kept as text, so summing rows means parsing each value first, and nothing here makes sure
     * the text parses.
     */
    String amountPaid;
    String bankName;
    String txnRef;
    String refundStatus;
    /**
     * txnId, txnRef, bankRef, receiptNo, reference and refundId are separate fields, and setting
     * one never fills another.
     */
    String txnId;
    String remarks;
    String reference;
    String paymentMode;
    String refundId;

    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
    }

    public void setReceiptDate(String receiptDate) {
        this.receiptDate = receiptDate;
    }

    public String getReportDate() {
        return reportDate;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }

    public void setBankRef(String bankRef) {
        this.bankRef = bankRef;
    }

    public void setTxnStatus(String txnStatus) {
        this.txnStatus = txnStatus;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(String amountPaid) {
        this.amountPaid = amountPaid;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setTxnRef(String txnRef) {
        this.txnRef = txnRef;
    }

    public void setRefundStatus(String refundStatus) {
        this.refundStatus = refundStatus;
    }

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getRefundId() {
        return refundId;
    }

    public void setRefundId(String refundId) {
        this.refundId = refundId;
    }
}
