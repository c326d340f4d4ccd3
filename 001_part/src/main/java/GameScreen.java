/**
 * Runs one screen whose behaviour is picked by screenMode, which the constructors set. Mode 7 is
 * the playing view: tick rebuilds the level's cells and draw grids from chunks while reloadLevel
 * is set, steps the hero through a state machine in sub-steps, then updates the banner, score
 * counter and status icon, and paintWorld draws the grids with the hero and a health bar. Mode 2
 * steps through timed images before changing state, mode 0 turns a list choice into a screen
 * switch, and the default mode scrolls a text widget and then exits the application. The lifecycle
 * runs loadResources to request chunks, isReady to poll them, then on a tick where parent is unset
 * and isReady holds, attach and build; unload frees the chunks. timer2 is shared by these modes: a
 * millisecond timer in mode 2, the loaded level graphics chunk id in mode 7 (34 while none is
 * loaded), and a scaled scroll position in the default mode.
 */
public class GameScreen extends LinkedTask
{
	// width of the health bar, in pixels
	public short barWidth;
	// total rows represented by this widget.
	public short rowTotal;
	// indexed count of objects for each row
	public short[] rowCounts;
	// indexed count of sprites for each row
	public short[] rowSizes;
	// objects of each row (see rowCounts)
	public Actor[][] objectGrid;
	// sprites of each row (see rowSizes)
	public Widget[][] actorGrid;
	// how many times each sprite of a row is repeated horizontally
	public short[][] cellTypes;
	// the player's sprite
	public Widget playerActor;
	/**
	 * Set whenever HUD text or visibility changes; paintWorld then widens the clip to the full
	 * 176x208 area before drawing widgets, and clears the flag.
	 */
	public boolean repaintAll;
	/**
	 * viewX, viewY, viewWidth and viewHeight are copied from layout entry 3 after each level load
	 * and used as the clip rectangle in paintWorld.
	 */
	public short viewHeight;
	public short viewWidth;
	// set while the level has to be (re)loaded
	public boolean reloadLevel;
	public short viewX;
	public short viewY;
	/**
	 * Checked by nearly every method to choose its branch; it is only assigned in the
	 * constructors.
	 */
	public byte screenMode;
	/**
	 * Compared with 1, 2 and 16 to pick variants within a mode, for example the splash timing in
	 * mode 2.
	 */
	public byte screenType;
	// height of the health bar
	public short barHeight;
	/**
	 * Holds 2 while an award message is on the banner; power and pickup messages only replace the
	 * banner while it is 0 or 1, and it drops back to 0 once messageTimer runs out.
	 */
	public int pendingStatus;
	/**
	 * Milliseconds left for the current banner message; reduced by the capped step each update and
	 * set to 3500 by every new message.
	 */
	public int messageTimer;
	/**
	 * In mode 7 the combo last written to the banner; in the default mode a millisecond clock that
	 * starts at -2000 and ends the application once it passes 10000.
	 */
	public int comboCount;
	/**
	 * Last score written to the counter widget; a difference from player.score restarts the
	 * counter blink.
	 */
	public int scoreBase;
	public int scoreTick;
	/**
	 * In mode 7 a millisecond accumulator for the 300 ms banner blink; in the default mode the
	 * number of milliseconds per pixel of scrolling.
	 */
	public int autoTick;
	public byte colorCodes;
	/**
	 * Counter toggles left after a score change: 6 on each new score, one fewer every 300 ms, with
	 * the counter shown when the count is even.
	 */
	public int blinkCount;
	/**
	 * True once the banner shows the character's default text; the score counter is made visible
	 * only while it holds, and showStage runs every update while it holds.
	 */
	public boolean dirty;
	/**
	 * Set when the hero enters state 3 or 6, so the victory blink keeps running in the normal HUD
	 * branch until countdown reaches 0.
	 */
	public boolean winning;
	/**
	 * In mode 2 the index into reserves of the widget made visible; in mode 7 compared with 3, 15,
	 * 9 and 16 to choose a setSide call.
	 */
	public byte currentMusic;
	/**
	 * Banner toggles left in the victory blink, starting at 5.
	 */
	public int countdown;
	/**
	 * Value of now at which the alert appears for a finished timed level; 0 means no deadline is
	 * pending.
	 */
	public int idleCounter;
	public byte layoutChunk;
	/**
	 * Index into hudIcons of the status icon now shown; while it is 2 the icon is left alone.
	 */
	public byte stage;
	public int timer2;
	/**
	 * In mode 2 the index of the next splash image (0 to 4); in mode 7 the stage of the current
	 * level; in the default mode the scroll duration, 6000 ms.
	 */
	public int progress;
	/**
	 * Power variant last written to the banner, so the message is only rebuilt when power or combo
	 * changes.
	 */
	public byte shownPower;
	/**
	 * When set, mode 2 skips ahead to its next state and mode 7 plays sound 2 and changes to state
	 * 15; both branches clear or bypass normal updating.
	 */
	public boolean retryFlag;
	/**
	 * True while the hero is in state 3, 5 or 6.
	 */
	public boolean specialState;
	public boolean extraFlag;
	public int[] valueTable;
	/**
	 * game is the world engine, player its hero and camera the follow engine rebuilt on every
	 * level load.
	 */
	public Engine game;
	public Engine player;
	public Engine camera;
	/**
	 * The list widget whose selected item handleAction maps to a screen, and which build and
	 * unload use in other modes.
	 */
	public Element targetEntity;
	/**
	 * Graphics chunk loaded as chunk timer2 after each level load; entry 0 holds every drawable
	 * element in row order.
	 */
	public ChunkRef levelRef;
	/**
	 * Chunk 28, requested only while the world is not initialized; it is freed and cleared once
	 * the level tables have been read from it.
	 */
	public ChunkRef overlayImage;

	/**
	 * Holds one widget in mode 2 and two in mode 7, filled from layout entries.
	 */
	public Widget[] reserves;

	/**
	 * The text and icon references below are fetched from layout or text chunk entries in build
	 * for mode 7 and used as banner or status texts.
	 */
	public ChunkRef hintIcon;
	public ChunkRef deathIcon;
	public ChunkRef autoMode;
	public ChunkRef alertIcon;
	public ChunkRef currentIcon;
	public ChunkRef layout;
	public ChunkRef extraLabel;
	public ChunkRef hitIcon;
	public ChunkRef endIcon;
	public ChunkRef victoryIcon;
	/**
	 * One entry per character, indexed by game.character when the bonus message is built.
	 */
	public ChunkRef[] powerIcons;
	/**
	 * Fourteen texts from entries 56 to 69 of text chunk 0, indexed by power variant for power
	 * messages and by award id for award messages.
	 */
	public ChunkRef[] menuIcons;
	/**
	 * Status icons indexed by stage: slots 0 to 2 from layout entries 4 to 6, and slots 3 and 4
	 * copied from menuIcons 3 and 12.
	 */
	public ChunkRef[] hudIcons;
	public ChunkRef pauseIcon;
	/**
	 * Default banner text per character, from text entries 43 to 45.
	 */
	public ChunkRef[] musicIds;
	public ChunkRef powerLabel;

	public Widget focusSprite;
	/**
	 * Non-null once the screen is attached; tick only runs mode logic while it is set and
	 * otherwise tries to attach and build.
	 */
	public Widget parent;
	/**
	 * In mode 7 the score counter widget; in the default mode the widget that scrolls; in mode 4 a
	 * widget that unload puts back into the target list.
	 */
	public Widget nextSprite;
	public Widget badgeSprite;
	public Widget bannerSprite;
	/**
	 * While this widget is visible on an active screen, the whole mode 7 update is skipped for
	 * that tick.
	 */
	public Widget goalSprite;
	/**
	 * The banner widget in mode 7, and the image holder that mode 2 swaps pictures into.
	 */
	public Widget scoreSprite;
	public Widget markerSprite;
	public Widget titleSprite;

	/**
	 * Owning screen, used for chunk loading and freeing, state changes, sounds and the loading
	 * indicator.
	 */
	public MainScreen mainScreen;

	public GameScreen(MainScreen page, byte type, byte chunk, int mode)
	{
		// Every mode passes the same arguments to initScreen; the switch only adds per-mode field
		// setup after it.
		screenMode = (byte)mode;

		switch (mode)
		{
			case 0:
				Engine.initScreen(page, type, chunk, this);
				break;
			case 1:
			{
				Engine.initScreen(page, type, chunk, this);
				// Mode 1 starts with timer2 at -1 instead of the default 0.
				timer2 = -1;
				break;
			}
			case 2:
			{
				Engine.initScreen(page, type, chunk, this);
				reserves = new Widget[1];

				// In mode 2 currentMusic selects which reserves entry tick makes visible: 0 for
				// type 2, otherwise 1.
				if (type == 2)
				{
					currentMusic = 0;
				}
				else
				{
					currentMusic = 1;
				}

				for (int i = 0; i < reserves.length; i++)
				{
					reserves[i] = null;
				}
				break;
			}
			case 3:
			{
				Engine.initScreen(page, type, chunk, this);
				break;
			}
			case 4:
			case 5:
			{
				Engine.initScreen(page, type, chunk, this);
				break;
			}
			case 6:
			{
				Engine.initScreen(page, type, chunk, this);
				break;
			}
			case 7:
			{
				Engine.initScreen(page, type, chunk, this);
				break;
			}
			default:
				Engine.initScreen(page, type, chunk, this);
		}
	}

