import javax.microedition.lcdui.Graphics;

//
// menu screen class
//
public class MenuScreen extends BaseScreen {

    Menu menu;

    /** Build the pause menu and its options. */
    public void onEnd(Object info) {
        // The "basic" style must already be registered, or the Menu has no style and layout()
        // fails.
        menu = new Menu("basic", Strings.pausedLabel);

        ValueOption option;

        option = new ValueOption(0, Strings.resumeLabel);
        menu.addItem(option);

        // The sound item exists only when sound is available, so the end-game item takes index 1
        // otherwise.
        if (SoundManager.soundOn) {
            option = new ValueOption(1, Strings.soundLabel);
            option.setMode(Menu.TYPE_CHOICE);
            option.setValue(SoundManager.isMuted() ? 0 : 1);
            menu.addItem(option);
        }

        option = new ValueOption(2, Strings.endGameLabel);
        menu.addItem(option);

        menu.layout();

        return;
    }

    /** Re-sync sound options when the menu is shown. */
    public void onStart() {
        // Index 1 is the sound item only when sound is on; otherwise this sets the end-game item's
        // value.
        menu.setValueAt(1, SoundManager.isMuted() ? 0 : 1);

        try {
            // Exceptions are ignored so showing the menu does not fail over the sound state.
            SoundManager.stopIfMuted();
        } catch (Exception e) {
        }
    }

    /** Apply the sound setting chosen in the menu. */
    public void onUpdate() {
        // getValueById returns -1 when there is no sound item, which is not 0, so sound is then
        // unmuted.
        SoundManager.setMuted(menu.getValueById(1) == 0);

        if (SoundManager.isMuted()) {
            SoundManager.stopPlayer();
        } else {
            SoundManager.playLoop("music", -1);
        }

        return;
    }

    // Drop the menu reference.
    public void dispose() {
        menu = null;
    }

    // Redraw the menu frame image.
    public void onHide() {
        menu.drawFrame();
    }

    // Draw the active menu image.
    public void paint(Graphics g, boolean dirty) {
        menu.paint(g);
    }

    // Handle navigation for the modal pause menu.
    public boolean keyPressed(int keyCode) {
        // Navigation keys handled by the menu only repaint; selection keys fall through below.
        if (menu.handleKey(keyCode)) {
            bluelava.repaintNow();
            return true;
        }

        // These are the same select codes the menu uses for its cycling step.
        if ((keyCode == 5) || (keyCode == 22) || (keyCode == 15)
                || (keyCode == 23) || (keyCode == 24)) {
            switch (menu.getSelectedId()) {
                case 2:
                    // Id 2 ends the game; any other selection saves settings and returns to play.
                    bluelava.reset("mainmenu", null);
                    break;

                default:
                    bluelava.resume();
                    bluelava.savePrefs();
                    bluelava.requestRepaint();
                    break;
            }
        }

        // Always consumed, so no key reaches the screen underneath while the menu is open.
        return true;
    }

    public boolean canPause() {
        return true;
    }

} // end class MenuScreen
