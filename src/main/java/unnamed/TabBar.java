package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ChatEntry;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;

/**
 * Horizontal bar of selectable tabs
 */
public final class TabBar extends StyledItem {

	/** spacing between tabs */
	private int tabSpacing = 4;

	/** the selected tab, only one may be selected at a time */
	private TwoLineTextItem selectedTab;

	/** height of this tabbar (bottom bar, top of a tab and the highest of font and icon) */
	private int barHeight;

	/** the tabs */
	private final Vector tabs;

	/** how much the tabs have been scrolled */
	private int scrollOffset;

	/** offset of tabs from left of tabbar */
	private int edgeMargin = 10;

	/** left arrow for "rewinding" tabs */
	private Image leftArrow;

	/** right arrow for "winding" tabs */
	private Image rightArrow;

	/** bar at the bottom of tabs */
	private Image bottomBar;

	// Immutable resources
	private Image leftTab;
	private Image leftTabActive;
	private Image leftUpTab;
	private Image leftUpTabActive;
	private Image rightTab;
	private Image rightTabActive;
	private Image rightUpTab;
	private Image rightUpTabActive;
	private Image upTab;
	private Image upTabActive;

	/** flag indicating if tabs are hidden on the left */
	private boolean hasLeftOverflow;

	/** flag indicating if tabs are hidden on the right */
	private boolean hasRightOverflow;

	/** reference to the shared theme resources */
	private final ThemeManager resources;

	/**
	 * Constructor
	 * @param id id of the item
	 * @param navigator navigator that receives the events of this item
	 */
	public TabBar(final String id, final Navigator navigator) {
		super(id, navigator);
		setStyle(0);
		setFocusable(false);
		hasScrollbar = false;

		resources = ThemeManager.getInstance();

		// Load images
		leftArrow = resources.getImage("arrow_left");
		rightArrow = resources.getImage("arrow_right");
		bottomBar = resources.getImage("tab-bottombar");
		leftTab = resources.getImage("tab-l");
		leftTabActive = resources.getImage("tab-l_active");
		leftUpTab = resources.getImage("tab-lu");
		leftUpTabActive = resources.getImage("tab-lu_active");
		rightTab = resources.getImage("tab-r");
		rightTabActive = resources.getImage("tab-r_active");
		rightUpTab = resources.getImage("tab-ru");
		rightUpTabActive = resources.getImage("tab-ru_active");
		upTab = resources.getImage("tab-u");
		upTabActive = resources.getImage("tab-u_active");

		// Compute bar height
		final int fontHeight = resources.getFontHeight(0);
		int iconHeight = resources.getImage("acc_mngmnt").getHeight();

		// Larger tabs on big touch screens
		if (GameCanvas.isTouchDevice() && GameCanvas.getScreenWidth() > 300 && GameCanvas.getScreenHeight() > 300) {
			iconHeight += 15;
			tabSpacing += 10;
		}

		// Bar height is the bottom bar, the tab's top edge, the taller of font and icon, plus one
		// pixel; e.g. 4 + 6 + max(14, 16) + 1 = 27.
		barHeight = bottomBar.getHeight() + leftUpTab.getHeight() + Math.max(fontHeight, iconHeight) + 1;
		// The item's height is the bar height, so layout reserves room for the whole bar.
		height = barHeight;

		// Empty tabs list
		tabs = new Vector();
		// The selected tab's content starts below the bar.
		offsetY = barHeight;
	}

	/**
	 * @return bar height
	 */
	public int getBarHeight() {
		return barHeight;
	}

	public void updateScrollLayout() {
		super.updateScrollLayout();

		// Clip height to make testing for visibility easier
		for (final Enumeration e = tabs.elements(); e.hasMoreElements();) {
			final TwoLineTextItem tab = (TwoLineTextItem)e.nextElement();
			// Each tab gets this bar's clip height and width before its own layout.
			tab.setClipHeight(clipHeight);
			tab.setWidth(width);
			tab.updateScrollLayout();
		}

		// Offsets are recomputed after the tabs are laid out, because they depend on the tabs'
		// header sizes and the widths just set.
		updateScroll();
	}

