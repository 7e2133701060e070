/*
 * Runs the game's menus: each menu is an array of string ids, and one item at a time is drawn as a
 * label that handleKey selects and render animates. handleKey changes selection or currentMenu at
 * once and sets scrollDirection or transition, then ignores keys until render has eased the label
 * back to rest. A menu change slides the label down to restY, where render calls buildMenus to
 * rebuild every menu from LightUpGame's current settings and switches screenId, the menu actually
 * drawn, before sliding back up to targetY. Choices that start play set LightUpGame's static level
 * and mode fields and pass a screen id to the canvas.
 */
package framework;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one item of the current menu at a time. Menus slide vertically between scrollY and
 * targetY/restY, and items slide horizontally around LightUpGame.centerX.
 */
public final class MenuScreen
{
  /**
   * Indexed by menu id; each inner array lists the string ids of that menu's items, and selection
   * indexes into it.
   */
  private int menuItems[][];
  /**
   * Per menu id, the menu and selection that the back key (-51) returns to; both are recorded when
   * a menu is entered through FIRE or -50.
   */
  private int previousMenus[] = new int[ 8 ];
  private int previousSelections[] = new int[ 8 ];
  /**
   * Title string id for each of the eight menus, indexed by screenId.
   */
  private int titleIds[] = { 10, 11, 12, 27, 9, 46, 33, 26 };

  /**
   * Changes as soon as a key picks a menu; screenId follows only when the slide-out ends, so
   * render keeps drawing the old menu until then.
   */
  public int currentMenu;
  public int selection;

  private GameCanvas canvas;
  public Image background;

  /**
   * scrollX is the label's x, resting at centerX; scrollY is its y, easing between targetY and
   * restY.
   */
  private int scrollX, scrollY;
  /**
   * +1 after RIGHT, -1 after LEFT, 0 once the label is back at centerX.
   */
  private int scrollDirection;
  /**
   * -1 while the label slides down to restY, +1 while it slides up to targetY, 0 when still.
   */
  private int transition;
  public int screenId;
  /**
   * Index of the item actually drawn; it lags selection during a horizontal slide and switches
   * when the label wraps.
   */
  public int lastSelection;
  public int targetY;
  /**
   * A quarter screen below targetY: with screenHeight 320, restY is 320 + 80 = 400.
   */
  public int restY = LightUpGame.screenHeight + ( LightUpGame.screenHeight >> 2 );
  /**
   * When false, render draws only the background, the canvas screen and the soft keys, and runs no
   * animation.
   */
  public boolean active = false;


  public MenuScreen( GameCanvas canvas )
  {
    this.canvas = canvas;
    this.targetY = LightUpGame.screenHeight;

    // Going back from the main menu (0) leads to menu 4, where FIRE calls goBack.
    this.previousMenus[ 0 ] = 4;
    // Item text rests at x = centerX, the same x the background is centered on.
    this.scrollX = LightUpGame.centerX;

    this.background = LightUpGame.loadImage( "MENU", 0 );

    buildMenus();
  }


  public final void buildMenus()
  {
    // Menu 2's second item is 43 while sound is on and 44 while it is off, so a toggle changes the
    // label on the next rebuild.
    int[][] mainMenu;
    ( mainMenu = new int[][] { { 11, 12, 36, 13, 14, 8 }, new int[0], new int[0], new int[0], { 20 }, new int[0], { 0 }, new int[0] } )[2] = new int[] { 27, ( 43 + ( LightUpGame.soundEnabled ? 0 : 1 ) ) };

    if( LightUpGame.maxLevel > 0 )
    {
      // Item 32 is offered only when a saved level exists and the campaign is not finished.
      if( !LightUpGame.campaignFinished && LightUpGame.savedLevel > 0 )
      {
        mainMenu[1] = new int[3];
        mainMenu[1][0] = 32;
        mainMenu[1][1] = 15;
        mainMenu[1][2] = 46;
      } else {
        mainMenu[1] = new int[2];
        mainMenu[1][0] = 15;
        mainMenu[1][1] = 46;
      }
    } else {
      mainMenu[1] = new int[1];
      mainMenu[1][0] = 15;
    }

    // Language i appears as item 16 + i; handleKey maps it back with item - 16.
    mainMenu[3] = new int[ LightUpGame.languageCount ];
    for( int indexLanguage = 0; indexLanguage < LightUpGame.languageCount; indexLanguage++ ) {
      mainMenu[3][indexLanguage] = ( 16 + indexLanguage );
    }

    if( LightUpGame.maxLevel > 0 ) {
      // maxLevel 2 gives three entries of id 1, drawn as that string followed by 1, 2 and 3;
      // the selection becomes currentLevel.
      mainMenu[5] = new int[ ( LightUpGame.maxLevel + 1 ) ];
      for( int indexMode = 0; indexMode <= LightUpGame.maxLevel; indexMode++ ) {
        mainMenu[5][indexMode] = 1;
      }
    }

    this.menuItems = null;
    this.menuItems = mainMenu;
    // Leaves the label at restY with transition 1, so the next frames slide it up to targetY.
    this.transition = 1;
    this.scrollY = this.restY;
    this.canvas.rightSoftKey = 4;
    this.canvas.leftSoftKey = 5;
  }

