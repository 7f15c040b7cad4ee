package online.quadelio.clattnapi;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import online.quadelio.clattnapi.Database.DatabaseHelper;
import online.quadelio.clattnapi.Utils.Helper;

/**
 * Home screen after login. Lists the synced CLs whose name, CL ID or mobile number contains the
 * typed text, and leads to Scan CL QR, Pending Checkout and Change Password.
 */
public class CLSearchActivity extends AppCompatActivity {
    EditText input_search;
    ListView listview;
    SimpleCursorAdapter adapter;

    Helper helper;
    private DatabaseHelper dbhelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c_l_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("CL Search");

        helper = new Helper(CLSearchActivity.this);
        dbhelper = new DatabaseHelper(CLSearchActivity.this);

        ((TextView) findViewById(R.id.txtUserName)).setText(helper.getUserName());
        ((TextView) findViewById(R.id.txtLastSynced)).setText(helper.getLastSyncedTime());

        findViewById(R.id.btnScanQR).setOnClickListener(open(ScanCLQRActivity.class));
        findViewById(R.id.btnPendingCheckout).setOnClickListener(open(UnCheckedOutListActivity.class));
        findViewById(R.id.btnChangePassword).setOnClickListener(open(ChangePasswordActivity.class));

        // The row layout of the pending checkout list is reused; a string column bound to an
        // ImageView is loaded as the picture's file path.
        adapter = new SimpleCursorAdapter(this, R.layout.cl__uncheckout_search_list_item, null,
                new String[]{"strName", "strMobileNo", DatabaseHelper.COL_19},
                new int[]{R.id.txtName, R.id.txtMobileNo, R.id.imgUser}, 0);
        listview = findViewById(R.id.listview);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor row = (Cursor) adapter.getItem(position);
                // Consent and photo both done go to attendance, as a scanned QR code does.
                boolean done = row.getString(row.getColumnIndex(DatabaseHelper.COL_8)).equals("1")
                        && row.getString(row.getColumnIndex(DatabaseHelper.COL_9)).equals("1");
                Intent i = new Intent(CLSearchActivity.this, done ? CLAttendanceActivity.class : CLConsentActivity.class);
                i.putExtra("CLIDinternal", row.getString(row.getColumnIndex(DatabaseHelper.COL_2)));
                startActivity(i);
            }
        });

        input_search = findViewById(R.id.input_search);
        input_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                UpdateList();
            }
        });
        UpdateList();
    }

    private View.OnClickListener open(final Class<?> screen) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CLSearchActivity.this, screen));
            }
        };
    }

    /**
     * Reloads the CLs matching the search text. An empty text lists every CL.
     */
    public void UpdateList() {
        String text = "%" + input_search.getText().toString().trim() + "%";
        Cursor cursor = dbhelper.getReadableDatabase().rawQuery("select ID as _id, CLIDinternal, isConsentDone, isProfilePicDone, localprofilePic, "
                + CLAttendanceActivity.CL_LINES + " from tblMstCL"
                + " where CLFirstName || ' ' || CLLastName like ? or CLID like ? or MobileNumber like ?"
                + " order by CLFirstName, CLLastName", new String[]{text, text, text});
        adapter.changeCursor(cursor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.logot_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.logout) {
            helper.logoutwarning();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        helper.exitwarning();
    }

    @Override
    protected void onRestart() {
        // On returning to this screen with no stored user ID, the user is logged out; otherwise
        // the list is reloaded so consent and photo changes show up.
        if (helper.getUserID().isEmpty()) {
            helper.LogoutInvalidUser();
        } else {
            UpdateList();
        }
        super.onRestart();
    }
}
