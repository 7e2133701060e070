/*
 * Stand-in for M3G (JSR 184), which no registry serves: keeps one appearance per submesh.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class Mesh extends Node
{
    private final Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance)
    {
        this(1);
        appearances[0] = appearance;
    }

    Mesh(int submeshCount)
    {
        appearances = new Appearance[submeshCount];
    }

    public void setAppearance(int index, Appearance appearance)
    {
        appearances[index] = appearance;
    }

    public Appearance getAppearance(int index)
    {
        return appearances[index];
    }
}
