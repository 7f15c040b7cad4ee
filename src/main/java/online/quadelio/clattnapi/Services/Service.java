/*
 * Runs API calls on a background thread and hands each reply back through the Result callback.
 * callApi and callGetApi store the context, the method and the extra parameters in fields, then
 * start an AsyncApi task. The task shows a non-cancelable spinner and calls RequestHandler with
 * the user ID and auth key read from Helper. Back on the main thread, it either logs the user out
 * or passes the reply and the spinner dialog to the callback, which receives the dialog without it
 * having been dismissed here.
 */
package online.quadelio.clattnapi.Services;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import online.quadelio.clattnapi.R;
import online.quadelio.clattnapi.Utils.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class Service {
    Result Result;
    Context context;
    /**
     * Kept across calls on the same Service: a call without extra maps reuses the map stored by an
     * earlier call, and the first such call uses this empty map.
     */
    HashMap<String, List<String>> paramsArr = new HashMap<>();
    String Method = "";
    public Service(Result Result) {
        this.Result = Result;
    }
    public void callApi(Context context, HashMap<String, String> hmap, HashMap<String, List<String>> ...headers) {
        this.context = context;
        // An empty Method selects the POST branch in doInBackground; "Get" selects sendGetRequest.
        this.Method = "";
        if (headers != null && headers.length > 0) {
            paramsArr = headers[0];
        }
        AsyncApi asyncApi = new AsyncApi();
        asyncApi.execute(hmap);
    }

    public void callGetApi(Context context, HashMap<String, String> pairs, HashMap<String, List<String>> ...headers) {
        this.context = context;
        Method = "Get";
        if (headers != null && headers.length > 0) {
            paramsArr = headers[0];
        }
        AsyncApi asyncApi = new AsyncApi();
        asyncApi.execute(pairs);
    }

    public interface Result {
        public void result(String response,  ProgressDialog loader);
    }
    private class AsyncApi extends AsyncTask<HashMap<String, String>, Void, String> {
        HttpURLConnection conn;
        /**
         * Field initializers run when AsyncApi is constructed, so context must already be set,
         * which is why callApi and callGetApi assign it before creating the task.
         */
        ProgressDialog loader = new ProgressDialog(context);
        Helper helper = new Helper(context);
        URL url = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loader.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loader.setIcon(R.drawable.logo_ic);
            loader.setTitle("CL Attendance App");
            loader.setMessage("Loading.Please wait.....");
            loader.setCancelable(false);
            loader.setIndeterminate(true);
            loader.show();
        }
        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            RequestHandler requestHandler = new RequestHandler();
            String result;

            switch (Method){
                case "Get":
                    result = requestHandler.sendGetRequest(params[0],helper.getUserID(),helper.getAuthKey(),
                            paramsArr);
                    break;
                default:
                    if(paramsArr != null){
                        result = requestHandler.sendPostRequest(params[0],helper.getUserID(),helper.getAuthKey(),
                                paramsArr);
                    }else{
                        result = requestHandler.sendPostRequest(params[0],helper.getUserID(),helper.getAuthKey());
                    }
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Helper helper = new Helper(context);

            try {
                JSONObject object = new JSONObject(result);
                // Only a status equal to "Logout" after trimming leads to logout. Every other
                // status, and a reply that cannot be read, goes to the callback.
                if (object.getString("status").trim().equals("Logout")) {
                    helper.LogoutInvalidUser();
                } else {
                    Result.result(result,loader);
                }
            }catch (JSONException e) {
                e.printStackTrace();
                Result.result(result,loader);
            }
        }
    }
}
