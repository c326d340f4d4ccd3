import javax.microedition.lcdui.Graphics;

/**
 * Asks whether to erase the saved records. Yes resets the settings state and saves it, and either
 * answer pops back to the previous screen.
 */
public class TitleMenu extends BaseScreen {

   Menu  menu;

   public void onEnd(Object arg) {
      menu = new Menu("basic", Strings.eraseRecordsPrompt);
      menu.addItem(new ValueOption(0, Strings.noLabel));
      menu.addItem(new ValueOption(1, Strings.yesLabel));
      menu.layout();
   }

   public void dispose() {
      menu = null;
   }

   public void paint(Graphics g, boolean background) {
      menu.paint(g);
   }

   public boolean keyPressed(int code) {
      if (menu.handleKey(code)) {
         bluelava.repaintNow();
         return true;
      }

      // Confirm arrives as fire (5), key 5 (15), or 22, which commandAction's action 4 sends.
      if (code == 5 || code == 22 || code == 15) {
         if (menu.getSelectedId() == 1) {
            bluelava.settings.resetState();
            bluelava.savePrefs();
         }
         bluelava.resume();
      }

      return true;
   }

}
