/*
 * Collects what the app's requests share: static server settings and header names, RSA encryption
 * of single values, 12-digit nonces and progress dialogs. Signed GETs put the session token ATO
 * from prefs "UserId", an encrypted nonce and the encrypted device id into headers. fetchSecure
 * and fetchSecureByDevice first build the URL from an api name, the stored UID, optionally the
 * DID, and the nonce. Every GET goes through one private method that blocks the calling thread, so
 * callers run it off the main thread, as BalanceLoader does.
 */
package adhoc.app.totalrecharge.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Server settings, header names, RSA encryption, nonces, connectivity, progress dialogs and the
 * blocking GETs. The blocking GETs return the body, or null on any failure or non-2xx status.
 */
public class ApiClient {
    /** Set with -Dtotalrecharge.baseUrl=... to point the app at another server. */
    public static String baseUrl = System.getProperty("totalrecharge.baseUrl", "http://127.0.0.1:8085/app");
    public static String apiPath = "/api/";
    /**
     * Computed once at class load from baseUrl, so a later change to baseUrl does not reach it.
     */
    public static String fallbackBaseUrl = baseUrl + "/images/";
    public static String appVersion = "Version 1.0";
    /**
     * In milliseconds, so 30 seconds. It is both the connect and the read timeout of the GETs
     * here, and Login_Main's login call uses it too.
     */
    public static int timeoutMillis = 30000;

    public static final String authTokenHeader = "X-Auth-Token";
    public static final String contentTypeHeader = "Content-Type";
    public static final String jsonMimeType = "application/json";
    public static final String secretKeyHeader = "X-Secret-Key";
    public static final String apiKeyHeader = "X-Api-Key";
    public static final NameValuePair platformHeader = new BasicNameValuePair("X-Platform", "android");

    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyNMLP6wX2F734LXE7Jc0Ye7XH8EY4jOFzXfBcrHDXnarfVy694/nRt3BUZYPF0XDJ8+VmXHHqcoBCs5PfkyJqxNIL4WFuZW+AzP6/dPTQatzeJzVUeIeNxBMUR3njShJxbTbMNyyuxmt9atJgFRhfZKJyX3DZfL2MMNGt1lwzgTLikjmVNiWn4P7YGj7Etgf8pUhGQV259/Bi7UzRl09wM8v8YQjpkDr7HfBQirTrRahbeMw9l4DphPrPDWbfUnf7C5OL88JkAXNR94iFbeqVZQKGqBDiDovpuLzjRRjD78vulEG9Vf/YWPWF7FB/rbU1rGujqs4z11h0EhV05LMYQIDAQAB";
    /** Largest plaintext chunk for one block of a 2048-bit key with PKCS#1 padding. */
    private static final int CHUNK = 245;
    /**
     * One generator serves all nonces; SecureRandom is thread-safe, so generateNonce may run on
     * any thread.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Used for connectivity, for reading "UserId" in signed GETs, and by the dialog methods
     * without a context argument, which need it to be an activity.
     */
    private final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * RSA/ECB/PKCS1Padding with the server's public key. The UTF-8 bytes (null counts as "") are
     * cut into chunks of at most 245 bytes, each chunk becomes one 256-byte block, and the joined
     * blocks are Base64 encoded with line breaks.
     */
    public String rsaEncrypt(String text) {
        try {
            byte[] plain = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The key is decoded and a fresh cipher set up on every call, so no cipher state is
            // shared between calls or threads.
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The i == 0 test makes empty input still yield one block. Worked: 300 bytes become
            // chunks of 245 and 55 bytes, so 512 encrypted bytes, which Base64 turns into 684
            // characters plus line breaks.
            for (int i = 0; i == 0 || i < plain.length; i += CHUNK) {
                // PKCS#1 padding adds random bytes, so encrypting the same text twice gives
                // different output.
                out.write(cipher.doFinal(plain, i, Math.min(CHUNK, plain.length - i)));
            }
            return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            throw new IllegalStateException("RSA encryption failed", e);
        }
    }

