package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ProgressPanel extends StyledItem {

	/** theme provider */
	private static ThemeProvider theme;

	static {
		// Panels are padded by 4 pixels on each side.
		setTheme(new ThemeProvider(8));
	}
	
	/** optional title */
	private TitleHeader titleHeader;
	
	/** progressbar */
	private ProgressBar progressBar;

	/** text shown with the progress */
	private final Label progressLabel;
	
	/**
	 * Constructor
	 * @param hideTitleHeader hide the title header
	 * @param label label to display in the progress panel
	 * @param navigator The navigator that receives the events of this item
	 */
	public ProgressPanel(final boolean hideTitleHeader, final String label, final Navigator navigator) {
		super(label, navigator);
		
		// The header uses the static theme current at construction; paint initializes it later if
		// the theme was still unset then.
		this.titleHeader = hideTitleHeader ? null : new TitleHeader(theme, label);
		
		// Add progress bar
		progressBar = new ProgressBar("pbar", "", navigator);
		progressBar.setShown(false);

		// Text about the progress, above the bar
		progressLabel = new Label("plabel", "", null);
		progressLabel.setFocusable(false);
		progressLabel.setAlignment(2);
		addItem(progressLabel);
	}

	/**
	 * @return label showing what is in progress
	 */
	public Label getProgressLabel() {
		return progressLabel;
	}
	
	public void updateScrollLayout() {
		// The progress bar joins the selection stack only once shown, and only once.
		if (progressBar.isShown() && !contains(progressBar)) {
			addItem(progressBar);
		}
		
		super.updateScrollLayout();
		
		// Stretching happens only without a header.
		if (titleHeader == null) {
			// Stretch the stretchable item over the width left by the other items
			StyledItem item = null;
			final Vector items = getChildren();
			int width = 0;
			
			for (int i = 0; i < items.size(); i++) {
				final Component component = (Component)items.elementAt(i);

				if (component instanceof StyledItem && ((StyledItem)component).isStretchable()) {
					item = (StyledItem)component;
				} else {
					width += component.getItemWidth();
				}
			}
			
			if (item != null) {
				// Calculate the width taken by the other items and the padding
				final int padding = theme.getPadding();
				final int usedWidth = width + padding;
				
				// The stretchable item gets what remains; e.g. width 240, other items 100 and
				// padding 8 leave 132.
				item.setWidth(this.width - usedWidth);
				item.setClipHeight(this.clipHeight);
				item.updateScrollLayout();
			}
		}
		
		// Update progressbar's width
		int offset = theme.getPadding();
		// width here is the field, because the local width is scoped to the block above. This line
		// needs setTheme to have been called.
		progressBar.setBarWidth(width - offset - (progressBar.getItemWidth() / 2));
	}	
		
	public void showProgress() {
		progressBar.setShown(true);
		// The container is laid out again so the now-shown bar is pushed onto the selection stack.
		if (progressBar.getContainer() != null) {
			progressBar.getContainer().updateScrollLayout();
		}		
	}
		
	/**
	 * @return progress bar
	 */
	public ProgressBar getProgressBar() {
		return progressBar;
	}
	
	/**
	 * @see Component#paint(Graphics)
	 */
	public void paint(final Graphics g) {
		if (titleHeader != null) {
			if (!titleHeader.isInitialized()) {
				// Initialize header once
				if (theme != null) {
					titleHeader.init(theme);
				}
			}
			
			// Draw header above scrollable content
			titleHeader.paint(g);
		}	

		super.paint(g);
	}
	
	/**
	 * Set theme to use for all instances created from now on
	 * @param theme a reference to the theme
	 */
	public static void setTheme(final ThemeProvider theme) {
		ProgressPanel.theme = theme;
	}
}
