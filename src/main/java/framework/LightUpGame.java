/*
 * Central static services for the game: start-up loading, packed resource reading, localized
 * strings, bitmap-font text drawing with word wrap, saved settings and high scores, and one shared
 * MIDI player. initGame must run first: it fills neighborIndex, reads the /res.dat index that
 * loadImage and loadFonts search, allocates highScores before the record stores are read, and
 * loads settings before the language they select. Nearly all state lives in static fields shared
 * by every caller, including the current font and frame, the wrap cache and the single Player. The
 * run method stops and releases the music, then either starts the intro track or resumes the level
 * tunes.
 */
package framework;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import game.LevelScreen;

public final class LightUpGame implements Runnable {
	public static int			currentLevel			= 0;
	public static int			defaultLanguage			= -1;
	public static String		versionString			= "?.??";
	public static boolean		paused					= false;
	public static boolean		soundEnabled			= true;
	public static boolean		recordStoreError		= false;
	public static boolean		hintsEnabled			= true;
	/**
	 * Busy-wait flag that loadResourceIndex and loadImage set around each read of /res.dat.
	 */
	public static boolean		resourceLocked			= false;

	public static boolean		campaignMode;
	public static boolean		skipTutorial;
	public static boolean		gameFinished;
	public static int			bestTime;

	public static int			totalScore				= 0;
	public static int			savedLevel				= 0;
	public static int			maxLevel				= 0;
	public static boolean		campaignFinished		= false;
	public static boolean		vibrationOn				= false;
	public static final String	playerNames[]			= { "Nova", "Pixel", "Comet", "Orbit", "Spark" };
	public static String		highScores[][];

	public static int			imageCount;
	public static int			imageSizes[];
	public static String		imageNames[];

	public static int			languageCount;
	private static int			stringCount;
	private static int			offsetCount;
	private static int			stringTableOffset;
	private static int			stringOffsets[];
	private static String		strings[];
	public static int			language;
	/**
	 * One-entry cache for the string getString most recently read from the file on demand;
	 * loadLanguage resets it to -1.
	 */
	private static int			cachedIndex;
	private static String		cachedString;

	public static boolean		helpVisible				= false;
	public static int			screenWidth;
	public static int			screenHeight;
	public static int			centerX;
	public static int			centerY;

	/**
	 * The dirDelta tables hold a unit step for each direction index 0 to 39, the range
	 * directionIndex produces; entries 0 to 7 all step (0, 1, 0) and entries 32 to 39 all step (0,
	 * -1, 0).
	 */
	public static final int		dirDeltaX[]				= { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, -1, -1, -1, 0, 1, 1, 1, 0, -1, -1, -1, 0, 1, 1, 1, 0, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0
														};
	public static final int		dirDeltaY[]				= { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
															-1, -1
														};
	public static final int		dirDeltaZ[]				= { 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 0, 1, 1, 1, 0, -1, -1, -1, 0, 1, 1, 1, 0, -1, -1, -1, 0, 1, 1, 1, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0
														};
	/**
	 * dirYaw and dirPitch give the two nibbles encodeCell packs for each direction index: yaw
	 * cycles through 0 to 7 every eight entries, while pitch stays constant within each group of
	 * eight.
	 */
	public static final int		dirYaw[]					= { 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1
														};

	public static final int		dirPitch[]					= { 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 7, 7, 6, 6, 6, 6, 6, 6, 6, 6
														};

	/**
	 * Degrees for each of the eight directions, falling by 45 per step.
	 */
	public static final int		rotationAngles[]		= { 0, 315, 270, 225, 180, 135, 90, 45
														};
	/**
	 * rotateOffsets and rotationSteps feed directionIndex: the first gives the position within a
	 * group of eight, the second how many groups of eight to move, with a negative count meaning
	 * the direction is turned halfway round first.
	 */
	public static final int		rotateOffsets[]			= { 6, 7, 0, 1, 2, 3, 4, 5
														};
	public static final int		rotationSteps[]			= { 2, 1, 0, -3, -2, -1, 4, 3
														};
	/**
	 * Filled by initGame and indexed by each delta plus one, it maps a step back to a direction
	 * index; where several indices share a step the highest wins, so [1][2][1] ends as 7 and
	 * [1][0][1] as 39.
	 */
	public static int			neighborIndex[][][]		= new int[3][3][3];
	/**
	 * RGB colours indexed by a 3-bit mask: bit 0 adds red, bit 1 green and bit 2 blue, so 3 is
	 * yellow and 7 white.
	 */
	public static final int		palette[]				= { 0, 0xff0000, 0x00ff00, 0xffff00, 0x0000ff, 0xff00ff, 0x00ffff, 0xffffff
														};

	public static GameCanvas	host;
	public static boolean		quitRequested;
	public static boolean		skipPrompt;
	public static boolean		resumeRequested;
	public static boolean		cheatsEnabled			= false;
	public static boolean		progressChanged;
	private static Random		randomSource			= new Random( );

	private static String		resourceKeys[];
	private static int			resourceSizes[];
	private static int			resourceOffsets[];
	private static int			resourceCount;
	/**
	 * Scratch bytes reused by every readIntAt call.
	 */
	private static byte			keyBuffer[]				= new byte[4];

