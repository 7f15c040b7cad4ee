/*
 * Shows the people who have checked in but have no check-out yet, earliest check-in first.
 * UpdateList joins the master table to the attendance table on CLIDinternal and keeps rows whose
 * OutDtFloat is 0. It turns each row into a JSONObject of display-ready strings and hands the
 * array to the inner adapter, which draws the name, CLID, mobile number, check-in time and a
 * profile photo read from a local file path. Tapping a row opens CLAttendanceActivity with that
 * row's CLIDinternal. The list is built in onCreate and rebuilt on each restart while Helper
 * reports a user ID.
 */
package online.quadelio.clattnapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import online.quadelio.clattnapi.Database.DatabaseHelper;
import online.quadelio.clattnapi.Utils.Helper;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnCheckedOutListActivity extends AppCompatActivity {
    ListView listview;
    /**
     * Created once in onCreate over the initial empty array; new rows reach it only through
     * NotifyDataChange.
     */
    UnCheckedOutListAdapter adapter;
    /**
     * Built by UpdateList and passed to NotifyDataChange once every row is built. The click
     * listener reads rows by position from the adapter's array, the one on screen.
     */
    JSONArray searchData = new JSONArray();

    Helper helper;
    private DatabaseHelper dbhelper;
    /**
     * Held as a field, but opened and closed within each UpdateList call.
     */
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_un_checked_out_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Pending Checkout");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listview = findViewById(R.id.listview);
        // The DatabaseHelper constructor opens the database, so any missing tables exist before
        // UpdateList queries them.
        dbhelper = new DatabaseHelper(UnCheckedOutListActivity.this);
        helper = new Helper(UnCheckedOutListActivity.this);

        // The adapter must exist before UpdateList runs, because UpdateList ends by calling
        // adapter.NotifyDataChange.
        this.adapter = new UnCheckedOutListAdapter(this, searchData);

        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {

                    // getString throws when a key is missing, and the empty catch then makes the
                    // tap do nothing.
                    JSONObject objData = adapter.data.getJSONObject(position);
                    String strConsentDocStatus = objData.getString("isConsentDone");
                    String strProfilePicStatus = objData.getString("isProfilePicDone");
                    String strCLIDinternal = objData.getString("CLIDinternal");
                    Intent i = new Intent(UnCheckedOutListActivity.this, CLAttendanceActivity.class);
                    i.putExtra("CLIDinternal",strCLIDinternal);
                    startActivity(i);

                } catch (Exception e) {

                }
            }
        });
        UpdateList();

    }


    /**
     * Draws each JSONObject in data as one row; getItem and getItemId both return the position
     * itself, so callers index data directly.
     */
    public class UnCheckedOutListAdapter extends BaseAdapter {

        /**
         * The constructor stores the caller's array itself, not a copy, and NotifyDataChange
         * replaces it with another array.
         */
        JSONArray data = new JSONArray();
        private Activity activity;
        private LayoutInflater inflater = null;

        public UnCheckedOutListAdapter(Activity a, JSONArray dt) {
            activity = a;
            data = dt;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return data.length();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // Inflates only when no recycled view is supplied; a reused view keeps its old text
            // until the lines below overwrite it.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.cl__uncheckout_search_list_item, null);
            }

            TextView txtName = vi.findViewById(R.id.txtName);
            TextView txtMobileNo = vi.findViewById(R.id.txtMobileNo);
            ImageView imgUser = vi.findViewById(R.id.imgUser);
            TextView txtStatus = vi.findViewById(R.id.txtStatus);
            // A recycled view may still show the photo of the row it held before.
            imgUser.setImageDrawable(null);
            File imgFileProfilePic = null;

            try {
                JSONObject objData = data.getJSONObject(position);
                String strConsentDocStatus = objData.getString("isConsentDone");
                String strProfilePicStatus = objData.getString("isProfilePicDone");
                String strCLID = objData.getString("strCLID");
                // A CLID stored as the text "null" counts as empty; CLID A12 shows as "name
                // (A12)", and an empty one adds nothing after the name.
                if (!strCLID.isEmpty() && !strCLID.equals("null"))
                {
                    strCLID = " (" +strCLID+")" ;
                }
                else
                {
                    strCLID = "" ;
                }
                txtName.setText(objData.getString("strName")+strCLID);
                txtMobileNo.setText(objData.getString("strMobileNumber"));

                txtStatus.setText("Checked In : "+objData.getString("InDt"));
                String strprofileimagepath = objData.getString("imgProfilePic");
                // An empty or "null" path returns early, leaving the image cleared above.
                if(strprofileimagepath.equals("null") || strprofileimagepath.isEmpty())
                {
                    return vi;
                }
                imgFileProfilePic = new File(strprofileimagepath);
            } catch (Exception e) {
                Log.i("total", e.getMessage());
                // On any JSON error the row is returned as far as it was filled, so a recycled
                // view keeps its old text in the fields not yet set.
                return vi;
            }
            try {

                // decodeFile returns null for a missing or undecodable file, which leaves the
                // cleared image in place.
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFileProfilePic.getAbsolutePath());
                if(myBitmap != null) {
                    imgUser.setImageBitmap(myBitmap);
                }

            } catch (Exception e1) {

            }

            return vi;
        }

        /**
         * Swaps in the new array and tells the ListView to redraw. This must run on the UI thread,
         * which holds here because UpdateList is called from onCreate and onRestart.
         */
        public void NotifyDataChange(JSONArray objData) {
            data = objData;
            Log.i("totalrecord",objData.toString());
            notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the whole list from the database on each call. It queries, converts every row, and
     * only then hands the new array to the adapter, so the screen changes once per call.
     */
    public void UpdateList()
    {
        SQLiteDatabase dbRead = dbhelper.getReadableDatabase();
        try {
            searchData = new JSONArray();
            // getColumnIndex below finds each selected column by its bare name, which works
            // because no two of the nine selected columns share a name.
            String queryCL = "select mst." + dbhelper.COL_19 + ", mst." + dbhelper.COL_4 + ", mst." + dbhelper.COL_5 + ",mst." + dbhelper.COL_6 + ",mst." + dbhelper.COL_3 + ",mst." + dbhelper.COL_8 + ",mst." + dbhelper.COL_9 + ",mst." + dbhelper.COL_2 + ", attn." + dbhelper.COL_15;
            queryCL += " from " +  dbhelper.MSTCL_TABLE_NAME + " as mst ";
            // The inner join drops attendance rows with no matching master row and lists a person
            // once for each open attendance row.
            queryCL += " inner join " + dbhelper.ATTEND_TABLE_NAME + " as attn on mst." +  dbhelper.COL_2 + " = attn." + dbhelper.COL_14 + "";
            queryCL += " where  attn." + dbhelper.COL_22 +"=0 "; // Not checked out yet
            queryCL += " order by attn." + dbhelper.COL_21 +" asc "; // In Date float values
            cursor = dbRead.rawQuery(queryCL,null);
            int iSearchRecord = cursor.getCount();

            // The count is taken before the rows are read; three open check-ins give the title
            // "Pending Checkout(3)".
            setTitle("Pending Checkout("+iSearchRecord+")");
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    String  strName ="";
                    String  strMobileNumber ="";
                    String  strProfilePic ="";
                    String  strProfilePicStatus ="";
                    String  strConsentDocStatus ="";
                    String  strCLIDinternal ="";
                    String  strInDt ="";


                    strProfilePic = cursor.getString(cursor.getColumnIndex(dbhelper.COL_19));
                    String fname = cursor.getString(cursor.getColumnIndex(dbhelper.COL_4));
                    String lname = cursor.getString(cursor.getColumnIndex(dbhelper.COL_5));
                    // The text "null" is treated as absent. A first name "A" with last name "null"
                    // gives "A ", and both absent give an empty name.
                    if (!fname.equals("null") && !fname.isEmpty()) {
                        strName = fname + " ";
                    }

                    if (!lname.equals("null") && !lname.isEmpty()) {
                        strName += lname;
                    }

                    strMobileNumber = cursor.getString(cursor.getColumnIndex(dbhelper.COL_6));
                    String clidexternal = cursor.getString(cursor.getColumnIndex(dbhelper.COL_3));
                    if(strMobileNumber.isEmpty() || strMobileNumber.equals("null"))
                    {
                        // Stands in for a missing number so the row never shows a blank or the
                        // word null.
                        strMobileNumber = "Mobile No. not present";
                    }
                    strConsentDocStatus = cursor.getString(cursor.getColumnIndex(dbhelper.COL_8));
                    strProfilePicStatus = cursor.getString(cursor.getColumnIndex(dbhelper.COL_9));
                    strCLIDinternal = cursor.getString(cursor.getColumnIndex(dbhelper.COL_2));


                    strInDt = cursor.getString(cursor.getColumnIndex(dbhelper.COL_15));


                    JSONObject dt = new JSONObject();
                    dt.put("strName",strName);
                    dt.put("strMobileNumber",strMobileNumber);
                    dt.put("strCLID",clidexternal);
                    dt.put("isProfilePicDone",strProfilePicStatus);
                    dt.put("isConsentDone",strConsentDocStatus);

                    dt.put("CLIDinternal",strCLIDinternal);
                    dt.put("imgProfilePic",strProfilePic);

                    // Converts the stored yyyy-MM-dd HH:mm:ss text to dd-MMM-yyyy HH:mm:ss, whose
                    // month is an abbreviation in the default locale. If parsing fails, the stored
                    // text is shown unchanged.
                    SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        SimpleDateFormat output = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
                        Date d = input.parse(strInDt);
                        strInDt = output.format(d);

                    } catch (ParseException e) {
                        Log.i("totalrecord", "mm"+e.getMessage());
                        e.printStackTrace();
                    }

                    dt.put("InDt",strInDt);

                    searchData.put(dt);


                }
            }
            // Runs only after every row is built, so the click listener never sees a half-filled
            // array.
            adapter.NotifyDataChange(searchData);

        } catch (Exception e) {
            // Any failure in the query or in building the JSON is logged and NotifyDataChange is
            // skipped, so the screen keeps its previous rows.
            Log.i("totalrecord", "mm"+e.getMessage());
            e.printStackTrace();
        }
        // The helper's database is closed on every call, and the next getReadableDatabase reopens
        // it.
        cursor.close();
        dbRead.close();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // supportFinishAfterTransition lets any shared-element return transition play before
            // the activity closes.
            this.supportFinishAfterTransition();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {

        // onRestart runs when the user comes back to this screen, so the list is reloaded to show
        // changes made elsewhere. An empty user ID calls LogoutInvalidUser instead of reloading.
        if(helper.getUserID().isEmpty())
        {
            helper.LogoutInvalidUser() ;
        }
        else
        {
            UpdateList();
        }


        super.onRestart();
    }



}
