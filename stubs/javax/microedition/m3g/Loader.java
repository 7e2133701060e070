/*
 * Stand-in for M3G (JSR 184), which no registry serves: reads an M3G file
 * (little-endian sections of objects, references by object index) and builds its World, Group
 * and Mesh objects with their user IDs and children; other object types are passed over by
 * their length. Only uncompressed sections are read.
 * It draws nothing.
 */
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Loader
{
    private static final byte[] IDENTIFIER = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

    private static final int GROUP = 9;
    private static final int MESH = 14;
    private static final int WORLD = 22;

    /** Returns the objects that no other object references, the roots of the file. */
    public static Object3D[] load(String name) throws IOException
    {
        InputStream stream = Loader.class.getResourceAsStream(name);
        if (stream == null)
        {
            throw new IOException("no resource " + name);
        }
        DataInputStream in = new DataInputStream(stream);
        byte[] identifier = new byte[12];
        in.readFully(identifier);
        for (int index = 0; index < 12; index++)
        {
            if (identifier[index] != IDENTIFIER[index])
            {
                throw new IOException("not an M3G file: " + name);
            }
        }
        // Index 0 is the null reference; the header object is index 1.
        Vector objects = new Vector();
        objects.addElement(null);
        Vector referenced = new Vector();
        int compression;
        while ((compression = in.read()) >= 0)
        {
            readInt(in);
            byte[] section = new byte[readInt(in)];
            if (compression != 0)
            {
                throw new IOException("compressed M3G sections are not read");
            }
            in.readFully(section);
            // The section checksum is read and dropped here, while the real Loader checks it and
            // rejects a damaged file.
            readInt(in);
            DataInputStream objectData = new DataInputStream(new ByteArrayInputStream(section));
            while (objectData.available() > 0)
            {
                int type = objectData.readUnsignedByte();
                byte[] data = new byte[readInt(objectData)];
                objectData.readFully(data);
                objects.addElement(readObject(type, new DataInputStream(new ByteArrayInputStream(data)), objects, referenced));
            }
        }
        Vector roots = new Vector();
        for (int index = 1; index < objects.size(); index++)
        {
            Object object = objects.elementAt(index);
            if (object != null && !referenced.contains(object))
            {
                roots.addElement(object);
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private static Object3D readObject(int type, DataInputStream in, Vector objects, Vector referenced) throws IOException
    {
        if (type != GROUP && type != MESH && type != WORLD)
        {
            return null;
        }
        int userID = readInt(in);
        in.skipBytes(readInt(in) * 4);
        for (int count = readInt(in); count > 0; count--)
        {
            readInt(in);
            // User parameters are skipped, while the real Loader keeps them as the object's user
            // object.
            in.skipBytes(readInt(in));
        }
        float[] values = new float[10];
        boolean component = in.readBoolean();
        for (int index = 0; component && index < 10; index++)
        {
            values[index] = Float.intBitsToFloat(readInt(in));
        }
        if (in.readBoolean())
        {
            // The node's general transform matrix is skipped, while the real Loader applies it.
            in.skipBytes(16 * 4);
        }
        // Node: rendering and picking flags, alpha factor, scope, then the optional alignment.
        in.skipBytes(1 + 1 + 1 + 4);
        if (in.readBoolean())
        {
            in.skipBytes(1 + 1 + 4 + 4);
        }
        Node node;
        if (type == MESH)
        {
            readInt(in);
            int submeshCount = readInt(in);
            // No submesh appearance is read, so getAppearance gives null until the game sets one,
            // while the real Loader attaches the appearances the file names.
            node = new Mesh(submeshCount);
        }
        else
        {
            Group group = type == WORLD ? new World() : new Group();
            for (int count = readInt(in); count > 0; count--)
            {
                Node child = (Node) reference(readInt(in), objects);
                group.addChild(child);
                referenced.addElement(child);
            }
            node = group;
        }
        node.setUserID(userID);
        if (component)
        {
            node.setTranslation(values[0], values[1], values[2]);
            node.scale(values[3], values[4], values[5]);
            node.postRotate(values[6], values[7], values[8], values[9]);
        }
        return node;
    }

    /** References point back to objects read earlier, counting the header as 1. */
    private static Object reference(int index, Vector objects) throws IOException
    {
        if (index <= 0 || index >= objects.size() || objects.elementAt(index) == null)
        {
            throw new IOException("bad object reference " + index);
        }
        return objects.elementAt(index);
    }

    private static int readInt(DataInputStream in) throws IOException
    {
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        int b2 = in.readUnsignedByte();
        return b0 | b1 << 8 | b2 << 16 | in.readUnsignedByte() << 24;
    }
}