	private static int			glyphCounts[];
	private static short		glyphX[][];
	private static short		glyphY[][];
	public static byte			glyphWidths[][];
	private static byte			glyphHeights[][];
	public static Image			fontImages[][];
	public static int			fontFrames				= 4;
	public static int			fontCount				= 2;
	public static int			letterWidth				= 9;
	public static int			letterHeight			= 15;
	public static int			defaultFont				= 0;
	public static int			titleFont				= 1;
	public static int			initialFont				= defaultFont;
	public static int			currentFont				= defaultFont;
	public static int			currentFrame			= 0;

	public static String		wrapSource;
	/**
	 * wrapText can store at most 370 lines.
	 */
	private static String		wrappedLines[]			= new String[370];
	public static int			wrappedLineCount;
	private static StringBuffer	lineBuilder				= new StringBuffer();
	private static StringBuffer	wordBuilder				= new StringBuffer();
	private static Player		midiPlayer				= null;
	/**
	 * -1 means no track is waiting to be started by resumePendingSound.
	 */
	private static int			pendingTrack			= -1;
	private static boolean		pendingLoop				= false;

	/**
	 * Stores host in a static field, so the latest instance or initGame call decides which canvas
	 * every static method uses.
	 */
	public LightUpGame( GameCanvas host ) {
		LightUpGame.host = host;
	}

	public final void run() {
		// The player is stopped and then released before anything new is loaded, so no earlier
		// track keeps sounding.
		stopAllSounds( );
		stopMusicRepeated( );
		if (!resumeRequested) {
			// A fresh start loads the intro track; playTrack only marks it pending, and
			// resumePendingSound starts it later.
			loadMidi( 1 );
			if (soundEnabled) {
				playTrack( 1, true );
			}
			// On a quit request the host switches to screen 32 and the method ends with the intro
			// still pending.
			if (quitRequested) {
				host.setScreen( 32 );
				return;
			}
		} else {
			// Resume path: the level screen's tunes restart, the menu background is dropped unless
			// the prompt was skipped, and both flags are cleared so the next run starts fresh.
			LevelScreen.playLevelTune( );
			host.levelScreen.playThemeMusic( );
			if (!skipPrompt) {
				host.menuScreen.unloadBackground( );
			}
			skipPrompt = false;
			resumeRequested = false;
		}
	}

	public static final void initGame( GameCanvas host ) {
		LightUpGame.host = host;
		// Each of the 40 directions is recorded at its step plus one; a later index overwrites an
		// earlier one that has the same step.
		for (int i = 0; i < 40; i++) {
			neighborIndex[dirDeltaX[i] + 1][dirDeltaY[i] + 1][dirDeltaZ[i] + 1] = i;
		}
		// The resource index must exist before loadFonts, which fetches the font images through
		// loadImage.
		loadResourceIndex( );
		loadFonts( );
		selectFont( defaultFont );
		// Allocated before loadScores and saveScore, both of which write rows into it.
		highScores = new String[5][2];
		// When no score record can be read, the default table is written as a new record.
		if (!loadScores( )) {
			saveScore( null, null, true );
		}
		// Settings come before loadLanguage because they set language.
		loadSettings( );
		loadLanguage( language );
		loadImageTable( );
	}

	public static final int encodeCell(int index) {
		// Packs dirYaw into the high nibble and dirPitch into the low one. Example: index 9 gives (3
		// << 4) | 1 = 49.
		return ( dirYaw[index] << 4 ) | dirPitch[index];
	}

	/**
	 * Maps a direction 0 to 7 and a step 0 to 7 to a direction index 0 to 39; a negative
	 * rotationSteps entry turns dir by four and uses the absolute count. Example dir 2, step 3:
	 * rotationSteps[3] is -3, so dir becomes 6 with magnitude 3, giving rotateOffsets[6] + 24 = 4
	 * + 24 = 28.
	 */
	public static final int directionIndex( int dir, int step ) {
		int magnitude;
		if (rotationSteps[step] < 0) {
			dir = dir + 4 & 7;
			magnitude = -rotationSteps[step];
		} else {
			magnitude = rotationSteps[step];
		}
		return rotateOffsets[dir] + magnitude * 8;
	}

	/**
	 * Packs dir into the high nibble and face into the low one, as encodeCell does. Faces 3, 4 and
	 * 5 become 1, 0 and 7, and dir is turned by four modulo eight; other faces pass unchanged.
	 * Example dir 1, face 4: face becomes 0 and dir 5, giving 80.
	 */
	public static final int perpendicular( int dir, int face ) {
		if (face == 3 || face == 4 || face == 5) {
			if (face == 3) {
				face = 1;
			} else if (face == 4) {
				face = 0;
			} else if (face == 5) {
				face = 7;
			}
			dir = dir + 4 & 7;
		}
		return dir << 4 | face;
	}

	/**
	 * Random bits under the mask, so random(23) keeps a pitch nibble of 0 to 7.
	 */
	public static int random( int mask ) {
		return randomSource.nextInt( ) & mask;
	}

	/**
	 * Integer Newton iteration from n / 3 that stops when a guess repeats or after ten rounds. The
	 * first guess is used as a divisor, so n must be at least 3. Example n = 100: 33, 18, 11, 10,
	 * 10, returning 10.
	 */
	public static final int sqrtApprox( int n ) {
		int prev = 0;
		int guess = n / 3;
		for (int iter = 10; iter-- > 0 && prev != guess;) {
			prev = guess;
			guess = guess + n / guess >> 1;
		}
		return guess;
	}

