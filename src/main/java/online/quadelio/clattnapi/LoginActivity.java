/*
 * Runs the login form and the first download of data into the local SQLite tables. The button
 * first checks runtime permissions, then validates both fields and sends the credentials through
 * Service, whose reply comes back to result together with the dialog Service showed. On success
 * the returned session values go to Helper before any sync starts, because every sync URL reads
 * depot ID, user ID and auth key back from Helper. All sync steps share one ProgressDialog field,
 * which syncCLUsers creates and which is dismissed on the last step or on whichever step fails. CL
 * rows are stored on a worker thread so that each profile picture can be downloaded by
 * DownloadTask and waited for in turn.
 */
package online.quadelio.clattnapi;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import online.quadelio.clattnapi.Database.DatabaseHelper;
import online.quadelio.clattnapi.Services.Service;
import online.quadelio.clattnapi.Utils.Helper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login screen and first sync. A stored user ID skips straight to CLSearchActivity. A successful
 * login stores the session, clears the four local tables, then runs a chain: CLs, attendance,
 * contractors, job profiles. Each step starts the next only from its own success path. Any error
 * dismisses the loader, clears the stored session and ends the chain, leaving the user on this
 * screen.
 */
public class LoginActivity extends AppCompatActivity implements Service.Result {

    EditText _emailText,_passwordText;
    Button _loginButton;
    Helper helper;
    ProgressDialog loader;
    Service service = new Service(this);
    private DatabaseHelper dbhelper;
    /**
     * Used by insertDataIntoMstcl for the duplicate check on each row; each cursor is closed
     * before the next query opens another.
     */
    private Cursor cursor;

    /**
     * Every entry must be granted before login runs; hasPermissions checks all of them, and any
     * missing one leads to the mandatory-permissions message.
     */
    String[] PERMISSIONS = {Manifest.permission.ACCESS_NETWORK_STATE,Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.INTERNET,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA};
    /**
     * Request code that onRequestPermissionsResult matches; results arriving with any other code
     * are ignored.
     */
    private static final int REQUEST = 112;

    /**
     * A fresh Volley queue is assigned here in onCreate and again at the start of each sync step.
     */
    private RequestQueue mRequestQueue;
    private JsonArrayRequest mCLUsersRequest;
    private JsonArrayRequest mCLAttnRequest;
    private JsonArrayRequest mContractorsRequest;
    private JsonArrayRequest mJobProfilesRequest;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        helper = new Helper(LoginActivity.this);

        mRequestQueue = Volley.newRequestQueue(this);
        dbhelper = new DatabaseHelper(LoginActivity.this);

        _emailText = findViewById(R.id.input_email);
        _passwordText = findViewById(R.id.input_password);
        _loginButton = findViewById(R.id.btn_login);

