/*
 * Stand-in for M3G (JSR 184), which no registry serves: keeps its children in order.
 * It draws nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
    private final Vector children = new Vector();

    public void addChild(Node child)
    {
        children.addElement(child);
    }

    /** A node that is not a child is left alone. */
    public void removeChild(Node child)
    {
        children.removeElement(child);
    }

    public Node getChild(int index)
    {
        return (Node) children.elementAt(index);
    }

    public Object3D find(int userID)
    {
        Object3D found = super.find(userID);
        for (int index = 0; found == null && index < children.size(); index++)
        {
            found = getChild(index).find(userID);
        }
        return found;
    }
}
