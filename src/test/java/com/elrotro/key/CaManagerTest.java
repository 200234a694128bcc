/*
 * Drives CaManager against the SOAP endpoint of the in-test CA server. Each result is checked by
 * parsing the returned Base64 certificate and asking the server whether it issued that serial
 * number. The first test covers the argument combinations that give different result maps; the
 * second covers refusals, where the map answer and the thrown exception part ways.
 */
package com.elrotro.key;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.Base64;

import cn.esa.topesa.Certificate;

import com.elrotro.key.bean.UserInfo;
import com.elrotro.key.utils.CaManager;
import com.elrotro.key.utils.CertUtils;
import com.elrotro.key.view.Config;

import java.util.Map;

import org.junit.Test;
import org.ksoap2.transport.HttpResponseException;
import org.robolectric.RuntimeEnvironment;

public class CaManagerTest extends AppTestBase {
    private final Context ctx = RuntimeEnvironment.getApplication();

    // enrollCert's two shapes (the AA one with DS 1 and 2) and pickupCert against the CA's SOAP service
    @Test
    public void enrollAndPickup() throws Exception {
        CaManager m = new CaManager(server.soapUrl(), "", ctx);
        // The fifth argument "1" gives the map carrying "ds" and an "error" key that must be
        // present yet null on success. pickupCert with the same challenge must then return the
        // identical Base64 certificate.
        Map<String, String> rsa = m.enrollCert(csr(), new UserInfo(), "", "c1", "1", 1);
        assertEquals("1", rsa.get("ds"));
        assertTrue(rsa.containsKey("error") && rsa.get("error") == null);
        assertIssued(rsa.get("certSignBuf"));
        assertEquals(rsa.get("certSignBuf"), m.pickupCert("c1", Config.CERT_PIN));
        Map<String, String> sm2 = m.enrollCert(csr(), new UserInfo(), "passCodeMode", "c2", "0", 2);
        assertEquals("2", sm2.get("ds"));
        assertEquals("c2", sm2.get("certReqChallenge"));
        assertIssued(sm2.get("certSignBuf"));
        assertIssued(sm2.get("certSignBufKmc"));
        // With "2" the map has neither "ds" nor "error", so the check below holds only for this
        // plain shape.
        Map<String, String> plain = m.enrollCert(csr(), new UserInfo(), "", "c3", "2", 1);
        assertFalse(plain.containsKey("ds") || plain.containsKey("error"));
        assertIssued(plain.get("certSignBuf"));
        assertEquals(plain.get("certSignBuf"), m.pickupCert("c3", Config.CERT_PIN));
    }

    // Rule: a refused call gives only the "error" entry on the AA shape; the other shape and pickupCert throw
    @Test
    public void refusedCalls() throws Exception {
        CaManager m = new CaManager(server.soapUrl(), "", ctx);
        Map<String, String> r = m.enrollCert("bm90IGEgY3Ny", new UserInfo(), "", "c1", "1", 1);
        assertEquals(1, r.size());
        assertNotNull(r.get("error"));
        assertThrows(HttpResponseException.class, () -> m.enrollCert("bm90IGEgY3Ny", new UserInfo(), "", "c2", "2", 1));
        assertThrows(HttpResponseException.class, () -> m.pickupCert("c1", Config.CERT_PIN));
    }

    private String csr() {
        return CertUtils.getCSRString(ctx, "张三", Config.CERT_PIN);
    }

    private void assertIssued(String certB64) {
        // Flag 0 is Base64.DEFAULT.
        assertTrue(server.isIssued(new Certificate(Base64.decode(certB64, 0)).serialNumber()));
    }
}
