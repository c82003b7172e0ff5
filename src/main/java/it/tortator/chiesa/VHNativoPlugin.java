/*
 * Gives the web page the phone's speech recognition, its text-to-speech engine and a way to open
 * this app's settings screen. All shared state is changed inside runnables posted to one
 * main-thread Handler, and the recognizer and speech-engine callbacks post back to it as well.
 * Listening serves one pending call at a time, and every way it ends (result, error, timeout,
 * ferma, pause, destroy) goes through finisciAscolto. The speech engine is created on the first
 * parla. Calls that arrive while it starts wait in inFila, and only the last of them is spoken.
 * Each spoken text is keyed by an id in chiParla, and starting a new one resolves the previous
 * ones as not finished.
 */
package it.tortator.chiesa;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Dà alla pagina la voce di Android:
 * - ascolto: il riconoscimento vocale del telefono;
 * - parla: la sintesi vocale del telefono;
 * - apertura delle impostazioni dell'app.
 */
@CapacitorPlugin(
  name = "VHNativo",
  permissions = {
    @Permission(alias = "microfono", strings = { Manifest.permission.RECORD_AUDIO })
  }
)
public class VHNativoPlugin extends Plugin {

  // Dopo 20 secondi senza risultato l'ascolto finisce.
  private static final long ASCOLTO_MAX_MS = 20000;

  // The main-looper Handler that serializes every change to the fields below, including those
  // triggered from recognizer and speech-engine callbacks.
  private final Handler mano = new Handler(Looper.getMainLooper());

  // ---------- ascolto
  private SpeechRecognizer orecchio = null;
  // Non-null while a listening call is pending. Any further ascolta is rejected with "occupato"
  // until finisciAscolto clears it.
  private PluginCall chiAscolta = null;
  // The 20-second timeout runnable for the current listening call. It is removed and nulled
  // whenever listening ends.
  private Runnable troppoTardi = null;

  // ---------- voce del telefono. Pigra: si accende solo quando serve.
  private TextToSpeech bocca = null;
  // Set only by a successful engine init. Until then new parla calls queue in inFila.
  private boolean boccaPronta = false;
  private boolean boccaRotta = false;        // motore assente o morto: non riprovarci ogni volta
  // The last locale applied with setLanguage, so the engine's language is changed only when a
  // request asks for a different one.
  private Locale boccaLingua = null;
  // Counter behind the utterance ids "vh1", "vh2" and so on, which key chiParla.
  private int prossimaFrase = 0;
  private final Map<String, PluginCall> chiParla = new HashMap<>();
  // Calls waiting for the engine to finish starting. They are drained once by the init callback,
  // or by zitto.
  private final ArrayList<PluginCall> inFila = new ArrayList<>();

  // ---------- diagnostica
  @PluginMethod
  public void info(PluginCall call) {
    JSObject r = new JSObject();
    // Reports the build values, then what the voice features can do on this phone.
    r.put("versione", BuildConfig.VERSION_CODE);
    r.put("nome", BuildConfig.VERSION_NAME);
    r.put("nativo", BuildConfig.VH_NATIVO);

    JSObject voce = new JSObject();
    boolean ascolta = false;
    // An exception from the availability check is reported the same as "not available".
    try { ascolta = SpeechRecognizer.isRecognitionAvailable(getContext()); } catch (Exception ignore) {}
    voce.put("ascolta", ascolta);
    // This is also true before the engine has ever been tried, since boccaRotta is set only by a
    // failed init.
    voce.put("parla", !boccaRotta); // true = il telefono PUO' usare la sua voce
    voce.put("microfono", statoMicrofono());
    r.put("voce", voce);
    call.resolve(r);
  }

  // Returns the text form of the Capacitor permission state for the microphone alias, falling back
  // to "prompt" on null or on any exception.
  private String statoMicrofono() {
    try {
      PermissionState s = getPermissionState("microfono");
      return s == null ? "prompt" : s.toString();
    } catch (Exception e) {
      return "prompt";
    }
  }

  // ---------- 1) ascolto
  @PluginMethod
  public void ascolta(PluginCall call) {
    // The recognition service is checked before the permission, so a phone without it gets
    // "nessun-servizio" even when the microphone permission is missing.
    try {
      if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
        call.reject("Questo telefono non ha il servizio che capisce la voce. Di solito e' l'app Google: se c'e', controlla che sia aggiornata e non disattivata.", "nessun-servizio");
        return;
      }
    } catch (Exception e) {
      call.reject("Questo telefono non ha il servizio che capisce la voce. Di solito e' l'app Google: se c'e', controlla che sia aggiornata e non disattivata.", "nessun-servizio");
      return;
    }

