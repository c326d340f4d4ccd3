/*
 * Acts as the game's Canvas: painting, show and hide notices and key events go to Main, and the
 * two soft-key commands become GameController slot activations. It also owns the MIDI music:
 * loadTracks fills a table of 26 Player slots from the "/audio" resource, and playTrack,
 * stopPlayer and refreshMusic keep at most one current player, started only while BoardState flag
 * 1 is set. Static helpers draw whole images and frames cut from a sprite sheet.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class Options extends Canvas implements CommandListener
{

    private final Main app;

    private Command leftCommand;
    private Command rightCommand;

    /**
     * Kept even while sound is off, so refreshMusic can start it again later; -1 means no track
     * has been chosen.
     */
    private int currentTrack = -1;
    private Player currentPlayer = null;
    /**
     * Indexed by track number; several slots can hold the same Player object.
     */
    private final Player[] players;

    Options(final Main app) {
        this.players = new Player[26];
        this.app = app;
        this.setCommandListener(this);
    }

    final void updateGame() {
        this.app.updateGame();
    }

    protected final void paint(final Graphics graphics) {
        this.app.paintGame(graphics, this.getWidth(), this.getHeight());
    }

    protected final void showNotify() {
        this.app.onShow();
    }

    protected final void hideNotify() {
        this.app.onHide();
    }

    protected final void keyPressed(final int code) {
        this.app.onKeyPressed(code);
    }

    protected final void keyReleased(final int code) {
        this.app.onKeyReleased(code);
    }

    final void refreshMusic() {
        // Reacts to the sound flag being toggled by restarting the remembered track or stopping
        // playback.
        if (this.isSoundOn()) {
            if (this.currentTrack != -1) {
                this.playTrack(this.currentTrack);
            }
        }
        else {
            this.stopPlayer();
        }
    }

    final void stopIfPlaying(final int track) {
        if (this.currentTrack == track) {
            this.stopPlayer();
        }
    }

    final void stopPlayer() {
        if (this.currentPlayer != null) {
            // Errors from stop or deallocate are ignored, and the reference is cleared in every
            // case.
            try {
                this.currentPlayer.stop();
                this.currentPlayer.deallocate();
            }
            catch (Throwable t) {}
        }
        this.currentPlayer = null;
    }

    final void playTrack(final int track) {
        // Asking for the track already playing does nothing; a track with no player is ignored
        // without changing currentTrack.
        if (track == this.currentTrack && this.currentPlayer != null) {
            return;
        }
        if (this.players[track] == null) {
            return;
        }
        this.currentTrack = track;
        // With sound off the request is remembered but nothing starts.
        if (!this.isSoundOn()) {
            return;
        }
        try {
            // Stops the old player first, even when it is the same shared object; a MediaException
            // is ignored and leaves currentPlayer set.
            this.stopPlayer();
            this.currentPlayer = this.players[track];
            this.currentPlayer.prefetch();
            this.currentPlayer.start();
        }
        catch (MediaException ex) {}
    }

    private final boolean isSoundOn() {
        return BoardState.hasFlag(1);
    }

    // Each entry is either embedded MIDI data (ref == -1) or a reference to an earlier track
    final void loadTracks() {
        try {
            final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/audio"));
            // The stream holds a count byte, then for each slot a present flag, a reference byte
            // and, for a reference of -1, an unsigned short length and that many MIDI bytes.
            final int count = in.readUnsignedByte();
            for (int i = 0; i < count; ++i) {
                if (in.readBoolean()) {
                    final byte ref = in.readByte();
                    if (ref == -1) {
                        final int len = in.readUnsignedShort();
                        final byte[] data = new byte[len];
                        in.readFully(data, 0, len);
                        final Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                        // A loop count of -1 makes the player repeat without end, and realize
                        // prepares it before first use.
                        player.setLoopCount(-1);
                        player.realize();
                        this.players[i] = player;
                    }
                    else {
                        // Shares the Player from an earlier slot, which must already have been
                        // filled.
                        this.players[i] = this.players[ref];
                    }
                }
            }
            in.close();
        }
        catch (MediaException ex) {}
        catch (IOException ex2) {}
    }

    final boolean handleKey(final int n) {
        return false;
    }

    @Override
    public final void commandAction(final Command command, final Displayable source) {
        // Locks on the app so the command is handled in step with game updates; commands before
        // loading, or from another Displayable, are ignored.
        synchronized (this.app) {
            if (!this.app.isLoaded()) {
                return;
            }
            if (source != this) {
                return;
            }
            if (command == this.leftCommand) {
                GameController.activateSlot(0);
            }
            else if (command == this.rightCommand) {
                GameController.activateSlot(1);
            }
        }
    }

    final void updateCommands() {
        if (this.leftCommand != null) {
            this.removeCommand(this.leftCommand);
        }
        if (this.rightCommand != null) {
            this.removeCommand(this.rightCommand);
        }
        this.leftCommand = null;
        this.rightCommand = null;
        // A null slot text leaves that side without a command; the left one uses type 4
        // (Command.OK) and the right one type 2 (Command.BACK), both with priority 1.
        String left = GameController.getSlotText(0);
        if (left != null) {
            this.leftCommand = new Command(left, 4, 1);
            this.addCommand(this.leftCommand);
        }
        left = GameController.getSlotText(1);
        if (left != null) {
            this.rightCommand = new Command(left, 2, 1);
            this.addCommand(this.rightCommand);
        }
    }

    static final void drawFrame(final Graphics g, final Object image, final int x, final int y, final int anchor, final int transform) {
        final Image img = (Image)image;
        if (transform == 0) {
            g.drawImage(img, x, y, anchor);
        }
        else {
            // Transformed images are drawn with anchor 20 (top-left) whatever anchor the caller
            // passed.
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 20);
        }
    }

    static final Image createImage(final byte[] data, final int size) {
        return Image.createImage(data, 0, size);
    }

    static final void drawTile(final Graphics g, final int x, final int y, final int width, final int height, final Object image, final int frame, final int transform) {
        // Frames are numbered row by row; for example width 16 on a 64-wide sheet gives 4 columns,
        // so frame 6 starts at x 32 in the second row.
        final int columns = AnimatedSprite.getImageWidth(image) / width;
        final int sx = frame % columns * width;
        final int sy = frame / columns * height;
        g.drawRegion((Image)image, sx, sy, width, height, transform, x, y, 20);
    }
}
