/*
 * Sends a JSON request to AppState.apiUrl and returns the response text to a ResultCallback. start
 * checks connectivity first: without a network the callback gets null at once and no request is
 * made. Otherwise doInBackground adds identity fields to the caller's object, posts it and reads
 * the reply. onPostExecute then runs on the UI thread, flags AppState.offline on failure and
 * unquotes bare string replies before calling back.
 */
package in.gida.cbleads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ServerRequestTask extends AsyncTask<Void, Void, String> {
    ResultCallback callback;
    JSONObject data;

    public void start(JSONObject data, Context context, ResultCallback callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {
            this.callback = callback;
            this.data = data;

            // The thread pool lets requests run side by side instead of one at a time. An
            // AsyncTask runs only once, so each request needs a new instance.
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // No internet connection
        else {
            callback.onResult(null);
        }
    }

    protected String doInBackground(Void... none) {
        String result = null;
        HttpURLConnection connection = null;

        try {
            // These puts change the caller's JSONObject itself.
            data.put("deviceId", AppState.deviceId);

            if (AppState.token != null) {
                data.put("gcmId", AppState.token);
            }

            // userId and number are added only when the caller hasn't set number. PinFragment sets
            // it, so its request carries no userId.
            if (AppState.worker != null && !data.has("number")) {
                data.put("userId", AppState.worker.userId);
                data.put("number", AppState.worker.mobile);
            }

            connection = (HttpURLConnection) (new URL(AppState.apiUrl)).openConnection();
            connection.setRequestMethod("POST");
            // A connect or read that takes longer than 30 s throws, and the task returns null.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.connect();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(data.toString());
            writer.flush();
            writer.close();
            os.close();

            InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            BufferedReader buffReader = new BufferedReader(reader);
            StringBuilder builder = new StringBuilder();
            String tmp = "";

            // readLine drops line breaks, so a multi-line reply arrives joined into one line.
            while ((tmp = buffReader.readLine()) != null) {
                builder.append(tmp);
            }

            buffReader.close();
            reader.close();

            result = builder.toString();
            connection.disconnect();
        } catch (Exception e) {
            // Disconnecting also closes the streams an error left open.
            if (connection != null) connection.disconnect();
        }

        return result;
    }

    protected void onPostExecute(String result) {
        if (result == null) {
            AppState.offline = true;
        }

        try {
            // A reply with no colon is taken as a bare JSON string and all its double quotes are
            // removed, so a quoted fail becomes fail. Replies with a colon pass unchanged.
            if (result != null && result.indexOf(":") < 0) {
                result = result.replaceAll("\"", "");
            }
        } catch (Exception e) {
            super.onPostExecute(result);
            return;
        }

        try {
            if (callback != null) {
                // An exception thrown by the callback is swallowed.
                callback.onResult(result);
            }
        } catch (Exception e) {}

        super.onPostExecute(result);
    }
}
