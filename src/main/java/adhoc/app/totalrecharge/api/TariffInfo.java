/*
 * Holds ten tariff strings, and each three-letter setter stores into one existing field, so every
 * field has a second setter. Whichever of a field's two setters runs last decides its value: after
 * setAmt("50"), getData returns "50". Only price, description, rental, data, speed and validity
 * have getters.
 */
package adhoc.app.totalrecharge.api;

public class TariffInfo {
    String planName;
    String validity;
    String tariffId;
    String voice;
    String speed;
    String sms;
    String data;
    String rental;
    String price;
    String description;


    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRental() {
        return rental;
    }

    public void setRental(String rental) {
        this.rental = rental;
    }

    public String getData() {
        return data;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public String getSpeed() {
        return speed;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public String getValidity() {
        return validity;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public void setPlanName(String planName) {
        this.planName = planName;


    }

    public void setTariffId(String tariffId) {
        this.tariffId = tariffId;

    }

    /**
     * tariffId, like planName, voice and sms, is never returned by a getter, so a value set here
     * can be read only inside the package.
     */
    public void setRid(String rid) {
        this.tariffId = rid;
    }

    public void setAno(String ano) {
        this.planName = ano;
    }

    public void setAmt(String amt) {
        this.data = amt;
    }

    /**
     * Writes validity, which getValidity returns.
     */
    public void setNum(String num) {
        this.validity = num;
    }

    /**
     * Writes speed, which getSpeed returns.
     */
    public void setTid(String tid) {
        this.speed = tid;
    }

    public void setRes(String res) {
        this.sms = res;
    }

    public void setSid(String sid) {
        this.voice = sid;
    }

    /**
     * Writes rental, which getRental returns.
     */
    public void setSnm(String snm) {
        this.rental = snm;
    }

    public void setOpe(String ope) {
        this.description = ope;
    }

    /**
     * Writes price, so getPrice returns this value unless setPrice has run since.
     */
    public void setEdt(String edt) {
        this.price = edt;
    }

}
