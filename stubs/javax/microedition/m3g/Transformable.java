/*
 * Stand-in for M3G (JSR 184), which no registry serves: keeps the translation, the scale and the orientation.
 * It draws nothing.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
    final float[] translation = new float[3];
    final float[] scale = {1.0f, 1.0f, 1.0f};
    final Transform orientation = new Transform();

    public void setTranslation(float x, float y, float z)
    {
        translation[0] = x;
        translation[1] = y;
        translation[2] = z;
    }

    public void translate(float x, float y, float z)
    {
        setTranslation(translation[0] + x, translation[1] + y, translation[2] + z);
    }

    public void scale(float x, float y, float z)
    {
        scale[0] *= x;
        scale[1] *= y;
        scale[2] *= z;
    }

    public void preRotate(float angle, float ax, float ay, float az)
    {
        Transform rotation = new Transform();
        rotation.postRotate(angle, ax, ay, az);
        rotation.postMultiply(orientation);
        orientation.set(rotation);
    }

    public void postRotate(float angle, float ax, float ay, float az)
    {
        // This inherits the quiet skip of a zero axis, where the real method throws for a nonzero
        // angle.
        orientation.postRotate(angle, ax, ay, az);
    }
}
