/*
 * Stand-in for M3G (JSR 184), which no registry serves: a scene-graph node.
 * It draws nothing.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
}