    /** A random number with exactly the given count of digits (callers pass 12). */
    public static Long generateNonce(int digits) {
        long low = (long) Math.pow(10, digits - 1);
        // low is 10^(digits-1), and nextDouble() is in [0,1), so the added part runs from 0 to
        // just under 9·low and the result stays in [low, 10·low - 1]. For 12 digits that is
        // 100000000000 to 999999999999. Above 18 digits the range exceeds a long.
        return low + (long) (RANDOM.nextDouble() * 9 * low);
    }

    public ProgressDialog showLoadingDialog(Context ctx) {
        return show(ctx, "Loading...", false);
    }

    public ProgressDialog showProcessingDialog() {
        return show(context, "Processing...", false);
    }

    public ProgressDialog showWaitDialog() {
        return show(context, "Please wait...", false);
    }

    public ProgressDialog showCancelableDialog() {
        return show(context, "Please wait...", true);
    }

    /**
     * Must be called on the main thread; the dialog is shown at once and returned for
     * dismissDialog.
     */
    private ProgressDialog show(Context ctx, String message, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(ctx);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    public void dismissDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** Signed GET: the session token from prefs "UserId" plus the encrypted nonce and device id. */
    public String httpGet(String url, String encNonce, String encDid) {
        return get(url, true, encNonce, encDid);
    }

    /** Plain GET; the URL carries everything. */
    public String httpGetSimple(String url) {
        return get(url, false, null, null);
    }

    /** A URL (with "://") is fetched as it is; anything else is an api name for fetchSecure. */
    public String getResponse(String urlOrName) {
        // A null name also goes to fetchSecure; anything without "://", such as "mybal", becomes a
        // signed GET built from that name.
        return urlOrName != null && urlOrName.contains("://") ? httpGetSimple(urlOrName) : fetchSecure(urlOrName);
    }

    /** Signed GET of baseUrl + apiPath + name/UID/DID/nonce. */
    public String fetchSecureByDevice(String name) {
        return fetchByName(name, true);
    }

    /** Signed GET of baseUrl + apiPath + name/UID/nonce. */
    public String fetchSecure(String name) {
        return fetchByName(name, false);
    }

    private String fetchByName(String name, boolean withDevice) {
        SharedPreferences prefs = context.getSharedPreferences("UserId", Context.MODE_PRIVATE);
        String did = prefs.getString("DID", "");
        Long nonce = generateNonce(12);
        // Worked: name "mybal", UID "42", DID "ab12" and nonce 123456789012 give baseUrl +
        // "/api/mybal/42/ab12/123456789012" with the device, and ".../mybal/42/123456789012"
        // without it.
        String url = baseUrl + apiPath + name + "/" + prefs.getString("UID", "") + "/"
                + (withDevice ? did + "/" : "") + nonce;
        // The DID header is sent in both modes, even when the path leaves it out, and the header
        // nonce is the same value as in the path.
        return httpGet(url, rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", ""),
                rsaEncrypt(did).replaceAll("\n", ""));
    }

    private String get(String url, boolean signed, String encNonce, String encDid) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            if (signed) {
                connection.setRequestProperty(authTokenHeader, context.getSharedPreferences("UserId", Context.MODE_PRIVATE).getString("ATO", ""));
                connection.setRequestProperty(contentTypeHeader, jsonMimeType);
                connection.setRequestProperty(secretKeyHeader, encNonce);
                connection.setRequestProperty(apiKeyHeader, encDid);
            }
            int status = connection.getResponseCode();
            // Any status outside 200..299, such as 404 or 500, returns null before the body is
            // read.
            if (status < 200 || status > 299) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8 KB at a time until -1 and decodes UTF-8 only once at the end, so a
            // multi-byte character split between reads stays whole.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
