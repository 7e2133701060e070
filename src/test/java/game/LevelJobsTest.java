/*
 * Plays levels with real key presses on the shared phone. It checks the level's state numbers,
 * camera and cursor fields, the tray, the score and progress, and how the canvas leaves a level.
 * States seen here: 4 loading, 9 intro, 8 play, 64 tutorial message, 11 all targets lit, 16 clear
 * panel.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import framework.LightUpGame;
import framework.Phone;

/** The level's jobs, played with keys on the running phone. */
public class LevelJobsTest
{
  @After
  public void backToMenu()
  {
    // setScreen(32) drops the level screen, reloads the menu background and restarts the menu
    // music thread, so each test begins off a level.
    Play.canvas.setScreen( 32 );
  }

  @Test
  public void loadingRunsThirteenStepsThenTheIntroThatFireSkips() throws Exception
  {
    Play.begin( 1, false, false );
    assertEquals( 4, Play.level().state );
    Play.waitForState( 9 );
    assertEquals( 14, Play.level().loadStep );
    // The first FIRE leaves the intro in state 9; only once pitch has risen above -2880 does FIRE
    // move on to play, state 8.
    Phone.pressAction( Canvas.FIRE );
    assertEquals( 9, Play.level().state );
    Phone.waitFor( new Phone.Condition() {
      public boolean holds()
      {
        return Play.level().pitch > -2880;
      }
    } );
    Phone.pressAction( Canvas.FIRE );
    assertEquals( 8, Play.level().state );
  }

  @Test
  public void tutorialMessagesAdvanceWhenThePlayerDoesWhatTheyAsk() throws Exception
  {
    Play.begin( 0, true, true );
    Play.waitForState( 64 );
    assertEquals( 51, Play.field( Play.level(), "tutorialStep" ) );
    for( int step = 51; step < 55; step++ )
    {
      // F2 closes each message back to play (8); the branch then does what that step asks, and the
      // next message (64) carries a step number one higher.
      Phone.press( Phone.F2 );
      Play.waitForState( 8 );
      if( step == 51 ) {
        Phone.press( Play.KEY_9 );
      } else if( step == 52 ) {
        Phone.pressAction( Canvas.FIRE );
      } else if( step == 53 ) {
        Play.moveTo( 2, 2 );
        Phone.pressAction( Canvas.FIRE );
      } else {
        Phone.pressAction( Canvas.FIRE );
        Phone.press( Play.KEY_3 );
        Phone.pressAction( Canvas.RIGHT );
        Phone.pressAction( Canvas.FIRE );
      }
      Play.waitForState( 64 );
      assertEquals( step + 1, Play.field( Play.level(), "tutorialStep" ) );
    }
    Phone.press( Phone.F2 );
    Play.waitForState( 8 );
    Phone.pressAction( Canvas.FIRE );
    Play.lift( 2 );
    assertEquals( 56, Play.field( Play.level(), "tutorialStep" ) );
  }

  @Test
  public void cameraModeTurnsTiltsAndZoomsTheView() throws Exception
  {
    LevelScreen level = Play.start( 0, false );
    assertFalse( level.cursorMode );
    // In camera mode the arrows turn and tilt the view, # zooms in and * zooms out while held.
    // press holds each key 120 ms, and the 300 ms pause lets frames apply it.
    int yaw = level.yaw, pitch = level.pitch, zoom = level.zoom;
    Phone.pressAction( Canvas.RIGHT );
    Phone.pressAction( Canvas.DOWN );
    Phone.press( Play.POUND );
    Phone.pause( 300 );
    assertTrue( level.yaw != yaw );
    assertTrue( level.pitch != pitch );
    assertTrue( level.zoom > zoom );
    zoom = level.zoom;
    Phone.press( Play.STAR );
    Phone.pause( 300 );
    assertTrue( level.zoom < zoom );
    Phone.press( Phone.F1 );
    assertTrue( level.cursorMode );
  }

  @Test
  public void cursorModeMovesToolsTheTrayAndPieces() throws Exception
  {
    LevelScreen level = Play.start( 1, false );
    Phone.press( Phone.F1 );
    Play.moveTo( 1, 1 );
    assertEquals( 1, level.cursorX );
    assertEquals( 1, level.cursorZ );
    Phone.press( Play.KEY_3 );
    assertEquals( 1, level.tool );
    Phone.press( Play.KEY_0 );
    assertEquals( 2, level.tool );
    Phone.press( Play.KEY_1 );
    assertEquals( 0, level.tool );
    // A tray slot's low byte is its piece count; taking one from the open tray lowers it by one
    // and puts a type-16 piece at (1, 0, 1).
    int before = Play.tray()[ 0 ] & 0xff;
    Phone.press( Play.KEY_9 );
    assertTrue( level.trayOpen );
    Phone.pressAction( Canvas.FIRE );
    assertEquals( before - 1, Play.tray()[ 0 ] & 0xff );
    assertEquals( 16, LevelScreen.grid[ 1 ][ 0 ][ 1 ] & 0xff );
    assertTrue( level.heldPiece != 0 );
    // With the piece in hand, FIRE drops it, and a second FIRE picks the type-16 piece up again.
    Phone.pressAction( Canvas.FIRE );
    assertEquals( 0, level.heldPiece );
    Phone.pressAction( Canvas.FIRE );
    assertEquals( 16, level.heldPiece & 0xff );
  }

