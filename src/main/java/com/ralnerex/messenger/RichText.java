package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.CachedStripImage;
import unnamed.StateImage;

/**
 * Turns a marked up text into the items ThemeManager measures and draws: Strings for text,
 * Integers for a colour change and Drawables for icons and emoticons.
 *
 * <ul>
 * <li>`iname` an image of the theme, `iname.3` a strip of 3 frames that animates, `iname.3/1`
 * frame 1 of such a strip</li>
 * <li>`cRRGGBB` a colour in hex</li>
 * </ul>
 *
 * Other commands between back quotes are dropped.
 */
public final class RichText {

    private final String text;
    private final ClientInfo context;

    public RichText( final String text ) {
        this( text, null );
    }

    /**
     * @param text marked up text
     * @param context network whose emoticons are shown, null for none
     */
    public RichText( final String text, final ClientInfo context ) {
        this.text = text;
        this.context = context;
    }

    /**
     * Parses the text.
     *
     * @param emoticons replace the emoticon codes of the context's network by their images
     * @return items in drawing order
     */
    public final Object[] toItems( final boolean emoticons ) {
        final Vector items = new Vector();
        final Vector codes = emoticons && context != null ? EmoticonRegistry.forOwner( context ).getCodes() : null;
        int pos = 0;
        while( pos < text.length() ) {
            final int start = text.indexOf( '`', pos );
            if( start < 0 ) {
                addText( items, text.substring( pos ), codes );
                break;
            }
            addText( items, text.substring( pos, start ), codes );
            int end = text.indexOf( '`', start + 1 );
            if( end < 0 )
                end = text.length();
            addCommand( items, text.substring( start + 1, end ) );
            pos = end + 1;
        }
        final Object[] result = new Object[items.size()];
        items.copyInto( result );
        return result;
    }

    /**
     * The items of the text that fit in one line of the given width; a text that is too wide is
     * cut and ends in ThemeManager.ellipsis ("...").
     */
    public static Object[] wrap( final int fontId, final ThemeManager theme, final int maxWidth, final String text, final ClientInfo context ) {
        final Object[] items = new RichText( text, context ).toItems( true );
        if( theme.measureTotalWidth( items, fontId ) <= maxWidth )
            return items;

        final int available = maxWidth - ThemeManager.ellipsisWidths[fontId];
        final Vector line = new Vector();
        int width = 0;
        for( int i = 0; i < items.length; i++ ) {
            final Object item = items[i];
            final int itemWidth = theme.measureWidth( item, fontId );
            if( width + itemWidth > available ) {
                if( item instanceof String ) {
                    String part = (String)item;
                    while( part.length() > 0 && width + theme.measureWidth( part, fontId ) > available )
                        part = part.substring( 0, part.length() - 1 );
                    if( part.length() > 0 )
                        line.addElement( part );
                }
                break;
            }
            line.addElement( item );
            width += itemWidth;
        }
        for( int i = 0; i < ThemeManager.ellipsis.length; i++ )
            line.addElement( ThemeManager.ellipsis[i] );

        final Object[] result = new Object[line.size()];
        line.copyInto( result );
        return result;
    }

    /**
     * Adds the item of one command; a command whose value does not parse (a back quote typed in a
     * message) adds nothing.
     */
    private static void addCommand( final Vector items, final String command ) {
        if( command.length() < 2 )
            return;
        final String value = command.substring( 1 );
        try {
            if( command.charAt( 0 ) == 'c' ) {
                items.addElement( new Integer( Integer.parseInt( value, 16 ) ) );
            } else if( command.charAt( 0 ) == 'i' ) {
                final int dot = value.lastIndexOf( '.' );
                if( dot < 0 ) {
                    items.addElement( new StateImage( value ) );
                    return;
                }
                final int slash = value.indexOf( '/', dot );
                final int frames = Integer.parseInt( value.substring( dot + 1, slash < 0 ? value.length() : slash ) );
                final StateImage image = new StateImage( value.substring( 0, dot ), frames );
                if( slash >= 0 ) {
                    image.setAnimated( false );
                    image.setFrameIndex( Integer.parseInt( value.substring( slash + 1 ) ) );
                }
                items.addElement( image );
            }
        } catch( NumberFormatException e ) {
        }
    }

    /**
     * Adds a plain run of text, split at the longest emoticon code found at each position.
     */
    private void addText( final Vector items, final String run, final Vector codes ) {
        if( run.length() == 0 )
            return;
        if( codes == null || codes.isEmpty() ) {
            items.addElement( run );
            return;
        }
        final EmoticonRegistry registry = EmoticonRegistry.forOwner( context );
        int plainStart = 0;
        int i = 0;
        while( i < run.length() ) {
            String found = null;
            for( int c = 0; c < codes.size(); c++ ) {
                final String code = (String)codes.elementAt( c );
                if( run.startsWith( code, i ) && ( found == null || code.length() > found.length() ) )
                    found = code;
            }
            final CachedStripImage image = found == null ? null : registry.getSource( found );
            if( image == null ) {
                i++;
                continue;
            }
            if( i > plainStart )
                items.addElement( run.substring( plainStart, i ) );
            items.addElement( image );
            i += found.length();
            plainStart = i;
        }
        if( plainStart < run.length() )
            items.addElement( run.substring( plainStart ) );
    }
}
