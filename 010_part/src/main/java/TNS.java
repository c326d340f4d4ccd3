/*
 * Controls the game's screens and its update loop. On first start it loads the texts for the
 * device language, builds the highscore table, the game canvas and an icon menu, shows the canvas,
 * and starts a thread that runs run(). run() has two jobs, chosen by savePending: an endless loop
 * that collects key state and updates the game once per 100 ms tick, or a one-time job that saves
 * the pending score and then opens the highscore view. commandAction tells commands apart by their
 * label text from the bundle.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

// The game's central controller class.

public class TNS extends BaseMidlet implements CommandListener, Runnable
{
  public  TennisGame world;

  private List        menuList;
  private Form        highscoreForm;

  public  static TextBundle texts;
  public  Highscores  highscores;
  private String      locale;

  private String      playerName;
  private boolean     savePending;

  public void init()
  {
    texts = new TextBundle();

    try {
      // Load the text resource for the device locale
      locale = System.getProperty("microedition.locale");
      // Keeps only the two-letter language code: "de-DE" becomes "de", while a missing or
      // one-character value becomes "en".
      locale = (locale == null || locale.length() < 2) ? "en" : locale.substring(0, 2).toLowerCase();

      // If load returns false, English is loaded instead; an IOException from either load ends the
      // app through exit().
      if (!texts.load(this, "/text/" + locale + ".bin")) {
        locale = "en"; // fall back to English
        texts.load(this, "/text/en.bin");
      }
    } catch (IOException e) {
      e.printStackTrace();
      exit();
    }

    // Create the highscore table
    highscores = new Highscores();

    // Create the main canvas
    world = new TennisGame();

    // Set the high score (works even when there are no entries in the table)
    if (highscores.entries[0] != null) world.highScore = highscores.entries[0].score;

    // Element 0 of each text array is the title and the rest are the items, the layout that every
    // form below also uses.
    String[] strings = texts.get("frmMenu");

    // Create the menu list
    menuList = new List(strings[0], List.IMPLICIT);

    try {
      // Menu item i uses icon_i.png; one failed image load ends the loop, so later items are left
      // off the menu.
      for (int i = 1; i < strings.length; i++)
        menuList.append(strings[i], Image.createImage("/images/icon_" + i + ".png"));
    } catch (IOException e) {
      e.printStackTrace();
    }

    menuList.addCommand(new Command(texts.get("cmdBack")[0], Command.BACK, Command.BACK));
    menuList.setCommandListener(this);

    // Show the canvas first
    ScreenManager.show(world);

    // Load game resources
    world.loadResources();

    // Start the keyboard polling thread
    (new Thread(this)).start();
  }


  public void resume()
  {
    world.requestRedraw();
  }


  /**
   * A thread started with savePending set saves the score and returns; otherwise it runs the
   * polling loop forever.
   */
  public void run()
  {
    if (savePending) {
      highscores.add(playerName, (int) world.scores[1]);
      // Entry 0 is read after the add, so the displayed high score includes the score just saved.
      world.highScore = highscores.entries[0].score;

      // Selecting index 0 and dispatching SELECT_COMMAND opens the highscore form, just as if it
      // were picked from the menu.
      menuList.setSelectedIndex(0, true);
      commandAction(List.SELECT_COMMAND, menuList);
      savePending = false;
      return;
    }

    int state = 0; // the button state collected since the last frame update
    int increment = 100; // one tick in milliseconds
    long now;
    long last = System.currentTimeMillis();

    while (true) {
      // OR-ing keeps a key that was pressed and released between two ticks, so the next update
      // still sees it.
      state |= world.takeKeyState();

      now = System.currentTimeMillis();
      // If 250 ms have passed, skip is 2: updateGame is called only once, last moves ahead 200 ms,
      // and the remaining 50 ms count toward the next tick.
      int skip = (int) (now - last) / increment;
      if (skip > 0) {
        world.updateGame(state);
        state = 0;
        last += skip * increment;
      }
    }
  }


  public void showMenu()
  {
    world.paused = true;
    ScreenManager.show(menuList);
  }


  public void checkHighscore()
  {
    world.paused = true;

    // Check if the highscore table needs to be updated
    if (world.scores[1] > 0 && highscores.qualifies((int) world.scores[1])) {
      String[] strings = texts.get("frmEnterHighscores");

      Form form = new Form(strings[0]);
      for (int i = 1; i < strings.length; i++) {
        // Text element 2 becomes a text field of up to 12 characters; it is the form's second
        // item, which commandAction reads back as get(1).
        if (i == 2)
          form.append(new TextField(strings[i], "", 12, TextField.ANY));
        else
          form.append(strings[i]);
      }

      form.addCommand(new Command(texts.get("cmdOK")[0], Command.OK, Command.SCREEN));
      form.addCommand(new Command(texts.get("cmdBack")[0], Command.BACK, Command.BACK));
      form.setCommandListener(this);

      ScreenManager.show(form);
    } else {
      menuList.setSelectedIndex(0, true);
      commandAction(List.SELECT_COMMAND, menuList);
    }
  }


  public void commandAction(Command command, Displayable displayable)
  {
    String label = command.getLabel();

    // Pressing OK while the menu is showing counts as selecting the highlighted item.
    if (command == List.SELECT_COMMAND || (label.equals(texts.get("cmdOK")[0]) && displayable == menuList)) {
      int index = menuList.getSelectedIndex();
      Form form = null;

      switch (index) {
      case 0:
        String[] strings = texts.get("frmHighscores");
        highscoreForm = new Form(strings[0]);

        HighscoreEntry[] entries = highscores.entries;
        for (int i = 0; i < entries.length; i++) {
          if (entries[i] == null) continue;
          highscoreForm.append((i + 1) + ". " + entries[i].name + " " + entries[i].score + "\n");
        }

        // No entries were appended, so the form shows the bundle's placeholder text instead.
        if (highscoreForm.size() == 0) {
          for (int i = 1; i < strings.length; i++)
            highscoreForm.append(strings[i]);
        }

        highscoreForm.addCommand(new Command(texts.get("cmdBack")[0], Command.BACK, Command.BACK));
        highscoreForm.setCommandListener(this);
        ScreenManager.show(highscoreForm);
        break;
      case 1:
        strings = texts.get("frmInstructions");
        form = new Form(strings[0]);
        for (int i = 1; i < strings.length; i++)
          form.append(strings[i]);

        form.addCommand(new Command(texts.get("cmdBack")[0], Command.BACK, 1));
        form.setCommandListener(this);
        ScreenManager.show(form);
        break;
      case 2:
        // The locale code is passed in as the value for "app.locale".
        strings = texts.get("frmAbout", new String[] {"app.locale"}, new String[] {locale});
        form = new Form(strings[0]);
        for (int i = 1; i < strings.length; i++)
          form.append(strings[i] + "\n");

        form.addCommand(new Command(texts.get("cmdBack")[0], Command.BACK, 1));
        form.setCommandListener(this);
        ScreenManager.show(form);
        break;
      }
    } else if (label.equals(texts.get("cmdOK")[0])) { // the user clicked the 'OK' button on the form
      // The casts expect the name-entry form; a blank name makes OK do nothing and leaves that
      // form on screen.
      playerName = ((TextField) ((Form) displayable).get(1)).getString().trim();
      if (playerName.equals("")) return;

      // Show the message box and save the score on a separate thread
      String[] strings = texts.get("frmSaving");
      Form form = new Form(strings[0]);
      for (int i = 1; i < strings.length; i++)
        form.append(strings[i]);
      ScreenManager.show(form);

      // run() reads this flag, which makes the new thread do the save rather than poll keys.
      savePending = true;
      (new Thread(this)).start();
    } else if (label.equals(texts.get("cmdBack")[0])) {
      // Back from the menu resumes the game; Back from any other form returns to the menu.
      if (displayable == menuList) {
        world.paused = false;
        ScreenManager.show(world);
      } else
        ScreenManager.show(menuList);
    } else if (label.equals(texts.get("cmdExit")[0])) {
      exit();
    }
  }
}
