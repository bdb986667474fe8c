/*
 * Wraps one ListResponse that Gson reads from the top-level "DS" key.
 */
package adhoc.app.totalrecharge.api;

import com.google.gson.annotations.SerializedName;

public class DataResponse {
    @SerializedName("DS")
    ListResponse data;

    public ListResponse getData() {
        return data;
    }
}
