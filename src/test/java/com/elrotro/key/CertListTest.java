/*
 * Exercises the certificate list inside Home's certificate tab, the single-certificate details
 * screen and the unlock list. All are fed by certificates that install() issues from the stub CA
 * and stores through CertUtils. Each test seeds shared storage (installed certificates, lock
 * flags, error counts, the saved user) before building the activity, since the screens read it
 * when created. The selected-certificate holder is static, so it is cleared after every test to
 * keep a stale pick out of later tests. GestureTest reuses install() for its own setup.
 */
package com.elrotro.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.esa.topesa.Certificate;

import com.elrotro.key.activity.CertInfoActivity;
import com.elrotro.key.activity.HomeActivity;
import com.elrotro.key.activity.LockCertListActivity;
import com.elrotro.key.bean.UserBean;
import com.elrotro.key.utils.CertUtils;
import com.elrotro.key.utils.PWDUtils;
import com.elrotro.key.utils.SelectedCertHolder;
import com.elrotro.key.utils.UserUtils;
import com.elrotro.key.view.Config;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.CaServer;

public class CertListTest extends AppTestBase {
    private final Application ctx = RuntimeEnvironment.getApplication();

    @After
    public void clearHolder() {
        SelectedCertHolder.setCert(null);
    }

    // installs a personal certificate as the app does, password 123456
    static Certificate install(CaServer server, String name) throws Exception {
        Application c = RuntimeEnvironment.getApplication();
        // The CSR is generated locally and decoded to DER for the stub CA, and the issued DER is
        // re-encoded with NO_WRAP before insertion. The serial is then read back from the last
        // stored certificate rather than taken from the DER.
        byte[] der = server.issueCert(Base64.decode(CertUtils.getCSRString(c, name, Config.CERT_PIN), 0));
        CertUtils.insertCert(c, Base64.encodeToString(der, Base64.NO_WRAP));
        String sn = CertUtils.getLastCert(c).serialNumber();
        PWDUtils.savePWD(c, sn, "123456");
        CertUtils.setCertType(c, sn, Config.IS_PERSON);
        return CertUtils.getLastCert(c);
    }

