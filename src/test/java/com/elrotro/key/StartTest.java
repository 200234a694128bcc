/*
 * Tests the splash screen's certificate renewal against the test CA server. install builds a
 * certificate the way the app does, with the CSR from CertUtils, the server's DER stored as
 * Base64, and the password and type saved by serial. The splash renews the certificate that
 * expires in 30 days and keeps the one valid for 365, moving its password and type to the new
 * serial before opening Home. A refused renewal or a failed request closes the splash without
 * Home; an accepted one without a certificate keeps the old one.
 */
package com.elrotro.key;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Base64;

import com.elrotro.key.activity.HomeActivity;
import com.elrotro.key.activity.WelcomeActivity;
import com.elrotro.key.bean.UserBean;
import com.elrotro.key.utils.CertUtils;
import com.elrotro.key.utils.PWDUtils;
import com.elrotro.key.utils.SelectedCertHolder;
import com.elrotro.key.utils.UserUtils;
import com.elrotro.key.view.Config;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.CaServer;

public class StartTest extends AppTestBase {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void resetHolder() {
        // The holder is static and would otherwise carry the selected certificate into the next
        // test.
        SelectedCertHolder.setCert(null);
    }

    // installs a certificate valid for the given days, with password and type, as the app does
    private String install(CaServer ca, int days, String type) throws Exception {
        UserBean user = new UserBean();
        user.setName("张三");
        UserUtils.saveUserBean(ctx, user);
        String csr = CertUtils.getCSRString(ctx, "张三", Config.CERT_PIN);
        Instant now = Instant.now();
        // Validity runs from now to now plus days, so 30 makes a certificate close to expiry and
        // 365 one that is kept.
        byte[] der = ca.issueCert(Base64.decode(csr, Base64.DEFAULT), now, now.plus(days, ChronoUnit.DAYS));
        CertUtils.insertCert(ctx, Base64.encodeToString(der, Base64.NO_WRAP));
        String sn = CertUtils.getLastCert(ctx).serialNumber();
        PWDUtils.savePWD(ctx, sn, "123456");
        // Type and password are stored by serial, so the renewal has to move both to the new one.
        CertUtils.setCertType(ctx, sn, type);
        return sn;
    }

    // the splash renews the flagged certificate (password and type moved), keeps the other, then opens Home
    @Test
    public void splashRenewsFlaggedCertsThenOpensHome() throws Exception {
        String kept = install(server, 365, Config.IS_COMPANY);
        String old = install(server, 30, Config.IS_PERSON);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Renewal is done once the newest certificate is no longer the old serial.
        waitUntil(() -> !CertUtils.getLastCert(ctx).serialNumber().equals(old));
        // Home is not yet started right after the renewal; it follows once the clock advances
        // below.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        String sn = CertUtils.getLastCert(ctx).serialNumber();
        // Still two certificates: the renewed one took the old one's place instead of being added.
        assertEquals(2, CertUtils.getAllNormalCertList(ctx).size());
        assertEquals(kept, CertUtils.getAllNormalCertList(ctx).get(0).serialNumber());
        assertTrue(server.isIssued(sn));
        assertTrue(PWDUtils.checkPWD(ctx, sn, "123456"));
        assertEquals(Config.IS_PERSON, CertUtils.getCertType(ctx, sn));
        idleFor(2000);
        assertEquals(HomeActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    // rule: a refused renewal closes the splash without Home and keeps the certificate
    @Test
    public void refusedRenewalClosesSplash() throws Exception {
        // A separate server issues this certificate and is stopped, so the main server has no
        // record of it and refuses the renewal.
        CaServer other = new CaServer();
        other.start();
        String sn = install(other, 30, Config.IS_PERSON);
        other.stop();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitUntil(welcome::isFinishing);
        assertEquals("证书不存在，无法更新", ShadowToast.getTextOfLatestToast());
        idleFor(3000);
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertEquals(sn, CertUtils.getLastCert(ctx).serialNumber());
    }

    // rule: a renewal accepted without a certificate keeps the old one and still opens Home; a failed
    // request closes the splash without Home
    @Test
    public void renewalWithoutCertOrNetwork() throws Exception {
        String sn = install(server, 30, Config.IS_PERSON);
        // Overrides the renewal reply with success but no certificate data.
        server.setReply("/apk/cert/updateCert", Map.of("isOk", true, "message", "证书更新成功"));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitUntil(() -> {
            // The clock is advanced inside each check, since the splash only finishes after its
            // delay runs.
            idleFor(1000);
            return welcome.isFinishing();
        });
        assertEquals(HomeActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertEquals(sn, CertUtils.getLastCert(ctx).serialNumber());
        // With the server stopped the request fails, giving the network error toast instead of a
        // server message.
        server.stop();
        WelcomeActivity offline = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitUntil(offline::isFinishing);
        assertEquals("网络请求失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        idleFor(3000);
        assertNull(shadowOf(offline).getNextStartedActivity());
    }
}
