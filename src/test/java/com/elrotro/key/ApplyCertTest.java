/*
 * Drives the personal-certificate flow end to end under Robolectric, against the test CA server.
 * The selection screen asks for a password twice and starts the download screen, and that screen's
 * result is fed back to it. The tests cover a fresh application, renewal of an expired
 * certificate, the refused branches, reopening the password step after a failed face check, and a
 * failed request that cancels the download screen. Password entry and the main-looper waits come
 * from the base class.
 */
package com.elrotro.key;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.authreal.api.AuthBuilder;
import com.elrotro.key.activity.DownloadCertDialogActivity;
import com.elrotro.key.activity.SelectCertTypeActivity;
import com.elrotro.key.bean.UserBean;
import com.elrotro.key.utils.CertUtils;
import com.elrotro.key.utils.PWDUtils;
import com.elrotro.key.utils.SelectedCertHolder;
import com.elrotro.key.utils.UserUtils;
import com.elrotro.key.view.Config;
import com.kingggg.utils.TimeUtil;

import cn.esa.topesa.Certificate;

import java.time.Instant;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ApplyCertTest extends AppTestBase {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test, so each test starts with an empty user; within one
     * test, tapPerson overwrites it.
     */
    private final UserBean user = new UserBean();
    private SelectCertTypeActivity a;

    /**
     * SelectedCertHolder is static, so a certificate set in one test would otherwise carry into
     * the next.
     */
    @After
    public void clearHolder() {
        SelectedCertHolder.setCert(null);
    }

    // the real-named user opens the screen and taps the personal certificate
    private void tapPerson(String certSn, String expiry) {
        // Saving a certification time marks real-name certification as fresh, so the tap goes
        // straight to the certificate checks. focusReopensPersonalPasswordStep saves none and so
        // reaches the face check.
        user.setName("张三");
        user.setIdCard("11010519491231002X");
        user.setPhone("13800138000");
        user.setEmail("zs@ca.cn");
        // The certificate flag follows the serial: an empty serial means no personal certificate.
        user.setPersonCertExist(!certSn.isEmpty());
        user.setPersonalCertSN(certSn);
        user.setPersonalCertExpireTime(expiry);
        UserUtils.saveUserBean(ctx, user);
        Config.saveCertificationTime(ctx);
        // setup() takes the activity through create, start and resume before the tap handler is
        // called directly.
        a = Robolectric.buildActivity(SelectCertTypeActivity.class).setup().get();
        a.onPersonCertEvent(null);
        idle();
    }

    private static void confirm() {
        // Presses the positive button of the newest AlertDialog, such as the renewal confirmation,
        // then runs the posted work.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    // runs the download screen the selection screen started, then hands its result back
    private IntentForResult download() throws Exception {
        // Takes the intent the selection screen started for a result and builds the download
        // screen from it.
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        DownloadCertDialogActivity d = Robolectric.buildActivity(DownloadCertDialogActivity.class, r.intent).setup().get();
        // Each round advances the clock by one second so delayed posts fire, until the download
        // screen finishes or waitUntil times out.
        waitUntil(() -> {
            idleFor(1000);
            return d.isFinishing();
        });
        // Feeds the download screen's result code back to the selection screen with no data
        // intent.
        shadowOf(a).receiveResult(r.intent, shadowOf(d).getResultCode(), null);
        idle();
        return r;
    }

    // password set twice (a mismatch starts over), genCertByStaff's certificate installed
    // with PIN and type, recorded in the user, the download reported
    @Test
    public void appliesForPersonalCert() throws Exception {
        // With no personal certificate, the tap opens the password step at once.
        tapPerson("", "");
        enterPassword("123456");
        // A second entry that differs from the first shows the mismatch toast and restarts the
        // password step.
        enterPassword("654321");
        assertTrue(ShadowToast.showedToast("两次密码不一致"));
        enterPassword("123456");
        // One entry after the restart is only the first of two, so nothing is started yet.
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
        enterPassword("123456");
        assertEquals(Config.IS_PERSON, download().intent.getStringExtra("CERT_TYPE"));
        Certificate cert = CertUtils.getLastCert(ctx);
        String sn = cert.serialNumber();
        UserBean u = UserUtils.getUserBean(ctx);
        assertTrue(u.isPersonCertExist());
        assertEquals(sn, u.getPersonalCertSN());
        // The stored expiry uses the same pattern that CertUtils.checkPersonIsExpire parses.
        assertEquals(TimeUtil.formatToStr(cert.notAfter(), "yyyy-MM-dd HH:mm:ss"), u.getPersonalCertExpireTime());
        assertEquals("CN=张三", cert.subject());
        // The password is saved as a digest under the new serial, so checkPWD with the entered
        // value succeeds.
        assertTrue(server.isIssued(sn) && PWDUtils.checkPWD(ctx, sn, "123456"));
        assertEquals(Config.IS_PERSON, CertUtils.getCertType(ctx, sn));
        assertTrue(a.isFinishing());
        // The operation record reaches the server asynchronously, so the test waits for it.
        waitUntil(() -> !server.operations().isEmpty());
        Map<String, Object> op = server.operations().get(0);
        assertEquals("下载|下载个人证书：成功|" + sn, op.get("action") + "|" + op.get("actionContent") + "|" + op.get("certSn"));
    }

    // an expired personal certificate is renewed through updateCert; the old one is removed
    @Test
    public void renewsExpiredCert() throws Exception {
        // Issues a certificate valid from 2020-01-01 to 2021-01-01, already past, through the same
        // CSR and insert path the app uses.
        byte[] csr = Base64.decode(CertUtils.getCSRString(ctx, "张三", Config.CERT_PIN), 0);
        CertUtils.insertCert(ctx, Base64.encodeToString(server.issueCert(csr,
                Instant.parse("2020-01-01T00:00:00Z"), Instant.parse("2021-01-01T00:00:00Z")), Base64.NO_WRAP));
        String old = CertUtils.getLastCert(ctx).serialNumber();
        CertUtils.setCertType(ctx, old, Config.IS_PERSON);
        // The user's expiry is in the past, so the tap asks to confirm a renewal instead of
        // refusing.
        tapPerson(old, "2021-01-01 08:00:00");
        confirm();
        enterPassword("112233");
        enterPassword("112233");
        // The download screen gets the old serial as UPDATE_CERT_SN, which selects the renewal
        // request.
        assertEquals(old, download().intent.getStringExtra("UPDATE_CERT_SN"));
        assertTrue(ShadowToast.showedToast("证书更新成功"));
        String sn = UserUtils.getUserBean(ctx).getPersonalCertSN();
        assertTrue(!sn.equals(old) && server.isIssued(sn) && PWDUtils.checkPWD(ctx, sn, "112233"));
        // Only the new certificate remains installed, so the old one was deleted.
        assertEquals(1, CertUtils.getNoDeleteCertList(ctx).size());
        assertEquals(sn, CertUtils.getLastCert(ctx).serialNumber());
    }

    // the company placeholder; a valid personal certificate blocks another; a refused
    // renewal closes the download screen with the server's message
    @Test
    public void refusedBranches() throws Exception {
        // An expiry in 2099 makes the personal certificate valid, so the tap only shows a toast
        // and opens no dialog.
        tapPerson("ABCDEF", "2099-01-01 00:00:00");
        assertEquals("个人证书只能申请一张", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        a.onUnitCertEvent(null);
        assertEquals("暂未开发", ShadowToast.getTextOfLatestToast());
        // The same serial with a past expiry goes to renewal, but the server has never issued it.
        tapPerson("ABCDEF", "2020-01-01 00:00:00");
        confirm();
        enterPassword("123456");
        enterPassword("123456");
        download();
        assertEquals("证书不存在，无法更新", ShadowToast.getTextOfLatestToast());
        // A refused renewal leaves the selection screen open, installs nothing and keeps the
        // user's old serial.
        assertFalse(a.isFinishing());
        assertNull(CertUtils.getLastCert(ctx));
        assertEquals("ABCDEF", UserUtils.getUserBean(ctx).getPersonalCertSN());
    }

    // with the check pending (the face check failed) and a certificate held, regaining
    // focus reopens the password step for a personal certificate
    @Test
    public void focusReopensPersonalPasswordStep() throws Exception {
        // A certificate is placed in the holder before the screen opens.
        SelectedCertHolder.setCert(CertListTest.install(server, "李四"));
        user.setName("张三");
        user.setIdCard("11010519491231002X");
        UserUtils.saveUserBean(ctx, user);
        // No certification time is saved, so the tap starts the face check, and this result makes
        // it fail.
        AuthBuilder.setNextResult("{\"result_status\":\"02\"}");
        a = Robolectric.buildActivity(SelectCertTypeActivity.class).setup().get();
        a.onPersonCertEvent(null);
        idle();
        assertEquals("实名认证失败！错误原因:系统判断不是本人", ShadowToast.getTextOfLatestToast());
        // Regaining focus with a certificate held reopens the password step even after the
        // failure.
        a.onWindowFocusChanged(true);
        idle();
        enterPassword("123456");
        enterPassword("123456");
        assertEquals(Config.IS_PERSON, shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("CERT_TYPE"));
    }

    // a failed request closes the download screen without a certificate, whether applying,
    // by service id or renewing
    @Test
    public void failedRequestClosesDownload() throws Exception {
        user.setName("张三");
        UserUtils.saveUserBean(ctx, user);
        // With the server stopped, every request fails and takes the Volley error path.
        server.stop();
        // Three starts: a meaningless extra for a plain application, a service id, and a renewal
        // serial; each must end cancelled.
        String[][] extras = {{"-", ""}, {DownloadCertDialogActivity.SERVICES_ID, "svc"}, {DownloadCertDialogActivity.UPDATE_CERT_SN, "ABCDEF"}};
        for (String[] e : extras) {
            Intent i = new Intent(ctx, DownloadCertDialogActivity.class).putExtra(e[0], e[1]);
            DownloadCertDialogActivity d = Robolectric.buildActivity(DownloadCertDialogActivity.class, i).setup().get();
            waitUntil(() -> {
                idleFor(1000);
                return d.isFinishing();
            });
            assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
        }
        // After all three failures nothing is installed.
        assertNull(CertUtils.getLastCert(ctx));
    }
}
