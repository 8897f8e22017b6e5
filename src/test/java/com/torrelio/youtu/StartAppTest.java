package com.torrelio.youtu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.widget.TextView;

import com.torrelio.youtu.data.LogUtils;
import com.torrelio.youtu.network.TimerTaskScheduled;
import com.torrelio.youtu.ui.LogActivity;
import com.torrelio.youtu.ui.MainActivity;
import com.torrelio.youtu.utils.NotifyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/**
 * The start command (README): the app against the stand-in servers in Robolectric for
 * -Dyoutu.run.seconds (default 5, longer until the device has logged in), printing the main
 * screen whenever it changes; then the app exits. It also checks that App starts MainService in
 * the foreground, the main screen shows the login, and the service releases on destroy.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /** Robolectric raises no network callbacks: tell the app a validated Wi-Fi network came or went. */
    public static void network(boolean up) {
        // Every call makes a new Network with id 100, so the onLost of a later call refers to the
        // network an earlier call brought up.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(100);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Only callbacks already registered hear this. In startApp it runs after MainActivity is
        // set up and before the service is created.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (up) {
                callback.onCapabilitiesChanged(network, caps);
            } else {
                callback.onLost(network);
            }
        }
    }

    /** Runs the main looper alongside the real threads until the condition holds or ms pass. */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        // The condition is checked once more after the deadline, so it counts if it holds exactly
        // then. A condition with side effects runs that extra time too.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Sleeping lets the background threads progress; idling then runs what they posted to
            // the main looper.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        return condition.getAsBoolean();
    }

    public static String screen(Activity main) {
        // One line per screen state: login state, node and VPN state joined by " | ".
        return text(main, R.id.main_login_state) + " | " + text(main, R.id.main_node) + " | " + text(main, R.id.main_state);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startApp() throws Exception {
        StandIn.startAll();
        App app = (App) RuntimeEnvironment.getApplication();
        // Consumes the start App made in onCreate; the same intent creates the service below so
        // the stop at the end can be matched to it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Sent before the service is created, so callbacks registered by the service itself do not
        // receive it.
        network(true);
        ServiceController<MainService> service = Robolectric.buildService(MainService.class, started).create();
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(NotifyUtil.getInstance().getChannelId(), foreground.getChannelId());
        assertEquals(R.drawable.ic_launch, foreground.getSmallIcon().getResId());
        assertEquals("Youtu is running", foreground.extras.getString(Notification.EXTRA_TITLE));
        // in the foreground, the notification shows the VPN state and its action
        Notification state = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotifyUtil.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.main_disconnected), state.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.main_connect), state.actions[0].title.toString());

        // The visitor label formatted with an empty name gives the prefix every logged-in label
        // shares.
        String visitor = app.getString(R.string.main_login_visitor, "");
        long start = System.currentTimeMillis();
        long runMs = Long.getLong("youtu.run.seconds", 5) * 1000;
        // An array, because the lambda may only capture effectively final locals but has to keep
        // the last printed screen.
        String[] shown = {""};
        waitFor(() -> {
            String now = screen(main.get());
            if (!now.equals(shown[0])) {
                System.out.printf("[main screen %5.1f s] %s%n", (System.currentTimeMillis() - start) / 1000.0, now);
                shown[0] = now;
            }
            long ran = System.currentTimeMillis() - start;
            // Stop once the run time is over and the device shows the visitor label, or 30 s have
            // passed. With the default 5 s this runs at least 5 s and at most 30 s, and the wait
            // itself gives up at 35 s.
            return ran >= runMs && (now.startsWith(visitor) || ran >= 30000);
        }, runMs + 30000);
        // The message shows the last screen printed; the name after the prefix must start with
        // "u".
        assertTrue(shown[0], shown[0].startsWith(visitor + "u"));

        // The Log screen lists the run's lines and, as a screen of the app, keeps it running.
        ActivityController<LogActivity> log = Robolectric.buildActivity(LogActivity.class).setup();
        assertTrue(text(log.get(), R.id.log_text).contains("[onSelectNode] name:Hong Kong 1"));
        main.get().finish();
        main.pause().stop().destroy();
        // LogActivity is still open, so closing the main screen must not stop the service.
        assertNull(shadowOf(app).getNextStoppedService());
        // The last screen closing ends the app: the service is stopped, later lines stay out of the
        // log, and the service's destroy releases what it started and ends the process.
        log.get().finish();
        log.pause().stop().destroy();
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        LogUtils.dLog("StartAppTest", "after the exit");
        // The line written after the exit must not reach data_t/log.txt under the external cache
        // dir.
        assertFalse(new String(Files.readAllBytes(new File(app.getExternalCacheDir(), "data_t/log.txt").toPath())).contains("after the exit"));
        service.destroy();
        // After destroy the scheduler refuses new tasks and returns null.
        assertNull(TimerTaskScheduled.getInstance().addTaskWithOnlyOne(() -> { }, 0, TimeUnit.SECONDS));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