	/**
	 * Reads the /res.dat index: one count byte, then for each entry a 4-byte key followed by the
	 * data size and its offset from the file start, both as ints.
	 */
	private static void loadResourceIndex() {
		// Waits while another load holds the flag, then takes it for this read.
		while (resourceLocked) {
			try {
				Thread.sleep( 10L );
			} catch (Throwable e) {
			}
		}
		resourceLocked = true;
		DataInputStream stream = new DataInputStream( host.getClass( ).getResourceAsStream( "/res.dat" ) );
		try {
			resourceCount = stream.read( );
			resourceKeys = new String[resourceCount];
			resourceOffsets = new int[resourceCount];
			resourceSizes = new int[resourceCount];
			byte key[] = new byte[4];
			for (int i = 0; i < resourceCount; i++) {
				stream.readFully( key );
				resourceKeys[i] = new String( key );
				resourceSizes[i] = stream.readInt( );
				resourceOffsets[i] = stream.readInt( );
			}
			stream.close( );
		} catch (IOException ex) {
			resourceLocked = false;
			ex.printStackTrace( );
		}
		resourceLocked = false;
	}

	/**
	 * Searches the index linearly for name, reads that entry's bytes and decodes them after
	 * patchImageData with mode scale - 1, so scale 0 keeps the stored palette and scale 1 selects
	 * the first alternate one. Returns null when no key matches or when reading fails.
	 */
	public static Image loadImage( String name, int scale ) {
		int idx = 0;
		do {
			if (!name.equals( resourceKeys[idx] )) {
				continue;
			}
			byte data[] = new byte[resourceSizes[idx]];
			while (resourceLocked) {
				try {
					Thread.sleep( 10L );
				} catch (Throwable e) {
				}
			}
			resourceLocked = true;

			DataInputStream stream = new DataInputStream( host.getClass( ).getResourceAsStream( "/res.dat" ) );
			Image image = null;
			try {
				// Offsets count from the start of the file, so a fresh stream is opened for every
				// image.
				stream.skip( resourceOffsets[idx] );
				stream.readFully( data );
				stream.close( );
				byte patched[];
				image = Image.createImage( patched = patchImageData( data, scale - 1 ), 0, patched.length );
			} catch (IOException ex) {
				resourceLocked = false;
				ex.printStackTrace( );
			}
			resourceLocked = false;
			System.gc( );
			return image;
		} while (++idx < resourceCount);
		return null;
	}