	/**
	 * Builds the playing screen with layout chunk 8 and type 0; every array is sized here so that
	 * build and tick can fill them by index later.
	 */
	public GameScreen(MainScreen page, int mode)
	{
		screenMode = (byte)mode;
		Engine.initScreen(page, (byte)0, (byte)8, this);
		powerIcons = new ChunkRef[3];
		reserves = new Widget[2];
		rowCounts = null;
		rowSizes = null;
		objectGrid = null;
		actorGrid = null;
		cellTypes = null;
		hudIcons = new ChunkRef[6];
		menuIcons = new ChunkRef[14];
		musicIds = new ChunkRef[3];
		game = page.world;
		// 34 marks that no level graphics chunk is loaded: tick frees the old chunk only when
		// timer2 differs from 34, and unload frees it only when timer2 is below 34.
		timer2 = 34;
		player = game.hero;
		playerActor = new Widget(game.hero, 851968, 3);
		barWidth = 24;
		barHeight = 3;
		// Both flags start true so the first mode 7 tick loads the level and the first paint
		// clears the whole screen.
		reloadLevel = true;
		repaintAll = true;
		pendingStatus = 0;
		currentMusic = 0;
		stage = 0;
		shownPower = 0;
		comboCount = 0;
		dirty = false;

		for (int i = 0; i < hudIcons.length; i++)
		{
			hudIcons[i] = null;
		}

		for (int i = 0; i < reserves.length; i++)
		{
			reserves[i] = null;
		}

		for (int i = 0; i < powerIcons.length; i++)
		{
			powerIcons[i] = null;
		}

		Engine engine = game;
		engine.synced = false;

		// Caches whether any of flags 0 to 7 is set: it stops at the first flag found, and skips
		// the scan entirely once anyFlag is already true.
		if (!engine.anyFlag)
		{
			for (int i = 0; i < 8; i++)
			{
				if (Engine.checkFlag((byte)i, engine))
				{
					engine.anyFlag = true;
					break;
				}
			}
		}

		Engine.resetMotion(engine.hero);
	}

	/**
	 * In mode 7, paintWorld draws the level and then calls super.paint itself; other modes only
	 * paint the widget tree.
	 */
	public void paint(Sprite g)
	{
		if (screenMode != 7)
		{
			super.paint(g); return;
		}
		this.paintWorld(g);
	}

	/**
	 * Outside mode 0 the engine dispatch decides alone. In mode 0, an unhandled action -125 with
	 * param2 0 from widget 19 maps the selected item's id to a screen: 23 to 5, 24 to 3, 25 to 4,
	 * 26 to 8 and 27 to 7, so item 25 opens screen 4. The action counts as handled even when the
	 * id is outside 23 to 27.
	 */
	public boolean handleAction(Element who, int param, int param2)
	{
		if (screenMode != 0)
		{
			return Engine.dispatchAction(who, param, param2, this);
		}
		boolean handled = Engine.dispatchAction(who, param, param2, this);

		if (!handled)
		{
			switch (param)
			{
				case -125:
				{
					Widget source = (Widget)who;

					if (param2 == 0 && source.id == 19)
					{
						Widget target = (Widget)targetEntity;

						switch (Engine.itemAt(target.selectedIndex, target).id)
						{
							case 23:
							{
								Engine.switchScreen((byte)5, this);
								break;
							}
							case 24:
							{
								Engine.switchScreen((byte)3, this);
								break;
							}
							case 25:
							{
								Engine.switchScreen((byte)4, this);
								break;
							}
							case 26:
							{
								Engine.switchScreen((byte)8, this);
								break;
							}
							case 27:
							{
								Engine.switchScreen((byte)7, this);
								break;
							}
						}
						handled = true;
					}
					break;
				}
			}
		}
		return handled;
	}

	/**
	 * Delegates to process, which removes this task from the engine before running the inherited
	 * start, so the override does not call itself again.
	 */
	public void onStart()
	{
		this.process();
		return;
	}

	/**
	 * Only the playing screen reacts, by sending command 4 to the engine.
	 */
	public void reset2()
	{
		if (screenMode != 7)
		{
			return;
		}
		Engine.sendCommand(4, this);
		return;
	}

