/*
 * Robolectric tests of the login screen and the sync it starts. They cover the fresh screen and
 * its empty tables, field and permission checks, a dead network, a wrong password, a full sync
 * into SQLite and picture files, and a sync cut short by a second login. For two tests, a custom
 * AsyncTask executor pauses the sync partway. The test thread and the worker threads share the
 * release latch and the held and released flags to hold the tasks and then let them go. The count
 * helper reads row counts straight from the app's tables.
 */
package online.quadelio.clattnapi;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import online.quadelio.clattnapi.Database.DatabaseHelper;
import online.quadelio.clattnapi.Services.RequestHandler;
import online.quadelio.clattnapi.Utils.Helper;

import static online.quadelio.clattnapi.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Counts rows by selecting all of them and reading the cursor's size; the table name is placed
     * into the SQL text as given.
     */
    private static int count(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("select * from " + table, null);
        int count = cursor.getCount();
        // Each call closes its cursor before returning.
        cursor.close();
        return count;
    }

    /**
     * A count of one, so a single countDown frees every task thread waiting on it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * held becomes true once any task starts to wait. released becomes true once a wait ends,
     * whether by countDown or by the 5 s timeout. Both are read from the test thread, hence
     * atomics.
     */
    private final AtomicBoolean held = new AtomicBoolean(), released = new AtomicBoolean();

    /** Holds each picture download of the sync until release is let go (or 5 s pass), and logs in. */
    private LoginActivity loginHoldingPictures(String userID, String password) throws Exception {
        Helper session = new Helper(RuntimeEnvironment.getApplication());
        // Each AsyncTask now runs on a new thread of its own. Tasks begun before a user ID is
        // stored in the session run at once. Tasks begun after that wait on the latch.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            if (!session.getUserID().isEmpty()) {
                held.set(true);
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // A task interrupted while waiting is dropped without running.
                    return;
                }
                released.set(true);
            }
            task.run();
        }).start());
        LoginActivity login = startApp();
        login(login, userID, password);
        // Returns only once a task is waiting, so the session is already stored and the rest of
        // the sync is paused.
        idleUntil(held::get);
        return login;
    }

    @Test
    public void freshStartShowsTheFormAndCreatesTheTables() {
        LoginActivity login = startApp();
        assertNotNull(login.findViewById(R.id.btn_login));
        assertFalse(login.isFinishing());
        SQLiteDatabase db = new DatabaseHelper(login).getReadableDatabase();
        // Each table must exist, since rawQuery on a missing table throws, and must hold no rows
        // on a fresh start.
        for (String table : new String[]{"tblMstCL", "tblAttnData", "tblMstCLContractors", "tblMstJobProfiles"}) {
            assertEquals(0, count(db, table));
        }

        login.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Are you sure want to exit now?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void emptyFieldsShowBothErrorsAndSendNothing() {
        LoginActivity login = startApp();
        login(login, "", "");
        assertEquals("User ID is required", ((EditText) login.findViewById(R.id.input_email)).getError().toString());
        assertEquals("Password is required", ((EditText) login.findViewById(R.id.input_password)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noNetworkShowsTheNetworkMessage() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Makes the active network a disconnected Wi-Fi one, so the login attempt stops at the
        // connectivity message and opens no dialog.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        LoginActivity login = startApp();
        login(login, "ravi", "ravi@123");
        assertEquals("Please check your Internet Connection and try again!", snackbar(login));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void permissionsAreAskedForFirstAndAllAreNeeded() throws Exception {
        LoginActivity login = startApp();
        ((EditText) login.findViewById(R.id.input_email)).setText("ravi");
        // With only the user ID filled, the click asks for permissions, and the password field
        // shows no error, so permissions are asked before the fields are checked.
        login.findViewById(R.id.btn_login).performClick();
        assertArrayEquals(login.PERMISSIONS, shadowOf(login).getLastRequestedPermission().requestedPermissions);
        assertNull(((EditText) login.findViewById(R.id.input_password)).getError());

        // The first permission granted is not enough while the others are still denied.
        int[] results = new int[login.PERMISSIONS.length];
        // A new int array holds zeros, and PERMISSION_GRANTED is 0, so every permission but the
        // second counts as granted. One denial is enough for the message.
        results[1] = PackageManager.PERMISSION_DENIED;
        login.onRequestPermissionsResult(112, login.PERMISSIONS, results);
        assertEquals("All permissions are mandatory to use CL Attendance App", snackbar(login));
    }

    @Test
    public void loginRunsTheWholeSyncAndOpensCLSearch() throws Exception {
        // The user's name has an apostrophe, and the main thread runs on while a picture downloads.
        LoginActivity login = loginHoldingPictures("anil", "anil@123");
        // Nothing has been released yet: the sync is paused at a held task while the main looper
        // keeps running.
        assertFalse(released.get());
        release.countDown();
        // The search screen is started only after the held work is let go and finishes.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        CLSearchActivity search = next(login, CLSearchActivity.class);

        Helper helper = new Helper(search);
        // The session stores the server's AppUserID, "13", not the "anil" typed at login.
        assertEquals("13", helper.getUserID());
        assertEquals("Anil D'Souza", helper.getUserName());
        assertEquals("D1", helper.getDepotID());
        SQLiteDatabase db = new DatabaseHelper(search).getReadableDatabase();
        // Each table holds what the server returned for this user's depot.
        assertEquals(4, count(db, "tblMstCL"));
        assertEquals(3, count(db, "tblAttnData"));
        assertEquals(2, count(db, "tblMstCLContractors"));
        assertEquals(2, count(db, "tblMstJobProfiles"));

        Cursor cl = db.rawQuery("select localprofilePic, isConsentDone, isProfilePicDone from tblMstCL where CLIDinternal='1001'", null);
        assertTrue(cl.moveToFirst());
        // The picture was written as a real file named after the CL, and its path was stored in
        // the CL's row.
        assertTrue(new File(cl.getString(0)).isFile());
        assertTrue(cl.getString(0).endsWith("DCIM/Camera/cl1001.png"));
        assertEquals("1", cl.getString(1));
        cl = db.rawQuery("select localprofilePic from tblMstCL where CLIDinternal='1002'", null);
        assertTrue(cl.moveToFirst());
        // A CL with no picture keeps an empty path, not null.
        assertEquals("", cl.getString(0));
    }

    @Test
    public void syncCutShortLeavesNoSessionForTheNextStart() throws Exception {
        LoginActivity login = loginHoldingPictures("ravi", "ravi@123");
        // The same user logs in on another device, so the next sync step is refused.
        HashMap<String, String> form = new HashMap<>();
        form.put("Url", login.helper.getApiUrl("Login"));
        form.put("UserID", "ravi");
        form.put("Password", "ravi@123");
        // The server stores one auth key per user and replaces it on each login, so the key the
        // paused sync holds stops working.
        assertTrue(new RequestHandler().sendPostRequest(form, "", "").contains("success"));
        release.countDown();
        // Waits for the app to close its dialog, which happens once the refused step ends the
        // sync.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // No screen was started and the session was cleared, so a new start shows the form instead
        // of finishing.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", new Helper(login).getUserID());
        assertFalse(startApp().isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
        LoginActivity login = startApp();
        login(login, "ravi", "wrong");
        // The snackbar shows the server's own Message for the rejected login.
        assertEquals("Invalid User ID or Password", snackbar(login));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", new Helper(login).getUserID());
    }
}
