// Stands in for one HTTP answer of Salesforce: status, content type, body and extra headers.
package standin.salesforce;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Answer {
    static final String JSON = "application/json;charset=UTF-8";

    final int status;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    Answer(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** A JSON answer; a null body gives an empty one, as Salesforce sends for void Apex methods. */
    static Answer json(int status, Object body) {
        return new Answer(status, body == null ? null : JSON, body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Answer error(ApiError e) {
        return json(e.status, e.body());
    }

    static Answer redirect(String location) {
        Answer answer = new Answer(302, null, new byte[0]);
        answer.headers.put("Location", location);
        return answer;
    }
}
