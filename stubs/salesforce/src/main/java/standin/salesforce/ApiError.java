// Stands in for Salesforce's error answers: a status and the [{"errorCode","message","fields"}] body.
package standin.salesforce;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApiError extends RuntimeException {
    final int status;
    final String code;
    final JSONArray fields = new JSONArray();

    ApiError(int status, String code, String message, String... fields) {
        super(message);
        this.status = status;
        this.code = code;
        for (String field : fields) {
            this.fields.put(field);
        }
    }

    JSONArray body() {
        return new JSONArray().put(new JSONObject().put("errorCode", code).put("message", getMessage()).put("fields", fields));
    }
}
