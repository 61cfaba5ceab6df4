/*
 * Launch screen that checks a remote status before letting the user in. onCreate, or a tap on the
 * retry image through loadStatus, starts StatusCheckTask only when NetworkUtils reports a
 * connection. The task fetches JSON from AppConfig.appUrl off the UI thread and copies status,
 * version and message into the shared status field; back on the UI thread it shows the message,
 * records how long the check took, and either shows a network error with the retry image or calls
 * proceedToNextScreen. That method stops, exits, or after a delay opens MainActivity or the age
 * check, depending on the stored answer.
 */
package it.obtero.obtero;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Splash extends Activity {
    private String  tag = Splash.class.getSimpleName();
    TextView messageView;
    TextView errorView;

    /**
     * Filled by StatusCheckTask.doInBackground and read on the UI thread afterwards; AsyncTask
     * makes those writes visible to onPostExecute.
     */
    public StatusResult status;
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Milliseconds from onPreExecute to onPostExecute of the last status check.
     */
    private long elapsed;

    /**
     * Any IOException, including an HTTP error status, which makes getInputStream throw,
     * propagates to the task's catch and counts as a network error.
     */
    private String fetchStatusJson() throws IOException {
        InputStream is = null;

        try {

            // Make HTTP request to the URL
            URL url = new URL(AppConfig.appUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Reading may wait 10 s and connecting 15 s before the request fails.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            conn.connect();

            int response = conn.getResponseCode();
            Log.d(tag, "The response is: " + response);

            // costruisce la variabile di tipo stringbuilder che
            // conterrà tutto il JSON del server
            is = conn.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
                is.close();

            return sb.toString();


        } finally {

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            if (is != null) {
                is.close();
            }
        }


    }

    /**
     * Called from StatusCheckTask.onPostExecute after a successful fetch, so status holds the
     * server's values.
     */
    public void proceedToNextScreen() {


        Log.d(tag, "stato:  " + status.toString());

        // NOK leaves the user on the splash with a message and no retry image; CRASH closes the
        // screen and ends the whole process.
        if (status.status.equals(StatusResult.NOK_STATUS)) {
            errorView.setText("APPLICAZIONE NON DISPONIBILE !");
        }else if (status.status.equals(StatusResult.CRASH_STATUS)) {
            finish();
            System.exit(0);
        }
        else {

            // Versions are compared part by part as whole numbers, so 1.10 is newer than 1.9 and
            // 1.8.5 is older.
            String[] newAppVersion = status.detail.split("\\.");
            String[] appVersion = AppConfig.version.split("\\.");
            int compare = 0;
            // Both strings must be dot-separated integers, or parseInt throws. Trace with local
            // 1.9 and remote 1.10: part 0 compares 1 with 1, part 1 compares 9 with 10 giving -1,
            // so the toast shows. A missing part counts as 0, so 1.8 and 1.8.0 are equal.
            for (int i = 0; compare == 0 && i < Math.max(newAppVersion.length, appVersion.length); i++) {
                compare = Integer.compare(i < appVersion.length ? Integer.parseInt(appVersion[i]) : 0,
                        i < newAppVersion.length ? Integer.parseInt(newAppVersion[i]) : 0);
            }
            if (compare < 0) {
                Toast.makeText(this, "Su Google Play è disponibile una nuova versione !\r\n Aggiorna subito l'app :-)", Toast.LENGTH_LONG).show();
            }


            // The splash stays for about 3.8 s counted from the start of the check: elapsed 1200
            // gives a 2600 ms wait, while 3000 or more starts at once, so 2999 still waits 801 ms.
            long dly = 3800;
            if (elapsed >= 3000) {
                dly = 0;
                Log.d(tag, "tempo_di_attesa_prima_di_partire :" + dly);
            } else {
                dly = 3800 - elapsed;
                Log.d(tag, "tempo_di_attesa_prima_di_partire :" + dly);
            }


            // Define a handler to start the main app after SPLASH_TIME_OUT
            final long SPLASH_TIME_OUT = dly;

            // Using handler with postDelayed called runnable run method
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Back pressed during the wait has already closed the splash: nothing opens.
                    if (isFinishing()) {
                        return;
                    }
                    // Close this activity
                    finish();
                    // The splash has already called finish(), so back from the screen opened below
                    // does not return to it.
                    AgeVerificationStore preferenza = new AgeVerificationStore();
                    boolean isOfAge = preferenza.isOfAge(getApplicationContext());
                    Log.d(tag ,"è maggiorenne " + isOfAge);

                    Intent intent = null;
                    // trueValue is unboxed, so this is a plain test of the stored flag; false
                    // leads to the age check.
                    if(isOfAge == AgeVerificationStore.trueValue)
                    {
                        Log.d(tag, "è maggiorenne!  is18YearsOld:" + isOfAge);
                        intent = new Intent(Splash.this, MainActivity.class);
                    }
                        else
                        {
                            // chiedo se maggiorenne
                            Log.d(tag,"è minorenne! is18YearsOld:" + isOfAge);
                            intent = new Intent(Splash.this, ActivityChech18Years.class);
                        }

                    startActivity(intent);

                }
            }, SPLASH_TIME_OUT);


        }
    }


    /**
     * Results are the marker strings OK_STATUS_ASYNC_TASK and ERRORE, which onPostExecute
     * compares; the URL argument passed to execute is not used.
     */
    private class StatusCheckTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        startTime = System.currentTimeMillis();
        }

        @Override
        protected void onProgressUpdate(Void... values){

        }

        @Override
        protected String doInBackground(String... urls) {

            String statusValue;
            String versionValue;
            String messageValue;


            try {
                // Convert URL to JSON
                String jsonResult = fetchStatusJson();
                Log.d(tag,jsonResult);

                // A missing status, version or message key throws JSONException and yields ERRORE
                // before any field of status is written.
                JSONObject object = new JSONObject(jsonResult);
                statusValue = object.getString("status");
                versionValue = object.getString("version");
                messageValue = object.getString("message");

                Log.d(tag, "status:  " + statusValue );
                Log.d(tag, "version:  " + versionValue );
                Log.d(tag, "message:  " + messageValue );

                status.status = statusValue;
                status.detail = versionValue;
                status.extra = messageValue;

                Log.d(tag,"stato:  " + status.toString());

                return "OK_STATUS_ASYNC_TASK";
            }catch(Exception e){

                Log.d(tag,"Errore:  " + e.getMessage());
                return "ERRORE";
            }

        }


        @Override
        protected void onPostExecute(String result) {

            // Runs for both outcomes, so after an error it shows whatever message status held
            // before.
            messageView.setText(status.extra);
            endTime = System.currentTimeMillis();
            elapsed = endTime - startTime;


            Log.d(tag,result);
            Log.d(tag,"time_start:  " + startTime);
            Log.d(tag,"time_end: " + endTime);
            Log.d(tag,"tempo_di_esecuzione: " + elapsed);

            if(result.equals("OK_STATUS_ASYNC_TASK"))
            {
                // qui eseguo le operazioni che deve fare l'applicazione al partire
                // dopo che lo stato (application status) ha risposto OK

                proceedToNextScreen();

            }else {
                // Network, HTTP and JSON failures all show this same text with the retry image.
                errorView.setText("Oops ! si è verificato un errore di rete.");
                showRetryButton();
            }




        }
    }

    /**
     * Offline only shows a toast and leaves the retry image in place for another tap.
     */
    public void loadStatus(){

        NetworkUtils networkUtils = new NetworkUtils();

        if (!networkUtils.isOnline(this)) {
            Toast.makeText(this, "Non sei connesso ad internet", Toast.LENGTH_LONG).show();
        } else {
            // The retry image comes back only with an error, so one tap makes one request.
            findViewById(R.id.refresh).setVisibility(View.GONE);
            new StatusCheckTask().execute("");
        }

    }

    public void showRetryButton(){
        ImageView retry = findViewById(R.id.refresh);
        retry.setVisibility(View.VISIBLE);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // load status
                loadStatus();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_new2);
        TextView view = findViewById(R.id.txtPowered);
        messageView = findViewById(R.id.txtMessage);
        errorView = findViewById(R.id.txtError);
        // Created before any task runs, since doInBackground writes into it.
        status = new StatusResult();

        ImageView myImage = findViewById(R.id.logo);

        NetworkUtils networkUtils = new NetworkUtils();

        // Offline at launch there is no automatic recheck; only the retry image starts one.
        if (!networkUtils.isOnline(Splash.this)) {
            errorView.setText("TRAFFICO DATI NON ATTIVO !\r\nPREMI IL PULSANTE REFRESH ...");
            showRetryButton();
        }
        else
        {
            new StatusCheckTask().execute("");
        }
    }

}
