// Stand-in for the ksoap2 library (org.ksoap2): the HTTP call got a non-2xx status.
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {

    public HttpResponseException(String message) {
        super(message);
    }
}
