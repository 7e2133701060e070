/*
 * Traces beams through a hand-built 5x3x5 grid, one piece type at a time. It checks which targets
 * light, how many beam segments are counted, and whether the level goes from play state 8 to the
 * all-lit state 11.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** castBeam and reflect, piece type by piece type, on a grid of their own. */
public class BeamRulesTest
{
  static LevelScreen level;
  static final int RED = 1, GREEN = 2, YELLOW = 3;

  @BeforeClass
  public static void loadALevel() throws Exception
  {
    level = Rules.load( 0 );
  }

  /** A red source at (0,1,2) shining along +x, the given pieces, then one trace. */
  private static void trace( int[]... pieces ) throws Exception
  {
    LevelScreen.grid = new int[ 5 ][ 3 ][ 5 ];
    // Type 1 is the source; yaw 4 points it along +x, down the row at y 1, z 2.
    LevelScreen.grid[ 0 ][ 1 ][ 2 ] = Rules.cell( 1, 4, 0, RED );
    int targets = 0;
    for( int index = 0; index < pieces.length; index++ ) {
      int[] p = pieces[ index ];
      LevelScreen.grid[ p[ 0 ] ][ p[ 1 ] ][ p[ 2 ] ] = Rules.cell( p[ 3 ], p[ 4 ], p[ 5 ], p[ 6 ] );
      targets += p[ 3 ] == 2 ? 1 : 0;
    }
    // targetCount is set to the number of type-2 pieces placed, so the all-lit check counts
    // exactly this grid's targets.
    Rules.set( level, "targetCount", targets );
    level.state = 8;
    Rules.call( level, "traceBeams" );
  }

  private static boolean lit( int x, int y, int z )
  {
    // A cell counts as lit when any bit from 24 up is set.
    return LevelScreen.grid[ x ][ y ][ z ] >> 24 != 0;
  }

  private static int[] at( int x, int y, int z, int type, int yaw, int pitch, int color )
  {
    return new int[] { x, y, z, type, yaw, pitch, color };
  }

  @Test
  public void targetsLightOnlyForTheirColourAndBlockersStopBeams() throws Exception
  {
    trace( at( 4, 1, 2, 2, 0, 0, RED ) );
    assertTrue( lit( 4, 1, 2 ) );
    assertEquals( 11, level.state );
    assertEquals( 1, level.beamCount );
    // A green target in front takes the red beam without lighting and stops it, so the red target
    // behind stays dark and the state stays 8.
    trace( at( 3, 1, 2, 2, 0, 0, GREEN ), at( 4, 1, 2, 2, 0, 0, RED ) );
    assertFalse( lit( 3, 1, 2 ) || lit( 4, 1, 2 ) );
    assertEquals( 8, level.state );
    trace( at( 2, 1, 2, 4, 0, 0, 0 ), at( 4, 1, 2, 2, 0, 0, RED ) );
    assertFalse( lit( 4, 1, 2 ) );
  }

  @Test
  public void mirrorsTurnBeamsOnTheirFrontAndTheDoubleMirrorOnBothSides() throws Exception
  {
    trace( at( 2, 1, 2, 16, 7, 0, 0 ), at( 2, 1, 4, 2, 0, 0, RED ) );
    assertTrue( lit( 2, 1, 4 ) );
    assertEquals( 2, level.beamCount );
    // Yaw 3 turns the single mirror's back to the beam, and neither target lights.
    trace( at( 2, 1, 2, 16, 3, 0, 0 ), at( 2, 1, 4, 2, 0, 0, RED ), at( 4, 1, 2, 2, 0, 0, RED ) );
    assertFalse( lit( 2, 1, 4 ) || lit( 4, 1, 2 ) );
    trace( at( 2, 1, 2, 17, 3, 0, 0 ), at( 2, 1, 4, 2, 0, 0, RED ) );
    assertTrue( lit( 2, 1, 4 ) );
    // A corner normal (-1, 1, 1) sends +x up and along +z.
    trace( at( 2, 1, 2, 16, 7, 1, 0 ), at( 2, 2, 3, 2, 0, 0, RED ) );
    assertTrue( lit( 2, 2, 3 ) );
    // A beam head on to an axis normal goes straight back, onto its source.
    trace( at( 2, 1, 2, 16, 0, 0, 0 ), at( 4, 1, 2, 2, 0, 0, RED ) );
    assertEquals( 2, level.beamCount );
    assertFalse( lit( 4, 1, 2 ) );
  }

