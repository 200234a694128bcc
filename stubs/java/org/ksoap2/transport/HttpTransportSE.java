// Stand-in for the ksoap2 library (org.ksoap2): posts a SOAP 1.1 envelope over HttpURLConnection.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /** Sends envelope.bodyOut and sets the reply as the envelope's response. */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        byte[] request = envelope.write();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            conn.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request);
            }
            int code = conn.getResponseCode();
            // Any 2xx status passes here, and the exception keeps only a message. ksoap2's
            // HttpTransportSE accepts just 200 and 202, and its HttpResponseException also carries
            // the status code.
            if (code / 100 != 2) {
                throw new HttpResponseException("HTTP request failed, HTTP status: " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                envelope.read(in);
            }
        } finally {
            conn.disconnect();
        }
    }
}
