// The start launcher (host side, not part of the app): starts the CA server stand-in on loopback, points
// HttpUrl.URL at it, starts UKeyApplication and WelcomeActivity under Robolectric, lets the splash hand over
// to HomeActivity and prints what the home screen shows. Run: see README.
package stubs.server;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrotro.key.HttpUrl;
import com.elrotro.key.R;
import com.elrotro.key.activity.HomeActivity;
import com.elrotro.key.activity.WelcomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        CaServer server = new CaServer();
        server.start();
        HttpUrl.URL = server.url();
        try {
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(welcome).getNextStartedActivity();
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
            // the version check's reply comes from the server
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("== " + ((TextView) home.findViewById(R.id.tv_title)).getText());
            for (int id : new int[]{R.id.ll_home, R.id.ll_cert, R.id.ll_seal, R.id.ll_my}) {
                System.out.println("   [" + ((TextView) ((LinearLayout) home.findViewById(id)).getChildAt(1)).getText() + "]");
            }
        } finally {
            server.stop();
        }
    }
}