        // A non-empty stored user ID means a session is still kept from an earlier login, so this
        // screen finishes and the search screen opens without a new sync.
        if(!helper.getUserID().isEmpty()) // check if user is already logged in, then do not show login page
        {
            Intent i = new Intent(LoginActivity.this, CLSearchActivity.class);
            startActivity(i);
            finish();
        }
        else{
            //new user or first time user on this device
            //create SQLite DB tables
            SQLiteDatabase dbwrite = dbhelper.getWritableDatabase();
            // Tables are created only on the path that shows the login form, so they exist before
            // any sync writes into them.
            dbhelper.CreateTables(dbwrite);
        }

        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //check manifest permission for the app
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Below API 23 permissions are granted at install and login runs at once; from
                    // 23 up any missing permission brings up the system dialog, and login waits
                    // for onRequestPermissionsResult.
                    if (!hasPermissions(LoginActivity.this, PERMISSIONS)) {
                        ActivityCompat.requestPermissions(LoginActivity.this, PERMISSIONS, REQUEST );
                    }
                    else
                    {
                        login();
                    }

                }else{
                    login();
                }

            }

        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        helper = new Helper(LoginActivity.this);
        switch (requestCode) {
            case REQUEST: {
                // An empty grantResults, which Android delivers when the request is cancelled,
                // counts as a denial. Only the first result is read here, so the whole list is
                // checked again with hasPermissions. Login runs only when every entry of
                // PERMISSIONS is granted, and a partial grant shows the same message as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {

                        if(!hasPermissions(LoginActivity.this, PERMISSIONS)){
                            Snackbar.make(_loginButton,  "All permissions are mandatory to use CL Attendance App", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }else {
                            login();      // all permissions granted call login method
                        }
                }
                else
                    {
                        Snackbar.make(_loginButton, "All permissions are mandatory to use CL Attendance App", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                break;
            }


        }
    }

    /**
     * Returns true without checking anything below API 23, or when context or the list is null;
     * otherwise it returns false at the first permission not granted. Example: with everything
     * granted except CAMERA, the loop returns false on the last entry.
     */
    private static boolean hasPermissions(Context context, String... permissions) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }

            }

        }

        return true;

    }

    /**
     * Reached only after the permission gate passes. A validation error stops here with the field
     * errors shown, and with no network only a snackbar appears and nothing is sent. The map
     * carries the Login API URL under Url next to the two credentials, and the reply arrives later
     * in result.
     */
    public void login() {

            if (validate() == false) {
                return;
            }

            // Focus leaves the text fields first; hideWindowSoftInput then hides the keyboard
            // using the window token of whichever view holds focus.
            requestFocus(_loginButton);
            hideWindowSoftInput();

            String UserID = _emailText.getText().toString();
            String Password = _passwordText.getText().toString();

            if (helper.checknetwork()) {

                String url = helper.getApiUrl("Login");
                HashMap<String, String> userData = new HashMap<String, String>();
                userData.put("Url", url);
                userData.put("UserID", UserID);
                userData.put("Password", Password);

                service.callApi(LoginActivity.this, userData);

            } else {
                Snackbar.make(_emailText, helper.GetNetworkMessage(), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
    }

    /**
     * The window's soft input mode changes only when the view actually takes focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * If there is no input service or no focused view, the keyboard is left as it is.
     */
    private void hideWindowSoftInput() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager != null)
            if (getCurrentFocus() != null)
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Both fields are checked on every call, so an empty user ID and an empty password show their
     * errors together, and a filled field has any earlier error cleared. Whitespace counts as
     * filled, since only isEmpty is tested.
     */
    public boolean validate() {
        boolean valid = true;

        String UserID = _emailText.getText().toString();
        String Password = _passwordText.getText().toString();

        if (UserID.isEmpty()) {
            _emailText.setError("User ID is required");
            valid = false;
        } else {
            _emailText.setError(null);
        }

        if (Password.isEmpty()) {
            _passwordText.setError("Password is required");
            valid = false;
        } else {
            _passwordText.setError(null);
        }

        return valid;
    }
    @Override
    public void onBackPressed() {

        helper.exitwarning();
    }

    @Override
    public void result(String response, ProgressDialog loader) {
        try {
            JSONObject json = new JSONObject(response);
            switch (json.get("status").toString()) {
                case "success":
                    loader.dismiss();
                    //parse JSON result here and put in session variables that will be required to access API

                    //userDetails
                    JSONObject j = new JSONObject(json.getString("data"));
                    // data is read as a string and parsed again, so it works whether the server
                    // sends it as a nested object or as a JSON-encoded string.
                    String AppUserID = j.getString("AppUserID");
                    String UserName = j.getString("UserName");
                    String DepotID = j.getString("DepotID");
                    String AuthKey = j.getString("AuthKey");

                    // Stored before the sync starts because each sync URL reads these values back
                    // from Helper. Every sync error path blanks all four again, which sends the
                    // next launch back to this screen.
                    helper.setUserDetails(AppUserID,UserName,DepotID,AuthKey);

                    //set last synced time in shared pref
                    helper.setLastSyncedTime();

                    //remove all data from current app
                    removeAllData();

                    //call API for data to add in CL table
                    syncCLUsers();

                    break;

                case "fail":
                    loader.dismiss();
                    Snackbar.make(_emailText, json.get("message").toString(), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    break;

                case "exception":
                    loader.dismiss();
                    Snackbar.make(_emailText, helper.GetExceptionMessage() , Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                break;
            }
        } catch (Exception ex) {
            loader.dismiss();
            Snackbar.make(_emailText, helper.GetExceptionMessage(), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Empties the four tables the sync fills, so rows left by an earlier user never mix with the
     * freshly downloaded ones. Deleting with a null where clause removes every row and keeps the
     * table structure.
     */
    public void removeAllData()
    {
        SQLiteDatabase dbwrite = dbhelper.getWritableDatabase();
        dbwrite.delete("tblMstCL",null,null);
        dbwrite.delete("tblAttnData",null,null);
        dbwrite.delete("tblMstCLContractors",null,null);
        dbwrite.delete("tblMstJobProfiles",null,null);
    }

    private void syncCLUsers() {
        // The loader field is created only here, on the first step, and stays shown across the
        // whole chain. It cannot be cancelled, so the user waits until the last step or an error
        // dismisses it.
        loader = new ProgressDialog(LoginActivity.this);
        loader.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loader.setIcon(R.drawable.logo_ic);
        loader.setTitle("CL Attendance App");
        loader.setMessage("Syncing.Please wait.....");
        loader.setCancelable(false);
        loader.setIndeterminate(true);
        loader.show();

        mRequestQueue = Volley.newRequestQueue(this);
        String url = helper.getApiUrl("GetCLs") + "?depotID=" + helper.getDepotID() + "&userID=" + helper.getUserID() + "&authKey=" + helper.getAuthKey();

        // A JsonArrayRequest built from only a URL sends a GET and expects a JSON array body.
        mCLUsersRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(final JSONArray response) {

                // Stored off the main thread, which would otherwise wait on each picture download.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        insertDataIntoMstcl(response);
                    }
                }).start();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("errorhere1443", error.getMessage() + " vv");
                // The rows deleted by removeAllData are not restored, so after this failure all
                // four tables stay empty.
                loader.dismiss();
                helper.setUserDetails("", "", "", "");
            }

        });

        // Add  request to the RequestQueue.
        mRequestQueue.add(mCLUsersRequest);
    }

    private void syncCLAttn() {

        mRequestQueue = Volley.newRequestQueue(this);

        // Requested only after the CL rows are stored, so the attendance rows, which refer to CLs
        // by CLIDinternal, are written after their CLs.
        String url =  helper.getApiUrl("GetLastCLAttn") + "?depotID=" + helper.getDepotID() + "&userID=" + helper.getUserID() + "&authKey=" + helper.getAuthKey();

        mCLAttnRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                insertDataToAttendTable(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                loader.dismiss();
                helper.setUserDetails("", "", "", "");

            }

        });

        // Add  request to the RequestQueue.
        mRequestQueue.add(mCLAttnRequest);
    }

    private void syncContractors() {

        mRequestQueue = Volley.newRequestQueue(this);

        // The endpoint name GetContracters is passed to getApiUrl as it stands, and its reply is
        // read with the matching ContracterName key.
        String url =  helper.getApiUrl("GetContracters") + "?depotID=" + helper.getDepotID() + "&userID=" + helper.getUserID() + "&authKey=" + helper.getAuthKey();

        mContractorsRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                insertDataToContractorTable(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("errorhere144785", error.getMessage() + " vv");
                loader.dismiss();
                helper.setUserDetails("", "", "", "");
            }

        });

        // Add  request to the RequestQueue.
        mRequestQueue.add(mContractorsRequest);
    }

    private void syncJobProfiles() {
        Log.i("here","I am here");
        mRequestQueue = Volley.newRequestQueue(this);

        // This is the last step; its success path in insertDataToJobProfileTable is the only place
        // where this screen is left after a login.
        String url =  helper.getApiUrl("GetJobProfiles") + "?depotID=" + helper.getDepotID() + "&userID=" + helper.getUserID() + "&authKey=" + helper.getAuthKey();

        mJobProfilesRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                insertDataToJobProfileTable(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("error","start ->" + error.getMessage());
                loader.dismiss();
                helper.setUserDetails("", "", "", "");
            }

        });

        // Add  request to the RequestQueue.
        mRequestQueue.add(mJobProfilesRequest);
    }

    /**
     * Each array element becomes one tblMstJobProfiles row of ProfileID and ProfileName. An empty
     * or null array inserts nothing but still completes the sync. A missing key throws partway
     * through, so earlier rows of this array stay inserted while the catch dismisses the loader
     * and blanks the session.
     */
    private void insertDataToJobProfileTable(JSONArray response) {

        SQLiteDatabase dbwrite = dbhelper.getWritableDatabase();
        SQLiteDatabase dbread = dbhelper.getReadableDatabase();


        try {
            if (response != null && response.length() > 0) {
                for (int i = 0; i < response.length(); i++) {
                    ContentValues values = new ContentValues();

                    values.put("ProfileID", response.getJSONObject(i).getString("ProfileID"));
                    values.put("ProfileName", response.getJSONObject(i).getString("ProfileName"));

                    dbwrite.insert("tblMstJobProfiles", null, values);
                }
            }

            // syncCLUsers set loader at the start of the chain. Finishing after startActivity
            // keeps the back button from returning to the login form.
            if(loader!=null) {
                loader.dismiss();

                //sync finished, open CL search
                Intent i = new Intent(LoginActivity.this, CLSearchActivity.class);
                startActivity(i);
                finish();
            }



        } catch (Exception e) {
            if(loader!=null) {
                loader.dismiss();
                helper.setUserDetails("", "", "", "");
            }
            e.printStackTrace();
        }
    }

    /**
     * Only the ContracterName key of each element is stored, into the ContractorName column. After
     * the loop, whether or not anything was inserted, the job-profile step starts; a missing key
     * skips it and ends the chain.
     */
    private void insertDataToContractorTable(JSONArray response) {
        SQLiteDatabase dbwrite = dbhelper.getWritableDatabase();
        SQLiteDatabase dbread = dbhelper.getReadableDatabase();

        try {
            if (response != null && response.length() > 0) {
                for (int i = 0; i < response.length(); i++) {
                    ContentValues values = new ContentValues();
                    values.put("ContractorName", response.getJSONObject(i).getString("ContracterName"));
                    dbwrite.insert("tblMstCLContractors", null, values);
                }
            }

            syncJobProfiles();

        } catch (Exception e) {

            if(loader!=null) {
                loader.dismiss();
                helper.setUserDetails("", "", "", "");
            }
            e.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread started in syncCLUsers. For each CL it maps the JSON fields to
     * tblMstCL columns, turns the two boolean flags into "1" or "0", downloads the profile picture
     * if one is named, and inserts the row unless one with the same CLIDinternal is already there.
     * The attendance step starts only after the whole array is handled.
     */
    private void insertDataIntoMstcl(JSONArray response) {

        SQLiteDatabase dbread = dbhelper.getReadableDatabase();
        SQLiteDatabase dbwrite = dbhelper.getWritableDatabase();
        // Base URL for pictures; each CL's file name is appended after a slash.
        String photoURL = helper.getApiUrl("ProfilePic");

        try {
            if (response != null && response.length() > 0) {
                for (int i = 0; i < response.length(); i++) {
                    ContentValues values = new ContentValues();
                    //replace true with 1 and false with 0
                    String isConsentDone = "0";
                    String isProfilePicDone = "0";

                    // org.json getBoolean accepts a JSON boolean or the strings true and false;
                    // any other value throws and ends the chain.
                    isConsentDone = response.getJSONObject(i).getBoolean("IsConsentDone") ? "1" : "0";
                    isProfilePicDone = response.getJSONObject(i).getBoolean("IsProfilePicDone") ? "1" : "0";

                    //prepare values
                    values.put("CLIDinternal", response.getJSONObject(i).getString("CLIDinternal"));
                    values.put("CLID", response.getJSONObject(i).getString("CLID"));
                    values.put("CLFirstName", response.getJSONObject(i).getString("CLFirstName"));
                    // Reply keys and column names differ in places, such as CLlastName and
                    // MobileNo; each put maps the reply key on the right to the column on the
                    // left.
                    values.put("CLLastName", response.getJSONObject(i).getString("CLlastName"));
                    values.put("MobileNumber", response.getJSONObject(i).getString("MobileNo"));
                    values.put("DepotID", response.getJSONObject(i).getString("DepotID"));
                    values.put("ContractorName", response.getJSONObject(i).getString("ContractorName"));
                    values.put("isConsentDone", isConsentDone);
                    values.put("isProfilePicDone", isProfilePicDone);
                    values.put("ConsentDoc", response.getJSONObject(i).getString("ConsentDoc"));
                    //here local file path will download from URL and will save to local DB.
                    String imagefilename = response.getJSONObject(i).getString("ProfilePic");
                    // profilePic keeps the file name from the reply, while localprofilePic gets
                    // the path produced by the download.
                    values.put("profilePic", imagefilename);
                    values.put("IsSynced", "1");

                    String imagepath = "";

                    // org.json returns the text "null" for a JSON null, so both that and an empty
                    // name skip the download and leave localprofilePic empty.
                    if (!imagefilename.isEmpty() && !imagefilename.equals("null")) {
                        String photoURLDownload = photoURL + "/" + imagefilename;

                        //code for download file in background.
                        HashMap<String, String> photoDetails = new HashMap<String, String>();
                        photoDetails.put("Url", photoURLDownload);
                        photoDetails.put("ProfilePic", imagefilename);

                        DownloadTask asyncTasks = new DownloadTask();
                        // get blocks this worker thread until the download ends, so pictures are
                        // fetched one after another and each row is inserted with its final path.
                        // A failed download returns an empty path rather than throwing.
                        imagepath = asyncTasks.execute(photoDetails).get();
                    }

                    values.put("localprofilePic", imagepath);

                    String consentDocfilename = "";

                    // No consent document is downloaded during this sync, so localConsentDoc is
                    // always stored empty.
                    values.put("localConsentDoc", consentDocfilename);

                    values.put("JobProfileID", response.getJSONObject(i).getString("JobProfileID"));

                    // Because removeAllData emptied the table first, this check skips only a later
                    // element with the same CLIDinternal within this same reply; the first such
                    // element is kept.
                    cursor = dbread.rawQuery("select * from tblMstCL where CLIDinternal=?", new String[]{response.getJSONObject(i).getString("CLIDinternal")});

                    if (cursor.getCount() <= 0) {
                        dbwrite.insert("tblMstCL", null, values);
                    }
                    cursor.close();
                }
            }

            //next we need to sync CLs attendance
            syncCLAttn();


        } catch (Exception e) {
            if(loader!=null) {
            loader.dismiss();
            helper.setUserDetails("", "", "", "");
            }
            Log.i("errorhere14","error" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Writes one tblAttnData row per element, keyed by EntryID and tied to its CL through the
     * reply's CLIdInternal value. Each time is stored twice: as text with the T replaced by a
     * space, and as a number in the matching float column.
     */
    private void insertDataToAttendTable(JSONArray response) {

        SQLiteDatabase dbwrite = dbhelper.getWritableDatabase();
        SQLiteDatabase dbread = dbhelper.getReadableDatabase();

        try {
            if (response != null && response.length() > 0) {
                for (int i = 0; i < response.length(); i++) {
                    ContentValues values = new ContentValues();

                    values.put("EntryID", response.getJSONObject(i).getString("EntryID"));

                    //CL this entry belongs to
                    values.put("CLIDinternal", response.getJSONObject(i).getString("CLIdInternal"));

                    String InDt = response.getJSONObject(i).getString("InTime");
                    // A time of the form YYYY-MM-DDTHH:MM:SS is stored as YYYY-MM-DD HH:MM:SS,
                    // while the text "null" has no T and is stored unchanged.
                    values.put("InDt",InDt.replace("T", " "));

                    // The "null" and empty cases must be caught before parsing. Otherwise
                    // Double.parseDouble throws, the catch ends the sync chain, and contractors and
                    // job profiles are never fetched.
                    if(InDt.equals("null")|| InDt.isEmpty())
                    {
                        values.put("InDtFloat", 0);
                    }else {
                        // Removing T, dashes and colons leaves the digits YYYYMMDDHHMMSS, so times
                        // in that form compare in time order as numbers; any fractional seconds
                        // stay after the decimal point.
                        double inDtFloat = Double.parseDouble(InDt.replace("T", "").replace("-", "").replace(":", ""));
                        values.put("InDtFloat", inDtFloat);
                    }

                    String OutDt = response.getJSONObject(i).getString("OutTime");
                    values.put("OutDt",OutDt.replace("T", " "));
                    if(OutDt.equals("null") || OutDt.isEmpty())
                    {
                        // A missing out time gets 0 in OutDtFloat, the same as a missing in time.
                        values.put("OutDtFloat", 0);
                    }else {
                        double outDtFloat = Double.parseDouble(OutDt.replace("T", "").replace("-", "").replace(":", ""));
                        values.put("OutDtFloat", outDtFloat);
                    }


                    // No attendance picture is downloaded in this sync, so AttnPic is always
                    // blank; IsSynced is set to "1" as for the CL rows.
                    values.put("AttnPic", "");
                    values.put("IsSynced", "1");

                    dbwrite.insert("tblAttnData", null, values);
                }
            }

            //sync remaining table out from here;
            syncContractors();


        } catch (Exception e) {
            if(loader!=null) {
                loader.dismiss();
                helper.setUserDetails("", "", "", "");
            }
            e.printStackTrace();
        }
    }

    /**
     * Downloads one picture from the Url entry, writes it as a JPEG under the ProfilePic name in
     * the public DCIM/Camera folder and returns its absolute path. insertDataIntoMstcl runs it and
     * waits on get, so the returned string is the result that counts. Any failure returns an empty
     * string.
     */
    private class DownloadTask extends AsyncTask<HashMap<String, String>, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            String imagefilename = params[0].get("ProfilePic");
            URL url = null;
            String filepath="";

            try {
                // A malformed URL leaves url null; openConnection then throws, and the outer catch
                // turns that into an empty path.
                url = new URL(params[0].get("Url"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            File file= null;
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                // The stream is decoded into a bitmap and encoded again, so the saved file is a
                // JPEG at quality 100 whatever format the server sent.
                Bitmap mBitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
                inputStream.close();
                urlConnection.disconnect();

                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"Camera");

                // mkdir creates only the last folder level, so DCIM itself must already exist.
                if (!folder.exists()) {
                    folder.mkdir();
                }

                file = new File(folder,imagefilename);

                // The name comes from the server reply, so a name that would resolve outside the
                // folder, such as one starting with ../, is rejected; the outer catch then returns
                // an empty path.
                if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid file name: " + imagefilename);
                }

                try{
                    FileOutputStream outputStream=new FileOutputStream(file);
                    mBitmap.compress(Bitmap.CompressFormat.JPEG,100,outputStream);
                    outputStream.flush();
                    outputStream.close();


                } catch(IOException e){
                    e.printStackTrace();
                    // Rethrown so the outer catch returns an empty path instead of the path of a
                    // file that was not fully written.
                    throw e;
                }

                // Going through a file: URI and getPath gives the plain absolute path that is
                // stored in localprofilePic.
                Uri newUri=Uri.parse("file:"+file.getAbsolutePath());
                filepath=newUri.getPath();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return filepath;
        }

        @Override
        protected void onPostExecute(String result) {
            // Only logs the result; the path reaches the caller through get.
            Log.i("responseresult",result + " cdf");
        }
    }
}
