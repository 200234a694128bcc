package com.elrotro.key;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.CaServer;

/** Each test gets its own CA server stand-in on loopback, with HttpUrl.URL pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected CaServer server;

    @Before
    public void startServer() throws Exception {
        server = new CaServer();
        server.start();
        HttpUrl.URL = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds (Volley's replies come from other threads). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Types a password into the password dialog (title, hint, entry, button) and confirms it. */
    protected static void enterPassword(Dialog dialog, String pwd) {
        ViewGroup box = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) box.getChildAt(2)).setText(pwd);
        box.getChildAt(3).performClick();
        idle();
    }

    protected static void enterPassword(String pwd) {
        enterPassword(ShadowDialog.getLatestDialog(), pwd);
    }
}
