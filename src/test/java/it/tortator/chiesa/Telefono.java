/*
 * Base class for the app's Robolectric tests. Before each test it registers a current WebView
 * package, launches the activity named by the launch intent, and keeps that activity, its
 * Capacitor bridge and its WebView in fields. Subclasses call plugin methods by posting messages
 * the way the page's JavaScript does. They move the main looper by hand and read each answer back
 * out of the scripts that the shadow WebView records. The counter prossimo gives every call in a
 * test its own callback id.
 */
package it.tortator.chiesa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the app as the launcher does and talks to it as its page does, through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Telefono.Pagina.class)
public abstract class Telefono {

  /** Keeps every script that the app evaluates on the WebView, not only the last. */
  @Implements(WebView.class)
  public static class Pagina extends ShadowWebView {
    /**
     * Scripts in order of evaluation. risposta scans this list, and the back-key tests count it.
     */
    final List<String> script = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String js, ValueCallback<String> callback) {
      script.add(js);
      // Calling super keeps the shadow's record of the last script and its callback, which
      // getLastEvaluatedJavascript and getLastEvaluatedJavascriptCallback return.
      super.evaluateJavascript(js, callback);
    }
  }

  ActivityController<? extends Activity> avvio;
  MainActivity activity;
  Bridge ponte;
  WebView webView;
  /**
   * JUnit builds a new instance for each test, so ids restart at cb1 in every test.
   */
  private int prossimo = 0;

  /**
   * Prefix of the scripts in which the bridge answers a call. What lies between it and the closing
   * parenthesis is the JSON answer.
   */
  private static final String DAL_PONTE = "window.Capacitor.fromNative(";

  @Before
  public void avvia() throws Exception {
    PackageInfo webViewPkg = new PackageInfo();
    webViewPkg.packageName = "com.google.android.webview";
    webViewPkg.versionName = "120.0.6099.230";
    // Set before the activity is built, so it is already in place when setup creates the activity.
    ShadowWebView.setCurrentWebViewPackage(webViewPkg);

    // Taken from the manifest, so the test starts whatever activity the launcher would. The cast
    // to MainActivity below fails if that is another class.
    Intent lancio = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("it.tortator.chiesa");
    // setup takes the activity through create, start and resume.
    avvio = Robolectric.buildActivity(
        Class.forName(lancio.getComponent().getClassName()).asSubclass(Activity.class), lancio).setup();
    activity = (MainActivity) avvio.get();
    ponte = activity.getBridge();
    webView = ponte.getWebView();
  }

  Pagina pagina() {
    return (Pagina) shadowOf(webView);
  }

  /** Posts the call as Capacitor's page does, lets the plugin thread take it and returns its callbackId. */
  String chiama(String metodo, String opzioni) throws Exception {
    // The first call in a test gets cb1, the next cb2.
    String id = "cb" + (++prossimo);
    MessageHandler handler = (MessageHandler) pagina().getJavascriptInterface("androidBridge");
    // opzioni must parse as JSON. The org.json parser also accepts the unquoted keys and
    // single-quoted strings the subclasses use.
    handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", "VHNativo")
        .put("methodName", metodo).put("options", new JSONObject(opzioni)).toString());
    CountDownLatch preso = new CountDownLatch(1);
    // A countDown is queued on the bridge behind the posted message, and waiting for it gives the
    // plugin time to take the call. The await result is not checked, so after 5 seconds the test
    // goes on regardless.
    ponte.execute(preso::countDown);
    preso.await(5, TimeUnit.SECONDS);
    return id;
  }

  /** Runs what waits on the main looper. */
  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets ms go by on the main looper, running what falls due. */
  void passano(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** The answer that the bridge has sent the page for this call, or null. */
  JSONObject risposta(String id) throws Exception {
    // Running the main looper first lets answers posted there reach the WebView before the scan.
    idle();
    JSONObject trovata = null;
    for (String js : pagina().script) {
      if (!js.startsWith(DAL_PONTE)) continue;
      // Drops the prefix and the final character, the closing parenthesis, leaving the JSON
      // object.
      JSONObject r = new JSONObject(js.substring(DAL_PONTE.length(), js.length() - 1));
      // The last match wins. If no script answers this id, the result stays null.
      if (id.equals(r.optString("callbackId"))) trovata = r;
    }
    return trovata;
  }

  /** The data of a resolved call. */
  JSONObject dati(String id) throws Exception {
    JSONObject r = risposta(id);
    // The answer itself is the assert message, so a failure shows what came back. With no answer,
    // r is null and getBoolean throws a NullPointerException.
    assertTrue(String.valueOf(r), r.getBoolean("success"));
    return r.optJSONObject("data");
  }

  /** The code of a rejected call. */
  String codice(String id) throws Exception {
    JSONObject r = risposta(id);
    assertFalse(String.valueOf(r), r.getBoolean("success"));
    // Only rejections carry an error object, with its code and message.
    return r.getJSONObject("error").getString("code");
  }
}
