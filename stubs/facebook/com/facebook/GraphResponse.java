// Stand-in for GraphResponse (com.facebook), the Facebook SDK's answer to a GraphRequest: the JSON object of a
// successful (2xx) answer, or null with an error, and the request for the answer's "paging.next" page.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphResponse {

    public enum PagingDirection {
        NEXT
    }

    private final GraphRequest request;
    private final int responseCode;
    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(GraphRequest request, int responseCode, String body, String error) {
        JSONObject json = null;
        if (error == null && responseCode >= 200 && responseCode < 300) {
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                error = "Bad JSON: " + e.getMessage();
            }
        } else if (error == null) {
            error = "HTTP " + responseCode + ": " + body;
        }
        this.request = request;
        this.responseCode = responseCode;
        this.jsonObject = json;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    /** The request for the next page, or null when the answer has no "paging.next" link. */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        // The direction is not read: only "paging.next" is followed here, unlike the SDK, which
        // also pages back with PREVIOUS.
        if (jsonObject == null) {
            return null;
        }
        JSONObject paging = jsonObject.optJSONObject("paging");
        String link = paging == null ? "" : paging.optString("next", "");
        if (link.length() == 0) {
            return null;
        }
        return new GraphRequest(request.getAccessToken(), link);
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + responseCode + ", graphObject: " + jsonObject + ", error: " + error
                + "}";
    }
}