  @Test
  public void gatesPassBeamsOnlyAlongTheirOwnDirection() throws Exception
  {
    // A gate with the source's yaw 4 passes the beam on to x 4; turned to yaw 0, it blocks it.
    trace( at( 2, 1, 2, 3, 4, 0, 0 ), at( 4, 1, 2, 2, 0, 0, RED ) );
    assertTrue( lit( 4, 1, 2 ) );
    trace( at( 2, 1, 2, 3, 0, 0, 0 ), at( 4, 1, 2, 2, 0, 0, RED ) );
    assertFalse( lit( 4, 1, 2 ) );
  }

  @Test
  public void splitterBranchForkAndBenderSendBeamsTheirWays() throws Exception
  {
    // At yaw 4 the splitter sends the beam both ways along z, three segments in all; at yaw 2
    // neither target lights.
    trace( at( 2, 1, 2, 19, 4, 0, 0 ), at( 2, 1, 0, 2, 0, 0, RED ), at( 2, 1, 4, 2, 0, 0, RED ) );
    assertTrue( lit( 2, 1, 0 ) && lit( 2, 1, 4 ) );
    assertEquals( 3, level.beamCount );
    trace( at( 2, 1, 2, 19, 2, 0, 0 ), at( 2, 1, 0, 2, 0, 0, RED ), at( 2, 1, 4, 2, 0, 0, RED ) );
    assertFalse( lit( 2, 1, 0 ) || lit( 2, 1, 4 ) );
    trace( at( 2, 1, 2, 20, 6, 0, 0 ), at( 2, 1, 4, 2, 0, 0, RED ), at( 4, 1, 2, 2, 0, 0, RED ) );
    assertTrue( lit( 2, 1, 4 ) && lit( 4, 1, 2 ) );
    // Type 21 reaches both diagonal cells (3,1,1) and (3,1,3); type 23 reaches only (3,1,3).
    trace( at( 2, 1, 2, 21, 4, 0, 0 ), at( 3, 1, 1, 2, 0, 0, RED ), at( 3, 1, 3, 2, 0, 0, RED ) );
    assertTrue( lit( 3, 1, 1 ) && lit( 3, 1, 3 ) );
    trace( at( 2, 1, 2, 23, 4, 0, 0 ), at( 3, 1, 3, 2, 0, 0, RED ) );
    assertTrue( lit( 3, 1, 3 ) );
  }

  @Test
  public void theCombinerMixesTheBeamsThatMeetItAndSendsTheMixOn() throws Exception
  {
    int[] combiner = at( 2, 1, 2, 24, 4, 0, 0 ), yellowTarget = at( 4, 1, 2, 2, 0, 0, YELLOW );
    // The green source at z 0 with yaw 6 shines into the combiner from the side while the red beam
    // enters along x; YELLOW is RED | GREEN.
    trace( at( 2, 1, 0, 1, 6, 0, GREEN ), combiner, yellowTarget );
    assertTrue( lit( 4, 1, 2 ) );
    // After the trace the combiner cell reads exactly 24 | 4 << 12, with no bit from 24 up set.
    assertEquals( 24 | 4 << 12, LevelScreen.grid[ 2 ][ 1 ][ 2 ] );
    trace( combiner, yellowTarget );
    assertFalse( lit( 4, 1, 2 ) );
  }
}
