/*
 * Stand-in for M3G (JSR 184), which no registry serves: the base of index buffers.
 * It draws nothing.
 */
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D
{
}