  /**
   * render skips the background while it is null.
   */
  public final void unloadBackground()
  {
    this.background = null;
    System.gc();
  }


  /**
   * Keys are dropped while either animation runs, so each key acts on a label at rest.
   */
  public final void handleKey( int action )
  {
    if( this.scrollDirection != 0 || this.transition != 0 ) {
      return;
    }

    // On menu 4, FIRE or -50 goes back whatever the item.
    if( this.screenId == 4 && ( action == -50 || action == Canvas.FIRE ) ) {
      this.canvas.goBack();
    } else if( action == Canvas.LEFT && this.menuItems[ this.currentMenu ].length > 1 ) {
      this.scrollDirection = -1;
      // LEFT wraps: from selection 0 in a three-item menu, sel is 3 and selection becomes 2.
      int sel = this.selection > 0 ? this.selection : this.menuItems[ this.currentMenu ].length;
      this.selection = sel - 1;
    } else if( action == Canvas.RIGHT && this.menuItems[ this.currentMenu ].length > 1 ) {
      this.scrollDirection = 1;
      // RIGHT wraps the last index back to 0.
      this.selection = this.selection == this.menuItems[ this.currentMenu ].length - 1 ? 0 : this.selection + 1;
    } else if( action == -51 ) {
      // return to the menu and selection this menu was opened from
      this.selection = this.previousSelections[ this.currentMenu ];
      // The selection above was read with the old currentMenu, so these two lines must stay in
      // this order; a menu with no recorded origin returns to menu 0.
      this.currentMenu = this.previousMenus[ this.currentMenu ];
      this.transition = -1;
    } else if( action == Canvas.FIRE || action == -50 ) {
      // lastMenu and lastSel are kept so that entering a new menu can record how to come back.
      int item = this.menuItems[ this.currentMenu ][ this.selection ];
      int lastMenu = this.currentMenu;
      int lastSel = this.selection;

      // Item 15 starts a fresh campaign when none is saved or the last one is finished; otherwise
      // it opens menu 6, where FIRE or -50 starts one and clears the saved level.
      if( item == 15 ) {
        if( LightUpGame.campaignFinished || LightUpGame.savedLevel <= 0 ) {
          LightUpGame.totalScore = 0;
          LightUpGame.campaignMode = true;
          LightUpGame.skipTutorial = false;
          LightUpGame.campaignFinished = false;
          LightUpGame.savedLevel = 0;
          LightUpGame.currentLevel = 0;
          this.canvas.setScreen( 16 );
        } else {
          this.currentMenu = 6;
        }
      } else if( ( this.currentMenu == 6 && ( action == Canvas.FIRE || action == -50 ) ) || ( LightUpGame.maxLevel == 0 && item == 11 ) ) {
        // This branch is tested before item == 11, so with maxLevel 0 item 11 starts a campaign
        // instead of opening menu 1.
        LightUpGame.totalScore = 0;
        LightUpGame.campaignMode = true;
        LightUpGame.skipTutorial = false;
        LightUpGame.campaignFinished = false;
        LightUpGame.savedLevel = 0;
        LightUpGame.currentLevel = 0;
        this.canvas.setScreen( 16 );
      } else if( item == 8 ) {
        this.currentMenu = 4;
      } else if( item == 11 ) {
        this.currentMenu = 1;
      } else if( item == 12 ) {
        this.currentMenu = 2;
      } else if( item == 27 ) {
        this.currentMenu = 3;
      } else if( item == 43 || item == 44 ) {
        // The flag is saved before sound is started or stopped; turning it on runs a new
        // LightUpGame on its own thread, with quitRequested cleared before start().
        LightUpGame.soundEnabled = !LightUpGame.soundEnabled;
        LightUpGame.saveSettings( false );

        if( LightUpGame.soundEnabled ) {
          Thread thread = new Thread( new LightUpGame( this.canvas ) );
          LightUpGame.quitRequested = false;
          thread.start();
        } else {
          LightUpGame.stopMusicRepeated();
        }
      } else if( item == 45 ) {
        switch( LightUpGame.currentLevel ) {
          case 0:
            LightUpGame.currentLevel++;
            break;
          case 1:
            LightUpGame.currentLevel++;
            break;
          case 2:
            LightUpGame.currentLevel = 0;
            break;
        }
      } else if( item == 26 ) {
        this.currentMenu = 7;
      } else if( item == 46 ) {
        this.currentMenu = 5;
      } else if( item == 20 ) {
        this.canvas.goBack();
      } else if( item == 21 ) {
        this.currentMenu = 0;
      } else if( item == 36 ) {
        this.canvas.setScreen( 68 );
      } else if( item == 14 ) {
        this.canvas.setScreen( 66 );
      } else if( item == 13 ) {
        this.canvas.setScreen( 65 );
      } else if( item >= 16 && item < 16 + LightUpGame.languageCount ) {
        // The recursive -51 returns to the previous menu; the guard at the top passes because
        // nothing is animating yet, and the return skips the steps below, since that call already
        // set transition and ran the final check.
        LightUpGame.loadLanguage( item - 16 );
        LightUpGame.saveSettings( false );
        handleKey( -51 );
        return;
      } else if( item == 32 ) {
        // currentLevel is taken from savedLevel after loadSettings has run.
        LightUpGame.campaignMode = true;
        LightUpGame.skipTutorial = false;
        LightUpGame.loadSettings();
        LightUpGame.currentLevel = LightUpGame.savedLevel;
        this.canvas.setScreen( 16 );
      } else if( this.currentMenu == 5 ) {
        // Any other item in menu 5 is a level: its index becomes currentLevel, outside campaign
        // mode.
        LightUpGame.currentLevel = this.selection;
        LightUpGame.campaignMode = false;
        LightUpGame.skipTutorial = true;
        this.canvas.setScreen( 16 );
      }

      // Only a real menu change records its origin and resets the selection; starting a game or
      // toggling sound keeps both.
      if( lastMenu != this.currentMenu ) {
        this.selection = 0;
        this.previousMenus[this.currentMenu] = lastMenu;
        this.previousSelections[this.currentMenu] = lastSel;
      }

      // Every select starts a slide-out and rebuild, even when the item only changed a setting.
      this.transition = -1;
    }

    // When menu 4 is shown, or menu 1 is shown while currentMenu is 4, scrollY jumps to restY, so
    // the next frame ends the slide-out at once.
    if( this.screenId == 4 || ( this.screenId == 1 && this.currentMenu == 4 ) ) {
      this.scrollY = this.restY;
    }
  }


