/*
 * Checks the certificate-use record screen's paging against the test CA server. save posts records
 * through the server's HTTP endpoint, pull scrolls the list to an end and fakes a drag gesture,
 * and row and assertRow read a rendered row. The test pages one device's records, adds a record
 * and reloads, and refusedPullEnds then checks that a refused pull down ends so the next pull
 * reloads.
 */
package com.elrotro.key;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrotro.key.activity.CertUseRecordActivity;
import com.elrotro.key.utils.UserUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.CaServer;

public class RecordsTest extends AppTestBase {

    // records "r<from>".. of a device, saved through the server's endpoint
    static void save(String device, String sn, int from, int n) throws Exception {
        for (int i = from; i < from + n; i++) {
            // Each record is a separate request; setDoOutput makes it a POST with the JSON body.
            HttpURLConnection c = (HttpURLConnection) new URL(HttpUrl.postOperationUrl()).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("{\"deviceUuid\":\"" + device + "\",\"certSn\":\"" + sn
                    + "\",\"actionContent\":\"r" + i + "\"}").getBytes(StandardCharsets.UTF_8));
            // Reading the response is what completes the request.
            c.getInputStream().close();
        }
    }

    // pulls up at the list's end, or down at its top
    static void pull(PullToRefreshListView p, boolean up) {
        ListView list = p.getRefreshableView();
        // Three scrolls of 60 px per item is meant to reach the end (up) or the top (down)
        // whatever the row height.
        for (int i = 0; i < 3 * list.getCount(); i++) list.scrollListBy(up ? 60 : -60);
        idle();
        long t = SystemClock.uptimeMillis();
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Up drags from y 300 to 150, down from 10 to 160, a 150 px move each way; the three
            // events share time t.
            float y = a == MotionEvent.ACTION_DOWN ? (up ? 300 : 10) : (up ? 150 : 160);
            p.dispatchTouchEvent(MotionEvent.obtain(t, t, a, 10, y, 0));
        }
    }

    // the row's text as shown: content and time
    static String row(ListView list, int i) {
        // A null convertView makes the adapter inflate a fresh row, so the text is what the
        // adapter sets for index i.
        View v = list.getAdapter().getView(i, null, list);
        return ((TextView) v.findViewById(R.id.tv_content)).getText() + " " + ((TextView) v.findViewById(R.id.tv_time)).getText();
    }

    static void assertRow(ListView list, int i, String content) {
        assertTrue(row(list, i), row(list, i).matches(content + " 时间:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    // the paging rule: the device's records 20 a page, newest first; pull up appends until a
    // short page ends paging; pull down reloads page one and pages again; a refused pull still ends
    @Test
    public void pagesDeviceRecords() throws Exception {
        UserUtils.saveDeviceID(RuntimeEnvironment.getApplication(), "dev1");
        save("dev1", "A1", 0, 25);
        // Another device's record, which must never appear in dev1's list.
        save("dev2", "A1", 0, 1);
        CertUseRecordActivity a = Robolectric.buildActivity(CertUseRecordActivity.class).setup().get();
        PullToRefreshListView p = a.findViewById(R.id.prlv_cert_use_record);
        ListView list = p.getRefreshableView();
        waitUntil(() -> list.getCount() == 20);
        // Newest first: r24 of r0..r24 heads page one.
        assertRow(list, 0, "r24");
        pull(p, true);
        // The second page holds only 5, a short page, so paging ends.
        waitUntil(() -> list.getCount() == 25);
        assertRow(list, 24, "r0");
        save("dev1", "A1", 25, 1);
        // Paging has ended, so this pull loads nothing and no dialog remains showing.
        pull(p, true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        pull(p, false);
        waitUntil(() -> list.getCount() == 20 && !ShadowDialog.getLatestDialog().isShowing());
        // Pull down reloaded page one, now headed by the added r25.
        assertRow(list, 0, "r25");
        pull(p, true);
        // Paging restarted after the reload: 20 + 6 = 26 rows.
        waitUntil(() -> list.getCount() == 26);
        refusedPullEnds(server, p, 20);
    }

    // a refused pull down shows the server's message and ends, so the next pull reloads
    static void refusedPullEnds(CaServer server, PullToRefreshListView p, int firstPage) throws Exception {
        String path = "/apk/operationRecord/searchOperation";
        server.setReply(path, Map.of("isOk", false, "message", "查询失败"));
        pull(p, false);
        waitUntil(() -> ShadowToast.showedToast("查询失败"));
        // Passing null is relied on to bring back the normal reply, since the next pull waits for
        // a full first page.
        server.setReply(path, null);
        pull(p, false);
        waitUntil(() -> p.getRefreshableView().getCount() == firstPage);
    }
}
