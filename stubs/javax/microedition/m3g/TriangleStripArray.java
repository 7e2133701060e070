/*
 * Stand-in for M3G (JSR 184), which no registry serves: takes what the game sets and keeps none of it.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer
{
    public TriangleStripArray(int[] indices, int[] stripLengths)
    {
    }
}