  public final void render( Graphics g )
  {
    int step;

    // Resets the clip to the whole screen; SpriteSheet.draw leaves g clipped to one frame.
    g.setClip( 0, 0, LightUpGame.screenWidth, LightUpGame.screenHeight );

    if( this.background != null ) {
      g.drawImage( this.background, ( LightUpGame.centerX - ( this.background.getWidth() >> 1) ), 0, 0 );
    }

    if( this.active )
    {
      if( this.transition != 0 )
      {
        // The step is the distance to targetY times speed over 64, plus 1: sliding up from 400 to
        // 320 with speed 16, 80 * 16 >> 6 = 20, plus 1 gives 379, and steps shrink near targetY;
        // sliding down, they grow as the label moves away.
        this.scrollY += this.transition > 0 ? -( ( ( this.scrollY - this.targetY ) * this.canvas.speed ) >> 6 ) - 1 : ( ( ( this.scrollY - this.targetY ) * this.canvas.speed ) >> 6 ) + 1;

        if( this.transition > 0 && this.scrollY < this.targetY ) {
          this.scrollY = this.targetY;
          this.transition = 0;
        }

        // At restY the menus are rebuilt and the label switches to currentMenu and selection;
        // buildMenus has already reset scrollY and transition for the slide back up.
        if( this.transition < 0 && this.scrollY > this.restY ) {
          this.transition = 1;
          buildMenus();
          this.screenId = this.currentMenu;
          this.lastSelection = this.selection;
        }
      }

      // RIGHT moves the label left in two phases: it speeds off to the left, then re-enters from
      // the right and slows onto centerX.
      if( this.scrollDirection > 0 )
      {
        if( this.scrollX <= LightUpGame.centerX )
        {
          step = ( ( ( LightUpGame.centerX - this.scrollX ) * this.canvas.speed ) >> 6 ) + 1;

          // Keeps the label moving at least one pixel a frame, so each phase ends.
          if( step <= 0 ) {
            step = 1;
          }

          this.scrollX -= step;

          // Leaving past -centerX, the item wraps to 3 * centerX with the new label and eases
          // back to centerX.
          if( this.scrollX < -LightUpGame.centerX ) {
            // Only here does the drawn item switch to the new selection.
            this.lastSelection = this.selection;
            this.scrollX = ( LightUpGame.centerX * 3 );
          }
        } else {
          // The step shrinks with the distance left: centerX 120, scrollX 360 and speed 16 give
          // (240 * 16 >> 6) + 1 = 61, moving it to 299.
          step = ( ( ( this.scrollX - LightUpGame.centerX ) * this.canvas.speed ) >> 6 ) + 1;

          if( step <= 0 ) {
            step = 1;
          }

          this.scrollX -= step;

          // Overshoot is clamped to centerX, which ends the slide and lets keys through again.
          if( this.scrollX <= LightUpGame.centerX ) {
            this.scrollX = LightUpGame.centerX;
            this.scrollDirection = 0;
          }
        }

      } else if( this.scrollDirection < 0 )
      {
        // LEFT mirrors this: the label speeds off to the right, then comes back in from the left.
        if( this.scrollX >= LightUpGame.centerX )
        {
          // The step grows with scrollX - (screenWidth - centerX), so it starts small and speeds
          // up as the label moves right.
          step = ( ( ( LightUpGame.centerX - ( LightUpGame.screenWidth - this.scrollX ) ) * this.canvas.speed ) >> 6 ) + 1;

          if( step <= 0 ) {
            step = 1;
          }

          this.scrollX += step;

          // The mirror case: past the right edge, the item wraps to -centerX and eases back in.
          if( this.scrollX > LightUpGame.screenWidth ) {
            this.lastSelection = this.selection;
            this.scrollX = -LightUpGame.centerX;
          }
        } else {
          step = ( ( ( LightUpGame.centerX - this.scrollX ) * this.canvas.speed ) >> 6 ) + 1;

          if( step <= 0 ) {
            step = 1;
          }

          this.scrollX += step;

          if( this.scrollX >= LightUpGame.centerX ) {
            this.scrollX = LightUpGame.centerX;
            this.scrollDirection = 0;
          }
        }
      }
    }

    // The canvas screen is drawn over the background and under the menu text.
    this.canvas.drawScreen( g );

    if( this.active )
    {
      LightUpGame.selectFont( LightUpGame.titleFont );

      // Menu 6's title uses the default font instead of the title font.
      if( this.screenId == 6 ) {
        LightUpGame.selectFont( LightUpGame.defaultFont );
      }

      LightUpGame.drawString( g, LightUpGame.getString( this.titleIds[this.screenId] ), LightUpGame.centerX, ( LightUpGame.screenHeight - this.canvas.titleOffset ), 9 );
      LightUpGame.selectFont( LightUpGame.defaultFont );

      // Menu 4 shows only its title.
      if( this.screenId != 4 ) {
        if( this.screenId == 5 ) {
          // Menu 5 appends the 1-based index to the label.
          LightUpGame.drawString( g, new StringBuffer().append( LightUpGame.getString( this.menuItems[this.screenId][this.lastSelection] ) ).append( " " ).append( this.lastSelection + 1 ).toString(), this.scrollX, this.scrollY, 9 );
        } else {
          LightUpGame.drawString( g, LightUpGame.getString( this.menuItems[this.screenId][this.lastSelection] ), this.scrollX, this.scrollY, 9 );
        }

        // Arrows appear only at rest and only when currentMenu has more than one item to cycle
        // through.
        if( this.scrollDirection == 0 && this.transition == 0 && this.menuItems[this.currentMenu].length > 1 ) {
          // Label width is letters times letterWidth, one letter more in menu 5; 6 letters at
          // letterWidth 6 give step 36 and gap 24, putting the arrows at scrollX - 18 and scrollX
          // + 18.
          step = ( this.screenId == 5 ? LightUpGame.getString( this.menuItems[this.screenId][this.lastSelection] ).length() + 1 : LightUpGame.getString( this.menuItems[this.screenId][this.lastSelection] ).length() ) * LightUpGame.letterWidth;
          int gap = ( step >> 1 ) + LightUpGame.letterWidth;
          LightUpGame.drawString( g, "< ", ( this.scrollX - gap ) + LightUpGame.letterWidth, this.scrollY, 10 );
          LightUpGame.drawString( g, " >", ( this.scrollX + gap ) - LightUpGame.letterWidth, this.scrollY, 8 );
        }
      }
    }

    // Menu 4 always draws soft-key icon 2 on the right.
    this.canvas.drawSoftKey( g, this.canvas.leftSoftKey, ( this.screenId == 4 ? 2 : this.canvas.rightSoftKey ) );
  }
}
