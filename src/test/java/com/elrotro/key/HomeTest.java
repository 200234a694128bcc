/*
 * Tests HomeActivity's tab bar, the row links on its home and my tabs, and the version check that
 * runs when Home starts. The stub server's setNewestVersion decides what the check finds. The
 * tests follow the result through the update dialog, the storage permission request, the APK
 * download and the install intent. Opened screens are read from Robolectric's started-activity
 * queue, which getNextStartedActivity consumes, so each assertion sees the screen opened by the
 * latest click. certify() saves a named user, which the my tab shows as the real-name check having
 * passed.
 */
package com.elrotro.key;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.elrotro.key.activity.*;
import com.elrotro.key.bean.UserBean;
import com.elrotro.key.utils.UserUtils;
import com.elrotro.key.utils.VolleyIkeyUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppTestBase {
    private final Application ctx = RuntimeEnvironment.getApplication();

    private HomeActivity start() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static void click(HomeActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    // the tab bar's labels (found before the certificate tab, whose layout has an ll_cert too)
    private static TextView[] labels(HomeActivity a) {
        TextView[] l = new TextView[4];
        int[] tabs = {R.id.ll_home, R.id.ll_cert, R.id.ll_seal, R.id.ll_my};
        // Child 1 of each tab group is its label text.
        for (int i = 0; i < 4; i++) l[i] = (TextView) ((ViewGroup) a.findViewById(tabs[i])).getChildAt(1);
        return l;
    }

    private static String title(HomeActivity a) {
        return text(a, R.id.tv_title);
    }

    private static String started(HomeActivity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private void certify() {
        UserBean user = new UserBean();
        user.setName("张三");
        UserUtils.saveUserBean(ctx, user);
    }

    // the four tabs switch fragments and highlight their label; an optional update downloads and installs the APK
    @Test
    public void tabsSwitchAndOptionalUpdateInstalls() throws Exception {
        byte[] apk = "APK-2".getBytes();
        // Arguments 2 and 1 give an optional offer, shown with a 取消 button; the APK bytes are what
        // the download must deliver.
        server.setNewestVersion(2, 1, "发现新版本", "修复问题", apk);
        // Storage read and package-install permissions are granted up front, so the positive
        // button goes straight to download and install.
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        HomeActivity home = start();
        TextView[] labels = labels(home);
        String[] titles = {"移动Ukey", "证书管理", "印章管理", "我的"};
        // Visits tabs 3 down to 0. For each it checks the title, and that label i alone has the
        // main colour while the other three keep the dark word colour.
        for (int i = 3; i >= 0; i--) {
            ((ViewGroup) labels[i].getParent()).performClick();
            idle();
            assertEquals(titles[i], title(home));
            for (int j = 0; j < 4; j++)
                assertEquals(ctx.getColor(i == j ? R.color.main_color : R.color.main_word_dark_color), labels[j].getCurrentTextColor());
        }
        // The version check answers asynchronously, so the test waits for its dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent's data path points at the downloaded file, which must hold exactly
        // the served bytes.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertEquals("正在安装程序", ShadowToast.getTextOfLatestToast());
    }

    // rule: the version check's other answers: none shows nothing, forced offers only 更新 and cannot be dismissed
    @Test
    public void versionCheckNoneAndForced() throws Exception {
        boolean[] done = {false};
        // A check that offers nothing shows no dialog to wait for, so completion is detected by a
        // finished-listener on the static Volley queue, read by reflection.
        RequestQueue queue = ReflectionHelpers.getStaticField(VolleyIkeyUtils.class, "requestQueue");
        queue.addRequestFinishedListener(r -> done[0] = true);
        server.setNewestVersion(1, 2, "必须更新", "重要更新", new byte[1]);
        start();
        waitUntil(() -> done[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Only the first argument changes, from 1 to 2, turning no offer into a forced one.
        server.setNewestVersion(2, 2, "必须更新", "重要更新", new byte[1]);
        start();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("必须更新", shadowOf(dialog).getTitle().toString());
        assertEquals("更新", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button exists but is not shown, and the dialog cannot be cancelled.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    // rule: an update offered before storage may be read: a forced one refused closes Home; granted,
    // the download starts and installs
    @Test
    public void updateWaitsForStoragePermission() throws Exception {
        server.setNewestVersion(2, 2, "必须更新", "重要更新", "APK-2".getBytes());
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        int[] answers = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        HomeActivity[] homes = new HomeActivity[2];
        for (int i = 0; i < 2; i++) {
            // The previous round's dialog is still the latest one the shadow reports, so the wait
            // compares against it to detect the new one.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            HomeActivity home = homes[i] = start();
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
            assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked);
            // On the granting round the shadow application gets the permission before the result
            // is delivered, so a later permission check also sees it.
            if (i == 1) shadowOf(ctx).grantPermissions(asked);
            // Request code 100 is passed directly; round 0 answers denied and round 1 granted.
            home.onRequestPermissionsResult(100, asked, new int[]{answers[i]});
            idle();
        }
        // The refused forced update closes the first Home; the granted one downloads and starts
        // the install without finishing.
        assertTrue(homes[0].isFinishing());
        assertTrue(ShadowToast.showedToast("必须授权才能更新"));
        waitUntil(() -> shadowOf(homes[1]).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(homes[1]).getNextStartedActivity().getType());
        assertFalse(homes[1].isFinishing());
    }

    // home rows: certificate management switches tab; records, unlock, apply open screens; app rows and seal tab are placeholders
    @Test
    public void homeRows() {
        certify();
        HomeActivity home = start();
        TextView[] labels = labels(home);
        click(home, R.id.rl_use_record);
        assertEquals(CertUseRecordActivity.class.getName(), started(home));
        click(home, R.id.rl_unlock);
        assertEquals(LockCertListActivity.class.getName(), started(home));
        click(home, R.id.ll_apply_cert);
        assertEquals(SelectCertTypeActivity.class.getName(), started(home));
        for (int id : new int[]{R.id.rl_app_1, R.id.rl_app_2}) {
            click(home, id);
            assertEquals("暂未开发", ShadowToast.getTextOfLatestToast());
        }
        // Only the two placeholder rows produced toasts, and the three screens started earlier
        // have already been drained from the queue.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(home).getNextStartedActivity());
        click(home, R.id.rl_cert_manage);
        assertEquals("证书管理", title(home));
        assertEquals(ctx.getColor(R.color.main_color), labels[1].getCurrentTextColor());
        click(home, R.id.ll_seal);
        // The seal tab's placeholder is found by searching the fragment container's view tree for
        // its text.
        assertNotNull(findText((ViewGroup) home.findViewById(R.id.fragment_content), "暂未开发"));
    }

    // my tab of a certified user: status, rows open their screens (version shows V + versionName), question placeholder, verify row idle
    @Test
    public void myTabRows() {
        certify();
        HomeActivity home = start();
        click(home, R.id.ll_my);
        assertEquals("已通过实名认证", text(home, R.id.tv_verify));
        assertEquals("张三", text(home, R.id.tv_name));
        // isShown also requires every ancestor to be visible.
        assertTrue(home.findViewById(R.id.tv_name).isShown());
        int[] rows = {R.id.rl_use, R.id.rl_password, R.id.rl_customer_server, R.id.rl_about_us, R.id.rl_user_agreement};
        Class<?>[] screens = {CertUseRecordActivity.class, PasswordTypeSettingActivity.class,
                CustomerServerActivity.class, AboutUsActivity.class, UserAgreementActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(home, rows[i]);
            assertEquals(screens[i].getName(), started(home));
        }
        click(home, R.id.rl_version);
        Intent version = shadowOf(home).getNextStartedActivity();
        // The version intent is replayed into a VersionActivity to read its label, V followed by
        // versionName 1.0.0.
        VersionActivity v = Robolectric.buildActivity(VersionActivity.class, version).setup().get();
        assertEquals("V1.0.0", ((TextView) v.findViewById(R.id.tv_version)).getText().toString());
        click(home, R.id.rl_question);
        assertEquals("暂未开发", ShadowToast.getTextOfLatestToast());
        click(home, R.id.ll_verify);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // rule: my tab before the real-name check: the verify row's dialog (不认证 / 现在认证), the status refreshed on return
    @Test
    public void myTabVerifyRow() {
        // The controller is kept so the activity can be paused and resumed after certify().
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = c.get();
        click(home, R.id.ll_my);
        assertEquals("暂未实名认证", text(home, R.id.tv_verify));
        assertFalse(home.findViewById(R.id.tv_name).isShown());
        click(home, R.id.ll_verify);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("不认证", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        click(home, R.id.ll_verify);
        assertEquals("您暂未实名认证", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(RealNameCertificationActivity.class.getName(), started(home));
        certify();
        // Resuming re-reads the saved user, turning the status to certified.
        c.pause().resume();
        idle();
        assertEquals("已通过实名认证", text(home, R.id.tv_verify));
    }

    private static String text(HomeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static TextView findText(ViewGroup g, String text) {
        // Depth-first in child order, returning the first TextView whose text equals the target,
        // or null when nothing in the tree matches.
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof TextView && text.equals(((TextView) g.getChildAt(i)).getText().toString()))
                return (TextView) g.getChildAt(i);
            if (g.getChildAt(i) instanceof ViewGroup) {
                TextView t = findText((ViewGroup) g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
