/*
 * Robolectric tests of the search screen that follows login. Each test first logs in and syncs
 * through the AppDriver helpers. It then drives the screen's views and checks the user name shown,
 * list counts, which screen a tap opens, dialogs and logout. The search helper types the filter
 * text and has the list lay out its rows, so each count and row view matches the text just
 * entered.
 */
package online.quadelio.clattnapi;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import online.quadelio.clattnapi.Utils.Helper;

import static online.quadelio.clattnapi.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CLSearchActivityTest {

    private static ListView search(CLSearchActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.input_search)).setText(text);
        ListView list = screen.findViewById(R.id.listview);
        // Lays out the rows from the adapter so that getChildAt can reach a row's views.
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void storedLoginStartsOnCLSearch() throws Exception {
        loginAndSync("ravi", "ravi@123");
        // Starting again with a login already stored makes LoginActivity finish at once and open
        // the search screen instead of the form.
        LoginActivity login = startApp();
        assertTrue(login.isFinishing());
        CLSearchActivity search = next(login, CLSearchActivity.class);
        assertEquals("Ravi Kumar", ((TextView) search.findViewById(R.id.txtUserName)).getText().toString());
        assertTrue(((TextView) search.findViewById(R.id.txtLastSynced)).getText().toString().startsWith("Synced On : "));

        // Back on this screen asks for confirmation before exiting, the same message LoginActivity
        // shows.
        search.onBackPressed();
        assertEquals("Are you sure want to exit now?", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void searchListsMatchesAndATapOpensTheNextScreen() throws Exception {
        CLSearchActivity screen = loginAndSync("ravi", "ravi@123");
        // An empty filter lists every CL the sync loaded for this user, four here.
        assertEquals(4, search(screen, "").getCount());

        // Lower-case "sures" matches a name that starts with a capital, so the filter ignores case
        // and matches part of a name.
        ListView list = search(screen, "sures");
        assertEquals(1, list.getCount());
        assertEquals("Suresh Patil (CL-1001)", ((TextView) list.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
        shadowOf(list).performItemClick(0);
        // The first match opens attendance and the second opens consent, so the screen opened
        // depends on the CL's row, and its CLIDinternal is passed on.
        assertEquals("1001", next(screen, CLAttendanceActivity.class).CLIDinternal);

        // A string of digits also finds one CL, so the filter checks more fields than the name.
        list = search(screen, "9820000002");
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        assertEquals("1002", next(screen, CLConsentActivity.class).CLIDinternal);

        assertEquals(0, search(screen, "nobody").getCount());
    }

    @Test
    public void confirmedLogoutClearsTheUserAndReturnsToLogin() throws Exception {
        CLSearchActivity screen = loginAndSync("ravi", "ravi@123");
        shadowOf(screen).clickMenuItem(R.id.logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout completes after the click returns, so the test waits for the screen to finish
        // before it reads the session.
        idleUntil(screen::isFinishing);
        // An empty user ID is how a cleared session shows through Helper.
        assertEquals("", new Helper(screen).getUserID());
        next(screen, LoginActivity.class);
    }
}
