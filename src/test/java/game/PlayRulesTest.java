/*
 * Runs the level rules on LevelScreens that Rules loads and steps one update(40) frame per key,
 * away from the phone's menu. The checks cover the tray, the cursor, turning, the clear panel and
 * what clearing leads to, and they check that every stored level is solved by its own tray. Tests
 * share the static LevelScreen.grid and LightUpGame fields, so each test sets the values it reads.
 * Cells are packed as Rules.cell builds them: type in the low bits, pitch from bit 8, yaw from bit
 * 12, colour from bit 16.
 */
package game;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

import framework.LightUpGame;
import framework.Phone;

/** The rules play rests on: tray, cursor, turning, scoring, advancing, and the levels themselves. */
public class PlayRulesTest
{
  static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8, SELECT = -50;

  /**
   * Each tray slot keeps its piece count in the low byte, the byte the sum below adds up, so
   * 0x02001002 holds two pieces.
   */
  private static int[] tray( LevelScreen level ) throws Exception
  {
    java.lang.reflect.Field field = LevelScreen.class.getDeclaredField( "tray" );
    field.setAccessible( true );
    return (int[]) field.get( level );
  }

  @Test
  public void aPieceTakenFromTheTrayGoesBackWithItsCount() throws Exception
  {
    LevelScreen level = Rules.load( 2 );
    assertEquals( 0x02001002, tray( level )[ 0 ] );
    // SELECT, then key 57 and FIRE, takes a piece from the first slot and puts it on the cell at
    // (0, 0, 0).
    Rules.key( level, SELECT, 0 );
    Rules.key( level, 0, 57 );
    Rules.key( level, FIRE, 0 );
    assertEquals( 0x02001001, tray( level )[ 0 ] );
    assertEquals( 16, LevelScreen.grid[ 0 ][ 0 ][ 0 ] & 0xff );
    Rules.key( level, 0, 57 );
    Rules.key( level, 0, 0 );
    assertEquals( 0x02001002, tray( level )[ 0 ] );
    assertEquals( 0, LevelScreen.grid[ 0 ][ 0 ][ 0 ] );
    assertEquals( 0, level.heldPiece );
    // Taken over a fixed cell, the piece is held unplaced: turning leaves the cell, the tray takes it back.
    int blocker = Rules.cell( 4, 0, 0, 0 );
    LevelScreen.grid[ 0 ][ 0 ][ 0 ] = blocker;
    Rules.key( level, FIRE, 0 );
    Rules.key( level, FIRE, 0 );
    assertEquals( 0x02001001, tray( level )[ 0 ] );
    Rules.key( level, 0, 51 );
    Rules.key( level, RIGHT, 0 );
    Rules.key( level, 0, 57 );
    Rules.key( level, 0, 0 );
    assertEquals( blocker, LevelScreen.grid[ 0 ][ 0 ][ 0 ] );
    assertEquals( 0x02001002, tray( level )[ 0 ] );
    assertEquals( 0, level.heldPiece );
  }

  @Test
  public void theCursorStaysOnTheGridWhateverTheKeys() throws Exception
  {
    LevelScreen level = Rules.load( 1 );
    Rules.key( level, SELECT, 0 );
    int[] arrows = { LEFT, UP, RIGHT, DOWN };
    for( int index = 0; index < 4; index++ ) {
      for( int press = 0; press < 7; press++ ) {
        Rules.key( level, arrows[ index ], 0 );
        // Seven presses per direction are more than the five columns, so each direction pushes
        // against an edge.
        assertTrue( level.cursorX >= 0 && level.cursorX < 5 && level.cursorZ >= 0 && level.cursorZ < 5 );
      }
    }
    // Key 48 selects the height tool. The rows run from 0 to 2, so UP stops at 2 and DOWN stops at
    // 0.
    Rules.key( level, 0, 48 );
    for( int press = 0; press < 5; press++ ) {
      Rules.key( level, UP, 0 );
    }
    assertEquals( 2, level.cursorY );
    for( int press = 0; press < 5; press++ ) {
      Rules.key( level, DOWN, 0 );
    }
    assertEquals( 0, level.cursorY );
  }

  /** Holds a piece of the type at the cursor with the turn tool, then steps its pitch once. */
  private static int turnDown( int type, int yaw, int pitch ) throws Exception
  {
    LevelScreen level = Rules.load( 1 );
    Rules.key( level, SELECT, 0 );
    LevelScreen.grid[ 0 ][ 0 ][ 0 ] = Rules.cell( type, yaw, pitch, 0 );
    Rules.key( level, FIRE, 0 );
    Rules.key( level, 0, 51 );
    Rules.key( level, DOWN, 0 );
    // Masking with 0xffff drops the colour bits.
    return LevelScreen.grid[ 0 ][ 0 ][ 0 ] & 0xffff;
  }

