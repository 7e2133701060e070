package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import framework.LightUpGame;
import framework.Phone;

/** A level screen of its own, driven frame by frame, while the phone stays on its menu. */
final class Rules
{
  static LevelScreen load( int index ) throws Exception
  {
    LightUpGame.currentLevel = index;
    LightUpGame.campaignMode = false;
    LevelScreen level = new LevelScreen( Phone.start() );
    while( level.state == 4 ) {
      level.update( 40 );
    }
    level.setState( 8 );
    return level;
  }

  static Object call( LevelScreen level, String name ) throws Exception
  {
    Method method = LevelScreen.class.getDeclaredMethod( name );
    method.setAccessible( true );
    return method.invoke( level );
  }

  static void set( LevelScreen level, String name, int value ) throws Exception
  {
    Field field = LevelScreen.class.getDeclaredField( name );
    field.setAccessible( true );
    field.setInt( level, value );
  }

  /** One frame with a key held: game action or key code, as GameCanvas hands them on. */
  static void key( LevelScreen level, int action, int keyCode )
  {
    LevelScreen.addInput( action, keyCode );
    level.update( 40 );
    LevelScreen.clearInput( action, keyCode );
  }

  static int cell( int type, int yaw, int pitch, int color )
  {
    return type | pitch << 8 | yaw << 12 | color << 16;
  }
}
