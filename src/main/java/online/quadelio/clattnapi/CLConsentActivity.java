package online.quadelio.clattnapi;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import online.quadelio.clattnapi.Database.DatabaseHelper;
import online.quadelio.clattnapi.Utils.Helper;

/**
 * Takes the consent and profile photo of the CL given by the extra "CLIDinternal", then opens
 * attendance for it. The photo comes from the camera app and is saved under DCIM/Camera.
 */
public class CLConsentActivity extends AppCompatActivity {
    private static final int REQUEST_PHOTO = 1;

    CheckBox chkConsent;
    TextView txtStatus;
    String CLIDinternal;
    /**
     * Local path of the profile photo, or "" while the CL has none.
     */
    String photoPath = "";

    Helper helper;
    private DatabaseHelper dbhelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c_l_consent);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("CL Consent");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        helper = new Helper(CLConsentActivity.this);
        dbhelper = new DatabaseHelper(CLConsentActivity.this);
        CLIDinternal = getIntent().getStringExtra("CLIDinternal");

        chkConsent = findViewById(R.id.chkConsent);
        txtStatus = findViewById(R.id.txtStatus);
        Cursor cursor = CLAttendanceActivity.showCL(this, dbhelper, CLIDinternal);
        if (cursor.moveToFirst()) {
            chkConsent.setChecked(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COL_8)).equals("1"));
            if (cursor.getString(cursor.getColumnIndex(DatabaseHelper.COL_9)).equals("1")) {
                photoPath = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COL_19));
            }
        }
        cursor.close();
        ShowMissing();
        chkConsent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ShowMissing();
            }
        });

        findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveConsent();
            }
        });
    }

    /**
     * Names what is still missing, or returns "" when consent and photo are both there.
     */
    private String getMissing() {
        if (!chkConsent.isChecked() && photoPath.isEmpty()) {
            return "Consent and photo are pending";
        } else if (!chkConsent.isChecked()) {
            return "Consent is pending";
        } else if (photoPath.isEmpty()) {
            return "Photo is pending";
        }
        return "";
    }

    private void ShowMissing() {
        String missing = getMissing();
        txtStatus.setText(missing.isEmpty() ? "Consent and photo done" : missing);
    }

    /**
     * The camera app returns its picture in the "data" extra; it is saved as a JPEG file in
     * DCIM/Camera, as LoginActivity saves downloaded profile pictures.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PHOTO || resultCode != RESULT_OK || data == null || data.getExtras() == null) {
            return;
        }
        Bitmap photo = (Bitmap) data.getExtras().get("data");
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        folder.mkdirs();
        File file = new File(folder, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            photo.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
            photoPath = file.getAbsolutePath();
            ((ImageView) findViewById(R.id.imgUser)).setImageBitmap(photo);
            ShowMissing();
        } catch (IOException e) {
            Snackbar.make(txtStatus, helper.GetExceptionMessage(), Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    /**
     * Nothing is stored until consent and photo are both there. The row is marked as a local
     * change not yet sent.
     */
    private void SaveConsent() {
        String missing = getMissing();
        if (!missing.isEmpty()) {
            Snackbar.make(txtStatus, missing, Snackbar.LENGTH_LONG).setAction("Action", null).show();
            return;
        }
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COL_8, "1");
        values.put(DatabaseHelper.COL_9, "1");
        values.put(DatabaseHelper.COL_19, photoPath);
        values.put(DatabaseHelper.COL_12, "0");
        dbhelper.getWritableDatabase().update(DatabaseHelper.MSTCL_TABLE_NAME, values, DatabaseHelper.COL_2 + "=?", new String[]{CLIDinternal});

        Intent i = new Intent(CLConsentActivity.this, CLAttendanceActivity.class);
        i.putExtra("CLIDinternal", CLIDinternal);
        startActivity(i);
        finish();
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
