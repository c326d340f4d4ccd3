import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's one canvas: it hands painting to the MIDlet, turns keys into the MIDlet's key states
 * and holds the level in play.
 *
 * /r0 starts with 7 (offset, length) ints: the figure, tile, item and monster sheets, the portrait
 * and bubble tail of in-game messages, and the pose table (6 bytes a pose: sheet, source y, source
 * x, frames, width, height; odd poses face left, one height lower in the sheet).
 * /r2 starts with 13 (offset, length) ints, one a level. A level is: width and height in 12-pixel
 * tiles, start tile, required item (-1 for none), pickup count, monster count, pickups (x, y,
 * item), monsters (x, y), then the tiles row by row: 0 empty, 1-3 solid, 4 spikes, 5 exit.
 * Items 0-15 are the collectibles, item 16 a medipack.
 */
public class GameCanvas extends FullCanvas
{
	public static Random random = new Random();
	
	public TombRaiderMIDlet game;
	
	public Sprite[] tileSprites;
	public Image tileImage, iconImage, backBuffer;
	public byte[] poseTable, pickups, pathData;
	public short[] tileBuffer;
	public byte[] collectedFlags = new byte[2];
	public byte[] inventory = new byte[32];
	public int[] monsters;
	
	/**
	 * Level parts that setState frees with the level; the shipped levels have no scripts, switches,
	 * timers or other actors, so nothing fills them.
	 */
	public Object enterScripts, triggerScripts, codeBytes, scriptOffsets, scriptCode, creatures, switchStates, timers, actors;
	
	public int levelIndex, energy, bonusCount, bonusActive, exitTimer, fadeTicks, elapsedTicks, selectedSlot, requiredItem;
	public boolean timerHidden, replaying;
	public char[] timeText;
	public SpeechBubble messageBox, itemView;
	
	int mapW, mapH, px, py, vy, facing, pose, camX, camY, frames;
	boolean onGround;
	boolean[] held = new boolean[19], hit = new boolean[19];
	
	public GameCanvas(TombRaiderMIDlet midlet)
	{
		game = midlet;
	}
	
	public static int randomInt(int n)
	{
		// Dropping the sign bit keeps the result in 0 to n-1; n must be positive.
		return (random.nextInt() >>> 1) % n;
	}
	
	public final void initialize()
	{
		// 56 bytes are the seven (offset, length) pairs; pairs 0-3 are the sheets behind
		// tileSprites 0-3.
		int[] dir = game.readInts(0, 56);
		tileSprites = new Sprite[4];
		for(int i = 0; i < 4; i++)
			tileSprites[i] = new Sprite(game, dir[i << 1], dir[(i << 1) + 1]);
		tileImage = game.loadImage(dir[8], dir[9]);
		iconImage = game.loadImage(dir[10], dir[11]);
		poseTable = game.readBytes(dir[12], dir[13]);
		// room for the widest raw draw, the menu's 24x12 strip
		tileBuffer = new short[288];
	}
	
	protected void paint(Graphics g)
	{
		game.paint(g);
	}
	
	// 0-9, # and * are 0-11 as in keyChars; up, down, left, right and fire 12-16; right soft 17,
	// left soft 18
	final int keyIndex(int code)
	{
		if(code == -6) return 18;
		if(code == -7) return 17;
		if(code > 0 && game.keyChars.indexOf(code) != -1) return game.keyChars.indexOf(code);
		switch(getGameAction(code))
		{
			case UP: return 12;
			case DOWN: return 13;
			case LEFT: return 14;
			case RIGHT: return 15;
			case FIRE: return 16;
		}
		return -1;
	}
	
	protected synchronized void keyPressed(int code)
	{
		int k = keyIndex(code);
		// hit keeps a press that is released before the next tick from being lost.
		if(k != -1) held[k] = hit[k] = true;
	}
	
	protected synchronized void keyReleased(int code)
	{
		int k = keyIndex(code);
		if(k != -1) held[k] = false;
	}
	
