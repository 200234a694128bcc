// Stand-in for the CA vendor SDK's certificate class (cn.esa.topesa.Certificate): an X.509 certificate
// read from its DER encoding with BouncyCastle.
package cn.esa.topesa;

import org.bouncycastle.cert.X509CertificateHolder;

import java.io.IOException;
import java.util.Date;

public class Certificate {
    private final X509CertificateHolder holder;

    public Certificate(byte[] encoded) {
        try {
            holder = new X509CertificateHolder(encoded);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // 序列号, upper-case hex
    public String serialNumber() {
        return holder.getSerialNumber().toString(16).toUpperCase();
    }

    // e.g. "CN=张三"
    public String subject() {
        return holder.getSubject().toString();
    }

    public Date notBefore() {
        return holder.getNotBefore();
    }

    public Date notAfter() {
        return holder.getNotAfter();
    }
}