	/**
	 * Force update of scrolling offsets
	 */
	public void setWidth(final int width) {
		super.setWidth(width);
		// Changing the width changes which tabs fit, so the whole layout and the scroll offset are
		// redone.
		updateScrollLayout();
	}

	/**
	 * Find a specified element in a tab
	 * @param nameOrFilter name or filter to find
	 * @return a component that is found on any tab with the same filter as specified
	 */
	public Component findTab(final String nameOrFilter) {
		Component component;

		for (final Enumeration e = tabs.elements(); e.hasMoreElements();) {
			// Tabs are searched in bar order, and the first match wins.
			if ((component = ((TwoLineTextItem)e.nextElement()).find(nameOrFilter)) != null) {
				return component;
			}
		}

		return null;
	}

	/**
	 * Lookup a tab by title
	 * @param title the tab's title
	 * @return the tab or null on failure
	 */
	public TwoLineTextItem getTab(final String title) {
		for (final Enumeration e = tabs.elements(); e.hasMoreElements();) {
			TwoLineTextItem tab;
			// Tabs are matched on toString(); a null title matches nothing.
			if ((tab = (TwoLineTextItem)e.nextElement()).toString().equals(title)) {
				return tab;
			}
		}

		return null;
	}

	/**
	 * Add a tab
	 * @param tab the tab to add
	 */
	public void addTab(final TwoLineTextItem tab) {
		// Integer.MAX_VALUE is clamped to the tab count below, so the tab is appended.
		insertTab(tab, Integer.MAX_VALUE);
	}

	/**
	 * Insert a tab at the specified index
	 * @param tab the tab to insert
	 * @param index index
	 */
	public void insertTab(final TwoLineTextItem tab, int index) {
		if (tab == null) {
			return;
		}

		// Tabs never take focus themselves; selection goes only through selectTab.
		tab.setFocusable(false);

		// Out-of-range indexes are clamped to [0, size]; e.g. -3 inserts first and 99 appends.
		if (index > tabs.size()) {
			index = tabs.size();
		} else if (index < 0) {
			index = 0;
		}

		tabs.insertElementAt(tab, index);

		// Select the first tab that is added
		if (getChildren().size() == 0) {
			select(tab);
		}
	}

	/**
	 * Get the index of the currently selected tab
	 * @return the index of the currently selected tab or -1 on failure
	 */
	public int getSelectedIndex() {
		// Returns -1 while no tab is selected.
		return tabs.indexOf(selectedTab);
	}

	/**
	 * Select a tab
	 * @param tab the tab to select
	 */
	public void select(final TwoLineTextItem tab) {
		// While the selected TabGroup is neither idle nor finished, the call is ignored entirely
		// and no selection is remembered.
		if (selectedTab instanceof TabGroup && !((TabGroup)selectedTab).isIdle() && !((TabGroup)selectedTab).isFinished()) {
			// User is interacting with content, no other tabs can be selected at this point
			return;
		}

		// The current tab's focused component is remembered even when the requested tab is unknown
		// or already selected.
		if (selectedTab != null) {
			// Keep track of the selected component in the current tab, so we can return to it later
			for (final Enumeration e = selectedTab.getChildren().elements(); e.hasMoreElements();) {
				final Component component = (Component)e.nextElement();

				if (component.isFocused()) {
					selectedTab.setFocused(component);
					break;
				}
			}
		}

		// An unknown tab, or the tab already selected, changes nothing and fires no events.
		if (tabs.contains(tab) && tab != selectedTab) {
			// The selection stack holds only the selected tab, which handleKey reads as its first
			// element.
			getChildren().removeAllElements();
			addItem(tab);

			// Remember the previous selection
			final TwoLineTextItem oldTab = selectedTab;
			selectedTab = tab;
			// Once the bar has a size, the tab shown now is laid out in it, so its rows show the first
			// time it is chosen.
			if (width > 0) {
				updateScrollLayout();
			}
			// Must follow the assignment, since updateScroll centres whatever selectedTab is.
			updateScroll();
			// The event for the new tab always fires before the event for the old one.
			fireEvent(new TabEvent(this, 1, tab));

			// Cancel old selection
			if (oldTab != null) {
				fireEvent(new TabEvent(this, 2, oldTab));
			}
		}
	}

