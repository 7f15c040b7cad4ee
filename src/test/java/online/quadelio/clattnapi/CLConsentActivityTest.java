package online.quadelio.clattnapi;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import online.quadelio.clattnapi.Database.DatabaseHelper;

import static online.quadelio.clattnapi.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CLConsentActivityTest {

    private static String[] row(Activity screen) {
        Cursor cursor = new DatabaseHelper(screen).getReadableDatabase().rawQuery(
                "select isConsentDone, isProfilePicDone, localprofilePic, IsSynced from tblMstCL where CLIDinternal='1002'", null);
        assertTrue(cursor.moveToFirst());
        return new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)};
    }

    @Test
    public void consentAndPhotoAreSavedOnlyTogetherThenAttendanceOpens() throws Exception {
        CLSearchActivity search = loginAndSync("ravi", "ravi@123");
        ListView list = search.findViewById(R.id.listview);
        ((TextView) search.findViewById(R.id.input_search)).setText("CL-1002");
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        CLConsentActivity consent = next(search, CLConsentActivity.class);
        assertEquals("Consent and photo are pending", ((TextView) consent.findViewById(R.id.txtStatus)).getText().toString());
        String[] before = row(consent);

        ((CheckBox) consent.findViewById(R.id.chkConsent)).setChecked(true);
        consent.findViewById(R.id.btnSave).performClick();
        assertEquals("Photo is pending", snackbar(consent));
        assertArrayEquals(before, row(consent));

        consent.findViewById(R.id.btnTakePhoto).performClick();
        Intent capture = shadowOf(consent).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        shadowOf(consent).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        consent.findViewById(R.id.btnSave).performClick();

        String[] after = row(consent);
        assertEquals("1", after[0]);
        assertEquals("1", after[1]);
        assertTrue(new File(after[2]).length() > 0);
        assertTrue(after[2].contains("DCIM/Camera/"));
        assertEquals("0", after[3]);
        assertEquals("1002", next(consent, CLAttendanceActivity.class).CLIDinternal);
        assertTrue(consent.isFinishing());
    }
}
