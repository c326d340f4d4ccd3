import javax.microedition.midlet.MIDlet;

// Base class for all MIDlet applications

public class BaseMidlet extends MIDlet
{
  private static BaseMidlet instance;
  private boolean paused;

  public static BaseMidlet instance()
  {
    return instance;
  }

  // --- Overridable interface ---

  /*
   * Called on MIDlet startup. Derived classes should set up all resources here.
   */
  public void init()
  {
  }

  /*
   * Called when the MIDlet gets unpaused.
   */
  public void resume()
  {
  }

  /*
   * Exit from the application.
   */
  public final void exit()
  {
    notifyDestroyed();
  }

  // --- MIDP callback methods ---

  public void startApp()
  {
    // The first instance stays in instance for the whole run.
    if (instance == null) instance = this;

    // init runs only on the first start; later starts after pauseApp call resume instead.
    if (!paused) init();
    else { // resuming after pauseApp()
      paused = false;
      resume();
    }
  }


  public void pauseApp()
  {
    paused = true;
    notifyPaused();
  }


  public void destroyApp(boolean unconditional)
  {
    exit();
  }
}
