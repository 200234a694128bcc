package com.elrotro.key;

import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.authreal.api.AuthBuilder;
import com.elrotro.key.activity.RealNameCertificationActivity;
import com.elrotro.key.activity.SelectCertTypeActivity;
import com.elrotro.key.bean.UserBean;
import com.elrotro.key.utils.UserUtils;
import com.elrotro.key.view.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RealNameTest extends AppTestBase {
    private static final String N = "张三", ID = "11010519491231002X", P = "13800138000", M = "zs@ca.cn";
    private RealNameCertificationActivity a;

    @After
    public void resetFace() {
        AuthBuilder.setNextResult(null);
    }

    // a fresh screen each time: the screen ignores a second click within a second
    private void submit(String... f) {
        a = Robolectric.buildActivity(RealNameCertificationActivity.class).setup().get();
        int[] ids = {R.id.et_name, R.id.et_id_card, R.id.et_phone, R.id.et_email};
        for (int i = 0; i < 4; i++) ((EditText) a.findViewById(ids[i])).setText(f[i]);
        a.onStartEvent(null);
        idle();
    }

    /** The face check records the server holds, each as success + name + ID number. */
    private List<String> faceRecords() {
        List<String> records = new ArrayList<>();
        for (Map<String, Object> r : server.faceRecords()) records.add(r.get("success") + " " + r.get("idName") + " " + r.get("idNumber"));
        return records;
    }

    // a filled form and a passed face check save the user and the check's time, and the check's
    // record reaches the server; a failed check's record does too, marked failed
    @Test
    public void savesCheckedUser() throws InterruptedException {
        submit(N, ID, P, M);
        UserBean u = UserUtils.getUserBean(a);
        assertEquals(N + ID + P + M, u.getName() + u.getIdCard() + u.getPhone() + u.getEmail());
        assertFalse(Config.isNeedStartCertification(a));
        assertTrue(ShadowToast.showedToast("实名认证成功！"));
        assertTrue(a.isFinishing());
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        waitUntil(() -> server.faceRecords().size() == 1);
        AuthBuilder.setNextResult("{\"success\":\"false\",\"message\":\"活体检测失败\",\"errorcode\":\"-9\"}");
        submit(N, ID, P, M);
        waitUntil(() -> server.faceRecords().size() == 2);
        assertEquals(Arrays.asList("true " + N + " " + ID, "false " + N + " " + ID), faceRecords());
        assertFalse(ShadowToast.showedToast("网络请求失败，请稍后重试"));
    }

    // Rule: each refused field once, then a face check that is not the person; nothing is saved
    @Test
    public void refusesBadFieldsAndFailedFace() {
        String[][] cases = {{"", ID, P, M, "请输入姓名"}, {N, " ", P, M, "请输入身份证号"},
                {N, "110105194912310021", P, M, "请输入正确的身份证号"}, {N, ID, "", M, "请输入手机号"},
                {N, ID, "12800138000", M, "请输入正确的手机号"}, {N, ID, P, "", "请输入邮箱地址"},
                {N, ID, P, "zs@ca", "请输入正确的邮箱地址"}};
        for (String[] c : cases) {
            submit(c);
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        AuthBuilder.setNextResult("{\"result_status\":\"02\"}");
        submit(N, ID, P, M);
        assertTrue(ShadowToast.showedToast("实名认证失败！错误原因:系统判断不是本人"));
        assertNull(UserUtils.getUserBean(a));
        assertTrue(Config.isNeedStartCertification(a));
        assertFalse(a.isFinishing());
    }

    // the name "应用测试" skips the face check, saves the user and offers to apply for a certificate
    @Test
    public void testNameSkipsFaceCheck() {
        submit("应用测试", ID, P, M);
        assertEquals("应用测试", UserUtils.getUserBean(a).getName());
        assertTrue(Config.isNeedStartCertification(a));
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SelectCertTypeActivity.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