	/**
	 * Runs after each run of the ticker: the next tick sees the keys pressed since this call and
	 * those still held, and, if no tick ran since the last call, what that call left.
	 */
	public final synchronized void updateKeyState()
	{
		boolean ticked = frames != game.frameCounter;
		frames = game.frameCounter;
		for(int i = 0; i < 19; i++)
		{
			game.keyStates[i] = (!ticked && game.keyStates[i]) || hit[i] || held[i];
			hit[i] = false;
		}
		repaint();
	}
	
	public final void loadLevel()
	{
		if(game.resourceChunks[2] == null) game.loadChunk(2);
		// 8 bytes a level, one (offset, length) pair, from byte 46601 of chunk 2.
		int[] dir = game.readInts(46601 + (levelIndex << 3), 8);
		byte[] l = game.readBytes(dir[0], dir[1]);
		mapW = l[0];
		mapH = l[1];
		// Centres the 10-wide box in the 12-pixel start tile and stands its 20 height on the tile
		// floor, e.g. tile (3, 5) gives px 37, py 52.
		px = l[2] * 12 + 1;
		py = l[3] * 12 - 8;
		requiredItem = l[4];
		pickups = new byte[l[5] * 3];
		System.arraycopy(l, 7, pickups, 0, pickups.length);
		int pos = 7 + pickups.length;
		monsters = new int[l[6] * 3];
		for(int i = 0; i < monsters.length; i += 3)
		{
			monsters[i] = l[pos++] * 12;
			monsters[i + 1] = l[pos++] * 12 + 2;
			monsters[i + 2] = 1;
		}
		pathData = new byte[mapW * mapH];
		System.arraycopy(l, pos, pathData, 0, pathData.length);
		
		// The course and the first level start afresh; the MIDlet hands later levels what the
		// level before them ended with.
		if(levelIndex < 2)
		{
			energy = 100;
			bonusCount = bonusActive = 0;
			for(int i = 0; i < 32; i++) inventory[i] = -1;
		}
		vy = facing = pose = exitTimer = fadeTicks = elapsedTicks = 0;
		messageBox = null;
		
		backBuffer = Image.createImage(mapW * 12, mapH * 12);
		Graphics g = backBuffer.getGraphics();
		DirectGraphics g_d = DirectUtils.getDirectGraphics(g);
		g.setColor(0x443322);
		g.fillRect(0, 0, mapW * 12, mapH * 12);
		for(int i = 0; i < pathData.length; i++)
			if(pathData[i] != 0) tileSprites[1].draw(g_d, g, i % mapW * 12, i / mapW * 12, pathData[i] * 12, 0, 12, 12, 0);
		game.playMusic(levelIndex);
	}
	
	public final void updateCamera()
	{
		// Centres the 10x20 player on the 128x128 screen (64-5, 64-10); the zero bounds come last,
		// so a map under 128 pixels pins to 0.
		camX = px - 59;
		camY = py - 54;
		if(camX > mapW * 12 - 128) camX = mapW * 12 - 128;
		if(camY > mapH * 12 - 128) camY = mapH * 12 - 128;
		if(camX < 0) camX = 0;
		if(camY < 0) camY = 0;
	}
	
	final int tileAt(int x, int y)
	{
		// Past the sides reads solid, so the player cannot leave; above and below read empty, so
		// it can fall out, which updateGame counts as death.
		if(x < 0 || x >= mapW * 12) return 1;
		if(y < 0 || y >= mapH * 12) return 0;
		return pathData[y / 12 * mapW + x / 12];
	}
	
	/**
	 * Bit t is set when the player's 10x20 box touches tile type t.
	 */
	final int touched()
	{
		int t = 0;
		for(int i = 0; i < 6; i++)
			t |= 1 << tileAt(px + (i & 1) * 9, py + ((i >> 1) * 19 >> 1));
		return t;
	}
	
	/**
	 * Steps the player n pixels by (dx, dy); true if a solid tile stopped it.
	 */
	final boolean move(int dx, int dy, int n)
	{
		// Moves a pixel at a time so no step skips a tile; 14 masks the solid types 1-3, so spikes
		// and exit never block.
		for(; n > 0; n--)
		{
			px += dx;
			py += dy;
			if((touched() & 14) != 0)
			{
				px -= dx;
				py -= dy;
				return true;
			}
		}
		return false;
	}
	
