/*
 * Hosts the app's web content in one WebView and an optional banner in a second, and connects the
 * page to a QR scanner. On first creation it loads AppConfig.archiveBaseUrl and starts
 * BannerConfigTask, which fetches a JSON config off the UI thread, then sizes and loads the banner
 * and may open AdvBannerDialog through showBanner. The page's script calls
 * JsBridge.verificaQrCode, which starts the scanner via startQrScan; the scanned text comes back
 * in onActivityResult and, depending on its form, starts a result task. Link taps and the refresh
 * item check connectivity through NetworkUtils first, and a failed main-frame load is replaced by
 * a bundled error page.
 */
package it.obtero.obtero;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Main content view: JavaScript on, JsBridge exposed as "app", no caching, and its history
     * saved and restored across recreation.
     */
    WebView webView;
    /**
     * Banner view; BannerConfigTask either sizes and loads it, making it visible when its page
     * finishes, or sets it GONE.
     */
    WebView bannerWebView;

    public static final String TAG = MainActivity.class.getSimpleName();



    /**
     * Values reach the dialog as its arguments, which a recreated dialog gets back. Width and height
     * are decimal strings in dp.
     */
    public void showBanner(String url,String device,String w,String h)
    {
        AdvBannerDialog advDialog = new AdvBannerDialog();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("deviceId", device);
        args.putString("width", w);
        args.putString("height", h);
        advDialog.setArguments(args);
        // Allowing state loss, the dialog is still added when the config arrives after the screen
        // was left, and shows when the user comes back.
        getFragmentManager().beginTransaction().add(advDialog, "").commitAllowingStateLoss();

        Log.d("UltimaEstrazione"," url"+url+ " deviceId"+device);

    }


    /**
     * Must stay static and public with the implicit no-argument constructor, since the framework
     * recreates dialog fragments by reflection and then only the arguments bundle carries the
     * values.
     */
    public static class AdvBannerDialog extends DialogFragment {
        String url;
        String deviceId;
        WebView dialogWebView;
        String width;
        String height;
        ImageButton closeButton;
        String tag = AdvBannerDialog.class.getSimpleName();
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            // Arguments are present here because showBanner sets them before adding the fragment,
            // and they survive recreation.
            url = getArguments().getString("url");
            deviceId = getArguments().getString("deviceId");
            width = getArguments().getString("width");
            height = getArguments().getString("height");

            LayoutInflater inflater = getActivity().getLayoutInflater();

            View dialogView = inflater.inflate(R.layout.dialog_fragment_advbanner, null, false);
            dialogWebView = dialogView.findViewById(R.id.adv_webView);
            dialogWebView.getSettings().setJavaScriptEnabled(true);

            closeButton = dialogView.findViewById(R.id.chiudi);

            final float scale = getActivity().getResources().getDisplayMetrics().density;
            // Converts dp to pixels, rounding to nearest: width "320" at density 1.5 gives 320 *
            // 1.5 + 0.5 = 480.5, cast to 480. parseInt throws on a non-integer string such as
            // "320px".
            int w = (int) (Integer.parseInt(width) * scale + 0.5f);
            int h =  (int) (Integer.parseInt(height) * scale + 0.5f);


            // The WebView's params come from its parent in the inflated layout, so they exist even
            // though the view is not yet attached to a window.
            ViewGroup.LayoutParams params=dialogWebView.getLayoutParams();
            params.width=w;
            params.height=h;
            dialogWebView.setLayoutParams(params);

            // The device id is added as a new query string, so the link is expected to have none
            // of its own.
            dialogWebView.loadUrl(url + "?deviceId=" + deviceId);
            dialogWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    dialogWebView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Web links tapped inside the banner open in an external app and the dialog
                    // stays on its page; any other scheme, or a null url, is left for the WebView
                    // to load.
                    if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(i);
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // hidden EditText inside the banner WebView
            EditText editText = new EditText(activity);

            editText.setVisibility(View.GONE);

            dialogWebView.addView(editText);

            // The framework shows this dialog and keeps it across recreation; onStart finishes the
            // setup once the window exists.
            AlertDialog dialog = new AlertDialog.Builder(activity).setView(dialogView).create();
            return dialog;
        }


        @Override
        public void onStart()
        {
            super.onStart();
            // getDialog() is null when the fragment is not shown as a dialog, hence the guard.
            final AlertDialog d = (AlertDialog)getDialog();
            if(d != null)
            {
                Window window = d.getWindow();
                // A transparent window background leaves only the layout's own drawing visible.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // Set in onStart, so it runs on every start of the fragment; each time it replaces
                // the previous listener on the same button.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                        Log.d(tag, "chiudo");
                    }
                });

            }


        }
    }


    /**
     * getParams is appended unchanged after the ?, so the caller must pass an already encoded
     * query string, for example a=1&b=2.
     */
    public void loadVerificationResult(String getParams)
    {

            String verificationUrl = AppConfig.archiveBaseUrl+"visualizza-esito-verifica.php?"+getParams;

            webView.loadUrl(verificationUrl);
            Log.d(TAG,verificationUrl);

    }

    public void startQrScan() {
        IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);

        integrator.setOrientationLocked(false);
        // After 15000 ms without a code the scanner closes and onActivityResult gets no contents.
        integrator.setTimeout(15000);

        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt("Inquadra il Qr Code presente sulla schedina");


        // Uses CustomScannerActivity as the capture screen instead of the library's default one.
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns null for results of requests the integrator did not start, so those fall through
        // untouched.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String url_qr_code = scanResult.getContents();

            // The default message, shown only for a scanned l8i.it link whose game type is neither
            // D0 nor D2.
            String result = "Non è una schedina del 10eLotto.";

            if (url_qr_code != null) {

                // The two length tests exclude each other, so at most one task starts; text of
                // another length, or over 30 characters without the prefix, shows nothing.
                if(url_qr_code.length() == 17)
                {
                    new DieciLottoResultTask(this,url_qr_code).execute();
                }

                // the game type is read from the characters 25-26 of the scanned text
                if(url_qr_code.length() > 30 ) {
                    // A length over 30 guarantees that substring(25, 27) is in range.
                    if (url_qr_code.startsWith("l8i.it/?")) {
                        String tipoGioco = url_qr_code.substring(25, 27);
                        Log.d(TAG, "tipo_gioco " + tipoGioco);
                        if (tipoGioco.equals("D0") || tipoGioco.equals("D2")) {
                            new ElottoResultTask(this, url_qr_code).execute();
                        }
                        else {
                            Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show();
                        }
                    }
                }

            } else {

                // No contents means the scan was cancelled, timed out or read nothing.
                result = "Scansione fallita, ripetere la scansione.";
                Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show();
            }


        }
    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Shows only the logo icon on a blue bar, with the title cleared.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.logo_actionbar);

        ActionBar actionbar = getSupportActionBar();
        // Start color: 2259A3
        actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2259A3")));

        actionbar.setTitle("");

        webView = findViewById(R.id.webViewContainer);
        webView.getSettings().setJavaScriptEnabled(true);

        // Page scripts reach JsBridge as the global app object, for example app.verificaQrCode().
        webView.addJavascriptInterface(new JsBridge(this),"app");

        //Web Cache
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        //User Agent
        webView.getSettings().setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 9_3_3 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Mobile/13G34 (350620240)");

        bannerWebView = findViewById(R.id.webView);
        bannerWebView.getSettings().setJavaScriptEnabled(true);

        String url = AppConfig.archiveBaseUrl;

        // A saved bundle means recreation: onRestoreInstanceState brings back the page, and the
        // banner config is not fetched again.
        if (savedInstanceState == null) {
            webView.loadUrl(url);
        }

        if (savedInstanceState == null) {
            new BannerConfigTask().execute();
        }


       webView.setWebViewClient(new WebViewClient() {



           // Shows the same offline toast for every kind of load error, whatever its code, and
           // swaps in the bundled error page; it loads into the webView field rather than the view
           // argument, which for this client is the same view.
           private void handleError (WebView view, int errorCode, String description, Uri failingUrl){

               String toastMsg = "Non sei connesso ad internet";
               Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG);
               toast.show();

               webView.loadUrl("file:///android_asset/errore.html");

           }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // cancello la cache della pagina
                view.clearCache(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Log.d(TAG ,"error code:" + errorCode);
                super.onReceivedError(view, errorCode, description, failingUrl);
                handleError(view, errorCode, description, Uri.parse(failingUrl));

            }
            // From API 23 the framework reports errors through this variant; the older signature
            // covers earlier versions. Only a failed page, not a failed image or script, is
            // replaced, and super is not called, as it would pass the error to the older one too.
            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                if (req.isForMainFrame()) {
                    Uri uri = req.getUrl();
                    handleError( view, rerr.getErrorCode(), rerr.getDescription().toString(), uri);
                }
                        }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                NetworkUtils networkUtils = new NetworkUtils();

                if (!networkUtils.isOnline(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), "Non sei connesso ad internet", Toast.LENGTH_LONG).show();
                }
                else {

                    Log.d(TAG ,url);
                    // own site pages stay in the WebView, other links open externally
                    if(url == null ||
                            url.startsWith("http://www.results-site.example/") ||
                            url.startsWith("https://www.results-site.example/")) {
                        view.loadUrl(url);
                    }
                    else
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                    }
                }
                // True in every branch, so the WebView never follows a link by itself: own-site
                // links are loaded explicitly, others open outside, and offline nothing loads and
                // the current page stays.
                return true;
            }


       });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Refresh goes back to the home URL rather than reloading the current page, and only when
        // online; the item is consumed either way.
        if (id == R.id.aggiorna) {

            String url = AppConfig.archiveBaseUrl;
            NetworkUtils networkUtils = new NetworkUtils();

            if (!networkUtils.isOnline(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), "Non sei connesso ad internet", Toast.LENGTH_LONG).show();
            }
            else
            {
                webView.loadUrl(url);
            }

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the WebView history saved in onSaveInstanceState; this is why onCreate loads
        // the home URL only when there is no bundle.
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);

    }

    /**
     * Inner class so onPostExecute can reach bannerWebView and showBanner; the fields are filled
     * in doInBackground and read in onPostExecute, which AsyncTask runs after it on the UI thread.
     */
    public class BannerConfigTask extends AsyncTask<Void, String, String> {

        public String dialogEnabled;
        public String dialogLink;
        public String dialogWidth;
        public String dialogHeight;
        public String bannerEnabled;
        public String bannerLink;
        public String bannerWidth;
        public String bannerHeight;
        /**
         * Also sent as the page parameter of the config request.
         */
        public final String bannerKey = PageKeys.homePageKey;
        public final  String dialogKey = PageKeys.dialogHomePageKey;


        @Override
        protected String doInBackground(Void... params) {

            // fetchConfig returns null when the request fails.
            String jsonResult =  fetchConfig();

            try {
                // All eight values are required; a missing key or unparsable text goes to the
                // catch and reports statusError.
                JSONObject object = new JSONObject(jsonResult);


                // banner nella home page
                JSONObject adv = object.getJSONObject(bannerKey);
                bannerEnabled = adv.getString("enabled");
                bannerLink = adv.getString("link");
                bannerWidth = adv.getString("width");
                bannerHeight = adv.getString("height");

                // finestra dialog che appare subito dopo il caricamento della app
                JSONObject dialog = object.getJSONObject(dialogKey);
                dialogEnabled = dialog.getString("enabled");
                dialogLink = dialog.getString("link");
                dialogWidth = dialog.getString("width");
                dialogHeight = dialog.getString("height");


            }catch(Exception e){
                Log.d("Json excepiton",e.getMessage());
                return ResultCodes.statusError;
            }

            return ResultCodes.statusOk;
        }


        @Override
        protected void onPostExecute(String result) {

            // The string fields are filled only when doInBackground reaches statusOk, so they are
            // read only in this branch. enabled matches true in any letter case, such as True; any
            // other value hides the banner.
            if (result.equals(ResultCodes.statusOk)) {

               // bannerVisibile?

                if(bannerEnabled.toUpperCase().equals("TRUE")) {


                    String bannerUrl = bannerLink + "?deviceId=";

                    bannerWebView.loadUrl(bannerUrl);


                    float scale = getResources().getDisplayMetrics().density;
                    // Same dp-to-pixel rounding as in the dialog, e.g. height "50" at density 2.0
                    // gives 50 * 2.0 + 0.5 = 100.5, cast to 100.
                    int w = (int) (Integer.parseInt(bannerWidth) * scale + 0.5f);
                    int h =  (int) (Integer.parseInt(bannerHeight) * scale + 0.5f);


                    ViewGroup.LayoutParams params=bannerWebView.getLayoutParams();
                    params.width=w;
                    params.height=h;
                    bannerWebView.setLayoutParams(params);

                    bannerWebView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageFinished(WebView view, String url)
                        {
                            bannerWebView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                            // As in the dialog, web links open outside and the banner keeps its
                            // page.
                            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                view.getContext().startActivity(i);
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                }
                else
                {
                    bannerWebView.setVisibility(View.GONE);
                }


              // A screen already closed shows no dialog.
              if(dialogEnabled.toUpperCase().equals("TRUE") && !isDestroyed()) {

                 showBanner(dialogLink,"",dialogWidth,dialogHeight);

              }

            }

            // On failure the banner is hidden and no dialog is shown.
            if (result.equals(ResultCodes.statusError)) {
                bannerWebView.setVisibility(View.GONE);
            }
        }



        /**
         * Sends the page key and AppConfig.version in the query string of a POST with no body,
         * then reads the whole response as UTF-8 text, ending each line with a newline. Any
         * failure, including a failed connection, returns null; the stream is closed in finally
         * either way.
         */
        public String fetchConfig() {
            String postUrl = AppConfig.defaultAdvUrl + "?deviceId=&page=" + bannerKey + "&version=" + AppConfig.version ;

            DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
            HttpPost httppost = new HttpPost(postUrl);
            httppost.setHeader("Content-type", "application/json");
            InputStream inputStream = null;
            String result = null;
            try {
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();

                inputStream = entity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                result = sb.toString();
            } catch (Exception e) {
                // on failure the result stays null
            } finally {
                try{if(inputStream != null)inputStream.close();}catch(Exception ex){}
            }
            return result;
        }



    }



    public class JsBridge{
        public JsBridge(Context c) {
        }

        @JavascriptInterface
        public void verificaQrCode(){
          startQrScan();
        }
    }


}
