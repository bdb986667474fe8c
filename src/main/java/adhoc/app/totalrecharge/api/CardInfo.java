/*
 * Holds one beneficiary with several setters per field, so sources that name the values
 * differently can fill the same object; when two setters of one field are both called, the later
 * call wins. Its fields are only String and Boolean, so as a Serializable it can be passed whole
 * in an Intent or Bundle.
 */
package adhoc.app.totalrecharge.api;

import java.io.Serializable;

/**
 * Beneficiary, filled through three setter vocabularies that name the same values:
 * title = beneficiaryId, code = beneficiaryName, label = bankName, url = accountNumber,
 * color = ifscCode = ifsc, icon = verified, summary = transferType. getEnabled() is otpVerified,
 * with null read as false. The name starts as "" so getCode() is never null.
 */
public class CardInfo implements Serializable {
    String beneficiaryId;
    String beneficiaryName = "";
    String bankName;
    String accountNumber;
    String ifscCode;
    String verified;
    String transferType;
    /**
     * Boxed so that an unset flag stays null, which is distinct from false.
     */
    Boolean otpVerified;
    String beneficiaryCode;
    String beneficiaryType;
    String accountType;

    public String getTitle() {
        return beneficiaryId;
    }

    /**
     * setTitle and setBeneficiaryId write the same field: setTitle("7") then setBeneficiaryId("9")
     * leaves getTitle() at "9".
     */
    public void setTitle(String title) {
        this.beneficiaryId = title;
    }

    public void setBeneficiaryId(String beneficiaryId) {
        this.beneficiaryId = beneficiaryId;
    }

    public String getCode() {
        return beneficiaryName;
    }

    /**
     * A null passed here or to setBeneficiaryName replaces the "" start value, after which
     * getCode() returns null.
     */
    public void setCode(String code) {
        this.beneficiaryName = code;
    }

    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    public void setBeneficiaryName(String beneficiaryName) {
        this.beneficiaryName = beneficiaryName;
    }

    public String getLabel() {
        return bankName;
    }

    public void setLabel(String label) {
        this.bankName = label;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getUrl() {
        return accountNumber;
    }

    /**
     * setUrl and setAccountNumber share one field, so getUrl() and getAccountNumber() always
     * return the same value.
     */
    public void setUrl(String url) {
        this.accountNumber = url;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getColor() {
        return ifscCode;
    }

    /**
     * setColor, setIfscCode and setIfsc all write ifscCode, and getColor() and getIfsc() both read
     * it, so the two getters always agree.
     */
    public void setColor(String color) {
        this.ifscCode = color;
    }

    public void setIfscCode(String ifscCode) {
        this.ifscCode = ifscCode;
    }

    public String getIfsc() {
        return ifscCode;
    }

    public void setIfsc(String ifsc) {
        this.ifscCode = ifsc;
    }

    public void setIcon(String icon) {
        this.verified = icon;
    }

    public void setVerified(String verified) {
        this.verified = verified;
    }

    public String getSummary() {
        return transferType;
    }

    public void setSummary(String summary) {
        this.transferType = summary;
    }

    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    public boolean getEnabled() {
        // The null check runs before unboxing, so a null flag gives false instead of throwing a
        // NullPointerException; e.g. setOtpVerified(null) then getEnabled() returns false.
        return otpVerified != null && otpVerified;
    }

    public void setOtpVerified(Boolean otpVerified) {
        this.otpVerified = otpVerified;
    }

    public String getBeneficiaryCode() {
        return beneficiaryCode;
    }

    public void setBeneficiaryCode(String beneficiaryCode) {
        this.beneficiaryCode = beneficiaryCode;
    }

    public void setBeneficiaryType(String beneficiaryType) {
        this.beneficiaryType = beneficiaryType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }
}
