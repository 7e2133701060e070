package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import framework.GameCanvas;
import framework.LightUpGame;
import framework.Phone;

/** Starts levels on the running phone and plays them with keys. */
final class Play
{
  static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_9 = 57, STAR = 42, POUND = 35;

  static GameCanvas canvas;

  static LevelScreen level()
  {
    return canvas.levelScreen;
  }

  static int field( Object object, String name ) throws Exception
  {
    Field field = LevelScreen.class.getDeclaredField( name );
    field.setAccessible( true );
    return field.getInt( object );
  }

  static int[] tray() throws Exception
  {
    Field field = LevelScreen.class.getDeclaredField( "tray" );
    field.setAccessible( true );
    return (int[]) field.get( level() );
  }

  static void waitForState( final int state ) throws Exception
  {
    Phone.waitFor( new Phone.Condition() {
      public boolean holds()
      {
        return level() != null && level().state == state;
      }
    } );
    if( level() == null || level().state != state ) {
      throw new AssertionError( "level never reached state " + state );
    }
  }

  static void waitForScreen( final int state ) throws Exception
  {
    Phone.waitFor( new Phone.Condition() {
      public boolean holds()
      {
        return canvas.state == state;
      }
    } );
  }

  /** Starts a level as the menu does and skips the intro flight, as FIRE does. */
  static LevelScreen start( int index, boolean campaign ) throws Exception
  {
    begin( index, campaign, false );
    return skipIntro();
  }

  /** What the menu sets before it changes to the level. */
  static void begin( int index, boolean campaign, boolean tutorial )
  {
    canvas = Phone.start();
    LightUpGame.currentLevel = index;
    LightUpGame.campaignMode = campaign;
    LightUpGame.skipTutorial = !tutorial;
    canvas.setScreen( 16 );
  }

  static LevelScreen skipIntro() throws Exception
  {
    waitForState( 9 );
    Phone.waitFor( new Phone.Condition() {
      public boolean holds()
      {
        return level().pitch > -2880;
      }
    } );
    Phone.pressAction( Canvas.FIRE );
    waitForState( 8 );
    return level();
  }

  /** Clears the level on the spot: the clear panel, as after the solved camera circle. */
  static void clear() throws Exception
  {
    level().time = 30000;
    level().setState( 16 );
  }

  /** Arrows until the cursor stands at (x, z); each press moves one cell relative to the view. */
  static void moveTo( int x, int z ) throws Exception
  {
    int[] arrows = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT };
    for( int tries = 0; tries < 40 && ( level().cursorX != x || level().cursorZ != z ); tries++ ) {
      int before = Math.abs( level().cursorX - x ) + Math.abs( level().cursorZ - z );
      for( int index = 0; index < 4; index++ ) {
        Phone.pressAction( arrows[ index ] );
        if( Math.abs( level().cursorX - x ) + Math.abs( level().cursorZ - z ) < before ) {
          break;
        }
      }
    }
  }

  /** With the height tool, UP lifts the cursor (and a held piece) one row. */
  static void lift( int y ) throws Exception
  {
    Phone.press( KEY_0 );
    while( level().cursorY < y ) {
      Phone.pressAction( Canvas.UP );
    }
  }

  /** With the turn tool on a held piece, RIGHT steps the yaw and DOWN the pitch. */
  static void turnTo( int yaw, int pitch ) throws Exception
  {
    Phone.press( KEY_3 );
    for( int tries = 0; tries < 8 && level().state == 8 && ( LevelScreen.grid[ level().cursorX ][ level().cursorY ][ level().cursorZ ] >> 12 & 0xf ) != yaw; tries++ ) {
      Phone.pressAction( Canvas.RIGHT );
    }
    for( int tries = 0; tries < 8 && level().state == 8 && ( LevelScreen.grid[ level().cursorX ][ level().cursorY ][ level().cursorZ ] >> 8 & 0xf ) != pitch; tries++ ) {
      Phone.pressAction( Canvas.DOWN );
    }
  }
}
