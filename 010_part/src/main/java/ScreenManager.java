import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Puts the application's screens on the display and tells the size of a canvas

public class ScreenManager
{
  /**
   * -1 means not measured yet, so the size is read only once.
   */
  private static int width = -1;
  private static int height;

  public static void show(Displayable displayable)
  {
    Display.getDisplay(BaseMidlet.instance()).setCurrent(displayable);
  }


  public static Displayable current()
  {
    return Display.getDisplay(BaseMidlet.instance()).getCurrent();
  }


  public static int getWidth()
  {
    measure();
    return width;
  }


  public static int getHeight()
  {
    measure();
    return height;
  }


  // The size is asked before any canvas is on screen, so it is read from a canvas of its own
  private static void measure()
  {
    if (width < 0) {
      // This canvas is never shown; only its size is read.
      Canvas canvas = new Canvas() {
        protected void paint(Graphics g) {}
      };
      width = canvas.getWidth();
      height = canvas.getHeight();
    }
  }
}
