/*
 * Stand-in for M3G (JSR 184), which no registry serves: takes what the game sets and keeps none of it.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class Background extends Object3D
{
    public void setColorClearEnable(boolean enable)
    {
    }

    public void setDepthClearEnable(boolean enable)
    {
    }
}
