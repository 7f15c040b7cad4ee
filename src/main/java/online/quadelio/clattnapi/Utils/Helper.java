/*
 * Keeps the signed-in user's session in the private "UserPref" shared preferences and adds small
 * UI and utility helpers around it. Setters stage values in the one editor of each Helper and
 * write them out. Getters return an empty string for a missing value, and RequestHandler then
 * sends no header. LogoutInvalidUser erases every stored value and opens the login screen; it is
 * reached from the logout dialog and from Service when a reply's status is "Logout". The other
 * methods hash text with MD5, check connectivity and build API addresses from a raw JSON resource.
 */
package online.quadelio.clattnapi.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import online.quadelio.clattnapi.LoginActivity;
import online.quadelio.clattnapi.R;

import org.json.JSONObject;

public class Helper {
    Context context;
    SharedPreferences sharedPreferences;
    /**
     * One editor is shared by all setters and by LogoutInvalidUser of this instance.
     */
    SharedPreferences.Editor sharedPreferenceedit;

    public Helper(Context context) {
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences("UserPref", Context.MODE_PRIVATE);
        this.sharedPreferenceedit = this.sharedPreferences.edit();
    }

    /**
     * Returns 32 lowercase hex digits for the 16-byte digest; the input bytes use the platform
     * default charset.
     */
    public String md5(String s) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(s.getBytes());
        byte byteData[] = md5.digest();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < byteData.length; i++) {
            // Adding 0x100 forces three hex digits so substring(1) keeps two with a leading zero:
            // byte 0x0a gives 10+256=266, "10a", then "0a".
            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    public void setUserDetails(String UserID, String UserName, String DepotID, String AuthKey) {
        sharedPreferenceedit.putString("UserID", UserID);
        sharedPreferenceedit.putString("DepotID", DepotID);
        sharedPreferenceedit.putString("UserName", UserName);
        sharedPreferenceedit.putString("AuthKey", AuthKey);
        // commit writes synchronously before returning, while LogoutInvalidUser uses apply, which
        // writes in the background.
        sharedPreferenceedit.commit();
    }

    public void setLastSyncedTime() {
        Date currentDate = Calendar.getInstance().getTime();
        // Day, abbreviated month name in the device's default locale, four-digit year and 24-hour
        // time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        String date = dateFormat.format(currentDate);
        this.sharedPreferenceedit.putString("LastSyncedTiming", date);
        this.sharedPreferenceedit.commit();
    }

    public String getLastSyncedTime() {
        String date = this.sharedPreferences.getString("LastSyncedTiming", "");
        // An empty value means no sync has been recorded, so a fixed text follows the same prefix.
        date = !date.isEmpty() ? "Synced On : " + date : "Synced On : no current synced timing";
        return date;
    }

    /**
     * The empty default makes RequestHandler leave out the AuthKey header.
     */
    public String getAuthKey() {
        return this.sharedPreferences.getString("AuthKey", "");
    }

    public String getUserID() {
        return this.sharedPreferences.getString("UserID", "");
    }

    public String getUserName() {
        return this.sharedPreferences.getString("UserName", "");
    }

    public String getDepotID() {
        return this.sharedPreferences.getString("DepotID", "");
    }

    public void logoutwarning() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
        dialog.setTitle("Confirmation");
        dialog.setMessage("Are you sure want to logout?");
        dialog.setIcon(R.mipmap.logo);
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Confirming reuses the same logout path as an invalid-user reply.
                LogoutInvalidUser();
            }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    public void exitwarning() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
        dialog.setTitle("Confirmation");
        dialog.setMessage("Are you sure want to exit now?");
        dialog.setIcon(R.mipmap.logo);
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // The home intent only moves the app to the background; the current activity is
                // not finished. context must be an Activity for the cast.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ((Activity) context).startActivity(intent);
            }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Any exception from the check is printed and reported as no network.
     */
    public boolean checknetwork() {
        boolean network = false;
        try {
            network = isNetworkAvailable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return network;
    }

    public boolean isNetworkAvailable() throws InterruptedException, IOException {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        } else
            return false;
    }

    public void LogoutInvalidUser() {
        // clear removes every key, including LastSyncedTiming, not only the login values.
        this.sharedPreferenceedit.clear();
        this.sharedPreferenceedit.apply();
        // context must be an Activity, and finishing it removes the current screen from the back
        // stack after the login screen starts.
        Intent mainIntent = new Intent(context, LoginActivity.class);
        ((Activity) context).startActivity(mainIntent);
        ((Activity) context).finish();
    }
    public String getApiUrl(String file) {
        Resources resources = context.getResources();

        // Reads the whole raw resource one byte at a time; out.toString decodes it with the
        // default charset.
        InputStream inputStream = resources.openRawResource(R.raw.urllist);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            int i = inputStream.read();
            while (i != -1) {
                out.write(i);
                i = inputStream.read();
            }
            inputStream.close();
            JSONObject urlObject = new JSONObject(out.toString());
            Object domain = urlObject.get("Domain");
            // A missing key makes get throw, so the method falls through to "fail"; with Domain
            // "A/" and the file's entry "login" the result is "A/login".
            Object api = urlObject.get(file);
            String url = domain.toString() + api.toString();
            return url;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // "fail" has no protocol, so passing it on as "Url" makes new URL throw
        // MalformedURLException in RequestHandler.
        return "fail";
    }
    /**
     * Multiplies by π/180, so 180 degrees becomes π.
     */
    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /**
     * Inverse of deg2rad: π/2 radians becomes 90 degrees.
     */
    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }
    public String GetExceptionMessage() {
        return "Something went wrong, please retry.";
    }
    public String GetNetworkMessage() {
        return "Please check your Internet Connection and try again!";
    }
}