    if (getPermissionState("microfono") != PermissionState.GRANTED) {
      // Capacitor calls back the method whose name is given here, passing the same call once the
      // user answers. The string must match dopoIlPermesso.
      requestPermissionForAlias("microfono", call, "dopoIlPermesso");
      return;
    }
    avviaAscolto(call);
  }

  @PermissionCallback
  private void dopoIlPermesso(PluginCall call) {
    // The state is read again because the user may have refused. A refusal rejects the call with
    // "nessun-permesso".
    if (getPermissionState("microfono") == PermissionState.GRANTED) {
      avviaAscolto(call);
    } else {
      call.reject("L'app non ha il permesso di usare il microfono. Per darglielo: Impostazioni del telefono, App, Chiesa ADI Gela, Autorizzazioni, Microfono, Consenti.", "nessun-permesso");
    }
  }

  private void avviaAscolto(final PluginCall call) {
    final String lingua = call.getString("lingua", "it-IT");
    // The busy check, the timeout and all recognizer use run on the main thread, where Android
    // requires SpeechRecognizer to be created and used.
    mano.post(() -> {
      if (chiAscolta != null) { call.reject("Sto gia' ascoltando.", "occupato"); return; }
      chiAscolta = call;
      // The timeout is armed before starting, so the call still settles with "niente-sentito"
      // after 20 s even if the recognizer never reports back.
      troppoTardi = () -> finisciAscolto(null, "niente-sentito", "Non ho sentito niente.");
      mano.postDelayed(troppoTardi, ASCOLTO_MAX_MS);
      try {
        // Any leftover recognizer is destroyed before a new one is created.
        smontaOrecchio();
        orecchio = SpeechRecognizer.createSpeechRecognizer(getContext());
        orecchio.setRecognitionListener(new Ascoltatore());
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lingua);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lingua);
        // Up to three alternative transcriptions are asked for, with no partial results. Only
        // onResults or onError therefore ends the listening.
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
        orecchio.startListening(i);
      } catch (Exception e) {
        finisciAscolto(null, "errore", "Non riesco ad accendere il microfono.");
      }
    });
  }

  // Only onError and onResults settle the call. Every other recognizer event is ignored.
  private class Ascoltatore implements RecognitionListener {
    @Override public void onReadyForSpeech(Bundle p) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float dB) {}
    @Override public void onBufferReceived(byte[] b) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onPartialResults(Bundle p) {}
    @Override public void onEvent(int tipo, Bundle p) {}

    @Override public void onError(int errore) {
      // For example, ERROR_NETWORK becomes "niente-rete", which rejects with the message about
      // needing internet.
      String codice = codiceDi(errore);
      finisciAscolto(null, codice, messaggioDi(codice));
    }

    @Override public void onResults(Bundle risultati) {
      ArrayList<String> frasi = risultati == null ? null : risultati.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
      if (frasi == null || frasi.isEmpty()) {
        finisciAscolto(null, "niente-sentito", messaggioDi("niente-sentito"));
        return;
      }
      // The confidence scores may be missing. In that case "fiducia" is sent as an empty array
      // beside the phrases.
      float[] fiducie = risultati.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
      JSArray arr = new JSArray();
      if (fiducie != null) for (float f : fiducie) arr.put(Double.valueOf(f));
      JSObject out = new JSObject();
      out.put("frasi", new JSArray(frasi));
      out.put("fiducia", arr);
      finisciAscolto(out, null, null);
    }
  }

  // Can safely run more than once. The pending call is taken and nulled first, so a late timeout,
  // a ferma with nothing pending, or a pause only tears down the recognizer. A non-null result
  // resolves the call; otherwise it is rejected with the given message and code.
  private void finisciAscolto(JSObject ok, String codice, String messaggio) {
    if (troppoTardi != null) { mano.removeCallbacks(troppoTardi); troppoTardi = null; }
    PluginCall c = chiAscolta;
    chiAscolta = null;
    smontaOrecchio();
    if (c == null) return;
    if (ok != null) c.resolve(ok); else c.reject(messaggio, codice);
  }

  private void smontaOrecchio() {
    if (orecchio == null) return;
    // Cancel and destroy are guarded separately, so a failure in one still lets the other run and
    // the field is still cleared.
    try { orecchio.cancel(); } catch (Exception ignore) {}
    try { orecchio.destroy(); } catch (Exception ignore) {}
    orecchio = null;
  }

  @PluginMethod
  public void ferma(PluginCall call) {
    // Any pending listening call is rejected as "annullato", and ferma's own call always resolves,
    // even when nothing was listening.
    mano.post(() -> { finisciAscolto(null, "annullato", "Ascolto fermato."); call.resolve(); });
  }

  // ---------- 2) parla del telefono
  @PluginMethod
  public void parla(PluginCall call) {
    final String testo = call.getString("testo", "");
    // Blank text resolves at once with finito true, without ever starting the engine.
    if (testo == null || testo.trim().isEmpty()) { finita(call, true); return; }
    mano.post(() -> {
      if (boccaRotta) {
        call.reject("Questo telefono non ha una voce per leggere.", "nessuna-voce");
        return;
      }
      // The first call starts the engine and waits in the queue. Calls that arrive before init
      // completes join the same queue.
      if (bocca == null) { // prima volta: la accendo e la metto in fila, parlera' solo l'ultima
        inFila.add(call);
        accendiBocca();
        return;
      }
      if (!boccaPronta) { inFila.add(call); return; } // mentre si accende si aspetta in fila
      diAdesso(call);
    });
  }

  private void accendiBocca() {
    try {
      // The init result arrives through the listener and is handled on the main handler. On
      // success the progress listener is installed before anything is spoken. For example, with A,
      // B and C queued, A and B resolve with finito false and C is spoken. On failure every queued
      // call is rejected with "nessuna-voce".
      bocca = new TextToSpeech(getContext(), stato -> mano.post(() -> {
        if (stato == TextToSpeech.SUCCESS) {
          boccaPronta = true;
          bocca.setOnUtteranceProgressListener(new Fine());
        } else {
          boccaRotta = true;
        }
        // Sblocco la coda: bocca pronta = parlo, morta = scarto tutto dicendo chiaro perche'.
        ArrayList<PluginCall> aspettano = new ArrayList<>(inFila);
        inFila.clear();
        // Parla solo l'ultima in fila; le altre finiscono senza essere dette.
        for (int i = 0; i < aspettano.size(); i++) {
          PluginCall c = aspettano.get(i);
          if (boccaRotta) c.reject("Questo telefono non ha una voce per leggere.", "nessuna-voce");
          else if (i < aspettano.size() - 1) finita(c, false);
          else diAdesso(c);
        }
      }));
    } catch (Exception e) {
      // If the constructor itself throws, the engine is marked broken, so later parla calls are
      // rejected at once.
      boccaRotta = true;
      for (PluginCall c : inFila) c.reject("Questo telefono non ha una voce per leggere.", "nessuna-voce");
      inFila.clear();
    }
  }

  // Called only once the engine is ready. It applies the language and rate, then speaks the text,
  // replacing anything already being spoken.
  private void diAdesso(PluginCall call) {
    String testo = call.getString("testo", "");
    String lingua = call.getString("lingua", "it-IT");
    Double velocita = call.getDouble("velocita", 1.0);

    // A null or empty lingua falls back to "it-IT".
    Locale loc = Locale.forLanguageTag(lingua == null || lingua.isEmpty() ? "it-IT" : lingua);
    if (!loc.equals(boccaLingua)) {
      int stato = bocca.setLanguage(loc);
      // On a language failure the cached locale stays unchanged, so the next call tries
      // setLanguage again.
      if (stato == TextToSpeech.LANG_MISSING_DATA || stato == TextToSpeech.LANG_NOT_SUPPORTED) {
        call.reject("Sul telefono manca la voce italiana (Impostazioni, Accessibilita', Sintesi vocale).", "nessuna-voce");
        return;
      }
      boccaLingua = loc;
    }

    // The speed is clamped to 0.5–2.0: 3.0 becomes 2.0 and 0.2 becomes 0.5. A null speed gives
    // 1.0.
    float rate = velocita == null ? 1f : (float) Math.max(0.5, Math.min(2.0, velocita));
    bocca.setSpeechRate(rate);

    // QUEUE_FLUSH: ultimo invio e' l'unico che vale. Chi aveva una voce tronca non aspetta in silenzio.
    interrompiTutte();
    // The id is passed to speak so the progress callbacks can find this call in chiParla.
    final String id = "vh" + (++prossimaFrase);
    chiParla.put(id, call);
    // If the engine refuses to start speaking, the mapping is removed and the call is rejected
    // with "errore-voce".
    if (bocca.speak(testo, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) {
      chiParla.remove(id);
      call.reject("La voce del telefono non parte.", "errore-voce");
    }
  }

  // The map is cleared before the old calls are resolved with finito false, so a later onStop or
  // onDone for their ids finds nothing and cannot settle them a second time.
  private void interrompiTutte() {
    if (chiParla.isEmpty()) return;
    ArrayList<PluginCall> vecchie = new ArrayList<>(chiParla.values());
    chiParla.clear();
    for (PluginCall c : vecchie) finita(c, false);
  }

  // Each callback posts to the main handler before touching chiParla. Removing the id makes each
  // call settle only once: completion gives finito true, a stop gives finito false and an error
  // rejects it.
  private class Fine extends UtteranceProgressListener {
    @Override public void onStart(String id) {}
    @Override public void onDone(String id) { mano.post(() -> {
      PluginCall c = chiParla.remove(id);
      if (c != null) finita(c, true);
    });}
    @Override public void onStop(String id, boolean interrotto) { mano.post(() -> {
      PluginCall c = chiParla.remove(id);
      if (c != null) finita(c, false);
    });}
    @Override public void onError(String id) { mano.post(() -> {
      PluginCall c = chiParla.remove(id);
      if (c != null) c.reject("La voce del telefono si e' fermata.", "errore-voce");
    });}
  }

  // Resolves with finito true when the text was spoken to the end, and false when it was cut off
  // or skipped.
  private static void finita(PluginCall c, boolean detta) {
    JSObject r = new JSObject();
    r.put("finito", detta);
    c.resolve(r);
  }

  @PluginMethod
  public void zitto(PluginCall call) {
    mano.post(() -> {
      // Anche quelle ancora in fila finiscono, o sarebbero la prima cosa detta dopo il silenzio.
      for (PluginCall c : inFila) finita(c, false);
      inFila.clear();
      // The engine is stopped only when it has finished starting. The calls in progress are then
      // resolved as not finished.
      if (bocca != null && boccaPronta) { try { bocca.stop(); } catch (Exception ignore) {} }
      interrompiTutte();
      call.resolve();
    });
  }

  // ---------- 3) impostazioni dell'app
  @PluginMethod
  public void apriImpostazioni(PluginCall call) {
    try {
      Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      i.setData(Uri.fromParts("package", getContext().getPackageName(), null));
      // A new-task flag is needed because the start goes through the plugin's context, not
      // necessarily an activity.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      call.reject("Non riesco ad aprire le impostazioni.", "errore");
    }
  }

  // ---------- ciclo di vita
  @Override
  protected void handleOnPause() {
    super.handleOnPause();
    // Going to the background cancels listening, and any pending call is rejected as "annullato".
    mano.post(() -> finisciAscolto(null, "annullato", "Ascolto fermato."));
  }

  @Override
  protected void handleOnDestroy() {
    super.handleOnDestroy();
    // On destroy, listening is cancelled, calls in progress resolve with finito false, and the
    // engine is shut down and marked not ready.
    mano.post(() -> {
      finisciAscolto(null, "annullato", "Ascolto fermato.");
      interrompiTutte();
      if (bocca != null) {
        try { bocca.shutdown(); } catch (Exception ignore) {}
        bocca = null;
        boccaPronta = false;
      }
    });
  }

  // Android parla di numeri, la pagina di faccende vere. In mezzo, questo.
  private static String codiceDi(int errore) {
    // Turns recognizer error numbers into the string codes the page receives. For example,
    // ERROR_CLIENT gives "annullato", and any unlisted number gives "errore".
    switch (errore) {
      case SpeechRecognizer.ERROR_NO_MATCH:
      case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
        return "niente-sentito";
      case SpeechRecognizer.ERROR_NETWORK:
      case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
      case SpeechRecognizer.ERROR_SERVER:
      case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
        return "niente-rete";
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
        return "nessun-permesso";
      case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
      case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
        return "lingua";
      case SpeechRecognizer.ERROR_CLIENT:
        return "annullato";
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
      case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
        return "occupato";
      default:
        return "errore";
    }
  }

  // Gives the message for each code. Any unknown code, including "errore", gets the generic
  // failure message.
  private static String messaggioDi(String codice) {
    switch (codice) {
      case "niente-sentito": return "Non ho sentito niente.";
      case "niente-rete": return "Per capire la voce serve internet.";
      case "nessun-permesso": return "L'app non ha il permesso di usare il microfono.";
      case "lingua": return "Il servizio della voce non ha l'italiano.";
      case "occupato": return "Il servizio della voce e' occupato.";
      case "annullato": return "Ascolto fermato.";
      default: return "Non sono riuscito ad ascoltare.";
    }
  }
}
