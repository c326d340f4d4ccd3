/*
 * Keeps one static MIDI Player for the theme, created on first use and looped indefinitely.
 * playMusic and playLoop do nothing while muted. stopPlayer stops and deallocates the player but
 * keeps it, so the next playLoop prefetches again. releasePlayer also closes it and sets it to
 * null, so the next play creates a new one.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager
{

	private static Player	player			= null;
	private static long		lastPosition	= 0;
	public static boolean	soundOn			= true;

	static Hashtable		soundCache;
	static boolean			muted;

	static void clearSounds()
	{
		if (soundCache != null)
		{
			soundCache.clear();
			soundCache = null;
		}

	}

	static void logSoundLoad(String path, String contentType, int start, int end,
			String name)
			throws IOException
	{
		System.out.println("loading sound " + path + " , as " + name);
	}

	static void releasePlayer(String id)
	{
		if (player != null)
		{
			stopPlayer();
			player.deallocate();
			player.close();
			player = null;
		}
	}

	static void playLoop(String id, int loopCount)
	{
		if (muted)
				return;

		// Only the id "music" plays; any other id returns at once.
		if (id.compareTo("music") != 0)
				return;

		if (player == null)
				try
				{
					player = Manager.createPlayer(new Object().getClass()
							.getResourceAsStream("/theme.mid"), "audio/midi");

					player.realize();
					player.prefetch();

					VolumeControl vc = (VolumeControl) (player)
							.getControl("VolumeControl");

					// The level runs from 0 to 100 in this API, and setLoopCount(-1) below repeats
					// without end.
					vc.setLevel(20);

				} catch (Exception e)
				{
					e.printStackTrace();
					return;
				}

		try
		{
			player.prefetch();
			player.setLoopCount( -1);
			player.start();

		} catch (Exception e)
		{
			e.printStackTrace();
			// On failure the player is closed and cleared, so the next call builds it again.
			player.deallocate();
			player.close();
			player = null;
		}
	}

	static void stopPlayer()
	{
		// Every exception is swallowed, including the one raised when player is null.
		try
		{
			player.stop();
			player.deallocate();
		} catch (Exception e)
		{}
	}

	/**
	 * Stops the player only when not muted; when muted it returns without touching it.
	 */
	static void stopIfMuted()
	{
		if (muted)
				return;

		stopPlayer();
	}

	static void playMusic()
	{
		if (muted)
				return;

		try
		{
			playLoop("music", -1);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static void setMuted(boolean m)
	{

		muted = m;
	}

	static boolean isMuted()
	{
		return muted;
	}
}
