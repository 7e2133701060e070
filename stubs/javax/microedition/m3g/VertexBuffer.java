/*
 * Stand-in for M3G (JSR 184), which no registry serves: takes what the game sets and keeps none of it.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
    public void setPositions(VertexArray positions, float scale, float[] bias)
    {
    }

    public void setDefaultColor(int argb)
    {
    }
}
