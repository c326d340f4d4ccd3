/*
 * Builds the options menu: Done, a start level from 1 to 15, a ghost toggle, a sound toggle only
 * when SoundManager.soundOn is set, and erase records. When the screen is left, it writes the
 * chosen values back into GameScreen and SoundManager.
 */
import javax.microedition.lcdui.Graphics;

public class MainMenu extends BaseScreen {

   Menu  menu;

   public void onEnd(Object arg) {
      menu = new Menu("basic", Strings.optionsLabel);

      menu.addItem(new ValueOption(0, Strings.doneLabel));

      ValueOption speedOption = new ValueOption(1, Strings.levelLabel);
      speedOption.setMode(Menu.TYPE_INT);
      speedOption.setValue(GameScreen.startLevel);
      speedOption.setRange(1, 15);
      menu.addItem(speedOption);

      ValueOption ghostOption = new ValueOption(2, Strings.ghostLabel);
      ghostOption.setMode(Menu.TYPE_CHOICE);
      ghostOption.setValue(GameScreen.ghostEnabled ? 1 : 0);
      menu.addItem(ghostOption);

      if (SoundManager.soundOn) {
         ValueOption soundOption = new ValueOption(3, Strings.soundLabel);
         soundOption.setMode(Menu.TYPE_CHOICE);
         soundOption.setValue(SoundManager.isMuted() ? 0 : 1);
         menu.addItem(soundOption);
      }

      ValueOption eraseOption = new ValueOption(4, Strings.eraseRecordsLabel);
      menu.addItem(eraseOption);

      menu.layout();
   }

   public void onStart() {
      // Runs each time the screen becomes current, so the sound entry follows mute changes made
      // elsewhere.
      menu.setValueAt(3, SoundManager.isMuted() ? 0 : 1);
   }

   public void onUpdate() {
      // The screen-change methods in bluelava call this on the leaving screen. The 1..15 range
      // fits in a byte.
      GameScreen.startLevel = (byte)menu.getValueById(1);
      GameScreen.ghostEnabled = menu.getValueById(2) == 1;
      // A toggle value of 0 means muted. Music is stopped or restarted at once to match.
      SoundManager.setMuted(menu.getValueById(3) == 0);
      if (SoundManager.isMuted()) SoundManager.stopPlayer();
      else SoundManager.playLoop("music", -1);
   }

   public void dispose() {
      menu = null;
   }

   public void paint(Graphics g, boolean background) {
      menu.paint(g);
   }

   public boolean keyPressed(int code) {
      // Keys the menu consumes only move or change items. Anything else acts on the selected id.
      if (menu.handleKey(code)) {
         bluelava.repaintNow();
         return true;
      }

      switch (menu.getSelectedId()) {

      case 0:
         // Done pops this screen and persists the new settings.
         bluelava.resume();
         bluelava.savePrefs();
         break;

      case 4:
         bluelava.show("clearscores", null);
         break;
      }

      // The key is always claimed, so GameCanvas never offers it to screens further down the
      // stack.
      return true;
   }

}