	public void tick(int now, int dt)
	{
		// Transitions take two ticks: the first shows the loading state and latches, the second
		// refreshes the main screen, clears both flags and hides the loading state only if this
		// screen is attached.
		if (mainScreen.world.transition)
		{
			if (mainScreen.world.latched)
			{
				Engine.refresh(mainScreen);
				mainScreen.world.transition = false;

				if (this.hasParent())
				{
					Engine.setLoading(false, mainScreen);
				}
				mainScreen.world.latched = false;
			}
			else
			{
				Engine.setLoading(true, mainScreen);
				mainScreen.world.latched = true;
			}
		}

		if (this.hasParent())
		{
			switch (screenMode)
			{
				case 0:
				case 1:
				case 3:
				case 4:
				case 5:
				case 6:
					break;

				case 2:
					{
						// Mode 2 timeline: timer2 collects elapsed ms. The first tick finds
						// repaintAll false, sets it, and fetches the banner (type 1) or the
						// reserve widget, which it shows with sound 3.
						timer2 += dt;

						if (!repaintAll)
						{
							this.repaintAll = true;

							if (screenType == 1)
							{
								this.scoreSprite = (Widget)Engine.getEntry(7, layout);
							}
							else
							{
								for (int i = 0; i < 1; i++)
								{
									this.reserves[i] = (Widget)Engine.getEntry(3 + i, layout);
								}
								Engine.setVisible(true, this.reserves[currentMusic]);
								Engine.playSound((byte)3, ((MainScreen)Engine.session.screen).root);
							}
						}
						// Each image stays 3000 ms, or 750 ms for type 1.
						int limit = 3000;

						if (screenType == 1)
						{
							limit = 750;
						}

						if (this.retryFlag || timer2 >= limit)
						{
							boolean wasRetry = this.retryFlag;
							this.retryFlag = false;

							// Type 2 resolves the language on timeout instead of showing images.
							// languageSetting 0 means not yet resolved; the app property "detect"
							// or a missing property gives 1, "menu" gives 2, and any other value
							// is looked up with languageIndex.
							if (screenType == 2)
							{
								MainScreen screen = mainScreen;

								if (screen.languageSetting == 0)
								{
									String appProperty = Engine.midlet.getAppProperty("MIDlet-Language");

									if (appProperty == null)
									{
										appProperty = "detect";
									}
									String language = new String(appProperty);

									if (language.equals("detect"))
									{
										screen.languageSetting = 1;
									}
									else if (language.equals("menu"))
									{
										screen.languageSetting = 2;
									}
									else
									{
										screen.languageSetting = Engine.languageIndex(language, screen);
									}
								}
								byte selected;

								// Setting 1 defers to the device locale, using only its first two
								// characters (for "en-US", "en"); a missing locale stores 1.
								if ((selected = screen.languageSetting) == 1)
								{
									if (screen.localeLanguage == 0)
									{
										String locale = System.getProperty("microedition.locale");

										if (locale == null)
										{
											locale = "fail";
										}
										else
										{
											locale = locale.substring(0, 2);
										}
										String code = new String(locale);

										if (code.equals("fail"))
										{
											screen.localeLanguage = 1;
										}
										else
										{
											screen.localeLanguage = Engine.languageIndex(code, screen);
										}
									}
									selected = screen.localeLanguage;
								}
								Engine settings = screen.world;
								boolean supported;

								// Only language values 3, 4, 5, 7 and 8 are stored as the world
								// variant and lead to state 3; all others lead to state 17.
								switch (selected)
								{
									case 3:
									case 4:
									case 5:
									case 7:
									case 8:
									{
										settings.variant = selected;
										supported = true;
										break;
									}
									default:
										supported = false;
								}

								if (supported)
								{
									Engine.changeState((byte)3, screen);
								}
								else
								{
									Engine.changeState((byte)17, screen);
								}
								break;
							}

							// Other types advance through images at layout entries 3 to 6.
							// Starting from progress 0, four timeouts show entries 3, 4, 5 and 6;
							// the fifth timeout, or any retry, changes to state 2. The banner is
							// resized to each image unless it is selected or focusable.
							if (progress != 4 && !wasRetry)
							{
								Sprite image = (Sprite)Engine.getEntry(3 + progress, layout);
								Widget banner = this.scoreSprite;
								banner.background = image;

								if (!banner.selected && !banner.focusable)
								{
									Engine.setSize(banner.background.width, banner.background.height, banner);
								}
								timer2 = 0;
								progress++;
							}
							else
							{
								Engine.changeState((byte)2, mainScreen);
							}
						}
						break;
					}
				case 7:
				{
					// elapsed time, capped at 250 ms per update
					int step = dt;

					if (this.retryFlag)
					{
						Engine.playSound((byte)2, mainScreen.root);
						Engine.changeState((byte)15, mainScreen);
						break;
					}

					// A visible goal widget on an active screen pauses the whole update, including
					// movement and HUD work.
					if (Engine.isActive(this) && goalSprite.visible)
					{
						break;
					}

					// Level reload runs when the hero is resetting or the screen is inactive, and
					// only while reloadLevel is set; the block clears reloadLevel at its end, so
					// it runs once per request.
					if ((player.resetting || !Engine.isActive(this)) && reloadLevel)
					{
						int idx;

						// Drops the previous level's grids and frees its graphics chunk, unless
						// timer2 still holds the 34 that means nothing has been loaded.
						if (timer2 != 34)
						{
							for (int i = 0; i < rowTotal; i++)
							{
								objectGrid[i] = null;
								actorGrid[i] = null;
								cellTypes[i] = null;
							}
							objectGrid = null;
							actorGrid = null;
							rowCounts = null;
							rowSizes = null;
							cellTypes = null;
							Engine.freeChunk((byte)timer2, mainScreen);
						}

						// Level data is chunk 19, 21 or 23 for characters 0, 1 and 2, and the
						// graphics are the following chunk, which timer2 keeps for later freeing.
						switch (game.character)
						{
							case 0:
							{
								idx = 19;
								break;
							}
							case 1:
							{
								idx = 21;
								break;
							}
							case 2:
							{
								idx = 23;
								break;
							}
							default:
								idx = 0;
						}
						this.timer2 = idx + 1;
						ChunkRef levelData = Engine.loadChunk((byte)idx, false, mainScreen);
						ChunkRef cellData = (ChunkRef)Engine.getEntry(1, levelData);
						Engine world = game;

						// Old cell rows are released before the new table is sized from the row
						// count in cellData.data[0].
						if (world.cells != null)
						{
							for (int row = 0; row < world.rowCount; row++)
							{
								world.cells[row] = null;
							}
						}
						world.cells = null;
						world.rowLengths = null;
						int pos = 1;
						int rows = cellData.data[0];
						world.rowCount = rows;
						world.rowLengths = new int[rows];
						world.cells = new Cell[rows][];

						// Each row record holds its cell count, an extra record count and a start
						// position, then count plus extra records. Types 0, 5, 7, 8 and 9 carry
						// one value after the type byte; the other types take fixed shapes.
						for (int row = 0; row < rows; row++)
						{
							int count = cellData.data[pos];
							world.rowLengths[row] = count;
							world.cells[row] = new Cell[count];
							int extraPos = pos + 1;
							int startPos = extraPos + 1;
							int total = count + cellData.data[extraPos];
							int slot = 0;
							pos = startPos + 1;
							int start = cellData.data[startPos];
							int offset = 0;

							// For row data [2, 1, 100, 0, 40, 7, 16, 0, 30]: count 2, extra 1 and
							// start 100 give three records. The first is type 0 with span 40. Then
							// comes a type 7 gap of 16 that raises offset. The last is type 0 with
							// span 30, which starts at 100 plus the first cell's length and
							// receives offset 16.
							for (int n = 0; n < total; n++)
							{
								byte type = (byte)cellData.data[pos++];
								int slope = 0;
								int span = 0;

								if (type == 0 || type == 5 || type == 7 || type == 9 || type == 8)
								{
									slope = span = cellData.data[pos++];
								}

								// fixed-point (16.16) shape values per cell type
								switch (type)
								{
									case 0:
									case 8:
									{
										slope = 0;
										break;
									}
									case 1:
									{
										slope = 25058;
										span = 80956;
										break;
									}
									case 2:
									{
										slope = 25058;
										span = 80956;
										break;
									}
									case 3:
									{
										slope = 100232;
										span = 109869;
										break;
									}
									case 4:
									{
										slope = 100232;
										span = 109869;
										break;
									}
									case 5:
									{
										slope = 13107;
										break;
									}
									case 6:
									{
										slope = 26985;
										span = 17348;
										break;
									}
									case 7:
									{
										span = 0;
										break;
									}
									case 9:
									{
										slope = 0;
										break;
									}
								}

								// Type 7 records make no cell, which is why extra is added to
								// count when reading but only count slots are allocated.
								if (type == 7)
								{
									// a gap: only shifts the following cells
									offset += slope;
								}
								else
								{
									world.cells[row][slot] = new Cell();
									Engine.initCell(type, start, offset, span, slope, true, row, -1, world.cells[row][slot]);
									// Each cell starts where the previous one ends, so a row's
									// cells abut from the row's start position.
									start += world.cells[row][slot].length;
									slot++;
								}
							}
						}

						// The two ints after the rows give the first and last spawn rows. A hero
						// facing -1 spawns edgeOffset before the end of the last cell of the last
						// row; otherwise it spawns edgeOffset after the start of the first cell of
						// the first row. In both cases it stands on the cell's top.
						if (world.hero.resetting)
						{
							int firstRow = cellData.data[pos];
							int lastRow = cellData.data[pos + 1];
							Cell cell;
							int spawnX;

							if (world.hero.direction == -1)
							{
								world.mark = lastRow;
								cell = world.cells[lastRow][world.rowLengths[lastRow] - 1];
								spawnX = Engine.cellEnd(cell) - world.hero.edgeOffset;
							}
							else
							{
								world.mark = firstRow;
								cell = world.cells[firstRow][0];
								spawnX = cell.start + world.hero.edgeOffset;
							}
							Engine spawned = world.hero;
							int top = Engine.cellTop(cell);
							spawned.posX = spawnX;
							spawned.posY = top;
						}
						// Attaches the hero to the cells of row world.mark, which is set just
						// above when the hero is resetting.
						Engine.setRow(world.cells[world.mark], world.rowLengths[world.mark], world.hero);

						// Value 0 of the level data selects the player actor's frame set; the
						// actor is built on first use and ticked once with zero time.
						int frame = Engine.readValue(0, null, levelData);
						playerActor.selectedIndex = frame;
						if (!playerActor.hasParent())
						{
							playerActor.build();
						}
						Engine.tick(0, 0, playerActor);
						// Entry 2 gives the draw grid: the row total, then an object count and a
						// sprite count for each row. Rows with a zero count keep null arrays,
						// which paintWorld never indexes because it loops by count.
						ChunkRef rowData = (ChunkRef)Engine.getEntry(2, levelData);
						int rowPos = 1;
						rowTotal = (short)rowData.data[0];
						rowCounts = new short[rowTotal];
						rowSizes = new short[rowTotal];
						objectGrid = new Actor[rowTotal][];
						actorGrid = new Widget[rowTotal][];
						cellTypes = new short[rowTotal][];

						for (int row = 0; row < rowTotal; row++)
						{
							short objects = (short)rowData.data[rowPos++];
							rowCounts[row] = objects;
							short sprites = (short)rowData.data[rowPos++];
							rowSizes[row] = sprites;

							if (objects > 0)
							{
								objectGrid[row] = new Actor[objects];
							}
							else
							{
								objectGrid[row] = null;
							}

							if (sprites > 0)
							{
								actorGrid[row] = new Widget[sprites];
								cellTypes[row] = new short[sprites];
							}
							else
							{
								actorGrid[row] = null;
								cellTypes[row] = null;
							}
						}
						// The level data chunk is freed once copied; the graphics chunk idx + 1 is
						// kept in levelRef while the level is shown.
						Engine.freeChunk((byte)idx, mainScreen);
						this.levelRef = Engine.loadChunk((byte)timer2, false, mainScreen);
						Widget root = (Widget)Engine.getEntry(0, levelRef);
						Widget view = (Widget)Engine.getEntry(3, layout);
						int next = 0;

						// The root's elements are consumed in one running sequence: each row's
						// objects, then its sprites. With rows (2 objects, 1 sprite) and (0, 3),
						// elements 0 and 1 are row 0's objects, 2 is its sprite, and 3 to 5 are
						// row 1's sprites.
						for (int row = 0; row < rowTotal; row++)
						{
							short objects = rowCounts[row];
							short sprites = rowSizes[row];

							for (int k = 0; k < objects; k++)
							{
								objectGrid[row][k] = (Actor)Engine.elementAt(next++, root);
							}

							for (int k = 0; k < sprites; k++)
							{
								Widget tile = (Widget)Engine.elementAt(next++, root);
								actorGrid[row][k] = tile;
								int repeats;

								// A selected tile repeats its background across its width, rounded
								// up: width 100 with a 32-pixel image gives 3, then 96 < 100
								// raises it to 4. Unselected tiles draw once.
								if (tile.selected)
								{
									short tileWidth = tile.background.width;
									int tiles = tile.width / tileWidth;

									if (tiles * tileWidth < tile.width)
									{
										tiles++;
									}
									repeats = tiles;
								}
								else
								{
									repeats = 1;
								}
								cellTypes[row][k] = (short)repeats;
							}
						}

						// One-time world setup: 43 labels from text chunk 0, 26 levels read in
						// sequence from overlay entry 1 with a running offset, and 43 goal bytes
						// from entry 0. Among the first data.count levels, those whose first rule
						// is type 5 are finished.
						if (!Engine.isInitialized(game))
						{
							ChunkRef texts = Engine.loadChunk((byte)0, true, mainScreen);
							ChunkRef[] labels = game.labels;

							for (int i = 0; i < 43; i++)
							{
								labels[i] = (ChunkRef)Engine.getEntry(0 + i, texts);
							}
							ChunkRef levelInfo = (ChunkRef)Engine.getEntry(1, overlayImage);
							ChunkRef goals = (ChunkRef)Engine.getEntry(0, overlayImage);
							Engine data = game;
							int offset = 0;
							data.levels = Engine.createLevels(26);

							for (int i = 0; i < 26; i++)
							{
								offset = Engine.readLevel(offset, levelInfo, false, data.levels[i]);
							}

							for (int i = 0; i < 43; i++)
							{
								data.levelValues[i] = (byte)goals.data[i];
							}

							for (int i = 0; i < data.count; i++)
							{
								Level level = data.levels[i];

								if (level.rules[0].type == 5)
								{
									Engine.finishLevel(level);
								}
							}
							Level current = Engine.currentLevel(data);

							if (current != null)
							{
								Engine.beginLevel(current);
							}

							// The three bonus levels continue from the same offset after the 26
							// regular ones; the one whose character matches the world's becomes
							// currentBonus.
							for (int i = 0; i < 3; i++)
							{
								offset = Engine.readLevel(offset, levelInfo, true, data.bonusLevels[i]);

								if (data.bonusLevels[i].character == data.character)
								{
									data.currentBonus = data.bonusLevels[i];
								}
							}
							data.bonusId = data.currentBonus.id;
							Engine.freeChunk((byte)28, mainScreen);
							overlayImage = null;
						}

						// Sprite visibility follows the first cell of each type 5 or 6 rule.
						// actorGrid rows run opposite to cell rows, so with rowTotal 5 a cell on
						// row 0 maps to grid row 4.
						for (int i = 0; i < 26; i++)
						{
							Level level = game.levels[i];

							if (Engine.isAvailable(game.character, level))
							{
								int ruleCount = level.ruleCount;

								for (int k = 0; k < ruleCount; k++)
								{
									Rule rule = level.rules[k];

									if (rule.type == 5 || rule.type == 6)
									{
										Cell cell = rule.cells[0];
										Engine.setVisible(cell.visible, actorGrid[rowTotal - 1 - cell.row][cell.column]);
									}
								}
							}
						}

						if (Engine.hasCurrentLevel(game))
						{
							progress = Engine.stageOf(Engine.currentLevel(game));
						}
						camera = null;
						// A new camera is built on each load from the actor, the view widget and
						// the level root, and the view rectangle is copied for clipping.
						camera = new Engine(playerActor, view, root, 0);
						viewX = view.posX;
						viewY = view.posY;
						viewWidth = view.width;
						viewHeight = view.height;
						player.resetting = false;
						dirty = false;
						Engine.setLoading(false, mainScreen);
						reloadLevel = false;
					}

					if (!player.resetting && Engine.isActive(this))
					{
						// While engaged with no goal shown: a finished level whose goal is reached
						// shows the alert popup. Otherwise the next level (index world.count, when
						// below 26 and available) shows its intro with its goal value, and with no
						// such level the engagement ends.
						if (game.engaged && !goalSprite.visible)
						{
							if (Engine.isFinished(game) && Engine.isGoalReached(game))
							{
								Engine.showMessage(alertIcon, this);
								Engine.setPopup(true, this);
							}
							else
							{
								Engine world = game;
								int levelIndex;

								if (world.count < 26 && Engine.isAvailable(world.character, world.levels[world.count]))
								{
									levelIndex = world.levelNumber - 1;
								}
								else
								{
									levelIndex = -1;
								}

								if (levelIndex != -1)
								{
									Engine.showLevelIntro(Engine.levelName(levelIndex, game), game.levelValues[levelIndex], this);
									Engine.setPopup(true, this);
								}
								else
								{
									game.engaged = false;
								}
							}
						}
						else
						{
							Engine hero = player;
							// The hero counts as idle in state 0 with an action other than 7, or
							// in state 8. With a power, advancing also needs a current level that
							// canAdvance accepts.
							boolean idle = hero.state == 0 && hero.action != 7 || hero.state == 8;

							if (idle && !Engine.isBusy(player))
							{
								boolean allowed = true;

								if (Engine.hasPower(player))
								{
									Level level = Engine.currentLevel(game);
									allowed = level != null && Engine.canAdvance(level);
								}

								if (allowed)
								{
									// A bonus found while no goal is shown freezes the hero and
									// pops up the power label joined with the icon for the current
									// character.
									if (!goalSprite.visible && Engine.checkBonus(true, game))
									{
										Engine.setFrozen(true, player);
										Engine.showMessage(new ChunkRef(Engine.concat(powerLabel, powerIcons[game.character]), 2), this);
										Engine.setPopup(true, this);
										Engine.playSound((byte)1, mainScreen.root);
									}
									else if (Engine.isFinished(game))
									{
										if (!game.engaged)
										{
											Level level = Engine.currentLevel(game);
											// Timed levels (first rule type 12 or 13) wait 1200
											// units of now before the alert. Other levels show it
											// at once, since idleCounter 0 is already at or below
											// now.
											boolean timed = level.rules[0].type == 13 || level.rules[0].type == 12;

											if (timed && idleCounter == 0)
											{
												idleCounter = now + 1200;
											}
											else if (idleCounter <= now)
											{
												Engine.setFrozen(true, player);
												Engine.showMessage(alertIcon, this);
												Engine.setPopup(true, this);
												game.engaged = true;
												idleCounter = 0;
												Engine.playSound((byte)1, mainScreen.root);
											}
										}
									}
									else if (!game.engaged && !Engine.isBlocked(game))
									{
										Engine.advance(this);
									}
								}
							}
						}
						// Rule sprite visibility is refreshed every update for the current level,
						// not only on load.
						Level current = Engine.currentLevel(game);

						if (current != null && Engine.isAvailable(game.character, current))
						{
							int ruleCount = current.ruleCount;

							for (int k = 0; k < ruleCount; k++)
							{
								Rule rule = current.rules[k];

								if (rule.type == 5 || rule.type == 6)
								{
									Cell cell = rule.cells[0];
									Engine.setVisible(cell.visible, actorGrid[rowTotal - 1 - cell.row][cell.column]);
								}
							}
						}
					}

					// Steps longer than 250 ms are cut so the movement loop never integrates a
					// huge jump. dt itself still counts for tick-based timers.
					if (dt > 250)
					{
						step = 250;
					}
					Engine hero = player;
					int remaining = step;

					// positions and speeds are fixed point: speed * time >> 10
					while (remaining > 0 && !hero.resetting)
					{
						switch (hero.state)
						{
							case 0:
							case 1:
							{
								int left = remaining;
								int used = remaining;
								boolean reachedEdge = false;
								int rest;

								// A pending delay absorbs time without moving; with remaining 40
								// and delay 15, delay becomes -25 and 25 ms carry to the next
								// pass.
								if (hero.delay > 0)
								{
									hero.delay -= left;

									if (hero.delay >= 0)
									{
										rest = 0;
									}
									else
									{
										rest = -hero.delay;
									}
								}
								else
								{
									if (hero.boost > 0)
									{
										Engine.applyBoost(left, hero);
									}

									if (hero.drift != 0)
									{
										Engine.applyDrift(left, hero);
									}

									if (hero.velX != 0)
									{
										int moveX = hero.velX * used >> 10;
										// limit is the distance to the current cell's edge, and
										// reduced keeps margin back from it. The next cell blocks
										// when the current cell is a slope lower than the next
										// one, when a slope rises against the walking direction
										// above the hero, when a ramp or wall surface is above the
										// hero, or, between flat cells, when the next top is
										// higher.
										int limit = Engine.distanceToEdge(hero.posX, hero.direction, hero.cellIndex, hero.rowCells, hero.cellCount);
										int next = Engine.nextCell(hero.direction, hero.cellIndex, hero.cellCount);
										int reduced = limit - hero.margin;
										int absMove = moveX < 0 ? -moveX : moveX;

										if (absMove > reduced)
										{
											boolean blocked;

											if (next == -1)
											{
												blocked = false;
											}
											else
											{
												byte currentType = hero.currentCell.type;
												Cell nextCell = hero.rowCells[next];
												byte nextType = nextCell.type;

												if (currentType != 0 && currentType != 5)
												{
													if (Engine.isSlope(currentType))
													{
														int nextHeight = Engine.heightAt(nextCell, hero.direction, hero);
														blocked = Engine.heightAt(hero.currentCell, hero.direction, hero) < nextHeight;
													}
													else
													{
														blocked = false;
													}
												}
												else if (nextType != 0 && nextType != 5)
												{
													if (Engine.isSlope(nextType))
													{
														blocked = (nextType == 1 && hero.direction == 1 || nextType == 2 && hero.direction == -1)
																&& Engine.cellTop(nextCell) > hero.posY;
													}
													else if (Engine.isRamp(nextType))
													{
														int surface = Engine.surfaceAt(nextCell, hero.direction, false, hero);
														blocked = hero.posY < surface;
													}
													else if (Engine.isWall(nextType))
													{
														blocked = nextCell.edgeY > hero.posY;
													}
													else
													{
														blocked = false;
													}
												}
												else
												{
													int currentTop = Engine.cellTop(hero.currentCell);
													blocked = Engine.cellTop(nextCell) > currentTop;
												}
											}

											if (blocked)
											{
												if (reduced < 0)
												{
													limit = 0;
												}
												else
												{
													limit = reduced;
												}
											}
										}

										// Time to reach the limit is limit * 1024 / speed, at
										// least 1 ms. With velX 2048, used 40 and limit 30: the
										// move would be 80, duration = 30 * 1024 / 2048 = 15 ms,
										// and 25 ms remain for the next pass, which enters the
										// next cell.
										if (absMove > limit)
										{
											int speed = hero.velX < 0 ? -hero.velX : hero.velX;
											int duration = (int)(((long)(limit << 10) << 16) / speed) >> 16;
											used = duration;

											if (duration < 1)
											{
												used = 1;
											}

											reachedEdge = true;
										}
									}

									if (Engine.usesEnergy(hero.action))
									{
										// Energy drains one unit per ms unless an avatar flag
										// exempts the action: flag 6 for action 7, flag 0 for
										// drain actions, flag 3 for heat actions.
										int drain = used;

										if ((hero.action != 7 || !Engine.checkFlag((byte)6, hero.avatar))
												&& (!Engine.isDrainAction(hero.action) || !Engine.checkFlag((byte)0, hero.avatar))
												&& (!Engine.isHeatAction(hero.action) || !Engine.checkFlag((byte)3, hero.avatar)))
										{
											hero.health -= drain;
										}

										// Running dry shortens the step by the overdraw; health 10
										// with used 15 leaves -5, so only 10 ms are applied and
										// the edge crossing is cancelled.
										if (hero.health <= 0)
										{
											used -= -hero.health;

											Engine.drop(hero);
											reachedEdge = false;
										}
									}
									int oldX = hero.posX;
									hero.posX = oldX + (hero.velX * used >> 10);
									int moveY = hero.velY * used >> 10;
									int oldY = hero.posY;
									hero.posY = moveY + oldY;
									Engine.syncAvatar(oldX, oldY, hero.avatar);
									hero.time += used;

									if (hero.cooldown > 0)
									{
										hero.cooldown -= used;
									}

									if (hero.recovery > 0)
									{
										hero.recovery -= used;
									}

									if (reachedEdge)
									{
										Engine.enterCell((byte)0, Engine.nextCell(hero.direction, hero.cellIndex, hero.cellCount), hero);
									}
									Engine.animate(used, hero);
									rest = left - used;
								}
								remaining = rest;
								break;
							}
							case 2:
							{
								int left = remaining;
								int used = remaining;
								// Airborne: gravity and boost apply first. Horizontal movement is
								// clipped as on the ground, except that a blocking next cell (any
								// type but 6 whose surface is above posY + reach) also bumps the
								// hero.
								Engine.applyGravity(remaining, hero);

								if (hero.boost > 0)
								{
									Engine.applyBoost(remaining, hero);
								}

								if (hero.velX != 0)
								{
									int moveX = hero.velX * used >> 10;
									int distance = Engine.distanceToEdge(hero.posX, hero.direction, hero.cellIndex, hero.rowCells, hero.cellCount);
									int limit = distance;
									int reduced = distance;

									if (Engine.hasMargin(hero.currentCell))
									{
										reduced = distance - hero.margin;
									}
									int absMove = moveX < 0 ? -moveX : moveX;

									if (absMove > reduced)
									{
										int next = Engine.nextCell(hero.direction, hero.cellIndex, hero.cellCount);
										boolean blocked;

										if (next == -1)
										{
											blocked = false;
										}
										else
										{
											Cell nextCell = hero.rowCells[next];
											blocked = nextCell.type != 6
													&& hero.posY + hero.reach < Engine.surfaceAt(nextCell, hero.direction, false, hero);
										}

										if (blocked)
										{
											Engine.bump(hero);

											if (reduced < 0)
											{
												limit = 0;
											}
											else
											{
												limit = reduced;
											}
										}
									}

									if (absMove > limit)
									{
										int speed = hero.velX < 0 ? -hero.velX : hero.velX;
										used = (int)(((long)(limit << 10) << 16) / speed) >> 16;

										if (used < 1)
										{
											used = 1;
										}
									}
								}
								int moveY = hero.velY * used >> 10;
								int actualY = moveY;
								// room is the vertical distance down to ground; not hanging on a
								// type 4 cell facing -1 or a type 3 cell facing 1, the cell's edge
								// height is used instead.
								int room = Engine.groundY(hero.posX, hero.currentCell) - hero.posY;

								if (!hero.hanging && (hero.currentCell.type == 4 && hero.direction == -1 || hero.currentCell.type == 3 && hero.direction == 1))
								{
									room = hero.currentCell.edgeY - hero.posY;
								}

								// Landing happens when a falling move would pass the ground. When
								// room is negative, the time is cut to reach the ground exactly,
								// and the hero lands on room instead of the full move.
								if (moveY < room && hero.velY < 0)
								{
									if (room < 0)
									{
										used = (int)(((long)(room << 10) << 16) / hero.velY) >> 16;
									}

									if (used < 1)
									{
										used = 1;
									}
									hero.time += used;
									actualY = room;
									Engine.updateAir(hero);

									if (hero.action == 11 || hero.action == 12 || hero.action == 8)
									{
										Engine.landOn(hero.currentCell, hero);
									}

									// A landing with action 0 whose air time reached its limit
									// resolves by cell: a ramp starts a recovery from the fall
									// speed, quartered on those facing cases; hanging lets go,
									// shifts edgeOffset forward and drops; a type 5 cell enters
									// state 1; a wall drops; anything else stands in state 0 with
									// 500 ms recovery.
									if (hero.action == 0 && hero.airTime >= hero.airLimit)
									{
										if (hero.state != 5)
										{
											if (hero.latched)
											{
												Engine.unlatch(hero);
												hero.latched = false;
											}
											Cell landing = hero.currentCell;

											if (hero.engaged)
											{
												Engine.resetMotion(hero);
												hero.hanging = false;
											}

											if (Engine.isRamp(hero.currentCell.type))
											{
												hero.recoverTime = Engine.fallSpeed(hero) * 400 >> 16;

												if (!hero.hanging && (hero.currentCell.type == 4 && hero.direction == -1
														|| hero.currentCell.type == 3 && hero.direction == 1))
												{
													hero.recoverTime /= 4;
												}
												Engine.startRecovery(hero);
											}
											else if (hero.hanging)
											{
												Engine.letGo(hero);
												int oldX = hero.posX;
												int shift;

												if (hero.direction == 1)
												{
													shift = hero.edgeOffset;
												}
												else
												{
													shift = -hero.edgeOffset;
												}
												hero.posX = oldX + shift;
												Engine.drop(hero);
												Engine.resetMotion(hero);
												hero.hanging = false;
											}
											else if (landing.type == 5)
											{
												Engine.resetAvatar(hero.avatar);
												hero.state = 1;
												Engine.playEffect((byte)6, hero);
											}
											else if (Engine.isWall(hero.currentCell.type))
											{
												Engine.drop(hero);
											}
											else
											{
												Engine.resetAvatar(hero.avatar);
												hero.recovery = 500;
												hero.state = 0;
											}
											hero.airState = 0;
											hero.engaged = false;

											if (hero.state != 4 && hero.state != 3)
											{
												Engine.refreshPose(hero);
											}
											hero.inAir = false;
										}
									}
									else
									{
										// Any other landing resets motion and drops the hero.
										Engine.resetMotion(hero);
										hero.hanging = false;
										Engine.drop(hero);
									}
									hero.airLimit = 0;
									hero.airTime = 0;
								}
								else
								{
									hero.time += used;
									Engine.updateAir(hero);
								}
								int oldX = hero.posX;
								int oldY = hero.posY;

								// States 3 and 4 set during landing keep the hero in place for
								// this pass.
								if (hero.state != 3 && hero.state != 4)
								{
									hero.posY += actualY;
									hero.posX = oldX + (hero.velX * used >> 10);
								}
								Engine.syncAvatar(oldX, oldY, hero.avatar);
								boolean passed;

								// Crossing past the current cell's start or end, depending on
								// direction, moves the hero into the neighbouring cell.
								if (hero.direction == 1)
								{
									passed = hero.posX > Engine.cellEnd(hero.currentCell);
								}
								else
								{
									passed = hero.posX < hero.currentCell.start;
								}

								if (passed)
								{
									Engine.enterCell((byte)0, Engine.nextCell(hero.direction, hero.cellIndex, hero.cellCount), hero);
								}
								Engine.animate(used, hero);
								remaining = left - used;
								break;
							}
							case 3:
							{
								// Wait state: the deadline is fixed on the first pass from
								// waitTime, and on expiry the hero is reset into state 8.
								if (hero.waitUntil == 0)
								{
									hero.waitUntil = hero.time + hero.waitTime;
								}
								hero.time += remaining;

								if (hero.time >= hero.waitUntil)
								{
									hero.waitUntil = 0;
									hero.waitTime = 0;
									Engine.resetMotion(hero);
									hero.state = 8;
								}
								remaining = 0;
								break;
							}
							case 4:
							{
								// Recovery state: after recoverTime the hero respawns when
								// allowed, otherwise the game ends; animation advances a fixed
								// 1000 each pass.
								if (hero.recoverUntil == 0)
								{
									hero.recoverUntil = hero.time + hero.recoverTime;
								}
								hero.time += remaining;

								if (hero.time >= hero.recoverUntil)
								{
									hero.recoverUntil = 0;
									hero.recoverTime = 0;

									if (Engine.canRespawn(hero))
									{
										Engine.respawn(hero);
									}
									else
									{
										Engine.gameOver(hero);
									}
								}
								Engine.animate(1000, hero);
								remaining = 0;
								break;
							}
							case 5:
							{
								int left = remaining;

								if (hero.currentCell.type == 5 && !Engine.splash(false, hero.avatar))
								{
									Engine.splash(true, hero.avatar);
								}
								int used = left;
								boolean reachedEdge = false;
								byte type = hero.currentCell.type;
								// In state 5, reaching the top of a flat, slope, type 8 or type 9
								// cell switches to state 6 for 500 ms. Otherwise the hero falls
								// with gravity while above ground, or slides horizontally on it,
								// stopping at the cell edge.
								boolean flat = type == 0 || type == 8 || Engine.isSlope(type) || type == 9;

								if (flat && hero.posY <= Engine.cellTop(hero.currentCell))
								{
									hero.state = 6;
									hero.stateUntil = hero.time + 500;
								}
								else
								{
									if (hero.posY - Engine.groundY(hero.posX, hero.currentCell) > 0)
									{
										Engine.applyGravity(left, hero);

										if (hero.velX != 0)
										{
											int moveX = hero.velX * left >> 10;
											int distance = Engine.distanceToEdge(hero.posX, hero.direction, hero.cellIndex, hero.rowCells, hero.cellCount);
											int absMove = moveX < 0 ? -moveX : moveX;

											if (absMove >= distance)
											{
												reachedEdge = true;
												used = (int)(((long)(distance << 10) << 16) / (hero.velX < 0 ? -hero.velX : hero.velX)) >> 16;

												if (used < 1)
												{
													used = 1;
												}
											}
										}
										int moveY = hero.velY * used >> 10;
										int dy = moveY;
										int room = Engine.groundY(hero.posX, hero.currentCell) - hero.posY;

										// A move reaching the ground is cut to exactly room, with
										// the time derived from room / velY, and the edge crossing
										// is cancelled.
										if (moveY <= room)
										{
											used = (int)(((long)(room << 10) << 16) / hero.velY) >> 16;
											dy = room;
											reachedEdge = false;
										}
										hero.posY += dy;
									}
									else
									{
										Engine.refreshPose(hero);
										int moveX = hero.velX * left >> 10;
										int distance = Engine.distanceToEdge(hero.posX, hero.direction, hero.cellIndex, hero.rowCells, hero.cellCount);
										int absMove = moveX < 0 ? -moveX : moveX;

										if (absMove >= distance)
										{
											reachedEdge = true;
											int speed = hero.velX < 0 ? -hero.velX : hero.velX;
											used = (int)(((long)(distance << 10) << 16) / speed) >> 16;

											if (used < 1)
											{
												used = 1;
											}
										}
									}
									hero.posX += hero.velX * used >> 10;
								}
								hero.time += used;

								if (reachedEdge)
								{
									Engine.enterCell((byte)0, Engine.nextCell(hero.direction, hero.cellIndex, hero.cellCount), hero);
								}
								Engine.animate(used, hero);
								remaining = left - used;
								break;
							}
							case 6:
							{
								int left = remaining;
								hero.time += remaining;

								// State 6 ends in state 7, with a respawn time 1000 ms later.
								if (hero.time >= hero.stateUntil)
								{
									hero.state = 7;
									hero.respawnAt = hero.time + 1000;
								}
								Engine.animate(left, hero);
								remaining = 0;
								break;
							}
							case 7:
							{
								int left = remaining;
								hero.time += remaining;

								if (hero.time >= hero.respawnAt)
								{
									int cellIndex = hero.cellIndex;
									int cellCount = hero.cellCount;
									byte type = hero.currentCell.type;
									boolean moved;

									// On expiry the hero moves to the nearer neighbouring cell. On
									// types 8 and 9 the side is measured from the hero's centre
									// and swaps sides when that side has no cell; otherwise
									// moveToCell picks the nearer side from posX.
									if (type == 8 || type == 9)
									{
										int dir;

										if (Engine.distanceToEdge(Engine.centerX(hero), (byte)-1, hero.cellIndex, hero.rowCells, hero.cellCount)
												< Engine.distanceToEdge(Engine.centerX(hero), (byte)1, hero.cellIndex, hero.rowCells, hero.cellCount))
										{
											dir = -1;
										}
										else
										{
											dir = 1;
										}
										int newDir = dir;
										int cell = Engine.nextCell((byte)dir, cellIndex, cellCount);

										if (cell == -1)
										{
											int other;

											if (dir == -1)
											{
												other = 1;
											}
											else
											{
												other = -1;
											}
											newDir = other;
											cell = Engine.nextCell((byte)other, cellIndex, cellCount);
										}
										hero.direction = (byte)newDir;
										Engine.enterCell((byte)0, cell, hero);
										moved = true;
									}
									else
									{
										int leftDistance = Engine.distanceToEdge(hero.posX, (byte)-1, cellIndex, hero.rowCells, cellCount);
										int rightDistance = Engine.distanceToEdge(hero.posX, (byte)1, cellIndex, hero.rowCells, cellCount);

										if (leftDistance < rightDistance)
										{
											moved = Engine.moveToCell(leftDistance, (byte)-1, hero);
										}
										else
										{
											moved = Engine.moveToCell(rightDistance, (byte)1, hero);
										}
									}

									if (moved)
									{
										// A moved hero is placed edgeOffset inside the entered
										// cell on the side it came from, standing on the cell's
										// top.
										hero.posX = hero.direction == 1 ? hero.currentCell.start + hero.edgeOffset : Engine.cellEnd(hero.currentCell) - hero.edgeOffset;
										hero.posY = Engine.cellTop(hero.currentCell);
									}
									// Respawn restores full health, clears combo, multiplier,
									// streak, action, target and velocity, and leaves the hero in
									// state 8.
									hero.state = 8;
									hero.combo = 0;
									hero.multiplier = 0;
									hero.mark = 0;
									hero.variant = 0;
									hero.streak = 0;
									hero.variant = 0;
									hero.health = hero.maxHealth;
									hero.action = 0;
									hero.target = -1;
									hero.velX = 0;
									hero.velY = 0;
									hero.inAir = false;
								}
								Engine.animate(left, hero);
								remaining = 0;
								break;
							}
							case 8:
							{
								hero.time += remaining;
								remaining = 0;
								break;
							}
						}

						// A held power fires once hero time reaches mark, provided the hero is
						// unshielded, performing action 0 and in state 0 or 8.
						if (Engine.hasPower(hero) && !Engine.isShielded(hero) && hero.action == 0 && (hero.state == 0 || hero.state == 8))
						{
							if (hero.time >= hero.mark)
							{
								Engine.triggerPower(hero);
							}
						}
					}

					// Music ids 3 and 15 set the side to true, and 9 and 16 set it false, whenever
					// the hero is not busy.
					if (currentMusic != 0)
					{
						switch (currentMusic)
						{
							case 3:
							case 15:
							{
								if (!Engine.isBusy(player))
								{
									Engine.setSide(true, this);
								}
								break;
							}
							case 9:
							case 16:
							{
								if (!Engine.isBusy(player))
								{
									Engine.setSide(false, this);
								}
								break;
							}
						}
					}
					// The actor and camera advance by the capped step, keeping them in line with
					// the movement loop.
					Engine.tick(now, step, playerActor);
					Engine.follow(step, camera);

					if (player.state != 5 && player.state != 6 && player.state != 3)
					{
						specialState = false;
					}
					else
					{
						specialState = true;
					}
					int elapsed = step;
					int pickups = player.pickups;
					byte power = player.variant;
					int combo = player.combo;
					Widget banner = scoreSprite;
					Widget counter = nextSprite;
					messageTimer -= step;

					// Entering state 3 or 6 while not winning starts the victory blink. Otherwise
					// the banner shows, in priority order, the running blink, a changed power or
					// combo, or pending pickups.
					if (player.state != 6 && player.state != 3 || winning)
					{
						if (countdown > 0)
						{
							autoTick += elapsed; // add elapsed to timer

							// the banner blinks every 300 ms
							if (autoTick >= 300)
							{
								autoTick -= 300;
								countdown -= 1;
								Engine.setVisible(!banner.visible, banner);
								repaintAll = true;

								if (countdown == 0)
								{
									winning = false;
									Engine.setText(musicIds[game.character], banner);
									dirty = true;
									Engine.setVisible(true, banner);
								}
							}
						}
						else if (power != 0 && (shownPower != power || comboCount != combo))
						{
							// Power messages are skipped while an award holds pendingStatus at 2.
							// The text is joined from the multiplier, " X", the combo, a space and
							// the power's name.
							if (Engine.powerLevel(power, 0, player) > 0 && pendingStatus <= 1)
							{
								int multiplier = player.multiplier;
								comboCount = combo;
								shownPower = power;
								dirty = false;

								ChunkRef text = menuIcons[power];
								text = Engine.concat(Engine.toText(" "), text);
								text = Engine.concat(new ChunkRef(combo, 2), text);
								text = Engine.concat(Engine.toText(" X"), text);
								text = new ChunkRef(Engine.concat(new ChunkRef(multiplier, 2), text), 2);

								Engine.setText(text, banner);
								messageTimer = 3500;
								Engine.setVisible(true, banner);
								repaintAll = true;
							}
						}
						else if (pickups > 0)
						{
							int value = player.pickupValue;
							// Pickup totals are capped for display (7 pickups of 20000 show
							// 99999), and the counters are cleared even if an award message blocks
							// the text.
							int total = pickups * value;
							player.pickups = 0;
							player.pickupValue = 0;
							shownPower = 0;
							comboCount = 0;
							dirty = false;

							if (total > 99999)
							{
								total = 99999;
							}

							if (pendingStatus <= 1)
							{
								ChunkRef valueText = new ChunkRef(value, 2);
								ChunkRef text = Engine.concat(Engine.concat(new ChunkRef(total, 2), currentIcon), valueText);
								text = new ChunkRef(text, 2);

								Engine.setText(text, banner);
								messageTimer = 3500;
								Engine.setVisible(true, banner);
								repaintAll = true;
							}
						}
					}
					else
					{
						winning = true;
						autoTick = 0;
						countdown = 5;
						Engine.setText(victoryIcon, banner);
						Engine.setVisible(true, banner);
						repaintAll = true;
						shownPower = 0;
						comboCount = 0;
						dirty = false;
					}

					// Once a message expires, the first not-yet-awarded condition from 2 to 13
					// that holds is awarded, at most one per update, and shown for 3500 ms with
					// pendingStatus 2.
					if (!winning && messageTimer <= 0)
					{
						pendingStatus = 0;
						player.award = 0;

						for (int i = 2; i < 14; i++)
						{
							if (!player.awarded[i] && Engine.testCondition((byte)i, player))
							{
								player.awarded[i] = true;
								player.award = (byte)i;
								break;
							}
						}
						byte award = player.award;

						if (award != 0)
						{
							pendingStatus = 2;
							ChunkRef name = new ChunkRef(menuIcons[award], 2);
							ChunkRef text = new ChunkRef(Engine.concat(new ChunkRef(hitIcon, 2), name), 2);
							Engine.setText(text, banner);
							messageTimer = 3500;
							Engine.setVisible(true, banner);
							shownPower = 0;
							comboCount = 0;
							dirty = false;
							repaintAll = true;
						}
						else
						{
							// With no award and no active power, the banner returns to the
							// character's default text and the score counter is enabled.
							if (!dirty && (!Engine.hasPower(player) || power == 0))
							{
								Engine.setText(musicIds[game.character], banner);
								shownPower = 0;
								comboCount = 0;
								dirty = false;
								dirty = true;
								repaintAll = true;
							}
						}
					}

					// A stage change of the current level is shown once; while dirty it is shown
					// every update.
					if (Engine.hasCurrentLevel(game))
					{
						int currentStage = Engine.stageOf(Engine.currentLevel(game));

						if (progress != currentStage)
						{
							Engine.showStage(currentStage, this);
							progress = currentStage;
						}
						else if (dirty)
						{
							Engine.showStage(currentStage, this);
						}
					}
					Engine.setVisible(dirty, counter);

					if (!dirty)
					{
						blinkCount = 0;
					}
					else
					{
						// A score change writes the new value and restarts 6 toggles; while they
						// last the counter toggles on each 300 ms boundary, shown when blinkCount
						// is even.
						if (player.score != scoreBase)
						{
							scoreBase = player.score;
							scoreTick = 0;
							blinkCount = 6;
							Engine.setText(new ChunkRef(scoreBase, 2), counter);
							repaintAll = true;
						}
						else if (blinkCount > 0)
						{
							scoreTick += elapsed;

							if (scoreTick >= 300)
							{
								scoreTick -= 300;
								blinkCount -= 1;
								Engine.setVisible((blinkCount & 1) == 0, counter);
								repaintAll = true;
							}
						}
					}

					// A resetting hero requests a reload on the next update and shows the loading
					// state meanwhile.
					if (player.resetting)
					{
						reloadLevel = true;
						Engine.setLoading(true, mainScreen);
					}

					if (stage != 2)
					{
						// Status icon: 1 on the ground (state 0 or 1), 0 in state 8, 3 in the air,
						// 4 in the air with action 11 when condition 12 holds, and 5 otherwise; it
						// is only sent when it changes.
						int icon = 5;

						if (player.state == 2)
						{
							if (player.action == 11)
							{
								if (Engine.testCondition((byte)12, player))
								{
									icon = 4;
								}
							}
							else
							{
								icon = 3;
							}
						}
						else if (player.state != 0 && player.state != 1)
						{
							if (player.state == 8)
							{
								icon = 0;
							}
						}
						else
						{
							icon = 1;
						}

						if (icon != stage)
						{
							stage = (byte)icon;
							repaintAll = true;
							Engine.setStatusIcon(hudIcons[stage], this);
						}
					}
					break;
				}
				default:
					// Default mode: comboCount starts at -2000 from build, so scrolling waits 2 s.
					// After 12 s in all, music stops, state is saved and the application exits.
					comboCount += dt;

					if (comboCount > 10000)
					{
						Engine.stopMusic(0);
						Engine.saveState();
						THAW midlet = Engine.midlet;
						midlet.exiting = true;
						Engine.canvas.release();
						System.gc();
						midlet.notifyDestroyed();
						break;
					}

					// Scrolling lasts while 0 < comboCount <= progress (6000 ms). timer2 drops by
					// dt, and y = timer2 / autoTick moves the widget one pixel per autoTick ms.
					if (autoTick > 0 && comboCount > 0 && comboCount <= progress)
					{
						timer2 -= dt;
						Engine.setPosition(this.nextSprite.posX, (short)(timer2 / autoTick), this.nextSprite);
					}
					break;
			}
		}
		else if (this.isReady())
		{
			Engine.attach(this);
			this.build();
		}
		return;
	}

