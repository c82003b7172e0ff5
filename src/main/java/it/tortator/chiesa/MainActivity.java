package it.tortator.chiesa;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Doppio tocco indietro in home per uscire davvero (come un'app qualunque).
    private static final long DOPPIO_TOCCO_MS = 2000;

    // Quanto aspettare che la pagina risponda a vhIndietroNativo.
    // Oltre questo tempo si decide da soli.
    private static final long ATTESA_PAGINA_MS = 300;

    /**
     * Contract with the page: "fatto" means it handled back itself and "home" means it is at its
     * home. Anything else falls back to WebView history, including 'assente' when the hook is
     * missing and 'errore' when it throws.
     */
    private static final String DOMANDA =
        "(function(){try{return window.vhIndietroNativo?String(window.vhIndietroNativo()):'assente'}catch(e){return 'errore'}})()";

    private final Handler mano = new Handler(Looper.getMainLooper());
    private long ultimoToccoInHome = 0;
    private OnBackPressedCallback indietro;

    // Una sola domanda alla volta alla pagina; se e' ancora occupata non se ne accoda un'altra.
    private boolean aspettoLaPagina = false;

    @Override
    public void onCreate(Bundle salvato) {
        // Il plugin va registrato prima di super.onCreate, che prepara il ponte di Capacitor.
        registerPlugin(VHNativoPlugin.class);
        super.onCreate(salvato);

        // Il tasto indietro lo gestiamo noi: prima si chiede alla pagina, poi si decide.
        indietro = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                tastoIndietro();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, indietro);
    }

    private WebView laPagina() {
        Bridge ponte = getBridge();
        return ponte == null ? null : ponte.getWebView();
    }

    private void tastoIndietro() {
        WebView wv = laPagina();
        if (wv == null) { vuoleUscire(); return; }
        // Extra presses during the wait are dropped, not queued.
        if (aspettoLaPagina) return;
        aspettoLaPagina = true;

        // Vale solo la prima tra la risposta della pagina e lo scadere dell'attesa.
        final boolean[] finito = {false};
        // This and the page callback both run on the main thread, so a plain flag is enough to let
        // only one of them act.
        final Runnable scaduto = new Runnable() {
            @Override public void run() {
                if (finito[0]) return;
                finito[0] = true;
                aspettoLaPagina = false;
                faiDaTe(wv);
            }
        };
        mano.postDelayed(scaduto, ATTESA_PAGINA_MS);

        try {
            wv.evaluateJavascript(DOMANDA, v -> {
                if (finito[0]) return;
                finito[0] = true;
                mano.removeCallbacks(scaduto);
                aspettoLaPagina = false;
                // The result arrives JSON-encoded, so a string comes wrapped in quotes. A null
                // result becomes empty and falls through to faiDaTe.
                String risposta = v == null ? "" : v.replace("\"", "").trim();
                if ("fatto".equals(risposta)) {
                    // La pagina ha gestito l'indietro da sola: si azzera il doppio tocco.
                    ultimoToccoInHome = 0;
                } else if ("home".equals(risposta)) {
                    vuoleUscire();
                } else {
                    faiDaTe(wv);
                }
            });
        } catch (Exception e) {
            if (!finito[0]) {
                finito[0] = true;
                mano.removeCallbacks(scaduto);
                aspettoLaPagina = false;
                faiDaTe(wv);
            }
        }
    }

    private void faiDaTe(WebView wv) {
        if (wv != null && wv.canGoBack()) {
            ultimoToccoInHome = 0;
            wv.goBack();
        } else {
            vuoleUscire();
        }
    }

    private void vuoleUscire() {
        long adesso = SystemClock.uptimeMillis();
        // Zero means no first press is pending. Example: first press at 10000 ms, second at 11500
        // ms gives 1500 < 2000, so the app exits. A second press at 12500 ms shows the toast again
        // and restarts the window.
        if (ultimoToccoInHome != 0 && (adesso - ultimoToccoInHome) < DOPPIO_TOCCO_MS) {
            ultimoToccoInHome = 0;
            // Usiamo l'uscita normale di Android.
            esciComeAndroid();
            return;
        }
        ultimoToccoInHome = adesso;
        Toast.makeText(this, "Premi ancora indietro per uscire", Toast.LENGTH_SHORT).show();
    }

    private void esciComeAndroid() {
        if (indietro == null) { finish(); return; }
        // Senza il nostro callback il dispatcher fa l'indietro predefinito dell'activity.
        indietro.setEnabled(false);
        try {
            getOnBackPressedDispatcher().onBackPressed();
        } finally {
            // Re-enabled even if the default back throws, so later presses still reach
            // tastoIndietro if the activity survives.
            indietro.setEnabled(true);
        }
    }
}
