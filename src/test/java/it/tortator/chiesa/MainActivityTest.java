/*
 * Tests what the back key does. Each press evaluates one script on the WebView that mentions
 * vhIndietroNativo, and the page's answer decides the outcome. The answer "fatto" leaves the press
 * to the page. "assente" or no history falls back to going back in the WebView. "home", or having
 * nowhere to go back to, shows a toast and exits only on a second press within a short window.
 * While an answer is pending, further presses are dropped, and a page that never answers gets the
 * same fallback after a wait.
 */
package it.tortator.chiesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends Telefono {

  /**
   * Toast text shown by the first press when there is nowhere left to go back to.
   */
  private static final String USCIRE = "Premi ancora indietro per uscire";

  @Test
  public void avvioMostraLaPaginaConIlPlugin() {
    assertNotNull(ponte.getPlugin("VHNativo"));
    assertEquals("https://localhost", pagina().getLastLoadedUrl());
  }

  /** Presses back and, unless risposta is null, answers as the page does. */
  private void indietro(String risposta) {
    // Counting scripts before and after each press proves that every press adds exactly one
    // script.
    int prima = pagina().script.size();
    activity.onBackPressed();
    assertEquals(prima + 1, pagina().script.size());
    assertTrue(pagina().getLastEvaluatedJavascript().contains("vhIndietroNativo"));
    // risposta is JSON-encoded as the page returns it, so a text arrives with its quotes, as in
    // "\"home\"". Passing null leaves the callback unanswered, which plays a page that never
    // replies.
    if (risposta != null) pagina().getLastEvaluatedJavascriptCallback().onReceiveValue(risposta);
  }

  @Test
  public void laPaginaCheFaDaSeNonLasciaAltro() {
    pagina().setCanGoBack(true);
    indietro("\"fatto\"");
    // Waiting 300 ms proves that no late fallback fires once the page has taken the press.
    passano(300);
    assertNull(ShadowToast.getLatestToast());
    assertEquals(0, pagina().getGoBackInvocations());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void inHomeSiEsceColDoppioTocco() {
    indietro("\"home\"");
    assertEquals(USCIRE, ShadowToast.getTextOfLatestToast());
    // After 2100 ms the second press counts as a new first press and shows a second toast. A press
    // 1500 ms after that exits, so the window lies between those two lengths.
    passano(2100);
    indietro("\"home\"");
    assertEquals(2, ShadowToast.shownToastCount());
    assertFalse(activity.isFinishing());
    passano(1500);
    indietro("\"home\"");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void altrimentiTornaIndietroNellaCronologia() {
    pagina().setCanGoBack(true);
    indietro("\"assente\"");
    assertEquals(1, pagina().getGoBackInvocations());
    // With no answer, the activity goes back on its own within 300 ms, just as it does for
    // "assente".
    indietro(null);
    passano(300);
    assertEquals(2, pagina().getGoBackInvocations());
    pagina().setCanGoBack(false);
    // A literal "null" answer with no history ends in the exit toast.
    indietro("null");
    assertEquals(USCIRE, ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void iToccoDuranteLAttesaSonoScartati() {
    indietro(null);
    // These presses come while the first is still waiting, so they add no script. The single toast
    // after 300 ms comes from the first press timing out.
    activity.onBackPressed();
    activity.onBackPressed();
    assertEquals(1, pagina().script.stream().filter(s -> s.contains("vhIndietroNativo")).count());
    passano(300);
    assertEquals(1, ShadowToast.shownToastCount());
  }
}