	/**
	 * Every mode loads its layout chunk. Mode 7 also loads the actor's resources, and chunk 28
	 * while the world still needs its one-time setup.
	 */
	public void loadResources()
	{
		if (screenMode != 7)
		{
			layout = Engine.loadChunk(layoutChunk, true, mainScreen);
			return;
		}
		layout = Engine.loadChunk(layoutChunk, true, mainScreen);
		playerActor.loadResources();

		if (!Engine.isInitialized(game))
		{
			overlayImage = Engine.loadChunk((byte)28, true, mainScreen);
		}
		return;
	}

	/**
	 * Mode 7 is ready only when the player actor's resources are loaded as well as the layout.
	 */
	public boolean isReady()
	{
		if (screenMode != 7)
		{
			return layout.loaded;
		}
		return layout.loaded && playerActor.isReady();
	}

	public void unload()
	{
		switch (screenMode)
		{
			case 4:
			{
				// Mode 4 puts the held widget back into the target list at its cursor, advancing
				// the cursor. It then starts a main screen transition unless the type is 16 or the
				// main screen's id is 5.
				if (nextSprite != null)
				{
					Widget target = (Widget)targetEntity;
					Engine.insertAt(target.cursor++, nextSprite, target);
					Engine.setVisible(true, nextSprite);
					nextSprite = null;
				}
				Engine.detach(this);

				if (screenType != 16 && mainScreen.screenId != 5)
				{
					mainScreen.world.transition = true;
				}
				break;
			}
			case 7:
			{
				Engine.freeChunk((byte)28, mainScreen);
				overlayImage = null;

				if (Engine.isActive(this))
				{
					Engine.setPopup(false, this);
				}
				Engine.detach(this);
				playerActor.unload();

				// timer2 is 34 until a level is loaded and then 20, 22 or 24, so the level
				// graphics chunk is freed only after a load.
				if (timer2 < 34)
				{
					Engine.freeChunk((byte)timer2, mainScreen);
				}
				Engine.freeChunk((byte)14, mainScreen);
				levelRef = null;
				break;
			}
			default:
				Engine.detach(this);
		}
		return;
	}