	final boolean overlaps(int x, int y, int w, int h)
	{
		return px < x + w && x < px + 10 && py < y + h && y < py + 20;
	}
	
	public final void updateGame()
	{
		fadeTicks++;
		if(messageBox != null && (messageBox.progress += 8) > 320) messageBox = null;
		// Once dead or leaving, only exitTimer runs, 2 a tick, which closes the bars.
		if(energy <= 0 || exitTimer > 0)
		{
			exitTimer += 2;
			return;
		}
		elapsedTicks++;
		boolean[] k = game.keyStates;
		byte[] b = game.keyBindings;
		
		int dx = (k[b[2]] || k[15] ? 1 : 0) - (k[b[1]] || k[14] ? 1 : 0);
		if(dx != 0) facing = dx < 0 ? 1 : 0;
		move(dx, 0, k[b[3]] ? 6 : 3);
		// Gravity adds 2 a tick: a jump from -12 rises 10+8+6+4+2 = 30 pixels; falls cap at 8 a
		// tick.
		if((k[b[0]] || k[12]) && onGround) vy = -12;
		if((vy += 2) > 8) vy = 8;
		// Standing, vy is 2 each tick, so the downward move finds the floor again and restores
		// onGround.
		onGround = false;
		if(move(0, vy < 0 ? -1 : 1, vy < 0 ? -vy : vy))
		{
			onGround = vy > 0;
			vy = 0;
		}
		
		int t = touched();
		if((t & 16) != 0) energy -= 10;
		if(py >= mapH * 12) energy = 0;
		if((t & 32) != 0 && (k[b[4]] || k[13])) exitTimer = 1;
		// Only one medipack runs at a time: 1 energy a tick for 50 ticks, to at most 100.
		if(k[b[5]] && bonusCount > 0 && bonusActive == 0)
		{
			bonusCount--;
			bonusActive = 50;
		}
		if(bonusActive > 0)
		{
			bonusActive--;
			if(energy < 100) energy++;
		}
		
		for(int i = 0; i < pickups.length; i += 3)
		{
			int item = pickups[i + 2];
			if(item != -1 && overlaps(pickups[i] * 12 + 2, pickups[i + 1] * 12 + 4, 8, 8))
			{
				pickups[i + 2] = -1;
				if(item == 16) bonusCount++;
				else
				{
					int j = 0;
					while(inventory[j] != -1) j++;
					inventory[j] = (byte)item;
					// Item 2 sets bit 4 of byte 0; items 8-15 use byte 1.
					collectedFlags[item >> 3] |= 1 << (item & 7);
					(messageBox = new SpeechBubble(game)).setTextFromTable(83 + item, 2, 104);
				}
			}
		}
		
		// Monsters pace their floor, turning at walls and edges, and bite while touched.
		for(int i = 0; i < monsters.length; i += 3)
		{
			int d = monsters[i + 2], x = monsters[i] + d * 2, y = monsters[i + 1], front = d > 0 ? x + 15 : x;
			int wall = tileAt(front, y + 5), floor = tileAt(front, y + 12);
			// Turns, without moving this tick, at a solid tile at mid-height or where the floor
			// ahead is empty, spikes or exit; the front is x+15 going right.
			if((wall > 0 && wall < 4) || floor == 0 || floor > 3) monsters[i + 2] = -d;
			else monsters[i] = x;
			if(overlaps(monsters[i], y, 16, 10)) energy -= 4;
		}
		
		// Poses: 0 idle, 2 airborne, 4 dead, 10 walking, 14 running; facing adds the left-facing
		// copy.
		pose = (energy <= 0 ? 4 : !onGround ? 2 : dx == 0 ? 0 : k[b[3]] ? 14 : 10) + facing;
		updateCamera();
	}
	
	/**
	 * Fills timeText with ticks of 100 ms as minutes, seconds and tenths, e.g. 754 as "1:15.4".
	 */
	public final void formatTime(int ticks)
	{
		timeText = (ticks / 600 + ":" + ticks / 100 % 6 + ticks / 10 % 10 + "." + ticks % 10).toCharArray();
	}
	
