/*
 * Sends HTTP POST and GET requests and turns each reply into a JSON-style string for the caller to
 * parse. Both request methods read the target address from the "Url" entry of the main parameter
 * map and remove it, so the entries left over become the form body or the query string. They add
 * UserID and AuthKey headers when those values are non-empty. sendPostRequest wraps each outcome
 * in an envelope whose status is success, fail, logout or exception. sendGetRequest returns the
 * raw body on HTTP 200 and an envelope otherwise, and getPostDataString builds the encoded query
 * for the GET path.
 */
package online.quadelio.clattnapi.Services;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RequestHandler {
    /**
     * Never throws: any exception, including a missing or malformed "Url", becomes an envelope
     * with status exception and the exception's message.
     */
    public String sendPostRequest(
            HashMap<String, String> paramsArrmain,
            String userID, String AuthKey,
            HashMap<String, List<String>>... paramsArr
    ) {
        HttpURLConnection conn = null;
        try {
            String Url = paramsArrmain.get("Url");
            // Removing the entry changes the caller's map, so a second call with the same map
            // finds no "Url", and new URL(null) fails into the exception envelope.
            paramsArrmain.remove("Url");
            URL url = new URL(Url);
            conn = (HttpURLConnection) url.openConnection();
            // 120000 ms is two minutes to connect; the read timeout stays at the platform default.
            conn.setConnectTimeout(120000);
            conn.setRequestMethod("POST");

            if (userID.isEmpty() == false && userID != null && userID.equals("") == false)
                conn.setRequestProperty("UserID", userID);
            if (AuthKey.isEmpty() == false && AuthKey != null && AuthKey.equals("") == false)
                conn.setRequestProperty("AuthKey", AuthKey);
            conn.setDoOutput(true);
            Uri.Builder uriBuilder = new Uri.Builder();
            // A body is written only when at least one entry besides "Url" remains; otherwise the
            // list parameters in paramsArr are not sent either.
            if (paramsArrmain.entrySet() != null && paramsArrmain.entrySet().size() > 0) {
                conn.setDoInput(true);
                for (Map.Entry<String, String> me : paramsArrmain.entrySet())
                    uriBuilder.appendQueryParameter(me.getKey(), me.getValue());

                // Only the first extra map is read, and repeated keys are kept, so a list
                // ["a","b"] under key "ids" appends ids=a and ids=b.
                if (paramsArr != null && paramsArr.length > 0 && paramsArr[0].entrySet().size() > 0) {
                    for (Map.Entry<String, List<String>> me : paramsArr[0].entrySet()) {
                        List<String> Parameters = new ArrayList<>();
                        String key = "";
                        // A null key is sent as an empty name, and a null list is skipped.
                        if (me.getKey() != null)
                            key = me.getKey();
                        if (me.getValue() != null) {
                            Parameters = me.getValue();
                            if (Parameters.size() > 0)
                                for (int i = 0; i < Parameters.size(); i++)
                                    uriBuilder.appendQueryParameter(key, Parameters.get(i));
                        }
                    }
                }
                // Uri.Builder percent-encodes each name and value, and getEncodedQuery returns
                // them without a leading "?", for example "name=x&ids=a&ids=b".
                String query = uriBuilder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
            }
            // getOutputStream has already connected when a body was written, and connect does
            // nothing on an open connection; getResponseCode then sends the request and reads the
            // status.
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                InputStream st = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(st));
                StringBuilder sb = new StringBuilder();
                // readLine drops the line breaks, so a multi-line body is joined into one line.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                // JSONObject.quote escapes the body into a string literal, so "data" holds the
                // reply as text and the caller must parse it a second time.
                return "{'status':'success','data':" + JSONObject.quote(sb.toString()) + "}";
            } else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                String line;
                InputStream is = conn.getErrorStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                // The 500 body must be JSON; if it is not, the JSONException is caught below and
                // the caller gets an exception envelope instead of this fail message.
                JSONObject object = new JSONObject(sb.toString());
                Log.i("responseData",object.toString());
                return "{'status':'fail','message':'An internal server error while making your request'}";
            } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                // A 403 maps to status logout without reading the error body.
                return "{'status':'logout','message':'Invalid user'}";
            } else {
                String line;
                InputStream is = conn.getErrorStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                String message;
                // Any other status expects a JSON error body with a "Message" key, so a 400 with
                // {"Message":"Bad date"} returns status fail with message "Bad date"; a missing
                // key throws and ends in the exception envelope.
                JSONObject object = new JSONObject(sb.toString());
                message = object.getString("Message");
                return "{'status':'fail','message':" + JSONObject.quote(message) + "}";
            }
        } catch (Exception ex) {
            return "{'status':'exception','message':" + JSONObject.quote(ex.getMessage()) + "}";
        } finally {
            // Runs after the return value is built, on every path including exceptions.
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Errors before the status code is read return a bare exception envelope with no message.
     * Later errors return one with the exception's message.
     */
    public String sendGetRequest(HashMap<String, String> paramsArrmain,
                                 String userID,String passCode,
                                 HashMap<String, List<String>>... paramsArr) {
        String Url = paramsArrmain.get("Url");
        paramsArrmain.remove("Url");
        // With only "Url" in the map the address is used unchanged; with {date="1 May"} it becomes
        // Url + "?date=1+May".
        if (paramsArrmain.entrySet() != null && paramsArrmain.entrySet().size() > 0) {
            try {
                Url = Url + "?" + getPostDataString(paramsArrmain);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        URL url = null;
        try {
            url = new URL(Url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "{'status':'exception'}";
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            if (userID.isEmpty() == false && userID != null && userID.equals("") == false)
                conn.setRequestProperty("UserID",userID);
            if (passCode.isEmpty() == false && passCode != null && passCode.equals("") == false)
                conn.setRequestProperty("AuthKey", passCode);
            conn.connect();
        } catch (IOException e) {
            e.printStackTrace();
            return "{'status':'exception'}";
        }
        try {
            // Only a 200 reply has its body read, and that body is returned as sent, without the
            // envelope the POST path adds.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String line;
                InputStream st = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(st));
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                return sb.toString();
            } else {
                // The error body of any other status is not read.
                return "{'status':'fail','message':'Error while processing the request'}";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "{'status':'exception','message':" + JSONObject.quote(e.getMessage()) + "}";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    /**
     * Uses form encoding in UTF-8, where a space becomes "+". The pairs follow HashMap iteration
     * order rather than insertion order.
     */
    public String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Puts a separator before every pair except the first, so {a=1, b=2} yields "a=1&b=2",
            // possibly in the other order.
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
