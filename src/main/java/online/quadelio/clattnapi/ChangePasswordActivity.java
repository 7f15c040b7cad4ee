/*
 * Screen for changing the account password. It checks three text fields and, when the network is
 * up, sends the user ID, auth key, old password and new password through Service.callApi. It then
 * reads the JSON reply in result. The reply's status string picks one of four outcomes: show the
 * message from the data object, show the server's message, log out, or show a generic error.
 * Helper supplies the endpoint URL, credentials and messages, and also handles logout from the
 * menu or when the activity restarts without a stored user ID.
 */
package online.quadelio.clattnapi;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

import online.quadelio.clattnapi.Services.Service;
import online.quadelio.clattnapi.Utils.Helper;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity implements Service.Result{

    //Global Variables
    Button btnUpdatePassword;
    EditText input_oldpassword,input_password,input_confirmpassword;
    Helper helper;
    /**
     * Built when the activity is constructed, passing this activity, which implements
     * Service.Result, so the reply is delivered to result below.
     */
    Service service = new Service(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Change Password");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created in onCreate because it needs the activity; UpdatePassword, result, the menu
        // handler and onRestart all rely on it being set.
        helper = new Helper(ChangePasswordActivity.this);

        //Field Initializations
        input_oldpassword = findViewById(R.id.input_oldpassword);
        input_password = findViewById(R.id.input_password);
        input_confirmpassword = findViewById(R.id.input_confirmpassword);

        //Button Initialization
        btnUpdatePassword = findViewById(R.id.btnUpdatePassword);
        btnUpdatePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdatePassword();
            }
        });
    }

    public void UpdatePassword() {
        // validate has already marked each failing field with an error, so returning here only
        // stops the request.
        if (!validate()) {
            return;
        }
        // Focus moves to the button before the keyboard is hidden, so hideWindowSoftInput uses the
        // button's window token rather than a text field's.
        requestFocus(btnUpdatePassword);
        hideWindowSoftInput();

        String OldPassword,NewPassword;
        OldPassword=input_oldpassword.getText().toString();
        NewPassword=input_password.getText().toString();

        //Check Network Status
        // No request is sent while offline. Only the snackbar is shown.
        if(helper.checknetwork()) {
            //Build Paramaters for Api Call
            String Url = helper.getApiUrl("ChangePassword");
            // The endpoint goes in the same map as the request fields, under the key Url.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("Url", Url);
            params.put("UserID", helper.getUserID() );
            params.put("AuthKey", helper.getAuthKey() );
            params.put("OldPassword", OldPassword);
            params.put("NewPassword", NewPassword);
            service.callApi(ChangePasswordActivity.this, params);
        } else {
            Snackbar.make(btnUpdatePassword, helper.GetNetworkMessage(), Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    private void requestFocus(View view) {
        // The soft input mode is only changed when the view actually takes focus; requestFocus
        // returns false otherwise.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Hides the soft keyboard
     */
    private void hideWindowSoftInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // getCurrentFocus returns null when no view has focus, and the system service may be
        // absent, so both are checked before hiding.
        if (inputMethodManager != null && getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public boolean validate() {
        // Every field is checked rather than stopping at the first failure, so all errors show at
        // once; a field that passes has its old error cleared.
        boolean valid = true;

        String oldpassword = input_oldpassword.getText().toString();
        String password = input_password.getText().toString();
        String confirmpassword = input_confirmpassword.getText().toString();

        if (oldpassword.isEmpty()) {
            input_oldpassword.setError("Old Password is required");
            valid = false;
        } else {
            input_oldpassword.setError(null);
        }

        if (password.isEmpty()) {
            input_password.setError("New Password is required");
            valid = false;
        } else {
            input_password.setError(null);
        }

        if (confirmpassword.isEmpty()) {
            input_confirmpassword.setError("Confirm Password is required");
            valid = false;
        } else {
            input_confirmpassword.setError(null);
        }

        // This runs after the empty check on the confirm field. For example, with an empty confirm
        // field and new password "abc", the mismatch message replaces "Confirm Password is
        // required".
        if(!confirmpassword.equals(password)) {
            input_confirmpassword.setError("Confirm & New password does not match");
            valid = false;
        }else {
            input_confirmpassword.setError(null);
        }
        return valid;
    }

    @Override
    public void result(String output, ProgressDialog pd) {
        try {
            JSONObject reader = new JSONObject(output);
            String status = reader.get("status").toString();
            // Status strings are mapped to numbers first; any other status leaves -1, which
            // matches no case in the second switch.
            int iCse = -1;
            switch (status) {
                case "success":
                    iCse = 0;
                    break;
                case "fail":
                    iCse = 1;
                    break;
                case "logout":
                    iCse = 2;
                    break;
                case "exception":
                    iCse = 3;
                    break;
            }
            switch (iCse) {
                case 0:
                    pd.dismiss();
                    // On success, the "data" field holds JSON text that is parsed again to read
                    // its "Message".
                    JSONObject returnobject = new JSONObject(reader.getString("data"));
                    String message = returnobject.getString("Message");
                    Snackbar.make(btnUpdatePassword, message, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    break;
                case 1:
                    pd.dismiss();
                    Snackbar.make(btnUpdatePassword, reader.get("message").toString(), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    break;
                case 2:
                    helper.LogoutInvalidUser();
                    break;
                case 3:
                    pd.dismiss();
                    Snackbar.make(btnUpdatePassword, helper.GetExceptionMessage(), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    break;
            }
        } catch (Exception e) {
            // Any parse failure or missing key, including "status", "data" or "Message", lands
            // here: the dialog is dismissed and the generic error is shown.
            pd.dismiss();
            Snackbar.make(btnUpdatePassword, helper.GetExceptionMessage(),Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.logot_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the logout item is handled here; every item, including the home-up arrow, is still
        // passed to super.
        if (id == R.id.logout) {
            helper.logoutwarning();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        // When the user returns to this screen, an empty stored user ID triggers the invalid-user
        // logout before the normal restart runs.
        if(helper.getUserID().isEmpty()){
            helper.LogoutInvalidUser();
        }
        super.onRestart();
    }
}