    // the real-name user whose personal certificate is sn
    private void saveUser(String sn) {
        UserBean u = new UserBean();
        u.setName("张三");
        u.setIdCard("110101199001011234");
        u.setPersonCertExist(true);
        // Linking the user to this serial is what lets the later deletes check that the user's
        // personal-certificate fields are cleared.
        u.setPersonalCertSN(sn);
        UserUtils.saveUserBean(ctx, u);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String expiry(Certificate c) {
        // Builds the expected label from notAfter with the same year-month-day pattern the row
        // shows, so the check holds whatever validity the stub CA assigns.
        return "到期时间:" + new SimpleDateFormat("yyyy年MM月dd日").format(c.notAfter());
    }

    private static void confirm() {
        // Taps the positive button of the most recent AlertDialog, then idles so the deletion's
        // effects are in place for the following assertions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // rows with name, type and expiry; a locked one keeps its details shut; details open
    // CertInfoActivity; swipe and delete (the user's personal certificate cleared); the empty hint
    @Test
    public void listsAndDeletesCertificates() throws Exception {
        Certificate c1 = install(server, "张三"), c2 = install(server, "李四");
        // Only the second certificate is locked, so row 1's details link is refused while row 0's
        // opens the details screen.
        CertUtils.setCertIsLock(ctx, c2.serialNumber());
        saveUser(c1.serialNumber());
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        a.findViewById(R.id.ll_cert).performClick();
        idle();
        // The certificate tab's own ll_cert is looked up inside fragment_content, because the tab
        // bar reuses that id.
        LinearLayout rows = a.findViewById(R.id.fragment_content).findViewById(R.id.ll_cert);
        assertEquals(2, rows.getChildCount());
        View r = rows.getChildAt(0);
        assertEquals("张三", text(r, R.id.tv_name));
        assertEquals("证书类型：个人证书", text(r, R.id.tv_type));
        assertEquals(expiry(c1), text(r, R.id.tv_time));
        rows.getChildAt(1).findViewById(R.id.tv_check_detail).performClick();
        assertEquals("该证书已经被锁定，请先证书解锁", ShadowToast.getTextOfLatestToast());
        // Nothing was started for the locked row, so the next started activity seen below is the
        // one opened for row 0.
        assertNull(shadowOf(a).getNextStartedActivity());
        r.findViewById(R.id.tv_check_detail).performClick();
        assertEquals(CertInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(c1.serialNumber(), SelectedCertHolder.getCert().serialNumber());

        View swipe = r.findViewById(R.id.swipe_content);
        long t = SystemClock.uptimeMillis();
        // The swipe starts 20 px in from the right edge and moves 150 px left, with down, move and
        // up sharing one timestamp; that reveals the row's Bottom2 action area.
        float x = swipe.getWidth() - 20;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x - 150, 20, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x - 150, 20, 0));
        assertEquals(View.VISIBLE, r.findViewWithTag("Bottom2").getVisibility());
        r.findViewById(R.id.delete).performClick();
        confirm();
        assertEquals("该证书已被删除", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows.getChildCount());
        assertEquals("李四", text(rows.getChildAt(0), R.id.tv_name));
        // Deleting c1, the saved user's personal certificate, resets the serial to the empty
        // string and the exists flag to false.
        assertEquals("", UserUtils.getUserBean(ctx).getPersonalCertSN());
        assertFalse(UserUtils.getUserBean(ctx).isPersonCertExist());
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        confirm();
        assertEquals(0, CertUtils.getNoDeleteCertList(ctx).size());
        // With no certificate left, the container holds a single hint TextView in place of rows.
        assertEquals("暂无证书，点击申请证书", ((TextView) rows.getChildAt(0)).getText().toString());
    }

    // the certificate's fields; its own records 10 a page (pull up appends the short last
    // page; a refused pull still ends); delete closes the screen
    @Test
    public void showsDetailsRecordsAndDeletes() throws Exception {
        Certificate c = install(server, "张三");
        saveUser(c.serialNumber());
        UserUtils.saveDeviceID(ctx, "dev1");
        // Twelve records are saved for this certificate and one for another serial. The first page
        // shows 10 with r11 on top; pulling up appends the short page of 2 (12 = 10 + 2), so r0
        // ends at index 11.
        RecordsTest.save("dev1", c.serialNumber(), 0, 12);
        RecordsTest.save("dev1", "B2", 12, 1);
        SelectedCertHolder.setCert(c);
        CertInfoActivity a = Robolectric.buildActivity(CertInfoActivity.class).setup().get();
        View v = a.getWindow().getDecorView();
        assertEquals("张三", text(v, R.id.tv_name));
        assertEquals("证书类型：个人证书", text(v, R.id.tv_type));
        assertEquals("证书序列号：" + c.serialNumber(), text(v, R.id.tv_sn));
        assertEquals(expiry(c), text(v, R.id.tv_time));
        PullToRefreshListView p = a.findViewById(R.id.prlv_cert_use_record);
        ListView list = p.getRefreshableView();
        waitUntil(() -> list.getCount() == 10);
        RecordsTest.assertRow(list, 0, "r11");
        RecordsTest.pull(p, true);
        waitUntil(() -> list.getCount() == 12);
        RecordsTest.assertRow(list, 11, "r0");
        RecordsTest.refusedPullEnds(server, p, 10);
        // Called directly with a null event; confirming the dialog must finish the screen and
        // remove the certificate.
        a.onDeleteEvent(null);
        confirm();
        assertTrue(a.isFinishing());
        assertEquals(0, CertUtils.getNoDeleteCertList(ctx).size());
        assertEquals("", UserUtils.getUserBean(ctx).getPersonalCertSN());
    }

    // the locked certificate listed; face check; a new password twice (a mismatch starts
    // over); the certificate unlocked, its count cleared and its new password in use
    @Test
    public void unlocksAfterFaceCheck() throws Exception {
        Certificate c = install(server, "张三");
        // This second, unlocked certificate must stay off the lock list, which leaves exactly one
        // row; after the unlock both count as normal.
        install(server, "李四");
        String sn = c.serialNumber();
        CertUtils.setCertIsLock(ctx, sn);
        // A count of 5 matches a certificate locked by failures; the unlock must bring it back to
        // 0.
        CertUtils.saveCertPWDErrorCount(ctx, sn, 5);
        saveUser(sn);
        LockCertListActivity a = Robolectric.buildActivity(LockCertListActivity.class).setup().get();
        LinearLayout rows = a.findViewById(R.id.ll_cert);
        assertEquals(1, rows.getChildCount());
        assertEquals("张三", text(rows.getChildAt(0), R.id.tv_name));
        assertEquals("证书类型:个人证书", text(rows.getChildAt(0), R.id.tv_type));
        rows.getChildAt(0).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("实名认证成功，请重新设置证书密码"));
        // Focus is handed back by hand after the face check, and the latest dialog afterwards is
        // the new-password dialog.
        a.onWindowFocusChanged(true);
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // Entries go in pairs: 111111 then 222222 differ and restart the pair, while 654321 twice
        // is accepted and closes the dialog.
        for (String pwd : new String[]{"111111", "222222", "654321", "654321"}) {
            enterPassword(d, pwd);
        }
        assertTrue(ShadowToast.showedToast("两次密码不一致"));
        assertTrue(ShadowToast.showedToast("证书已经解锁"));
        assertFalse(d.isShowing());
        // With its only locked certificate unlocked, the list hides and the empty hint shows.
        assertEquals(View.GONE, rows.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_hint).getVisibility());
        assertFalse(CertUtils.checkCertIsLock(ctx, sn));
        assertEquals(0, CertUtils.getCertPWDErrorCount(ctx, sn));
        assertEquals(2, CertUtils.getAllNormalCertList(ctx).size());
        assertTrue(PWDUtils.checkPWD(ctx, sn, "654321"));
    }
}
