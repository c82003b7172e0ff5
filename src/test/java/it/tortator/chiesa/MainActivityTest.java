package it.tortator.chiesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainActivityTest extends Telefono {

  @Test
  public void avvioMostraLaPaginaConIlPlugin() {
    assertTrue(avvio.get() instanceof MainActivity);
    assertNotNull(ponte.getPlugin("VHNativo"));
    assertEquals("https://localhost", pagina().getLastLoadedUrl());
  }
}
