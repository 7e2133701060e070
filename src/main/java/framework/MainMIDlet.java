/*
 * Starts the game: one GameCanvas is built with the MIDlet, each startApp makes it the current
 * Display screen, and pause and destroy only notify the platform.
 */
package framework;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet
{
  public GameCanvas gameCanvas = new GameCanvas( this );

  public void startApp() {
    this.gameCanvas.display = Display.getDisplay( this );
    gameCanvas.display.setCurrent( this.gameCanvas );
  }
  public void pauseApp() {
    notifyPaused();
  }

  public void destroyApp( boolean unconditional ) {
    notifyDestroyed();
  }
}
