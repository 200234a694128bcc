/*
 * Covers the gesture PIN screen in its set and verify modes, and the settings screen that switches
 * between password, gesture and fingerprint. Gestures are drawn by dispatching synthetic touch
 * events onto the pattern view's 3×3 grid. The set gesture is stored with PWDUtils under
 * Config.GESTURE_PIN, and misses on verify count against the selected certificate's error counter.
 * Verify mode needs SelectedCertHolder to hold an installed certificate, which selectCert()
 * supplies through CertListTest.install. The settings tests configure Robolectric's fingerprint
 * shadow before the activity is set up.
 */
package com.elrotro.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.esa.topesa.Certificate;

import com.elrotro.key.activity.DrawPinActivity;
import com.elrotro.key.activity.PasswordTypeSettingActivity;
import com.elrotro.key.utils.CertUtils;
import com.elrotro.key.utils.PWDUtils;
import com.elrotro.key.utils.SelectedCertHolder;
import com.elrotro.key.view.Config;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

public class GestureTest extends AppTestBase {
    private final Application ctx = RuntimeEnvironment.getApplication();

    @After
    public void clearHolder() {
        SelectedCertHolder.setCert(null);
    }

    private static DrawPinActivity pin(String mode) {
        // The mode is chosen by a boolean extra whose key is the mode constant itself.
        return Robolectric.buildActivity(DrawPinActivity.class, new Intent().putExtra(mode, true)).setup().get();
    }