	/**
	 * Notify the currently selected tab
	 */
	protected void notifySelected() {
		if (selectedTab != null) {
			// Re-sends the event for the current tab without changing the selection.
			fireEvent(new TabEvent(this, 1, selectedTab));
		}
	}

	/**
	 * Remove a tab based on a specified tab object
	 * @param tab the tab to remove
	 */
	public void close(final TwoLineTextItem tab) {
		final int index;
		if ((index = tabs.indexOf(tab)) >= 0) {
			tabs.removeElementAt(index);

			// Try to keep the same index range that was selected
			int newIndex = index;
			// The tab that moved into the removed index is selected, or the new last tab; e.g.
			// removing C from [A, B, C] selects B. This happens even when the removed tab was not
			// the selected one.
			if (newIndex >= tabs.size()) {
				newIndex--;
			}

			if (newIndex >= 0) {
				select((TwoLineTextItem)tabs.elementAt(newIndex));
			} else {
				// Only reached when the last tab has been removed.
				removeAllItems();
				selectedTab = null;
			}
		}
	}

	/**
	 * Clear all tabs and items
	 */
	public void clearTabs() {
		tabs.removeAllElements();
		removeAllItems();
		selectedTab = null;
	}

	/**
	 * Update scrolling stats of tabbar
	 */
	private void updateScroll() {
		// Determine the total width of all tabs and center the selected one
		int headerWidth;
		int barWidth = 0;
		TwoLineTextItem tab;

		for (final Enumeration e = tabs.elements(); e.hasMoreElements();) {
			tab = (TwoLineTextItem)e.nextElement();
			// A tab's horizontal extent is its top width when selected and its bottom width
			// otherwise, the same measure drawTab, paint and onDrag use.
			headerWidth = (tab == selectedTab ? tab.getTopWidth() : tab.getBottomWidth());

			if (tab == selectedTab) {
				final int offset = tabSpacing + (headerWidth >> 1);
				final int visibleWidth = innerWidth - (edgeMargin << 1);
				// This centres the selected tab in the visible area; e.g. innerWidth 240 and
				// margin 10 give 220. A tab starting at 100 with header 40 and spacing 4 has
				// offset 24, so scrollOffset = -124 + 110 = -14.
				scrollOffset = -(barWidth + offset) + (visibleWidth >> 1);
			}

			// Each tab takes spacing on both sides of its header.
			barWidth += tabSpacing + headerWidth + tabSpacing;
		}

		// Show all tabs if they fit in the tab bar's maximum allowed width
		if (barWidth < innerWidth - (edgeMargin << 1)) {
			scrollOffset = 0;
			hasLeftOverflow = false;
			hasRightOverflow = false;
		} else {
			hasLeftOverflow = true;
			hasRightOverflow = true;

			// A positive offset would leave a gap before the first tab, so it is pinned to 0, and
			// the left arrow is dropped.
			if (scrollOffset > 0) {
				scrollOffset = 0;
				hasLeftOverflow = false;
			} else if (scrollOffset < -(barWidth - innerWidth + (edgeMargin << 1))) {
				hasRightOverflow = false;
			}
		}
	}

	/**
	 * Handle a drag event, selecting a tab when it's dropped on one
	 */
	public void onDrag(final int x, final int y, final int type) {
		// Tap bar handling, when scrolling through tabs
		if (y > 0 && y < barHeight) {
			// Inside the bar only type 3 is acted on; other types are ignored there.
			switch (type) {
				case 3:
					// Hit any tab? Determine the tab to select based on the x position
					final int staticWidth = tabSpacing;
					// Starts from the same x as paint, so the hit areas line up with the drawn
					// tabs.
					int barWidth = this.x + edgeMargin + scrollOffset;
					TwoLineTextItem tab;

					for (final Enumeration e = tabs.elements(); e.hasMoreElements();) {
						tab = (TwoLineTextItem)e.nextElement();
						final int dynamicWidth = (tab == selectedTab ? tab.getTopWidth() : tab.getBottomWidth());
						// Paint shifts tabs left by edgeMargin when nothing is hidden on the left,
						// and this offset matches that shift.
						final int offset = this.hasLeftOverflow ? 0 : this.edgeMargin;

						// Both ends are inclusive, so a point on a shared edge selects the earlier
						// tab.
						if (x + offset >= barWidth && x + offset <= barWidth + staticWidth + dynamicWidth + staticWidth) {
							// Select the tab that was hit
							select(tab);
							return;
						}

						barWidth += staticWidth + dynamicWidth + staticWidth;
					}

					break;
			}
		} else {
			// Let the super item handle drag events outside the tab bar
			super.onDrag(x, y, type);
		}
	}

