/*
 * Holds a list item with a primary and a secondary text, split into markup lines whose widths,
 * margins and heights are cached for whoever draws it. setTexts and setHighlight both refill that
 * cache through computeLayout, and the highlight variant lays out an altered primary text while
 * the stored one stays unchanged. The item also carries an attachment, a vector of sub-items and
 * an owning container. Its pending flag, once started through startPending, clears itself on the
 * first isPending call made after the elapsed Clock value passes 3500.
 */
package unnamed;

import java.util.Vector;

import com.ralnerex.messenger.MarkupText;
import com.ralnerex.messenger.ResourceManager;

public class ChatMessageItem extends Form
{
    private String highlight;
    private String primaryText;
	private String secondaryText;
	private Object[] primaryLines;
	private Object[] secondaryLines;
    private int primaryWidth;
	private int secondaryWidth;
	private int primaryMargin;
	private int secondaryMargin;
	private int primaryHeight;
	private int secondaryHeight;
	protected FormContainer parent;
    
    private Object attachment;
	
    private boolean busy;
    private boolean timed;
	private long pendingStartTime;
    
    private final Vector items;
    
	public ChatMessageItem( String name, String primary, String secondary, Theme theme ) 
	{
		super( name, theme );

        highlight = null;
        busy = false;
        timed = false;
       
        setFlags( 1 );
		setUpdated(true);
        
        setTexts( primary, secondary );
        
        items = new Vector();
	}

	public final void setTexts( String primary, String secondary ) {
	    primaryText = primary;
        secondaryText = secondary;
		computeLayout( primaryText, secondaryText );
	}
	
	/**
	 * Splits each text with MarkupText and measures it in font 0. The primary width gets 10 px of
	 * slack and a 5 px margin, and the secondary width gets 2 px and a 1 px margin. Only the
	 * cached fields change, never primaryText or secondaryText.
	 */
	private void computeLayout( String primary, String secondary ) {
	    ResourceManager helper = ResourceManager.getInstance();
	    MarkupText lTexts = new MarkupText( primary );
        primaryLines = lTexts.toLines(false);
        primaryWidth = helper.measureWidth( primaryLines, 0 );
        primaryWidth += 10;
        primaryMargin = 5;
        primaryHeight = helper.measureHeight( primaryLines, 0 );
        
        MarkupText sTexts = new MarkupText( secondary );
        secondaryLines = sTexts.toLines(false);
        secondaryWidth = helper.measureWidth( secondaryLines, 0 );
        secondaryWidth += 2;
        secondaryMargin = 1;
        secondaryHeight = helper.measureHeight( secondaryLines, 0 );
	}
	
    public final void setHighlight( String word ) {
        // The layout is rebuilt only when the word really changes, either to a different non-null
        // word or to null after a word was set. Passing the same word twice does nothing.
        if( ( word != null && !word.equals( highlight ) ) ||
            ( word == null && highlight != null ) ) {
            highlight = word;
            if( highlight != null ) {
                //inject highlight
                int open = primaryText.indexOf("`");
                int close = primaryText.indexOf("`", open+1);
                String prefix = primaryText.substring(close+1);
                String injected = "`i" + word + "`" + prefix;
                
                computeLayout( injected, secondaryText );
            } else {
                computeLayout( primaryText, secondaryText );
            }
        }
    }
    
    /**
     * The first container passed in is remembered. Later calls still reach the superclass but
     * leave parent as it is; only setOwner replaces it.
     */
    public void setParent(FormContainer parent) {
        super.setParent(parent);
        if (this.parent == null) {
            this.parent = parent;
        }
    }

	public final Object[] getPrimaryLines() {
		return primaryLines;
	}

	public final Object[] getSecondaryLines() {
		return secondaryLines;
	}

	public final int getPrimaryWidth() {
		return primaryWidth;
	}

	public final int getSecondaryWidth() {
		return secondaryWidth;
	}
    
    public final int getPrimaryMargin() {
        return primaryMargin;
    }

    public final int getSecondaryMargin() {
        return secondaryMargin;
    }

    public final int getPrimaryHeight() {
		return primaryHeight;
	}

	public final int getSecondaryHeight() {
		return secondaryHeight;
	}
    
    public FormContainer getParent() {
        return parent;
    }
    
    public final void setOwner( FormContainer  owner ) {
        parent = owner;
    }
    
    public final Object getData() {
        return attachment;
    }
    
    public final void setData( Object att ) {
        attachment = att;
    }
    
	public final boolean isPending() {
        // Expiry is checked lazily, so the flag stays set until something asks after the elapsed
        // value exceeds 3500. A pending state set through setPending alone never expires here.
        if( timed && ( (int)getElapsed() > 3500 ) ) {
            busy = false;
            timed = false;
            pendingStartTime = 0;
        }
        return busy;
	}

	/**
	 * Setting true restarts the clock. Setting false leaves timed and pendingStartTime as they
	 * were.
	 */
	public final void setPending(boolean isPending) {
		busy = isPending;
        if( busy ) {
            pendingStartTime = Clock.now();
        }
    }

	public final void startPending() {
        setPending( true );
        timed = true;
	}
    
	/**
	 * Difference between Clock.now and the last setPending(true) start, cast to int.
	 */
	public final int getElapsed() {
		return (int)( Clock.now() - pendingStartTime );
	}
    
    public final Vector getItems() {
        return items;
    }

}
