/*
 * Stand-in for M3G (JSR 184), which no registry serves: takes what the game sets and keeps none of it.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
    public static final int CULL_NONE = 162;

    public void setCulling(int culling)
    {
    }
}
