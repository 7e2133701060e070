/*
 * Pressing back (F2) on the main menu must open screen 4, and FIRE there must end the game, so
 * MicroEmulator no longer reports a MainMIDlet as the current MIDlet.
 */
package framework;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitJobTest
{
  @Test
  public void backOnTheMainMenuAsksAndYesEndsTheMidlet() throws Exception
  {
    GameCanvas canvas = Phone.start();
    Phone.menuAtRest();
    Phone.press( Phone.F2 );
    Phone.menuAtRest();
    assertEquals( 4, canvas.menuScreen.screenId );
    assertTrue( MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet );
    Phone.pressAction( Canvas.FIRE );
    assertFalse( MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet );
  }
}