	// Rebuilds a PNG chunk by chunk: with mode >= 0 the alternate palette chunk for that mode
	// is written as PLTE and the original PLTE is skipped; other alternate palettes are dropped.
	private static byte[] patchImageData( byte data[], int mode ) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
		DataOutputStream out = new DataOutputStream( bytes );
		try {
			// The 8-byte signature is copied unchanged. Each chunk then holds its length, type,
			// data and a 4-byte check value, which is why every write covers size + 12 bytes
			// starting at pos - 4.
			out.write( data, 0, 8 );
			int pos = 8;
			int type;
			do {
				int size = readIntAt( data, pos );
				pos += 4;
				DataOutputStream target;
				// Types 1782666863 to 1782666871 are the alternate palettes; only the one at
				// 1782666863 + mode is renamed in place inside data and written. Example: mode 2
				// keeps the chunk of type 1782666865.
				if (( type = readIntAt( data, pos ) ) == 1782666863 + mode && mode >= 0) {
					data[pos] = 80;
					data[pos + 1] = 76;
					data[pos + 2] = 84;
					data[pos + 3] = 69;
					target = out;
					target.write( data, pos - 4, size + 12 );
				} else if (type == 1347179589) {
					if (mode >= 0) {
						data[pos] = 116;
						data[pos + 1] = 82;
						data[pos + 2] = 83;
						data[pos + 3] = 72;
					} else {
						target = out;
						target.write( data, pos - 4, size + 12 );
					}
				} else if (type < 1782666863 || type > 1782666871) {
					target = out;
					target.write( data, pos - 4, size + 12 );
				}
				// Moves past the type and the data, then past the check value, to the next chunk's
				// length.
				pos = pos + 4 + size;

				pos += 4;
			} while (type != 1229278788);
		} catch (Exception ex) {
			ex.printStackTrace( );
		}
		return bytes.toByteArray( );
	}

	/**
	 * Combines four bytes most significant first, turning each negative byte into 0 to 255.
	 * Example {0, 0, 1, -1} gives 256 + 255 = 511.
	 */
	private static int readBigEndianInt( byte bs[] ) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value |= ( bs[i] >= 0 ? ( int ) bs[i] : 256 + bs[i] ) << 8 * ( 3 - i );
		}
		return value;
	}

	/**
	 * Copies through keyBuffer, so each call overwrites that buffer's previous contents.
	 */
	private static int readIntAt( byte data[], int offset ) {
		System.arraycopy( data, offset, keyBuffer, 0, 4 );
		return readBigEndianInt( keyBuffer );
	}

	/**
	 * Reads /IMGZ: a count byte, then for each image a 4-byte name and a signed 16-bit size. Any
	 * failure is swallowed, leaving the tables filled only as far as reading got.
	 */
	private static void loadImageTable() {
		try {
			StringBuffer buffer;
			InputStream resourceAsStream = ( buffer = new StringBuffer( ) ).getClass( ).getResourceAsStream( "/IMGZ" );
			DataInputStream stream;
			imageCount = ( stream = new DataInputStream( resourceAsStream ) ).readUnsignedByte( );
			imageSizes = new int[imageCount];
			imageNames = new String[imageCount];
			byte bs[] = new byte[4];
			for (int i = 0; i < imageCount; i++) {
				stream.readFully( bs );
				String name = new String( bs );
				imageNames[i] = name;
				imageSizes[i] = stream.readShort( );
			}
			stream.close( );
			return;
		} catch (Throwable ex) {
			return;
		}
	}

	/**
	 * /LANG begins with a language count byte, a 2-byte table offset per language, the string
	 * count, the length width (1 byte, otherwise 2) and the lazy-offset count plus one. The chosen
	 * table's strings are kept in memory, and the trailing offsets point at strings getString
	 * reads on demand. A language past the count falls back to 0, and failures are ignored.
	 */
	public static final void loadLanguage( int lang ) {
		try {
			StringBuffer buffer;
			InputStream resourceAsStream = ( buffer = new StringBuffer( ) ).getClass( ).getResourceAsStream( "/LANG" );
			DataInputStream stream;
			languageCount = ( stream = new DataInputStream( resourceAsStream ) ).readUnsignedByte( );
			if (lang >= languageCount) {
				lang = 0;
			}
			language = lang;
			for (int i = 0; i < languageCount; i++) {
				int offset = stream.readUnsignedShort( );
				if (i == lang) {
					stringTableOffset = offset;
				}
			}
			stringCount = stream.readUnsignedByte( );
			int lengthBytes = stream.readUnsignedByte( );
			offsetCount = stream.readUnsignedByte( ) - 1;
			stringOffsets = new int[offsetCount + 1];
			strings = new String[stringCount];
			cachedIndex = -1;
			// The header is 1 + 2 per language + 3 bytes, so with three languages the stream sits
			// at byte 10 and skips stringTableOffset - 10 to reach the table.
			int headerSize = languageCount * 2 + 4;
			stream.skipBytes( stringTableOffset - headerSize );
			for (int index = 0; index < stringCount; index++) {
				int len;
				// Each string is prefixed by its length in lengthBytes bytes and decoded as ISO
				// 8859-1.
				byte bs[] = new byte[len = lengthBytes == 1 ? stream.readUnsignedByte( ) : stream.readUnsignedShort( )];
				stream.readFully( bs );
				strings[index] = new String( bs, "ISO8859_1" );
			}
			// Only offsetCount entries are read, so the last slot of stringOffsets stays zero.
			for (int index = 0; index < offsetCount; index++) {
				stringOffsets[index] = stream.readUnsignedShort( );
			}
			stream.close( );
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Indices below stringCount come from memory. A higher index k reads a 2-byte length and then
	 * the bytes from /LANG at stringOffsets[k - stringCount], keeping only that one string cached.
	 * Example with stringCount 50: index 53 uses stringOffsets[3]. Returns null if reading fails.
	 */
	public static final String getString( int index ) {
		if (index >= stringCount) {
			if (cachedIndex == index) {
				return cachedString;
			}
			try {
				StringBuffer buffer;
				InputStream resourceAsStream = ( buffer = new StringBuffer( ) ).getClass( ).getResourceAsStream( "/LANG" );
				DataInputStream stream;
				( stream = new DataInputStream( resourceAsStream ) ).skipBytes( stringOffsets[index - stringCount] );
				int length;
				byte bs[] = new byte[length = stream.readUnsignedShort( )];
				stream.readFully( bs );
				stream.close( );
				cachedIndex = index;
				cachedString = new String( bs, "ISO8859_1" );
				return cachedString;
			} catch (Exception ex) {
				return null;
			}
		}
		return strings[index];
	}

	/**
	 * Resets the clip to the whole screen before filling, so later drawing is no longer confined
	 * to an earlier clip.
	 */
	public static final void fillBackground( Graphics graphics, int color ) {
		graphics.setColor( color );
		graphics.setClip( 0, 0, screenWidth, screenHeight );
		graphics.fillRect( 0, 0, screenWidth, screenHeight );
	}

	/**
	 * Each font has fontFrames copies of one atlas, loaded with scale equal to the frame, so frame
	 * 0 keeps the stored palette and frame f uses alternate palette f - 1. Metrics come from
	 * /FON<n>.fnt: a glyph count, then for each glyph its code, atlas x and y, width and height as
	 * unsigned bytes, stored by code in 255-entry arrays.
	 */
	private static final void loadFonts() {
		fontImages = new Image[fontCount][fontFrames];
		glyphCounts = new int[fontCount];
		glyphX = new short[fontCount][];
		glyphY = new short[fontCount][];
		glyphWidths = new byte[fontCount][];
		glyphHeights = new byte[fontCount][];
		for (int fontIndex = 0; fontIndex < fontCount; fontIndex++) {
			for (int frame = 0; frame < fontFrames; frame++) {
				fontImages[fontIndex][frame] = loadImage( new StringBuffer( ).append( "FON" ).append( fontIndex ).toString( ), frame );
			}
			StringBuffer buffer;
			InputStream resourceAsStream = ( buffer = new StringBuffer( ) ).getClass( ).getResourceAsStream(
			new StringBuffer( ).append( "/FON" ).append( fontIndex ).append( ".fnt" ).toString( ) );
			DataInputStream stream = new DataInputStream( resourceAsStream );
			try {
				glyphCounts[fontIndex] = stream.readUnsignedByte( );
				glyphX[fontIndex] = new short[255];
				glyphY[fontIndex] = new short[255];
				glyphWidths[fontIndex] = new byte[255];
				glyphHeights[fontIndex] = new byte[255];
				for (int glyph = 0; glyph < glyphCounts[fontIndex]; glyph++) {
					int code = stream.readUnsignedByte( );
					glyphX[fontIndex][code] = ( short ) stream.readUnsignedByte( );
					glyphY[fontIndex][code] = ( short ) stream.readUnsignedByte( );
					glyphWidths[fontIndex][code] = ( byte ) stream.readUnsignedByte( );
					glyphHeights[fontIndex][code] = ( byte ) stream.readUnsignedByte( );
				}
				// letterWidth and letterHeight follow glyph 65, which wrapText uses as a fixed
				// cell width and drawWrappedText as its line step.
				letterWidth = glyphWidths[fontIndex][65];
				letterHeight = glyphHeights[fontIndex][65];
				stream.close( );
			} catch (Exception ex) {
			}
		}
		// Ends on font 0, replacing the metrics left by the last font read.
		selectFont( 0 );
	}

	/**
	 * Indices past the last font clamp to it, and the letter size again follows glyph 65 of the
	 * chosen font.
	 */
	public static void selectFont( int index ) {
		if (index >= fontCount) {
			index = fontCount - 1;
		}
		currentFont = index;
		letterWidth = glyphWidths[currentFont][65];
		letterHeight = glyphHeights[currentFont][65];
	}

	/**
	 * Clamps like selectFont and passes the frame on to GameCanvas.
	 */
	public static void setFrame( int frame ) {
		if (frame >= fontFrames) {
			frame = fontFrames - 1;
		}
		currentFrame = frame;
		GameCanvas.setFontFrame( currentFrame );
	}

	/**
	 * Sums the per-glyph widths of the current font; each character must be below 255 to index the
	 * table.
	 */
	private static int measureText( String text ) {
		byte widths[] = glyphWidths[currentFont];
		int width = 0;
		int length = text.length( );
		for (int idx = length; idx-- > 0;) {
			width += widths[text.charAt( idx )];
		}

		return width;
	}

	/**
	 * Draws each character by clipping to its glyph cell and drawing the whole atlas offset so
	 * that glyph lands at (x, y). Flag 1 centres on x using half the measured width; flag 2, only
	 * when flag 1 is clear, right-aligns by drawing backwards from the last character; flag 4
	 * intersects with the caller's clip and restores it; flag 8 lifts y by letterHeight. Returns
	 * the x after the last glyph, or -1 for an empty string.
	 */
	public static final int drawString( Graphics graphics, String text, int x, int y, int flags ) {
		if (text.length( ) == 0) {
			return -1;
		}
		Image image = fontImages[currentFont][currentFrame];
		short xs[] = glyphX[currentFont];
		short ys[] = glyphY[currentFont];
		byte widths[] = glyphWidths[currentFont];
		byte heights[] = glyphHeights[currentFont];
		int start = 0;
		int step = 1;
		int length = text.length( );
		int replaceClip = 1;
		if (flags > 0) {
			if (( flags & 4 ) != 0) {
				replaceClip = 0;
			}
			int shiftX;
			int width;
			if (( flags & 1 ) != 0) {
				shiftX = x;
				width = measureText( text ) >> 1;
				x = shiftX - width;
			} else if (( flags & 2 ) != 0) {
				step = 0;
				start = length - 1;
				shiftX = x;
				width = widths[text.charAt( length - 1 )];
				x = shiftX - width;
			}
			if (( flags & 8 ) != 0) {
				y -= letterHeight;
			}
		}
		do {
			char ch = text.charAt( start );
			// Without flag 4 the clip is replaced for each glyph and left on the last glyph's
			// cell, so callers reset it before other drawing.
			if (replaceClip != 0) {
				graphics.setClip( x, y, widths[ch], heights[ch] );
				graphics.drawImage( image, x - xs[ch], y - ys[ch], 0 );
			} else {
				int clipX = graphics.getClipX( );
				int clipY = graphics.getClipY( );
				int clipWidth = graphics.getClipWidth( );
				int clipHeight = graphics.getClipHeight( );
				graphics.clipRect( x, y, widths[ch], heights[ch] );
				graphics.drawImage( image, x - xs[ch], y - ys[ch], 0 );
				graphics.setClip( clipX, clipY, clipWidth, clipHeight );
			}
			if (step != 0) {
				x += widths[ch];
				if (++start >= length) {
					break;
				}
				continue;
			}
			// Right-aligned walk, for example "ab" with widths 5 and 6 at x 100: 'b' is drawn at
			// 94, 'a' at 89, and 89 is returned.
			if (--start < 0) {
				break;
			}
			x -= widths[text.charAt( start )];
		} while (true);
		return x;
	}

	/**
	 * Splits text into lines, counting every character as letterWidth rather than its own width.
	 * Characters collect into a word that joins the line at a space, comma, colon, newline or the
	 * last character. A line closes at a newline, at the last character, or once the running width
	 * reaches width - letterWidth - 1. A word cut by a width break stays pending and starts the
	 * next line. Example: letterWidth 9 and width 100 give a limit of 90, reached after nine
	 * characters because the count starts at 9.
	 */
	private static void wrapText( String text, int width ) {
		lineBuilder.delete( 0, lineBuilder.length( ) );
		wordBuilder.delete( 0, wordBuilder.length( ) );
		wrapSource = text;
		wrappedLineCount = 0;
		int last = text.length( ) - 1;
		int lineWidth = letterWidth;
		int maxWidth = width - ( letterWidth + 1 );
		for (int idx = 0; idx <= last; idx++) {
			char ch;
			// Newlines end words and lines but are never stored in them.
			if (( ch = text.charAt( idx ) ) != '\n') {
				wordBuilder.append( ch );
				lineWidth += letterWidth;
			}
			if (ch == ' ' || ch == '\n' || ch == ',' || ch == ':' || idx == last) {
				lineBuilder.append( wordBuilder );
				wordBuilder.delete( 0, wordBuilder.length( ) );
			}
			if (ch == '\n' || lineWidth >= maxWidth || idx == last) {
				lineWidth = letterWidth + wordBuilder.length( ) * letterWidth;
				wrappedLines[wrappedLineCount] = lineBuilder.toString( );
				wrappedLineCount++;
				lineBuilder.delete( 0, lineBuilder.length( ) );
			}
		}
	}

	/**
	 * Re-wraps only when text is a different object from the last one, compared by reference.
	 * Without flag 4 it draws inside a band top pixels tall starting at y, with lines beginning at
	 * top + y - scroll, so a growing scroll moves them up into the band; flag 4 uses the whole
	 * screen instead. Returns true once scroll - top exceeds the text height, and at once, without
	 * drawing, for a scroll of 4096 or more.
	 */
	public static final boolean drawWrappedText( Graphics graphics, String text, int x, int y, int width, int top, int scroll, int flags ) {
		if (wrapSource != text) {
			wrapText( text, width );
		}
		if (scroll >= 4096) {
			return true;
		}
		Graphics target;
		int clipX;
		int clipY;
		int clipW;
		int clipH;
		if (( flags & 4 ) == 0) {
			target = graphics;
			clipX = 0;
			clipY = y;
			clipW = screenWidth;
			clipH = top;
		} else {
			target = graphics;
			clipX = 0;
			clipY = 0;
			clipW = screenWidth;
			clipH = screenHeight;
		}
		target.setClip( clipX, clipY, clipW, clipH );
		// After setting the band clip, flag 4 is added so drawString intersects with this clip
		// instead of replacing it.
		if (( flags & 4 ) == 0) {
			// Flag 1 centres text in the given width, so x moves to the middle and drawString then
			// centres each line on it.
			if (( flags & 1 ) != 0) {
				x += width >> 1;
			}
			flags |= 4;
		}
		// Example: ten lines of height 15 make 150; with top 80, a scroll of 231 gives an overflow
		// of 151, so the call reports the end.
		int overflow = scroll - top;
		int bottom = top + ( y + letterHeight );
		int topLimit = y - letterHeight;
		int totalHeight = wrappedLineCount * letterHeight;
		int lineIndex = 0;
		for (int lineY = top + y - scroll; lineY < bottom; lineY += letterHeight) {
			// Lines more than 37 pixels, an icon's height, above y - letterHeight are skipped but
			// still counted.
			if (lineY >= topLimit - 37 && lineIndex < wrappedLineCount) {
				// Flag 32 ignores scroll and centres the whole block vertically on the screen.
				if (( flags & 32 ) != 0) {
					lineY = screenHeight / 2 - totalHeight / 2 + letterHeight * lineIndex;
				}
				if (wrappedLines[lineIndex].length( ) > 0) {
					// A line starting with '<' draws a face icon instead of text, whose index is
					// its second character minus 49.
					if (wrappedLines[lineIndex].charAt( 0 ) != '<') {
						drawString( graphics, wrappedLines[lineIndex], x, lineY, flags );
					} else {
						drawFaceIcon( graphics, wrappedLines[lineIndex].charAt( 1 ) - 49, x, lineY );
					}
				}
			}
			lineIndex++;
		}
		if (overflow > totalHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Saves and restores the clip, so narrowing it to the icon does not outlast the call.
	 */
	private static void drawFaceIcon( Graphics graphics, int face, int x, int y ) {
		int clipX = graphics.getClipX( );
		int clipY = graphics.getClipY( );
		int clipWidth = graphics.getClipWidth( );
		int clipHeight = graphics.getClipHeight( );
		// Icons are 37 pixels square, laid side by side in modeImage and centred on x.
		graphics.clipRect( x - 18, y, 37, 37 );
		graphics.drawImage( host.levelScreen.modeImage, x - 37 * face - 18, y, 0 );
		graphics.setClip( clipX, clipY, clipWidth, clipHeight );
	}

	/**
	 * Record 1 of "config_3dlightup" holds, in this order, savedLevel and maxLevel as bytes,
	 * bestTime as an int, three booleans and language as a byte; saveSettings writes the same
	 * order. Reading a record that does not yet exist throws, so a first run takes the catch path:
	 * it stores defaults in a new record and sets recordStoreError.
	 */
	public static final void loadSettings() {
		RecordStore store = null;
		try {
			if (( store = RecordStore.openRecordStore( "config_3dlightup", true ) ).getRecord( 1 ) != null) {
				ByteArrayInputStream bytes = new ByteArrayInputStream( store.getRecord( 1 ) );
				DataInputStream stream = new DataInputStream( bytes );
				try {
					savedLevel = stream.readByte( );
					maxLevel = stream.readByte( );
					bestTime = stream.readInt( );
					campaignFinished = stream.readBoolean( );
					soundEnabled = stream.readBoolean( );
					hintsEnabled = stream.readBoolean( );
					language = stream.readByte( );
				} catch (IOException ex) {
					soundEnabled = false;
					language = 0;
				}
			}
		} catch (RecordStoreException ex) {
			soundEnabled = false;
			language = defaultLanguage >= 0 ? defaultLanguage : 0;
			savedLevel = 0;
			saveSettings( true );
			recordStoreError = true;
		}
		try {
			if (store != null) {
				store.closeRecordStore( );
			}
			return;
		} catch (RecordStoreException ex) {
			return;
		}
	}

	/**
	 * addNew appends a record, which gets ID 1 in an empty store; otherwise record 1 is
	 * overwritten. Errors are ignored.
	 */
	public static final void saveSettings( boolean addNew ) {
		try {
			RecordStore store = RecordStore.openRecordStore( "config_3dlightup", true );
			ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
			DataOutputStream stream = new DataOutputStream( bytes );
			try {
				stream.writeByte( savedLevel );
				stream.writeByte( maxLevel );
				stream.writeInt( bestTime );
				stream.writeBoolean( campaignFinished );
				stream.writeBoolean( soundEnabled );
				stream.writeBoolean( hintsEnabled );
				stream.writeByte( language );
				byte bs[] = bytes.toByteArray( );
				if (addNew) {
					store.addRecord( bs, 0, bs.length );
				} else {
					store.setRecord( 1, bs, 0, bs.length );
				}
			} catch (Exception ex) {
			}
			store.closeRecordStore( );
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Record 1 of "score_3dlightup" holds five rows, each a name length byte, the name bytes in
	 * the platform default encoding and one int score. A record with no data is reset and read
	 * again. A missing record ends in the catch and returns false, which makes initGame write the
	 * defaults.
	 */
	private static boolean loadScores() {
		boolean loaded = false;
		RecordStore store = null;
		try {
			if (( store = RecordStore.openRecordStore( "score_3dlightup", true ) ).getRecord( 1 ) != null) {
				ByteArrayInputStream bytes = new ByteArrayInputStream( store.getRecord( 1 ) );
				DataInputStream stream = new DataInputStream( bytes );
				for (int row = 0; row < 5; row++) {
					byte name[] = new byte[stream.readByte( )];
					stream.readFully( name );
					highScores[row][0] = new String( name );
					for (int col = 1; col < 2; col++) {
						highScores[row][col] = Integer.toString( stream.readInt( ) );
					}
				}
				loaded = true;
			} else {
				saveScore( null, null, true );
				loadScores( );
			}
		} catch (Exception ex) {
		}
		try {
			if (store != null) {
				store.closeRecordStore( );
			}
		} catch (Exception ex) {
		}
		return loaded;
	}

	/**
	 * With reset, the table becomes playerNames with scores (5 - row) * 1000 + 1000, that is 6000
	 * down to 2000, appended as a new record. Otherwise scores[0] goes into the first row it
	 * strictly beats, lower rows shift down and the last drops out; ties move nothing. For
	 * example, 4500 lands at row 2 and pushes 2000 out. Outside reset the table is written over
	 * record 1 even when nothing was added. Returns whether the entry was added.
	 */
	public static final boolean saveScore( String name, int scores[], boolean reset ) {
		boolean added = false;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream( );
			DataOutputStream out = new DataOutputStream( buffer );
			if (reset) {
				for (int row = 0; row < 5; row++) {
					highScores[row][0] = playerNames[row];
					for (int col = 1; col < 2; col++) {
						highScores[row][col] = Integer.toString( ( 5 - row ) * 1000 + 1000 );
					}
				}
			} else {
				for (int row = 0; row < 5; row++) {
					if (scores[0] > Integer.parseInt( highScores[row][1] )) {
						for (int target = 4; target > row; target--) {
							for (int field = 0; field < 2; field++) {
								highScores[target][field] = highScores[target - 1][field];
							}
						}
						highScores[row][0] = name;
						// scores should hold one value, since each row has only one score column.
						for (int col = 0; col < scores.length; col++) {
							highScores[row][col + 1] = Integer.toString( scores[col] );
						}
						added = true;
						break;
					}
				}
			}
			for (int row = 0; row < 5; row++) {
				byte nameBytes[] = highScores[row][0].getBytes( );
				out.writeByte( nameBytes.length );
				out.write( nameBytes );
				for (int col = 1; col < 2; col++) {
					out.writeInt( Integer.parseInt( highScores[row][col] ) );
				}
			}
			byte bs[] = buffer.toByteArray( );
			RecordStore store = RecordStore.openRecordStore( "score_3dlightup", true );
			try {
				if (reset) {
					store.addRecord( bs, 0, bs.length );
				} else {
					store.setRecord( 1, bs, 0, bs.length );
				}
			} finally {
				if (store != null) {
					store.closeRecordStore( );
				}
			}
			return added;
		} catch (Exception ex) {
		}
		return added;
	}

	/**
	 * Does not start playback: it stops the player if a track was pending and records the new
	 * track for resumePendingSound.
	 */
	public static void playTrack( int track, boolean loop ) {
		stopSound( pendingTrack );
		pendingTrack = track;
		pendingLoop = loop;
	}

	/**
	 * Starts the one shared player with whatever loadMidi loaded, checking index only for range.
	 * It returns true when sound is off or index is out of range, so resumePendingSound drops the
	 * request. A missing player ends in the generic catch and returns false, leaving the track
	 * pending.
	 */
	private static boolean playSound( int index, boolean loop ) {
		if (index >= 0 && index < 5 && soundEnabled) {
			try {
				// A loop count of -1 repeats without end.
				midiPlayer.setLoopCount( loop ? -1 : 1 );
				midiPlayer.start( );
			} catch (MediaException ex) {
				System.out.println( "MediaException: " + ex );
				return false;
			} catch (Exception ex) {
				System.out.println( "ERROR PlaySound: " + ex );
				return false;
			}
		}
		return true;
	}

	/**
	 * Reports whether the shared player is started; every non-negative index gives the same
	 * answer.
	 */
	public static boolean isPlaying( int index ) {
		if (index < 0 || midiPlayer == null) {
			return false;
		}
		if (midiPlayer.getState( ) == Player.STARTED) {
			return true;
		}
		return false;
	}

	/**
	 * Every valid index stops the same player, and failures are ignored.
	 */
	public static void stopSound( int index ) {
		if (index < 0 || index >= 5 || midiPlayer == null) {
			return;
		}
		try {
			midiPlayer.stop( );
		} catch (Exception ex) {
		}
		return;
	}

	/**
	 * Stops indices 1 to 4, all of which act on the one player.
	 */
	public static void stopAllSounds() {
		for (int i = 1; i < 5; i++) {
			stopSound( i );
		}
	}

	/**
	 * Meant to be called repeatedly: a failed start keeps the track pending for the next call.
	 */
	public static void resumePendingSound() {
		if (pendingTrack < 0) {
			return;
		}
		if (playSound( pendingTrack, pendingLoop )) {
			pendingTrack = -1;
		}
	}

	/**
	 * Maps 0 to 4 to a MIDI resource, closes any current player, then realizes and prefetches a
	 * new one. An unknown index returns at once without touching the player. Every path returns 1,
	 * and errors are only printed.
	 */
	public static int loadMidi( int index ) {
		String name;
		switch (index) {
			default:
			return 1;

			case 0:
			name = "logo";
			break;

			case 1:
			name = "intro";
			break;

			case 2:
			name = "adrenaline";
			break;

			case 3:
			name = "chillout";
			break;

			case 4:
			name = "power";
			break;
		}
		PrintStream out;
		StringBuffer buffer;
		Exception ex;
		try {
			if (midiPlayer != null) {
				midiPlayer.stop( );
				midiPlayer.deallocate( );
				midiPlayer.close( );
				midiPlayer = null;
			}
			InputStream stream;
			midiPlayer = Manager.createPlayer( stream = host.getClass( ).getResourceAsStream( new StringBuffer( ).append( "/" ).append( name ).append( ".mid" ).toString( ) ), "audio/midi" );
			midiPlayer.realize( );
			midiPlayer.prefetch( );
			return 1;
		} catch (MediaException ex2) {
			out = System.out;
			buffer = new StringBuffer( ).append( "MediaException: " );
			ex = ex2;
		} catch (Exception ex2) {
			out = System.out;
			buffer = new StringBuffer( ).append( "ERROR PlaySound: " );
			ex = ex2;
		}
		out.println( buffer.append( ex ).toString( ) );
		return 1;
	}

	/**
	 * Stops, deallocates and closes the player, then clears the field so later calls see null.
	 * Always returns 0.
	 */
	public static int releasePlayer() {
		PrintStream out;
		StringBuffer buffer;
		Exception ex;
		try {
			if (midiPlayer != null) {
				midiPlayer.stop( );
				midiPlayer.deallocate( );
				midiPlayer.close( );
				midiPlayer = null;
			}
			return 0;
		} catch (MediaException ex2) {
			out = System.out;
			buffer = new StringBuffer( ).append( "MediaException: " );
			ex = ex2;
		} catch (Exception ex2) {
			out = System.out;
			buffer = new StringBuffer( ).append( "ERROR PlaySound: " );
			ex = ex2;
		}
		out.println( buffer.append( ex ).toString( ) );
		return 0;
	}

	/**
	 * The first call releases the player; the four after it find null and do nothing.
	 */
	public static int stopMusicRepeated() {
		for (int i = 0; i < 5; i++) {
			releasePlayer( );
		}
		return 0;
	}
}
