/*
 * Draws one chat entry as a label whose text comes with the sender and a timestamp, styled by a
 * numeric kind. setType chooses the colours, divider lines and sender fields from the data object,
 * builds the timestamp text, and calls rebuildLines. rebuildLines wraps two layouts: a collapsed
 * one with the nick beside the text, and an expanded one with a header row above the wrapped text.
 * paint fills a background that depends on the kind, draws divider lines and, when the message is
 * expanded, draws the timestamp at the top right. A message taller than its container scrolls that
 * container in handleKey before any other key handling.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.ThemeManager;
import com.ralnerex.messenger.ClientInfo;

public class Message extends Label {
	private Object data;
	protected String senderName;
	protected String senderId;
	
    private boolean showTopLine = false;
    private boolean showBottomLine = false;
    
    private boolean hasTimestamp;
    private Object[] timestampLines;
    private int timestampX;
    private int timestampY;
    
    protected ThemeManager theme;
	private int kind;
	private long timestamp;
	/**
	 * Shared by all messages and read once from the theme string %TXT_ME%. It stays null when the
	 * theme returns null or the text "null", and then kinds 3 and 4 get no sender name, so they
	 * get no header row.
	 */
	private static String meLabel;
	/**
	 * Width at the last rebuildLines call. paint also uses it as the width of the background fill
	 * and of the divider lines.
	 */
	private int lastWidth;
	// The two layouts rebuildLines makes, with their heights. Label draws lines while singleLine is
	// on (collapsed) and wrappedLines otherwise.
	private Object[][] collapsedLines;
	private Object[][] expandedLines;
	private int collapsedHeight;
	private int expandedHeight;
	private boolean expanded;
	
	public Message( String text, Navigator navigator, ClientInfo clientInfo, int kind, Object data, long timestamp ) {
		super( "", text, navigator, clientInfo );
		
		// kind is replaced by setType at the end of the constructor, once theme and timestamp are
		// ready, because setType builds the timestamp text and lays out the lines.
		this.kind = 0;
		this.timestamp = -1;
		
		this.hasTimestamp = false;
		this.lastWidth = 0;

		this.data = data;
		
		this.timestamp = timestamp;
		
		setStyle( 8 );
		// a message takes the focus: it scrolls when taller than the chat and fires when chosen
		setFocusable( true );
        
        theme = ThemeManager.getInstance();
        
        setCompact(true);
        
        // A timestamp of -1 means none was given, and the current time is used.
        if (timestamp == -1)  {
        	this.timestamp = Calendar.getInstance().getTime().getTime();
        }
        
        if( meLabel == null ) {
        	String me = theme.getStringOr( "%TXT_ME%", null );
        	if( me != null && !"null".equals( me ) ) {
        		meLabel = me;
        	}
        }
        
        setType(kind);
	}
	
	public final void setData( Object data ) {
		this.data = data;
	}
	
	public final Object getData() {
		return data;
	}    

	/**
	 * Re-wraps only when the width differs from the last layout, so repeated calls with the same
	 * width reuse the lines.
	 */
	protected final void updateIfResized() {
		if( width != lastWidth ) {
			lastWidth = width;
			rebuildLines();
		}
	}
	
	protected void rebuildLines() {
        
    	Object[] nickLines = null;
        int nickWidth = 0;
        Object[] headerLines = new Object[0];
        
        String prefix = " " + getText();
        
		// With no sender name there is no nick column and no header row, and headerLines stays
		// empty.
		if (senderName != null && !senderName.equals("")) {
			// Kinds 5, 4, 1 and 2 wrap the nick in a column a quarter of the inner width wide,
			// then shrink the column to the measured nick width. The text gets a colon prefix in
			// the message colour. Example: with innerWidth 200 the nick wraps at 50; if it
			// measures 34, the text wraps in 200 - indent - 34.
			if (kind == 5 || kind == 4 || 
					kind == 1 || kind == 2) {
				
				nickWidth = innerWidth/4;
				String newNick = "`c0`" + senderName;
				nickLines = RichText.wrap( fontIndex, theme, nickWidth, newNick, clientInfo);
				nickWidth = theme.measureTotalWidth( nickLines, fontIndex);
				
				prefix = ":"+"`c" + Integer.toHexString(getColor()) + "`" + prefix;
			}
        
            // The header shows the name and, when the id differs from it, the id in grey. It wraps
            // in the inner width minus the timestamp width and 2 px.
            String newNick = "`c0`" + senderName;
            if (senderId != null && !senderName.equals(senderId)) {
				newNick += " `c666666`" + senderId;
            }
            
    		int availWidth = innerWidth - 2 - theme.measureTotalWidth(timestampLines, 0);

	        headerLines = RichText.wrap( fontIndex, theme, availWidth, newNick, clientInfo);  
		
		}
        
        int availWidth = innerWidth - indent - nickWidth;
        
        Object[] msgLines = RichText.wrap( fontIndex, theme, availWidth, prefix, clientInfo);
        
        collapsedLines = new Object[1][]; 
		
		// The collapsed layout is one entry holding the nick lines followed by the message lines.
		if (nickLines != null) {
        	collapsedLines[0] = new Object[msgLines.length  + (nickLines != null ? nickLines.length : 0)];
        	System.arraycopy( nickLines, 0, collapsedLines[0], 0, nickLines.length);
        	System.arraycopy( msgLines, 0, collapsedLines[0], nickLines.length, msgLines.length);
        } else {
        	collapsedLines[0] = msgLines;
        }
        
        collapsedHeight = theme.measureHeight( collapsedLines[0], fontIndex);
        
        // With a timestamp, the expanded layout is the header row followed by the text wrapped to
        // the inner width less one space, each line prefixed with a space. The header row counts
        // as tall as the taller of the header and the timestamp.
        if( hasTimestamp ) {
            String tb = "`c" + Integer.toHexString( getColor() ) +
            		    "`" + getText();
        	availWidth = innerWidth - theme.measureTextWidth( " ", ClientInfo.DEFAULT, fontIndex );
        	
            String[] msgTexts = theme.wrapText( tb, availWidth, clientInfo, 0 );
            expandedLines = new Object[ msgTexts.length + 1 ][];
            expandedLines[0] = headerLines;
            expandedHeight = Math.max( theme.measureHeight( headerLines, fontIndex ), theme.measureHeight( timestampLines, fontIndex ) );
            for( int i = 0; i < msgTexts.length; i++ ) {
            	expandedLines[i+1] = new RichText( " " + msgTexts[i], clientInfo ).toItems( true );
            	expandedHeight += theme.measureHeight( expandedLines[i+1], 0 );
            }            
        } else {
        	 // Without a timestamp there is no header row, and the text wraps in the inner width
        	 // minus the indent.
        	 String[] msgTexts = theme.wrapText( getText(), innerWidth - indent, clientInfo, fontIndex);
        	 expandedLines = new Object[msgTexts.length ][];
         
        	 expandedHeight = 0;
        	 for( int i = 0; i < msgTexts.length; i++ ) {
        		 expandedLines[i] = new RichText( msgTexts[i], clientInfo ).toItems( true );
        		 expandedHeight += theme.measureHeight( expandedLines[i], fontIndex );         	    		 
    		 }
        }

		// Kinds 6 and 7 show the expanded layout in both states.
		if( kind == 7 || kind == 6 ) {
			collapsedLines = expandedLines;
			collapsedHeight = expandedHeight;
		}

		lines = collapsedLines;
		wrappedLines = expandedLines;
		lineHeight = collapsedHeight;
		textHeight = expandedHeight;
    }
        	
    /**
     * Label lays the text out through here whenever the text or the width changes.
     */
    protected void layoutLines() {
    	rebuildLines();
    }

    public final boolean isExpanded() {
    	return expanded;
    }

    /**
     * Expanded shows the header row with the timestamp and the whole text; collapsed shows the
     * single row.
     */
    public final void setExpanded( boolean expanded ) {
    	this.expanded = expanded;
    	setSingleLine( !expanded );
    }

    /**
     * Formats the time as (HH:mm) with both fields padded to two digits, so 9:05 becomes
     * "(09:05)". It then lays the lines out again so the header wraps around the timestamp.
     */
    private void buildTimestamp() {
    	Calendar cal = Calendar.getInstance();
    	
		cal.setTime(new Date(timestamp));
		
		int hourValue;
		String hourString = 
			((hourValue = cal.get(Calendar.HOUR_OF_DAY)) < 10) 
				? "0" + hourValue
						: "" + hourValue;
		
		String minuteString = 
			((hourValue = cal.get(Calendar.MINUTE)) < 10) 
			    ? "0" + hourValue
			    		: "" + hourValue;
    	
        timestampLines = new RichText( "(" + hourString + ":" + minuteString + ")", clientInfo ).toItems( false );
        hasTimestamp = true;
        rebuildLines();
    }
    
    public final void setWidth( int newWidth ) {
        if( isExpanded() ) {
        	setExpanded(false);
        } else {
        	setExpanded(true);
        }
        
        int offset = 0;
        
        if( hasTimestamp ) {
            offset = theme.measureTotalWidth( timestampLines, 0 );
        }
        
        super.setWidth( newWidth );
        updateIfResized();
        
        x = 0;
        
        if( hasTimestamp ) {
        	// The timestamp is right-aligned in the inner area. Example: offsetX 8, innerWidth 200
        	// and a timestamp 40 wide give timestampX 166.
        	timestampX = 0 + offsetX + innerWidth - offset - 2;
        	timestampY = y + offsetY;
        	x = 0;
        }
	}
    
    public final void setHeight( int height ) {
        // Every requested height grows by 2 px.
        super.setHeight( height + 2 );
    }
	
    
    public final void setCompact( boolean compact ) {
    	
    	setFlat(compact);
    	
    	// Flat messages get 8 px of horizontal padding, framed ones get 3 px.
    	offsetX = isFlat() ? 8 : 3;
    }

	public final void onFocusGained() {
        if( getContainer() != null ) {
            getContainer().updateScrollLayout();
            // A TwoLineTextItem container is told which expanded message holds the focus.
            if( getContainer() instanceof TwoLineTextItem && isExpanded() ) {
                ((TwoLineTextItem)getContainer()).setFocused( this );
            }
        }
		super.onFocusGained();
	}

	public final void onDrag( int x, int y, int action ) {
		// Drag actions other than 3 are ignored.
		if( action == 3 ) {
			if( isExpanded() ) {
				handleKey( - 1, 8 );
			} else {
                listener.handleEvent( new TabEvent(this, 11, null));
			}
		}
	}
	
    protected final void expandPadding() {
        super.expandPadding();
        // Adds 2 px of spacing on top of the Label padding.
        spacing += 2;
    }
    
	public final boolean handleKey(int key, int action) {
		
		// Only a message taller than the container's inner height scrolls itself. scrollPosition
		// carries 16 fraction bits, so each step is one font-0 line height shifted left by 16.
		if (height > getContainer().innerHeight) {
			if (action == 1) {
				// Action 1 scrolls up. A step that would pass the message top lands 5 px above it,
				// and the next call returns true without scrolling. Example: y 100, position 104
				// and font height 12 give 92 < 100, so scrollY becomes 95.
				int min = y << 16; 
				if (getContainer().scrollPosition < min) {
					return true;
				} else {
					if (getContainer().scrollPosition - (theme.getFontHeight(0) << 16) < min) {
						getContainer().scrollPosition = min - 5 * (1 << 16);
					} else {
						getContainer().scrollPosition -= (theme.getFontHeight(0) << 16);
					}
					getContainer().scrollY = getContainer().scrollPosition >> 16;
				}
				return false;
			} else if (action == 6) {
				// Action 6 mirrors this at the bottom, where max aligns the message bottom with
				// the container bottom and the last step overshoots by 5 px.
				int max = (y + height - getContainer().innerHeight) << 16;
				if (getContainer().scrollPosition > max) {
					return true;
				} else {
					if (getContainer().scrollPosition + (theme.getFontHeight(0) << 16) > max) {
						getContainer().scrollPosition = max + 5 * (1 << 16);
					} else {
						getContainer().scrollPosition += (theme.getFontHeight(0) << 16);
					}
					getContainer().scrollY = getContainer().scrollPosition >> 16;
				}
				return false;
			}
		}
		return super.handleKey(key, action);
	}

	public void paint(Graphics g) {
		// Kind 6 is filled with the selected colour, and kinds 1, 2 and 7 with grey, before the
		// label draws over the fill.
		if (kind == 6)
		{
			int selectedcolor = 0xfffac2;
			g.setColor(selectedcolor);
			g.fillRect( x, y , lastWidth, height);
		}
		else if( kind == 1 || kind == 2 || kind == 7)
		{
			int grey = 0xf0f0f0;
			g.setColor(grey);
			g.fillRect( x, y , lastWidth, height);
		}
		
		if( showTopLine )
		{
			g.setColor(0x999999);		
			g.drawLine( x, y, x + lastWidth - 1, y);
		}
		
		if (showBottomLine ) 
		{
			g.setColor(0x999999);		
			g.drawLine( x, y+height-1, x + lastWidth - 1, y+height-1);
		}
		
		super.paint( g );

        // Drawn after the label text, and only when expanded, at the place setWidth computed.
        if( hasTimestamp && isExpanded() ) {
        	
        	theme.setTextColor(0x666666);
        	theme.drawItems(g, timestampLines, timestampX, timestampY, false, false, 0);
        }
	}
	
	private void applyColor( int color ) {
		setColor(color);
		setShadowColor(color);
	}
	
	/**
	 * Clears both divider lines, then sets the colours, the sender and the timestamp for the kind.
	 * Kinds not listed keep their current colours.
	 */
	public final void setType(int kind) {
		this.kind = kind;
		showTopLine = false;
		showBottomLine = false;
		
		switch(kind) {
		case 0 :
		case 5 :
			applyColor(0x8090);
			// A String is taken as the name, and a Contact gives both the display name and the id.
			// Any other data leaves the previous sender fields.
			if (data  instanceof String) {
				senderName = (String)data;
            } else if (data instanceof Contact) {
            	Contact node = (Contact) data;
            	
                senderName = node.getDisplayName();
                senderId = node.getId();
            }
			buildTimestamp();
			
			break;
		// Kind 2 falls through into kind 1 and only adds the bottom line.
		case 2:
			showBottomLine = true;
		case 1:
			
			applyColor(0x666666);
            if (data  instanceof String) {
				senderName = (String)data;
            } else if (data instanceof Contact) {
            	Contact node = (Contact) data;
            	
                senderName = node.getDisplayName();
                senderId = node.getId();
            }
            
            Calendar cal = Calendar.getInstance();
        	
	        cal.setTime(new Date(timestamp));
 
	        String msg = "(";

	        // Day and month are not padded, but hour and minute are padded to two digits.
	        msg += cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH)+1) + "/" +cal.get(Calendar.YEAR);
	             
	        int timeValue = cal.get(Calendar.HOUR_OF_DAY);
	       
	        msg +=  " " + ((timeValue < 10) ? "0" + timeValue : "" + timeValue) + ":"; 
	           
	        timeValue = cal.get(Calendar.MINUTE);
	     	
	    	msg += ((timeValue < 10) ? "0" + timeValue : "" + timeValue);
	    	
	    	msg += ")";
            
	    	timestampLines = new RichText( msg, clientInfo ).toItems( false );
	        
	        hasTimestamp = true;
	    
	    	rebuildLines();
	    	break;
			
		case 3:
		case 4:
			
			applyColor(0xf06000);
			// Kinds 3 and 4 require data to be a ContactItem.
			ContactItem item = (ContactItem) data;
			// Own messages use the theme's label for the user as the name and the item's user name
			// as the id.
			senderName = meLabel;
			senderId = item.getUserName();
			
			buildTimestamp();
			break;
			
		case 6:
			{
				applyColor(0x666666);
				// Kind 6 is framed, while kind 7 below is flat.
				setCompact(false);	
				showTopLine = true;
				showBottomLine = true;
			}
			break;
		case 7:
			{
			applyColor(0x808080);
			setCompact(true);
			showTopLine = true;
			showBottomLine = true;
			}
			break;
		}
		
		// Lays the lines out again after the changes for the kind, even where a timestamp builder
		// already did.
		rebuildLines();
	}
	
	public final int getType() {
		return kind;
	}
}
