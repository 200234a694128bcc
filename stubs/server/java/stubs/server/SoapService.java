// Stand-in for the CA's SOAP certificate service (what CaManager calls): enrollCertAA, enrollCert and
// pickupCert over SOAP 1.1. A refused call answers HTTP 500 with a SOAP Fault.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapService implements HttpHandler {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final CaServer ca;
    /** challenge -> enrolled certificate (Base64 DER), for pickupCert */
    private final Map<String, String> certs = new ConcurrentHashMap<>();

    public SoapService(CaServer ca) {
        this.ca = ca;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Node soapBody = f.newDocumentBuilder().parse(ex.getRequestBody())
                    .getElementsByTagNameNS(ENV, "Body").item(0);
            Element op = element(soapBody.getFirstChild());
            Map<String, String> in = new LinkedHashMap<>();
            for (Element e = element(op.getFirstChild()); e != null; e = element(e.getNextSibling())) {
                in.put(e.getLocalName(), e.getTextContent());
            }
            String name = op.getLocalName();
            Map<String, String> out = new LinkedHashMap<>();
            if (name.equals("enrollCertAA")) {
                enroll(in.get("aaCheckPoint"), in, out);
            } else if (name.equals("enrollCert")) {
                enroll(in.get("certReqChallenge"), in, out);
            } else if (name.equals("pickupCert")) {
                String cert = certs.get(in.get("certReqChallenge"));
                if (cert == null) {
                    throw new IllegalArgumentException("unknown certReqChallenge");
                }
                out.put("certSignBuf", cert);
            } else {
                throw new IllegalArgumentException("unknown operation " + name);
            }
            StringBuilder sb = new StringBuilder("<ns:" + name + "Response xmlns:ns=\""
                    + esc(op.getNamespaceURI()) + "\">");
            for (Map.Entry<String, String> e : out.entrySet()) {
                sb.append('<').append(e.getKey()).append('>').append(esc(e.getValue()))
                        .append("</").append(e.getKey()).append('>');
            }
            body = sb.append("</ns:").append(name).append("Response>").toString();
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(String.valueOf(e))
                    + "</faultstring></soap:Fault>";
        }
        byte[] data = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + ENV
                + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    /** Issues certSignBuf from certReqBuf; an SM2 request (kmcClientVersion in json) also gets the KMC part. */
    private void enroll(String challenge, Map<String, String> in, Map<String, String> out) throws Exception {
        Base64.Encoder b64 = Base64.getEncoder();
        byte[] csr = Base64.getMimeDecoder().decode(in.get("certReqBuf"));
        String cert = b64.encodeToString(ca.issueCert(csr));
        out.put("certSignBuf", cert);
        String json = in.get("json");
        JsonObject opts = json == null || json.isEmpty() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
        if (opts.has("kmcClientVersion")) {
            // the key-management reply: a generated encryption key pair's public key and the challenge
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(256);
            JsonObject kmc = new JsonObject();
            kmc.addProperty("encPublicKey", b64.encodeToString(kpg.generateKeyPair().getPublic().getEncoded()));
            kmc.addProperty("certReqChallenge", challenge);
            kmc.addProperty("kmcClientVersion", opts.get("kmcClientVersion").getAsString());
            out.put("certKmcRep1", kmc.toString());
            out.put("certSignBufKmc", b64.encodeToString(ca.issueCert(csr)));
        }
        certs.put(challenge, cert);
    }

    private static Element element(Node n) {
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