  @Test
  public void turningFoldsPitchesThreeToFiveExceptForMirrorsAndBenders() throws Exception
  {
    // Type 19 at yaw 2 and pitch 2: DOWN would reach pitch 3, which folds to pitch 1 with the yaw
    // moved on by 4, giving yaw 6.
    assertEquals( Rules.cell( 19, 6, 1, 0 ), turnDown( 19, 2, 2 ) );
    assertEquals( Rules.cell( 16, 2, 3, 0 ), turnDown( 16, 2, 2 ) );
    assertEquals( Rules.cell( 23, 2, 3, 0 ), turnDown( 23, 2, 2 ) );
    // From yaw 4 on, DOWN steps the pitch the other way.
    assertEquals( Rules.cell( 17, 5, 1, 0 ), turnDown( 17, 5, 2 ) );
    assertEquals( Rules.cell( 17, 1, 7, 0 ), turnDown( 17, 1, 6 ) );
  }

  @Test
  public void theClearPanelScoresByTimeAndCampaignsAddUpTheTotal() throws Exception
  {
    LevelScreen level = Rules.load( 0 );
    LightUpGame.campaignMode = true;
    LightUpGame.totalScore = 100;
    level.time = 20000;
    level.setState( 16 );
    assertEquals( 168, level.score );
    assertEquals( 268, LightUpGame.totalScore );
    // The same screen is scored again after currentLevel changes, so the larger expected scores
    // follow currentLevel and not the level that was loaded. With campaign mode off, the total
    // stays at 268.
    LightUpGame.currentLevel = 9;
    LightUpGame.campaignMode = false;
    level.time = 150000;
    level.setState( 16 );
    assertEquals( 1500 + 25, level.score );
    assertEquals( 268, LightUpGame.totalScore );
    // Cleared within the first second: scored as one second.
    level.time = 500;
    level.setState( 16 );
    assertEquals( 1500 + 3750, level.score );
  }

  /** Lets the clear panel time out and returns the state the phone was sent to. */
  private static int advance( int index, boolean campaign, int highest ) throws Exception
  {
    LevelScreen level = Rules.load( index );
    LightUpGame.campaignMode = campaign;
    LightUpGame.maxLevel = highest;
    LightUpGame.savedLevel = 0;
    level.time = 30000;
    level.setState( 16 );
    // One update of 6000 lets the clear panel time out.
    level.update( 6000 );
    int state = Phone.start().state;
    Phone.start().setScreen( 32 );
    // A level back in state 4 is loading the next level itself, so its load step is returned
    // negated to keep it apart from a phone state.
    return level.state == 4 ? -level.loadStep : state;
  }

  @Test
  public void clearingALevelAdvancesSavesOrEndsAsTheModeSays() throws Exception
  {
    // In a campaign, maxLevel is only ever raised: from level 4 it stays at 9, and from level 9 it
    // goes to 10.
    assertEquals( -7, advance( 4, true, 9 ) );
    assertEquals( 5, LightUpGame.currentLevel );
    assertEquals( 5, LightUpGame.savedLevel );
    assertEquals( 9, LightUpGame.maxLevel );
    assertEquals( -7, advance( 9, true, 2 ) );
    assertEquals( 10, LightUpGame.maxLevel );
    assertEquals( 67, advance( 29, true, 29 ) );
    assertTrue( LightUpGame.gameFinished && LightUpGame.campaignFinished );
    LightUpGame.campaignFinished = false;
    // loadSettings reads campaignFinished back as true, so clearing the last level stored the
    // flag.
    LightUpGame.loadSettings();
    assertTrue( LightUpGame.campaignFinished );
    LightUpGame.campaignFinished = false;
    // Outside a campaign, level 3 with maxLevel 4 reloads, level 4 sends the phone to 32 and level
    // 29 sends it to 66.
    assertEquals( -7, advance( 3, false, 4 ) );
    assertEquals( 32, advance( 4, false, 4 ) );
    assertEquals( 66, advance( 29, false, 29 ) );
  }

  @Test
  public void everyLevelLoadsUnsolvedAndItsTrayPiecesSolveIt() throws Exception
  {
    // Each level is 75 unsigned shorts read in order, so the stream stays in step with the level
    // index.
    DataInputStream levels = new DataInputStream( LevelScreen.class.getResourceAsStream( "/LVLZ" ) );
    java.util.Set<Integer> types = new java.util.HashSet<Integer>();
    for( int index = 0; index < 31; index++ )
    {
      LevelScreen level = Rules.load( index );
      assertEquals( 8, level.state );
      int pieces = 0;
      for( int cell = 0; cell < 75; cell++ )
      {
        int value = levels.readUnsignedShort();
        int type = value & 0x1f;
        types.add( type );
        if( type > 8 ) {
          // Cell 37 lands at x 2, y 1, z 2. Types above 8 are tray pieces, put back at their
          // solved yaw (bits 8 to 10) and pitch (bits 5 to 7).
          LevelScreen.grid[ cell / 15 ][ cell / 5 % 3 ][ cell % 5 ] = Rules.cell( type, value >> 8 & 7, value >> 5 & 7, 0 );
          pieces++;
        }
      }
      int total = 0;
      for( int slot = 0; slot < 5; slot++ ) {
        total += tray( level )[ slot ] & 0xff;
      }
      assertEquals( pieces, total );
      Rules.call( level, "traceBeams" );
      assertEquals( "level " + ( index + 1 ), 11, level.state );
      assertTrue( level.beamCount <= 32 );
    }
    assertEquals( 12, types.size() );
  }
}
