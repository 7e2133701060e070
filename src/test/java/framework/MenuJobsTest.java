/*
 * Drives the main menu with key presses through Phone on one shared running MIDlet. It checks the
 * canvas state, the menu screen and selection, the game's static fields and the stored settings
 * record. Before every test the @After step returns to main menu item 0 with no progress. openItem
 * needs that starting point, because it counts RIGHT presses from the current selection.
 */
package framework;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu's jobs, keys pressed on the canvas of the running MIDlet. */
public class MenuJobsTest
{
  static GameCanvas canvas;

  @BeforeClass
  public static void startPhone() throws Exception
  {
    canvas = Phone.start();
    Phone.menuAtRest();
  }

  /** Back to the main menu's first item, with no saved progress. */
  @After
  public void backToMainMenu() throws Exception
  {
    // setScreen(32) leaves any level or page and reactivates the menu, then showMenu slides it to
    // main menu item 0.
    canvas.setScreen( 32 );
    Phone.showMenu( 0, 0 );
    LightUpGame.savedLevel = 0;
    LightUpGame.maxLevel = 0;
  }

  private static void openItem( int menu, int item ) throws Exception
  {
    Phone.menuAtRest();
    assertEquals( menu, canvas.menuScreen.screenId );
    // Each RIGHT waits for the slide to end, since a moving menu takes no keys.
    for( int index = 0; index < item; index++ ) {
      Phone.pressAction( Canvas.RIGHT );
      Phone.menuAtRest();
    }
    Phone.pressAction( Canvas.FIRE );
  }

  private static int[] settingsRecord() throws Exception
  {
    // loadSettings overwrites the static fields with the stored record, so the array shows what
    // was saved, not what sits in memory.
    LightUpGame.loadSettings();
    return new int[] { LightUpGame.savedLevel, LightUpGame.maxLevel, LightUpGame.soundEnabled ? 1 : 0, LightUpGame.language };
  }

  @Test
  public void startShowsTheMainMenuAndWritesDefaults() throws Exception
  {
    assertEquals( 32, canvas.state );
    assertTrue( canvas.menuScreen.active );
    assertEquals( 0, canvas.menuScreen.screenId );
    assertEquals( "Nova", LightUpGame.highScores[ 0 ][ 0 ] );
    assertEquals( "6000", LightUpGame.highScores[ 0 ][ 1 ] );
    assertEquals( "Play", LightUpGame.getString( 11 ) );
    RecordStore settings = RecordStore.openRecordStore( "config_3dlightup", false );
    assertEquals( 1, settings.getNumRecords() );
    settings.closeRecordStore();
  }

  @Test
  public void arrowsCycleItemsAndBackReturnsToTheOpeningItem() throws Exception
  {
    // LEFT from item 0 wraps to the last item, 5.
    Phone.pressAction( Canvas.LEFT );
    Phone.menuAtRest();
    assertEquals( 5, canvas.menuScreen.selection );
    Phone.pressAction( Canvas.RIGHT );
    Phone.menuAtRest();
    Phone.pressAction( Canvas.RIGHT );
    // After two RIGHTs the selection is 1, and openItem(0, 0) opens it as it stands, giving menu
    // 2.
    openItem( 0, 0 );
    Phone.menuAtRest();
    assertEquals( 2, canvas.menuScreen.screenId );
    // F2 becomes game action -51, which the menu takes as back; it returns to item 1, the one menu
    // 2 was opened from.
    Phone.press( Phone.F2 );
    Phone.menuAtRest();
    assertEquals( 0, canvas.menuScreen.screenId );
    assertEquals( 1, canvas.menuScreen.selection );
  }

  @Test
  public void newGameStartsLevelOneInCampaignAndAsksFirstWithProgress() throws Exception
  {
    // Progress and a score are set first so that the reset to 0 shows below, and so that the menu
    // asks before wiping them (screen 6).
    LightUpGame.savedLevel = 3;
    LightUpGame.maxLevel = 3;
    LightUpGame.totalScore = 900;
    openItem( 0, 0 );
    openItem( 1, 1 );
    Phone.menuAtRest();
    assertEquals( 6, canvas.menuScreen.screenId );
    Phone.press( Phone.F1 );
    assertEquals( 16, canvas.state );
    assertNotNull( canvas.levelScreen );
    assertEquals( 0, LightUpGame.currentLevel );
    assertEquals( 0, LightUpGame.savedLevel );
    assertEquals( 0, LightUpGame.totalScore );
    assertTrue( LightUpGame.campaignMode );
    assertTrue( canvas.levelScreen.tutorial );
  }

