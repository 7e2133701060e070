/*
 * Stand-in for M3G (JSR 184), which no registry serves: keeps one colour per target (AMBIENT 1024, DIFFUSE 2048, EMISSIVE 4096, SPECULAR 8192).
 * It draws nothing.
 */
package javax.microedition.m3g;

public class Material extends Object3D
{
    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    private final int[] colors = {0x333333, 0xffcccccc, 0, 0};

    private static int slot(int target)
    {
        return target == AMBIENT ? 0 : target == DIFFUSE ? 1 : target == EMISSIVE ? 2 : 3;
    }

    public void setColor(int target, int argb)
    {
        colors[slot(target)] = argb;
    }

    public int getColor(int target)
    {
        return colors[slot(target)];
    }
}
