package framework;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import game.LevelScreen;

/**
 * The phone's canvas. It starts the game, runs the frame loop, draws the menu pages and the soft
 * keys, and hands each key to the menu, the page or the level that is on.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
  /**
   * The soft-key icon strip, 18 px icons, loaded once per font palette frame.
   */
  private static Image icons[] = new Image[ LightUpGame.fontFrames ];
  private static int iconFrame;

  public Display display;
  public MenuScreen menuScreen;
  public LevelScreen levelScreen;
  /**
   * The right and left soft-key icons the menu draws.
   */
  public int rightSoftKey, leftSoftKey;
  /**
   * The menu's easing per frame; follows the frame time.
   */
  public int speed;
  public int titleOffset;
  /**
   * 16 level, 32 menu, 65 help, 66 about, 67 end of a campaign run, 68 high scores.
   */
  public int state = 32;

  private MainMIDlet midlet;
  private boolean running = true;
  private int pageScroll;
  private int pageScrollRate;
  private TextBox nameBox;


  public GameCanvas( MainMIDlet midlet )
  {
    this.midlet = midlet;
    // Without a descriptor the phone answers null, and About keeps the "?.??" default.
    String version = midlet.getAppProperty( "MIDlet-Version" );
    if( version != null ) {
      LightUpGame.versionString = version;
    }
    setFullScreenMode( true );
    LightUpGame.screenWidth = getWidth();
    LightUpGame.screenHeight = getHeight();
    LightUpGame.centerX = LightUpGame.screenWidth >> 1;
    LightUpGame.centerY = LightUpGame.screenHeight >> 1;
    LightUpGame.initGame( this );

    for( int frame = 0; frame < LightUpGame.fontFrames; frame++ ) {
      icons[ frame ] = LightUpGame.loadImage( "ICON", frame );
    }

    this.titleOffset = LightUpGame.letterHeight << 1;
    this.menuScreen = new MenuScreen( this );
    this.menuScreen.active = true;

    new Thread( new LightUpGame( this ) ).start();
    new Thread( this ).start();
  }


  public void run()
  {
    long last = System.currentTimeMillis();

    while( this.running )
    {
      long now = System.currentTimeMillis();
      int dt = (int) ( now - last );
      last = now;
      this.speed = dt >> 1;

      LevelScreen level = this.levelScreen;
      if( level != null ) {
        level.update( dt );
      } else if( this.state == 65 ) {
        this.pageScroll += dt * this.pageScrollRate;
      }

      repaint();
      serviceRepaints();
      LightUpGame.resumePendingSound();

      try {
        Thread.sleep( 40 );
      } catch( InterruptedException exception ) {}
    }
  }


  /**
   * Changes screen. Leaving a level ends it and brings the menu music back; 69 (next level
   * locked) returns to the menu, and 67 asks for a name when the run cleared a level.
   */
  public void setScreen( int newState )
  {
    if( newState != 16 && this.levelScreen != null )
    {
      this.levelScreen = null;
      LightUpGame.setFrame( 0 );
      this.menuScreen.background = LightUpGame.loadImage( "MENU", 0 );
      new Thread( new LightUpGame( this ) ).start();
    }

    if( newState == 69 ) {
      newState = 32;
    }

    if( newState == 67 )
    {
      if( LightUpGame.progressChanged )
      {
        this.nameBox = new TextBox( LightUpGame.getString( 7 ), "", 12, TextField.ANY );
        this.nameBox.addCommand( new Command( LightUpGame.getString( 0 ), Command.OK, 1 ) );
        this.nameBox.setCommandListener( this );
        this.state = 67;
        this.display.setCurrent( this.nameBox );
        return;
      }
      newState = 68;
    }

    this.menuScreen.active = newState == 32;
    this.rightSoftKey = 4;
    this.leftSoftKey = newState == 32 ? 5 : newState == 65 ? 3 : -1;
    this.pageScroll = 0;
    this.pageScrollRate = 5;

    if( newState == 16 ) {
      this.levelScreen = new LevelScreen( this );
    }

    this.state = newState;
  }


  public void commandAction( Command command, Displayable displayable )
  {
    LightUpGame.saveScore( this.nameBox.getString(), new int[] { LightUpGame.totalScore }, false );
    this.display.setCurrent( this );
    setScreen( 68 );
  }


  public void goBack()
  {
    this.running = false;
    LightUpGame.stopMusicRepeated();
    this.midlet.destroyApp( true );
  }


  public void paint( Graphics g )
  {
    LevelScreen level = this.levelScreen;

    if( level != null ) {
      level.paint( g );
    } else {
      this.menuScreen.render( g );
    }
  }


  /**
   * Draws the help (65), about (66) and high-score (68) pages over the menu's background.
   */
  public void drawScreen( Graphics g )
  {
    int width = LightUpGame.screenWidth;
    int height = LightUpGame.screenHeight;
    int titles[] = { 13, 14, 7, 36 };

    if( this.state < 65 || this.state > 68 ) {
      return;
    }

    LightUpGame.selectFont( LightUpGame.titleFont );
    LightUpGame.drawString( g, LightUpGame.getString( titles[ this.state - 65 ] ), LightUpGame.centerX, 3, 1 );
    LightUpGame.selectFont( LightUpGame.defaultFont );

    if( this.state == 65 )
    {
      // Past the end of the text the page closes, as the level's help page does.
      if( LightUpGame.drawWrappedText( g, LightUpGame.getString( 60 ), width >> 4, height / 5, width - ( width >> 3 ), LightUpGame.centerY + ( height >> 2 ), this.pageScroll >> 8, 1 ) ) {
        setScreen( 32 );
      }
    } else if( this.state == 66 ) {
      LightUpGame.drawString( g, LightUpGame.getString( 10 ), LightUpGame.centerX, LightUpGame.centerY - LightUpGame.letterHeight, 1 );
      LightUpGame.drawString( g, LightUpGame.versionString, LightUpGame.centerX, LightUpGame.centerY + LightUpGame.letterHeight, 1 );
    } else if( this.state == 68 ) {
      for( int row = 0; row < 5; row++ )
      {
        int y = height / 5 + row * ( LightUpGame.letterHeight << 1 );
        LightUpGame.drawString( g, new StringBuffer().append( row + 1 ).append( ". " ).append( LightUpGame.highScores[ row ][ 0 ] ).toString(), width >> 3, y, 0 );
        LightUpGame.drawString( g, LightUpGame.highScores[ row ][ 1 ], width - ( width >> 3 ), y, 2 );
      }
    }
  }


  public void drawSoftKey( Graphics g, int left, int right )
  {
    drawIcon( g, left, 0, LightUpGame.screenHeight - 18 );
    drawIcon( g, right, LightUpGame.screenWidth - 18, LightUpGame.screenHeight - 18 );
  }


  /**
   * Icons: 0 play, 2 close, 3 pause, 4 back, 5 select. The clip stays set to the icon.
   */
  public static void drawIcon( Graphics g, int icon, int x, int y )
  {
    g.setClip( x, y, 18, 18 );
    g.drawImage( icons[ iconFrame ], x - icon * 18, y, 0 );
  }


  public static void setFontFrame( int frame )
  {
    iconFrame = frame;
  }


  /**
   * The phone's soft keys (-6, -7) become the game's -50 and -51, other keys their game action.
   */
  private int gameAction( int keyCode )
  {
    return keyCode == -6 ? -50 : keyCode == -7 ? -51 : getGameAction( keyCode );
  }


  protected void keyPressed( int keyCode )
  {
    int action = gameAction( keyCode );

    if( this.state == 16 ) {
      LevelScreen.addInput( action, keyCode );
    } else if( this.state == 32 ) {
      this.menuScreen.handleKey( action );
    } else if( action == -51 ) {
      setScreen( 32 );
    } else if( this.state == 65 && action == -50 ) {
      this.pageScrollRate = this.pageScrollRate != 0 ? 0 : 5;
      this.leftSoftKey = this.pageScrollRate != 0 ? 3 : 0;
    }
  }


  protected void keyReleased( int keyCode )
  {
    if( this.state == 16 ) {
      LevelScreen.clearInput( gameAction( keyCode ), keyCode );
    }
  }
}