  @Test
  public void continueStartsAtTheSavedLevel() throws Exception
  {
    LightUpGame.savedLevel = 4;
    LightUpGame.maxLevel = 4;
    LightUpGame.saveSettings( false );
    openItem( 0, 0 );
    openItem( 1, 0 );
    assertEquals( 16, canvas.state );
    assertEquals( 4, LightUpGame.currentLevel );
    assertTrue( LightUpGame.campaignMode );
  }

  @Test
  public void selectLevelListsTheLevelsReachedAndStartsOneWithoutTutorial() throws Exception
  {
    LightUpGame.savedLevel = 2;
    LightUpGame.maxLevel = 2;
    openItem( 0, 0 );
    // Item 2 of menu 1 opens the level list, screen 5; with maxLevel 2, its item 1 starts level 1.
    openItem( 1, 2 );
    Phone.menuAtRest();
    assertEquals( 5, canvas.menuScreen.screenId );
    openItem( 5, 1 );
    assertEquals( 16, canvas.state );
    assertEquals( 1, LightUpGame.currentLevel );
    assertFalse( LightUpGame.campaignMode );
    assertFalse( canvas.levelScreen.tutorial );
  }

  @Test
  public void languageSwitchesEveryTextAndIsSaved() throws Exception
  {
    openItem( 0, 1 );
    openItem( 2, 0 );
    openItem( 3, 1 );
    assertEquals( "Spielen", LightUpGame.getString( 11 ) );
    assertTrue( LightUpGame.getString( 60 ).startsWith( "Bring jedes Ziel" ) );
    assertEquals( 1, settingsRecord()[ 3 ] );
    Phone.menuAtRest();
    openItem( 2, 0 );
    openItem( 3, 0 );
    assertEquals( "Play", LightUpGame.getString( 11 ) );
    assertEquals( 0, settingsRecord()[ 3 ] );
  }

  @Test
  public void soundTogglesTheLabelAndTheMusicAndIsSaved() throws Exception
  {
    // Sound starts off here; music starts asynchronously, so the test waits up to ten seconds for
    // tune 1.
    assertFalse( LightUpGame.soundEnabled );
    openItem( 0, 1 );
    openItem( 2, 1 );
    assertTrue( LightUpGame.soundEnabled );
    assertEquals( 1, settingsRecord()[ 2 ] );
    Phone.waitFor( new Phone.Condition() {
      public boolean holds()
      {
        return LightUpGame.isPlaying( 1 );
      }
    } );
    assertTrue( LightUpGame.isPlaying( 1 ) );
    Phone.menuAtRest();
    assertEquals( "Sound: on", LightUpGame.getString( 43 ) );
    Phone.menuAtRest();
    Phone.pressAction( Canvas.FIRE );
    assertFalse( LightUpGame.soundEnabled );
    assertFalse( LightUpGame.isPlaying( 1 ) );
    assertEquals( 0, settingsRecord()[ 2 ] );
  }

  @Test
  public void highScoresHelpAndAboutArePagesThatBackReturnsFrom() throws Exception
  {
    // Each pair is a main-menu item and the canvas state it opens: 68 high scores, 65 help, 66
    // about.
    int[][] pages = { { 2, 68 }, { 3, 65 }, { 4, 66 } };
    for( int index = 0; index < pages.length; index++ )
    {
      openItem( 0, pages[ index ][ 0 ] );
      assertEquals( pages[ index ][ 1 ], canvas.state );
      assertFalse( canvas.menuScreen.active );
      // On these pages F2 maps to -51, which keyPressed turns into setScreen(32), and the menu
      // returns on the item it left.
      Phone.press( Phone.F2 );
      assertEquals( 32, canvas.state );
      Phone.menuAtRest();
      assertEquals( pages[ index ][ 0 ], canvas.menuScreen.selection );
      Phone.showMenu( 0, 0 );
    }
    // About shows the version from the descriptor the phone was started with (lightup3d.jad).
    assertEquals( "1.0", LightUpGame.versionString );
  }

  @Test
  public void helpPageScrollsAndSelectPausesIt() throws Exception
  {
    openItem( 0, 3 );
    // pageScroll is private; on the help page each frame adds the frame time times pageScrollRate
    // (5) to it.
    final java.lang.reflect.Field scroll = GameCanvas.class.getDeclaredField( "pageScroll" );
    scroll.setAccessible( true );
    Phone.pause( 300 );
    assertTrue( scroll.getInt( canvas ) > 0 );
    // On the help page F1 (-50) sets pageScrollRate to 0, which freezes pageScroll and sets the
    // left soft key to 0.
    Phone.press( Phone.F1 );
    int paused = scroll.getInt( canvas );
    Phone.pause( 300 );
    assertEquals( paused, scroll.getInt( canvas ) );
    assertEquals( 0, canvas.leftSoftKey );
  }
}
