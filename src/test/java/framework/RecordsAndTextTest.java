/*
 * Calls LightUpGame's storage, resource and text helpers directly while the frame loop is halted.
 * It covers settings and high-score round trips through the record store, language and image
 * loading, and wrapping and scroll-end detection in drawWrappedText.
 */
package framework;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The settings and high-score records, the LANG, IMGZ and res.dat readers, and text wrapping. */
public class RecordsAndTextTest
{
  @BeforeClass
  public static void startPhone() throws Exception
  {
    // The frame loop paints with other fonts between these tests' reads of the letter size; stop it.
    Field running = GameCanvas.class.getDeclaredField( "running" );
    running.setAccessible( true );
    // Clearing running ends GameCanvas.run after its current pass, and the pause lets that last
    // frame and its 40 ms sleep finish.
    running.setBoolean( Phone.start(), false );
    Phone.pause( 200 );
  }

  @Test
  public void settingsSurviveASaveAndALoad()
  {
    LightUpGame.savedLevel = 7;
    LightUpGame.maxLevel = 9;
    LightUpGame.soundEnabled = true;
    LightUpGame.campaignFinished = true;
    LightUpGame.language = 1;
    LightUpGame.saveSettings( false );
    // Zeroing the fields before loading proves that the asserted values come from the record.
    LightUpGame.savedLevel = LightUpGame.maxLevel = LightUpGame.language = 0;
    LightUpGame.soundEnabled = LightUpGame.campaignFinished = false;
    LightUpGame.loadSettings();
    assertEquals( 7, LightUpGame.savedLevel );
    assertEquals( 9, LightUpGame.maxLevel );
    assertTrue( LightUpGame.soundEnabled && LightUpGame.campaignFinished );
    assertEquals( 1, LightUpGame.language );
  }

  @Test
  public void highScoresKeepFiveInOrderTiesBelowAndAreStored() throws Exception
  {
    LightUpGame.saveScore( null, null, true );
    // saveScore reports whether the score made the five-row table: 4500 and 4000 do, 100 does not.
    assertTrue( LightUpGame.saveScore( "J\u00f6rg", new int[] { 4500 }, false ) );
    assertTrue( LightUpGame.saveScore( "Bob", new int[] { 4000 }, false ) );
    assertFalse( LightUpGame.saveScore( "Cy", new int[] { 100 }, false ) );
    String[] names = { "Nova", "Pixel", "J\u00f6rg", "Comet", "Bob" };
    for( int row = 0; row < 5; row++ ) {
      // With the names cleared in memory, the private loadScores, called by reflection, must
      // restore them from the record, umlaut included.
      LightUpGame.highScores[ row ][ 0 ] = null;
    }
    Method load = LightUpGame.class.getDeclaredMethod( "loadScores" );
    load.setAccessible( true );
    assertEquals( Boolean.TRUE, load.invoke( null ) );
    for( int row = 0; row < 5; row++ ) {
      assertEquals( names[ row ], LightUpGame.highScores[ row ][ 0 ] );
    }
    assertEquals( "4000", LightUpGame.highScores[ 4 ][ 1 ] );
  }

  @Test
  public void languagesServeStringsFromMemoryAndOnDemand()
  {
    assertEquals( 2, LightUpGame.languageCount );
    LightUpGame.loadLanguage( 1 );
    assertEquals( "Spielen", LightUpGame.getString( 11 ) );
    assertTrue( LightUpGame.getString( 60 ).startsWith( "Bring jedes Ziel" ) );
    // Language 5 is past languageCount (2), and the game falls back to language 0, English.
    LightUpGame.loadLanguage( 5 );
    assertEquals( 0, LightUpGame.language );
    assertEquals( "Play", LightUpGame.getString( 11 ) );
    assertTrue( LightUpGame.getString( 60 ).startsWith( "Light every target" ) );
    assertTrue( LightUpGame.getString( 51 ).startsWith( "Welcome" ) );
  }

  @Test
  public void imagesComeFromResDatAndFramesFromImgz()
  {
    Image menu = LightUpGame.loadImage( "MENU", 0 );
    assertEquals( 240, menu.getWidth() );
    assertEquals( 320, menu.getHeight() );
    assertEquals( menu.getWidth(), LightUpGame.loadImage( "MENU", 3 ).getWidth() );
    assertNull( LightUpGame.loadImage( "NONE", 0 ) );
    SpriteSheet tray = new SpriteSheet( "GUI0" );
    assertNotNull( tray.image );
    assertEquals( 40, tray.frameWidth[ 0 ] );
    assertEquals( 10, tray.frameWidth.length );
    // Index 24 - 15 is 9, the last of the ten frames.
    assertEquals( 32, tray.frameHeight[ 24 - 15 ] );
    assertNull( new SpriteSheet( "NONE" ).image );
    assertTrue( LightUpGame.letterWidth > 0 && LightUpGame.letterHeight > 0 );
  }

  @Test
  public void wrappedTextBreaksAfterSpacesAndAtNewlinesWithinTheWidth() throws Exception
  {
    Graphics g = Image.createImage( 240, 320 ).getGraphics();
    String text = new String( "one two three four five six seven eight\nnine" );
    int width = LightUpGame.letterWidth * 12;
    // The sixth argument, 200, is the box height and the seventh is the scroll offset; false means
    // the text has not yet scrolled past its end.
    assertFalse( LightUpGame.drawWrappedText( g, text, 0, 0, width, 200, 0, 0 ) );
    Field field = LightUpGame.class.getDeclaredField( "wrappedLines" );
    field.setAccessible( true );
    String[] lines = (String[]) field.get( null );
    int count = LightUpGame.wrappedLineCount;
    assertEquals( "nine", lines[ count - 1 ] );
    StringBuffer joined = new StringBuffer();
    for( int index = 0; index < count; index++ ) {
      // Each line must be strictly narrower than the width.
      assertTrue( lines[ index ], lines[ index ].length() * LightUpGame.letterWidth < width );
      joined.append( lines[ index ] );
    }
    // Joining the lines drops only the newline, so the space at each break stays at the end of the
    // earlier line.
    assertEquals( "one two three four five six seven eightnine", joined.toString() );
    // Scrolling one pixel past the box height plus all the lines returns true, as does 4096. For
    // example, four lines of 10 px give 200 + 4 * 10 + 1 = 241. GameCanvas closes the help page on
    // true.
    assertTrue( LightUpGame.drawWrappedText( g, text, 0, 0, width, 200, 200 + count * LightUpGame.letterHeight + 1, 0 ) );
    assertTrue( LightUpGame.drawWrappedText( g, text, 0, 0, width, 200, 4096, 0 ) );
  }
}
