package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ProgressPanel;
import unnamed.Drawable;
import unnamed.GameCanvas;
import unnamed.SnapshotItem;
import unnamed.TabGroup;
import unnamed.CameraView;
import unnamed.XmlElement;
import unnamed.Navigator;
import unnamed.Component;
import unnamed.ProgressBar;
import unnamed.ContactItem;
import unnamed.ChoiceField;
import unnamed.XmlParser;
import unnamed.Separator;
import unnamed.SliderItem;
import unnamed.MainController;
import unnamed.StateImage;
import unnamed.CheckBox;
import unnamed.StyledItem;
import unnamed.SpinnerItem;
import unnamed.EmoticonPicker;
import unnamed.DateInputField;
import unnamed.PictureItem;
import unnamed.NumberField;
import unnamed.TextField;
import unnamed.FormItem;
import unnamed.TwoLineTextItem;
import unnamed.Storage;
import unnamed.Label;
import unnamed.RadioGroup;
import unnamed.TabBar;
import unnamed.ScrollText;
import unnamed.FormField;

/**
 * Abstract location for loading and storing template related data like
 *
 * <ul>
 * <li>Graphics</li>
 * <li>Fonts</li>
 * <li>Localisation</li>
 * <li>Layout</li>
 * <li>Settings</li>
 * </ul>
 */
public final class ThemeManager {

	private Font fontPlain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private int normalOffset;
    private int normalFontHeight;
    private int boldFontHeight;
    private int smallFontHeight;
    private int boldOffset;
    private int smallOffset;

    /**
     * Each table holds one colour per colour set, seven in all, picked through getColor.
     */
    public final static int[] bubbleColors = { 0xb8e6f7, 0xf76eb3, 0xb7d26f, 0xc46ef7, 0xf7726e, 0xffc871, 0x595959 };
    public final static int[] whiteColors = { 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff };
    public final static int[] altBubbleColors = { 0x72d2f7, 0xf76eb3, 0xb7d26f, 0xc46ef7, 0xf7726e, 0xffc871, 0x595959 };
    public final static int[] lightColors = { 0xdef1f7, 0xf9bbda, 0xd6e5ae, 0xddb6f4, 0xf5b3b1, 0xf7dcb1, 0xc0c0c0 };
    public final static int[] darkColors = { 0x60b0cf, 0xcf6098, 0x9ab161, 0xa560cf, 0xcf6360, 0xffb43e, 0x4c4c4c };
    public final static int[] sharedColors = { 0x72d2f7, 0xf76eb3, 0xb7d26f, 0xc46ef7, 0xf7726e, 0xffc871, 0x595959 };
    public final static int[] deepColors = { 0x03a2ef, 0xef036f, 0x8ac318, 0xa203ef, 0xef1503, 0xffa905, 0x3d3d3d };
    public final static int[] pastelColors = { 0xb8e6f7, 0xf9bbda, 0xd6e5ae, 0xddb6f4, 0xf5b3b1, 0xf7dcb1, 0xc0c0c0 };
    /** Colour tables of the screen background and of the banner gradient under the status bar. */
    public final static int[] BACKGROUND = whiteColors;
    public final static int[] GRADIENT_START = lightColors;
    public final static int[] GRADIENT_END = darkColors;

    private int colorSet;
    private int textColor;

    private Hashtable images;
    private Hashtable settings;
    private Hashtable strings;
    private XmlElement layoutRoot;

    private Vector listeners;

	/** Items of the ellipsis text; ellipsisWidths holds its width in each font. */
    public static Object[] ellipsis;

    public static int[] ellipsisWidths = { 0, 0, 0 };

    private int[] sampleFlags = { 0, 0, 0 };

    /**
     * Must stay declared after ellipsisWidths and sampleFlags' static peers. The constructor runs
     * during class initialisation and writes into ellipsisWidths, which would still be null if its
     * initialiser came later. ellipsis must keep having no initialiser, or it would be reset
     * after the constructor fills it.
     */
    private static final ThemeManager instance = new ThemeManager();

    /**
     * Just need to ensure that the sample is initialised and initialise variables.
     */
    private ThemeManager() {
        settings = new Hashtable();
        strings = new Hashtable();

        // Nominal heights until loadMetrics replaces them with measured ink heights.
        normalFontHeight = fontPlain.getHeight();
        boldFontHeight = fontBold.getHeight();
        smallFontHeight = fontSmall.getHeight();

        listeners = new Vector();

        // The widths are taken with the medium fonts set at construction. loadResources swaps the
        // fonts without recomputing them.
        if( ellipsis == null ) {
            ellipsis = new RichText( "...", null ).toItems( false );

            ellipsisWidths[0] = measureTotalWidth( ellipsis, 0 );
            ellipsisWidths[1] = measureTotalWidth( ellipsis, 1 );
            ellipsisWidths[2] = measureTotalWidth( ellipsis, 2 );
        }
    }

    /**
     * Get the singleton instance of the ThemeManager.
     * @return singleton instance
     */
    public static ThemeManager getInstance() {
        return ThemeManager.instance;
    }

    /**
     * Adds a listener to the list.
     * @param listener listener
     */
    public final void addListener( final MainController listener ) {
        this.listeners.addElement( listener );
    }

    /**
     * Get the width in pixels of a renderable icon or text item. Returns 0 for
     * anything else.
     *
     * @param item item to measure
     * @param fontId ID of font being measured in, 0=plain, 1=bold, 2=small
     * @return width in pixels
     */
    public final int measureWidth( final Object item, final int fontId ) {
		// Colour items (Integer) take no width; an unknown font ID measures 0.
		if( item instanceof Drawable )
			return ((Drawable)item).getWidth();
		 else
			if( item instanceof Integer )
				return 0;
			else {
				if( item instanceof String )
					switch( fontId ) {
                    case 0:
                        return fontPlain.stringWidth( (String)item );

                    case 1:
                        return fontBold.stringWidth( (String)item );

                    case 2:
                        return fontSmall.stringWidth( (String)item );

                    default:
                        break;
					}

				return 0;
			}
    }

