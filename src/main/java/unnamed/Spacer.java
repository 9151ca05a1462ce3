package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An implementation of the BaseItem that can be used for spacing out form
 * elements.
 */
public final class Spacer extends BaseItem {
  /** (Optional) Spacer value. */
  private int value;
  
  /**
   * This method has no implementation in the Spacer.
   */
  public void updateHeight() {
  }
    
  /**
   * This method has no implementation in the Spacer.
   * @param enabled The boolean value of required state.
   */
  public void setEnabled(boolean enabled) {
  }
  
  /**
   * Gets the Spacer value.
   * @return The integer value.
   */
  public int getValue() {
    // value is private and assigned nowhere in this class, so this returns 0.
    return value;
  }
  
  /**
   * This method has no implementation in the Spacer.
   * @param keyCode The integer key code.
   */
  public void handleGameAction(int keyCode) {
  }
  
  /**
   * This method has no implementation in the Spacer.
   * @param keyCode The integer key code.
   */
  public void onKeyRepeat(int keyCode) {
  }
  
  /**
   * This method has no implementation in the Spacer.
   * @param keyCode The integer key code.
   */
  public void handleKeyPress(int keyCode) {
  }

  /**
   * This method has no implementation in the Spacer.
   */
  public void drawContent(Graphics g) {
  }
  
  /** 
   * This method has no implementation in the Spacer.
   * @param newX The integer value for the x position.
   * @param newY The integer value for the y position.
   */
  public void setPosition(int newX, int newY) {
  }
}
