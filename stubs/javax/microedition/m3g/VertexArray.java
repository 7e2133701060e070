/*
 * Stand-in for M3G (JSR 184), which no registry serves: takes what the game sets and keeps none of it.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
    }

    public void set(int firstVertex, int numVertices, byte[] values)
    {
    }
}
