/*
 * Stand-in for M3G (JSR 184), which no registry serves: takes what the game sets and keeps none of it.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class Camera extends Node
{
    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
    }
}
