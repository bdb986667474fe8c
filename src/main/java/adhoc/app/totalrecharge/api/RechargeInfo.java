/*
 * Holds one ledger line as Strings, so amounts keep the server's formatting and any arithmetic on
 * them must parse them first. Several fields have both a short-key setter and a long-name setter,
 * so either kind of source can fill the same object; if both are called, the later value wins.
 */
package adhoc.app.totalrecharge.api;

/**
 * Statement row held as Strings. The setter pairs aid/accountId, mobile/mobileNo, uid/userId,
 * cby/createdBy, cdt/createdDate and ism/accountType each write one field. getDate() is the
 * created date (CDT), the date every statement screen sets.
 */
public class RechargeInfo {
    String accountId;
    String opening;
    String credit;
    String debit;
    String closing;
    String description;
    String mobileNo;
    String userId;
    String createdBy;
    String createdDate;
    String accountType;
    /**
     * det and edt each have a single setter, with no long-name pair.
     */
    String det;
    String edt;

    public void setAid(String aid) {
        this.accountId = aid;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * No relation between opening, credit, debit and closing is computed or checked here; each
     * getter returns exactly what was set.
     */
    public String getOpening() {
        return opening;
    }

    public void setOpening(String opening) {
        this.opening = opening;
    }

    public String getCredit() {
        return credit;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public String getDebit() {
        return debit;
    }

    public void setDebit(String debit) {
        this.debit = debit;
    }

    public String getClosing() {
        return closing;
    }

    public void setClosing(String closing) {
        this.closing = closing;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMobile(String mobile) {
        this.mobileNo = mobile;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setUid(String uid) {
        this.userId = uid;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCby(String cby) {
        this.createdBy = cby;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Returns null until setCdt or setCreatedDate has been called.
     */
    public String getDate() {
        return createdDate;
    }

    /**
     * Worked: setCdt("x") then setCreatedDate("y") leaves getDate() at "y".
     */
    public void setCdt(String cdt) {
        this.createdDate = cdt;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setIsm(String ism) {
        this.accountType = ism;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setDet(String det) {
        this.det = det;
    }

    public void setEdt(String edt) {
        this.edt = edt;
    }
}