	/**
	 * Handle special key input
	 */
	public boolean handleKey(final int keyCode, final int gameAction) {
		// Allow scrolling, left and right tab keys, or ignore
		if (gameAction == 2 || gameAction == 5) {
			// Navigation keys act only once a tab is on the selection stack; otherwise they go to
			// the selected tab.
			if (getChildren().size() > 0) {
				if (selectedTab instanceof TabGroup && !((TabGroup)selectedTab).isIdle() && !((TabGroup)selectedTab).isFinished()) {
					// User is interacting with content, no other tabs can be selected at this point
					return true;
				}

				// A toggled tab is untoggled before moving away, even when there is no tab to move
				// to.
				if (selectedTab instanceof ToggleTab) {
					final ToggleTab selectedMenuTab = (ToggleTab)selectedTab;

					if (selectedMenuTab.isToggled()) {
						selectedMenuTab.setToggled(false);
					}
				}

				// Action 2 moves to the previous tab and action 5 to the next.
				int index = tabs.indexOf(getChildren().firstElement()) + (gameAction == 2 ? -1 : 1);

				// There is no wrap-around at either end.
				if (index >= 0 && index < tabs.size()) {
					final TwoLineTextItem newTab = (TwoLineTextItem)tabs.elementAt(index);

					if (newTab instanceof ToggleTab) {
						final ToggleTab tab = (ToggleTab)newTab;

						// Enforce some tabs to toggle an item
						if (tab.isToggleDisabled() == false && tab.isToggled() == false) {
							tab.setToggled(true);
						}
					}

					select(newTab);
				}

				// Navigation keys return false here even when the index was out of range.
				return false;
			}
		}

		// By default handle key input to the selected tab
		return selectedTab != null ? selectedTab.handleKey(keyCode, gameAction) : true;
	}

