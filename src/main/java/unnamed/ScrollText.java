/*
 * Displays flat label text with 4 px padding and no scrollbar of its own. Scrolling moves the
 * container's scroll position in handleKey, kept between the item's top and bottom.
 */
package unnamed;

import com.ralnerex.messenger.ThemeManager;

/**
 * An item that scrolls its container line by line on up and down actions
 *
 */
public final class ScrollText extends Label {

    public ScrollText( String id, String text, Navigator navigator ) {
        super( id, text, navigator );
        hasScrollbar = false;
        setStyle( 1 );
        setFlat( true );
        offsetX = 4;
        // Labels take no focus; this one must, for the up and down actions to reach handleKey.
        setFocusable( true );
    }
	
	/**
	 * Returns false for the up and down actions it consumes and true for all others, and passes
	 * nothing on to Label. The position is clamped between y<<16 and (y + height -
	 * innerHeight)<<16. Example: y 40, height 300 and innerHeight 200 give a bottom limit of
	 * 140<<16.
	 */
	public final boolean handleKey(int key, int action) {
          if (action == 1 || action == 6) {
              if (height > getContainer().innerHeight) {
                  if (action == 1) {
                      getContainer().scrollPosition -= ThemeManager.getInstance().getFontHeight( 0 ) << 16;
                      if (getContainer().scrollPosition < (y << 16)) {
                          getContainer().scrollPosition = y << 16;
                      }
                      getContainer().scrollY = getContainer().scrollPosition >> 16;
                  } else if (action == 6) {
                      getContainer().scrollPosition += ThemeManager.getInstance().getFontHeight( 0 ) << 16;
                      if (getContainer().scrollPosition > ((y + height - getContainer().innerHeight) << 16)) {
                          getContainer().scrollPosition = (y + height - getContainer().innerHeight) << 16;
                      }
                      getContainer().scrollY = getContainer().scrollPosition >> 16;
                  }
              } else {
                  // When the text fits, the container scrolls back to 0 instead.
                  getContainer().scrollTo( 0 );
              }
			return false;
		}
		return true;
	}
}