	public final void drawPlayer(DirectGraphics g_d, Graphics g, int pose, int frame, int x, int y, int w, int h)
	{
		int p = (pose >> 1) * 6;
		// Frames step along x by w; odd poses read one h lower, e.g. pose 11 uses row 5 at byte
		// 30.
		tileSprites[poseTable[p]].draw(g_d, g, x, y, poseTable[p + 2] + frame % poseTable[p + 3] * w, poseTable[p + 1] + (pose & 1) * h, w, h, 0);
	}
	
	public final void drawScene(Graphics g)
	{
		DirectGraphics g_d = DirectUtils.getDirectGraphics(g);
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.drawImage(backBuffer, -camX, -camY, Graphics.TOP | Graphics.LEFT);
		for(int i = 0; i < pickups.length; i += 3)
		{
			g.setClip(0, 0, 128, 128);
			if(pickups[i + 2] != -1)
				tileSprites[2].draw(g_d, g, pickups[i] * 12 + 2 - camX, pickups[i + 1] * 12 + 4 - camY, pickups[i + 2] * 8, 0, 8, 8, 0);
		}
		for(int i = 0; i < monsters.length; i += 3)
		{
			g.setClip(0, 0, 128, 128);
			drawPlayer(g_d, g, monsters[i + 2] > 0 ? 12 : 13, elapsedTicks, monsters[i] - camX, monsters[i + 1] - camY, 16, 10);
		}
		int p = (pose >> 1) * 6, w = poseTable[p + 4], h = poseTable[p + 5];
		g.setClip(0, 0, 128, 128);
		drawPlayer(g_d, g, pose, elapsedTicks, px + ((10 - w) >> 1) - camX, py + 20 - h - camY, w, h);
		g.setClip(0, 0, 128, 128);
		
		// energy bar, medipacks and, unless hidden, the time
		g.setColor(0);
		g.fillRect(2, 2, 44, 6);
		g.setColor(0xcc2222);
		// 42 pixels at full energy, e.g. 50 energy draws 21.
		g.fillRect(3, 3, energy * 42 / 100, 4);
		g.setFont(game.font);
		g.setColor(0xffffff);
		g.drawString("+" + bonusCount, 50, 0, Graphics.TOP | Graphics.LEFT);
		if(!timerHidden)
		{
			formatTime(elapsedTicks);
			g.drawChars(timeText, 0, timeText.length, 126, 0, Graphics.TOP | Graphics.RIGHT);
		}
		if(messageBox != null) messageBox.paint(g, 0, 0);
		
		// black bars open as the level fades in and close as it ends
		int f = exitTimer > 0 ? exitTimer * 3 : 60 - fadeTicks * 6;
		if(f > 0)
		{
			g.setColor(0);
			g.fillRect(0, 0, 128, f);
			g.fillRect(0, 128 - f, 128, f);
		}
	}
	
	/**
	 * The collectibles screen: the frame, then the icon and text of the owned item at selectedSlot.
	 */
	public final void drawDialog(DirectGraphics g_d, Graphics g, boolean b)
	{
		messageBox.paint(g, 0, 0);
		int y = (128 - messageBox.height) >> 1, item = inventory[selectedSlot];
		tileSprites[2].draw(g_d, g, 60, y + 4, item * 8, 0, 8, 8, 0);
		g.setClip(0, 0, 128, 128);
		if(itemView == null) (itemView = new SpeechBubble(game)).setTextFromTable(83 + item, 4, 96);
		itemView.paint(g, 16, y + 16);
	}
	
	/**
	 * Left and right step through the owned items; select or a soft key leaves (true).
	 */
	public final boolean updateMenuSelection()
	{
		boolean[] k = game.keyStates;
		if((k[4] || k[14]) && selectedSlot > 0)
		{
			selectedSlot--;
			itemView = null;
		}
		// Inventory fills from slot 0, so the first -1 ends the row.
		if((k[6] || k[15]) && selectedSlot < 31 && inventory[selectedSlot + 1] != -1)
		{
			selectedSlot++;
			itemView = null;
		}
		boolean done = k[5] || k[16] || k[17] || k[18];
		game.pollKey();
		return done;
	}
}
