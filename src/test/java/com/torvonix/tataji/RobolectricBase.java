package com.torvonix.tataji;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.koushikdutta.ion.Ion;
import com.torvonix.tataji.common.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.BackendServer;

/**
 * Runs the app against the stand-ins: a fresh backend server and database seed for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricBase {
    protected BackendServer server;

    @Before
    public void startStandIns() {
        server = BackendServer.start();
        System.setProperty("firebase.database.seed", "stubs/seed/database.json");
        System.setProperty("firebase.remoteconfig.seed", "stubs/seed/remote-config.json");
        Session.children = null;
        Session.isTestEnvironment = false;
        // as on a device, the public folders (Pictures, ...) lie under the external storage root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // and each test is a new app process: FileProvider forgets the folders of the test before
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void stopStandIns() {
        server.stop();
    }

    /** Lets the main looper (its clock too) and the HTTP threads run until done holds (at most 10 s). */
    protected static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            // Ion's network thread can miss a wakeup (a selectNow clears it) and then sleeps until its
            // next timer, which the paused clock puts up to 30 s away: wake it again
            Ion.getDefault(RuntimeEnvironment.getApplication()).getServer().post(() -> { });
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Starts the next activity the app asked for (permission requests aside), as the host does. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        idleUntil(() -> {
            while (shadowOf(from).peekNextStartedActivity() != null && shadowOf(from).peekNextStartedActivity().getComponent() == null) {
                shadowOf(from).getNextStartedActivity();
            }
            return shadowOf(from).peekNextStartedActivity() != null;
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in through the login screen and returns the screen the app routes to. */
    protected static <T extends Activity> T login(String email, String password, Class<T> expected) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.signin_btn).performClick();
        return next(login, expected);
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    protected static String alertMessage() {
        return shadowOf(Session.alertDialog).getMessage().toString();
    }
}
