// Stand-in for the ksoap2 library (org.ksoap2): writes a SOAP 1.1 request from bodyOut and reads the
// reply's first body element into a SoapObject (child element name -> text), using the JDK's DOM.
package org.ksoap2.serialization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** Kept as given; requests are always written in UTF-8. */
    public String encodingStyle;
    public Object bodyOut;
    private Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        // only SoapEnvelope.VER11 is supported
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public Object getResponse() {
        return bodyIn;
    }

    /** The request document for bodyOut. */
    public byte[] write() throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element env = doc.createElementNS(ENV, "soap:Envelope");
            Element body = doc.createElementNS(ENV, "soap:Body");
            SoapObject so = (SoapObject) bodyOut;
            Element op = doc.createElementNS(so.namespace, "n0:" + so.name);
            doc.appendChild(env).appendChild(body).appendChild(op);
            for (PropertyInfo pi : so.properties) {
                Element e = doc.createElement(pi.getName());
                Object v = pi.getValue();
                // a bean such as UserInfo has no properties, so it goes out as an empty element
                if (v instanceof CharSequence || v instanceof Number || v instanceof Boolean) {
                    e.setTextContent(v.toString());
                }
                op.appendChild(e);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Reads a reply: the first element in the Body becomes the response. */
    public void read(InputStream in) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            doc = f.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new IOException(e);
        }
        Node body = doc.getElementsByTagNameNS(ENV, "Body").item(0);
        Element op = body == null ? null : element(body.getFirstChild());
        if (op == null) {
            throw new IOException("no SOAP body");
        }
        SoapObject so = new SoapObject(op.getNamespaceURI(), op.getLocalName());
        for (Element e = element(op.getFirstChild()); e != null; e = element(e.getNextSibling())) {
            so.addProperty(e.getLocalName(), e.getTextContent());
        }
        bodyIn = so;
    }

    /** n or the first element after it. */
    private static Element element(Node n) {
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }
}
