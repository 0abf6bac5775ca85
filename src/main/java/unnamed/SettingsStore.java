/*
 * Holds settings as a table of strings and nested tables, read from and written back to Storage as
 * XML under one file name. The constructor loads the file at once, and save writes the whole
 * table. Values are stored under plain keys, while getInt also follows dotted paths through nested
 * tables.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SettingsStore
{

    private final String fileName;
    private final Hashtable values = new Hashtable();

    public SettingsStore(String fileName)
    {
        this.fileName = fileName;
        load();
    }

    /**
     * Gives -1 for a null key, a missing key, a key that names a table, or text that is not a
     * number, so a stored -1 looks the same as these. With a holding {b: "7"}, "a.b" gives 7.
     */
    public final int getInt(String key)
    {
        Object value = key != null ? lookup(key, values) : null;
        int result;
        if(value == null || (value instanceof Hashtable))
            result = -1;
        else
        try
        {
            result = Integer.parseInt(String.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            result = -1;
        }
        return result;
    }

    public final void putInt(String key, int value)
    {
        put(key, String.valueOf(value));
    }

    public final void putTable(String key, Hashtable table)
    {
        put(key, table);
    }

    /**
     * Looks only at top-level keys and does not follow dotted paths.
     */
    public final Hashtable getTable(String key)
    {
        Object value;
        if((value = values.get(key)) instanceof Hashtable)
            return (Hashtable)value;
        else
            return null;
    }

    private void put(String key, Object value)
    {
        // Rejects null keys and keys containing dots, which getInt would split into nested keys.
        if(key == null || key.indexOf('.') != -1)
            throw new IllegalArgumentException("The key cannot be null or contain dots.");
        values.put(key, value);
    }

    // walks nested tables along the dot-separated parts of the key
    private Object lookup(String key, Hashtable table)
    {
        Object value;
        // Each pass takes the part before the first dot. When that part names a table, the search
        // moves into the table with the rest of the key. For "a.b": "a" gives a table, the key
        // becomes "b", and get("b") returns the value.
        for(; (value = table.get(key.substring(0, key.indexOf(".") != -1 ? key.indexOf(".") : key.length()))) instanceof Hashtable; key = key.substring(key.indexOf(".") + 1))
            table = (Hashtable)value;

        return value;
    }

    private synchronized void load()
    {
        // Cleared first, so a missing file, where Storage.read gives null, leaves an empty store.
        values.clear();
        byte data[];
        if((data = Storage.read(fileName)) != null)
            parseInto(XmlParser.parse(new InputStreamReader(new ByteArrayInputStream(data))), values);
    }

    private void parseInto(XmlElement element, Hashtable table)
    {
        Vector children;
        if((children = element.getChildren()) != null)
        {
            for(int i = 0; i < children.size(); i++)
            {
                XmlElement child;
                Vector grandchildren = (child = (XmlElement)children.elementAt(i)).getChildren();
                String name = child.getName();
                Object value;
                // An element with no children becomes its value attribute, otherwise a nested
                // table. A later sibling with the same name overwrites an earlier one.
                if(grandchildren == null || grandchildren.isEmpty())
                {
                    value = child.getAttribute("value");
                } else
                {
                    Hashtable nested = new Hashtable();
                    parseInto(child, nested);
                    value = nested;
                }
                table.put(name, value);
            }

        }
    }

    public final synchronized void save()
    {
        XmlElement root;
        (root = new XmlElement((new StringBuffer("settings")).append(fileName).toString(), null, null)).setAttribute("id", fileName);
        serialize(values, root);
        Storage.write(fileName, root.toString().getBytes());
    }

    /**
     * Mirrors parseInto: a table becomes a child element holding its entries, and any other value
     * becomes a value attribute of its string form.
     */
    private void serialize(Hashtable table, XmlElement element)
    {
        Enumeration keys = table.keys();
        while(keys.hasMoreElements()) 
        {
            String key = (String)keys.nextElement();
            Object value = table.get(key);
            XmlElement child = new XmlElement(key, null, null);
            if(value instanceof Hashtable)
                serialize((Hashtable)value, child);
            else
                child.setAttribute("value", String.valueOf(value));
            element.addChild(child);
        }
    }
}
