/*
 * Loads one sprite sheet: frame rectangles, anchors and animation sequences are read from the
 * packed /IMGZ resource at the byte offset stored for the sheet's name, and the image itself comes
 * from LightUpGame.loadImage. draw picks one frame by clipping g to that frame's size and drawing
 * the whole sheet shifted so the frame lands inside the clip, placed relative to its anchor.
 */
package framework;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
  public Image image;

  private int frameCount;
  /**
   * Per frame, where the frame sits inside the sheet image.
   */
  private int offsetX[];
  private int offsetY[];

  public int frameWidth[];
  public int frameHeight[];

  /**
   * Per-frame anchor, subtracted from the draw position; stored biased by 127, so byte 127 reads
   * as 0 and byte 0 as -127.
   */
  private int anchorX[], anchorY[];

  private int sequenceCount;
  /**
   * Sequences share sequenceFrames: each takes sequenceLength entries from sequenceStart.
   */
  private int sequenceStart[];
  private int sequenceLength[];
  private int sequenceDelay[];
  /**
   * sequenceSpan is the delay as read times the length; sequenceDelay holds the read delay plus
   * one.
   */
  private int sequenceSpan[];
  private boolean sequenceLoop[];
  private int sequenceFrames[];


  public SpriteSheet( String name )
  {
    int index = -1;
    int i;

    // The last matching name wins; with no match index stays -1, imageSizes[-1] throws inside the
    // try, and the sheet is left without frames or image.
    for( i = 0; i < LightUpGame.imageCount; i++ ) {
      if( LightUpGame.imageNames[ i ].equals( name ) ) {
        index = i;
      }
    }

    try {
      StringBuffer buffer;
      // StringBuffer's class only supplies getResourceAsStream; the leading slash makes /IMGZ an
      // absolute resource path.
      InputStream inputStream = ( buffer = new StringBuffer() ).getClass().getResourceAsStream( "/IMGZ" );
      DataInputStream inputStreamBuffered = new DataInputStream( inputStream );
      // imageSizes holds each sheet's byte offset within /IMGZ.
      inputStreamBuffered.skipBytes( LightUpGame.imageSizes[ index ] );
      // 1: frame values are stored as bytes, otherwise as shorts
      int length = inputStreamBuffered.readUnsignedByte();
      frameCount = inputStreamBuffered.readUnsignedByte();
      offsetX = new int[ frameCount ];
      offsetY = new int[ frameCount ];
      frameWidth = new int[ frameCount ];
      frameHeight = new int[ frameCount ];
      anchorX = new int[ frameCount ];
      anchorY = new int[ frameCount ];

      for( int indexFrame = 0; indexFrame < frameCount; indexFrame++ )
      {
        if( length == 1 )
        {
          offsetX[ indexFrame ] = inputStreamBuffered.readUnsignedByte();
          offsetY[ indexFrame ] = inputStreamBuffered.readUnsignedByte();
          frameWidth[ indexFrame ] = inputStreamBuffered.readUnsignedByte();
          frameHeight[ indexFrame ] = inputStreamBuffered.readUnsignedByte();
          anchorX[ indexFrame ] = ( inputStreamBuffered.readUnsignedByte() - 127 );
          anchorY[ indexFrame ] = ( inputStreamBuffered.readUnsignedByte() - 127 );
        } else {
          offsetX[ indexFrame ] = inputStreamBuffered.readUnsignedShort();
          offsetY[ indexFrame ] = inputStreamBuffered.readUnsignedShort();
          frameWidth[ indexFrame ] = inputStreamBuffered.readUnsignedShort();
          frameHeight[ indexFrame ] = inputStreamBuffered.readUnsignedShort();
          anchorX[ indexFrame ] = ( inputStreamBuffered.readUnsignedShort() - 127 );
          anchorY[ indexFrame ] = ( inputStreamBuffered.readUnsignedShort() - 127 );
        }
      }

      sequenceCount = inputStreamBuffered.readUnsignedByte();
      int frameSize = inputStreamBuffered.readUnsignedByte();
      this.sequenceStart = new int[ sequenceCount ];
      this.sequenceLength = new int[ sequenceCount ];
      this.sequenceSpan = new int[ sequenceCount ];
      this.sequenceDelay = new int[ sequenceCount ];
      this.sequenceLoop = new boolean[ sequenceCount ];
      this.sequenceFrames = new int[ frameSize ];

      int startIndex = 0;
      for( int indexSequence = 0; indexSequence < sequenceCount; indexSequence++ )
      {
        this.sequenceLength[ indexSequence ] = inputStreamBuffered.readUnsignedByte();
        // Starts accumulate: lengths 3 and 2 give starts 0 and 3.
        this.sequenceStart[ indexSequence ] = startIndex;
        startIndex += this.sequenceLength[ indexSequence ];
        int loop = inputStreamBuffered.readUnsignedByte();
        this.sequenceLoop[ indexSequence ] = loop != 0;
        this.sequenceDelay[ indexSequence ] = inputStreamBuffered.readUnsignedByte();
        // Span uses the delay before the increment: delay 2 and length 3 give span 6 and a stored
        // delay of 3.
        this.sequenceSpan[ indexSequence ] = ( this.sequenceDelay[ indexSequence ] * this.sequenceLength[ indexSequence ] );
        this.sequenceDelay[ indexSequence ]++;

        for( i = 0; i < this.sequenceLength[ indexSequence ]; i++ ) {
          // Entries past frameSize throw and end loading through the catch.
          this.sequenceFrames[ ( i + this.sequenceStart[ indexSequence ] ) ] = inputStreamBuffered.readUnsignedByte();
        }
      }

      inputStreamBuffered.close();
      this.image = LightUpGame.loadImage( name, 0 );

      // Success returns here, so the gc call below runs only when loading failed.
      return;
    } catch( Exception exception ) {}

    System.gc();
  }


  public final void draw( Graphics g, int x, int y, int frame )
  {
    // With anchorX 10 and x 50 the frame's left edge is 40; the sheet is drawn at 40 - offsetX so
    // the frame's region starts at 40 and the clip hides the rest. The clip stays set after the
    // call.
    x -= this.anchorX[ frame ];
    y -= this.anchorY[ frame ];
    g.setClip( x, y, frameWidth[ frame ], frameHeight[ frame ] );
    g.drawImage( this.image, x - offsetX[ frame ], y - offsetY[ frame ], 0 );
  }
}