  @Test
  public void lightingEveryTargetCirclesThenShowsTheClearPanelThenLoadsTheNextLevel() throws Exception
  {
    LevelScreen level = Play.start( 0, true );
    Phone.press( Phone.F1 );
    Phone.press( Play.KEY_9 );
    Phone.pressAction( Canvas.FIRE );
    Play.moveTo( 3, 2 );
    Play.lift( 2 );
    Play.turnTo( 1, 0 );
    // State 11 comes with two beam segments, then 16, then the next level's intro 9, with level 1
    // loaded and a score added.
    Play.waitForState( 11 );
    assertEquals( level.beamCount, 2 );
    Play.waitForState( 16 );
    Play.waitForState( 9 );
    assertEquals( 1, LightUpGame.currentLevel );
    assertTrue( LightUpGame.totalScore > 0 );
  }

  @Test
  public void pauseMenuHelpSoundAndQuit() throws Exception
  {
    LevelScreen level = Play.start( 2, false );
    Phone.press( Phone.F2 );
    assertEquals( 32, level.state );
    Phone.pressAction( Canvas.DOWN );
    Phone.pressAction( Canvas.DOWN );
    Phone.pressAction( Canvas.DOWN );
    Phone.pressAction( Canvas.FIRE );
    assertEquals( 33, level.state );
    Phone.press( Phone.F2 );
    assertEquals( 32, level.state );
    final int tune = 2 + level.theme;
    assertFalse( LightUpGame.soundEnabled );
    // Three toggles: on, off, on. When the music must stay off, waitFor returns false only after
    // its full ten seconds.
    for( int toggle = 0; toggle < 3; toggle++ ) {
      Phone.pressAction( Canvas.DOWN );
      Phone.pressAction( Canvas.DOWN );
      Phone.pressAction( Canvas.FIRE );
      assertEquals( toggle != 1, LightUpGame.soundEnabled );
      assertEquals( toggle != 1, Phone.waitFor( new Phone.Condition() {
        public boolean holds()
        {
          return LightUpGame.isPlaying( tune );
        }
      } ) );
      Phone.pressAction( Canvas.UP );
      Phone.pressAction( Canvas.UP );
    }
    // Five DOWNs reach the quit item, which asks first (34); FIRE confirms, and the canvas leaves
    // the level for the menu.
    for( int down = 0; down < 5; down++ ) {
      Phone.pressAction( Canvas.DOWN );
    }
    Phone.pressAction( Canvas.FIRE );
    assertEquals( 34, level.state );
    Phone.pressAction( Canvas.FIRE );
    assertEquals( 32, Play.canvas.state );
    assertNull( Play.canvas.levelScreen );
    assertTrue( Play.canvas.menuScreen.active );
  }

  @Test
  public void clearingACampaignLevelSavesTheNextAndTheHighest() throws Exception
  {
    Play.start( 3, true );
    // maxLevel is zeroed so that the stored highest level must come from this clear.
    LightUpGame.maxLevel = 0;
    Play.clear();
    Play.waitForState( 9 );
    // Zeroing both fields before loadSettings makes the assertions read the stored record.
    LightUpGame.savedLevel = 0;
    LightUpGame.maxLevel = 0;
    LightUpGame.loadSettings();
    assertEquals( 4, LightUpGame.savedLevel );
    assertEquals( 4, LightUpGame.maxLevel );
  }

  @Test
  public void theEndOfACampaignRunRecordsTheTotalUnderTheTypedName() throws Exception
  {
    Play.start( 29, true );
    // With the total zeroed, the 4875 stored below is this one level's score.
    LightUpGame.totalScore = 0;
    Play.clear();
    Phone.waitFor( new Phone.Condition() {
      public boolean holds()
      {
        return Play.canvas.display.getCurrent() instanceof TextBox;
      }
    } );
    assertEquals( 67, Play.canvas.state );
    TextBox name = (TextBox) Play.canvas.display.getCurrent();
    name.setString( "Tester" );
    // commandAction ignores both arguments, saves the nameBox text with totalScore, then shows
    // page 68.
    Play.canvas.commandAction( null, name );
    assertEquals( 68, Play.canvas.state );
    assertEquals( "Tester", LightUpGame.highScores[ 2 ][ 0 ] );
    assertEquals( "4875", LightUpGame.highScores[ 2 ][ 1 ] );
  }

  @Test
  public void levelSelectPlayGoesOnWhileUnlockedThenBackToTheMenu() throws Exception
  {
    Play.start( 0, false );
    // maxLevel 1 unlocks up to level 1: clearing level 0 goes on to it, and clearing level 1 ends
    // on the main menu (32) with the level screen gone.
    LightUpGame.maxLevel = 1;
    Play.clear();
    Play.skipIntro();
    assertEquals( 1, LightUpGame.currentLevel );
    Play.clear();
    Play.waitForScreen( 32 );
    assertNull( Play.canvas.levelScreen );
    Play.start( 29, false );
    LightUpGame.maxLevel = 29;
    Play.clear();
    // Clearing level 29 outside the campaign, with it unlocked, ends on the about page, 66.
    Play.waitForScreen( 66 );
    assertEquals( 66, Play.canvas.state );
  }
}
