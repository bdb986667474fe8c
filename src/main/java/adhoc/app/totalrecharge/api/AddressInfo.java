/*
 * Plain holder of three Strings; the setters store values as given and the getters return them, so
 * nothing is checked and unset fields read as null.
 */
package adhoc.app.totalrecharge.api;

/**
 * Notification row: state is the edit date, city the message, pincode the message type ("1".."4").
 */
public class AddressInfo {
    String state;
    String city;
    String pincode;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }
}
