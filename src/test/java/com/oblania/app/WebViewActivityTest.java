/*
 * Drives WebViewActivity under Robolectric against the Served folder. It checks which HTML and
 * base URL each intent loads, the manual fetched by the open button, messages passed through the
 * JavaScript bridge, and the buttons that finish the activity. It also checks the check button's
 * busy state and failure dialog, the static resource handler hook, and how resolveUrl joins the
 * base URL with a path. The handler is static, so it is reset after every test.
 */
package com.oblania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Served.await;
import static testsupport.Served.write;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.xway.web.BaseWebActivity;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import testsupport.Served;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Rule
    public Served folder = new Served();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noHandler() {
        // The handler is a static field shared by every activity and test; clearing it keeps one
        // test's handler from changing the client's behaviour in the next.
        WebViewActivity.webResourceHandler = null;
    }

    private WebViewActivity start(Intent intent) {
        // setup takes the activity through create, start and resume, so views and the web view
        // client exist when the test looks them up.
        return Robolectric.buildActivity(WebViewActivity.class, intent.setClass(app, WebViewActivity.class)).setup().get();
    }

    private static ShadowWebView page(WebViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    @Test
    public void showsPagesTheManualAndMessagesAndCloses() throws Exception {
        WebViewActivity withBody = start(new Intent().putExtra("body", "<p>hello</p>").putExtra("port", 1));
        // A body extra is loaded directly as page data.
        assertEquals("<p>hello</p>", page(withBody).getLastLoadDataWithBaseURL().data);
        assertEquals(7, withBody.getRequestedOrientation());

        write(new File(folder.getRoot(), "manual/2.html"), "<h1>Manual</h1>");
        WebViewActivity home = start(new Intent().putExtra("type", 3));
        // Without a body, the page is built from the type extra, here 3, and loaded with the
        // server's base URL so relative links resolve against it.
        assertTrue(page(home).getLastLoadDataWithBaseURL().data.contains("<body class=\"type-3\">"));
        assertEquals(folder.server.baseUrl(), page(home).getLastLoadDataWithBaseURL().baseUrl);
        home.findViewById(R.id.open_button).performClick();
        // The manual is fetched off the main thread, so the test idles the looper until the
        // fetched HTML is the last data loaded; the button is enabled again afterwards.
        await(() -> page(home).getLastLoadDataWithBaseURL().data.equals("<h1>Manual</h1>"));
        assertTrue(home.findViewById(R.id.open_button).isEnabled());

        Object bridge = page(home).getJavascriptInterface("bridge");
        // The bridge is held only as an Object, so its method is found by reflection;
        // setAccessible lets invoke reach it even when the declaring class is not public.
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, "from the page");
        // The message reaches the text view through the main looper, hence the await.
        await(() -> ((TextView) home.findViewById(R.id.message_text)).getText().toString().equals("from the page"));

        home.findViewById(R.id.extra_button).performClick();
        assertTrue(home.isFinishing());
        withBody.findViewById(R.id.close_button).performClick();
        assertTrue(withBody.isFinishing());
    }

    @Test
    public void checkShowsTheFailureDialogOnlyWhenTheServerCannotAnswer() throws Exception {
        new File(folder.getRoot(), "files").mkdirs();
        WebViewActivity activity = start(new Intent());
        Button check = activity.findViewById(R.id.check_button);
        check.performClick();
        // While a check runs, the button shows Checking… and is disabled; it goes back to Check
        // once enabled again.
        assertEquals("Checking…", check.getText().toString());
        await(check::isEnabled);
        assertEquals("Check", check.getText().toString());
        assertNull(ShadowAlertDialog.getLatestDialog());

        // With the server stopped, the same check cannot get an answer and must end with the Check
        // failed dialog.
        folder.server.stop();
        check.performClick();
        await(check::isEnabled);
        AlertDialog failure = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Check failed", shadowOf(failure).getTitle().toString());
    }

    @Test
    public void aSetHandlerGetsErrorsAndRequests() {
        WebViewActivity activity = start(new Intent());
        WebView view = activity.findViewById(R.id.web_view);
        // With no handler set, interception returns null, so the web view loads the request
        // itself; a null request is enough because nothing inspects it.
        assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, (WebResourceRequest) null));
        List<String> calls = new ArrayList<>();
        WebResourceResponse response = new WebResourceResponse("text/plain", "UTF-8", null);
        WebViewActivity.webResourceHandler = new BaseWebActivity.WebResourceHandler() {
            @Override
            public boolean onError(WebView webView, WebResourceRequest request, WebResourceError error) {
                calls.add("error");
                return true;
            }

            @Override
            public WebResourceResponse intercept(WebView webView, WebResourceRequest request) {
                calls.add("request");
                return response;
            }
        };
        assertSame(response, shadowOf(view).getWebViewClient().shouldInterceptRequest(view, (WebResourceRequest) null));
        shadowOf(view).getWebViewClient().onReceivedError(view, null, (WebResourceError) null);
        // Each callback is forwarded to the handler in the order it was called.
        assertEquals(List.of("request", "error"), calls);
    }

    @Test
    public void resolveUrlJoinsWithOneSlash() {
        WebViewActivity activity = start(new Intent());
        app.getSharedPreferences("settings", 0).edit().putString("base_url", "http://game.test").commit();
        // AppSettings is re-initialised after each commit so that resolveUrl sees the new
        // base_url.
        AppSettings.init(app);
        assertEquals("http://game.test/a.html", activity.resolveUrl("a.html"));
        assertEquals("http://game.test/a.html", activity.resolveUrl("/a.html"));
        app.getSharedPreferences("settings", 0).edit().putString("base_url", "http://game.test/").commit();
        AppSettings.init(app);
        assertEquals("http://game.test/a.html", activity.resolveUrl("a.html"));
    }
}
