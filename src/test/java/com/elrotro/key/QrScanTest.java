/*
 * Drives the QR scan, certificate picking and signing screens end to end against the test CA
 * server held by the base class. Each test prepares server records (enrolment infos, service ids,
 * signature requests, login tickets) and locally installed certificates, then feeds a decoded code
 * to the scan screen or a JSON payload to the signing screen. The helpers install certificates,
 * save a user, pick the first listed certificate and read back the server's recorded operations.
 * The static selected-certificate holder is shared across screens, so it is cleared after every
 * test.
 */
package com.elrotro.key;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.esa.topesa.Certificate;

import com.elrotro.key.activity.*;
import com.elrotro.key.bean.UserBean;
import com.elrotro.key.utils.*;
import com.elrotro.key.view.Config;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.kingggg.utils.SharedPreferenceUtils;
import com.zbar.lib.camera.CameraManager;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

public class QrScanTest extends AppTestBase {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The signatureUuid "s1" matches the ids later registered with addSignatureRequest, and
     * LOGIN's qrTicketUuid "t1" and loginNonce "n1" match addLoginTicket("t1", "n1").
     */
    private static final String SIGN = "{\"actionName\":\"sign\",\"appId\":\"app\",\"appName\":\"OA\",\"signatureUuid\":\"s1\"}";
    private static final String LOGIN = "{\"actionName\":\"login\",\"appId\":\"app\",\"appName\":\"OA\",\"loginNonce\":\"n1\",\"qrTicketUuid\":\"t1\"}";

    @After
    public void clearHolder() {
        // SelectedCertHolder is set through a static call, so a certificate picked in one test
        // would otherwise still be selected in the next.
        SelectedCertHolder.setCert(null);
    }

    // a camera frame with an enrolment code -> user info -> password twice -> download -> personal certificate
    @Test
    public void scanEnrolmentFrame() throws Exception {
        // No personal certificate is recorded, so the enrolment code leads to applying for a new
        // one.
        user(null);
        // ownerType "1" with the same name and ID number as the saved user is what makes the
        // password screen receive Config.IS_PERSON below; downloadCodes uses "0" and gets
        // IS_COMPANY.
        server.addEnrollInfo("e1", info("1"));
        QrScanActivity a = scan();
        SurfaceView sv = a.findViewById(R.id.capture_preview);
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(sv).getFakeSurfaceHolder();
        // Firing surfaceCreated on every registered callback makes the scan screen open the camera
        // through CameraManager, which must happen before the camera field read next is set.
        for (SurfaceHolder.Callback cb : h.getCallbacks()) cb.surfaceCreated(h);
        Camera cam = ReflectionHelpers.getField(CameraManager.get(), "camera");
        // Delivers the generated NV21 bytes as one preview frame, so the decode runs on real
        // pixels rather than through handleDecode.
        shadowOf(cam).invokePreviewCallback(frame("{\"enrollInfoId\":\"e1\"}"));
        // peek leaves the intent queued, so the following get still returns it.
        waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent set = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Config.IS_PERSON, set.getStringExtra("CERT_TYPE"));
        SettingPasswordActivity s = Robolectric.buildActivity(SettingPasswordActivity.class, set).setup().get();
        // Entered twice: once to set the password and once to confirm it.
        enterPassword("123456");
        enterPassword("123456");
        Intent dl = shadowOf(s).getNextStartedActivity();
        assertEquals("e1", dl.getStringExtra("ENROLL_ID"));
        DownloadCertDialogActivity d = Robolectric.buildActivity(DownloadCertDialogActivity.class, dl).setup().get();
        // Bounded wait of at most 300 rounds, each advancing the looper clock by 200 ms and
        // sleeping 20 ms of real time so the background download can reply.
        for (int i = 0; i < 300 && !d.isFinishing(); i++) {
            idleFor(200);
            Thread.sleep(20);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        // Hands the OK result back to the scan screen as if the password screen returned, which is
        // what makes it finish.
        shadowOf(a).receiveResult(set, Activity.RESULT_OK, null);
        // The newest stored certificate is the downloaded one; the server must have issued it and
        // the user bean must now point at it.
        String sn = CertUtils.getLastCert(ctx).serialNumber();
        assertTrue(server.isIssued(sn));
        assertEquals(sn, UserUtils.getUserBean(ctx).getPersonalCertSN());
        assertTrue(UserUtils.getUserBean(ctx).isPersonCertExist() && a.isFinishing());
    }

