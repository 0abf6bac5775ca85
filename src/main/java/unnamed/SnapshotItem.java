package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ThemeManager;

/**
 * Shows an image centred in a padded box, or a fallback source when no Image is given.
 */
public final class SnapshotItem extends StyledItem {

	//represents the image shown
	private Image image;
    private Drawable fallbackImage;
    private String imageName;
	//the image width & height
	private int imageWidth;
	private int imageHeight;
    
    private boolean enlarged;
    private boolean centered = true;
    
    public SnapshotItem( String name, String image, Navigator navigator ) {
        super(name, navigator);
        setFlat(true);
        setStyle( 2 );
        setBorderStyle(1);
        hasScrollbar = false;
        this.image = ThemeManager.getInstance().getImage(image);
        // Only this constructor keeps the name, so only images created this way can be reloaded in
        // paint after clearImage.
        imageName = image;
        measure();
    }

    public SnapshotItem( String name, Image image, Navigator navigator ) {
        super(name, navigator);
        setFlat(true);
        setStyle( 2 );
        setBorderStyle(1);
        hasScrollbar = false;
        this.image = image;
        measure();
    }

    public SnapshotItem( String name, Drawable source, Navigator navigator ) {
        super(name, navigator);
        setFlat(true);
        setStyle( 2 );
        setBorderStyle(1);
        hasScrollbar = false;
        fallbackImage = source;
        measure();
    }
    
    /**
     * When not enlarged, the box is the image size plus 10. For example, a 16x16 image gives
     * 26x26.
     */
    private void measure() {
        if( image != null ) {
    		imageWidth = image.getWidth();
    		imageHeight = image.getHeight();
        } else if( fallbackImage != null ) {
            imageWidth = fallbackImage.getWidth();
            imageHeight = fallbackImage.getHeight();
        }
        if( !enlarged ) {
            offsetX = 2;
            offsetY = 2;

            setWidth( imageWidth + 10 );
            setHeight( imageHeight + 10 );
        }
    }
    
    /**
     * Fixes the size at 31x31. measure then leaves that size unchanged because enlarged is set.
     */
    public final void enlarge() {
        enlarged = true;
        int minSize = 31;
        setWidth( minSize );
        setHeight( minSize );
        measure();
    }

    public final void onDrag( int x, int y, int type ) {
		if( type == 3 ) {
            if( listener != null ) {
                listener.handleEvent( new TabEvent(this, 1, null) );
            }
		}
	}
    
	public final void paint( Graphics g ) {
        if( image == null && imageName != null ) {
            //reload the image if it was cleared
            image = ThemeManager.getInstance().getImage( imageName );
        }
        
        super.paint( g );
        
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        
        if( enlarged ) {
            // Clips 5 pixels inside each edge so an enlarged image stays within its border.
            g.clipRect( x + 5, y + 5, 
                        width - 10, height - 10 );
        }
        
        if( image != null ) {
    		// Centres the image in the inner area; >> 1 halves the leftover space.
    		g.drawImage( image, x + offsetX + 
    				( ( innerWidth - imageWidth ) >> 1 ), 
    				y + offsetY + 
    				( ( innerHeight - imageHeight ) >> 1 ),
    				Graphics.TOP | Graphics.LEFT );
        } else if( fallbackImage != null ) {
            fallbackImage.draw( g, x + offsetX + 
    				( ( innerWidth - imageWidth ) >> 1 ), 
    				y + offsetY + 
    				( ( innerHeight - imageHeight ) >> 1 ) );
        }

        if( enlarged ) {
            // Restores the caller's clip so later painting is not clipped.
            g.setClip( clipX, clipY, clipW, clipH );
        }
	}
    
    public final void clearImage() {
        image = null;
    }

    /**
     * Shows another image; it is not reloaded by name after clearImage.
     */
    public final void setImage( Image image ) {
        this.image = image;
        imageName = null;
        measure();
    }

    /**
     * Loads the named image again, for example after the theme images were dropped, and shows it
     * from the start.
     */
    public final void restart() {
        if( imageName != null ) {
            image = ThemeManager.getInstance().getImage( imageName );
            measure();
        }
        repaint();
    }

    /**
     * A centred item takes the width its container gives it and centres the image in it; otherwise
     * the box keeps the image width plus the padding, at the left.
     */
    public final void setCentered( boolean centered ) {
        this.centered = centered;
        setWidth( width );
    }

    public final void setWidth( int width ) {
        super.setWidth( centered || imageWidth == 0 ? width : Math.min( width, imageWidth + 10 ) );
    }
}
