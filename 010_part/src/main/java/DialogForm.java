import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// Form emulation of a modal dialog

public class DialogForm implements CommandListener
{
  // Text labels
  public  static String labelOk     = "OK";
  public  static String labelCancel = "Cancel";
  public  static String labelYes    = "Yes";
  public  static String labelNo     = "No";

  private Displayable previous;
  private Form        form;

  private volatile int result = -1;

  // --- Class implementation ---

  // Create a new form dialog
  // type: 0-2 shows 'OK', 3 shows 'Yes' and 'No', 4 shows 'Cancel', 'Yes' and 'No'
  // title: The title of the dialog form
  public DialogForm(int type, String title)
  {
    // The screen shown at construction time is the one show() goes back to.
    previous = ScreenManager.current();
    form = new Form(title);
    form.setCommandListener(this);

    switch (type) {
    case 0:
    case 1:
    case 2:
      form.addCommand(new Command(labelOk, Command.OK, 1));
      break;
    // Type 4 falls through on purpose, so it adds Cancel as well as Yes and No.
    case 4:
      form.addCommand(new Command(labelCancel, Command.CANCEL, 3));
      // fall through to add the 'Yes' and 'No' buttons
    case 3:
      form.addCommand(new Command(labelYes, Command.OK, 1));
      form.addCommand(new Command(labelNo, Command.BACK, 2));
      break;
    }
  }


  // Add a line of text to the form's message display area
  //
  // line: Text to be added to the dialog form
  public void addLine(String line)
  {
    // Replace the existing message line, if there is one
    if (form.size() == 1) form.delete(0);
    form.append(line);
  }


  // Show the dialog form.
  // The form is delayed for 150 msecs before showing the dialog.
  // Returns the result of the button pressed by the user:
  // 0 'OK', 1 'Cancel', 2 'Yes', 3 'No'.
  public int show()
  {
    // Reset the result
    result = -1;

    // Spawn a new thread that shows the form after a short delay
    (new Thread() {
      public void run() {
        // The caller must already be inside show's wait loop, which busy-waits on result until a
        // button sets it.
        try { Thread.sleep(150); } catch (InterruptedException e) {};

        ScreenManager.show(getForm(DialogForm.this));
      }
    }).start();

    // Wait until the user has pressed a button
    while (result == -1) Thread.yield();

    // Restore the previously-active screen
    ScreenManager.show(previous);

    return result;
  }


  // Handle menu events
  public void commandAction(Command command, Displayable displayable)
  {
    String label = command.getLabel();

    // Buttons are matched by label, so two labels set to the same text map to the first match
    // here.
    if (label.equals(labelOk))
      result = 0;
    else if (label.equals(labelYes))
      result = 2;
    else if (label.equals(labelNo))
      result = 3;
    else if (label.equals(labelCancel))
      result = 1;
  }


  public static Form getForm(DialogForm dialog) {
    return dialog.form;
  }

}