    // Rule: QR dispatch: sign/login keys open the signing screen, a download marker wins, a wrong code asks again
    @Test
    public void dispatch() throws Exception {
        QrScanActivity a = scan();
        // A login payload goes straight to the signing screen with the whole JSON as the "result"
        // extra, and the scan screen closes.
        a.handleDecode(LOGIN);
        idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectCertToSignActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(LOGIN, i.getStringExtra("result"));
        assertTrue(a.isFinishing());
        QrScanActivity b = scan();
        // A sign action without signatureUuid is refused with a toast and starts nothing, so b
        // stays open and is reused below.
        b.handleDecode("{\"actionName\":\"sign\",\"appId\":\"app\"}");
        assertEquals("请扫描正确的二维码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(b).getNextStartedActivity());
        // qrCodeUuid -> the server's code data -> the held personal certificate opens the service
        String sn = install("张三", 0).serialNumber();
        // Recording a personal certificate on the user lets the qrCodeUuid path open the service
        // with it.
        user(sn);
        server.addServiceForApp("svc", info("1"));
        server.putQrCodeData("q1", "{\"ownerType\":1,\"serviceForAppId\":\"svc\"}");
        // The replace hits the only closing brace, giving
        // {...,"signatureUuid":"s1","qrCodeUuid":"q1"}; the qrCodeUuid wins over the sign action,
        // so no signing screen is started.
        b.handleDecode(SIGN.replace("}", ",\"qrCodeUuid\":\"q1\"}"));
        waitUntil(b::isFinishing);
        // serialNumber() yields upper-case hex, so both sides are lower-cased before comparing
        // with what the server stored.
        assertEquals(sn.toLowerCase(), server.openedServices().get("svc").toLowerCase());
        assertEquals("应用开通成功", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    // a service code goes to the password screen; another person's code and an unknown id are refused
    @Test
    public void downloadCodes() throws Exception {
        user(null);
        server.addServiceForApp("svc", info("0"));
        // A copy of the enrolment info with a different staff name, so the check against the saved
        // user fails.
        Map<String, String> other = info("1");
        other.put("staffName", "王五");
        server.addEnrollInfo("e2", other);
        QrScanActivity a = scan();
        a.handleDecode("{\"serviceForAppId\":\"svc\"}");
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingPasswordActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("svc", i.getStringExtra("SERVICES_ID"));
        assertEquals(Config.IS_COMPANY, i.getStringExtra("CERT_TYPE"));
        // The same scan screen is reused: after starting the password screen it is still able to
        // decode.
        a.handleDecode("{\"enrollInfoId\":\"e2\"}");
        waitUntil(() -> "证书信息和实名认证信息不一致，无法申请证书，请重新扫码".equals(ShadowToast.getTextOfLatestToast()));
        a.handleDecode("{\"enrollInfoId\":\"nope\"}");
        waitUntil(() -> "注册信息不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // the server's text and certificate filter, password, PKCS#7 signature verified, recorded
    @Test
    public void signByPassword() throws Exception {
        install("李四", 0);
        Certificate c = install("张三", 0);
        // The request names c's serial, so the screen lists only that certificate out of the two
        // installed.
        server.addSignatureRequest("s1", "合同原文", c.serialNumber());
        SelectCertToSignActivity a = sign(SIGN);
        LinearLayout list = a.findViewById(R.id.ll_cert);
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("张三", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        pick(a);
        enterPassword("123456");
        // Both conditions are needed: the screen finishes before or after the operation record
        // reaches the server.
        waitUntil(() -> a.isFinishing() && server.operations().size() == 1);
        // The server keys verified signatures by signatureUuid and stores the signer's serial in
        // lower case.
        assertEquals(c.serialNumber().toLowerCase(), server.verified().get("s1"));
        assertOp(0, "签名", "成功", c);
    }

    // a login by fingerprint is verified and recorded; back after picking records a cancel
    @Test
    public void loginByFingerprintAndCancel() throws Exception {
        Certificate c = install("张三", 0);
        server.addLoginTicket("t1", "n1");
        // Choosing fingerprint in the "config" preferences makes picking a certificate ask for a
        // fingerprint instead of a password.
        SharedPreferenceUtils.saveString(ctx, "config", "pwd_type", Config.IS_FINGERPRINT);
        ShadowFingerprintManager f = Shadow.extract(ctx.getSystemService(FingerprintManager.class));
        // The fingerprint path needs hardware reported present and at least one enrolled
        // fingerprint.
        f.setIsHardwareDetected(true);
        f.setDefaultFingerprints(1);
        SelectCertToSignActivity a = sign(LOGIN);
        assertEquals("即将登录到OA", ((TextView) a.findViewById(R.id.tv_hint)).getText().toString());
        pick(a);
        f.authenticationSucceeds();
        waitUntil(() -> a.isFinishing() && server.operations().size() == 1);
        assertEquals(c.serialNumber().toLowerCase(), server.verified().get("t1"));
        assertOp(0, "登录", "成功", c);
        // A null serial leaves the request unfiltered, so c is listed.
        server.addSignatureRequest("s1", "原文", null);
        SelectCertToSignActivity b = sign(SIGN);
        pick(b);
        // Back after a certificate is picked records the operation as cancelled rather than
        // leaving nothing.
        b.findViewById(R.id.iv_back).performClick();
        waitUntil(() -> b.isFinishing() && server.operations().size() == 2);
        assertOp(1, "签名", "取消", c);
    }

    // Rule: refused sign and login posts show the server's message and record a failure; without the
    // server's original text nothing is signed
    @Test
    public void refusedSignAndLogin() throws Exception {
        Certificate c = install("张三", 0);
        server.addSignatureRequest("s1", "原文", null);
        SelectCertToSignActivity a = sign(SIGN);
        // Waits for the loading dialog to close, meaning the original text has been fetched before
        // the server's copy is changed.
        waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // The server now holds different text, so the signature over the fetched text is refused
        // as a mismatch.
        server.addSignatureRequest("s1", "另一原文", null);
        pick(a);
        enterPassword("123456");
        waitUntil(() -> server.operations().size() == 1);
        assertEquals("签名原文不一致", ShadowToast.getTextOfLatestToast());
        assertOp(0, "签名", "失败", c);
        // No login ticket was registered, so the server refuses the login.
        SelectCertToSignActivity b = sign(LOGIN);
        pick(b);
        enterPassword("123456");
        waitUntil(() -> server.operations().size() == 2);
        assertEquals("登录请求不存在", ShadowToast.getTextOfLatestToast());
        assertOp(1, "登录", "失败", c);
        assertTrue(server.verified().isEmpty());
        assertFalse(a.isFinishing() || b.isFinishing());
        // An unknown signature id yields no original text; signing is then blocked locally and no
        // third operation is recorded.
        SelectCertToSignActivity z = sign(SIGN.replace("s1", "s9"));
        waitUntil(() -> ShadowToast.showedToast("签名请求不存在"));
        pick(z);
        enterPassword("123456");
        assertEquals("未获取到签名原文，无法签名", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.operations().size());
    }

    // an expired certificate offers renewal with a new password; a renewed one replaces it
    @Test
    public void expiredOffersRenewal() throws Exception {
        // Valid from 400 days ago to 35 days ago (-400 + 365), so the certificate is already
        // expired.
        String sn = install("张三", -400).serialNumber();
        server.addLoginTicket("t1", "n1");
        SelectCertToSignActivity a = sign(LOGIN);
        ((LinearLayout) a.findViewById(R.id.ll_cert)).getChildAt(0).performClick();
        idle();
        assertEquals("此证书已过期，是否更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        // The renewal asks for a new password twice, set and confirm.
        enterPassword("654321");
        enterPassword("654321");
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DownloadCertDialogActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(sn, r.intent.getStringExtra("UPDATE_CERT_SN"));
        assertEquals("654321", r.intent.getStringExtra("PIN"));
        // The download screen never runs here, so after the OK result the expired certificate is
        // gone from storage and the list and nothing replaces it.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertTrue(CertUtils.getNoDeleteCertList(ctx).isEmpty());
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.ll_cert)).getChildCount());
    }

    private QrScanActivity scan() {
        // The ringer is silenced before the screen is built; the looper is then idled so posted
        // start-up work runs.
        ctx.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        QrScanActivity a = Robolectric.buildActivity(QrScanActivity.class).setup().get();
        idle();
        return a;
    }

    private SelectCertToSignActivity sign(String json) {
        // Passes the payload in the same "result" extra that the scan screen sets.
        Intent i = new Intent(ctx, SelectCertToSignActivity.class).putExtra("result", json);
        return Robolectric.buildActivity(SelectCertToSignActivity.class, i).setup().get();
    }

    /**
     * Clicks the first listed certificate, then confirms the dialog that follows.
     */
    private static void pick(Activity a) {
        ((LinearLayout) a.findViewById(R.id.ll_cert)).getChildAt(0).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    private void assertOp(int i, String action, String result, Certificate c) {
        Map<String, Object> op = server.operations().get(i);
        // Compared as lists so a failure shows action, result and serial together.
        assertEquals(Arrays.asList(action, result, c.serialNumber()), Arrays.asList(op.get("action"), op.get("result"), op.get("certSn")));
    }

    private Certificate install(String name, int fromDays) throws Exception {
        Instant from = Instant.now().plus(fromDays, ChronoUnit.DAYS);
        // The CSR comes from the app's own key generation under Config.CERT_PIN; validity is
        // fromDays from now plus 365 days, and the DER reply is stored as unwrapped Base64 the way
        // a download would.
        byte[] der = server.issueCert(Base64.decode(CertUtils.getCSRString(ctx, name, Config.CERT_PIN), 0), from, from.plus(365, ChronoUnit.DAYS));
        CertUtils.insertCert(ctx, Base64.encodeToString(der, Base64.NO_WRAP));
        Certificate c = CertUtils.getLastCert(ctx);
        // "123456" is the password the tests later enter.
        PWDUtils.savePWD(ctx, c.serialNumber(), "123456");
        CertUtils.setCertType(ctx, c.serialNumber(), Config.IS_PERSON);
        return c;
    }

    private void user(String personalSn) {
        UserBean u = new UserBean();
        u.setName("张三");
        u.setIdCard("110101199001011234");
        // A null serial means the user holds no personal certificate.
        u.setPersonCertExist(personalSn != null);
        if (personalSn != null) u.setPersonalCertSN(personalSn);
        UserUtils.saveUserBean(ctx, u);
        Config.saveCertificationTime(ctx);
    }

    private static Map<String, String> info(String ownerType) {
        // Copied into a HashMap because Map.of is immutable and downloadCodes puts a different
        // staffName.
        return new java.util.HashMap<>(Map.of("ownerType", ownerType, "staffName", "张三", "staffIdCardNum", "110101199001011234"));
    }

    // An NV21 640x480 preview frame, white, with the QR code drawn at the centre
    private static byte[] frame(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // 640 × 480 luma bytes plus half as much interleaved chroma, 307200 + 153600 = 460800.
        byte[] f = new byte[460800];
        Arrays.fill(f, (byte) 255);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                if (m.get(x, y)) f[(140 + y) * 640 + 220 + x] = 0;
        return f;
    }
}
