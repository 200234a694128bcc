/*
 * Checks the certificate password dialog that opens when a certificate is chosen to sign a login
 * request, along with the error counter CertUtils keeps per serial. Setup installs one certificate
 * and registers login ticket t1 with nonce n1 on the stub server. It then starts the signing
 * screen with a JSON request naming that ticket and nonce, so a correct password ends with the
 * server recording the signature. Each pick() replaces the pwd field, so enter() and part() act on
 * the most recently opened dialog.
 */
package com.elrotro.key;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrotro.key.activity.SelectCertToSignActivity;
import com.elrotro.key.utils.CertUtils;
import com.elrotro.key.utils.PWDUtils;
import com.elrotro.key.utils.SelectedCertHolder;
import com.elrotro.key.view.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CertPasswordTest extends AppTestBase {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private String sn;
    private SelectCertToSignActivity a;
    private Dialog pwd;

    // an installed certificate with password 123456, offered for a login code
    @Before
    public void start() throws Exception {
        byte[] csr = Base64.decode(CertUtils.getCSRString(ctx, "张三", Config.CERT_PIN), 0);
        CertUtils.insertCert(ctx, Base64.encodeToString(server.issueCert(csr), Base64.NO_WRAP));
        sn = CertUtils.getLastCert(ctx).serialNumber();
        PWDUtils.savePWD(ctx, sn, "123456");
        // The ticket and nonce are the ones named by qrTicketUuid and loginNonce in the extra
        // below.
        server.addLoginTicket("t1", "n1");
        Intent i = new Intent(ctx, SelectCertToSignActivity.class).putExtra("result",
                "{\"actionName\":\"login\",\"appName\":\"OA\",\"appId\":\"oa\",\"qrTicketUuid\":\"t1\",\"loginNonce\":\"n1\"}");
        a = Robolectric.buildActivity(SelectCertToSignActivity.class, i).setup().get();
    }

    @After
    public void clearHolder() {
        SelectedCertHolder.setCert(null);
    }

    // picks the certificate and confirms: the password dialog opens
    private void pick() {
        ((LinearLayout) a.findViewById(R.id.ll_cert)).getChildAt(0).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        pwd = ShadowDialog.getLatestDialog();
    }

    // the dialog's title, hint, entry and button
    private View part(int i) {
        // Walks from the content view to its first child, then to child i; index 1 is the hint
        // line that enter() reads.
        return ((ViewGroup) ((ViewGroup) pwd.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
    }

    // types a password and confirms; answers the hint, or null once the dialog has closed
    private String enter(String text) {
        enterPassword(pwd, text);
        return pwd.isShowing() ? ((TextView) part(1)).getText().toString() : null;
    }

    // a wrong password counts down, the right one passes (the login is signed) and resets the count
    @Test
    public void checksPassword() throws Exception {
        pick();
        // Five tries in all: one failure leaves 5 - 1 = 4 and stores a count of 1.
        assertEquals("密码错误！剩余4次", enter("111111"));
        assertEquals(1, CertUtils.getCertPWDErrorCount(ctx, sn));
        assertNull(enter("123456"));
        assertTrue(ShadowToast.showedToast("密码验证成功"));
        assertEquals(0, CertUtils.getCertPWDErrorCount(ctx, sn));
        // The signed login reaches the server asynchronously, so the test polls until the server
        // maps ticket t1 to this serial, ignoring letter case.
        waitUntil(() -> sn.equalsIgnoreCase(server.verified().get("t1")));
    }

    // Rule: failures count across openings; the fifth locks the certificate, which leaves the normal list
    @Test
    public void fifthFailureLocks() {
        pick();
        enter("111111");
        enter("222222");
        // Dismissing keeps the count at 2, which the reopened dialog's hint shows as 5 - 2 = 3
        // remaining.
        pwd.dismiss();
        pick();
        assertEquals("请输入证书密码！剩余3次", ((TextView) part(1)).getText().toString());
        enter("333333");
        // 333333 leaves 2 and 444444 leaves 1; 555555 is then the fifth failure, which closes the
        // dialog and locks the certificate.
        assertEquals("密码错误！剩余1次", enter("444444"));
        assertNull(enter("555555"));
        assertEquals("密码错误次数过多,该证书已锁定", ShadowToast.getTextOfLatestToast());
        assertTrue(CertUtils.checkCertIsLock(ctx, sn));
        assertTrue(CertUtils.getAllNormalCertList(ctx).isEmpty());
        // No login was signed along the way.
        assertTrue(server.verified().isEmpty());
        ((LinearLayout) a.findViewById(R.id.ll_cert)).getChildAt(0).performClick();
        assertEquals("该证书已经被锁定，请先证书解锁", ShadowToast.getTextOfLatestToast());
    }
}
