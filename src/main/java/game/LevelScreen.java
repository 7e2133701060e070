/*
 * Runs one level of a light-beam puzzle on a 5×3×5 grid: it loads the level, spins the camera in,
 * shows tutorial messages, lets the player steer the camera or move a cursor, places, rotates and
 * lifts movable pieces from a tray, retraces coloured beams after each piece change, and shows
 * pause menus and a level-clear panel. The host calls update(dt) and then paint(g) each frame;
 * both branch on state, and setState prepares the fields each state needs before storing it. Key
 * bits gathered by addInput and clearInput in the static keys are read and cleared by update and
 * handleInput. The static grid is written by loadLevel, handleInput and castBeam, and traceBeams
 * rebuilds all beams from it, passing each segment to the renderer. Many screen positions are kept
 * in 1/32 pixel units and shifted right by 5 when drawn.
 */
package game;

import framework.GameCanvas;
import framework.LightUpGame;
import framework.SpriteSheet;

import canvas.SceneRenderer;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen {
    /**
     * Created at load step 0 with a back-reference to this screen; it loads in steps 1 to 5,
     * builds background, frame and floor at step 10, draws the scene in paint and receives every
     * beam segment from castBeam.
     */
    SceneRenderer       renderer;
    GameCanvas          gameCanvas;
    /**
     * Static copy of the last update's dt, because paint gets no time value and its slide
     * animations scale their steps by it.
     */
    private static int  frameTime;
    /**
     * Selects the branch in update and paint. paint draws scene and HUD whenever bit 8 is set,
     * which holds for 8, 9 and 11; bit 0x20 marks the menu states 32, 33 and 34; setState treats
     * any value with bit 0x40 as a message request but stores only 64.
     */
    public int          state;
    /**
     * Step counter for state 4, advanced by one per update from 0 to 13, where step 13 enters
     * state 9. Callers set it around setState(4) to skip early steps: 7 on level advance keeps the
     * renderer and images, 11 on restart reloads only the grid and what follows. paintLoading
     * scales its bar by loadStep/13.
     */
    public int          loadStep;
    /** Pressed keys as a bit mask. */
    public static int   keys;
    /**
     * Level grid [x][y][z]. Bits 0-7 piece type, 8-11 pitch direction,
     * 12-15 yaw direction, 16-23 beam colour, bit 24 lit flag.
     */
    public static int[][][] grid;
    /**
     * Camera yaw, kept in 0..11520 by update; setState(9) seeds it as whole degrees shifted left
     * by 5, so 11520 is 360 × 32. update clamps pitch to at most -320 and, in play, at least
     * -2880, and zoom to 640..1120.
     */
    public int          yaw;
    public int          pitch;
    public int          zoom = 800;
    /**
     * Compared with modeCamera and modeCursor: in camera mode the arrows drive the camera speeds,
     * in cursor mode they move the cursor or rotate the held piece.
     */
    public boolean      cursorMode;
    public int          spinAngle;
    public int          viewPitch;
    /**
     * Per-update speeds that update decays toward zero and integrates into yaw, pitch and zoom, so
     * key presses give the camera momentum.
     */
    public int          yawSpeed;
    public int          pitchSpeed;
    public int          zoomSpeed;
    public static boolean modeCamera = false;
    public static boolean modeCursor = true;
    /**
     * Shared countdown in milliseconds: 8000 for the intro spin in state 9 and the win spin in
     * state 11, 5000 for the level-clear panel; in the tutorial a positive value at step 56 counts
     * down to the next message, and 9999 marks that a tutorial action has happened.
     */
    private int         timer;
    /**
     * Number of type 2 cells found by loadLevel; traceBeams enters state 11 once litTargets,
     * recounted by castBeam on every trace, equals it.
     */
    private int         targetCount;
    private int         litTargets;
    /**
     * Level-clear panel size in pixels, set by setState(16) to eight text lines high and three
     * quarters of the screen wide.
     */
    private static int  panelHeight;
    private static int  panelWidth;
    /**
     * Default auto-scroll rate. scroll grows by frameTime × scrollRate per update and
     * drawWrappedText gets scroll >> 8, so at rate 5 and 20 ms frames scroll gains 100 and the
     * passed offset rises by one about every 2.56 updates; rate 0 pauses the text.
     */
    private static int  scrollSpeed;
    private int         scroll;
    private int         scrollRate;
    /**
     * Current size of a growing box: whole pixels in paintLevelClear, 1/32 pixels in paintMenu.
     * setState zeroes both before either state so the box grows from nothing.
     */
    public int          boxWidth;
    public int          boxHeight;
    /**
     * Next beam index passed to renderer.setBeam; traceBeams resets it and castBeam adds one per
     * segment.
     */
    public int          beamCount;
    /**
     * Full message box size in 1/16 pixels: seven eighths of the screen width and three quarters
     * of its height.
     */
    private static final int MSG_WIDTH;
    private static final int MSG_HEIGHT;
    /**
     * String index of the current tutorial message, passed to getString; level 0 starts at 51,
     * level 9 at 58, and the tutorial ends after 59.
     */
    private int         tutorialStep;
    /**
     * 0 while the message box grows, 1 while its text shows and scrolls, 2 while it shrinks; the
     * end of phase 2 starts play.
     */
    private int         msgPhase;
    private int         msgWidth;
    private int         msgHeight;
    public boolean      tutorial;
    public Image        modeImage;
    /**
     * Left edge of the mode icon in 1/32 pixels: 32 is x = 1 and -1216 is x = -38, just off screen
     * for its 38-pixel frame.
     */
    private int         modeIconX = 32;
    /**
     * Offset into modeImage in 1/32 pixels; the targets 0, 1184, 2368 and 3552 are 0, 37, 74 and
     * 111 pixels, so the 37-pixel clip shows one frame per mode.
     */
    private int         modeIconOffset = 0;
    /**
     * X of the time box in 1/32 pixels: TIME_X_SHOWN puts the 37-pixel box and its outline against
     * the right edge, TIME_X_HIDDEN puts it just past that edge.
     */
    private static final int TIME_X_SHOWN;
    private static final int TIME_X_HIDDEN;
    private int         timeX = LevelScreen.TIME_X_SHOWN;
    /**
     * Number of tray slots in use, one per distinct movable piece type in the level.
     */
    private int         pieceTypes;
    /**
     * Top of the tray in 1/32 pixels: 0 is fully shown, and at -1600 (-50 pixels) or less the tray
     * is no longer drawn.
     */
    private int         trayY = -1600;
    private int         traySlot = 0;
    public boolean      trayOpen;
    /** Tray slots: bits 0-7 available count, 8-15 piece type, 24+ total count. */
    private int[]       tray;
    /**
     * Final menu title y (one sixteenth of the screen height) and item x (screen centre), both in
     * 1/32 pixels.
     */
    private int         menuTitleY = LightUpGame.screenHeight >> 4 << 5;
    private int         menuItemX = LightUpGame.centerX << 5;
    /**
     * Item count, selected index, eased cursor bar y in 1/32 pixels, string indices of the items
     * and each item's sliding x in 1/32 pixels; seven entries hold the longest list setState
     * builds, the level 0 tutorial pause menu.
     */
    private int         menuCount;
    private int         menuIndex;
    private int         menuCursorY;
    private int[]       menuItems = new int[7];
    private int[]       menuItemXs = new int[7];
    private int         titleY;
    /**
     * Three colours per row used as [row][0] fill, [1] outline and accent, [2] highlight; rows 0
     * to 2 follow theme, and row 5 draws tray pieces already taken.
     */
    public static final int[][] PALETTE;
    /**
     * Raised by 20000 for each movable piece found while loading.
     */
    public int          pieceBonus;
    /**
     * Play time in milliseconds, counted only in state 8 and capped at 999000 so the box shows at
     * most 999 seconds.
     */
    public int          time;
    public int          score;
    /**
     * Level index mod 3, choosing the palette row, background and music.
     */
    public int          theme;
    /**
     * 0 moves the cursor in x and z, 1 rotates the placed held piece, 2 moves the cursor up and
     * down; keys 1, 3 and 0 select them.
     */
    public int          tool;
    /**
     * Cursor cell, kept in 0..4, 0..2 and 0..4; the prev fields keep it from before the latest
     * move so a held piece can be cleared from its old cell.
     */
    public int          cursorX;
    public int          cursorY;
    public int          cursorZ;
    public int          prevX;
    public int          prevY;
    public int          prevZ;
    /**
     * Full cell value of the carried piece, or 0 for none; placed says whether that value is
     * currently written into the grid at the cursor, which is false while the cursor sits on an
     * occupied cell.
     */
    public int          heldPiece;
    public boolean      placed;
    private SpriteSheet trayIcons;

    static {
        scrollSpeed = 5;
        // For a 240-pixel screen, (240 - 30) << 4 is 3360, which paintMessage draws as 3360 >> 4 =
        // 210 pixels wide.
        MSG_WIDTH = LightUpGame.screenWidth - (LightUpGame.screenWidth >> 3) << 4;
        MSG_HEIGHT = LightUpGame.screenHeight - (LightUpGame.screenHeight >> 2) << 4;
        // The shift binds after the subtractions, so this is (width - 38) << 5; on a 240-pixel
        // screen 202 × 32 = 6464, a box from x 202 whose outline ends at 239.
        TIME_X_SHOWN = LightUpGame.screenWidth - 37 - 1 << 5;
        TIME_X_HIDDEN = LightUpGame.screenWidth << 5;
        PALETTE = new int[][] { { 7875074, 16742195, 16621682 }, { 10849, 2786815, 7516159 }, { 17950, 4319113, 5896606 },
                { 9188000, 12800225, 14973695 }, { 9705228, 16400426, 16751247 }, { 6513507, 10197915, 13158600 } };
    }

    /**
     * Starts in state 4 at step 0 directly, without setState, so keys are not cleared and
     * setFrame(0) is not called. The tutorial runs only in campaign mode when not skipped.
     */
    public LevelScreen(GameCanvas gameCanvas) {
        this.gameCanvas = gameCanvas;
        state = 4;
        loadStep = 0;
        LightUpGame.progressChanged = false;
        tutorial = LightUpGame.campaignMode && !LightUpGame.skipTutorial;
        LightUpGame.gameFinished = false;
    }

    /**
     * Exact values 9, 4 and 8 are tested first, then bit 0x40, then 11 and 16, and bit 0x20 last.
     * The 0x40 branch may redirect to 8 through a recursive call and return, so only that inner
     * call clears keys and stores the state.
     */
    public final void setState(int newState) {
        if (newState == 9) {
            modeIconX = -1216;
            timeX = TIME_X_HIDDEN;
            if (LightUpGame.currentLevel > 0) {
                // On later levels the intro yaw comes from the clock: with 45 as the milliseconds
                // mod 360 it is 45 << 5 = 1440. Pitch -4800 lies below -2880, a limit update
                // applies only in state 8, so the intro swings up from there.
                yaw = (int) (System.currentTimeMillis() % 360L) << 5;
                pitch = -4800;
            }
            else {
                yaw = 5760;
                pitch = -1920;
            }
            zoom = 800;
            timer = 8000;
            viewPitch = pitch;
        }
        else if (newState == 4) {
            LightUpGame.setFrame(0);
        }
        else if (newState == 8) {
            viewPitch = pitch;
        }
        else if ((newState & 0x40) != 0) {
            if (LightUpGame.skipTutorial) {
                setState(8);
                return;
            }
            timer = 0;
            // Only levels 0 and 9 carry tutorial messages; on any other level the tutorial is
            // switched off and play starts at once.
            if (newState == 64) {
                if (LightUpGame.currentLevel == 0) {
                    tutorialStep = 51;
                }
                else {
                    if (LightUpGame.currentLevel != 9) {
                        tutorial = false;
                        tutorialStep = -1;
                        setState(8);
                        return;
                    }
                    tutorialStep = 58;
                }
            }
            else {
                // 59 is the last message; a request past it ends the tutorial and starts play.
                if (tutorialStep >= 59) {
                    tutorial = false;
                    setState(8);
                    return;
                }
                tutorialStep++;
                newState = 64;
            }
            // The message opens from a zero-sized box in phase 0 with auto-scroll on.
            LightUpGame.selectFont(LightUpGame.defaultFont);
            scroll = 0;
            scrollRate = scrollSpeed;
            msgPhase = 0;
            msgWidth = 0;
            msgHeight = 0;
        }
        else if (newState == 11) {
            trayOpen = false;
            timer = 8000;
        }
        else if (newState == 16) {
            // The score is 150 per level plus a time bonus of a quarter of base × 10 / seconds:
            // level index 4 cleared in 30 s gives base 750, bonus (7500 / 30) >> 2 = 62 and score
            // 812. The max keeps a sub-second time from dividing by zero.
            int base = (LightUpGame.currentLevel + 1) * 150;
            score = base + (base * 10 / Math.max(time / 1000, 1) >> 2);
            LightUpGame.selectFont(LightUpGame.defaultFont);
            panelHeight = LightUpGame.letterHeight * 8;
            panelWidth = LightUpGame.screenWidth - (LightUpGame.screenWidth >> 2);
            if (LightUpGame.campaignMode) {
                LightUpGame.totalScore += score;
            }
            boxWidth = 0;
            boxHeight = 0;
            timer = 5000;
        }
        else if ((newState & 0x20) != 0) {
            boxWidth = 0;
            boxHeight = 0;
            scroll = 0;
            scrollRate = scrollSpeed;
            menuIndex = 0;
            LightUpGame.selectFont(LightUpGame.titleFont);
            titleY = -LightUpGame.letterHeight;
            LightUpGame.selectFont(LightUpGame.defaultFont);
            menuCursorY = -LightUpGame.letterHeight;
            int count = 0;
            if (newState == 34) {
                menuItems[count++] = 20;
                menuItems[count++] = 21;
            }
            else {
                menuItems[count++] = 32;
                if (LightUpGame.currentLevel > 0) {
                    menuItems[count++] = 42;
                }
                if (tutorial && LightUpGame.currentLevel == 9) {
                    menuItems[count++] = 50;
                }
                if (tutorial && LightUpGame.currentLevel == 0) {
                    // In the level 0 tutorial items 48 and 49 show before step 56, or at step 56
                    // while its countdown has not started; item 50 shows before step 58.
                    if (tutorialStep < 56 || tutorialStep == 56 && timer == 0) {
                        menuItems[count++] = 48;
                        menuItems[count++] = 49;
                    }
                    if (tutorialStep < 58) {
                        menuItems[count++] = 50;
                    }
                }
                // The label follows the current sound setting; selecting it flips both setting and
                // label in place.
                menuItems[count++] = LightUpGame.soundEnabled ? 43 : 44;
                menuItems[count++] = 13;
                menuItems[count++] = 22;
            }
            menuCount = count;
            for (int item = 0; item < menuCount; item++) {
                // Items start off the right edge one screen width apart: on a 240-pixel screen
                // item 0 starts at x 480 and item 1 at 720, so paintMenu slides them in one after
                // another.
                menuItemXs[item] = LightUpGame.screenWidth + (item + 1) * LightUpGame.screenWidth << 5;
            }
        }
        // Clearing keys keeps the press that caused the change from also acting in the new state.
        keys = 0;
        state = newState;
    }

    /**
     * Advances the screen by dt milliseconds: camera momentum first, in every state, then the
     * branch for the current state. Several branches return right after setState so the rest of
     * the branch does not act on the new state.
     */
    public final void update(int dt) {
        frameTime = dt;
        if (yawSpeed != 0 || pitchSpeed != 0 || zoomSpeed != 0) {
            // Each speed loses dt/512 of itself; when that rounds to zero the larger dt/128 share
            // is taken so slow speeds still die out. With yawSpeed 200 and dt 20: 200 × 20 >> 9 =
            // 7, leaving 193, and yaw moves 193 × 20 >> 6 = 60. With speed 20: 400 >> 9 is 0, so
            // 400 >> 7 = 3 is used.
            int dYaw = yawSpeed * dt >> 9;
            int dPitch = pitchSpeed * dt >> 9;
            int dZoom = zoomSpeed * dt >> 9;
            if (yawSpeed != 0 && dYaw == 0) {
                dYaw = yawSpeed * dt >> 7;
            }
            if (pitchSpeed != 0 && dPitch == 0) {
                dPitch = pitchSpeed * dt >> 7;
            }
            if (zoomSpeed != 0 && dZoom == 0) {
                dZoom = zoomSpeed * dt >> 7;
            }
            yawSpeed -= dYaw;
            pitchSpeed -= dPitch;
            zoomSpeed -= dZoom;
            yaw += yawSpeed * dt >> 6;
            pitch += pitchSpeed * dt >> 6;
            zoom += zoomSpeed * dt >> 8;
            // Speeds within ±8 stop outright, cutting off the slow tail.
            if (yawSpeed > -9 && yawSpeed < 9) {
                yawSpeed = 0;
            }
            if (pitchSpeed > -9 && pitchSpeed < 9) {
                pitchSpeed = 0;
            }
            if (zoomSpeed > -9 && zoomSpeed < 9) {
                zoomSpeed = 0;
            }
            // A single added turn is enough for negative yaw while one step stays under a full
            // turn.
            if (yaw > 11520) {
                yaw = yaw % 11520;
            }
            else if (yaw < 0) {
                yaw = 11520 + yaw;
            }
            // The lower pitch limit applies only in play, so the intro can start at -4800 and
            // rise.
            if (pitch > -320) {
                pitch = -320;
            }
            else if (pitch < -2880 && state == 8) {
                pitch = -2880;
            }
            if (zoom < 640) {
                zoom = 640;
            }
            else if (zoom > 1120) {
                zoom = 1120;
            }
            spinAngle += yawSpeed * dt >> 5;
            viewPitch = pitch;
        }
        // Play: the clock and input run only here, and in the tutorial at step 56 a positive timer
        // counts down to the next message.
        if (state == 8) {
            time += frameTime;
            if (time > 999000) {
                time = 999000;
            }
            if (keys != 0) {
                handleInput(dt);
            }
            if (tutorial && tutorialStep == 56 && timer > 0) {
                timer -= frameTime;
                if (timer <= 0) {
                    setState(65);
                    return;
                }
            }
        }
        else if (state == 9) {
            // Select, fire or back skips the intro once pitch is above -2880.
            if (((keys & 0x2000) != 0 || (keys & 0x10) != 0 || (keys & 0x4000) != 0) && pitch > -2880) {
                setState(64);
                return;
            }
            // In the level 0 tutorial the intro is skipped: the timer goes negative and the
            // message opens in this same update.
            if (LightUpGame.currentLevel == 0 && tutorial) {
                cursorMode = modeCursor;
                timer = -1;
            }
            timer -= dt;
            if (timer < 0) {
                yawSpeed = 0;
                pitchSpeed = 0;
                setState(64);
                return;
            }
            // Yaw speed follows the remaining time, capped at 200: 4000 ms left would give 400 and
            // is capped, 1600 ms gives 160. Pitch speed then eases pitch toward -960: from -4800
            // with dt 20 it is 3840 × 20 >> 10 = 75.
            yawSpeed = 800 * timer / 8000;
            pitchSpeed = 100 * timer / 8000;
            if (yawSpeed > 200) {
                yawSpeed = 200;
            }
            pitchSpeed = (-960 - pitch) * dt >> 10;
            if (pitchSpeed > 200) {
                pitchSpeed = 200;
            }
        }
        else if (state == 11) {
            timer -= dt;
            if (timer < 0) {
                yawSpeed = 0;
                pitchSpeed = 0;
                setState(16);
                return;
            }
            yawSpeed = 800 * timer / 8000;
            if (yawSpeed > 200) {
                yawSpeed = 200;
            }
            pitchSpeed = (-960 - pitch) * dt >> 8;
            if (pitchSpeed > 200) {
                pitchSpeed = 200;
            }
            zoomSpeed = (800 - zoom) * dt >> 7;
            if (zoomSpeed > 200) {
                zoomSpeed = 200;
            }
        }
        else if (state == 16) {
            // The panel counts down at least 5 ms per update, so even a zero dt closes it within
            // 1000 updates.
            timer -= Math.max(dt, 5);
            if (timer >= 0) {
                return;
            }
            // The level index advances before saving, so the saved level is the next one to play.
            LightUpGame.currentLevel++;
            if (LightUpGame.campaignMode) {
                LightUpGame.progressChanged = true;
                LightUpGame.savedLevel = LightUpGame.currentLevel;
                if (LightUpGame.maxLevel < LightUpGame.savedLevel) {
                    LightUpGame.maxLevel = LightUpGame.savedLevel;
                }
                // Thirty levels; clearing index 29 ends the game, saved with the progress below.
                LightUpGame.campaignFinished |= LightUpGame.currentLevel >= 30;
                LightUpGame.saveSettings(false);
                if (LightUpGame.currentLevel >= 30) {
                    LightUpGame.gameFinished = true;
                    gameCanvas.setScreen(67);
                    return;
                }
            }
            else {
                if (LightUpGame.currentLevel >= 30) {
                    LightUpGame.gameFinished = true;
                    gameCanvas.setScreen(32);
                    gameCanvas.setScreen(66);
                    return;
                }
                if (LightUpGame.currentLevel > LightUpGame.maxLevel) {
                    gameCanvas.setScreen(69);
                    return;
                }
            }
            // Loading restarts at step 7: the renderer and images from steps 0 to 6 stay, while
            // music, theme and grid are reloaded.
            setState(4);
            loadStep = 7;
        }
        else if (state == 64) {
            // Back shrinks the message and select toggles auto-scroll; text scrolls only while
            // shown, twice as fast with fire or down held.
            if ((keys & 0x4000) != 0) {
                msgPhase = 2;
                keys = 0;
            }
            if ((keys & 0x2000) != 0) {
                scrollRate = scrollRate != 0 ? 0 : scrollSpeed;
                keys = 0;
            }
            if (msgPhase == 1) {
                scroll += frameTime * scrollRate;
                if ((keys & 0x10) != 0 || (keys & 4) != 0) {
                    scroll += frameTime * scrollRate;
                }
            }
        }
        else if (state == 33) {
            if ((keys & 0x4000) != 0) {
                setState(32);
                keys = 0;
            }
            if ((keys & 0x2000) != 0) {
                scrollRate = scrollRate != 0 ? 0 : scrollSpeed;
                keys = 0;
            }
            scroll += frameTime * scrollRate;
            if ((keys & 0x10) != 0 || (keys & 4) != 0) {
                scroll += frameTime * scrollRate << 1;
            }
        }
        else if ((state & 0x20) != 0) {
            if ((keys & 4) != 0 && menuIndex < menuCount - 1) {
                menuIndex++;
            }
            else if ((keys & 1) != 0 && menuIndex > 0) {
                menuIndex--;
            }
            else if ((keys & 0x4000) != 0) {
                if (state == 34) {
                    setState(32);
                }
                else {
                    setState(8);
                }
            }
            else if ((keys & 0x10) != 0 || (keys & 0x2000) != 0) {
                int item = menuItems[menuIndex];
                if (item == 32) {
                    setState(8);
                }
                else if (item == 42) {
                    // Restart reloads from step 11, so only the grid and the steps after it run
                    // again.
                    loadStep = 11;
                    setState(4);
                }
                else if (item == 48) {
                    tutorialStep = 58;
                    setState(8);
                }
                else if (item == 49) {
                    setState(65);
                }
                else if (item == 50) {
                    // replays the current tutorial message
                    tutorialStep--;
                    setState(65);
                }
                else if (item == 44 || item == 43) {
                    // Flips and saves the setting, rewrites the label in place, stops all sound
                    // and, when sound is now on, starts a LightUpGame on a new thread with
                    // resumeRequested set.
                    LightUpGame.soundEnabled = !LightUpGame.soundEnabled;
                    LightUpGame.saveSettings(false);
                    menuItems[menuIndex] = LightUpGame.soundEnabled ? 43 : 44;
                    stopSounds();
                    if (LightUpGame.soundEnabled) {
                        LightUpGame.resumeRequested = true;
                        new Thread(new LightUpGame(gameCanvas)).start();
                    }
                }
                else if (item == 13) {
                    setState(33);
                }
                else if (item == 22) {
                    setState(34);
                }
                else if (item == 21) {
                    setState(32);
                }
                else if (item == 20) {
                    // A confirmed exit goes to screen 67 in the campaign and 32 otherwise.
                    if (LightUpGame.campaignMode) {
                        gameCanvas.setScreen(67);
                    }
                    else {
                        gameCanvas.setScreen(32);
                    }
                }
            }
            keys = 0;
        }
        else if (state == 4) {
            // One load step runs per update so paintLoading can redraw the bar between them; step
            // 9 does nothing, and 13 enters the intro, after which loadStep is 14 and no branch
            // runs.
            if (loadStep == 0) {
                renderer = new SceneRenderer(gameCanvas);
                renderer.game = this;
            }
            else if (loadStep > 0 && loadStep < 6) {
                renderer.load(loadStep);
            }
            else if (loadStep == 6) {
                trayIcons = new SpriteSheet("GUI0");
                modeImage = LightUpGame.loadImage("MODE", 0);
            }
            else if (loadStep == 7) {
                LightUpGame.stopMusicRepeated();
            }
            else if (loadStep == 8) {
                playLevelTune();
            }
            else if (loadStep != 9) {
                if (loadStep == 10) {
                    // Theme 0, 1 or 2 picks the background and, through PALETTE column 1, the
                    // frame and floor colour.
                    theme = LightUpGame.currentLevel % 3;
                    renderer.loadBackground(theme);
                    renderer.buildFrame(PALETTE[theme][1]);
                    renderer.buildFloor(PALETTE[theme][1]);
                }
                else if (loadStep == 11) {
                    loadLevel(LightUpGame.currentLevel);
                }
                else if (loadStep == 12) {
                    // Beams are traced only after step 11 has built the grid.
                    traceBeams();
                    playThemeMusic();
                }
                else if (loadStep == 13) {
                    setState(9);
                    LightUpGame.setFrame(1 + theme);
                }
            }
            loadStep = loadStep + 1;
        }
    }

    /**
     * Applies the pressed keys during play: tool and mode keys first, then camera steering in
     * camera mode, the tray while it is open, and otherwise fire actions and cursor or rotation
     * moves that keep the held piece at the cursor. Each grid change ends with traceBeams. The
     * camera path returns without clearing keys, so held arrows keep steering; the other paths
     * clear them so a press acts once.
     */
    private final void handleInput(int dt) {
        // Bit 0x200, key 7, jumps to the clear panel when cheats are on; the rest of the input
        // still runs.
        if (LightUpGame.cheatsEnabled && (keys & 0x200) != 0) {
            setState(16);
        }
        // Opposite arrows cancel: left with right gives dx 0. Up gives dy -1 and down +1.
        int dx = ((keys & 8) != 0 ? -1 : 0) + ((keys & 2) != 0 ? 1 : 0);
        int dy = ((keys & 1) != 0 ? -1 : 0) + ((keys & 4) != 0 ? 1 : 0);
        int dz = 0;
        if (!trayOpen) {
            if ((keys & 0x40) != 0) {
                tool = 0;
            }
            else if ((keys & 0x100) != 0) {
                if (tutorial && tutorialStep == 54) {
                    timer = 9999;
                }
                tool = 1;
            }
            else if ((keys & 0x20) != 0) {
                tool = 2;
            }
            // 0x160 is the three tool bits 0x100, 0x40 and 0x20; any tool key forces cursor mode
            // and drops the other keys.
            if ((keys & 0x160) != 0) {
                keys = 0;
                cursorMode = modeCursor;
            }
        }
        // Select flips camera and cursor mode and closes the tray, except in the level 0 tutorial
        // before step 56; the 8000 ms timer feeds the step 56 countdown in update.
        if ((keys & 0x2000) != 0 && (!tutorial || LightUpGame.currentLevel > 0 || tutorialStep >= 56)) {
            timer = 8000;
            keys = 0;
            cursorMode = !cursorMode;
            trayOpen = false;
        }
        else if ((keys & 0x4000) != 0) {
            keys = 0;
            if (state == 8) {
                setState(32);
            }
        }
        // Key 9 opens or closes the tray and forces cursor mode.
        if ((keys & 0x400) != 0) {
            cursorMode = modeCursor;
            trayOpen = !trayOpen;
        }
        // Held arrows add dt/2 to the speeds each update: left at 20 ms gives -20 >> 1 = -10. Star
        // zooms one way and pound the other.
        if (cursorMode == modeCamera && (keys & 0x10) == 0) {
            yawSpeed += dx * dt >> 1;
            pitchSpeed += dy * dt >> 1;
            if ((keys & 0x800) != 0) {
                dz = -1;
            }
            if ((keys & 0x1000) != 0) {
                dz = 1;
            }
            zoomSpeed += dz * dt >> 1;
            return;
        }
        // With the tray open, up or down closes it, and a held piece goes back to its slot before
        // the slot choice moves.
        if (trayOpen) {
            if (dy != 0) {
                trayOpen = false;
                keys = 0;
                return;
            }
            if (heldPiece != 0) {
                // return the held piece to its tray slot
                if (tutorial && (heldPiece & 0xff) == 16) {
                    timer = 9999;
                }
                if (placed) {
                    // Re-read from the grid so the piece goes back with its current orientation
                    // bits; only the type byte is matched against the tray. An unplaced piece is
                    // not in the grid and goes back as held.
                    heldPiece = grid[cursorX][cursorY][cursorZ];
                }
                int slot;
                // Finds the slot whose type byte matches the piece; orientation bits are ignored.
                for (slot = 0; slot < 5 && (tray[slot] >> 8 & 0xff) != (heldPiece & 0xff); slot++) {}
                int count = tray[slot] & 0xff;
                // Only the available count in the low byte changes; type and total stay.
                tray[slot] = tray[slot] & ~0xff | count + 1;
                if (placed) {
                    grid[cursorX][cursorY][cursorZ] = 0;
                    traceBeams();
                }
                heldPiece = 0;
                placed = false;
            }
            traySlot += dx;
            if (traySlot >= pieceTypes) {
                traySlot = pieceTypes - 1;
                if (dy != 0) {
                    trayOpen = false;
                }
            }
            if (traySlot < 0) {
                traySlot = 0;
                if (dy != 0) {
                    trayOpen = false;
                }
            }
            int available = tray[traySlot] & 0xff;
            // Fire takes one piece from a non-empty slot, and in the tutorial only once the tray
            // has fully slid in.
            if ((keys & 0x10) != 0 && available > 0 && (!tutorial || trayY >= 0)) {
                trayOpen = false;
                int type = tray[traySlot] >> 8 & 0xff;
                // The type byte sits below orientation bits from LightUpGame.random(23) shifted
                // left by 8.
                heldPiece = LightUpGame.random(23) << 8 | type;
                tray[traySlot] = tray[traySlot] & ~0xff | available - 1;
                if (tutorial) {
                    timer = 9999;
                }
                // A piece taken over an empty cell is written at once and traced; over an occupied
                // cell it is held unplaced until the cursor reaches an empty one.
                if ((grid[cursorX][cursorY][cursorZ] & 0xff) == 0) {
                    placed = true;
                    grid[cursorX][cursorY][cursorZ] = heldPiece;
                    traceBeams();
                }
                else {
                    placed = false;
                }
            }
            keys = 0;
            return;
        }
        // Fire in cursor mode, in order: lift a movable piece (type above 8, as loadLevel sorts
        // them) from the cursor cell, open the tray when nothing is held, confirm a rotation, or
        // drop a placed piece. A held piece over an occupied cell is not dropped.
        if ((keys & 0x10) != 0) {
            if (cursorMode == modeCamera) {
                return;
            }
            if (heldPiece == 0 && (grid[cursorX][cursorY][cursorZ] & 0xff) > 8) {
                heldPiece = grid[cursorX][cursorY][cursorZ];
                placed = true;
            }
            else if (heldPiece == 0) {
                trayOpen = true;
            }
            else if (tool == 1 && placed) {
                placed = false;
                heldPiece = 0;
                if (tutorial && tutorialStep == 54 && timer == 9999) {
                    setState(65);
                }
                tool = 0;
            }
            else if (placed) {
                heldPiece = 0;
                tool = 0;
                if (tutorial && tutorialStep == 53) {
                    setState(65);
                }
            }
        }
        // Remember the cell before moving so the held piece can be cleared from it below.
        prevX = cursorX;
        prevY = cursorY;
        prevZ = cursorZ;
        // map the keys to grid axes depending on the camera yaw
        int sector = (yaw >> 5) - 45;
        int moveX;
        int moveZ;
        if (sector >= 0 && sector < 90) {
            moveX = dy;
            moveZ = -dx;
        }
        else if (sector >= 90 && sector < 180) {
            moveX = -dx;
            moveZ = -dy;
        }
        else if (sector >= 180 && sector < 270) {
            moveX = -dy;
            moveZ = dx;
        }
        else {
            moveX = dx;
            moveZ = dy;
        }
        // Rotation tool, for a held piece placed under the cursor. Left/right step the yaw
        // direction 0..7 with wrap. Up/down step pitch 0..7, and the pitch step is reversed when
        // the new yaw is 4 or more.
        if (tool == 1 && placed) {
            // The orientation is read from the grid cell, where the placed piece was written.
            int rotYaw = grid[cursorX][cursorY][cursorZ] >> 12 & 0xf;
            int rotPitch = grid[cursorX][cursorY][cursorZ] >> 8 & 0xf;
            rotYaw = rotYaw + dx;
            rotPitch = rotYaw < 4 ? rotPitch + dy : rotPitch - dy;
            if (rotYaw < 0) {
                rotYaw = 7;
            }
            else if (rotYaw > 7) {
                rotYaw = 0;
            }
            if (rotPitch < 0) {
                rotPitch = 7;
            }
            else if (rotPitch > 7) {
                rotPitch = 0;
            }
            int type = grid[cursorX][cursorY][cursorZ] & 0xff;
            // Types other than 23, 16 and 17 never keep pitch 3, 4 or 5: these become 1, 0 and 7
            // with yaw turned by 4 of its 8 steps. From yaw 2 pitch 2, pressing down gives pitch
            // 3, stored as pitch 1 with yaw 6.
            if (type != 23 && type != 16 && type != 17
                    && (rotPitch == 3 || rotPitch == 4 || rotPitch == 5)) {
                if (rotPitch == 3) {
                    rotPitch = 1;
                }
                else if (rotPitch == 4) {
                    rotPitch = 0;
                }
                else if (rotPitch == 5) {
                    rotPitch = 7;
                }
                rotYaw = rotYaw + 4 & 7;
            }
            // The mask 0xff00ff keeps the type and colour bytes and drops the old orientation and
            // the lit bit, which the trace below sets again.
            grid[cursorX][cursorY][cursorZ] = (rotYaw << 12) + (rotPitch << 8) | grid[cursorX][cursorY][cursorZ] & 0xff00ff;
            // heldPiece takes the new value so a later move carries the new orientation.
            heldPiece = grid[cursorX][cursorY][cursorZ];
            traceBeams();
        }
        else if (tool == 2) {
            // Up makes dy -1 and so raises cursorY. In the tutorial at step 55, reaching the top
            // layer with a type 16 piece opens the next message.
            cursorY -= dy;
            if (tutorial && tutorialStep == 55 && cursorY == 2 && (heldPiece & 0xff) == 16) {
                setState(65);
            }
        }
        else if (tool == 0) {
            cursorZ += moveZ;
            cursorX += moveX;
        }
        keys = 0;
        // Each move is at most one cell, so the upper bounds only need a check one past the last
        // cell.
        if (cursorX < 0) {
            cursorX = 0;
        }
        if (cursorX == 5) {
            cursorX = 4;
        }
        if (cursorY < 0) {
            cursorY = 0;
        }
        if (cursorY == 3) {
            cursorY = 2;
        }
        if (cursorZ < 0) {
            cursorZ = 0;
        }
        if (cursorZ == 5) {
            cursorZ = 4;
        }
        // When the held piece changed cells, it leaves the old cell if it was placed there and
        // fills the new cell only if that is empty; otherwise it stays held unplaced.
        if (heldPiece != 0 && !(prevX == cursorX && prevY == cursorY && prevZ == cursorZ)) {
            if (placed) {
                grid[prevX][prevY][prevZ] = 0;
            }
            if (grid[cursorX][cursorY][cursorZ] == 0) {
                grid[cursorX][cursorY][cursorZ] = heldPiece;
                placed = true;
            }
            else {
                placed = false;
            }
            traceBeams();
        }
    }

    /**
     * Called at load step 8; loads music index 2 + level mod 3 when sound is on.
     */
    public static void playLevelTune() {
        if (LightUpGame.soundEnabled) {
            LightUpGame.loadMidi(2 + LightUpGame.currentLevel % 3);
        }
    }

    private static void stopSounds() {
        LightUpGame.stopAllSounds();
        LightUpGame.stopMusicRepeated();
    }

    /**
     * Called at load step 12; starts track 2 + theme, where theme was set at step 10 from the
     * level.
     */
    public final void playThemeMusic() {
        if (LightUpGame.soundEnabled) {
            LightUpGame.playTrack(2 + theme, true);
        }
    }

    /**
     * Reads the 150 bytes of level index, 5 × 3 × 5 cells of two bytes, from the resource /LVLZ,
     * so level 3 starts at byte 450. It then resets per-level state and decodes each cell: movable
     * pieces fill the tray and leave their grid cell empty, fixed ones go into the grid with their
     * fields moved into the grid layout.
     */
    private final void loadLevel(int index) {
        byte[] data = null;
        grid = new int[5][3][5];
        try {
            InputStream resourceAsStream = new StringBuffer().getClass().getResourceAsStream("/LVLZ");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            data = new byte[150];
            stream.skipBytes(150 * index);
            stream.readFully(data);
            stream.close();
        } catch (Throwable ignored) {}
        // All per-level counters, the cursor and the held piece restart; the level opens in camera
        // mode with tool 0.
        pieceBonus = 0;
        time = 0;
        score = 0;
        tray = new int[5];
        pieceTypes = 0;
        targetCount = 0;
        cursorMode = modeCamera;
        tool = 0;
        placed = false;
        heldPiece = 0;
        prevX = 0;
        prevY = 0;
        prevZ = 0;
        cursorX = 0;
        cursorY = 0;
        cursorZ = 0;
        int pos = 0;
        // Cells are stored with x outermost, then y, then z, high byte first.
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 3; y++) {
                for (int z = 0; z < 5; z++) {
                    // Java bytes are signed, so 256 is added to bring them into 0..255.
                    int high = data[pos];
                    int low = data[pos + 1];
                    if (high < 0) {
                        high += 256;
                    }
                    if (low < 0) {
                        low += 256;
                    }
                    int cell = high << 8 | low;
                    // In the stored cell the type is bits 0-4, pitch bits 5-7, yaw bits 8-10 and
                    // colour bits 11-13.
                    int type = cell & 0x1f;
                    pos += 2;
                    if (type > 8) {
                        // movable pieces go to the tray
                        int slot;
                        // Adds a new slot for a type not yet seen; otherwise the matching slot's
                        // count goes up by one.
                        for (slot = 0; slot < pieceTypes && (tray[slot] >> 8 & 0xff) != type; slot++) {}
                        if (slot >= pieceTypes) {
                            pieceTypes++;
                        }
                        tray[slot] = type << 8 | (tray[slot] & 0xff) + 1;
                        pieceBonus += 20000;
                    }
                    else {
                        // Each field moves to its grid place: stored cell 0x1A22 is type 2, pitch
                        // 1, yaw 2, colour 3 and becomes 0x32102.
                        grid[x][y][z] = cell & 0x1f;
                        if (type > 0) {
                            grid[x][y][z] |= (cell & 0xe0) << 3;
                            grid[x][y][z] |= (cell & 0x700) << 4;
                            grid[x][y][z] = grid[x][y][z] | (cell & 0x3800) << 5;
                        }
                        else {
                            // An empty cell keeps no other bits.
                            grid[x][y][z] = 0;
                        }
                        // Type 2 cells are the ones castBeam lights when the beam colour matches;
                        // their count is the goal.
                        if (type == 2) {
                            targetCount++;
                        }
                    }
                }
            }
        }
        // The available count is copied into bits 24 and up as the total, which paintHud uses to
        // grey out pieces already taken.
        for (int slot = 0; slot < pieceTypes; slot++) {
            tray[slot] = (tray[slot] & 0xff) << 24 | tray[slot] & 0xffffff;
        }
    }

    /**
     * Rebuilds all beams and lit state: it clears bits 24 and up on every cell, fires every type 1
     * cell as an emitter, lets one type 24 cell lit by those beams send its own beam, and enters
     * state 11 when the lit count reaches the target count. Beam indices start from 0 again on
     * each call.
     */
    private final void traceBeams() {
        int prism = -1;
        beamCount = 0;
        litTargets = 0;
        for (int x = 4; x >= 0; x--) {
            for (int y = 2; y >= 0; y--) {
                for (int z = 4; z >= 0; z--) {
                    // Dropping the lit bit lets castBeam count each target once per trace.
                    grid[x][y][z] &= 0xffffff;
                }
            }
        }
        for (int x = 4; x >= 0; x--) {
            for (int y = 2; y >= 0; y--) {
                for (int z = 4; z >= 0; z--) {
                    int cell = grid[x][y][z];
                    int type = cell & 0xff;
                    if (type == 1) {
                        castBeam(x, y, z, cell >> 12 & 0xf, cell >> 8 & 0xf, cell >> 16 & 0xff, 5);
                        continue;
                    }
                    // The loops run from high to low, so with several type 24 cells the one kept
                    // is the last visited, the lowest x, then y, then z. The position packs into
                    // nibbles: (3, 1, 4) becomes 0x314.
                    if (type == 24) {
                        prism = x << 8 | y << 4 | z;
                    }
                }
            }
        }
        // The type 24 cell fires only after all emitters have run, with the colour their beams
        // left in it; the mask then clears its colour and lit bit so the next trace starts from
        // nothing.
        if (prism >= 0) {
            int px = prism >> 8;
            int py = prism >> 4 & 0xf;
            int pz = prism & 0xf;
            int cell = grid[px][py][pz];
            int color = cell >> 16 & 0xff;
            if (color > 0 && grid[px][py][pz] >> 24 != 0) {
                castBeam(px, py, pz, cell >> 12 & 0xf, cell >> 8 & 0xf, color, 0);
                grid[px][py][pz] &= 0xffff;
            }
        }
        // This also holds when both counts are 0.
        if (litTargets == targetCount) {
            setState(11);
        }
    }

    /**
     * Returns the yaw and pitch of a beam with step (dx, dy, dz) leaving a mirror with normal (nx,
     * ny, nz), each component -1..1, or null when there is no reflection. scale is 2 for a normal
     * along one axis, 1 for one along two axes and 0 for one along all three, which takes the
     * first branch.
     */
    private static int[] reflect(int dx, int dy, int dz, int nx, int ny, int nz) {
        int[] result = new int[2];
        boolean blocked = false;
        int scale = 2 / (Math.abs(nx) + Math.abs(ny) + Math.abs(nz));
        if (scale == 0) {
            // -2 stands for out of range, so once a component is blocked the ones after it stay
            // out of range too. With d = (1, 0, 0) and n = (-1, 1, 1) the sum is (0, 1, 1), in
            // range and not zero, and nx × dx is -1, so the beam leaves along (0, 1, 1).
            int outY = -2;
            int outZ = -2;
            int outX = nx + dx;
            if (outX < -1 || outX > 1) {
                blocked = true;
            }
            if (!blocked) {
                outZ = nz + dz;
            }
            if (outZ < -1 || outZ > 1) {
                blocked = true;
            }
            if (!blocked) {
                outY = ny + dy;
            }
            if (outY < -1 || outY > 1) {
                blocked = true;
            }
            if (!blocked && (outX | outY | outZ) == 0) {
                blocked = true;
            }
            // All per-axis products zero means the beam shares no axis with the normal, which
            // blocks it.
            if (!blocked && (nx * dx | ny * dy | nz * dz) == 0) {
                blocked = true;
            }
            if (!blocked) {
                int index = LightUpGame.neighborIndex[outX + 1][outY + 1][outZ + 1];
                result[0] = LightUpGame.dirYaw[index];
                result[1] = LightUpGame.dirPitch[index];
                return result;
            }
        }
        else {
            // r = d + 2|d·n|/|n|² · n. With d=(1,0,0) and n=(-1,0,0): dist 2, r=(-1,0,0), straight
            // back. With n=(-1,1,0): dist 1, r=(0,1,0). The +1 shifts each component into a
            // neighborIndex index of 0..2.
            int dist = Math.abs(dx * nx + dy * ny + dz * nz) * scale;
            int rx = dx + dist * nx + 1;
            int ry = dy + dist * ny + 1;
            int rz = dz + dist * nz + 1;
            // dist 0 means the beam runs perpendicular to the normal and gives no reflection.
            if (dist != 0 && rx >= 0 && rx < 3 && ry >= 0 && ry < 3 && rz >= 0 && rz < 3) {
                int index = LightUpGame.neighborIndex[rx][ry][rz];
                result[0] = LightUpGame.dirYaw[index];
                result[1] = LightUpGame.dirPitch[index];
                return result;
            }
        }
        return null;
    }

    /**
     * Compares the steps rather than the indices, so different yaw and pitch pairs with the same
     * step count as one direction.
     */
    private static boolean sameDirection(int first, int second) {
        return LightUpGame.dirDeltaX[first] == LightUpGame.dirDeltaX[second] && LightUpGame.dirDeltaY[first] == LightUpGame.dirDeltaY[second]
                && LightUpGame.dirDeltaZ[first] == LightUpGame.dirDeltaZ[second];
    }

    /**
     * Walks a beam one cell per step from (x, y, z) until it leaves the grid or meets a non-empty
     * cell, adding 10 length units per step. Pieces it meets may start further beams by recursion
     * before this segment is stored, so those get lower indices than it. startOffset moves the
     * drawn start away from the source cell: 5 for emitters, 3 or 4 for splitting pieces and 0 for
     * mirrors and the type 24 cell.
     */
    private final void castBeam(int x, int y, int z, int yawDir, int pitchDir, int color, int startOffset) {
        int dir = LightUpGame.directionIndex(yawDir, pitchDir);
        int length = 0;
        int startX = x;
        int startY = y;
        int startZ = z;
        while (true) {
            x += LightUpGame.dirDeltaX[dir];
            y += LightUpGame.dirDeltaY[dir];
            z += LightUpGame.dirDeltaZ[dir];
            length += 10;
            // The step that leaves the grid is still counted in length.
            if (x >= 5 || y >= 3 || z >= 5 || x < 0 || y < 0 || z < 0) {
                break;
            }
            int type = grid[x][y][z] & 0xff;
            if (type == 0) {
                continue;
            }
            int cellColor = grid[x][y][z] >> 16 & 0xff;
            // perpendicular returns yaw in the high nibble and pitch in the low one, as unpacked
            // here; only the mirror branch uses the result.
            int normal = LightUpGame.perpendicular(grid[x][y][z] >> 12 & 0xf, grid[x][y][z] >> 8 & 0xf);
            int normalYaw = normal >> 4;
            int normalPitch = normal & 0xf;
            if (type != 16 && type != 17) {
                // A target of the beam's colour is lit and counted once, and an already lit one
                // stops the beam uncounted. The beam ends there either way, as it does at a target
                // of another colour.
                if (type == 2 && color == cellColor) {
                    if ((grid[x][y][z] & ~0xffffff) != 0) {
                        break;
                    }
                    litTargets++;
                    grid[x][y][z] = grid[x][y][z] | 16777216;
                }
                else {
                    if (type == 4) {
                        break;
                    }
                    // Type 3 passes the beam on only when it arrives along the cell's own
                    // direction, re-emitting it from this cell; from any other side it blocks.
                    if (type == 3) {
                        int cellDir = LightUpGame.directionIndex(grid[x][y][z] >> 12 & 0xf, grid[x][y][z] >> 8 & 0xf);
                        int beamDir = LightUpGame.directionIndex(yawDir, pitchDir);
                        if (sameDirection(cellDir, beamDir)) {
                            castBeam(x, y, z, yawDir, pitchDir, color, 3);
                        }
                        break;
                    }
                    if (type == 19) {
                        int cellYaw = grid[x][y][z] >> 12 & 0xf;
                        int cellDir = LightUpGame.directionIndex(cellYaw, grid[x][y][z] >> 8 & 0xf);
                        int beamDir = LightUpGame.directionIndex(yawDir, pitchDir);
                        if (sameDirection(cellDir, beamDir)) {
                            // Both outputs are horizontal, two yaw steps either side of the cell's
                            // yaw mod 8: yaw 1 gives 7 and 3.
                            int leftYaw = cellYaw < 2 ? 8 - (2 - cellYaw) : cellYaw - 2;
                            int rightYaw = cellYaw + 2 & 7;
                            castBeam(x, y, z, leftYaw, 0, color, 3);
                            castBeam(x, y, z, rightYaw, 0, color, 3);
                        }
                        break;
                    }
                    // Type 20 takes a beam arriving along either side direction: from the left
                    // side it sends out the cell direction and continues left, from the right side
                    // it continues right and sends out the cell direction. Any other arrival is
                    // blocked.
                    if (type == 20) {
                        int cellYaw = grid[x][y][z] >> 12 & 0xf;
                        int cellPitch = grid[x][y][z] >> 8 & 0xf;
                        int leftYaw = cellYaw < 2 ? 8 - (2 - cellYaw) : cellYaw - 2;
                        int rightYaw = cellYaw + 2 & 7;
                        int beamDir = LightUpGame.directionIndex(yawDir, pitchDir);
                        int leftDir = LightUpGame.directionIndex(leftYaw, 0);
                        int rightDir = LightUpGame.directionIndex(rightYaw, 0);
                        if (sameDirection(leftDir, beamDir)) {
                            castBeam(x, y, z, cellYaw, cellPitch, color, 3);
                            castBeam(x, y, z, leftYaw, 0, color, 3);
                            break;
                        }
                        if (sameDirection(rightDir, beamDir)) {
                            castBeam(x, y, z, rightYaw, 0, color, 3);
                            castBeam(x, y, z, cellYaw, cellPitch, color, 3);
                        }
                        break;
                    }
                    // Type 21 splits a beam arriving along its own direction into yaws one step
                    // either side at the beam's pitch; at pitch 2 or 6 the pitch becomes 1 or 7
                    // and the spread two steps. Yaw 0 at pitch 2 gives yaws 6 and 2 at pitch 1.
                    if (type == 21) {
                        int cellPitch = grid[x][y][z] >> 8 & 0xf;
                        int cellYaw = grid[x][y][z] >> 12 & 0xf;
                        int cellDir = LightUpGame.directionIndex(cellYaw, cellPitch);
                        int beamDir = LightUpGame.directionIndex(yawDir, pitchDir);
                        if (sameDirection(cellDir, beamDir)) {
                            int leftYaw = cellYaw == 0 ? 7 : cellYaw - 1;
                            int rightYaw = cellYaw + 1 & 7;
                            int outPitch = pitchDir;
                            if (pitchDir == 2 || outPitch == 6) {
                                outPitch = outPitch == 2 ? 1 : 7;
                                leftYaw = leftYaw == 0 ? 7 : leftYaw - 1;
                                rightYaw = rightYaw + 1 & 7;
                            }
                            castBeam(x, y, z, leftYaw, outPitch, color, 3);
                            castBeam(x, y, z, rightYaw, outPitch, color, 3);
                        }
                        break;
                    }
                    // Type 23 builds axis, the cell's perpendicular step, and side, the horizontal
                    // step two yaw steps round, then diagonal as the sign of their sum. A beam
                    // arriving along axis leaves along diagonal, along -axis leaves along
                    // -diagonal, along -diagonal leaves along -axis, and along diagonal leaves
                    // along axis.
                    if (type == 23) {
                        int cellYaw = grid[x][y][z] >> 12 & 0xf;
                        int cellPitch = grid[x][y][z] >> 8 & 0xf;
                        int[] axis = new int[3];
                        int[] side = new int[3];
                        int packed = LightUpGame.perpendicular(cellYaw, cellPitch);
                        int axisDir = LightUpGame.directionIndex(packed >> 4, packed & 0xf);
                        axis[0] = LightUpGame.dirDeltaX[axisDir];
                        axis[1] = LightUpGame.dirDeltaY[axisDir];
                        axis[2] = LightUpGame.dirDeltaZ[axisDir];
                        int sideDir = LightUpGame.directionIndex(cellYaw + 2 & 7, 0);
                        side[0] = LightUpGame.dirDeltaX[sideDir];
                        side[1] = LightUpGame.dirDeltaY[sideDir];
                        side[2] = LightUpGame.dirDeltaZ[sideDir];
                        int[] diagonal = new int[3];
                        int k = 3;
                        while (--k >= 0) {
                            diagonal[k] = axis[k] + side[k];
                            diagonal[k] = diagonal[k] > 0 ? 1 : diagonal[k] < 0 ? -1 : 0;
                        }
                        int front = LightUpGame.neighborIndex[axis[0] + 1][axis[1] + 1][axis[2] + 1];
                        int back = LightUpGame.neighborIndex[-axis[0] + 1][-axis[1] + 1][-axis[2] + 1];
                        int diagonalFront = LightUpGame.neighborIndex[diagonal[0] + 1][diagonal[1] + 1][diagonal[2] + 1];
                        int diagonalBack = LightUpGame.neighborIndex[-diagonal[0] + 1][-diagonal[1] + 1][-diagonal[2] + 1];
                        int beamDir = LightUpGame.directionIndex(yawDir, pitchDir);
                        if (sameDirection(front, beamDir)) {
                            castBeam(x, y, z, LightUpGame.dirYaw[diagonalFront], LightUpGame.dirPitch[diagonalFront], color, 4);
                        }
                        if (sameDirection(back, beamDir)) {
                            castBeam(x, y, z, LightUpGame.dirYaw[diagonalBack], LightUpGame.dirPitch[diagonalBack], color, 4);
                        }
                        if (sameDirection(diagonalBack, beamDir)) {
                            castBeam(x, y, z, LightUpGame.dirYaw[back], LightUpGame.dirPitch[back], color, 4);
                        }
                        if (sameDirection(diagonalFront, beamDir)) {
                            castBeam(x, y, z, LightUpGame.dirYaw[front], LightUpGame.dirPitch[front], color, 4);
                        }
                        break;
                    }
                    // Any other type stops the beam. Type 24 stops it too, but first takes the lit
                    // bit and the beam's colour bits, which traceBeams uses to fire it afterwards.
                    if (type != 24) {
                        break;
                    }
                    grid[x][y][z] |= 0x1000000;
                    grid[x][y][z] = grid[x][y][z] | color << 16;
                }
            }
            else {
                // mirrors: 17 reflects on both sides
                int beamDir = LightUpGame.directionIndex(yawDir, pitchDir);
                int normalDir = LightUpGame.directionIndex(normalYaw, normalPitch);
                int bx = LightUpGame.dirDeltaX[beamDir];
                int by = LightUpGame.dirDeltaY[beamDir];
                int bz = LightUpGame.dirDeltaZ[beamDir];
                int nx = LightUpGame.dirDeltaX[normalDir];
                int ny = LightUpGame.dirDeltaY[normalDir];
                int nz = LightUpGame.dirDeltaZ[normalDir];
                int[] out = reflect(bx, by, bz, nx, ny, nz);
                if (out != null) {
                    castBeam(x, y, z, out[0], out[1], color, 0);
                }
                int[] backOut;
                if (type == 17 && (backOut = reflect(bx, by, bz, -nx, -ny, -nz)) != null) {
                    castBeam(x, y, z, backOut[0], backOut[1], color, 0);
                }
            }
            break;
        }
        // For a diagonal step the offset is halved, since it applies along each non-zero axis:
        // offset 4 becomes 2 per axis. An emitter at (1, 0, 2) firing along +x that stops after
        // three steps gives start (15, 0, 20) and length 30 - 5 = 25.
        int startDir = LightUpGame.directionIndex(yawDir, pitchDir);
        if (Math.abs(LightUpGame.dirDeltaX[startDir]) + Math.abs(LightUpGame.dirDeltaY[startDir]) + Math.abs(LightUpGame.dirDeltaZ[startDir]) > 1) {
            startOffset >>= 1;
        }
        int offsetX = LightUpGame.dirDeltaX[startDir] * startOffset;
        int offsetY = LightUpGame.dirDeltaY[startDir] * startOffset;
        int offsetZ = LightUpGame.dirDeltaZ[startDir] * startOffset;
        renderer.setBeam(beamCount, startX * 10 + offsetX, startY * 10 + offsetY, startZ * 10 + offsetZ,
                LightUpGame.rotationAngles[yawDir], LightUpGame.rotationAngles[pitchDir], length - startOffset, color);
        beamCount++;
    }

    /**
     * States with bit 8 (8, 9 and 11) draw scene and HUD. In state 64 the scene is drawn under the
     * message while it grows or shrinks but not while its text shows, since scroll stays 0 until
     * phase 1; the message box is drawn every time. Menus and the clear panel draw only their box.
     */
    public final void paint(Graphics graphics) {
        if ((state & 8) != 0) {
            renderer.render(graphics);
            paintHud(graphics);
            return;
        }
        if (state == 64) {
            if (msgPhase == 2) {
                renderer.render(graphics);
                paintHud(graphics);
            }
            if (msgPhase == 0 && (yawSpeed != 0 || scroll == 0)) {
                renderer.render(graphics);
                paintHud(graphics);
            }
            paintMessage(graphics);
            return;
        }
        if (state == 16) {
            paintLevelClear(graphics);
            return;
        }
        if ((state & 0x20) != 0) {
            paintMenu(graphics);
            return;
        }
        if (state == 4) {
            paintLoading(graphics);
        }
    }

    private final void paintMessage(Graphics graphics) {
        if (msgPhase == 0) {
            // Phase 0 grows each side by 1/256 of the remaining size per millisecond of frame, at
            // least 10 sixteenths: from 0 toward 3360 at 20 ms the first step is 3360 × 20 >> 8 =
            // 262. Phase 1 starts once both sides are full.
            int step = (MSG_WIDTH - msgWidth) * frameTime >> 8;
            if (step < 10) {
                step = 10;
            }
            msgWidth += step;
            int stepH = (MSG_HEIGHT - msgHeight) * frameTime >> 8;
            if (stepH < 10) {
                stepH = 10;
            }
            msgHeight += stepH;
            if (msgWidth > MSG_WIDTH) {
                msgWidth = MSG_WIDTH;
            }
            if (msgHeight > MSG_HEIGHT) {
                msgHeight = MSG_HEIGHT;
            }
            if (msgWidth == MSG_WIDTH && msgHeight == MSG_HEIGHT) {
                msgPhase++;
            }
        }
        else if (msgPhase == 2) {
            // Phase 2 shrinks the same way toward zero and starts play once both sides reach it.
            int step = msgWidth * frameTime >> 8;
            if (step < 10) {
                step = 10;
            }
            msgWidth -= step;
            int stepH = msgHeight * frameTime >> 8;
            if (stepH < 10) {
                stepH = 10;
            }
            msgHeight -= stepH;
            if (msgWidth < 0) {
                msgWidth = 0;
            }
            if (msgHeight < 0) {
                msgHeight = 0;
            }
            if (msgWidth <= 0 && msgHeight <= 0) {
                setState(8);
            }
        }
        // The stored sizes are full sizes in 1/16 pixels; the left edge is the centre minus half
        // of that. The clip is one pixel wider and taller so drawRect's right and bottom edges
        // show.
        int width = msgWidth << 1 >> 5;
        int height = msgHeight << 1 >> 5;
        int left = LightUpGame.centerX - (msgWidth >> 5);
        int top = LightUpGame.centerY - (msgHeight >> 5);
        graphics.setClip(left, top, width + 1, height + 1);
        graphics.setColor(PALETTE[theme][0]);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(PALETTE[theme][2]);
        graphics.drawRect(left, top, width, height);
        if (msgPhase == 1) {
            int fullWidth = MSG_WIDTH << 1 >> 5;
            int fullHeight = MSG_HEIGHT << 1 >> 5;
            // A true return from drawWrappedText closes the message. The bottom 18 px are kept for
            // the icon row.
            if (LightUpGame.drawWrappedText(graphics, LightUpGame.getString(tutorialStep), LightUpGame.centerX - (MSG_WIDTH >> 5) + 3,
                    LightUpGame.centerY - (MSG_HEIGHT >> 5) + 3, fullWidth, fullHeight - 15 - 3, scroll >> 8, 1)) {
                msgPhase = 2;
            }
            int iconCenter = LightUpGame.centerX;
            int iconY = LightUpGame.centerY + (MSG_HEIGHT >> 5) - 15;
            // The left icon shows whether auto-scroll is on and sits at the box's left edge; the
            // right icon sits 18 pixels in from the right edge.
            GameCanvas.drawIcon(graphics, scrollRate != 0 ? 3 : 0, iconCenter - (MSG_WIDTH >> 5), iconY);
            GameCanvas.drawIcon(graphics, 2, iconCenter + (MSG_WIDTH >> 5) - 18, iconY);
        }
    }

    /**
     * Draws the progress bar from one eighth to seven eighths of the width, filled in proportion
     * to loadStep out of 13: at width 240 and step 6 it ends at 30 + 180 × 6 / 13 = 113.
     */
    private final void paintLoading(Graphics graphics) {
        LightUpGame.selectFont(LightUpGame.defaultFont);
        LightUpGame.fillBackground(graphics, 0);
        int left = LightUpGame.screenWidth >> 3;
        int barY = LightUpGame.centerY;
        int right = LightUpGame.screenWidth - left;
        int half = LightUpGame.letterHeight >> 1;
        int progress = left + (LightUpGame.screenWidth - (left << 1)) * loadStep / 13;
        int k = half;
        // Rows k above and below the centre darken as k grows, so both the red filled part and the
        // grey remainder are brightest along the centre line.
        while (--k >= 0) {
            graphics.setColor(255 - 255 * k / half << 16);
            graphics.drawLine(left, barY - k, progress, barY - k);
            graphics.drawLine(left, barY + k, progress, barY + k);
        }
        k = half;
        while (--k >= 0) {
            int gray = 170 - 170 * k / half;
            graphics.setColor(gray << 16 | gray << 8 | gray);
            graphics.drawLine(progress, barY - k, right, barY - k);
            graphics.drawLine(progress, barY + k, right, barY + k);
        }
        LightUpGame.drawString(graphics, LightUpGame.getString(25), LightUpGame.centerX, barY + half + 2, 1);
        LightUpGame.selectFont(LightUpGame.titleFont);
        LightUpGame.drawString(graphics, LightUpGame.getString(24), LightUpGame.centerX, LightUpGame.screenHeight - (LightUpGame.letterHeight << 1), 1);
    }

    /**
     * The panel grows in whole pixels by 1/256 of the remaining size per millisecond, at least 1,
     * and then stays at full size. Outside the campaign the text moves down a line and a half,
     * half of the three lines the two score rows would take.
     */
    private void paintLevelClear(Graphics graphics) {
        if (boxWidth < panelWidth) {
            int step = (panelWidth - boxWidth) * frameTime >> 8;
            if (step == 0) {
                step = 1;
            }
            boxWidth += step;
            if (boxWidth > panelWidth) {
                boxWidth = panelWidth;
            }
        }
        if (boxHeight < panelHeight) {
            int step = (panelHeight - boxHeight) * frameTime >> 8;
            if (step == 0) {
                step = 1;
            }
            boxHeight += step;
            if (boxHeight > panelHeight) {
                boxHeight = panelHeight;
            }
        }
        int height = boxHeight;
        int width = boxWidth;
        int left = LightUpGame.centerX - (width >> 1);
        int top = LightUpGame.centerY - (height >> 1);
        graphics.setClip(left, top, width + 1, height + 1);
        graphics.setColor(PALETTE[theme][0]);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(PALETTE[theme][2]);
        graphics.drawRect(left, top, width, height);
        int lineY = LightUpGame.centerY - (panelHeight >> 1);
        LightUpGame.selectFont(LightUpGame.defaultFont);
        if (!LightUpGame.campaignMode) {
            lineY += LightUpGame.letterHeight + (LightUpGame.letterHeight >> 1);
        }
        lineY += LightUpGame.letterHeight >> 2;
        // currentLevel is still the cleared level, as update advances it only when the panel
        // closes; index 29 shows strings 5 and 6 in place of the level number and string 2.
        LightUpGame.drawString(graphics, LightUpGame.currentLevel >= 29 ? LightUpGame.getString(5)
                : new StringBuffer().append(LightUpGame.getString(1)).append(" ").append(LightUpGame.currentLevel + 1).toString(),
                LightUpGame.centerX, lineY + 2, 5);
        String message = LightUpGame.getString(LightUpGame.currentLevel >= 29 ? 6 : 2);
        lineY += LightUpGame.letterHeight;
        LightUpGame.drawString(graphics, message, LightUpGame.centerX, lineY + 2, 5);
        lineY += LightUpGame.letterHeight << 1;
        LightUpGame.drawString(graphics, new StringBuffer().append(LightUpGame.getString(3)).append(": ").append(time / 1000)
                .append(LightUpGame.getString(4)).toString(), LightUpGame.centerX, lineY, 5);
        if (LightUpGame.campaignMode) {
            lineY += LightUpGame.letterHeight;
            LightUpGame.drawString(graphics, new StringBuffer().append(LightUpGame.getString(40)).append(": ").append(score).toString(),
                    LightUpGame.centerX, lineY, 5);
            lineY += LightUpGame.letterHeight << 1;
            LightUpGame.drawString(graphics, new StringBuffer().append(LightUpGame.getString(41)).append(": ")
                    .append(LightUpGame.totalScore).toString(), LightUpGame.centerX, lineY, 5);
        }
    }

    /**
     * Eases the time box, mode icon, icon frame and tray toward their targets, each step a share
     * of the remaining distance times frameTime with a floor, then draws them. The time box and
     * icon come back only once the tray is at -1600 or less.
     */
    private void paintHud(Graphics graphics) {
        if (trayOpen && trayY < 0) {
            int step = -trayY * frameTime >> 7;
            if (step < 10) {
                step = 10;
            }
            trayY += step;
            if (trayY > 0) {
                trayY = 0;
            }
        }
        // The time box slides off to the right while the tray is open or outside play, and returns
        // once the tray is fully off screen.
        if (trayOpen && timeX < TIME_X_HIDDEN || state != 8) {
            int step = (TIME_X_HIDDEN - timeX) * frameTime >> 7;
            if (step < 10) {
                step = 10;
            }
            timeX += step;
            if (timeX > TIME_X_HIDDEN) {
                timeX = TIME_X_HIDDEN;
            }
        }
        else if (trayY <= -1600 && timeX > TIME_X_SHOWN) {
            int step = (timeX - TIME_X_SHOWN) * frameTime >> 7;
            if (step < 10) {
                step = 10;
            }
            timeX -= step;
            if (timeX < TIME_X_SHOWN) {
                timeX = TIME_X_SHOWN;
            }
        }
        LightUpGame.selectFont(LightUpGame.defaultFont);
        graphics.setClip(0, 0, LightUpGame.screenWidth, LightUpGame.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(timeX >> 5, 0, 37, 37);
        graphics.setColor(PALETTE[theme][1]);
        graphics.drawRect(timeX >> 5, 0, 37, 37);
        // The subtraction binds before the shift, so the text top is (37 - letterHeight) / 2,
        // centring it in the 37-pixel box, with x at the box centre 18.
        LightUpGame.drawString(graphics, Integer.toString(time / 1000), (timeX >> 5) + 18, 37 - LightUpGame.letterHeight >> 1, 1);
        boolean iconHiding = false;
        // The icon slides out to x -38 pixels when the tray opens, or outside play with the tray
        // closed, and back to x 1 once the tray is gone; iconHiding holds its frame during the
        // slide out.
        if (trayOpen && modeIconX > -1216 || state != 8 && !trayOpen) {
            int step = (modeIconX - -1216) * frameTime >> 7;
            if (step < 10) {
                step = 10;
            }
            modeIconX -= step;
            if (modeIconX < -1216) {
                modeIconX = -1216;
            }
            iconHiding = true;
        }
        else if (trayY <= -1600 && modeIconX < 32) {
            int step = (32 - modeIconX) * frameTime >> 7;
            if (step < 10) {
                step = 10;
            }
            modeIconX += step;
            if (modeIconX > 32) {
                modeIconX = 32;
            }
        }
        int iconX = modeIconX >> 5;
        graphics.setClip(iconX - 1, 0, 39, 39);
        graphics.setColor(PALETTE[theme][1]);
        graphics.drawRect(iconX - 1, 0, 38, 38);
        graphics.setClip(iconX, 1, 37, 37);
        // Camera mode shows frame 0, the rotate tool frame 2, the height tool frame 3 and plain
        // cursor mode frame 1, each 37 pixels apart in modeImage.
        int targetOffset = cursorMode == modeCamera ? 0 : tool == 1 ? 2368 : tool == 2 ? 3552 : iconHiding ? modeIconOffset : 1184;
        if (modeIconOffset >> 5 != targetOffset >> 5) {
            int step = (targetOffset - modeIconOffset) * frameTime >> 7;
            if (step >> 5 == 0) {
                step = (targetOffset < modeIconOffset ? 1 : -1) << 5;
            }
            modeIconOffset += step;
            // An overshoot snaps to the target.
            if (step > 0 && modeIconOffset > targetOffset || step < 0 && modeIconOffset < targetOffset) {
                modeIconOffset = targetOffset;
            }
        }
        graphics.drawImage(modeImage, iconX - (modeIconOffset >> 5), 1, 0);
        // Closing lifts the tray by a share of its distance from 0, at least one pixel per frame,
        // until it is at -1600 or less and drawing stops.
        if (trayOpen || trayY > -1600) {
            if (!trayOpen) {
                int step = (0 - trayY) * frameTime >> 7;
                if (step >> 5 == 0) {
                    step = 32;
                }
                trayY -= step;
            }
            // Level 0 tutorial: step 51 moves on when the tray is fully open, step 52 when the
            // tray has left the screen after a piece was taken, which set timer to 9999.
            if (tutorial && (trayY >= 0 ? trayOpen && tutorialStep == 51 : trayY <= -1600 && tutorialStep == 52 && timer == 9999)) {
                setState(65);
            }
            int cellWidth = trayIcons.frameWidth[0];
            int cellHeight = trayIcons.frameHeight[0];
            // The shift binds after the subtraction, so the five-cell tray is centred.
            int left = LightUpGame.screenWidth - cellWidth * 5 >> 1;
            int top = trayY;
            int height = cellHeight;
            int width = cellWidth * 5;
            graphics.setClip(0, 0, LightUpGame.screenWidth, LightUpGame.screenHeight);
            graphics.setColor(PALETTE[theme][0]);
            graphics.fillRect(left, top >> 5, width, cellHeight);
            if (trayOpen) {
                graphics.setColor(PALETTE[theme][2]);
                graphics.fillRect(left + cellWidth * traySlot, top >> 5, cellWidth, cellHeight);
                graphics.setClip(0, 0, LightUpGame.screenWidth, LightUpGame.screenHeight);
            }
            int dotsY = (top >> 5) + cellHeight + 2;
            for (int slot = 0; slot < pieceTypes; slot++) {
                int total = tray[slot] >> 24;
                int dotsX = left + slot * cellWidth + (cellWidth >> 1) - 4;
                // With more than one piece the dots move left 4 pixels to centre a pair.
                if (total > 1) {
                    dotsX -= 4;
                }
                // one dot per available piece, greyed dots for used ones
                for (int k = 0; k < (tray[slot] & 0xff); k++) {
                    // Dots form a 2 × 2 grid by the low bits of k: k = 3 sits at (8, 8), and a
                    // fifth piece shares the first spot.
                    int dotX = dotsX + (k & 1) * 8;
                    int dotY = dotsY + ((k & 2) >> 1) * 8;
                    graphics.setColor(PALETTE[theme][0]);
                    graphics.fillRect(dotX + 1, dotY, 5, 7);
                    graphics.fillRect(dotX, dotY + 1, 7, 5);
                    graphics.setColor(PALETTE[theme][1]);
                    graphics.fillRect(dotX + 2, dotY + 1, 3, 5);
                    graphics.fillRect(dotX + 1, dotY + 2, 5, 3);
                    graphics.setColor(PALETTE[theme][2]);
                    graphics.fillRect(dotX + 2, dotY + 2, 2, 2);
                }
                for (int k = tray[slot] & 0xff; k < total; k++) {
                    int dotX = dotsX + (k & 1) * 8;
                    int dotY = dotsY + ((k & 2) >> 1) * 8;
                    graphics.setColor(PALETTE[5][0]);
                    graphics.fillRect(dotX + 1, dotY, 5, 7);
                    graphics.fillRect(dotX, dotY + 1, 7, 5);
                    graphics.setColor(PALETTE[5][1]);
                    graphics.fillRect(dotX + 2, dotY + 1, 3, 5);
                    graphics.fillRect(dotX + 1, dotY + 2, 5, 3);
                    graphics.setColor(PALETTE[5][2]);
                    graphics.fillRect(dotX + 2, dotY + 2, 2, 2);
                }
            }
            // Stripes every 2 pixels lose one fade step each, so over half the height each channel
            // falls close to zero: a channel of 200 in a 40-pixel tray fades by 10 per stripe.
            int color = PALETTE[theme][2];
            int halfHeight = height >> 1;
            int fade = (color >> 16) / halfHeight << 16 | (color >> 8 & 0xff) / halfHeight << 8 | (color & 0xff) / halfHeight;
            int right = left + width;
            for (int k = 0; k < height; k += 2) {
                graphics.setColor(color);
                graphics.drawLine(left, (top >> 5) + k, right, (top >> 5) + k);
                color -= fade;
            }
            graphics.setColor(PALETTE[theme][1]);
            graphics.drawRect(left, top >> 5, width, cellHeight);
            int bottom = (top >> 5) + cellHeight;
            for (int k = 1; k < 5; k++) {
                int lineX = left + k * cellWidth;
                graphics.drawLine(lineX, top >> 5, lineX, bottom);
            }
            int frame;
            // The frame is type - 15, so slot icons need types of 15 or more, and drawing stops at
            // the first slot below that, an empty slot included. Icons are centred across their
            // cell and rest on its bottom.
            for (int slot = 0; slot < 5 && (frame = (tray[slot] >> 8 & 0xff) - 15) >= 0; slot++) {
                trayIcons.draw(graphics, left + (cellWidth - trayIcons.frameWidth[frame] >> 1),
                        (top >> 5) + (cellHeight - trayIcons.frameHeight[frame]), frame);
                left += cellWidth;
            }
        }
    }

    /**
     * Grows the centred box toward the full screen in 1/32 pixels, between 1 and 16 pixels a
     * frame, and draws its contents only once it is full. State 33 shows the help text; the other
     * menus slide the title down, the items in from the right and a gradient bar to the selected
     * item.
     */
    private void paintMenu(Graphics graphics) {
        int targetWidth = LightUpGame.centerX << 5;
        int targetHeight = LightUpGame.centerY << 5;
        if (boxWidth < targetWidth) {
            int step = (targetWidth - boxWidth) * frameTime >> 7;
            if (step >> 5 == 0) {
                step = 32;
            }
            else if (step > 512) {
                step = 512;
            }
            boxWidth = boxWidth + step;
        }
        else {
            boxWidth = targetWidth;
        }
        if (boxHeight < targetHeight) {
            int step = (targetHeight - boxHeight) * frameTime >> 7;
            if (step >> 5 == 0) {
                step = 32;
            }
            else if (step > 512) {
                step = 512;
            }
            boxHeight = boxHeight + step;
        }
        else {
            boxHeight = targetHeight;
        }
        graphics.setClip(0, 0, LightUpGame.screenWidth, LightUpGame.screenHeight);
        graphics.setColor(PALETTE[theme][0]);
        graphics.fillRect(LightUpGame.centerX - (boxWidth >> 5), LightUpGame.centerY - (boxHeight >> 5),
                (boxWidth >> 5 << 1) - 1, (boxHeight >> 5 << 1) - 1);
        graphics.setColor(PALETTE[theme][2]);
        graphics.drawRect(LightUpGame.centerX - (boxWidth >> 5), LightUpGame.centerY - (boxHeight >> 5),
                (boxWidth >> 5 << 1) - 1, (boxHeight >> 5 << 1) - 1);
        if (boxWidth == targetWidth && boxHeight == targetHeight) {
            if (state == 33) {
                LightUpGame.selectFont(LightUpGame.titleFont);
                LightUpGame.drawString(graphics, LightUpGame.getString(13), LightUpGame.centerX, 3, 1);
                LightUpGame.selectFont(LightUpGame.defaultFont);
                if (LightUpGame.drawWrappedText(graphics, LightUpGame.getString(60), LightUpGame.screenWidth >> 4, LightUpGame.screenHeight / 5,
                        LightUpGame.screenWidth - (LightUpGame.screenWidth >> 3), LightUpGame.centerY + (LightUpGame.screenHeight >> 2),
                        scroll >> 8, 1)) {
                    // drawWrappedText reports the end of the text by returning true; setting the
                    // back bit makes the next update return to the pause menu.
                    keys = 16384;
                }
                gameCanvas.drawSoftKey(graphics, scrollRate != 0 ? 3 : 0, 4);
                return;
            }
            gameCanvas.drawSoftKey(graphics, 5, 4);
            LightUpGame.selectFont(LightUpGame.titleFont);
            if (titleY < menuTitleY) {
                int step = (menuTitleY - titleY) * frameTime >> 7;
                if (step >> 5 == 0) {
                    step = 32;
                }
                titleY = titleY + step;
            }
            else {
                titleY = menuTitleY;
            }
            LightUpGame.drawString(graphics, LightUpGame.getString(29), LightUpGame.centerX, (titleY >> 5) - 2, 1);
            LightUpGame.drawString(graphics, new StringBuffer().append(LightUpGame.getString(1)).append(" ").append(LightUpGame.currentLevel + 1).toString(),
                    LightUpGame.centerX, (titleY >> 5) + LightUpGame.letterHeight, 1);
            LightUpGame.selectFont(LightUpGame.defaultFont);
            // The shift binds after the subtractions, so listTop is half the height left beside
            // two lines and the items: for height 320, 16-pixel lines and 5 items it is (320 - 32
            // - 80) / 2 = 104, itemY 124 and the bar for item 0 at 124 + 16 + 8 = 148.
            int listTop = LightUpGame.screenHeight - (LightUpGame.letterHeight << 1) - menuCount * LightUpGame.letterHeight >> 1;
            int itemY = listTop + (LightUpGame.screenHeight >> 4);
            int cursorTarget = itemY + (menuIndex + 1) * LightUpGame.letterHeight + (LightUpGame.letterHeight >> 1) << 5;
            if (menuCursorY < cursorTarget) {
                int step = (cursorTarget - menuCursorY) * frameTime >> 7;
                if (step >> 5 == 0) {
                    step = 32;
                }
                menuCursorY += step;
                if (menuCursorY > cursorTarget) {
                    menuCursorY = cursorTarget;
                }
            }
            else if (menuCursorY > cursorTarget) {
                int step = (menuCursorY - cursorTarget) * frameTime >> 7;
                if (step >> 5 == 0) {
                    step = 32;
                }
                menuCursorY -= step;
                if (menuCursorY < cursorTarget) {
                    menuCursorY = cursorTarget;
                }
            }
            // The bar blends from PALETTE column 2 on its centre line toward column 0 at its
            // edges.
            int red = PALETTE[theme][2] >> 16 & 0xff;
            int green = PALETTE[theme][2] >> 8 & 0xff;
            int blue = PALETTE[theme][2] & 0xff;
            int redRange = (PALETTE[theme][0] >> 16 & 0xff) - red;
            int greenRange = (PALETTE[theme][0] >> 8 & 0xff) - green;
            int blueRange = (PALETTE[theme][0] & 0xff) - blue;
            graphics.setClip(0, 0, LightUpGame.screenWidth, LightUpGame.screenHeight);
            int half = LightUpGame.letterHeight >> 1;
            int cursorY = menuCursorY >> 5;
            int k = half;
            while (--k >= 0) {
                graphics.setColor(red + redRange * k / half << 16 | green + greenRange * k / half << 8 | blue + blueRange * k / half);
                graphics.drawLine(1, cursorY - k, LightUpGame.screenWidth - 2, cursorY - k);
                graphics.drawLine(1, cursorY + k, LightUpGame.screenWidth - 2, cursorY + k);
            }
            for (int item = 0; item < menuCount; item++) {
                // Each item eases left by 1/256 of its distance per millisecond and snaps to the
                // centre once it gets there.
                if (menuItemXs[item] > menuItemX) {
                    int step = (menuItemX - menuItemXs[item]) * frameTime >> 8;
                    if (step >> 5 == 0) {
                        step = 32;
                    }
                    menuItemXs[item] = menuItemXs[item] + step;
                }
                else {
                    menuItemXs[item] = menuItemX;
                }
                itemY += LightUpGame.letterHeight;
                LightUpGame.drawString(graphics, LightUpGame.getString(menuItems[item]), menuItemXs[item] >> 5, itemY, 1);
            }
        }
    }

    /**
     * Maps MIDP game actions and digit, '*' and '#' key codes to bits. Key codes are tested before
     * game actions, so a mapped digit key sets only its own bit.
     */
    public static void addInput(int action, int keyCode) {
        // Action values -50 and -51 set 0x2000 and 0x4000, which update uses as select and back.
        // clearInput has no release for these two or for 32, so they last until update,
        // handleInput or setState clears keys.
        if (action == -50) {
            keys |= 8192;
        }
        else if (action == -51) {
            keys |= 16384;
        }
        else if (keyCode == Canvas.KEY_NUM0) {
            keys |= 32;
        }
        else if (keyCode == Canvas.KEY_NUM1) {
            keys |= 64;
        }
        else if (keyCode == Canvas.KEY_NUM3) {
            keys |= 256;
        }
        else if (keyCode == Canvas.KEY_NUM7) {
            keys |= 512;
        }
        else if (keyCode == Canvas.KEY_NUM9) {
            keys |= 1024;
        }
        else if (keyCode == Canvas.KEY_POUND) {
            keys |= 4096;
        }
        else if (keyCode == Canvas.KEY_STAR) {
            keys |= 2048;
        }
        else if (action == Canvas.FIRE) {
            keys |= 16;
        }
        else if (action == Canvas.UP) {
            keys |= 1;
        }
        else if (action == Canvas.RIGHT) {
            keys |= 2;
        }
        else if (action == Canvas.DOWN) {
            keys |= 4;
        }
        else if (action == Canvas.LEFT) {
            keys |= 8;
        }
    }

    /**
     * Releases the bit addInput set for a key. Game actions are tested before key codes here, the
     * reverse of addInput, so a key code that also maps to a game action releases that action's
     * bit. -17 is ~16, and each other mask likewise clears one bit.
     */
    public static void clearInput(int action, int keyCode) {
        if (action == Canvas.FIRE) {
            keys &= -17;
        }
        else if (action == Canvas.UP) {
            keys &= -2;
        }
        else if (action == Canvas.RIGHT) {
            keys &= -3;
        }
        else if (action == Canvas.DOWN) {
            keys &= -5;
        }
        else if (action == Canvas.LEFT) {
            keys &= -9;
        }
        else if (keyCode == Canvas.KEY_NUM1) {
            keys &= -65;
        }
        else if (keyCode == Canvas.KEY_NUM3) {
            keys &= -257;
        }
        else if (keyCode == Canvas.KEY_NUM7) {
            keys &= -513;
        }
        else if (keyCode == Canvas.KEY_NUM9) {
            keys &= -1025;
        }
        else if (keyCode == Canvas.KEY_POUND) {
            keys &= -4097;
        }
        else if (keyCode == Canvas.KEY_STAR) {
            keys &= -2049;
        }
    }
}
