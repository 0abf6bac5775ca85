package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of an XML tree: a name, attributes, child elements and text. toString() writes the
 * element and its children back as XML that XmlParser reads again.
 */
public final class XmlElement
{

    private final String name;
    private Hashtable attributes;
    private Vector children;
    private StringBuffer text;

    /**
     * @param name element name
     * @param parent element to append this one to, or null
     * @param attributes initial attributes, or null
     */
    public XmlElement(String name, XmlElement parent, Hashtable attributes)
    {
        this.name = name;
        this.attributes = attributes;
        if(parent != null)
            parent.addChild(this);
    }

    public final String getName()
    {
        return name;
    }

    /**
     * The attribute value, or null when the element has no such attribute.
     */
    public final String getAttribute(String key)
    {
        return attributes != null ? (String)attributes.get(key) : null;
    }

    /**
     * The attribute value, or "" when the element has no such attribute.
     */
    public final String getAttributeText(String key)
    {
        String value = getAttribute(key);
        return value != null ? value : "";
    }

    public final boolean hasAttribute(String key)
    {
        return attributes != null && attributes.containsKey(key);
    }

    /**
     * A null value removes the attribute.
     */
    public final void setAttribute(String key, String value)
    {
        if(value == null)
        {
            if(attributes != null)
                attributes.remove(key);
            return;
        }
        if(attributes == null)
            attributes = new Hashtable();
        attributes.put(key, value);
    }

    public final void addChild(XmlElement child)
    {
        if(children == null)
            children = new Vector();
        children.addElement(child);
    }

    /**
     * The child elements in document order, or null when there are none.
     */
    public final Vector getChildren()
    {
        return children;
    }

    /**
     * The first direct child with this name, or null.
     */
    public final XmlElement getChild(String name)
    {
        if(children != null)
        {
            for(int i = 0; i < children.size(); i++)
            {
                XmlElement child = (XmlElement)children.elementAt(i);
                if(child.name.equals(name))
                    return child;
            }
        }
        return null;
    }

    /**
     * The text directly inside this element without leading and trailing white space, or "".
     */
    public final String getText()
    {
        return text != null ? text.toString().trim() : "";
    }

    final void appendText(String part)
    {
        if(text == null)
            text = new StringBuffer();
        text.append(part);
    }

    public final String toString()
    {
        StringBuffer sb = new StringBuffer();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuffer sb)
    {
        sb.append('<').append(name);
        if(attributes != null)
        {
            for(Enumeration e = attributes.keys(); e.hasMoreElements();)
            {
                String key = (String)e.nextElement();
                sb.append(' ').append(key).append("=\"");
                escape(sb, (String)attributes.get(key));
                sb.append('"');
            }
        }
        String s = getText();
        if(children == null && s.length() == 0)
        {
            sb.append("/>");
            return;
        }
        sb.append('>');
        escape(sb, s);
        if(children != null)
        {
            for(int i = 0; i < children.size(); i++)
                ((XmlElement)children.elementAt(i)).write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    private static void escape(StringBuffer sb, String s)
    {
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch(c)
            {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            default:
                sb.append(c);
            }
        }
    }
}
