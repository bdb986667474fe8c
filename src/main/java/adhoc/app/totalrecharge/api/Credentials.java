/*
 * Plain pair of Strings. On a total row getKey() stays null, so code that shows it must handle
 * null.
 */
package adhoc.app.totalrecharge.api;

/**
 * Daily report row: key is the operator, token the amount. Total rows set only the token.
 */
public class Credentials {
    String key;
    String token;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
