/*
 * Stand-in for M3G (JSR 184), which no registry serves: the base of every scene object; keeps its user ID.
 * It draws nothing.
 */
package javax.microedition.m3g;

public abstract class Object3D
{
    int userID;

    public void setUserID(int userID)
    {
        this.userID = userID;
    }

    /** This object if the ID is its own; Group searches its children too. */
    public Object3D find(int userID)
    {
        return this.userID == userID ? this : null;
    }
}
