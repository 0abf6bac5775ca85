/*
 * Builds an XmlElement tree from a reader by scanning the buffered text for each '<'. It keeps the
 * open elements on a stack whose top takes new text and children. Each step handles the text
 * before the tag, then a comment, declaration, end tag or start tag. The malformed cases checked
 * below return null, and parsing stops once the root closes.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Reads an XML document into a tree of XmlElements. The prolog, comments and declarations are
 * skipped; attributes are quoted with ' or "; the five named entities and numeric character
 * references are decoded.
 */
public final class XmlParser
{

    private XmlParser()
    {
    }

    /**
     * @return the root element, or null when the input cannot be read or is not well formed
     */
    public static XmlElement parse(Reader reader)
    {
        // The whole input is buffered first; a read error gives null.
        StringBuffer sb = new StringBuffer();
        char buf[] = new char[1024];
        try
        {
            int n;
            while((n = reader.read(buf)) != -1)
                sb.append(buf, 0, n);
        }
        catch(IOException e)
        {
            return null;
        }
        String s = sb.toString();
        int length = s.length();
        Stack open = new Stack();
        XmlElement root = null;
        int i = 0;
        while(i < length)
        {
            int lt = s.indexOf('<', i);
            if(lt == -1)
                lt = length;
            // Text outside any element, and text that is only white space, is dropped; other text
            // is decoded and appended untrimmed.
            if(!open.isEmpty() && s.substring(i, lt).trim().length() > 0)
                ((XmlElement)open.peek()).appendText(decode(s.substring(i, lt)));
            if(lt == length)
                break;
            int end;
            // A comment runs to the first "-->" after its opening, so "<!-- a > b -->" is skipped
            // whole; an unclosed comment gives null.
            if(s.startsWith("<!--", lt))
            {
                if((end = s.indexOf("-->", lt + 4)) == -1)
                    return null;
                i = end + 3;
            } else
            if(s.startsWith("<?", lt) || s.startsWith("<!", lt))
            {
                if((end = s.indexOf('>', lt)) == -1)
                    return null;
                i = end + 1;
            } else
            if(s.startsWith("</", lt))
            {
                // An end tag closes the innermost open element whatever its name; one with nothing
                // open gives null.
                if((end = s.indexOf('>', lt)) == -1 || open.isEmpty())
                    return null;
                open.pop();
                // Closing the root ends the parse at once, so anything after it is ignored.
                if(open.isEmpty())
                    return root;
                i = end + 1;
            } else
            {
                int p = nameEnd(s, lt + 1);
                // A '<' followed at once by white space, '/', '>' or '=' has no name, e.g. "< a>",
                // and gives null.
                if(p == lt + 1)
                    return null;
                String name = s.substring(lt + 1, p);
                Hashtable attributes = null;
                boolean empty = false;
                while(true)
                {
                    p = skipSpace(s, p);
                    if(p >= length)
                        return null;
                    char c = s.charAt(p);
                    if(c == '>')
                        break;
                    if(c == '/')
                    {
                        empty = true;
                        p = skipSpace(s, p + 1);
                        if(p >= length || s.charAt(p) != '>')
                            return null;
                        break;
                    }
                    int q = nameEnd(s, p);
                    String key = s.substring(p, q);
                    q = skipSpace(s, q);
                    if(key.length() == 0 || q >= length || s.charAt(q) != '=')
                        return null;
                    q = skipSpace(s, q + 1);
                    if(q >= length || s.charAt(q) != '"' && s.charAt(q) != '\'')
                        return null;
                    // The value ends at the next quote of its own kind; a repeated key replaces
                    // the earlier value.
                    if((end = s.indexOf(s.charAt(q), q + 1)) == -1)
                        return null;
                    if(attributes == null)
                        attributes = new Hashtable();
                    attributes.put(key, decode(s.substring(q + 1, end)));
                    p = end + 1;
                }
                XmlElement element = new XmlElement(name, open.isEmpty() ? null : (XmlElement)open.peek(), attributes);
                if(root == null)
                    root = element;
                else
                if(open.isEmpty())
                    return null;
                // A self-closing tag is never pushed; when it is the root, as in "<a/>", it is the
                // whole result.
                if(!empty)
                    open.push(element);
                else
                if(open.isEmpty())
                    return root;
                i = p + 1;
            }
        }
        // Input that ends with elements still open, or with no element at all, gives null.
        return null;
    }

    private static int skipSpace(String s, int i)
    {
        while(i < s.length() && s.charAt(i) <= ' ')
            i++;
        return i;
    }

    // names run up to white space, '/', '>' or '=', so keys such as "MSNalice@hotmail.com" pass
    private static int nameEnd(String s, int i)
    {
        char c;
        while(i < s.length() && (c = s.charAt(i)) > ' ' && c != '/' && c != '>' && c != '=')
            i++;
        return i;
    }

    private static String decode(String s)
    {
        int amp = s.indexOf('&');
        if(amp == -1)
            return s;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while(amp != -1)
        {
            int semi = s.indexOf(';', amp);
            // An '&' with no ';' after it ends decoding: the rest of the text is kept as written.
            if(semi == -1)
                break;
            sb.append(s.substring(i, amp));
            String entity = s.substring(amp + 1, semi);
            // Named entities map to their character, and "&#65;" and "&#x41;" both give 'A'. A
            // non-numeric reference such as "&#z;" throws NumberFormatException out of parse. An
            // unknown name, e.g. "&nbsp;", is written back unchanged.
            if(entity.equals("lt"))
                sb.append('<');
            else
            if(entity.equals("gt"))
                sb.append('>');
            else
            if(entity.equals("amp"))
                sb.append('&');
            else
            if(entity.equals("quot"))
                sb.append('"');
            else
            if(entity.equals("apos"))
                sb.append('\'');
            else
            if(entity.startsWith("#x") || entity.startsWith("#X"))
                sb.append((char)Integer.parseInt(entity.substring(2), 16));
            else
            if(entity.startsWith("#"))
                sb.append((char)Integer.parseInt(entity.substring(1)));
            else
                sb.append('&').append(entity).append(';');
            // Scanning resumes after the ';', so an '&' produced by "&amp;" is not decoded again:
            // "&amp;lt;" gives "&lt;".
            i = semi + 1;
            amp = s.indexOf('&', i);
        }
        sb.append(s.substring(i));
        return sb.toString();
    }
}
