/*
 * Holds one account row exactly as given. The setters take each value under its own name, while
 * the five getters are named after where the table shows them, so a getter's name says nothing
 * about its content.
 */
package adhoc.app.totalrecharge.api;

/**
 * Distributor account-list row held as Strings. The table reads the getters under its headers:
 * getLimit() the account id, getUsed() the authorised number, getPending() the holder name,
 * getTotal() the main balance and getAvailable() the special balance.
 */
public class BalanceSummary {
    /**
     * Every field starts null and nothing is parsed or checked, so a getter whose setter was never
     * called returns null.
     */
    String accountId;
    String authorisedAccount;
    String authorisedHolderName;
    String authorisedNumber;
    String mobileIdentity;
    String mainBalance;
    String specialBalance;
    String statusCode;
    String activeStatus;

    /**
     * Returns the account id unchanged, e.g. "17" after setAccountId("17"); it holds no limit.
     */
    public String getLimit() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setAuthorisedAccount(String authorisedAccount) {
        this.authorisedAccount = authorisedAccount;
    }

    public String getPending() {
        return authorisedHolderName;
    }

    public void setAuthorisedHolderName(String authorisedHolderName) {
        this.authorisedHolderName = authorisedHolderName;
    }

    public String getUsed() {
        return authorisedNumber;
    }

    public void setAuthorisedNumber(String authorisedNumber) {
        this.authorisedNumber = authorisedNumber;
    }

    public void setMobileIdentity(String mobileIdentity) {
        this.mobileIdentity = mobileIdentity;
    }

    /**
     * Balances stay Strings, so "250.00" comes back as written; adding or comparing balances means
     * parsing them first.
     */
    public String getTotal() {
        return mainBalance;
    }

    public void setMainBalance(String mainBalance) {
        this.mainBalance = mainBalance;
    }

    public String getAvailable() {
        return specialBalance;
    }

    public void setSpecialBalance(String specialBalance) {
        this.specialBalance = specialBalance;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public void setActiveStatus(String activeStatus) {
        this.activeStatus = activeStatus;
    }
}
