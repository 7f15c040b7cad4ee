package online.quadelio.clattnapi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does: the stand-in API server, the login, and the screens that one
 * screen starts.
 */
class AppDriver {
    static {
        try {
            new ApiServer(new File("stubs/api-data.tsv"), new File("stubs/pics")).start(new File("src/main/res/raw/urllist"));
        } catch (BindException e) {
            // Already serving in this JVM, from another Robolectric sandbox.
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Idles the main looper until the condition holds, while Volley and AsyncTask work. The clock
     * moves on as it idles, so animations end.
     */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static LoginActivity startApp() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the credentials and taps Login, with the permissions granted. */
    static void login(LoginActivity login, String userID, String password) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(login.PERMISSIONS);
        ((EditText) login.findViewById(R.id.input_email)).setText(userID);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Logs in through the login screen and waits for the first sync to open CL search. */
    static CLSearchActivity loginAndSync(String userID, String password) throws Exception {
        final LoginActivity login = startApp();
        login(login, userID, password);
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, CLSearchActivity.class);
    }

    /** Builds and shows the screen that the given one started last, checking which it is. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The text of the snackbar shown, read once it is there. The clock then runs past its
     * duration, so it is gone before the next one shows, in this test or the next.
     */
    static String snackbar(Activity activity) throws Exception {
        idleUntil(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        String text = ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return text;
    }
}
