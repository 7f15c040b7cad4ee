/*
 * Robolectric tests of the password change screen, which is reached from the search screen after a
 * login and sync. One test changes a password through the server, then shows that the old password
 * is refused. The other shows that field checks stop a bad form before any dialog appears. The
 * change helper fills the three fields and presses the update button, so each call is one attempt.
 */
package online.quadelio.clattnapi;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static online.quadelio.clattnapi.AppDriver.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    private static void change(ChangePasswordActivity screen, String oldPassword, String newPassword, String confirm) {
        ((EditText) screen.findViewById(R.id.input_oldpassword)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.input_password)).setText(newPassword);
        ((EditText) screen.findViewById(R.id.input_confirmpassword)).setText(confirm);
        screen.findViewById(R.id.btnUpdatePassword).performClick();
    }

    @Test
    public void passwordChangeSucceedsAndTheOldPasswordThenFails() throws Exception {
        CLSearchActivity search = loginAndSync("meena", "meena@123");
        search.findViewById(R.id.btnChangePassword).performClick();
        ChangePasswordActivity screen = next(search, ChangePasswordActivity.class);

        change(screen, "meena@123", "meena@456", "meena@456");
        // The server confirms the change, and the screen shows that message in a snackbar.
        assertEquals("Password changed successfully", snackbar(screen));

        // Sending the first password again now fails, so the server kept the new one.
        change(screen, "meena@123", "meena@789", "meena@789");
        assertEquals("Old password does not match", snackbar(screen));
    }

    @Test
    public void fieldsAreCheckedBeforeAnythingIsSent() throws Exception {
        CLSearchActivity search = loginAndSync("ravi", "ravi@123");
        search.findViewById(R.id.btnChangePassword).performClick();
        ChangePasswordActivity screen = next(search, ChangePasswordActivity.class);
        // Clears dialogs left over from earlier steps, so the null check below sees only what the
        // update button opens.
        ShadowDialog.reset();

        // An empty old password and a confirmation that differs from the new password are both
        // reported after a single click.
        change(screen, "", "new1", "new2");
        assertEquals("Old Password is required", ((EditText) screen.findViewById(R.id.input_oldpassword)).getError().toString());
        assertEquals("Confirm & New password does not match", ((EditText) screen.findViewById(R.id.input_confirmpassword)).getError().toString());
        // No dialog was opened, so the checks stopped the update before it went any further.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
