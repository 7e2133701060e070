/*
 * Stand-in for M3G (JSR 184), which no registry serves: takes what the game sets and keeps none of it.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class Light extends Node
{
    public static final int AMBIENT = 128;

    public void setMode(int mode)
    {
    }

    public void setIntensity(float intensity)
    {
    }

    public void setColor(int color)
    {
    }
}
