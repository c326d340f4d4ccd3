import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sets up the fonts, menu style and named screens; the names given here are the keys other screens
 * use to show or replace them.
 */
public class AppStarter
	implements Runnable
{

	public AppStarter()
	{
		Backdrop.tileA = new BitmapFont("/a5.fnt");
		Backdrop.tileB = new BitmapFont("/a8.fnt");
		Menu.register(Backdrop.tileA, Backdrop.tileA, null, 0x4080ff, 0, 0xffb040, "basic");
		String imageList[] = {
			"/ttclegalen.png", "/ifone_logo.png", "/blw.png"
		};
		int delayList[] = {
			0, 0xffffff, 0, 0
		};
		bluelava.register(new SplashScreen(imageList, delayList), "splash");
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

	/**
	 * Read order and types must match saveState exactly; any mismatch shifts every later field.
	 */
	public void loadState(DataInputStream input)
		throws IOException
	{
		GameScreen.sessionCount = input.readInt();
		GameScreen.pendingCount = input.readInt();
		GameScreen.lastCount = input.readInt();
		GameScreen.modeIndex = input.readInt();
		GameScreen.optionIndex = input.readInt();
		SoundManager.setMuted(input.readBoolean());
		GameScreen.ghostEnabled = input.readBoolean();
		// keyState is stored as one byte, so only its low 8 bits survive a save and load.
		GameScreen.keyState = input.readByte();
	}

	public void saveState(DataOutputStream output)
		throws IOException
	{
		output.writeInt(GameScreen.sessionCount);
		output.writeInt(GameScreen.pendingCount);
		output.writeInt(GameScreen.lastCount);
		output.writeInt(GameScreen.modeIndex);
		output.writeInt(GameScreen.optionIndex);
		output.writeBoolean(SoundManager.isMuted());
		output.writeBoolean(GameScreen.ghostEnabled);
		output.writeByte(GameScreen.keyState);
	}

	/**
	 * Clears only the counters; sound, ghost and key settings are kept, and newGame resets those
	 * too.
	 */
	public void resetState()
	{
		GameScreen.sessionCount = 0;
		GameScreen.pendingCount = 0;
		GameScreen.optionIndex = 0;
		GameScreen.lastCount = 0;
		GameScreen.modeIndex = 0;
	}

	public void newGame()
	{
		resetState();
		SoundManager.setMuted(false);
		GameScreen.ghostEnabled = true;
		GameScreen.keyState = 1;
	}
}
