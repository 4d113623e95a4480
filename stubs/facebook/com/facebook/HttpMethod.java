// Stand-in for HttpMethod (com.facebook), the Facebook SDK's HTTP method of a GraphRequest.
package com.facebook;

public enum HttpMethod {
    /**
     * Only GET here; the SDK also has POST and DELETE.
     */
    GET
}
