package framework;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's Headless phone (memory RMS) and presses
 * keys on its canvas as a user would.
 */
public final class Phone
{
  public static final int F1 = -6, F2 = -7;
  public static GameCanvas canvas;

  public static synchronized GameCanvas start()
  {
    if( canvas == null ) {
      Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "framework.MainMIDlet", "--propertiesjad", "lightup3d.jad" } );
      canvas = ( (MainMIDlet) MIDletBridge.getCurrentMIDlet() ).gameCanvas;
    }
    return canvas;
  }

  /** The key code of a game action (Canvas.UP, FIRE ...). */
  public static int code( int gameAction )
  {
    return canvas.getKeyCode( gameAction );
  }

  /** Presses and releases a key, then lets the game run a few frames. */
  public static void press( int keyCode )
  {
    canvas.keyPressed( keyCode );
    pause( 120 );
    canvas.keyReleased( keyCode );
    pause( 120 );
  }

  public static void pressAction( int gameAction )
  {
    press( code( gameAction ) );
  }

  public static void pause( long ms )
  {
    try {
      Thread.sleep( ms );
    } catch( InterruptedException exception ) {}
  }

  public interface Condition
  {
    boolean holds() throws Exception;
  }

  /** Waits up to ten seconds for the condition; false if it never held. */
  public static boolean waitFor( Condition condition ) throws Exception
  {
    for( long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; pause( 20 ) ) {
      if( condition.holds() ) {
        return true;
      }
    }
    return false;
  }

  /** Slides the menu over to the given menu and item, as a completed back step would. */
  public static void showMenu( int menu, int item ) throws Exception
  {
    menuAtRest();
    java.lang.reflect.Field transition = MenuScreen.class.getDeclaredField( "transition" );
    transition.setAccessible( true );
    canvas.menuScreen.currentMenu = menu;
    canvas.menuScreen.selection = item;
    transition.setInt( canvas.menuScreen, -1 );
    menuAtRest();
  }

  /** Waits until the menu has finished sliding, so that it takes keys again. */
  public static void menuAtRest() throws Exception
  {
    final java.lang.reflect.Field transition = MenuScreen.class.getDeclaredField( "transition" );
    final java.lang.reflect.Field scroll = MenuScreen.class.getDeclaredField( "scrollDirection" );
    transition.setAccessible( true );
    scroll.setAccessible( true );
    waitFor( new Condition() {
      public boolean holds() throws Exception
      {
        return transition.getInt( canvas.menuScreen ) == 0 && scroll.getInt( canvas.menuScreen ) == 0;
      }
    } );
  }
}