    /**
     * Loads images.bin, the layout XML and the settings, then sets up the fonts.
     */
    public final void loadResources() {
        images = new Hashtable();

        InputStream stream = null;
        DataInputStream dstream;
        final AppMIDlet midlet = AppMIDlet.getInstance();
        try {
            stream = midlet.getClass().getResourceAsStream( "/images.bin" );
            if( stream != null ) {
                dstream = new DataInputStream( stream );
                // images.bin layout: a UTF "IBIB" header, an unsigned short version, an unsigned
                // short entry count, then per entry a UTF name, an int byte length and the encoded
                // image bytes.
                String header = dstream.readUTF();
                if (0 != header.compareTo("IBIB")) {
                    // Returning here also skips the layout, settings and font setup below, leaving
                    // the images table empty.
                    return;
                }
                // Version, not used
                dstream.readUnsignedShort();
                int count = dstream.readUnsignedShort();
                for (int i = 0; i < count; ++i) {
                    String name = dstream.readUTF();
                    int sz = dstream.readInt();
                    byte[] data = new byte[sz];
                    int offset = 0;
                    // read may return fewer bytes than asked, so the loop keeps reading until the
                    // whole entry is in.
                    while (sz > 0) {
                        int readnum = dstream.read(data, offset, sz);
                        sz -= readnum;
                        offset += readnum;
                    }
                    Image rawImage = Image.createImage(data, 0, data.length);
                    images.put(name, rawImage);
                }
            } else
                return;
        } catch (IOException ex) {
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }

        loadLayout();

        loadSettings();
        // Pick the font size from the settings
        int fontSize = Font.SIZE_MEDIUM;
        String fontSetting = (String)settings.get( "fontsize" );
        // "fontsize" must be present and numeric. Values other than 1 to 3 keep
        // Font.SIZE_MEDIUM.
        switch( Integer.parseInt( fontSetting ) ) {
			// Smallest font size
			case 1:
				fontSize = Font.SIZE_SMALL;
				break;

			// Medium font size
			case 2:
				fontSize = Font.SIZE_MEDIUM;
				break;

			// Large font size
			case 3:
				fontSize = Font.SIZE_LARGE;
        }

        fontPlain = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize );
        fontBold = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize );
        // The small font stays SIZE_SMALL whatever the font size setting.
        fontSmall = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        // Measures the fonts just created. On the first call every sampleFlags entry is 0, so all
        // three are measured.
        loadMetrics( true );
    }

    /**
     * Reads layout.xml into the layout root.
     */
    private void loadLayout() {
        // Load layout.xml
        InputStream layoutIn = null;
        try {
            // Requires /layout.xml among the resources; the stream is handed to the reader without
            // a null check.
            layoutIn = getClass().getResourceAsStream("/layout.xml");
            layoutRoot = XmlParser.parse(new InputStreamReader(layoutIn));
        } finally {
            if (layoutIn != null) {
                try {
                    layoutIn.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads the layout again and merges the string table of the language installed by the
     * language download over the current one.
     */
    public final void reload() {
        loadLayout();
        loadStrings( "lang", true );
    }

    /**
     * Loads the properties from settings.xml into the settings table.
     */
    public final void loadSettings() {
        // Load settings.xml
        InputStream settingsIn = null;
        XmlElement rootNode;
        try {
            settingsIn = getClass().getResourceAsStream("/settings.xml");
            rootNode = XmlParser.parse(new InputStreamReader(settingsIn));
        } finally {
            if (settingsIn != null) {
                try {
                    settingsIn.close();
                } catch (IOException e) {
                }
            }
        }

        // Entries need both id and value attributes, since Hashtable rejects null keys and values.
        // A repeated id keeps the last value, and the table is not cleared, so reloading
        // overwrites entries.
        final Enumeration settingsEnum = rootNode.getChild( "settings" ).getChildren().elements();
        while( settingsEnum.hasMoreElements() ) {
            final XmlElement node = (XmlElement)settingsEnum.nextElement();
            String id = node.getAttribute( "id" );
            String value = node.getAttribute( "value" );

            settings.put( id, value );
        }
    }

    /**
     * (Re)loads the String table.
     *
     * @param fileName name of the strings file
     * @param stored true to read the file from the record storage instead of the resources
     * @return true if the file was read
     */
    public final boolean loadStrings( final String fileName, final boolean stored ) {
        // Load the string table
        InputStream stringsIn = null;
        if( stored ) {
            final byte[] localeData = Storage.read( fileName );
            if( localeData != null )
                stringsIn = new ByteArrayInputStream( localeData );
        } else
            stringsIn = getClass().getResourceAsStream( "/" + fileName );

        boolean retVal = false;
        try {
            if( stringsIn != null ) {
                // Entries are merged into the existing string table. Keys not in the new file keep
                // their old text.
                readProperties( stringsIn, strings );
                retVal = true;
            }
        } catch( IOException ioe ) {
        } finally {
            if( stringsIn != null )
                try {
                    stringsIn.close();
                } catch( IOException ioe ) {
                }
        }

        return retVal;
    }

    public final void clearLayout() {
        layoutRoot = null;
    }

    /**
     * If there are any keys in the string table this method will resolve them
     * in the node string.
     *
     * @param node XML node
     * @param attrName attribute value to resolve
     * @return string value
     */
    public final String resolveText( final XmlElement node, final String attrName ) {
        String value = node.getAttributeText( attrName );

        // Find any keys and substitute strings if found
        if( strings != null ) {
            int index = 0;
            while( index < value.length() ) {
                // Keys are stored with both percent signs, e.g. "%TXT_HELLO%". A key missing from
                // the table is replaced by its name without the signs, "TXT_HELLO".
                final int left = value.indexOf( "%TXT_", index );
                if( left >= 0 ) {
                    // Searching from left+4 starts at the underscore, so the percent sign that
                    // opens the key is never taken as the closing one.
                    final int right = value.indexOf('%', left+4);
                    if( right > 0 ) {
                        String keyValue = (String)strings.get( value.substring( left, right + 1 ) );
                        if( keyValue == null )
                            keyValue = value.substring( left+1, right );

                        value = value.substring( 0, left ) + keyValue + value.substring( right + 1 );
                        // Scanning resumes after the substituted text, so a replacement that
                        // itself contains %TXT_ is not expanded again. Example: "Hi %TXT_N%!" with
                        // N mapped to "Bob" gives "Hi Bob!" and the next search starts at index 6.
                        index = left + keyValue.length();
                    } else
                        break;
                } else
                    break;
            }
        }

        return value;
    }

    public static String getLocale() {
        String locale = System.getProperty( "microedition.locale" );
        // A missing or too short locale falls back to en_GB. Hyphens become underscores, so
        // "en-US" reads as "en_US".
        if( locale == null || locale.length() < 2 )
            locale = "en_GB";
        return locale.replace('-', '_');
    }

    /**
     * Get a String for a known key with an overridable default value.
     *
     * @param key key of String to retrieve
     * @param defaultValue default value if key not found
     * @return string found or default value
     */
    public final String getStringOr( final String key, final String defaultValue ) {
        String value = (String)strings.get( key );
        return value == null ? defaultValue : value;
    }

    /**
     * Get a known String value.
     *
     * @param key key of String to retrieve
     * @return string found or key if not found
     */
    public final String getText( final String key ) {
        return getStringOr( key, key );
    }

    /**
     * A string the program asks for by number. Those strings are hidden from a reader and their
     * table is not here, so no text is handed back.
     *
     * @param id number of the string
     * @return an empty string
     */
    public final String getStringById( final int id ) {
        return "";
    }

    public final int getFontHeight( final int type ) {
		// Unknown IDs fall back to the plain font's height.
		switch( type ) {
			case 1:
				return boldFontHeight;

			case 2:
				return smallFontHeight;

			default:
				return normalFontHeight;
		}
    }

    /**
     * Returns the approprite font object
     *
     * @param type typeface to retrieve
     * @return font reference
     */
    public final Font getFont( final int type ) {
		// Unknown IDs fall back to the plain font.
		switch( type ) {
			case 1:
				return fontBold;

			case 2:
				return fontSmall;

			default:
				return fontPlain;
		}
    }

    /**
     * Reads as many properties as possible from the stream. There is a fall-back
     * to the default stream reading if UTF-8 is not supported on this platform
     *
     * @param inputStream streamto read from
     * @param params hashtable for properties
     * @throws IOException iff unable to read all or part of the properties
     */
    private static void readProperties( final InputStream inputStream, final Hashtable params ) throws IOException {
        // Several spellings of the UTF-8 name are tried in turn. The platform default encoding is
        // used only when none is accepted.
        final String encoding[] =
        {
            "UTF-8",
            "utf-8",
            "UTF8",
            "utf8"
        };
        InputStreamReader reader = null;
        try {
            for( int i = 0; i < encoding.length; i++ ) {
                try {
                    reader = new InputStreamReader( inputStream, encoding[i] );
                    break;
                } catch( final UnsupportedEncodingException uee ) {
                }
            }
            if( reader == null ) {
                reader = new InputStreamReader( inputStream );
            }

            final StringBuffer mark = new StringBuffer();
            int ch;

            do {
                ch = reader.read();

                // A delimited string...
                if( ch == '\n' || ch == '\r' || ch == -1 ) {
                    final String line = mark.toString();
                    final int tryEquals = line.indexOf('=');

                    // Does the string contain a key-value pair?
                    if( tryEquals >= 0 ) {
                        // Only the first '=' splits, so values may contain '='. Key and value are
                        // trimmed, there is no comment syntax, and a repeated key keeps its last
                        // value.
                        final String key = line.substring( 0, tryEquals ).trim();
                        final String value = line.substring( tryEquals + 1 ).trim();
                        params.put( key, value );
                    }

                    mark.delete( 0, mark.length() );
                } else
                    mark.append( (char)ch );
            } while( ch != -1 );
        } finally {
            if( reader != null ) {
                try {
                    reader.close();
                } catch( IOException ioe ) {
                }
            }
        }
    }

    public final String getSetting( final String param ) {
        return (String)settings.get( param );
    }

    public final void clearImages() {
        // The table exists only after loadResources has run.
        images.clear();
    }

    /**
     * Loads and returns an image
     *
     * @param id image ID
     * @return image ref, null if empty or not found; the result is never cached
     */
    public final Image getImage( final String id ) {
        Image image = null;

        // Ids starting with "/" are loaded from the application resources on every call, with
        // ".png" added when absent. Other ids come from the images.bin table. A failed load gives
        // null.
        if( id.startsWith( "/" ) )
            try {
                image = Image.createImage( id + ( id.endsWith( ".png" ) ? "" : ".png" ) );
            } catch( IOException ioe ) {
            }
        else
            image = (Image)images.get( id );

        return image;
    }

    /**
     * Tiles an image over a clipped area on a graphics object
     *
     * @param tile tile image
     * @param left left margin
     * @param top top margin
     * @param width width to tile
     * @param graphics tiled-on graphics object
     */
    public static void tileHorizontally( final Image tile, final int left, final int top, final int width, final Graphics graphics ) {
        // Save origin rectangle
        final int clipLeft = graphics.getClipX();
        final int clipTop = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();

        // Set clip area
        graphics.clipRect( left, clipTop, width, clipHeight );

        // Tile here
        for( int i = left; i < left + width + tile.getWidth(); i += tile.getWidth() )
            graphics.drawImage( tile, i, top, Graphics.TOP | Graphics.LEFT );

        // Reset clip area
        graphics.setClip( clipLeft, clipTop, clipWidth, clipHeight );
    }

    /**
     * Tiles an image over a clipped area on a graphics object
     *
     * @param tile tile image
     * @param left left margin
     * @param top top margin
     * @param height height to tile
     * @param graphics tiled-on graphics object
     */
    public static void tileVertically( final Image tile, final int left, final int top, final int height, final Graphics graphics ) {
        // Save origin rectangle
        final int clipLeft = graphics.getClipX();
        final int clipTop = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();

        // Set clip area
        graphics.clipRect( clipLeft, top, clipWidth, height );

        // Tile here
        for( int i = top; i < top + height + tile.getHeight(); i += tile.getHeight() )
            graphics.drawImage( tile, left, i, Graphics.TOP | Graphics.LEFT );

        // Reset clip area
        graphics.setClip( clipLeft, clipTop, clipWidth, clipHeight );
    }

    /**
     * Creates a vertical gradient image filling an area with two colours avoiding negative widths
     *
     * @param width width of section
     * @param height height of section
     * @param fromColor inclusive colour at top of area
     * @param toColor inclusive colour at base of area
     * @return image
     */
    public static Image createGradientImage( int width, final int height, final int fromColor, final int toColor ) {
        return ThemeManager.createGradientImage( width, height, fromColor, toColor, -1 );
    }

    /**
     * Creates a vertical gradient image filling an area with two colours avoiding negative widths, and optionally
     * overwriting the top row with a solid, uniform colour.
     *
     * @param width width of section
     * @param height height of section
     * @param fromColor inclusive colour at top of area
     * @param toColor inclusive colour at base of area
     * @param topLine overwrite colour for top line
     * @return image
     */
    public static Image createGradientImage( int width, final int height, final int fromColor, final int toColor, final int topLine ) {
        // Image.createImage rejects a zero width; the height must also be above zero.
        if( width <= 0 )
            // An image needs a width of at least one pixel
            width = 1;

        final Image image = Image.createImage( width, height );
        final Graphics graphics = image.getGraphics();
        ThemeManager.drawGradientLines( graphics, 0, 0, width, height, fromColor, toColor, topLine );
        return image;
    }

    /**
     * Draws a gradient on the supplied graphics context from top to bottom.
     *
     * @param graphics graphics context to draw the image on
     * @param left left margin of gradient area
     * @param top top margin of gradient area
     * @param width gradient stretch width
     * @param height gradient stretch height
     * @param fromColor top colour
     * @param toColor bottom colour
     */
    public static void drawGradient( final Graphics graphics, final int left, final int top, final int width, final int height, final int fromColor, final int toColor ) {
        ThemeManager.drawGradientLines( graphics, left, top, width, height, fromColor, toColor, -1 );
    }

    /**
     * Draws a gradient on the supplied graphics context from top to bottom with overwritten first line.
     *
     * @param graphics graphics context to draw the image on
     * @param left left margin of gradient area
     * @param top top margin of gradient area
     * @param width gradient stretch width
     * @param height gradient stretch height
     * @param fromColor top colour
     * @param toColor bottom colour
     * @param topLine overwrite colour for top line
     */
    private static void drawGradientLines( final Graphics graphics, final int left, final int top, final int width, final int height, final int fromColor, final int toColor, final int topLine ) {
        // Guards the divisions below against a zero height.
        if( height == 0 )
            return;

        // Each channel is moved into bits 16-23 (red is already there), which leaves 16 bits of
        // fraction below it. The per-row step can then be smaller than one colour level without
        // being lost to integer division.
        int c1R = fromColor & 0x00FF0000;
        int c1G = ( fromColor & 0x0000FF00 ) << 8;
        int c1B = ( fromColor & 0x000000FF ) << 16;
        int c2R = toColor & 0x00FF0000;
        int c2G = ( toColor & 0x0000FF00 ) << 8;
        int c2B = ( toColor & 0x000000FF ) << 16;

        // Example: blue going from 0x00 to 0xFF over 255 rows gives a step of 0xFF0000 / 255 =
        // 0x10000, exactly one level per row. Row 254 is then 254, so division toward zero can
        // leave the last row short of toColor.
        final int rDel = ( c2R - c1R ) / height;
        final int gDel = ( c2G - c1G ) / height;
        final int bDel = ( c2B - c1B ) / height;

        int i = 0;
        // -1 means no top line, so 0xFFFFFFFF cannot be asked for as a line colour. The
        // accumulators are not advanced for this row, so the first gradient row below it still
        // gets fromColor.
        if( topLine != -1 ) {
            graphics.setColor( topLine );
            graphics.drawLine( left, top, left+width, top );
            i++;
        }

        while( i < height ) {
            graphics.setColor( c1R >> 16, c1G >> 16, c1B >> 16 );
            final int y = top + i;
            // Rows above y 0 are skipped but still step the colour, so the visible part shows the
            // same colours it would show unclipped.
            if( y >= 0 )
                graphics.drawLine( left, y, left + width, y );
            c1R += rDel;
            c1G += gDel;
            c1B += bDel;

            i++;
        }
    }

    /**
     * Finds the layout element with the given id, searching the element and its
     * children depth first.
     *
     * @param id id to look for
     * @param layoutElement element to start at, null for the layout root
     * @return matching element or null
     */
    public final XmlElement findElement( String id, XmlElement layoutElement ) {
        if( layoutElement == null )
            layoutElement = layoutRoot;

        // Depth first and in document order, so the first match wins. The root must be loaded;
        // after clearLayout a null start element has nothing to fall back on.
        if( layoutElement.getAttributeText( "id" ).equals( id ) )
            return layoutElement;

        final Vector children = layoutElement.getChildren();
        if( children != null ) {
            final Enumeration childEnum = children.elements();
            while( childEnum.hasMoreElements() ) {
                final XmlElement found = findElement( id, (XmlElement)childEnum.nextElement() );
                if( found != null )
                    return found;
            }
        }
        return null;
    }

    /**
     * Builds the component tree described by a layout element.
     *
     * @param node layout element
     * @param navigator navigator handed to the components
     * @return component, or null for unknown element types
     */
    public final Component createComponent( final XmlElement node, final Navigator navigator ) {
        // Set when the element's children were already used by the component itself
        boolean childrenHandled = false;
        Component component = null;
        final String type = node.getName();
        final String id = node.getAttributeText( "id" );
        final String title = resolveText( node, "title" );
        String text = resolveText( node, "text" );
        // Any visibility value other than "false", including a missing one, leaves the component
        // visible.
        final boolean visible = !"false".equals( node.getAttributeText( "visibility" ) );

        // Turn `n` markers into line breaks
        int breakAt;
        // Replaces `n` markers after the first character with a newline. The loop ends at the
        // first marker found at index 0 or when none is left.
        while( ( breakAt = text.indexOf( "`n`" ) ) > 0 )
            text = text.substring( 0, breakAt ) + "\n" + text.substring( breakAt + 3 );

        if( type.equals( "chatline" ) ) {
            final Label chatLine = new Label( id, text, navigator, ClientInfo.DEFAULT );
            chatLine.setPrefix( node.getAttributeText( "pre" ) );
            component = chatLine;
        } else if( type.equals( "checkbox" ) ) {
            final CheckBox checkBox = new CheckBox( id, text, navigator, (byte)0 );
            if( node.hasAttribute( "info" ) )
                checkBox.setInfo( resolveText( node, "info" ) );
            final String titleColor = node.getAttributeText( "titlefontcolor" );
            // Colour attributes are parsed as decimal integers, so they must be written in
            // decimal, not hex.
            if( !"".equals( titleColor ) )
                checkBox.setTitleFontColor( Integer.parseInt( titleColor ) );
            final String shadowColor = node.getAttributeText( "titleshadowcolor" );
            if( !"".equals( shadowColor ) )
                checkBox.setTitleShadowColor( Integer.parseInt( shadowColor ) );
            component = checkBox;
        } else if( type.equals( "combobox" ) ) {
            final Vector children = node.getChildren();
            String[] options = null;
            if( children != null ) {
                options = new String[children.size()];
                int index = 0;
                final Enumeration childEnum = children.elements();
                while( childEnum.hasMoreElements() ) {
                    final XmlElement child = (XmlElement)childEnum.nextElement();
                    options[index++] = resolveText( child, "text" );
                }
            }
            final ChoiceField comboBox = new ChoiceField( id, title, options, navigator );
            final String titleColor = node.getAttributeText( "titlefontcolor" );
            if( !"".equals( titleColor ) )
                comboBox.setTitleFontColor( Integer.parseInt( titleColor ) );
            final String shadowColor = node.getAttributeText( "titleshadowcolor" );
            if( !"".equals( shadowColor ) )
                comboBox.setTitleShadowColor( Integer.parseInt( shadowColor ) );
            component = comboBox;
            // The child elements were consumed as options, so they must not be built again as
            // child components below.
            childrenHandled = true;
        } else if( type.equals( "radiobutton" ) ) {
            final Vector children = node.getChildren();
            final RadioGroup radioGroup = new RadioGroup( id, title, navigator );
            final String titleColor = node.getAttributeText( "titlefontcolor" );
            if( !"".equals( titleColor ) )
                radioGroup.setTitleFontColor( Integer.parseInt( titleColor ) );
            final String shadowColor = node.getAttributeText( "titleshadowcolor" );
            if( !"".equals( shadowColor ) )
                radioGroup.setTitleShadowColor( Integer.parseInt( shadowColor ) );
            if( children != null ) {
                final Enumeration childEnum = children.elements();
                while( childEnum.hasMoreElements() ) {
                    final XmlElement child = (XmlElement)childEnum.nextElement();
                    radioGroup.addOption( resolveText( child, "text" ), resolveText( child, "value" ) );
                }
            }
            component = radioGroup;
            childrenHandled = true;
        } else if( type.equals( "editbox" ) ) {
            final TextField editBox = new TextField( id, title, text, navigator );
            if( node.getAttributeText( "type" ).equals( "password" ) )
                editBox.setPassword();
            final String titleColor = node.getAttributeText( "titlefontcolor" );
            if( !"".equals( titleColor ) )
                editBox.setTitleFontColor( Integer.parseInt( titleColor ) );
            final String shadowColor = node.getAttributeText( "titleshadowcolor" );
            if( !"".equals( shadowColor ) )
                editBox.setTitleShadowColor( Integer.parseInt( shadowColor ) );
            if( node.hasAttribute( "default" ) )
                editBox.setDefaultText( resolveText( node, "default" ) );
            // Length limits are ignored on the LG KP500
            String device;
            if( node.hasAttribute( "length" ) && !"lg_kp500".equals( ( ( device = getSetting( "device" ) ) == null ? "" : device ).toLowerCase() ) )
                editBox.setMaxLength( Integer.parseInt( node.getAttribute( "length" ) ) );
            if( node.hasAttribute( "editable" ) )
                editBox.setEditable( node.getAttributeText( "editable" ).equals( "true" ) );
            if( node.hasAttribute( "constraints" ) ) {
                final String constraints = node.getAttributeText( "constraints" );
                if( "NUMERIC".equals( constraints ) )
                    editBox.setConstraints( javax.microedition.lcdui.TextField.NUMERIC );
                else if( "PHONENUMBER".equals( constraints ) )
                    editBox.setConstraints( javax.microedition.lcdui.TextField.PHONENUMBER );
            }
            component = editBox;
        } else if( type.equals( "emoticonselector" ) ) {
            component = new EmoticonPicker( id, navigator );
        } else if( !type.equals( "label" ) && !type.equals( "button" ) && !type.equals( "bluebutton" ) ) {
            if( type.equals( "panel" ) ) {
                final StyledItem panel = new StyledItem( id, navigator );
                if( node.hasAttribute( "layout" ) ) {
                    final String layout = node.getAttribute( "layout" );
                    if( layout.equals( "center" ) )
                        panel.setAlignment( 2 );
                }
                final String style = node.getAttributeText( "style" );
                if( style.equals( "none" ) )
                    panel.setStyle( 11 );
                else if( style.equals( "gradient" ) )
                    panel.setStyle( 9 );
                panel.setFlat( node.getAttributeText( "innerpanel" ).equals( "true" ) );
                // Opaque only when transparent is exactly "false"; a missing attribute gives a
                // non-opaque component.
                panel.setBackgroundVisible( node.getAttributeText( "transparent" ).equals( "false" ) );
                component = panel;
            } else if( type.equals( "multipanel" ) ) {
                component = new FormItem( id, navigator, title );
                if( node.hasAttribute( "layout" ) ) {
                    final String layout = node.getAttribute( "layout" );
                    if( layout.equals( "center" ) )
                        component.setAlignment( 2 );
                }
            } else if( type.equals( "picturebox" ) ) {
                component = new SnapshotItem( id, node.getAttributeText( "image" ), navigator );
                if( node.getAttributeText( "border" ).equals( "none" ) )
                    ((SnapshotItem)component).setStyle( 1 );
            } else if( type.equals( "separator" ) ) {
                component = new Separator( id, navigator );
            } else if( type.equals( "slider" ) ) {
                component = new SliderItem( id, title, navigator );
            } else if( type.equals( "tabcontrol" ) ) {
                component = new TabBar( id, navigator );
            } else if( type.equals( "progressbar" ) ) {
                component = new ProgressBar( id, title, navigator );
            } else if( type.equals( "splash" ) ) {
                final Vector children = node.getChildren();
                final boolean hasChildren = children != null && !children.isEmpty();
                final ProgressPanel splash = new ProgressPanel( hasChildren, text, navigator );
                if( node.getAttributeText( "style" ).equals( "gradient" ) )
                    splash.setStyle( 9 );
                if( node.hasAttribute( "progresstext" ) ) {
                    splash.getProgressLabel().setText( resolveText( node, "progresstext" ) );
                    splash.layout();
                }
                component = splash;
            } else if( type.equals( "multitab" ) ) {
                String shortTitle = title;
                if( node.hasAttribute( "shorttitle" ) )
                    shortTitle = node.getAttribute( "shorttitle" );
                component = new TabGroup( id, title, shortTitle, navigator );
            } else if( type.equals( "tabpage" ) ) {
                String shortTitle = title;
                if( node.hasAttribute( "shorttitle" ) )
                    shortTitle = node.getAttribute( "shorttitle" );
                component = new TwoLineTextItem( id, title, shortTitle, navigator );
            } else if( type.equals( "textscroll" ) ) {
                final ScrollText scroller = new ScrollText( id, text, navigator );
                scroller.setCentered( node.getAttributeText( "center" ).equals( "true" ) );
                component = scroller;
            } else if( type.equals( "numberfield" ) ) {
                final int[] digits = parseDigits( node );
                final String initialContent = node.getAttributeText( "initialcontent" );
                component = new NumberField( id, title, navigator, digits, initialContent );
            } else if( type.equals( "datefield" ) ) {
                parseDigits( node );
                final String initialContent = node.getAttributeText( "initialcontent" );
                component = new DateInputField( id, title, navigator, initialContent );
            } else if( type.equals( "picturelabel" ) ) {
                final int size = Integer.parseInt( node.getAttributeText( "size" ) );
                final PictureItem pictureLabel = new PictureItem( id, text, navigator, size );
                pictureLabel.setCentered( node.getAttributeText( "center" ).equals( "true" ) );
                component = pictureLabel;
            } else if( type.equals( "spinner" ) ) {
                Integer.parseInt( node.getAttributeText( "size" ) );
                component = new SpinnerItem( id, text, navigator );
            } else if( type.equals( "viewfinderpanel" ) ) {
                component = new CameraView( id, navigator );
                if( node.hasAttribute( "layout" ) ) {
                    final String layout = node.getAttribute( "layout" );
                    if( layout.equals( "center" ) )
                        component.setAlignment( 2 );
                }
                if( node.hasAttribute( "width" ) && node.hasAttribute( "height" ) ) {
                    final int width = Integer.parseInt( node.getAttributeText( "width" ) );
                    final int height = Integer.parseInt( node.getAttributeText( "height" ) );
                    ((CameraView)component).setViewSize( width, height );
                }
            } else if( type.equals( "image" ) ) {
                final SnapshotItem imageView = new SnapshotItem( id, (Image)null, navigator );
                component = imageView;
                imageView.setImage( getImage( node.getAttributeText( "src" ) ) );
                imageView.setCentered( node.getAttributeText( "center" ).equals( "true" ) );
            }
        } else {
            final Label label = new Label( id, text, navigator );
            label.setFocusable( node.getAttributeText( "canfocus" ).equals( "true" ) );
            label.setSingleLine( node.getAttributeText( "singleline" ).equals( "true" ) );
            label.setCentered( node.getAttributeText( "center" ).equals( "true" ) );
            label.setPrefix( node.getAttributeText( "pre" ) );
            final String style = node.getAttributeText( "style" );
            if( style.equals( "none" ) )
                label.setStyle( 11 );
            final String fontType = node.getAttributeText( "fonttype" );
            int font = 0;
            if( fontType.equals( "bold" ) )
                font = 1;
            else if( fontType.equals( "small" ) )
                font = 2;
            label.setFont( font );
            final String fontColor = node.getAttributeText( "fontcolor" );
            if( !"".equals( fontColor ) )
                label.setColor( Integer.parseInt( fontColor ) );
            label.setBackgroundVisible( node.getAttributeText( "transparent" ).equals( "false" ) );
            label.setFlat( node.getAttributeText( "hideFocusColors" ).equals( "true" ) );
            final String posX = node.getAttributeText( "cposx" );
            if( !posX.equals( "" ) )
                label.setIndent( Integer.parseInt( posX ) );
            // Button styles are applied after the generic attributes, so a button is always
            // focusable and a bluebutton always white and bold, whatever canfocus, fontcolor or
            // fonttype say.
            if( type.equals( "button" ) ) {
                label.setStyle( 5 );
                label.setFocusable( true );
            } else if( type.equals( "bluebutton" ) ) {
                label.setStyle( 6 );
                label.setColor( 0xffffff );
                label.setFont( 1 );
                label.setFocusable( true );
            }
            component = label;
        }

        if( component != null )
            component.setVisible( visible );
        if( component instanceof FormField )
            ((FormField)component).setValidated( "true".equals( node.getAttributeText( "validate" ) ) );

        final Vector children;
        // Unknown element types yield null, and their children are not built.
        if( component != null && !childrenHandled && ( children = node.getChildren() ) != null ) {
            final Enumeration childEnum = children.elements();
            while( childEnum.hasMoreElements() ) {
                final Component child = createComponent( (XmlElement)childEnum.nextElement(), navigator );
                if( child != null ) {
                    // Tab pages under a tab control are added as pages; every other child goes
                    // through add.
                    if( child instanceof TwoLineTextItem && component instanceof TabBar )
                        ((TabBar)component).addTab( (TwoLineTextItem)child );
                    else
                        component.addItem( child );
                }
            }
        }
        return component;
    }

    /**
     * Reads the digits_0, digits_1, ... attributes of a node as numbers.
     *
     * @param node layout element
     * @return parsed values
     */
    private static int[] parseDigits( final XmlElement node ) {
        final Vector values = new Vector();
        String value;
        // Reads digits_0, digits_1 and so on until the first missing index, so a gap ends the
        // list.
        for( int i = 0; ( value = node.getAttribute( "digits_" + i ) ) != null; i++ )
            values.addElement( value );

        final int[] digits = new int[values.size()];
        int index = 0;
        final Enumeration valueEnum = values.elements();
        while( valueEnum.hasMoreElements() ) {
            digits[index] = Integer.parseInt( (String)valueEnum.nextElement() );
            index++;
        }
        return digits;
    }

    /**
     * Get the height of a row of items: the font height or the tallest drawable.
     *
     * @param items items to measure
     * @param fontId font ID
     * @return height in pixels
     */
    public final int measureHeight( final Object[] items, final int fontId ) {
        int maxHeight = getFontHeight( fontId );
        int height = 0;
        for( int i = 0; i < items.length; i++ ) {
            final Object item = items[i];
            if( item instanceof Drawable ) {
                height = ((Drawable)item).getHeight();
                if( item instanceof StateImage )
                    height += ((StateImage)item).getVerticalOffset();
            }
            // The row is never lower than the font height, even when it holds only small
            // drawables.
            if( height > maxHeight )
                maxHeight = height;
        }
        return maxHeight;
    }

    public final int measureTotalWidth( final Object[] items, final int fontId ) {
        return measureRangeWidth( items, 0, items.length, fontId );
    }

    /**
     * Get the summed width of a range of items.
     *
     * @param items items to measure
     * @param start first index
     * @param end index after the last item, -1 for the end of the array
     * @param fontId font ID
     * @return width in pixels
     */
    public final int measureRangeWidth( final Object[] items, final int start, int end, final int fontId ) {
        // -1 stands for the end of the array, as in drawItemRange.
        if( end == -1 )
            end = items.length;

        int width = 0;
        for( int i = start; i < end; i++ )
            width += measureWidth( items[i], fontId );
        return width;
    }

    public final int measureTextWidth( final String text, final ClientInfo context, final int fontId ) {
        return measureTotalWidth( new RichText( text, context ).toItems( false ), fontId );
    }

    /** The width of a line as a wrapped text draws it, with the context's emoticons as images. */
    private int measureLineWidth( final String text, final ClientInfo context, final int fontId ) {
        return measureTotalWidth( new RichText( text, context ).toItems( true ), fontId );
    }

    public final int drawItems( final Graphics graphics, final Object[] items, final int x, final int y, final boolean centered, final boolean middle, final int fontId ) {
        return drawItemRange( graphics, items, 0, items == null ? 0 : items.length, x, y, centered, middle, fontId );
    }

    /**
     * Draws a range of text, colour and drawable items on one line.
     *
     * @param graphics graphics context
     * @param items items to draw
     * @param start first index
     * @param end index after the last item, -1 for the end of the array
     * @param x left position, or centre if centered
     * @param y top position, or vertical centre if middle
     * @param centered centre the items horizontally on x
     * @param middle centre each item vertically on y
     * @param fontId font ID
     * @return height of the line
     */
    public final int drawItemRange( final Graphics graphics, final Object[] items, final int start, int end, int x, final int y, final boolean centered, final boolean middle, final int fontId ) {
        if( end == -1 )
            end = items.length;

        int lineHeight = getFontHeight( fontId );
        if( items == null )
            return lineHeight;

        // x is the centre when centered, so it moves left by half the range width before drawing
        // starts.
        if( centered )
            x -= measureRangeWidth( items, start, end, fontId ) / 2;

        graphics.setFont( getFont( fontId ) );
        graphics.setColor( textColor );

        // The line height is the tallest of the font height and all drawables in the range. It
        // must be known before drawing so each item can be centred within it.
        for( int i = start; i < end; i++ ) {
            final Object item = items[i];
            final int height;
            if( item instanceof Drawable && ( height = ((Drawable)item).getHeight() ) > lineHeight )
                lineHeight = height;
        }

        for( int i = start; i < end; i++ ) {
            final Object item = items[i];
            if( item instanceof Integer ) {
                // A colour item changes the manager's textColor, not just this call's colour.
                // Later drawItems and drawChar calls keep using it until setTextColor or another
                // colour item changes it.
                textColor = ((Integer)item).intValue();
                graphics.setColor( textColor );
            } else if( item instanceof Drawable ) {
                final int height = ((Drawable)item).getHeight();
                // Without middle, an item shorter than the line is centred in it. Example: line
                // height 20 and an icon of 12 gives y + 4. With middle, the item is centred on y
                // itself.
                final int drawY = middle ? y - ( height >> 1 ) : height == lineHeight ? y : y + ( lineHeight - height ) / 2;
                ((Drawable)item).draw( graphics, x, drawY );
                x += ((Drawable)item).getWidth();
            } else if( item instanceof String ) {
                final int height = getFontHeight( fontId );
                final int drawY = middle ? y - ( height >> 1 ) : height == lineHeight ? y : y + ( lineHeight - height ) / 2;
                final int offset;
                switch( fontId ) {
                    case 1:
                        offset = boldOffset;
                        break;

                    case 2:
                        offset = smallOffset;
                        break;

                    default:
                        offset = normalOffset;
                        break;
                }
                // Shifting up by the measured offset puts the first ink row of the font 2 px below
                // drawY, whatever leading the platform font has above its glyphs.
                graphics.drawString( (String)item, x, drawY - offset, Graphics.TOP | Graphics.LEFT );
                x += getFont( fontId ).stringWidth( (String)item );
            }
        }
        return lineHeight;
    }

    public final int drawText( final Graphics graphics, final String text, final int x, final int y, final boolean centered, final boolean middle, final ClientInfo context ) {
        return drawItems( graphics, new RichText( text, context ).toItems( false ), x, y, centered, middle, 0 );
    }

    public final int drawChar( final Graphics graphics, final char character, final int x, final int y ) {
        // Uses the plain font and the current textColor; the returned height is the measured one.
        final int height = getFontHeight( 0 );
        graphics.setFont( getFont( 0 ) );
        graphics.setColor( textColor );
        graphics.drawChar( character, x, y, Graphics.TOP | Graphics.LEFT );
        return height;
    }

    public final String[] wrapText( final String text, final int maxWidth, final ClientInfo context, final int fontId ) {
        return splitLines( text, maxWidth, context, fontId, true );
    }

    /**
     * Breaks a text into lines that fit the given width. Line breaks in the
     * text are honoured and text between backquotes is kept together where
     * possible.
     *
     * @param text text to split
     * @param maxWidth available width
     * @param context text context for parsing
     * @param fontId font ID
     * @param rich measure the whole text as rich text for the single line check
     * @return lines
     */
    public final String[] splitLines( final String text, final int maxWidth, final ClientInfo context, final int fontId, final boolean rich ) {
        // Null or empty text, or a width of zero or less, yields a single empty line rather than
        // an empty array.
        if( text != null && text.length() != 0 && maxWidth > 0 ) {
            // Fast path: a text with no line breaks that fits, with width at most maxWidth, comes
            // back as one line. The loop below requires strictly less than maxWidth.
            if( ( rich ? measureLineWidth( text, context, fontId ) : measureWidth( text, fontId ) ) <= maxWidth && text.indexOf( '\n' ) == -1 && text.indexOf( '\r' ) == -1 )
                return new String[] { text };

            final char[] chars = text.toCharArray();
            final Vector lines = new Vector();
            boolean outsideQuote = true;
            int lastQuote = -1;
            int lastBreak = -1;
            // lineStart and lastBreak are the index just before the current line and of the last
            // break point; -1 means the start of the text.
            int lineStart = -1;
            final int last = chars.length - 1;
            scan: for( int i = 0; i <= last; i++ ) {
                final char c = chars[i];
                final boolean newline = c == '\n' || c == '\r';
                if( c == '`' ) {
                    outsideQuote = !outsideQuote;
                    lastQuote = i;
                }
                // A break is considered at a line break, at the last character, or at a space that
                // does not follow a backquote or another space. Runs of spaces and a space right
                // after a quote never become break points.
                if( newline || c == ' ' && i > 0 && chars[i - 1] != '`' && chars[i - 1] != ' ' || i == last ) {
                    final int width = measureLineWidth( text.substring( lineStart + 1, i ), context, fontId );
                    // The remainder fits and is emitted whole, minus a trailing line break. A
                    // final line break also adds an empty last line.
                    if( i == last && measureLineWidth( text.substring( lineStart + 1 ), context, fontId ) < maxWidth ) {
                        int end = i + 1;
                        if( newline )
                            end = i;
                        lines.addElement( text.substring( lineStart + 1, end ) );
                        lastBreak = i;
                        if( newline )
                            lines.addElement( "" );
                    } else if( width < maxWidth && i != last ) {
                        // A \r\n or \n\r pair must give a single break. The second character is
                        // overwritten with the first, so in "\r\n\r\n" the third character sees
                        // '\n' rather than '\r' before it and starts a new pair instead of merging
                        // with the second.
                        if( c == '\n' ) {
                            // A \r\n pair counts as one break
                            if( i != 0 && chars[i - 1] == '\r' )
                                chars[i] = '\r';
                            else
                                lines.addElement( text.substring( lineStart + 1, i ) );
                            lineStart = i;
                        } else if( c == '\r' ) {
                            // A \n\r pair counts as one break
                            if( i != 0 && chars[i - 1] == '\n' )
                                chars[i] = '\n';
                            else
                                lines.addElement( text.substring( lineStart + 1, i ) );
                            lineStart = i;
                        }
                        lastBreak = i;
                    } else {
                        // No break point lies between the line start and here, so the word alone
                        // is too wide and is cut back one character at a time until the prefix
                        // fits. Inside a backquoted run the cut jumps to the opening quote so the
                        // run stays together.
                        if( lineStart == lastBreak ) {
                            // A single word too wide for the line: cut it
                            final int wordEnd = i;
                            int cut = i;
                            while( true ) {
                                if( cut < lineStart + 1 )
                                    continue scan;

                                if( chars[cut] == '`' ) {
                                    final int previousQuote = lastQuote;
                                    lastQuote = text.lastIndexOf( '`', cut - 1 );
                                    if( outsideQuote && lastQuote == lineStart + 1 ) {
                                        lastQuote = previousQuote;
                                        i = wordEnd;
                                        lineStart = wordEnd - 1;
                                        lastBreak = i - 1;
                                        continue scan;
                                    }
                                    outsideQuote = !outsideQuote;
                                }
                                if( !outsideQuote )
                                    cut = lastQuote;

                                if( measureLineWidth( text.substring( lineStart + 1, cut ), context, fontId ) < maxWidth ) {
                                    lines.addElement( text.substring( lineStart + 1, cut ) );
                                    lineStart = cut - 1;
                                    lastBreak = cut - 1;
                                    i = cut - 1;
                                    outsideQuote = true;
                                    lastQuote = text.lastIndexOf( '`', cut - 1 );
                                    continue scan;
                                }
                                cut--;
                            }
                        }
                        // Emits up to the last break point, dropping the space there, and restarts
                        // the scan just after it.
                        lines.addElement( text.substring( lineStart + 1, lastBreak ) );
                        lineStart = lastBreak;
                        i = lastBreak;
                    }
                }
            }

            final String[] result = new String[lines.size()];
            lines.copyInto( result );
            return result;
        }
        return new String[] { "" };
    }

    /**
     * Scales an image down to at most half the display width.
     *
     * @param image source image
     * @return the image or a scaled copy
     */
    public static Image fitToScreen( final Image image ) {
        Image result = image;
        final int maxWidth = GameCanvas.getScreenWidth() / 2;
        if( image.getWidth() > maxWidth )
            result = scaleImage( image, maxWidth, maxWidth * image.getHeight() / image.getWidth() );
        return result;
    }

    public static boolean canTakePictures() {
        final String encodings = System.getProperty( "video.snapshot.encodings" );
        if( "true".equals( System.getProperty( "supports.video.capture" ) ) && encodings != null
                && "1".equals( instance.getSetting( "pictaking" ) ) )
            return true;
        return false;
    }

    /**
     * Scales an image by sampling the source pixels.
     *
     * @param image source image
     * @param width target width
     * @param height target height
     * @return scaled image, or the source if a dimension already matches
     */
    public static Image scaleImage( final Image image, final int width, final int height ) {
        // The source is returned unchanged when either dimension already matches. Both pixel
        // buffers are held in memory during the copy.
        if( image.getWidth() != width && image.getHeight() != height ) {
            final int[] scaled = new int[width * height];
            final int[] source = new int[image.getWidth() * image.getHeight()];
            image.getRGB( source, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight() );
            for( int y = 0; y < height; y++ ) {
                for( int x = 0; x < width; x++ ) {
                    // Sampling starts half a step into the source so pixels come from the middle
                    // of each source block. Example: 240 wide down to 120 reads source columns 1,
                    // 3, 5 and so on.
                    final int sourceX = image.getWidth() / ( width << 1 ) + x * image.getWidth() / width;
                    scaled[y * width + x] = source[( image.getHeight() / ( height << 1 ) + y * image.getHeight() / height )
                            * image.getWidth() + sourceX];
                }
            }
            // Alpha is not processed, so the copy is fully opaque.
            return Image.createRGBImage( scaled, width, height, false );
        }
        return image;
    }

    /**
     * Measures the offsets and visible heights of the three fonts.
     *
     * @param latinOnly measure with a Latin only sample instead of one with CJK characters
     */
    public final void loadMetrics( final boolean latinOnly ) {
        // A font whose sample kind was already measured keeps its current offset and height.
        final int[] plainMetrics;
        if( ( plainMetrics = measureFontMetrics( 0, latinOnly ) ) != null ) {
            normalOffset = plainMetrics[0];
            normalFontHeight = plainMetrics[1];
        }
        final int[] boldMetrics;
        if( ( boldMetrics = measureFontMetrics( 1, latinOnly ) ) != null ) {
            boldOffset = boldMetrics[0];
            boldFontHeight = boldMetrics[1];
        }
        final int[] smallMetrics;
        if( ( smallMetrics = measureFontMetrics( 2, latinOnly ) ) != null ) {
            smallOffset = smallMetrics[0];
            smallFontHeight = smallMetrics[1];
        }
    }

    /**
     * Renders a sample string and scans for the first and last rows with ink
     * to derive the font's top offset and visible height.
     *
     * @param fontId font ID
     * @param latinOnly use the Latin only sample
     * @return offset and height, or null if already measured with this sample
     */
    private int[] measureFontMetrics( final int fontId, final boolean latinOnly ) {
        // sampleFlags holds 0 for never measured, 1 for measured with the Latin sample and 2 for
        // measured with the CJK sample. A font is measured again only when the sample kind
        // changes, so calling this twice with the same flag is a no-op.
        if( sampleFlags[fontId] != 0 && ( sampleFlags[fontId] == 1 ) == latinOnly )
            return null;

        sampleFlags[fontId] = latinOnly ? 1 : 2;
        // The canvas is twice the font height plus the 5 px top margin, so glyphs that reach above
        // or below the nominal height still land inside it.
        final Image image = Image.createImage( 150, ( getFont( fontId ).getHeight() << 1 ) + 5 );
        final int height = image.getHeight();
        final int width = image.getWidth();
        final String sample;
        if( latinOnly )
            sample = "abdfgAGQ013&@!#%'";
        else
            sample = "abdfgAQ\u9396\u806f\u7d61\u4eba&@!#%'";

        final Graphics graphics = image.getGraphics();
        graphics.setColor( 0 );
        graphics.setFont( getFont( fontId ) );
        graphics.drawString( sample, 0, 5, Graphics.TOP | Graphics.LEFT );

        final int[] pixels = new int[width * height];
        image.getRGB( pixels, 0, width, 0, 0, width, height );
        // The top-left pixel is taken as the background. It lies above the y 5 draw origin, so no
        // glyph covers it.
        final int background = pixels[0];

        int top = 0;
        boolean found = false;
        for( int y = 0; y < height; y++ ) {
            for( int x = 0; x < width; x++ ) {
                if( pixels[y * width + x] != background ) {
                    found = true;
                    top = y;
                    break;
                }
            }
            if( found )
                break;
        }

        int bottom = 0;
        found = false;
        for( int y = height - 1; y >= 0; y-- ) {
            for( int x = 0; x < width; x++ ) {
                if( pixels[y * width + x] != background ) {
                    found = true;
                    bottom = y;
                    break;
                }
            }
            if( found )
                break;
        }
        // Offset and height come from the inked rows. The sample was drawn at y 5, so the offset
        // is the first ink row relative to the draw origin, less a 2 px margin. The height is the
        // ink span plus 2 px above and 2 px below. Example: ink on rows 8 to 20 gives offset 8 - 7
        // = 1 and height 20 - 6 + 2 = 16. With no ink at all, top and bottom stay 0, giving offset
        // -7 and height 4.
        return new int[] { top - 2 - 5, bottom - ( top - 2 ) + 2 };
    }

    public final void setTextColor( final int color ) {
        this.textColor = color;
    }

    public final int getColorSet() {
        return colorSet;
    }

    /**
     * Switches the colour set and notifies the listeners if it changed.
     *
     * @param set colour set index
     */
    public final void setColorSet( final int set ) {
        // Listeners are told only of a real change, in the order they were added; a listener added
        // twice is told twice.
        if( colorSet != set ) {
            colorSet = set;
            for( int i = 0; i < listeners.size(); i++ )
                ((MainController)listeners.elementAt( i )).colorSetChanged();
        }
    }

    /**
     * Picks the colour of the current colour set from a colour table.
     *
     * @param colors colour table
     * @return colour
     */
    public final int getColor( final int[] colors ) {
        // colorSet indexes the seven-entry tables, so it must stay from 0 to 6.
        return colors[colorSet];
    }
}