    // draws the points (0..8 row by row) on the gesture view
    private static void draw(Activity a, String points) {
        View v = a.findViewById(R.id.mPassWordView);
        long t = SystemClock.uptimeMillis();
        // Runs length + 1 times: DOWN on the first point, MOVE through the rest, then an UP on the
        // last point again, since Math.min clamps k. For "0125" that is DOWN@0, MOVE@1, MOVE@2,
        // MOVE@5, UP@5.
        for (int k = 0; k <= points.length(); k++) {
            int i = points.charAt(Math.min(k, points.length() - 1)) - '0';
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k == points.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action,
                    v.getWidth() * (2 * (i % 3) + 1) / 6f, v.getHeight() * (2 * (i / 3) + 1) / 6f, 0));
        }
        idle();
    }

    private Certificate selectCert() throws Exception {
        Certificate c = CertListTest.install(server, "张三");
        SelectedCertHolder.setCert(c);
        return c;
    }

    // set by drawing twice (a mismatch starts over); verify by drawing; the password fallback
    @Test
    public void setsAndVerifiesGesture() throws Exception {
        DrawPinActivity a = pin(DrawPinActivity.SET_PIN);
        draw(a, "0125");
        assertEquals("请再次绘制", ((TextView) a.findViewById(R.id.tv_operation_hint2)).getText().toString());
        // A differing second drawing is rejected and the screen asks for a fresh first drawing, so
        // 0125 must then be drawn twice more.
        draw(a, "0367");
        assertEquals("两次绘制不一致,请重新绘制", ShadowToast.getTextOfLatestToast());
        draw(a, "0125");
        assertFalse(a.isFinishing());
        draw(a, "0125");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertTrue(PWDUtils.checkPWD(ctx, Config.GESTURE_PIN, "0125"));

        String sn = selectCert().serialNumber();
        a = pin(DrawPinActivity.VERIFY_PIN);
        // This miss raises the count, but the correct drawing that follows resets it to 0.
        draw(a, "0367");
        draw(a, "0125");
        assertEquals("手势密码验证成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(0, CertUtils.getCertPWDErrorCount(ctx, sn));

        a = pin(DrawPinActivity.VERIFY_PIN);
        a.findViewById(R.id.tv_use_password).performClick();
        // This enterPassword overload takes no dialog; the certificate password 123456 set by
        // install() passes.
        enterPassword("123456");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    // the gesture lockout: misses count per certificate across screens; the fifth locks it
    @Test
    public void locksAfterFiveMisses() throws Exception {
        PWDUtils.savePWD(ctx, Config.GESTURE_PIN, "0125");
        String sn = selectCert().serialNumber();
        DrawPinActivity a = pin(DrawPinActivity.VERIFY_PIN);
        draw(a, "0367");
        // Two misses leave 5 - 2 = 3.
        draw(a, "0367");
        assertEquals("手势密码错误,剩余3次", ShadowToast.getTextOfLatestToast());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back after misses finishes with result code 2, neither OK nor CANCELED.
        assertEquals(2, shadowOf(a).getResultCode());
        a = pin(DrawPinActivity.VERIFY_PIN);
        draw(a, "0367");
        // The count survives the new screen because it is stored per certificate: misses three and
        // four leave 1, and the fifth locks with a count of 5.
        draw(a, "0367");
        assertEquals("手势密码错误,剩余1次", ShadowToast.getTextOfLatestToast());
        assertFalse(CertUtils.checkCertIsLock(ctx, sn));
        draw(a, "0367");
        assertEquals("手势密码错误次数过多,证书已锁定", ShadowToast.getTextOfLatestToast());
        assertTrue(CertUtils.checkCertIsLock(ctx, sn));
        assertEquals(5, CertUtils.getCertPWDErrorCount(ctx, sn));
        assertTrue(a.isFinishing());
    }

    private PasswordTypeSettingActivity typeScreen(boolean hardware, int fingers) {
        ActivityController<PasswordTypeSettingActivity> c = Robolectric.buildActivity(PasswordTypeSettingActivity.class);
        // The shadow is configured on the controller's activity before setup(), so onCreate
        // already sees the chosen hardware and enrolled count.
        ShadowFingerprintManager f = Shadow.extract(c.get().getSystemService(FingerprintManager.class));
        f.setIsHardwareDetected(hardware);
        f.setDefaultFingerprints(fingers);
        return c.setup().get();
    }

    /** The type the app reads. */
    private static String pwdType() {
        return UKeyApplication.getInstance().getPWDType();
    }

    // gesture and fingerprint switches saved as "pwd_type" (one at a time; a cancelled gesture
    // keeps the mode; turning the active one off falls back to password); kept by a new start of the app
    // and restored by the next screen
    @Test
    public void switchesPasswordType() {
        assertEquals(Config.IS_PASSWORD, pwdType());
        PasswordTypeSettingActivity a = typeScreen(true, 1);
        CompoundButton gesture = a.findViewById(R.id.sb_gesture), finger = a.findViewById(R.id.sb_fingerprint);
        gesture.performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(DrawPinActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(DrawPinActivity.SET_PIN, false));
        shadowOf(a).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertFalse(gesture.isChecked());
        assertEquals(Config.IS_PASSWORD, pwdType());
        gesture.performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(Config.IS_GESTURE, pwdType());
        finger.performClick();
        ShadowFingerprintManager f = Shadow.extract(a.getSystemService(FingerprintManager.class));
        // Fingerprint mode is saved only after the shadow reports a successful authentication, and
        // switching to it unchecks the gesture switch.
        f.authenticationSucceeds();
        idle();
        assertEquals(Config.IS_FINGERPRINT, pwdType());
        assertFalse(gesture.isChecked());
        RuntimeEnvironment.getApplication().onCreate(); // a new start of the app keeps the chosen type
        assertEquals(Config.IS_FINGERPRINT, pwdType());
        a = typeScreen(true, 1);
        assertTrue(((CompoundButton) a.findViewById(R.id.sb_fingerprint)).isChecked());
        ((CompoundButton) a.findViewById(R.id.sb_fingerprint)).performClick();
        assertEquals(Config.IS_PASSWORD, pwdType());
    }

    // rule: no fingerprint hardware hides the row; none enrolled turns the switch back and asks to enrol
    @Test
    public void fingerprintUnavailable() {
        assertEquals(View.GONE, typeScreen(false, 0).findViewById(R.id.ll_fingerprint).getVisibility());
        PasswordTypeSettingActivity a = typeScreen(true, 0);
        CompoundButton finger = a.findViewById(R.id.sb_fingerprint);
        finger.performClick();
        assertFalse(finger.isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Config.IS_PASSWORD, pwdType());
    }
}
