/*
 * Holds twelve billing strings for one customer, each null until its setter runs, with nothing
 * parsed, trimmed or validated. Every field has a setter, but only title, address, phone, email,
 * state and country have getters. The other six can be read only by code in this package, through
 * the package-private fields.
 */
package adhoc.app.totalrecharge.api;

public class BillingInfo {
    /**
     * Fields are package-private rather than private, so any class in adhoc.app.totalrecharge.api
     * can read or write them directly and skip the accessors.
     */
    String address;
    String city;
    String pin;
    String landmark;
    String accountNumber;
    String country;
    String title;
    String phone;
    String customerName;
    String state;
    String email;
    String remark;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getState() {
        return state;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCountry() {
        return country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
