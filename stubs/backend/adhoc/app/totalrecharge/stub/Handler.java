/*
 * Stand-in for one api of the company's backend: what the server does for one api name.
 */
package adhoc.app.totalrecharge.stub;

import com.google.gson.JsonObject;

/**
 * Serves one api name. The reply goes back as JSON with HTTP 200. Throwing an
 * IllegalArgumentException replies {"res":false,"msg":<its message>}; any other exception replies
 * {"res":false,"msg":"Server error"}.
 */
@FunctionalInterface
public interface Handler {
    JsonObject handle(Call call) throws Exception;
}
