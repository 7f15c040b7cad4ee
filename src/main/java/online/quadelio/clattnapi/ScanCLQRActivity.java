/*
 * Scans a CL's QR code with a ZXing scanner view placed in layoutScanner, then opens the next
 * screen for that CL. The decoded text is looked up as CLIDinternal in tblMstCL, the table
 * LoginActivity fills. When both flags are "1" it opens CLAttendanceActivity, otherwise
 * CLConsentActivity, and either way the CLIDinternal is passed as an extra. The scanner view is
 * built in onCreate, onRestart, onResume and by the scan-again button, and torn down in onPause
 * and onDestroy, where a null field marks that no scanner is running.
 */
package online.quadelio.clattnapi;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import online.quadelio.clattnapi.Database.DatabaseHelper;
import online.quadelio.clattnapi.Utils.Helper;

public class ScanCLQRActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler, View.OnClickListener {
    String TAG = "QRREADER";
    String URI = "";

    Helper helper;
    /**
     * Null while the screen is paused; onResume uses that to decide whether to build a new
     * scanner.
     */
    private ZXingScannerView mScannerView;

    private DatabaseHelper dbhelper;
    RelativeLayout layoutScanner;

    private Cursor cursor;

    ImageView imgScanAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_c_l_q_r);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Scan CL QR");

        helper = new Helper(ScanCLQRActivity.this);
        dbhelper = new DatabaseHelper(ScanCLQRActivity.this);

        mScannerView = new ZXingScannerView(this);

        layoutScanner = findViewById(R.id.layoutScanner);
        layoutScanner.addView(mScannerView);

        mScannerView.setResultHandler(this);
        mScannerView.startCamera();

        imgScanAgain = findViewById(R.id.imgScanAgain);
        imgScanAgain.setOnClickListener(this);

    }

    @Override
    protected void onRestart() {

        // Runs before onStart and onResume. If the session was cleared while this screen was
        // stopped, no camera is started.
        if(helper.getUserID().isEmpty()) // check if user UserID is empty, then user is not logged in
        {
            helper.LogoutInvalidUser();
        }
        else{
            // session is active, restart the scanner.
            mScannerView = new ZXingScannerView(this);
            layoutScanner.addView(mScannerView);
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
        }
        super.onRestart();
    }

    @Override
    public void onClick(View v) {

        // The current scanner is stopped and removed, and a new one attached with its camera
        // started, so scanning can start over.
        if (v.getId() == R.id.imgScanAgain) {
            layoutScanner.removeView(mScannerView);
            mScannerView.stopCamera();
            mScannerView = new ZXingScannerView(this);
            layoutScanner.addView(mScannerView);
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate and onRestart have already started a scanner; one is started here only after
        // onPause released it.
        if (mScannerView == null) {
            mScannerView = new ZXingScannerView(this);
            layoutScanner.addView(mScannerView);
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the view and nulling the field stops the camera and tells onResume to build a
        // fresh scanner.
        if (mScannerView != null) {
            if (layoutScanner != null)
                layoutScanner.removeView(mScannerView);

            mScannerView.stopCamera();
            mScannerView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Does nothing when onPause, which Android calls before onDestroy, has already released
        // the scanner.
        if (mScannerView != null) {
            if (layoutScanner != null)
                layoutScanner.removeView(mScannerView);

            mScannerView.stopCamera();
            mScannerView = null;
        }
    }

    @Override
    public void handleResult(Result result) {

        // A null or empty result shows only a message. Nothing here restarts the scanner, so the
        // scan-again button starts a new scan.
        if(result.getText()!=null) {
            if (!result.getText().isEmpty()) {
                // The QR text is matched against CLIDinternal, not CLID.
                String clid = result.getText();
                String consentDone = "";
                String photoDone = "";
                String clidInternal = "";
                SQLiteDatabase dbread = dbhelper.getReadableDatabase();

                cursor = dbread.rawQuery("select localprofilePic, CLFirstName, CLLastName," +
                        "MobileNumber,CLID,isConsentDone,isProfilePicDone,CLIDinternal from " +
                        "tblMstCL where CLIDinternal=?", new String[]{clid});
                if (cursor.getCount() > 0) {

                    if (cursor != null) {

                        // If more than one row matched, the values from the last row are the ones
                        // used.
                        while (cursor.moveToNext()) {
                            consentDone = cursor.getString(cursor.getColumnIndex("isConsentDone"));
                            photoDone = cursor.getString(cursor.getColumnIndex("isProfilePicDone"));
                            clidInternal = cursor.getString(cursor.getColumnIndex("CLIDinternal"));
                        }
                    }
                    if (!clidInternal.isEmpty()) {
                        // if both are done then attendance page otherwise
                        if (consentDone.equals("1") && photoDone.equals("1")) {
                            // no need to go for any consent for attendance.
                            Intent i = new Intent(ScanCLQRActivity.this, CLAttendanceActivity.class);
                            i.putExtra("CLIDinternal", clidInternal);
                            startActivity(i);
                        } else {
                            //open consent activity
                            Intent i = new Intent(ScanCLQRActivity.this, CLConsentActivity.class);
                            i.putExtra("CLIDinternal", clidInternal);
                            startActivity(i);
                        }
                    } else {
                        Snackbar.make(imgScanAgain, "CL does not matched", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                }else{
                    Snackbar.make(imgScanAgain, "CL does not matched", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
                cursor.close();
            } else {

                Snackbar.make(imgScanAgain, "Sry, no result found", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
        else
        {
            Snackbar.make(imgScanAgain, "Sry, no result found", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

    }
}
