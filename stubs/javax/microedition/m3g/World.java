/*
 * Stand-in for M3G (JSR 184), which no registry serves: the root group of a loaded scene.
 * It draws nothing.
 */
package javax.microedition.m3g;

public class World extends Group
{
}
