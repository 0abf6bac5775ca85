/*
 * Shows the emoticons of one category as a grid of items below a header, optionally followed by a
 * full-width download button, and tracks one selected index into that item list. setCategory
 * rebuilds the items through reload, updateScrollLayout places them, and handleKey and handleEvent
 * move the selection or act on it. Choosing an emoticon sends the listener a TabEvent that carries
 * its code. Choosing the download button opens panel 16 and asks the emoticon fetcher to check the
 * pack size. setDownloading changes the button text and keeps the selection off the button while a
 * download runs.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import com.ralnerex.messenger.ClientInfo;
import com.ralnerex.messenger.EmoticonRegistry;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;

import javax.microedition.lcdui.Canvas;

public final class EmoticonPicker extends FormItem implements Navigator {
    /**
     * Computed by updateScrollLayout and then used by handleKey to step by whole rows.
     */
    private int columns;
    private int cellWidth;
    private int cellHeight;
    /**
     * This is an index into getItems(), which has the header at 0 after reload. The first emoticon
     * is therefore item 1.
     */
    private int selectedIndex;
    private int spacing;
    private boolean downloading;
    /**
     * The registry's source list for the category, in the same order as the emoticon items.
     */
    private Vector emoticons;
    private ClientInfo category;
    private Label downloadButton;
    private TwoLineTextItem targetTab;

    public EmoticonPicker(final String id, final Navigator navigator) {
        super(id, navigator, ThemeManager.getInstance().getText("%TXT_PICK_EMOTICON%"));
        this.spacing = 4;
        this.downloading = false;
        this.emoticons = new Vector();
        this.setLayoutMode(1);
        this.offsetX = 6;
        this.offsetY = 2;
        this.downloadButton = new Label("download", ThemeManager.getInstance().getText("%TXT_DOWNLOAD_MORE%") + "`idownload`", this);
        this.downloadButton.setStyle(5);
        this.downloadButton.setFocusable(false);
    }

    public final void setCategory(final ClientInfo category, final TwoLineTextItem targetTab) {
        this.targetTab = targetTab;
        // Rebuilds when the category changes, or when the registry now holds a different number of
        // emoticons than are shown. targetTab is stored in either case.
        if (category != this.category || EmoticonRegistry.forOwner(category).getSources().size() != this.emoticons.size()) {
            this.category = category;
            this.reload();
        }
    }

    public final ClientInfo getCategory() {
        return this.category;
    }

    /**
     * @return the name of the emoticon pack of the shown network, as the downloader asks for it
     */
    public final String getSelectedPack() {
        return EmoticonRegistry.ownerName(this.category);
    }

    public final void updateScrollLayout() {
        // Counts how many cells fit with their spacing. For example, an inner width of 100, cells
        // of 16 and spacing of 4 give 100 / 20 = 5 columns.
        this.columns = this.innerWidth / (this.cellWidth + this.spacing);
        // Counts only the emoticon cells, leaving out the header and the button.
        final int cells = this.getItems().size() - (this.getItems().contains(this.getHeader()) ? 1 : 0) - (this.getItems().contains(this.downloadButton) ? 1 : 0);
        // Full rows come first, then the header height is added, and then one extra row for a
        // partial last row. For example, 11 cells in 5 columns give 2 full rows plus one more.
        this.contentHeight = (this.cellHeight + this.spacing) * (cells / this.columns);
        if (this.getItems().contains(this.getHeader())) { this.contentHeight += this.getHeader().getHeight() + 2; this.getHeader().setX(0); this.getHeader().setY(0); this.getHeader().setWidth(this.innerWidth); }
        if (cells % this.columns != 0) this.contentHeight += this.cellHeight + this.spacing;
        if (this.getItems().contains(this.downloadButton)) this.contentHeight += this.cellHeight + 2 * this.spacing;
        // The spacing after the last row does not count toward the content height.
        this.contentHeight -= this.spacing;
        final int gridWidth = this.columns * this.cellWidth + (this.columns - 1) * this.spacing;
        // Each row starts at the margin that centres the grid horizontally.
        int itemX = this.innerWidth - gridWidth >> 1;
        int itemY = this.getItems().contains(this.getHeader()) ? this.getHeader().getHeight() + 2 : 0;
        // center the grid vertically when it is shorter than the view
        if (this.contentHeight <= this.innerHeight) itemY += this.innerHeight - this.contentHeight >> 1;
        // Counts the cells still free in the current row. When it reaches zero, placement wraps to
        // a new row.
        int remaining = this.columns;
        final Enumeration elements = this.getItems().elements();
        while (elements.hasMoreElements()) {
            final Component item = (Component) elements.nextElement();
            if (item == this.getHeader()) continue;
            // The button starts a new row below the grid, spans the full grid width and moves y
            // past its own height.
            if (item == this.downloadButton) {
                itemX = this.innerWidth - gridWidth >> 1;
                itemY += this.cellHeight + 2 * this.spacing;
                remaining = this.columns;
                item.setX(itemX);
                item.setY(itemY);
                item.setWidth(gridWidth);
                itemY += item.getHeight() + this.spacing;
            } else {
                item.setX(itemX);
                item.setY(itemY);
            }
            itemX += this.cellWidth + this.spacing;
            if (--remaining == 0) {
                itemX = this.innerWidth - gridWidth >> 1;
                itemY += this.cellHeight + this.spacing;
                remaining = this.columns;
            }
        }
    }

    public final void setSelected(final boolean focused) {
        super.setSelected(focused);
        // Regaining focus reapplies the stored index, so the item is highlighted and scrolled into
        // view again.
        if (focused) this.selectIndex(this.selectedIndex);
    }

    // the picker itself always stays focusable
    public final void setFocusable(final boolean focusable) {
        super.setFocusable(true);
    }

    public final String getSelectedEmoticon() {
        // Subtracts the header's place in the list. For example, selected item 3 with the header
        // present is element 2 of emoticons.
        return ((CachedStripImage) this.emoticons.elementAt(this.selectedIndex - (this.getItems().contains(this.getHeader()) ? 1 : 0))).getCode(this.category);
    }

    private void selectIndex(int index) {
        while (index < this.getItems().size() && this.getItems().elementAt(index) == this.getHeader()) ++index;
        // The old item is deselected first. An old index past the end of the list is ignored.
        if (this.selectedIndex < this.getItems().size()) ((Component) this.getItems().elementAt(this.selectedIndex)).setSelected(false);
        this.selectedIndex = index;
        if (this.selectedIndex < this.getItems().size()) {
            final Component item = (Component) this.getItems().elementAt(this.selectedIndex);
            item.setSelected(true);
            // Scrolls so that the vertical centre of the item is in view.
            this.scrollTo(item.y + (item.height >> 1));
            MessengerApp.getInstance().getScreens().repaint();
        }
    }

    public final boolean isDownloadSelected() {
        return this.getItems().elementAt(this.selectedIndex) == this.downloadButton;
    }

    public final void handleEvent(final TabEvent tabEvent) {
        // Id 2 with no source rebuilds the grid. Id 1 from an emoticon or from the button is a tap
        // on that item.
        if (tabEvent.getSource() == null && tabEvent.getId() == 2) {
            this.reload();
        } else if (tabEvent.getSource() instanceof EmoticonItem && tabEvent.getId() == 1) {
            int index = 0;
            final Enumeration elements = this.getItems().elements();
            while (elements.hasMoreElements()) {
                // The first tap selects the item. A second tap on the item that is already
                // selected acts like FIRE.
                if (((Component) elements.nextElement()).equals(tabEvent.getSource())) {
                    if (this.selectedIndex != index) {
                        this.selectIndex(index);
                    } else {
                        this.handleKey(-1, Canvas.FIRE);
                    }
                    return;
                }
                ++index;
            }
        } else if (tabEvent.getSource() == this.downloadButton && tabEvent.getId() == 1) {
            int index = 0;
            final Enumeration elements = this.getItems().elements();
            while (elements.hasMoreElements()) {
                if (((Component) elements.nextElement()).equals(tabEvent.getSource())) {
                    // While downloading, a tap on the button is ignored.
                    if (this.selectedIndex != index && !this.downloading) {
                        this.selectIndex(index);
                    } else if (!this.downloading) {
                        this.handleKey(-1, Canvas.FIRE);
                    }
                    return;
                }
                ++index;
            }
        }
    }

    public final boolean handleKey(final int keyCode, final int action) {
        int next;
        // The move repeats while a download runs and it landed on the download button, so that
        // button is skipped. FIRE never repeats.
        do {
            next = this.selectedIndex;
            if (action == Canvas.LEFT) {
                if (--next < 0) next = this.getItems().size() - 1;
            } else if (action == Canvas.RIGHT) {
                // RIGHT past the last item wraps to 0, and selectIndex then moves past the header.
                if (++next >= this.getItems().size()) next = 0;
            } else if (action == Canvas.UP) {
                if (this.getItems().elementAt(this.selectedIndex) == this.downloadButton) {
                    // Going up from the button lands on the first column of the row above it. For
                    // example, header at 0 and button at 13 with 5 columns: 12 - 11 % 5 = 11.
                    next--;
                    next -= (next - 1) % this.columns;
                } else {
                    // Moves one row up, for example 7 - 5 = 2 with five columns.
                    next -= this.columns;
                }
                if (next < 0) {
                    // Above the top, the selection goes to the button when it is present.
                    // Otherwise, with 12 items and 5 columns, 2 - 5 = -3 becomes -3 + 10 + 5 = 12,
                    // which is out of range, so it becomes 7.
                    if (this.getItems().contains(this.downloadButton)) {
                        next = this.getItems().size() - 1;
                    } else {
                        if ((next += this.getItems().size() / this.columns * this.columns + this.columns) >= this.getItems().size()) {
                            next -= this.columns;
                        }
                    }
                }
            } else if (action == Canvas.DOWN) {
                if (this.getItems().elementAt(this.selectedIndex) == this.downloadButton) {
                    // DOWN from the button wraps to 0, and selectIndex then moves past the header.
                    next = 0;
                } else {
                    next += this.columns;
                }
                // Below the end, the selection goes to the button when it is present. Otherwise
                // the index wraps by columns, for example 9 + 5 = 14 in 12 items gives 4.
                if (next >= this.getItems().size()) {
                    if (this.getItems().contains(this.downloadButton)) {
                        next = this.getItems().size() - 1;
                    } else {
                        next %= this.columns;
                    }
                }
            } else if (action == Canvas.FIRE) {
                if (this.getItems().elementAt(this.selectedIndex) == this.downloadButton) {
                    if (this.downloading) {
                        // continue jumps to the loop condition, which is false for FIRE, so a
                        // tap during a download does nothing.
                        continue;
                    }
                    // Opens panel 16 and passes this category's pack name to the fetcher's size
                    // check.
                    MessengerApp.getInstance().getScreens().showPanel(16, true);
                    MessengerApp.getInstance().getEmoticonFetcher().checkSize(MessengerApp.getInstance().getNavigator(), EmoticonRegistry.ownerName(this.category));
                } else {
                    // An emoticon notifies the listener with event id 1 and the emoticon's code
                    // for the shown category.
                    this.listener.handleEvent(new TabEvent(this, 1, this.getSelectedEmoticon()));
                }
            }
            // When nothing moved, selectIndex is skipped and the loop condition decides whether to
            // repeat.
            if (next == this.selectedIndex) continue;
            this.selectIndex(next);
        } while (this.downloading && this.isDownloadSelected() && action != Canvas.FIRE);
        return false;
    }

    private synchronized void reload() {
        // This first call clears the highlight of the old item while it is still in the list. The
        // final call selects the first emoticon, or the button when there are no emoticons.
        this.selectIndex(0);
        this.removeAllItems();
        this.addItem(this.getHeader());
        // Cells are sized to the largest measured width and height, so every emoticon fits in any
        // cell.
        this.cellWidth = 0;
        this.cellHeight = 0;
        this.emoticons = EmoticonRegistry.forOwner(this.category).getSources();
        for (int i = 0; i < this.emoticons.size(); ++i) {
            final EmoticonItem emoticonItem = new EmoticonItem("", (CachedStripImage) this.emoticons.elementAt(i), this);
            emoticonItem.setFocusable(false);
            emoticonItem.measure();
            this.addItem(emoticonItem);
            if (emoticonItem.width > this.cellWidth) this.cellWidth = emoticonItem.width;
            if (emoticonItem.height > this.cellHeight) this.cellHeight = emoticonItem.height;
        }
        // The button is added only when the category has a pack name.
        if (EmoticonRegistry.ownerName(this.category) != null) this.addItem(this.downloadButton);
        this.selectIndex(0);
    }

    public final TwoLineTextItem getTargetTab() {
        return this.targetTab;
    }

    public final void setDownloading(final boolean downloading) {
        if (this.downloading != downloading) {
            this.downloading = downloading;
            if (downloading) {
                // While a download runs, the button shows a spinner and the downloading text. If
                // the button was selected, the selection moves to the first emoticon.
                this.downloadButton.setPrefix("`ispinner_s.7` ");
                this.downloadButton.setText(ThemeManager.getInstance().getText("%TXT_DOWNLOADING_EMO%"));
                if (this.isDownloadSelected()) {
                    this.selectIndex(0);
                }
            } else {
                this.downloadButton.setPrefix("");
                this.downloadButton.setText(ThemeManager.getInstance().getText("%TXT_DOWNLOAD_MORE%") + "`idownload`");
            }
        }
    }
}
