/*
 * Sets up the two fonts, the menu style and a table of named screens when constructed, and run
 * then opens the splash screen. loadState and saveState handle the same field sequence: five int
 * best results, the muted flag, the ghost flag and the startLevel byte. The two methods must keep
 * that order in step, or every value after the first mismatch is read into the wrong field.
 * resetState clears only the best results, while newGame also restores the defaults for the
 * settings that saveState stores.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AppStarter
	implements Runnable
{

	public AppStarter()
	{
		// Both fonts are created before Menu.register, which is passed smallFont for both of its
		// font arguments.
		Backdrop.smallFont = new BitmapFont("/a5.fnt");
		Backdrop.largeFont = new BitmapFont("/a8.fnt");
		Menu.register(Backdrop.smallFont, Backdrop.smallFont, null, 0x4080ff, 0, 0xffb040, "basic");
		String imageList[] = {
			"/ttclegalen.png", "/ifone_logo.png", "/blw.png"
		};
		int colorList[] = {
			0, 0xffffff, 0, 0
		};
		bluelava.register(new SplashScreen(imageList, colorList), "splash");
		bluelava.register(new MainMenu2(), "mainmenu");
		bluelava.register(new RecordsScreen(), "records");
		bluelava.register(new HelpScreen(), "help");
		bluelava.register(new MainMenu(), "options");
		bluelava.register(new TitleMenu(), "clearscores");
		bluelava.register(new GameScreen(), "tetris");
		bluelava.register(new MenuScreen(), "paused");
	}

	public void run()
	{
		bluelava.show("splash", null);
	}

	public void loadState(DataInputStream input)
		throws IOException
	{
		// Values are read in exactly the order saveState writes them, so a change to either method
		// must be made in the other as well.
		GameScreen.bestScore = input.readInt();
		GameScreen.bestLevel = input.readInt();
		GameScreen.bestEfficiency = input.readInt();
		GameScreen.bestRank = input.readInt();
		GameScreen.bestLines = input.readInt();
		SoundManager.setMuted(input.readBoolean());
		GameScreen.ghostEnabled = input.readBoolean();
		// startLevel is stored as one byte, so only its low 8 bits survive a save and load.
		GameScreen.startLevel = input.readByte();
	}

	public void saveState(DataOutputStream output)
		throws IOException
	{
		output.writeInt(GameScreen.bestScore);
		output.writeInt(GameScreen.bestLevel);
		output.writeInt(GameScreen.bestEfficiency);
		output.writeInt(GameScreen.bestRank);
		output.writeInt(GameScreen.bestLines);
		output.writeBoolean(SoundManager.isMuted());
		output.writeBoolean(GameScreen.ghostEnabled);
		output.writeByte(GameScreen.startLevel);
	}

	public void resetState()
	{
		// The muted flag, ghost flag and start level keep their current values here.
		GameScreen.bestScore = 0;
		GameScreen.bestLevel = 0;
		GameScreen.bestLines = 0;
		GameScreen.bestEfficiency = 0;
		GameScreen.bestRank = 0;
	}

	public void newGame()
	{
		// Calls resetState first, then sets the stored settings to defaults: sound on, ghost on,
		// start level 1.
		resetState();
		SoundManager.setMuted(false);
		GameScreen.ghostEnabled = true;
		GameScreen.startLevel = 1;
	}
}
