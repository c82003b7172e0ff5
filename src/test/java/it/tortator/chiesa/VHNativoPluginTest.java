/*
 * Tests the VHNativo plugin through the bridge. info reports the version and what the voice can
 * do. ascolta runs speech recognition and needs a service, the microphone permission and an answer
 * before a timeout. parla queues text-to-speech so that only the newest pending text is spoken,
 * and zitto clears it. apriImpostazioni opens the app's settings screen. Pausing the activity
 * stops listening, and destroying it shuts the speech engine. Helpers install a recognition
 * service, grant the microphone, and bring the speech engine up with a chosen init status. They
 * read the latest recognizer and speech engine from the shadows.
 */
package it.tortator.chiesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class VHNativoPluginTest extends Telefono {

  /**
   * Registers a service that resolves for the RecognitionService interface. Without it, ascolta
   * rejects with nessun-servizio and info reports ascolta false.
   */
  private void servizioVoce() {
    ResolveInfo servizio = new ResolveInfo();
    servizio.serviceInfo = new ServiceInfo();
    servizio.serviceInfo.packageName = "com.google.android.googlequicksearchbox";
    servizio.serviceInfo.name = "Riconoscimento";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), servizio);
  }

  private void microfono() {
    // Granting RECORD_AUDIO turns info's microfono from "prompt" to "granted" and lets ascolta
    // skip the permission screen.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  /** Starts listening with a service and the microphone, and returns the callbackId. */
  private String ascolta(String opzioni) throws Exception {
    servizioVoce();
    microfono();
    String id = chiama("ascolta", opzioni);
    // Running the looper lets the recognizer be created and started before orecchio reads it.
    idle();
    return id;
  }

  private ShadowSpeechRecognizer orecchio() {
    // Always the most recent recognizer, which is how the error loop below reaches the one its own
    // ascolta made.
    return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  private ShadowTextToSpeech bocca() {
    return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  /** Sends parla with each text while the engine starts, then lets it come up with the given state. */
  private List<String> accendi(int stato, String... testi) throws Exception {
    // Italian is marked available before the engine starts. parlaRegolaLinguaEVelocita relies on
    // this, since French stays unavailable.
    ShadowTextToSpeech.addLanguageAvailability(Locale.ITALY);
    List<String> id = new ArrayList<>();
    // Each text is pasted inside single quotes, so a text must not contain one.
    for (String testo : testi) id.add(chiama("parla", "{testo: '" + testo + "'}"));
    idle();
    // onInit is called by hand, so the engine comes up only here and the parla calls above wait
    // until then. SUCCESS lets them speak, while ERROR rejects them.
    bocca().getOnInitListener().onInit(stato);
    idle();
    return id;
  }

  @Test
  public void infoDiceVersioneEVoce() throws Exception {
    JSONObject r = dati(chiama("info", "{}"));
    // Without a service the voice block reports ascolta false, parla true and microfono "prompt".
    assertEquals(497, r.getInt("versione"));
    assertEquals("497", r.getString("nome"));
    assertEquals("7a5a00db4f175ca1", r.getString("nativo"));
    JSONObject voce = r.getJSONObject("voce");
    assertFalse(voce.getBoolean("ascolta"));
    assertTrue(voce.getBoolean("parla"));
    assertEquals("prompt", voce.getString("microfono"));

    servizioVoce();
    microfono();
    voce = dati(chiama("info", "{}")).getJSONObject("voce");
    assertTrue(voce.getBoolean("ascolta"));
    assertEquals("granted", voce.getString("microfono"));
  }

  @Test
  public void ascoltaDaLeFrasiConLaFiducia() throws Exception {
    String id = ascolta("{lingua: 'en-US'}");
    assertEquals("en-US", orecchio().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    Bundle risultati = new Bundle();
    // Phrases and scores go in the same order, and the answer keeps it: frasi ["pace","face"] and
    // fiducia [0.5,0.25].
    risultati.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("pace", "face")));
    risultati.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {0.5f, 0.25f});
    orecchio().triggerOnResults(risultati);
    JSONObject r = dati(id);
    assertEquals("[\"pace\",\"face\"]", r.getJSONArray("frasi").toString());
    assertEquals("[0.5,0.25]", r.getJSONArray("fiducia").toString());
  }

  @Test
  public void ascoltaSenzaServizioOccupatoEScaduto() throws Exception {
    // With no service registered, the call rejects at once.
    assertEquals("nessun-servizio", codice(chiama("ascolta", "{}")));

    String primo = ascolta("{}");
    // Without lingua the recognizer is asked for it-IT.
    assertEquals("it-IT", orecchio().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    // A second ascolta while the first is pending rejects with occupato and leaves the first open.
    assertEquals("occupato", codice(chiama("ascolta", "{}")));
    // No answer after 19900 ms, but after 20000 ms the call rejects with niente-sentito and the
    // recognizer is destroyed.
    passano(19900);
    assertNull(risposta(primo));
    passano(100);
    assertEquals("niente-sentito", codice(primo));
    assertTrue(orecchio().isDestroyed());
  }

  /** Answers the system's permission screen as the user does. */
  private void permesso(boolean concesso) {
    // The permission request arrives as a started activity that carries the requested names. The
    // helper answers that very intent.
    Intent domanda = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    String[] nomi = domanda.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(nomi));
    // The permission is granted on the application before the result arrives, so a later
    // permission check agrees with the result.
    if (concesso) microfono();
    shadowOf(activity).receiveResult(domanda, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, nomi)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
            new int[] {concesso ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    idle();
  }

  @Test
  public void ascoltaChiedeIlMicrofono() throws Exception {
    servizioVoce();
    String rifiutato = chiama("ascolta", "{}");
    idle();
    // A refusal rejects the pending call with nessun-permesso.
    permesso(false);
    assertEquals("nessun-permesso", codice(rifiutato));

    String concesso = chiama("ascolta", "{}");
    idle();
    permesso(true);
    // Once granted, listening starts with the default language and the call stays open.
    assertEquals("it-IT", orecchio().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertNull(risposta(concesso));
  }

  @Test
  public void gliErroriDelRiconoscimentoHannoIlLoroCodice() throws Exception {
    // Each row holds a recognizer error, the expected code and the expected message. 999 checks
    // that an unknown error falls to the generic "errore".
    Object[][] casi = {
      {SpeechRecognizer.ERROR_SPEECH_TIMEOUT, "niente-sentito", "Non ho sentito niente."},
      {SpeechRecognizer.ERROR_SERVER, "niente-rete", "Per capire la voce serve internet."},
      {SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, "nessun-permesso", "L'app non ha il permesso di usare il microfono."},
      {SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE, "lingua", "Il servizio della voce non ha l'italiano."},
      {SpeechRecognizer.ERROR_CLIENT, "annullato", "Ascolto fermato."},
      {SpeechRecognizer.ERROR_TOO_MANY_REQUESTS, "occupato", "Il servizio della voce e' occupato."},
      {999, "errore", "Non sono riuscito ad ascoltare."},
    };
    for (Object[] caso : casi) {
      // Each round starts a fresh listen, since the previous one ended with its error.
      String id = ascolta("{}");
      orecchio().triggerOnError((Integer) caso[0]);
      assertEquals(caso[1], codice(id));
      assertEquals(caso[2], risposta(id).getJSONObject("error").getString("message"));
    }
  }

  @Test
  public void fermaAnnullaLAscolto() throws Exception {
    String ascolto = ascolta("{}");
    // ferma resolves itself, rejects the pending listen with annullato and destroys the
    // recognizer.
    String ferma = chiama("ferma", "{}");
    assertEquals("annullato", codice(ascolto));
    assertTrue(risposta(ferma).getBoolean("success"));
    assertTrue(orecchio().isDestroyed());
  }

  @Test
  public void parlaDiceSoloLUltimaInFila() throws Exception {
    // A text of only spaces resolves finito true at once and never creates an engine.
    assertTrue(dati(chiama("parla", "{testo: '  '}")).getBoolean("finito"));
    assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

    // Three texts wait for the engine. The first two resolve with finito false and only the last
    // is spoken, with finito true.
    List<String> id = accendi(TextToSpeech.SUCCESS, "pace", "gioia", "amore");
    assertFalse(dati(id.get(0)).getBoolean("finito"));
    assertFalse(dati(id.get(1)).getBoolean("finito"));
    assertTrue(dati(id.get(2)).getBoolean("finito"));
    assertEquals(Arrays.asList("amore"), bocca().getSpokenTextList());
    assertEquals(Locale.ITALY, bocca().getCurrentLanguage());
  }

  @Test
  public void senzaMotoreNienteVoce() throws Exception {
    // Once init fails, pending and later parla calls reject with nessuna-voce, and info reports
    // parla false.
    assertEquals("nessuna-voce", codice(accendi(TextToSpeech.ERROR, "pace").get(0)));
    assertEquals("nessuna-voce", codice(chiama("parla", "{testo: 'pace'}")));
    assertFalse(dati(chiama("info", "{}")).getJSONObject("voce").getBoolean("parla"));
  }

  @Test
  public void parlaRegolaLinguaEVelocita() throws Exception {
    accendi(TextToSpeech.SUCCESS, "pace");
    // Only Locale.ITALY was added, so fr-FR rejects with nessuna-voce.
    assertEquals("nessuna-voce", codice(chiama("parla", "{testo: 'paix', lingua: 'fr-FR'}")));
    // The same parameter Bundle is read after each later call. Speed 3 gives 200 and 0.2 gives 50,
    // so speeds beyond these bounds end at 200 and 50.
    Bundle parametri = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
    chiama("parla", "{testo: 'pace', velocita: 3}");
    idle();
    assertEquals(200, parametri.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    chiama("parla", "{testo: 'pace', velocita: 0.2}");
    idle();
    assertEquals(50, parametri.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
  }

  @Test
  public void laNuovaTroncaLaVecchiaELErroreSiDice() throws Exception {
    accendi(TextToSpeech.SUCCESS, "pace");
    // Two calls before the looper runs: the newer one cuts the older, which resolves finito false.
    String vecchia = chiama("parla", "{testo: 'gioia'}");
    String nuova = chiama("parla", "{testo: 'amore'}");
    assertFalse(dati(vecchia).getBoolean("finito"));
    assertTrue(dati(nuova).getBoolean("finito"));

    String rotta = chiama("parla", "{testo: 'pace'}");
    // Running one task starts this utterance, so the error can be fed while it is still speaking.
    // The call then rejects with errore-voce.
    shadowOf(Looper.getMainLooper()).runOneTask();
    bocca().getUtteranceProgressListener().onError("vh4");
    assertEquals("errore-voce", codice(rotta));
  }

  @Test
  public void zittoFinisceFilaEVoce() throws Exception {
    ShadowTextToSpeech.addLanguageAvailability(Locale.ITALY);
    // The engine has not been initialised yet, so this text waits in line.
    String inFila = chiama("parla", "{testo: 'pace'}");
    idle();
    // zitto before init empties the line: the queued call resolves finito false, and nothing is
    // spoken once the engine comes up.
    String zitto = chiama("zitto", "{}");
    assertFalse(dati(inFila).getBoolean("finito"));
    assertTrue(risposta(zitto).getBoolean("success"));
    bocca().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    idle();
    assertTrue(bocca().getSpokenTextList().isEmpty());

    String parla = chiama("parla", "{testo: 'gioia'}");
    // One task starts the speech, so the zitto that follows stops the engine mid-utterance.
    shadowOf(Looper.getMainLooper()).runOneTask();
    chiama("zitto", "{}");
    assertFalse(dati(parla).getBoolean("finito"));
    assertTrue(bocca().isStopped());
  }

  @Test
  public void apriImpostazioniApreLaSchedaDellApp() throws Exception {
    // The call resolves, then opens the app's details screen with NEW_TASK.
    assertTrue(risposta(chiama("apriImpostazioni", "{}")).getBoolean("success"));
    Intent aperta = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, aperta.getAction());
    assertEquals("package:it.tortator.chiesa", aperta.getDataString());
    assertTrue((aperta.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void inPausaSmetteDiAscoltare() throws Exception {
    String id = ascolta("{}");
    // Pausing the activity ends a pending listen with annullato.
    avvio.pause();
    assertEquals("annullato", codice(id));
  }

  @Test
  public void distruttaSpegneLaVoce() throws Exception {
    accendi(TextToSpeech.SUCCESS, "pace");
    TextToSpeech vecchia = ShadowTextToSpeech.getLastTextToSpeechInstance();
    VHNativoPlugin plugin = (VHNativoPlugin) ponte.getPlugin("VHNativo").getInstance();
    MessageHandler handler = (MessageHandler) pagina().getJavascriptInterface("androidBridge");
    // Destroying the activity shuts the engine down. A later parla, called straight on the plugin
    // with its own callback id, builds a new engine instead of reusing the shut one.
    avvio.pause().stop().destroy();
    idle();
    assertTrue(shadowOf(vecchia).isShutdown());
    plugin.parla(new PluginCall(handler, "VHNativo", "dopo", "parla", new JSObject().put("testo", "pace")));
    idle();
    assertNotSame(vecchia, ShadowTextToSpeech.getLastTextToSpeechInstance());
  }
}
