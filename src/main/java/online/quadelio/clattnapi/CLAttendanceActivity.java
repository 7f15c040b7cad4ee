package online.quadelio.clattnapi;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import online.quadelio.clattnapi.Database.DatabaseHelper;
import online.quadelio.clattnapi.Utils.Helper;

/**
 * Checks the CL given by the extra "CLIDinternal" in, or checks its open entry (OutDtFloat = 0)
 * out. Local entries are kept with IsSynced "0".
 */
public class CLAttendanceActivity extends AppCompatActivity {
    TextView txtStatus;
    Button btnAttendance;
    String CLIDinternal;
    /**
     * ID of the CL's open entry in tblAttnData, or null when the CL is not checked in.
     */
    String openEntryID;

    Helper helper;
    private DatabaseHelper dbhelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c_l_attendance);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("CL Attendance");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        helper = new Helper(CLAttendanceActivity.this);
        dbhelper = new DatabaseHelper(CLAttendanceActivity.this);
        CLIDinternal = getIntent().getStringExtra("CLIDinternal");
        showCL(this, dbhelper, CLIDinternal).close();

        txtStatus = findViewById(R.id.txtStatus);
        btnAttendance = findViewById(R.id.btnAttendance);
        btnAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarkAttendance();
            }
        });
        UpdateStatus();
    }

    /**
     * The name line (strName) and mobile line (strMobileNo) of a tblMstCL row, as Pending Checkout
     * shows them: a first or last name or CL ID that is empty or "null" is left out, and such a
     * mobile number reads "Mobile No. not present".
     */
    static final String CL_LINES = "case when CLFirstName in ('', 'null') then '' else CLFirstName || ' ' end"
            + " || case when CLLastName in ('', 'null') then '' else CLLastName end"
            + " || case when CLID in ('', 'null') then '' else ' (' || CLID || ')' end as strName,"
            + " case when MobileNumber in ('', 'null') then 'Mobile No. not present' else MobileNumber end as strMobileNo";

    /**
     * Fills the CL row layout (name with CL ID, mobile number, profile picture) of the given screen
     * and returns the CL's tblMstCL row, moved to its first record.
     */
    static Cursor showCL(Activity activity, DatabaseHelper dbhelper, String CLIDinternal) {
        Cursor cursor = dbhelper.getReadableDatabase().rawQuery("select *, " + CL_LINES + " from " + DatabaseHelper.MSTCL_TABLE_NAME
                + " where " + DatabaseHelper.COL_2 + "=?", new String[]{CLIDinternal});
        if (cursor.moveToFirst()) {
            ((TextView) activity.findViewById(R.id.txtName)).setText(cursor.getString(cursor.getColumnIndex("strName")));
            ((TextView) activity.findViewById(R.id.txtMobileNo)).setText(cursor.getString(cursor.getColumnIndex("strMobileNo")));
            Bitmap photo = BitmapFactory.decodeFile(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COL_19)));
            if (photo != null) {
                ((ImageView) activity.findViewById(R.id.imgUser)).setImageBitmap(photo);
            }
        }
        return cursor;
    }

    private void UpdateStatus() {
        Cursor cursor = dbhelper.getReadableDatabase().rawQuery("select " + DatabaseHelper.COL_13 + ", " + DatabaseHelper.COL_15
                + " from " + DatabaseHelper.ATTEND_TABLE_NAME + " where " + DatabaseHelper.COL_14 + "=? and " + DatabaseHelper.COL_22 + "=0"
                + " order by " + DatabaseHelper.COL_21 + " desc", new String[]{CLIDinternal});
        openEntryID = cursor.moveToFirst() ? cursor.getString(0) : null;
        String inDt = openEntryID == null ? "" : cursor.getString(1);
        // Shown as Pending Checkout shows it, or as stored if it does not parse.
        try {
            inDt = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(inDt));
        } catch (ParseException e) {
        }
        txtStatus.setText(openEntryID == null ? "Not checked in" : "Checked In : " + inDt);
        btnAttendance.setText(openEntryID == null ? "Check In" : "Check Out");
        cursor.close();
    }

    /**
     * Times are stored as the sync stores them: "yyyy-MM-dd HH:mm:ss" text, and the same digits
     * as a number for filtering and sorting.
     */
    private void MarkAttendance() {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        double nowFloat = Double.parseDouble(now.replace(" ", "").replace("-", "").replace(":", ""));
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COL_18, "0");
        String message;
        if (openEntryID == null) {
            values.put(DatabaseHelper.COL_14, CLIDinternal);
            values.put(DatabaseHelper.COL_15, now);
            values.put(DatabaseHelper.COL_21, nowFloat);
            values.put(DatabaseHelper.COL_16, "");
            values.put(DatabaseHelper.COL_22, 0);
            values.put(DatabaseHelper.COL_17, "");
            dbhelper.getWritableDatabase().insert(DatabaseHelper.ATTEND_TABLE_NAME, null, values);
            message = "Checked in";
        } else {
            values.put(DatabaseHelper.COL_16, now);
            values.put(DatabaseHelper.COL_22, nowFloat);
            dbhelper.getWritableDatabase().update(DatabaseHelper.ATTEND_TABLE_NAME, values, DatabaseHelper.COL_13 + "=?", new String[]{openEntryID});
            message = "Checked out";
        }
        UpdateStatus();
        Snackbar.make(btnAttendance, message, Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        if (helper.getUserID().isEmpty()) {
            helper.LogoutInvalidUser();
        }
        super.onRestart();
    }
}
