package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Settings kept in one stored XML file as strings or nested tables. getInt follows dot-separated
 * keys into nested tables, while getTable only looks at top-level keys.
 */
public final class SettingsStore
{

    private final String fileName;
    private final Hashtable values = new Hashtable();

    public SettingsStore(String s)
    {
        fileName = s;
        load();
    }

    public final int getInt(String s)
    {
        // A null key, a missing key, a table or a non-numeric value all give -1, so a stored -1
        // reads the same as a missing key.
        Object obj = s != null ? lookup(s, values) : null;
        int i;
        if(obj == null || (obj instanceof Hashtable))
            i = -1;
        else
        try
        {
            i = Integer.parseInt(String.valueOf(obj));
        }
        catch(NumberFormatException _ex)
        {
            i = -1;
        }
        return i;
    }

    public final void putInt(String s, int i)
    {
        put(s, String.valueOf(i));
    }

    public final void putTable(String s, Hashtable hashtable)
    {
        put(s, ((Object) (hashtable)));
    }

    public final Hashtable getTable(String s)
    {
        Object obj;
        if((obj = values.get(s)) instanceof Hashtable)
            return (Hashtable)obj;
        else
            return null;
    }

    private void put(String s, Object obj)
    {
        // Rejects null keys and keys containing dots, which getInt would split into nested keys.
        if(s == null || s.indexOf('.') != -1)
            throw new IllegalArgumentException("The key cannot be null or contain dots.");
        values.put(s, obj);
    }

    // walks nested tables along the dot-separated parts of the key
    private Object lookup(String s, Hashtable hashtable)
    {
        Object obj;
        // For "a.b" this reads "a" and, if that is a table, reads "b" inside it. A non-table value
        // is returned as soon as it is met, even with key parts left over.
        for(; (obj = hashtable.get(s.substring(0, s.indexOf(".") != -1 ? s.indexOf(".") : s.length()))) instanceof Hashtable; s = s.substring(s.indexOf(".") + 1))
            hashtable = (Hashtable)obj;

        return obj;
    }

    private synchronized void load()
    {
        // Cleared first, so a missing file, where Storage.load gives null, leaves an empty store.
        values.clear();
        byte abyte0[];
        if((abyte0 = Storage.read(fileName)) != null)
            parseInto(XmlParser.parse(new InputStreamReader(new ByteArrayInputStream(abyte0))), values);
    }

    private void parseInto(XmlElement xmlnode, Hashtable hashtable)
    {
        Vector vector;
        if((vector = xmlnode.getChildren()) != null)
        {
            for(int i = 0; i < vector.size(); i++)
            {
                XmlElement child;
                Vector vector1 = (child = (XmlElement)vector.elementAt(i)).getChildren();
                String s = child.getName();
                Object obj1;
                // Nodes without children become their "value" attribute and others a nested table.
                // A later sibling with the same name replaces an earlier one.
                if(vector1 == null || vector1.isEmpty())
                {
                    obj1 = child.getAttribute("value");
                } else
                {
                    Hashtable hashtable1 = new Hashtable();
                    parseInto(child, hashtable1);
                    obj1 = hashtable1;
                }
                hashtable.put(s, obj1);
            }

        }
    }

    public final synchronized void save()
    {
        XmlElement xmlnode;
        (xmlnode = new XmlElement((new StringBuffer("settings")).append(fileName).toString(), null, null)).setAttribute("id", fileName);
        serialize(values, xmlnode);
        Storage.write(fileName, xmlnode.toString().getBytes());
    }

    private void serialize(Hashtable hashtable, XmlElement xmlnode)
    {
        Enumeration enumeration = hashtable.keys();
        while(enumeration.hasMoreElements()) 
        {
            String s = (String)enumeration.nextElement();
            Object obj1 = hashtable.get(s);
            XmlElement xmlnode1 = new XmlElement(s, null, null);
            // Non-table values are written with String.valueOf, so ints from putInt come back as
            // strings for getInt to parse. Hashtable order is not fixed, so element order in the
            // saved file can vary.
            if(obj1 instanceof Hashtable)
                serialize((Hashtable)obj1, xmlnode1);
            else
                xmlnode1.setAttribute("value", String.valueOf(obj1));
            xmlnode.addChild(xmlnode1);
        }
    }
}
