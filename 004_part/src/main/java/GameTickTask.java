/*
 * Runs the game's 100 ms update from a timer: it waits until neither loading nor drawing is
 * active, holds loadLock while ticking, then refreshes key state.
 */
import java.util.TimerTask;

public class GameTickTask extends TimerTask
{
	public TombRaiderMIDlet game;
	public int tickTime;
	
	public GameTickTask(TombRaiderMIDlet midlet)
	{
		game = midlet;
	}
	
	public final synchronized void run()
	{
		int time = (int)System.currentTimeMillis();
		
		while(game.loadLock || game.drawing) ;
		
		game.loadLock = true;
		
		// Catches up in 100 ms steps, so with tickTime 1000 and time 1250 it ticks twice and stops
		// at 1200; the first run ticks once and anchors tickTime to now.
		while(tickTime == 0 || time - tickTime >= 100)
		{
			game.tick();
			if(tickTime == 0) tickTime = (int)System.currentTimeMillis();
			else tickTime += 100; 
		}
		
		game.loadLock = false;
		
		game.gameView.updateKeyState();
	}
}