	/**
	 * Draw a tab
	 * @param g graphics context to use when drawing
	 * @param x position of tab
	 * @param tab tab to draw
	 */
	private void drawTab(final Graphics g, final int x, final TwoLineTextItem tab) {
		final Object[] items;
		int textX, textY;
		// The first tab is drawn without left edge images so that it sits flush with the bar's
		// start.
		final boolean leftTabCutoff = tabs.firstElement() == tab;

		// Update the typing state of the tab's contact
		if (tab.getData() instanceof ChatEntry) {
			final ChatEntry item = (ChatEntry)tab.getData();
			final Contact friend = item.getContact();

			if (friend != null) {
				boolean isTyping;
				final long duration = friend.getTypingUntil();

				// A typing-until value of 0 means not typing, -1 means typing with no end, and any
				// other value is an end time in milliseconds.
				if (duration != 0) {
					// Check if the friend is still typing
					if (duration == -1 || duration > System.currentTimeMillis()) {
						isTyping = true;
					} else {
						isTyping = false;

						// Reset typing status
						friend.setTyping(0L);
					}
				} else {
					isTyping = false;
				}

				// Update typing filter to show/hide the typing icon on the tab
				if (isTyping) {
					tab.setFilter("typing");
				} else {
					tab.setFilter(null);
				}
			}
		}

		// The selected tab starts at y and spans the full height; other tabs start 4 pixels lower
		// and end 1 pixel above the bottom bar.
		if (tab == selectedTab) {
			// Selected tab
			items = tab.getTopItems();
			final int tabWidth = tab.getTopWidth() + 1;
			textX = tab.getTopPadding();
			// textY is passed to drawItems as the vertical position; e.g. y 0, barHeight 27,
			// bottom bar 4 and topHeight 15 give (27 - 4 - 15) / 2 + 1 = 5.
			textY = y + (barHeight - bottomBar.getHeight() - tab.getTopHeight()) / 2 + 1;

			// The outline is the header plus one pixel, with spacing on both sides.
			final int activeTabWidth = tabWidth + (2 * tabSpacing);
			int leftUpWidth;
			int leftWidth;

			if (leftTabCutoff) {
				leftUpWidth = 0;
				leftWidth = 0;
			} else {
				leftUpWidth = leftUpTabActive.getWidth();
				leftWidth = leftTabActive.getWidth();
				g.drawImage(leftUpTabActive, x, y, Graphics.TOP | Graphics.LEFT);
			}

			// The edge is tiled between the corner images, so the corner widths must not exceed
			// the tab width.
			ThemeManager.tileHorizontally(upTabActive, x + leftUpWidth, y, activeTabWidth - leftUpWidth - rightUpTabActive.getWidth(), g);
			g.drawImage(rightUpTabActive, x + activeTabWidth - rightUpTabActive.getWidth(), y, Graphics.TOP | Graphics.LEFT);

			if (!leftTabCutoff) {
				ThemeManager.tileVertically(leftTabActive, x, y + leftUpTabActive.getHeight(), barHeight - bottomBar.getHeight()
						- leftUpTabActive.getHeight(), g);
			}

			ThemeManager.tileVertically(rightTabActive, x + activeTabWidth - rightTabActive.getWidth(), y + rightUpTabActive.getHeight(), barHeight
					- bottomBar.getHeight() - rightUpTabActive.getHeight(), g);
			g.setColor(0xffffff);
			// The fill stops at the right edge image and starts after the left one, which is zero
			// for the first tab.
			g.fillRect(x + leftWidth, y + upTabActive.getHeight(), activeTabWidth - rightTabActive.getWidth() - leftWidth, barHeight - bottomBar.getHeight()
					- upTabActive.getHeight());
		} else {
			// Other tab
			items = tab.getBottomItems();
			final int tabWidth = tab.getBottomWidth() + 1;
			textX = tab.getBottomPadding();
			textY = y + 4 + (barHeight - bottomBar.getHeight() - 4 - tab.getBottomHeight()) / 2 + 1;

			final int otherTabWidth = tabWidth + (2 * tabSpacing);
			int leftUpWidth;
			int leftWidth;

			if (leftTabCutoff) {
				leftUpWidth = 0;
				leftWidth = 0;
			} else {
				leftUpWidth = leftUpTab.getWidth();
				leftWidth = leftTab.getWidth();
				g.drawImage(leftUpTab, x, y + 4, Graphics.TOP | Graphics.LEFT);
			}

			ThemeManager.tileHorizontally(upTab, x + leftUpWidth, y + 4, otherTabWidth - leftUpWidth - rightUpTab.getWidth(), g);
			g.drawImage(rightUpTab, x + otherTabWidth - rightUpTab.getWidth(), y + 4, Graphics.TOP | Graphics.LEFT);

			if (!leftTabCutoff) {
				ThemeManager.tileVertically(leftTab, x, y + 4 + leftUpTab.getHeight(), barHeight - bottomBar.getHeight()
						- leftUpTab.getHeight() - 1 - 4, g);
			}

			ThemeManager.tileVertically(rightTab, x + otherTabWidth - rightTab.getWidth(), y + 4 + rightUpTab.getHeight(), barHeight - bottomBar.getHeight()
					- rightUpTab.getHeight() - 1 - 4, g);
			g.setColor(0xe9e9e9);
			g.fillRect(x + leftWidth, y + 4 + upTab.getHeight(), otherTabWidth - rightTab.getWidth() - leftWidth, barHeight - bottomBar.getHeight()
					- upTab.getHeight() - 1 - 4);
		}

		// Draw on top of tab
		if (!tab.isBusy() || (tab.elapsedSinceBusy() & 512) != 0) {
			resources.setTextColor(tab == selectedTab ? 0x000000 : 0x666666);
			resources.drawItems(g, items, x + tabSpacing + textX + 1, textY, false, false, 0);
		}
	}

