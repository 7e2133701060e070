/*
 * Stand-in for M3G (JSR 184), which no registry serves: the renderer's context; keeps only whether a target is bound.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class Graphics3D
{
    public static final int DITHER = 4;
    public static final int TRUE_COLOR = 8;

    private static Graphics3D instance;
    private Object target;

    public static Graphics3D getInstance()
    {
        if (instance == null)
        {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** As the real one, binding twice without a release is an error. */
    public void bindTarget(Object target, boolean depthBuffer, int hints)
    {
        if (this.target != null || target == null)
        {
            throw new IllegalStateException("target already bound, or null");
        }
        this.target = target;
    }

    public void releaseTarget()
    {
        target = null;
    }

    public void clear(Background background)
    {
    }

    public void resetLights()
    {
    }

    public int addLight(Light light, Transform transform)
    {
        return 0;
    }

    public void setCamera(Camera camera, Transform transform)
    {
    }

    public void render(Node node, Transform transform)
    {
    }
}
