/*
 * Holds the customerId, token, name, status and message strings from a session reply. Each getter
 * returns exactly what its setter stored, and values are null until set. name can be set but has
 * no getter.
 */
package adhoc.app.totalrecharge.api;

public class UserSession {

    String customerId;
    String token;
    String name;
    String status;
    String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

}
