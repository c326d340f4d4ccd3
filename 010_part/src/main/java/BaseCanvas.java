import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Base class for Canvas applications
// Derived classes draw into an off-screen buffer obtained from getBufferGraphics().
//
// Key state bits: 0-9 number keys, 10 star, 11 pound, 16 left, 17 up, 18 right,
// 19 down, 20 fire, 21 and 22 the two soft key commands. The index passed to
// onGameAction is the number of the bit.

public abstract class BaseCanvas extends Canvas implements CommandListener
{
  private Image    buffer;

  private boolean  listening;
  private Command  firstCommand;
  private Command  secondCommand;

  private int      keyState;

  public BaseCanvas()
  {
    // The buffer matches the canvas size when it is built and is not resized later.
    buffer = Image.createImage(getWidth(), getHeight());
  }


  // key 0 sets the first soft key command (BACK type), key 1 the second one (OK type)
  public final void setSoftKey(int key, String text)
  {
    // listening is never set here, so the listener is set again on every call.
    if (!listening) {
      setCommandListener(this);
    }

    // Key 0 is held in firstCommand with BACK type, and key 1 in secondCommand with OK type; an
    // empty or null text only removes the command.
    if (key == 0) {
      if (firstCommand != null) removeCommand(firstCommand);

      if (text != null && !text.equals("")) {
        firstCommand = new Command(text, Command.BACK, 2);
        addCommand(firstCommand);
      }
    } else if (key == 1) {
      if (secondCommand != null) removeCommand(secondCommand);

      if (text != null && !text.equals("")) {
        secondCommand = new Command(text, Command.OK, 1);
        addCommand(secondCommand);
      }
    }
  }


  // Retrieve the button state and release the soft key commands
  public final int takeKeyState()
  {
    int state = keyState;

    // Soft key bits last for one poll only: the first takeKeyState returns them set, then clears
    // them and reports a release.
    if ((keyState & 0x200000) != 0) {
      keyState &= ~0x200000; // unset the key-pressed mask...
      onGameAction(1, 21); // ...and release the action
    }
    if ((keyState & 0x400000) != 0) {
      keyState &= ~0x400000; // unset the key-pressed mask...
      onGameAction(1, 22); // ...and release the action
    }

    return state;
  }

  public final Graphics getBufferGraphics() { return buffer.getGraphics(); }

  public final void keyPressed(int keyCode)  { handleKey(keyCode, true); }
  public final void keyReleased(int keyCode) { handleKey(keyCode, false); }

  private void handleKey(int keyCode, boolean pressed)
  {
    // Game actions are checked first, so a number key the device maps to a direction sets the
    // direction bit, not the digit bit.
    int action = getGameAction(keyCode);

    switch (action) {
    case FIRE:
      if (pressed) {
        // Each bit is 1 shifted left by the index passed to onGameAction, e.g. fire is index 20
        // and 0x100000.
        keyState |= 0x100000;
        onGameAction(0, 20);
      } else {
        keyState &= ~0x100000;
        onGameAction(1, 20);
      }
      return;
    case DOWN:
      if (pressed) {
        keyState |= 0x80000;
        onGameAction(0, 19);
      } else {
        keyState &= ~0x80000;
        onGameAction(1, 19);
      }
      return;
    case LEFT:
      if (pressed) {
        keyState |= 0x10000;
        onGameAction(0, 16);
      } else {
        keyState &= ~0x10000;
        onGameAction(1, 16);
      }
      return;
    case RIGHT:
      if (pressed) {
        keyState |= 0x40000;
        onGameAction(0, 18);
      } else {
        keyState &= ~0x40000;
        onGameAction(1, 18);
      }
      return;
    case UP:
      if (pressed) {
        keyState |= 0x20000;
        onGameAction(0, 17);
      } else {
        keyState &= ~0x20000;
        onGameAction(1, 17);
      }
      return;
    }

    switch (keyCode) {
    case KEY_NUM0:
      if (pressed) {
        keyState |= 0x1;
        onGameAction(0, 0);
      } else {
        keyState &= ~0x1;
        onGameAction(1, 0);
      }
      return;
    case KEY_NUM1:
      if (pressed) {
        keyState |= 0x2;
        onGameAction(0, 1);
      } else {
        keyState &= ~0x2;
        onGameAction(1, 1);
      }
      return;
    case KEY_NUM2:
      if (pressed) {
        keyState |= 0x4;
        onGameAction(0, 2);
      } else {
        keyState &= ~0x4;
        onGameAction(1, 2);
      }
      return;
    case KEY_NUM3:
      if (pressed) {
        keyState |= 0x8;
        onGameAction(0, 3);
      } else {
        keyState &= ~0x8;
        onGameAction(1, 3);
      }
      return;
    case KEY_NUM4:
      if (pressed) {
        keyState |= 0x10;
        onGameAction(0, 4);
      } else {
        keyState &= ~0x10;
        onGameAction(1, 4);
      }
      return;
    case KEY_NUM5:
      if (pressed) {
        keyState |= 0x20;
        onGameAction(0, 5);
      } else {
        keyState &= ~0x20;
        onGameAction(1, 5);
      }
      return;
    case KEY_NUM6:
      if (pressed) {
        keyState |= 0x40;
        onGameAction(0, 6);
      } else {
        keyState &= ~0x40;
        onGameAction(1, 6);
      }
      return;
    case KEY_NUM7:
      if (pressed) {
        keyState |= 0x80;
        onGameAction(0, 7);
      } else {
        keyState &= ~0x80;
        onGameAction(1, 7);
      }
      return;
    case KEY_NUM8:
      if (pressed) {
        keyState |= 0x100;
        onGameAction(0, 8);
      } else {
        keyState &= ~0x100;
        onGameAction(1, 8);
      }
      return;
    case KEY_NUM9:
      if (pressed) {
        keyState |= 0x200;
        onGameAction(0, 9);
      } else {
        keyState &= ~0x200;
        onGameAction(1, 9);
      }
      return;
    case KEY_STAR:
      if (pressed) {
        keyState |= 0x400;
        onGameAction(0, 10);
      } else {
        keyState &= ~0x400;
        onGameAction(1, 10);
      }
      return;
    case KEY_POUND:
      if (pressed) {
        keyState |= 0x800;
        onGameAction(0, 11);
      } else {
        keyState &= ~0x800;
        onGameAction(1, 11);
      }
    }
  }


  // --- Overridable interface ---

  // type: 0 when pressed, 1 when released
  public void onGameAction(int type, int gameAction)
  {
  }


  public final void paint(Graphics g)
  {
    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }


  public final void commandAction(Command command, Displayable displayable)
  {
    if (displayable == this) {
      if (command == firstCommand) {
        // firstCommand sets bit 21 and secondCommand sets bit 22; only their release waits for the
        // next takeKeyState.
        keyState |= 0x200000;
        onGameAction(0, 21);
      } else if (command == secondCommand) {
        keyState |= 0x400000;
        onGameAction(0, 22);
      }
    }
  }
}
