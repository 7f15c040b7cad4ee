package online.quadelio.clattnapi;

import android.database.Cursor;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;
import online.quadelio.clattnapi.Database.DatabaseHelper;

import static online.quadelio.clattnapi.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CLAttendanceActivityTest {

    @Before
    public void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Shows the QR code of the text to the scanner's camera, as one preview frame. */
    private static void scan(ScanCLQRActivity screen, String text) throws Exception {
        BarcodeScannerView view = (BarcodeScannerView) screen.layoutScanner.getChildAt(screen.layoutScanner.getChildCount() - 1);
        Field wrapper = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        Field preview = BarcodeScannerView.class.getDeclaredField("mPreview");
        wrapper.setAccessible(true);
        preview.setAccessible(true);
        idleUntil(() -> wrapper.get(view) != null && preview.get(view) != null);
        ((CameraPreview) preview.get(view)).showCameraPreview();

        Camera camera = ((CameraWrapper) wrapper.get(view)).mCamera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        int left = (size.width - size.height) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean black = x >= left && x < left + size.height && qr.get(x - left, y);
                frame[y * size.width + x] = (byte) (black ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static ScanCLQRActivity openScanner(CLSearchActivity search) {
        search.findViewById(R.id.btnScanQR).performClick();
        return next(search, ScanCLQRActivity.class);
    }

    private static String[] pendingNames(UnCheckedOutListActivity pending) {
        ListView list = pending.findViewById(R.id.listview);
        shadowOf(list).populateItems();
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString();
        }
        return names;
    }

    @Test
    public void scannedCLIsCheckedInListedAsPendingAndCheckedOut() throws Exception {
        CLSearchActivity search = loginAndSync("ravi", "ravi@123");
        ScanCLQRActivity scanner = openScanner(search);
        scan(scanner, "1001");
        idleUntil(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        CLAttendanceActivity attendance = next(scanner, CLAttendanceActivity.class);
        assertEquals("Suresh Patil (CL-1001)", ((TextView) attendance.findViewById(R.id.txtName)).getText().toString());
        Button button = attendance.findViewById(R.id.btnAttendance);
        assertEquals("Check In", button.getText().toString());

        button.performClick();
        assertEquals("Checked in", snackbar(attendance));
        assertEquals("Check Out", button.getText().toString());
        assertTrue((((TextView) attendance.findViewById(R.id.txtMobileNo)).getText() + "|" + ((TextView) attendance.findViewById(R.id.txtStatus)).getText())
                .matches("Mobile No\\. not present\\|Checked In : \\d\\d-\\w{3}-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        Cursor entry = new DatabaseHelper(attendance).getReadableDatabase().rawQuery(
                "select InDt, InDtFloat, OutDtFloat, IsSynced from tblAttnData where CLIDinternal='1001' and OutDtFloat=0", null);
        assertTrue(entry.moveToFirst());
        assertTrue(entry.getString(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(entry.getString(0).replaceAll("\\D", ""), String.format("%.0f", entry.getDouble(1)));
        assertEquals("0", entry.getString(3));

        // Open entries, earliest check-in first: two synced ones on the same day, then today's.
        search.findViewById(R.id.btnPendingCheckout).performClick();
        ActivityController<UnCheckedOutListActivity> pending = Robolectric.buildActivity(UnCheckedOutListActivity.class,
                shadowOf(search).getNextStartedActivity()).setup();
        assertEquals("Pending Checkout(3)", pending.get().getTitle().toString());
        assertArrayEquals(new String[]{"Kiran More (CL-1004)", "Ramesh Jadhav (CL-1003)", "Suresh Patil (CL-1001)"}, pendingNames(pending.get()));
        // A row with no photo, shown in the recycled view of one with a photo, shows none.
        ListView list = pending.get().findViewById(R.id.listview);
        View row = list.getAdapter().getView(2, null, list);
        assertNotNull(((ImageView) row.findViewById(R.id.imgUser)).getDrawable());
        list.getAdapter().getView(0, row, list);
        assertNull(((ImageView) row.findViewById(R.id.imgUser)).getDrawable());

        shadowOf((ListView) pending.get().findViewById(R.id.listview)).performItemClick(2);
        pending.pause().stop();
        attendance = next(pending.get(), CLAttendanceActivity.class);
        assertEquals("1001", attendance.CLIDinternal);
        attendance.findViewById(R.id.btnAttendance).performClick();
        assertEquals("Checked out", snackbar(attendance));
        shadowOf(attendance).clickMenuItem(android.R.id.home);
        assertTrue(attendance.isFinishing());

        pending.restart().start().resume();
        assertEquals("Pending Checkout(2)", pending.get().getTitle().toString());
        assertArrayEquals(new String[]{"Kiran More (CL-1004)", "Ramesh Jadhav (CL-1003)"}, pendingNames(pending.get()));
    }

    @Test
    public void scanRoutesByConsentAndRefusesUnknownCodes() throws Exception {
        CLSearchActivity search = loginAndSync("ravi", "ravi@123");
        ScanCLQRActivity scanner = openScanner(search);
        assertEquals(1, scanner.layoutScanner.getChildCount());
        scan(scanner, "9999");
        assertEquals("CL does not matched", snackbar(scanner));
        assertNull(shadowOf(scanner).getNextStartedActivity());

        scanner.findViewById(R.id.imgScanAgain).performClick();
        assertEquals(1, scanner.layoutScanner.getChildCount());
        scan(scanner, "1003");
        idleUntil(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        assertEquals("1003", next(scanner, CLConsentActivity.class).CLIDinternal);
    }

    @Test
    public void restartWithoutAStoredUserLogsOut() {
        ActivityController<UnCheckedOutListActivity> pending = Robolectric.buildActivity(UnCheckedOutListActivity.class).setup();
        pending.pause().stop().restart();
        assertTrue(pending.get().isFinishing());
        next(pending.get(), LoginActivity.class);
    }
}
