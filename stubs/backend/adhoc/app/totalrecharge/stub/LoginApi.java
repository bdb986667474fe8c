/*
 * Stand-in for the company's backend: login, device activation (DeviceRegisterOTP) and the
 * forgotten-password OTP flow (EnterOtpActivity). These are the pre-login apis, sent with the fixed
 * token literal instead of a session token.
 */
package adhoc.app.totalrecharge.stub;

import com.google.gson.JsonObject;

import java.util.Map;

final class LoginApi {

    private LoginApi() {
    }

    static void register(Map<String, Handler> api) {
        api.put("login", LoginApi::login);
        api.put("doResendRDOTP", LoginApi::resendDeviceOtp);
        api.put("doActivateDevice", LoginApi::activateDevice);
        api.put("getOTP", LoginApi::getOtp);
        api.put("setPassword", LoginApi::setPassword);
    }

    private static String deviceKey(Store.User u, String did) {
        return "device:" + u.uid + ":" + did;
    }

    private static String resetKey(Store.User u) {
        return "reset:" + u.uid;
    }

    /** {mno, pwd, did} → session and account data, or an activation OTP for an unknown device. */
    static JsonObject login(Call c) {
        Store s = c.store;
        String did = c.param("did") == null ? "" : c.param("did");
        Store.User u = s.userByMobile(c.param("mno"));
        if (u == null || !u.password.equals(c.param("pwd"))) {
            return Call.fail("Invalid mobile number or password");
        }
        if (!s.isTrusted(u, did)) {
            s.sendOtp(u.mobile, deviceKey(u, did), "device activation");
            JsonObject r = Call.fail("Device not activated. Enter the OTP sent to your mobile");
            r.addProperty("DAC", "0");
            r.addProperty("UID", u.uid);
            return r;
        }
        JsonObject r = Call.ok("Login successful");
        r.addProperty("UID", u.uid);
        r.addProperty("ATO", s.newSession(u));
        r.addProperty("ATI", u.ati);
        r.addProperty("AID", u.aid);
        r.addProperty("UNM", u.name);
        r.addProperty("LNM", u.mobile);
        r.addProperty("ANO", u.ano);
        return r;
    }

    /** {uid, did}: sends a new activation OTP for that device. */
    static JsonObject resendDeviceOtp(Call c) {
        Store.User u = c.store.user(c.param("uid"));
        if (u == null) return Call.fail("Invalid user");
        String did = c.param("did") == null ? "" : c.param("did");
        c.store.sendOtp(u.mobile, deviceKey(u, did), "device activation");
        return Call.ok("OTP sent to your registered mobile number");
    }

    /** {uid, did, OTP}: trusts the device when the OTP is the one sent for it. */
    static JsonObject activateDevice(Call c) {
        Store.User u = c.store.user(c.param("uid"));
        if (u == null) return Call.fail("Invalid user");
        String did = c.param("did") == null ? "" : c.param("did");
        if (!c.store.checkOtp(deviceKey(u, did), c.param("otp"))) return Call.fail("Invalid OTP");
        c.store.trustDevice(u, did);
        return Call.ok("Device activated successfully. Please login");
    }

    /** GET getOTP/&lt;mno&gt;/&lt;nonce&gt;: sends a password-reset OTP to that number; the reply has UID. */
    static JsonObject getOtp(Call c) {
        c.names("mno");
        Store.User u = c.store.userByMobile(c.param("mno"));
        if (u == null) return Call.fail("Mobile number is not registered");
        c.store.sendOtp(u.mobile, resetKey(u), "password reset");
        // Login_Main passes UID on to EnterOtpActivity as "userId", the uid of setPassword.
        JsonObject r = Call.ok("OTP sent to your registered mobile number");
        r.addProperty("UID", u.uid);
        return r;
    }

    /**
     * {uid, pwd, otp}: uid is EnterOtpActivity's "userId" extra (getOTP's UID as Login_Main passes
     * it); the mobile number is accepted as well.
     */
    static JsonObject setPassword(Call c) {
        String uid = c.param("uid");
        Store.User u = c.store.user(uid);
        if (u == null) u = c.store.userByMobile(uid);
        if (u == null) return Call.fail("Invalid user");
        String pwd = c.param("pwd");
        if (pwd == null || pwd.isEmpty()) return Call.fail("Please enter a new password");
        if (!c.store.checkOtp(resetKey(u), c.param("otp"))) return Call.fail("Invalid OTP");
        synchronized (c.store) {
            u.password = pwd;
        }
        return Call.ok("Password changed successfully. Please login");
    }
}
