/*
 * A focusable form field that draws a check box beside a text label and flips a checked flag when
 * FIRE is pressed. The constructor builds the label as a child indented past the box, then applies
 * style 3 through StyledItem, which calls the updateBounds override here. setWidth lays out the
 * children and sizes the item from the lowest label. Both key and drag input set the active flag
 * that onShow consults, and each toggle notifies the listener with a TabEvent. The enabled flag
 * picks the label colour, the icon, the box colours in paint and whether FIRE acts.
 */
package unnamed;

import com.ralnerex.messenger.MessengerApp;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CheckBox extends StyledItem implements FormField
{
  /**
   * The type argument is ignored; the box is built as the three-argument form, with font size 1
   * and no icons.
   */
  public CheckBox(String id,String text, Navigator navigator, byte type) {
    this(id, text, navigator);
  }
  
  private CheckBox(String id,String text, Navigator navigator){
    this(id, text, 1, null, null, navigator);
  }
    
  /**
   * Order matters: boxSize must be set before the label indent uses it (9 + 4 = 13 pixels), and
   * the label must exist before setStyle, because setStyle calls updateBounds, which sizes the
   * label.
   */
  public CheckBox(String id, String text, int fontSize,
      StateImage iconOn, StateImage iconOff, Navigator navigator) {
    super(id, navigator);
    setFocusable(true);
    hasScrollbar = false;
    boxSize = 9;
    offsetX = 0;
    this.onImage = iconOn;
    this.offImage = iconOff;
    label = new Label("", text, null);
    label.setFocusable(false);
    label.setColor(0);
    label.setFont(fontSize);
    label.offsetX = 4;
    label.setIndent(boxSize + 4);
    addItem(label);
    // focused: the focus gradient behind the label, whose text then takes the background colour
    setStyle(3);
    // At construction validated is still false, so setChecked only stores the flag;
    // setEnabled(true) installs onImage if one was given and makes the label black.
    setChecked(false);
    setEnabled(true);
  }

  protected final void updateBounds() {
    super.updateBounds();
    label.setWidth(width);
    // The inner width is the full width minus the box plus 4; for example, width 100 gives 100 - 9
    // + 4 = 95.
    label.innerWidth = width - boxSize + 4;
  }
    
  public final void setChecked(boolean value)
  {
    // Changing the value while validated resets the validation state to 0.
    if (isValidated() && checked != value) {
      setValidationState(0);
    }
    checked = value;
  }
  
  public final void onDrag(int x, int y, int action) {
    // Actions 1 and 2 leave the item inactive, so onShow skips the superclass. Action 3 toggles
    // through handleKey exactly as FIRE does, including the listener event.
    active = true;
    if (action == 1 || action == 2) {
      active = false;
    }
    // When the compact flag (hasIcon) is set, a drag also makes this item the current view of the
    // app screens.
    if(hasIcon()){
      MessengerApp.getInstance().getScreens().setCurrentView(this);
    }
    if (action == 3) {
      handleKey(-1, Canvas.FIRE);
    }
  }
  
  public final void setLabelColor(int color){
    label.setColor(color);
  }
  public final void setLabelAlignment(int alignment){
    label.setAlignment(alignment);
  }
  
  
  protected final void onShow(){
    if (active) {
      super.onShow();
    }
  }
  
  public final boolean handleKey(int keyCode,int gameAction)
  {
    active = true;
    // Returns false only when FIRE toggled an enabled box. Every other case, including FIRE
    // while disabled, returns true.
    if (gameAction == Canvas.FIRE)
    {
      if(enabled){        
        setChecked(!checked);
        if (listener != null)
        {
          listener.handleEvent(new TabEvent(this, 1, null));
        }
        return false;
      }
    }

    return true;
  }
  
  public final void setLabelText(String text){
    if(text != null)
      label.setText(text);
  }
  
  public final void setWidth(int width) {
    super.setWidth(width);
    // Children are laid out first so that label.y and height are current. The hint label's bottom
    // edge is used when it exists, otherwise the main label's, plus 2 pixels; the outer height
    // adds 4 more. For example, a label at y 0 with height 14 gives innerHeight 16 and height 20.
    updateScrollLayout();

    if (hintLabel != null) {
      innerHeight = hintLabel.y + hintLabel.height + 2;
    } else {
      innerHeight = label.y + label.height + 2;
    }

    height = innerHeight + 4;
  }
  
  public final void paint(Graphics g)
  {
    // The dimmed state is refreshed from focus on every paint, before super.paint draws the
    // children.
    label.setDimmed(isFocused());
    super.paint(g);

    // The box sits 4 pixels in from the content origin and is centred vertically on the label; a
    // 15-pixel label puts it (15 - 9) / 2 = 3 pixels below label.y.
    int boxX = x + offsetX + 4;
    int boxY = y + offsetY + label.y + (label.height - boxSize) / 2;

    // drawRect covers boxSize + 1 pixels, so the grey outline encloses the 9-pixel white fill.
    g.setColor(0xFFFFFF);
    g.fillRect(boxX, boxY, boxSize, boxSize);
    
    g.setColor(0x666666);
    g.drawRect(boxX, boxY, boxSize, boxSize);
    // The mark is a square inset by 2 pixels, green when enabled and grey otherwise, with a
    // lighter top and left edge and a darker bottom and right edge.
    if (checked)
    {
      g.setColor(enabled ? 0x7ED449 : 0x999999);
      g.fillRect(boxX + 2, boxY + 2, boxSize - 3, boxSize - 3);
      
      
      g.setColor(enabled ? 0xADDF86: 0x666666);
      g.drawLine(boxX + 2, boxY + 2, boxX + 2 + boxSize - 4, boxY + 2);
      g.drawLine(boxX + 2, boxY + 2, boxX + 2, boxY + 2 + boxSize - 5);
  
      g.setColor(enabled ? 0x4CC410 : 0x999999);
      g.drawLine(boxX + 2, boxY + 2 + boxSize - 4, boxX + 2 + boxSize - 4, boxY
          + 2 + boxSize - 4);
      g.drawLine(boxX + 2 + boxSize - 4, boxY + 3, boxX + 2 + boxSize - 4, boxY
          + 3 + boxSize - 5);
    }
    
    
  }

  public final boolean isChecked() {
    return checked;
  }
  
  public final boolean isValidated() {
    return validated;
  }

  public final void setValidated(boolean validated){
    this.validated = validated;
  }

  public final void setMessage(String message) {
    /* the message is not shown */
  }

  /** A check box is never left holding an edit. */
  public final boolean isEditing() {
    return false;
  }

  public final void setTitleFontColor(int color) {
    label.setColor(color);
  }

  /** The label text is drawn once in this colour one pixel above itself. */
  public final void setTitleShadowColor(int color) {
    label.setShadowColor(color);
  }

  public final void setInfo(String text) {
    if (hintLabel == null) {
      // The hint label is created once, with the current listener, and added as a child; later
      // calls only replace its text. Its indent matches the main label's, so both start past the
      // box.
      hintLabel = new Label("", text, listener);
      hintLabel.setFocusable(false);
      hintLabel.setFont(2);
      hintLabel.setColor(0x999999);
      hintLabel.offsetX = 4;
      hintLabel.offsetY = 0;
      hintLabel.setIndent(boxSize + 4);
      addItem(hintLabel);
    } else
      hintLabel.setText(text);
  }

  /**
   * The validation state is kept on the label, not in a field of the box.
   */
  public final int getValidationState() {
    return label.getState();
  }

  public final void setValidationState(int state) {
    label.setState(state);
  }

  public final Object getData() {
    return tag;
  }

  public final void setData(Object tag) {
    this.tag =tag;
  }
  
  /**
   * Icons are swapped only when they were supplied, so without icons this changes only the label
   * colour. paint and handleKey also read the flag.
   */
  public final void setEnabled(boolean value){
    enabled = value;
    
    if(value){
      if(onImage != null)
        label.setIcon(onImage);
      setLabelColor(0x000000);
    }
    else {
      if(offImage != null)
        label.setIcon(offImage);
      setLabelColor(0x808080);
    }
  }
  public final boolean isEnabled(){
    return enabled;
  }
  
  private boolean          checked;
  private boolean          enabled = true;
  private StateImage       onImage;
  private StateImage       offImage;
  private int              boxSize;
  private Label            label;
  private Label            hintLabel;
  private boolean          validated;
  private Object           tag;  
  /**
   * Set by every key press and drag; drag actions 1 and 2 clear it again.
   */
  private boolean active = true;
}
