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

import java.io.File;

import online.quadelio.clattnapi.Database.DatabaseHelper;
import online.quadelio.clattnapi.Utils.Helper;

import static online.quadelio.clattnapi.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static int count(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("select * from " + table, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void freshStartShowsTheFormAndCreatesTheTables() {
        LoginActivity login = startApp();
        assertNotNull(login.findViewById(R.id.btn_login));
        assertFalse(login.isFinishing());
        SQLiteDatabase db = new DatabaseHelper(login).getReadableDatabase();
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
        login.findViewById(R.id.btn_login).performClick();
        assertArrayEquals(login.PERMISSIONS, shadowOf(login).getLastRequestedPermission().requestedPermissions);
        assertNull(((EditText) login.findViewById(R.id.input_password)).getError());

        // The first permission granted is not enough while the others are still denied.
        int[] results = new int[login.PERMISSIONS.length];
        results[1] = PackageManager.PERMISSION_DENIED;
        login.onRequestPermissionsResult(112, login.PERMISSIONS, results);
        assertEquals("All permissions are mandatory to use CL Attendance App", snackbar(login));
    }

    @Test
    public void loginRunsTheWholeSyncAndOpensCLSearch() throws Exception {
        CLSearchActivity search = loginAndSync("ravi", "ravi@123");

        Helper helper = new Helper(search);
        assertEquals("11", helper.getUserID());
        assertEquals("D1", helper.getDepotID());
        SQLiteDatabase db = new DatabaseHelper(search).getReadableDatabase();
        assertEquals(4, count(db, "tblMstCL"));
        assertEquals(3, count(db, "tblAttnData"));
        assertEquals(2, count(db, "tblMstCLContractors"));
        assertEquals(2, count(db, "tblMstJobProfiles"));

        Cursor cl = db.rawQuery("select localprofilePic, isConsentDone, isProfilePicDone from tblMstCL where CLIDinternal='1001'", null);
        assertTrue(cl.moveToFirst());
        assertTrue(new File(cl.getString(0)).isFile());
        assertTrue(cl.getString(0).endsWith("DCIM/Camera/cl1001.png"));
        assertEquals("1", cl.getString(1));
        cl = db.rawQuery("select localprofilePic from tblMstCL where CLIDinternal='1002'", null);
        assertTrue(cl.moveToFirst());
        assertEquals("", cl.getString(0));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
        LoginActivity login = startApp();
        login(login, "ravi", "wrong");
        assertEquals("Invalid User ID or Password", snackbar(login));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", new Helper(login).getUserID());
    }
}
