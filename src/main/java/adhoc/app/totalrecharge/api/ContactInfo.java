/*
 * Carries one contact record as sixteen strings, and Gson maps type to the JSON key "ANM" in both
 * directions. Besides one setter per field, nine short-named setters write into existing fields. A
 * field can therefore be filled under two names, and it keeps whichever value was set last.
 */
package adhoc.app.totalrecharge.api;

import com.google.gson.annotations.SerializedName;

public class ContactInfo {
    String ward;
    String region;
    String locality;
    String district;
    String landmark;
    String country;
    String city;
    String mobile;
    String code;
    /**
     * Gson uses the annotation's key instead of the field name; a JSON object without that key
     * leaves type null, and toString then returns null.
     */
    @SerializedName("ANM")
    String type;
    String alias;
    String email;
    String ownerName;
    String state;
    String pin;
    String street;

    public String getWard() {
        return ward;
    }

    public void setWard(String ward) {
        this.ward = ward;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getDistrict() {
        return district;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getLandmark() {
        return landmark;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getCountry() {
        return country;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getMobile() {
        return mobile;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getCode() {
        return code;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getType() {
        return type;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAlias() {
        return alias;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Stores into street, which has no getter, so the value is readable only through the field.
     */
    public void setPid(String pid) {
        this.street = pid;
    }

    /**
     * Writes ownerName: setOwnerName("x") followed by setAmt("y") makes getOwnerName return "y".
     */
    public void setAmt(String amt) {
        this.ownerName = amt;
    }

    public void setCst(String cst) {
        this.landmark = cst;
    }

    /**
     * Shares city with setCity; getCity returns whichever of the two ran later.
     */
    public void setRem(String rem) {
        this.city = rem;
    }

    /**
     * Fills district, so getDistrict returns this value unless setDistrict is called afterwards.
     */
    public void setAcc(String acc) {
        this.district = acc;
    }

    public void setEdt(String edt) {
        this.state = edt;
    }

    /**
     * Overwrites country, the same field that getCountry and setCountry use.
     */
    public void setDdt(String ddt) {
        this.country = ddt;
    }

    /**
     * Goes to pin, which, like state, locality and email, has no getter.
     */
    public void setCdt(String cdt) {
        this.pin = cdt;
    }

    public void setIma(String ima) {
        this.locality = ima;
    }

    @Override
    public String toString(){
        return getType();
    }
}