	public void build()
	{
		switch (screenMode)
		{
			case 0:
			{
				// Mode 0 preselects the list item for the stored variant: 4 gives item 1, 5 gives
				// 2, 7 gives 4, 8 gives 3, and others give 0; variant 1 keeps the layout's own
				// selection.
				Engine.layoutScreen(this);
				byte language = mainScreen.world.variant;

				if (language != 1)
				{
					int item = 0;

					switch (language)
					{
						case 4:
						{
							item = 1;
							break;
						}
						case 5:
						{
							item = 2;
							break;
						}
						case 7:
						{
							item = 4;
							break;
						}
						case 8:
						{
							item = 3;
							break;
						}
						default:
							item = 0;
					}
					Engine.selectIndex(item, true, (Widget)targetEntity);
				}
				break;
			}
			case 1:
			case 6:
			{
				Engine.layoutScreen(this);
				break;
			}
			case 2:
			case 3:
			{
				Engine.layoutDialog(this);
				break;
			}
			case 4:
			{
				Engine.layoutScreen(this);

				if (screenType == 16)
				{
					scoreSprite = (Widget)Engine.getEntry(4, layout);
				}
				Engine.centerScreen(this);
				break;
			}
			case 5:
			{
				Engine.layoutScreen(this);
				Widget versionLabel = (Widget)Engine.getEntry(5, layout);
				// The version label is built from numeric parts separated by dots and shown in
				// entry 5, and the application name from the "MIDlet-Name" property goes in entry
				// 4.
				ChunkRef text = new ChunkRef(2);
				ChunkRef dot = new ChunkRef(Engine.toText("."), 2);
				ChunkRef version = new ChunkRef((byte)1, 2);
				Engine.append(dot, version);
				Engine.append(new ChunkRef((byte)0, 2), version);
				Engine.append(dot, version);
				Engine.append(new ChunkRef((short)83, 2), version);
				Engine.append(version, text);
				Engine.applyText(text, this);
				Engine.setText(text, versionLabel);
				ChunkRef name = Engine.toText(Engine.midlet.getAppProperty("MIDlet-Name"));
				Widget nameLabel = (Widget)Engine.getEntry(4, layout);
				Engine.applyText(name, this);
				Engine.setText(name, nameLabel);
				break;
			}
			case 7:
			{
				Engine.layoutDialog(this);
				Element bounds = parent;
				// The playing screen takes the parent's bounds, then fetches its widgets and texts
				// by fixed layout entry numbers that tick and paintWorld rely on.
				Engine.setBounds(bounds.posX, bounds.posY, bounds.width, bounds.height, this);
				scoreSprite = (Widget)Engine.getEntry(22, layout);
				nextSprite = (Widget)Engine.getEntry(23, layout);
				currentIcon = (ChunkRef)Engine.getEntry(24, layout);
				hitIcon = (ChunkRef)Engine.getEntry(25, layout);
				// The counter starts at the current score so no blink runs on the first update.
				scoreBase = player.score;
				Engine.setText(new ChunkRef(scoreBase, 2), nextSprite);
				ChunkRef texts = Engine.loadChunk((byte)0, true, mainScreen);

				for (int i = 0; i < 14; i++)
				{
					menuIcons[i] = (ChunkRef)Engine.getEntry(56 + i, texts);
				}
				victoryIcon = (ChunkRef)Engine.getEntry(70, texts);

				for (int i = 0; i < 3; i++)
				{
					musicIds[i] = (ChunkRef)Engine.getEntry(43 + i, texts);
				}

				for (int i = 0; i < 3; i++)
				{
					hudIcons[i] = (ChunkRef)Engine.getEntry(4 + i, layout);
				}
				hudIcons[3] = menuIcons[3];
				hudIcons[4] = menuIcons[12];
				badgeSprite = (Widget)Engine.getEntry(8, layout);
				goalSprite = (Widget)Engine.getEntry(7, layout);
				alertIcon = (ChunkRef)Engine.getEntry(9, layout);
				pauseIcon = (ChunkRef)Engine.getEntry(10, layout);
				bannerSprite = (Widget)Engine.getEntry(14, layout);
				Engine.resetElement(bannerSprite);

				for (int i = 0; i < 3; i++)
				{
					powerIcons[i] = (ChunkRef)Engine.getEntry(19 + i, layout);
				}
				powerLabel = (ChunkRef)Engine.getEntry(18, layout);
				endIcon = (ChunkRef)Engine.getEntry(11, layout);
				deathIcon = (ChunkRef)Engine.getEntry(12, layout);
				extraLabel = (ChunkRef)Engine.getEntry(13, layout);

				for (int i = 0; i < 2; i++)
				{
					reserves[i] = (Widget)Engine.getEntry(16 + i, layout);
				}
				break;
			}
			default:
			{
				Engine.layoutDialog(this);
				ChunkRef content = Engine.loadChunk((byte)11, true, mainScreen);
				nextSprite = (Widget)Engine.getEntry(4, content);
				scoreSprite = (Widget)Engine.getEntry(3, content);
				Engine.bindTarget(targetEntity, this);
				// Scroll setup: gap is the measured text extent times 14 minus the banner height,
				// and autoTick = 6000 / gap. A gap of 300 gives 20 ms per pixel, so the text moves
				// 300 pixels over the 6000 ms. When gap is not positive, autoTick keeps its
				// earlier value.
				int fullWidth = Engine.measure(nextSprite.tileMap.data) * 14;
				int gap = fullWidth - scoreSprite.height;
				comboCount = -2000;
				progress = 6000;

				if (gap > 0)
				{
					autoTick = progress / gap;
				}
				// timer2 is the start position scaled by autoTick, so dividing it back in tick
				// yields a pixel y.
				timer2 = nextSprite.posY * autoTick;
				short[] size = Engine.scaleSize(nextSprite.width, (short)fullWidth);
				Engine.setSize(size[0], size[1], nextSprite);
			}
		}
		return;
	}

