/*
 * Stand-in for M3G (JSR 184), which no registry serves: a 4x4 matrix, row-major, with real products.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class Transform
{
    private final float[] matrix = new float[16];

    public Transform()
    {
        setIdentity();
    }

    public void setIdentity()
    {
        for (int index = 0; index < 16; index++)
        {
            matrix[index] = index % 5 == 0 ? 1.0f : 0.0f;
        }
    }

    public void set(Transform transform)
    {
        System.arraycopy(transform.matrix, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform transform)
    {
        float[] product = new float[16];
        for (int row = 0; row < 4; row++)
        {
            for (int column = 0; column < 4; column++)
            {
                for (int k = 0; k < 4; k++)
                {
                    product[row * 4 + column] += matrix[row * 4 + k] * transform.matrix[k * 4 + column];
                }
            }
        }
        System.arraycopy(product, 0, matrix, 0, 16);
    }

    /** Multiplies by a rotation of angle degrees about the axis (ax, ay, az), from the right. */
    public void postRotate(float angle, float ax, float ay, float az)
    {
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis is skipped quietly for any angle, while the real Transform throws
        // IllegalArgumentException when the axis is zero and the angle is not.
        if (length == 0.0f)
        {
            return;
        }
        ax /= length;
        ay /= length;
        az /= length;
        float c = (float) Math.cos(Math.toRadians(angle));
        float s = (float) Math.sin(Math.toRadians(angle));
        float t = 1.0f - c;
        Transform rotation = new Transform();
        float[] r = rotation.matrix;
        r[0] = t * ax * ax + c;
        r[1] = t * ax * ay - s * az;
        r[2] = t * ax * az + s * ay;
        r[4] = t * ax * ay + s * az;
        r[5] = t * ay * ay + c;
        r[6] = t * ay * az - s * ax;
        r[8] = t * ax * az - s * ay;
        r[9] = t * ay * az + s * ax;
        r[10] = t * az * az + c;
        postMultiply(rotation);
    }

    public void postTranslate(float x, float y, float z)
    {
        Transform translation = new Transform();
        translation.matrix[3] = x;
        translation.matrix[7] = y;
        translation.matrix[11] = z;
        postMultiply(translation);
    }
}
