/*
 * Robolectric tests of the home screen: its WebView loads the archive base URL with the app
 * bridge, keeps the site's own links and sends others out, and handles load errors and offline
 * taps. It also applies the banner and dialog config from the operator server and routes QR scan
 * results. Pages are never fetched, so the tests call the WebViewClient callbacks themselves and
 * check the last URL a WebView was asked to load.
 */
package it.obtero.obtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.zxing.client.android.Intents;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    private static final String OFFLINE = "Non sei connesso ad internet";

    /**
     * The error passed to onReceivedError; only its code and description are filled in.
     */
    private static final WebResourceError HOST_LOOKUP = new WebResourceError() {
        @Override
        public int getErrorCode() {
            return WebViewClient.ERROR_HOST_LOOKUP;
        }

        @Override
        public CharSequence getDescription() {
            return "offline";
        }
    };

    /** The request of a failed load, as the WebView reports it: only its URL and frame are read. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Every method other than getUrl answers the mainFrame boolean, which serves
        // isForMainFrame. A call that expects another type would fail with a ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void homePageLoadsWithTheBridgeAndShowsTheErrorPage() {
        MainActivity main = launch(MainActivity.class);
        // The action bar title is expected to be empty rather than the app name.
        assertEquals("", main.getSupportActionBar().getTitle().toString());
        WebView page = page(main);
        assertEquals(AppConfig.archiveBaseUrl, lastUrl(page));
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(page).getJavascriptInterface("app") instanceof MainActivity.JsBridge);

        // A failed image leaves the page; a failed page shows the error page, once.
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A failed sub-resource, not in the main frame, must leave the page as it was.
        client.onReceivedError(page, request(AppConfig.archiveBaseUrl + "logo.png", false), HOST_LOOKUP);
        assertEquals(AppConfig.archiveBaseUrl, lastUrl(page));
        client.onReceivedError(page, request(AppConfig.archiveBaseUrl, true), HOST_LOOKUP);
        assertEquals("file:///android_asset/errore.html", lastUrl(page));
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
        // Exactly one toast is expected since launch, so the failed image raised none of its own.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void ownSiteLinksStayOthersOpenOutsideAndOfflineTapsToast() {
        MainActivity main = launch(MainActivity.class);
        WebView page = page(main);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // Both schemes of the site's own host load in the same WebView and are reported as
        // handled.
        for (String own : new String[] {"http://www.results-site.example/a.php", "https://www.results-site.example/b.php"}) {
            assertTrue(client.shouldOverrideUrlLoading(page, own));
            assertEquals(own, lastUrl(page));
        }
        assertNull(shadowOf(main).getNextStartedActivity());

        // Any other host is still reported as handled, but it is opened through an ACTION_VIEW
        // intent for another app.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://elsewhere.example/"));
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/", outside.getDataString());

        setOnline(false);
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.results-site.example/c.php"));
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
        // Offline, the own-site link is refused with a toast, and the page stays on the last link
        // loaded.
        assertEquals("https://www.results-site.example/b.php", lastUrl(page));
    }

    @Test
    public void refreshReloadsTheHomePageOnlineAndToastsOffline() {
        MainActivity main = launch(MainActivity.class);
        // A bare MenuBuilder lets the test inflate and select the options menu without a real
        // action bar.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        // The test moves away from the home page first, so the reload back to it shows in the last
        // URL.
        page(main).loadUrl("https://www.results-site.example/altro.php");

        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.aggiorna)));
        assertEquals(AppConfig.archiveBaseUrl, lastUrl(page(main)));

        page(main).loadUrl("https://www.results-site.example/altro.php");
        setOnline(false);
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.aggiorna)));
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
        assertEquals("https://www.results-site.example/altro.php", lastUrl(page(main)));
    }

    @Test
    public void bannerAndOpeningDialogFollowTheConfig() {
        operator.adv.put(PageKeys.homePageKey, operator.page("true", "/banner"));
        // The dialog's flag is given as TRUE in capitals, and the test still expects the dialog to
        // be shown.
        operator.adv.put(PageKeys.dialogHomePageKey, operator.page("TRUE", "/dialog"));
        MainActivity main = launch(MainActivity.class);

        WebView banner = main.findViewById(R.id.webView);
        assertEquals(operator.base + "/banner?deviceId=", lastUrl(banner));
        float density = main.getResources().getDisplayMetrics().density;
        // Sizes are dp converted to pixels and rounded: at density 1.5, 320 dp gives (int) 480.5 =
        // 480 px and 50 dp gives (int) 75.5 = 75 px.
        assertEquals((int) (320 * density + 0.5f), banner.getLayoutParams().width);
        assertEquals((int) (50 * density + 0.5f), banner.getLayoutParams().height);
        // onPageFinished is called by hand, since Robolectric does not fetch the page, and only
        // then is the banner expected to be visible.
        shadowOf(banner).getWebViewClient().onPageFinished(banner, lastUrl(banner));
        assertEquals(View.VISIBLE, banner.getVisibility());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(operator.base + "/dialog?deviceId=", lastUrl(dialog.findViewById(R.id.adv_webView)));
        dialog.findViewById(R.id.chiudi).performClick();
        idle();
        assertFalse(dialog.isShowing());

        operator.adv.put(PageKeys.homePageKey, operator.page("false", "/banner"));
        main = launch(MainActivity.class);
        assertEquals(View.GONE, main.findViewById(R.id.webView).getVisibility());

        operator.adv.put(PageKeys.homePageKey, operator.page("true", "/banner"));
        // With the dialog section removed, the banner is expected to be hidden even though it is
        // enabled.
        operator.adv.remove(PageKeys.dialogHomePageKey);
        main = launch(MainActivity.class);
        assertEquals(View.GONE, main.findViewById(R.id.webView).getVisibility());
    }

    @Test
    public void openingDialogComesBackAfterAStopAndARecreation() {
        operator.adv.put(PageKeys.dialogHomePageKey, operator.page("true", "/dialog"));
        List<Runnable> config = new ArrayList<>();
        // Background work is queued instead of run, so the config answer can be delivered at a
        // chosen moment.
        ShadowPausedAsyncTask.overrideExecutor(config::add);

        // The config arrives after the user left the screen, or closed it.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        // One activity is destroyed and the other is only stopped, with its state saved, before
        // the queued config work runs.
        closed.pause().stop().destroy();
        left.pause().saveInstanceState(new Bundle()).stop();
        // Both activities' config tasks finish now; the destroyed activity must take its answer
        // without throwing.
        config.forEach(Runnable::run);
        idle();
        left.restart().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // After recreation, the new instance is expected to show the dialog again with the same
        // link.
        left.recreate();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(operator.base + "/dialog?deviceId=", lastUrl(ShadowDialog.getLatestDialog().findViewById(R.id.adv_webView)));
    }

    @Test
    public void pageBridgeOpensTheQrScannerAndRoutesItsResult() {
        MainActivity main = launch(MainActivity.class);
        Intent scan = startScan(main);
        assertEquals(CustomScannerActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("QR_CODE", scan.getStringExtra(Intents.Scan.FORMATS));
        // The scan request asks for QR codes only, with a timeout of 15000 ms.
        assertEquals(15000L, scan.getLongExtra(Intents.Scan.TIMEOUT, 0));

        // This ELOTTO-shaped code differs from the one TicketCheckTest accepts, and it is expected
        // to be rejected with a toast.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "l8i.it/?P=1234567890ABCDED17777X"));
        assertEquals("Non è una schedina del 10eLotto.", ShadowToast.getTextOfLatestToast());

        shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("Scansione fallita, ripetere la scansione.", ShadowToast.getTextOfLatestToast());
    }
}