	public boolean hasParent()
	{
		return parent != null;
	}

	public void paintWorld(Sprite g)
	{
		// Nothing is drawn while the hero resets or the screen is inactive, because the grids may
		// be mid-rebuild.
		if (!player.resetting && Engine.isActive(this))
		{
			Engine.setClip(viewX, viewY, viewWidth, viewHeight, g);
			g.reset();
			short scrollX = this.camera.scrollX;
			Engine view = this.camera;
			// Screen y is world y minus scrollBase - scrollShift, the same offset used for the
			// health bar.
			short scrollY = (short)(view.scrollBase - view.scrollShift);
			// The hero is drawn within its own row's grid slot, using the same bottom-up flip as
			// actorGrid; during a transition it moves one row later, so more rows draw under it.
			int playerRow = this.rowTotal - player.avatar.mark - 1;
			Engine hero = player;
			boolean raised = hero.count > 0 && hero.transition;

			if (raised && playerRow < this.rowTotal - 1)
			{
				playerRow++;
			}
			short rows = this.rowTotal;
			short[] counts = rowCounts;
			Actor[][] objects = this.objectGrid;
			short[] sizes = this.rowSizes;
			Widget[][] sprites = this.actorGrid;
			short[][] repeats = this.cellTypes;

			// Rows draw in order, objects as filled colour rectangles and then sprites, so later
			// rows overdraw earlier ones.
			for (int row = 0; row < rows; row++)
			{
				short objectCount = counts[row];
				Actor[] rowObjects = objects[row];

				for (int k = 0; k < objectCount; k++)
				{
					Actor obj = rowObjects[k];
					g.drawOffset((short)(obj.posX - scrollX), (short)(obj.posY - scrollY), obj.width, obj.height, obj.red, obj.green, obj.blue);
				}
				short spriteCount = sizes[row];
				Widget[] rowSprites = sprites[row];
				short[] rowRepeats = repeats[row];

				for (int k = 0; k < spriteCount; k++)
				{
					short count = rowRepeats[k];

					if (count > 1)
					{
						Widget tile = rowSprites[k];
						Sprite image = tile.background;
						short drawX = (short)(tile.posX - scrollX);
						short drawY = (short)(tile.posY - scrollY);
						short tileWidth = image.width;

						// draw only the visible repetitions of a tiled sprite
						if (drawX > (short)-tile.width && drawY > (short)-tile.height && drawY < 208)
						{
							for (int n = 0; n < count && drawX < 176; drawX += tileWidth, n++)
							{
								if (drawX > (short)-tileWidth)
								{
									g.drawAt(image, drawX, drawY);
								}
							}
						}
					}
					else
					{
						Engine.drawWidget(g, rowSprites[k], scrollX, scrollY);
					}
				}

				if (row == playerRow)
				{
					Widget actor = this.playerActor;
					short relX = (short)(scrollX - actor.posX);
					short relY = (short)(scrollY - actor.posY);

					// A bubble y of -1 means no bubble; the bubble's x is taken from a
					// sub-widget's origin while the engine is shielded.
					if (actor.bubbleY != -1)
					{
						short bubbleY = (short)(scrollY - actor.bubbleY - 4);
						short bubbleX = (short)(relX - actor.bubbleX + actor.scrollBar.width / 2);

						if (Engine.isShielded(actor.engine))
						{
							bubbleX = (short)(relX - Engine.getOrigin(actor.subWidgets[1])[0]);
						}
						Engine.drawWidget(g, actor.scrollBar, bubbleX, bubbleY);
					}
					int first;

					// Part 0 is drawn only when showsBase holds; parts up to 6 are drawn relative
					// to the actor's offset.
					if (Engine.showsBase(actor))
					{
						first = 0;
					}
					else
					{
						first = 1;
					}

					for (int p = first; p < 7; p++)
					{
						Widget part = actor.subWidgets[p];
						short partX = (short)(relX - actor.offsetX);
						short partY = (short)(relY - actor.offsetY);

						if (part.visible)
						{
							AnimatedSprite anim = (AnimatedSprite)part.backdrop;
							int frame = part.selectedIndex;
							// each frame has 8 entries: source region (0-3) and draw offset (4-5)
							g.drawRegion(anim.sprite, (short)(part.posX + anim.frameData[(frame << 3) + 4] - partX),
									(short)(part.posY + anim.frameData[(frame << 3) + 5] - partY), anim.frameData[(frame << 3) + 0],
									anim.frameData[(frame << 3) + 1], anim.frameData[(frame << 3) + 2], anim.frameData[(frame << 3) + 3], (byte)0);
							g.reset();
						}
					}
				}
			}

			if (Engine.usesEnergy(player.action))
			{
				int ratio;

				if (player.health <= 0)
				{
					ratio = 0;
				}
				else
				{
					// Health as a 16.16 fraction of maximum; half health with barWidth 24 fills 11
					// of 23 pixels.
					ratio = (player.health << 16) / player.maxHealth;
				}

				// The inner bar has barWidth pixels: filled, one white marker and the red
				// remainder. Full health gives 65536 * 23 >> 16 = 23 filled and 0 empty.
				short filled = (short)(ratio * (barWidth - 1) >> 16);
				short empty = (short)(barWidth - filled - 1);
				short barX = (short)(this.playerActor.posX - this.camera.scrollX + (this.playerActor.width - 26) / 2 + 0);
				short actorY = this.playerActor.posY;
				Engine cam = this.camera;
				short barY = (short)(actorY - (short)(cam.scrollBase - cam.scrollShift) + 50);
				short[] clip = g.bounds;
				short[] bounds = new short[4];
				bounds[0] = clip[0];
				bounds[1] = clip[1];
				bounds[2] = clip[2];
				bounds[3] = clip[3];
				short maxWidth = bounds[2];
				short maxHeight = bounds[3];

				// The 26 by 5 frame is kept inside the current clip, so the bar stays on screen
				// near the view's edges.
				if (barX < 0)
				{
					barX = 0;
				}
				else if (barX + 26 > maxWidth)
				{
					barX = (short)(maxWidth - 26);
				}

				if (barY < 0)
				{
					barY = 0;
				}
				else if (barY + 5 > maxHeight)
				{
					barY = (short)(maxHeight - 5);
				}
				g.drawScaled(barX, barY, (short)26, (short)5, true, 0, 0, 0);
				short innerX = (short)(barX + 1);
				short innerY = (short)(barY + 1);

				if (filled > 0)
				{
					g.drawScaled(innerX, innerY, filled, this.barHeight, true, 111, 182, 0);
				}
				short markX = (short)(innerX + filled);
				g.drawScaled(markX, innerY, (short)1, this.barHeight, true, 255, 255, 255);
				short restX = (short)(markX + 1);

				if (empty > 0)
				{
					g.drawScaled(restX, innerY, empty, this.barHeight, true, 254, 48, 48);
				}
			}

			// A pending full repaint, or flag 1 with the actor above y -55, widens the clip to the
			// whole screen before the widget tree is painted over the world.
			if (repaintAll || Engine.checkFlag((byte)1, mainScreen.world) && this.playerActor.posY < -55)
			{
				Engine.setClip((short)0, (short)0, (short)176, (short)208, g);
				g.reset();
				repaintAll = false;
			}
			super.paint(g);
		}
		return;
	}

	/**
	 * Removing the task first means the inherited start runs after this screen has left the
	 * engine's task list.
	 */
	public void process()
	{
		Engine.removeTask(this);
		super.onStart();
		return;
	}

};