	public void paint(final Graphics g) {
		super.paint(g);
		final int oldX = x;

		// Draw tab bar and bottom bar
		for (int ax = oldX; ax < oldX + innerWidth + bottomBar.getWidth(); ax += bottomBar.getWidth()) {
			g.drawImage(bottomBar, ax, y + (barHeight - bottomBar.getHeight()), Graphics.TOP | Graphics.LEFT);
		}

		// Draw arrows
		if (hasLeftOverflow) {
			// Draw left arrow
			g.drawImage(leftArrow, oldX + 1, y + (barHeight - leftArrow.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		}

		if (hasRightOverflow) {
			// Draw right arrow
			g.drawImage(rightArrow, oldX + innerWidth - 1 - rightArrow.getWidth(), y + (barHeight - rightArrow.getHeight() >> 1), Graphics.TOP
					| Graphics.LEFT);
		}

		// Draw tabs, starting from scrollOffset and iterating over all tabs visible in the tab bar
		int visibleWidth;
		// With no tabs there is no first tab, as firstElement throws NoSuchElementException on an
		// empty Vector.
		final Component firstItem = tabs.isEmpty() ? null : (Component)tabs.firstElement();
		int barX = oldX + edgeMargin + scrollOffset;
		int selectedX = barX;

		for (final Enumeration e = tabs.elements(); e.hasMoreElements();) {
			final TwoLineTextItem tab = (TwoLineTextItem)e.nextElement();
			visibleWidth = tabSpacing + (tab == selectedTab ? tab.getTopWidth() : tab.getBottomWidth()) + tabSpacing;

			// Allow only visible tabs for drawing - visual feedback that the tab
			// bar is full and allows the user to scroll for more items
			if (barX + visibleWidth > oldX + innerWidth - edgeMargin) {
				break;
			}

			// Draw tab, but keep track of the selected tab's offset, so we can draw it after all other tabs
			if (barX >= oldX + edgeMargin) {
				if (tab == selectedTab) {
					// Selected tab
					if (firstItem == tab) {
						// The first tab has no left edge, so it is pulled left by the spacing.
						barX -= tabSpacing;
					}

					// The selected tab is only recorded here; it is drawn last so that it overlaps
					// its neighbours.
					selectedX = barX;
				} else {
					// Other tab
					if (firstItem == tab) {
						barX -= tabSpacing / 2;
					}

					// When nothing is hidden on the left, tabs are shifted left by edgeMargin, and
					// onDrag applies the same shift.
					drawTab(g, barX - (hasLeftOverflow ? 0 : edgeMargin), tab);
				}
			}

			barX += visibleWidth;
		}

		// Draw separator line above the bottom bar
		g.setColor(0x666666);
		// Drawn before the selected tab, so the selected tab covers the line and joins the content
		// below.
		g.drawLine(oldX, y + (barHeight - bottomBar.getHeight()) - 1, oldX + innerWidth, y + (barHeight - bottomBar.getHeight()) - 1);

		// Draw the selected tab on top of the others
		if (selectedTab != null) {
			drawTab(g, selectedX - (hasLeftOverflow ? 0 : edgeMargin), selectedTab);
		}
	}

	/**
	 * Lay out the bar again after a tab's header changed, e.g. its title
	 */
	public void refreshTab(final TwoLineTextItem tab) {
		if (tabs.contains(tab)) {
			updateScroll();
			repaint();
		}
	}

	/**
	 * The canvas is hidden: the selected tab remembers its focused component, as on a tab change
	 */
	public void pause() {
		final Component focused = MessengerApp.getInstance().getScreens().getFocused();
		if (selectedTab != null && selectedTab != focused && selectedTab.contains(focused)) {
			selectedTab.setFocused(focused);
		}
	}

	/**
	 * Get the selected tab
	 * @return selected tab of this tab bar
	 */
	public TwoLineTextItem getCurrent() {
		return selectedTab;
	}

	/**
	 * Get all tabs
	 * @return all tabs of this tab bar
	 */
	public Vector getTabs() {
		return tabs;
	}
}
