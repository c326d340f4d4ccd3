/*
 * Runs a top-down racing game with weapons on a 176 by 208 canvas. One thread loops at about ten
 * frames a second, dispatching on an integer state to update and repaint the splash and loading
 * screens, menus, car and cup selection, the race, results, podium, records, help and credits.
 * Timed screen changes go through pendingState and pendingDeadline, and setState also resets the
 * soft-key icons. A cup runs shuffleOrder, then per race setupRace and loadTrack, updateRace each
 * frame, onLap as karts complete laps and finishRace on entering the results. World positions are
 * in sixteenths of a pixel, and progress persists in record 0 through saveProgress and
 * loadProgress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as its own Runnable: start launches run on a new thread once, and stop clears running so
 * the loop exits after its current frame.
 */
public final class RaceScreen extends GameCanvas implements Runnable {
   /**
    * Three key sequences registered with setSequences in the constructor.
    */
   private static final int[][] cheatCodes = new int[][]{{2, 1, 1, 16}, {4, 512, 1, 2}, {4, 512, 1, 512}};
   /**
    * Pixel offsets for screen shake; updateRace reads them in pairs for x and y and reshuffles the
    * array in place, so their order changes over time but the values stay the same.
    */
   private static final int[] shakeOffsets = new int[]{1, 2, 3, 4, 5, 0, -1, -2, -3, -4, -5};
   private static final char[] digitChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
   private static final int[] checkerColors = new int[]{-16777216, -12566464};
   /**
    * Outward offsets for the pulsing arrows, stepped once per tick and wrapping after seven
    * entries.
    */
   private static final int[] pulseFrames = new int[]{0, 1, 2, 4, 2, 1, 0};
   /**
    * Time each countdown frame stays up, indexed by countdownIndex: index 0, the full-size digit,
    * holds 900 ms and the three smaller sizes 30 ms each, which at a 100 ms frame means one frame
    * apiece.
    */
   private static final int[] delayMs = new int[]{900, 30, 30, 30};
   /**
    * Clip size of the countdown digit per countdownIndex; paint centres it on (88, 88) and picks
    * the digit row with countdown * height, so the digit grows from 12 to 30 px as the index
    * counts down.
    */
   private static final int[] frameWidths = new int[]{30, 24, 18, 12};
   private static final int[] frameHeights = new int[]{30, 24, 18, 12};
   /**
    * Offsets from the winner's pixel position for the two crowd animations on the podium screen,
    * paired by index with wheelY.
    */
   private static final int[] wheelX = new int[]{7, 8};
   private static final int[] wheelY = new int[]{-20, -16};
   /**
    * Horizontal drift per sway frame for falling particles; the fourteen values sum to zero, so a
    * particle stepping through the whole cycle ends where it started.
    */
   private static final int[] swayDeltas = new int[]{1, 2, 4, 2, 1, 0, 0, -1, -2, -4, -2, -1, 0, 0};
   /**
    * Particle colours, chosen by the fourth short of each particle.
    */
   private static final int[] smokeColors = new int[]{-418929, -396401, -7345671, -7341654};
   /**
    * Four track ids per cup, read in loadStep; the track of race r in cup c is cupBytes[4 * c +
    * r].
    */
   private static byte[] cupBytes;
   /**
    * Laps per race, indexed by track id.
    */
   private static byte[] lapCounts;
   /**
    * Points per finishing place, index 0 for the winner; the last place scores nothing.
    */
   private static final int[] rankPoints = new int[]{10, 6, 4, 2, 1, 0};
   /**
    * Scripts handed to Kart.runScript for the three podium places when the podium screen opens;
    * loserScript is run for the player when the cup ends in fourth place or lower.
    */
   private static final short[][] podiumScripts = new short[][]{{1, 190, 88, 12, 3, 75}, {1, 210, 63, 12, 3, 75}, {1, 227, 110, 12, 4, 75, -30, 0}};
   private static final short[] loserScript = new short[]{1, 190, 88, 12, 4, 60, 88, 88, 6, 75, 12, 120, -100, 0};
   private TankRacer midlet;
   private Display display;
   /**
    * Current screen; run, paint and pollInput each switch on it. Values 64 to 67 are the splash
    * and loading screens, 1 to 4 and 20 the race, 21 to 23 the results and 90 the list menus.
    */
   private int state;
   private int loadStep;
   /**
    * Deferred state change: run switches to pendingState once now passes pendingDeadline, or drops
    * it if the state was already reached some other way; -1 means none is waiting.
    */
   private int pendingState = -1;
   private long pendingDeadline;
   private Thread thread;
   private boolean running;
   private int frameMs;
   /**
    * Set by updates and by setState; run calls repaintNow and clears it at the end of a frame, so
    * a screen that neither ticks nor sets it is not redrawn.
    */
   private boolean repaintNeeded;
   /**
    * Number of coming paints in which menus 2, 4 and 5 still draw the race behind the list; paint
    * decrements it, and pausing or rebuilding a pause menu raises it.
    */
   private int backdropFrames;
   /**
    * Set when no save could be read or written at start-up; it shows a notice before the main menu
    * and keeps finishRace from saving.
    */
   private boolean offlineMode = false;
   private boolean assetsReady = false;
   private DataInputStream inStream;
   private BitmapFont font;
   private String[] menuText;
   private String[] miscText;
   private String[] carNames;
   private int[] exitTokens;
   private int[] creditsTokens;
   private int[] helpTokens;
   private int[] noticeTokens;
   private Animation hudSprite;
   /**
    * Animations used by the help text: 0 is a car, 1 and 2 come from Sprite.create, and 3 to 7 are
    * the five weapon icons.
    */
   private Animation[] sprites = new Animation[8];
   private String footerText;
   private int creditsY;
   private int leftSoftKey = -1;
   private int rightSoftKey = -1;
   private int bgX;
   private int bgY;
   private int bgPhase;
   private int blinkPhase;
   private int blinkTimer;
   private int pulseIndex;
   private int countdown;
   private int countdownIndex;
   private long countdownDeadline;
   private String lapText;
   private boolean showLapText;
   private long lapTextDeadline;
   private int shakeStep;
   private int shakeFrames;
   private int shakeX;
   private int shakeY;
   /**
    * Eighty particles of four shorts each: x, y, sway frame and colour index.
    */
   private short[] particles = new short[320];
   private int[] crowdFrames = new int[2];
   private int[] crowdTimers = new int[2];
   private int steerDir;
   private boolean blinkOn;
   private long blinkDeadline;
   private long lapPollDeadline;
   private boolean overtakeFlag;
   private boolean contactSoundPlayed;
   /**
    * Per-cup records: best place (-1 for none, 0 to 2 for a placing), points and total time,
    * indexed by cup and saved in that order.
    */
   private int[] bestPlace = new int[4];
   private int[] bestPoints = new int[4];
   private int[] bestTotalTimes = new int[4];
   /**
    * Best packed time for each of sixteen tracks, 0 when none is stored.
    */
   private int[] bestTimes = new int[16];
   /**
    * Selected cup, -1 before any has been chosen; with finishedCount above 0 it marks a cup in
    * progress, which adds menuText[12] as an extra entry to the main and pause menus.
    */
   private int cupIndex = -1;
   private int recordIndex;
   private int playerIndex;
   /**
    * Races completed in the current cup, 0 to 3; it picks the next track and wraps to 0 after the
    * fourth.
    */
   private int finishedCount;
   /**
    * Grid positions for the five computer karts; shuffleOrder permutes it and hands one entry to
    * each non-player kart, the player always taking position 5.
    */
   private int[] finishOrder = new int[]{0, 1, 2, 3, 4};
   private boolean raceFinished;
   private boolean resultsPending;
   private int minutes;
   private int seconds;
   private int millis;
   public Kart player;
   /**
    * Six karts, one per car type; playerIndex picks which one is the player.
    */
   public Kart[] cars = new Kart[6];
   private int rotation;
   private int carCount;
   /**
    * During a race, karts ordered by progress, leader first; finishRace rebuilds it from
    * currentRank for the results screen.
    */
   public Kart[] rankedCars = new Kart[6];
   /**
    * Index of the last finishing place taken, -1 before anyone finishes; unfinished karts are
    * ranked after it.
    */
   public int finishCounter;
   /**
    * Karts ordered by cup points, filled by sortStandings.
    */
   public Kart[] standings = new Kart[6];
   private int startDelay;
   private int camX;
   private int camY;
   /**
    * Camera flight for the race intro: route points in camera pixels, routeCount of them,
    * routeDistance their total length, routeSpeed the milliseconds over which advanceRoute spreads
    * it, and routeIndex the next point to reach.
    */
   private int[] routeX;
   private int[] routeY;
   private int routeCount;
   private int routeDistance;
   private int routeSpeed;
   private int routeIndex;
   /**
    * Camera limits in pixels, so the 176 by 192 view never leaves the map.
    */
   private int minCamY;
   private int minCamX;
   private int maxCamX;
   private int maxCamY;
   private String cupName;
   private String[] trackNames = new String[4];
   private int[] trackBest = new int[4];
   private int trackId;
   private int lapCount;
   private int trackLength;
   private int totalLength;
   private String trackTitle;
   private String lengthText;
   private String lapsText;
   private int mapWidth;
   private int mapHeight;
   /**
    * Map tiles, row-major with mapWidth per row: the low seven bits index tileImages, bit 7 is set
    * by loadTrack on tiles 27 and above and under objects, and -1 is an empty cell that drawWorld
    * skips.
    */
   private byte[] tileMap = new byte[1024];
   private int objectCount;
   /**
    * Level objects as (column, row, kind) byte triples, up to forty; kind indexes objectImages.
    */
   private byte[] objects = new byte[120];
   public int checkpointCount;
   /**
    * Checkpoint lines for the current track: endpoints in world units, the unit directions of the
    * two edges from each checkpoint to the next scaled by 256, a flag block read raw from the
    * level, and the length from each checkpoint's midpoint to the next.
    */
   public static int[] cpX1 = new int[50];
   public static int[] cpY1 = new int[50];
   public static int[] cpX2 = new int[50];
   public static int[] cpY2 = new int[50];
   public static int[] cpNormX = new int[50];
   public static int[] cpNormY = new int[50];
   public static int[] cpNormX2 = new int[50];
   public static int[] cpNormY2 = new int[50];
   public static byte[] cpFlags = new byte[50];
   public static int[] cpLength = new int[50];
   /**
    * Start-grid positions in world units, indexed by grid place, and the start heading, all filled
    * by layoutSlots.
    */
   private int[] slotX = new int[6];
   private int[] slotY = new int[6];
   private int slotDir;
   /**
    * Intro route points in camera pixels; setupRace appends the player's camera position after the
    * loaded points, so a track can hold at most nine.
    */
   private int[] routeXs = new int[10];
   private int[] routeYs = new int[10];
   private int routeSize;
   private int routeSum;
   /**
    * Cheat flags set from onAction; finishCheat is consumed by updateRace, which clears it after
    * ending the player's race.
    */
   public static boolean weaponCheat = false;
   public static boolean ghostCheat = false;
   public static boolean finishCheat = false;
   private Image logoImage;
   private Image titleImage;
   private Image[] tileImages;
   private Image[] objectImages;
   private Image[] carImages = new Image[6];
   private Image carIcon;
   private Image medalImage;
   private Image barImage;
   private Image wheelImage;
   private Image frameImage;
   private Image markerImage;
   private Image weaponSheet;
   private Image digitSheet;
   private Image barFill;
   private Image barFrame;
   private Image[] countImages = new Image[4];
   private final int[] palette = new int[]{-9437184, -65536, -56027, 16732160, 16740352, 16752656, -2566144, -256, -208, -16744448, -16736256, -16728064, -16731984, -13575976, -13565953, -13618945, -16776992, -16777040, -5242704, -2096928, -65281, -9437184, -65536, -56027, 16732160, 16740352, 16752656, -2566144, -256, -208, -16744448, -16736256, -16728064, -16731984, -13575976, -13565953, -13618945, -16776992, -16777040, -5242704, -2096928, -65281};
   public Sprite transition;

   /**
    * Builds the six karts and loads saved progress before any assets, then loads the logo and the
    * two audio banks; the loop starts at state 64, the logo screen.
    */
   public RaceScreen(TankRacer racer, Display display) {
      this.midlet = racer;
      this.display = display;
      int index = 6;
      while (--index >= 0) {
         Kart kart = new Kart(index);
         if (index >= 6) {
            kart.mode = 2;
         }
         this.cars[index] = kart;
      }

      // No cup has a placing until loadProgress says otherwise; drawMedal shows row 0 for -1.
      int cup = 4;
      while (--cup >= 0) {
         this.bestPlace[cup] = -1;
      }

      // saveProgress runs only when loadProgress fails, writing the current defaults so later
      // saves have a record to replace.
      if (!this.loadProgress() && !this.saveProgress()) {
         this.offlineMode = true;
      }

      this.setSequences(cheatCodes);
      this.state = 64;

      // A failure here skips the rest of the block, so a missing audio file leaves the later bank
      // unloaded without stopping start-up.
      try {
         this.logoImage = Image.createImage("/logo141x120_fullurl.png");
         this.inStream = this.openResource("/s.raw");
         this.loadAudio(this.inStream, 0, 8);
         this.inStream.close();
         this.inStream = null;
         this.inStream = this.openResource("/s2.raw");
         this.loadAudio(this.inStream, 1, 8);
         this.inStream.close();
         this.inStream = null;
      } catch (Exception ex) {
      }

      this.repaintNeeded = true;
   }

   /**
    * Runs the game loop until stop clears running. Each frame sleeps toward a 100 ms period,
    * measures the real frame time into frameMs, handles input, runs the per-state update, fires
    * any due pending state and repaints when needed. Any exception ends the loop.
    */
   public void run() {
      this.running = true;

      try {
         while (this.running) {
            // frameMs is first the time since the previous frame ended, used only to size the
            // sleep. For example, 30 ms of work leaves 70 ms to sleep, while after 95 ms the 5 ms
            // left is skipped because sleeps of 10 ms or less are not taken.
            long frameStart = System.currentTimeMillis();
            // now is 0 before the first frame, which is then treated as exactly 100 ms long.
            if (now == 0L) {
               this.frameMs = 100;
            } else {
               this.frameMs = (int) (frameStart - now);
            }

            long sleepMs = 100 - this.frameMs;
            if (sleepMs > 10L) {
               this.pause(sleepMs);
            }

            // After the sleep frameMs is measured again, so the updates see the whole frame length
            // including the sleep.
            long frameEnd = System.currentTimeMillis();
            this.frameMs = (int) (frameEnd - now);
            now = frameEnd;
            // Input handlers may change the state; clearing input on a change keeps keys pressed
            // on one screen from acting on the next.
            int previousState = this.state;
            this.handleInput(this.frameMs);
            if (previousState != this.state) {
               this.clearInput();
            }

            this.pollInput();
            switch (this.state) {
               case 1:
               case 20:
                  this.updateRace();
                  this.repaintNeeded = true;
                  break;
               // The scrolling text moves up 3 px per frame. Once it has fully left at the top, it
               // re-enters from y = 166. This case then falls through to the plain tick.
               case 92:
                  this.creditsY -= 3;
                  if (-this.creditsY > this.creditsTokens[0]) {
                     this.creditsY = 166;
                  }
                  // fall through
               case 2:
               case 12:
               case 23:
               case 40:
               case 41:
               case 90:
                  this.tick();
                  break;
               // Intro flight: once the camera reaches the player, the countdown starts.
               case 3:
                  if (this.advanceRoute()) {
                     this.setState(4);
                  }

                  Sprite.updateAll(this.frameMs, this);
                  this.tick();
                  break;
               // Countdown: each digit runs countdownIndex from 3 down to 0, growing from the
               // smallest frame to the full one, which then stays 900 ms. Starting with countdown
               // 4 and index 0, the first step drops straight to digit 3. A sound plays as each
               // digit reaches full size, a different one for digit 0, and the race starts when
               // countdown goes below 0.
               case 4:
                  if (now > this.countdownDeadline) {
                     --this.countdownIndex;
                     if (this.countdownIndex < 0) {
                        --this.countdown;
                        this.countdownIndex = 3;
                        if (this.countdown < 0) {
                           this.player.accelerate();
                           this.setState(1);
                        }
                     } else if (this.countdownIndex == 0) {
                        if (this.countdown == 0) {
                           this.playAudio(0, 5, 1);
                        } else if (this.countdown > 0) {
                           this.playAudio(1, 0, 1);
                        }
                     }

                     this.countdownDeadline = now + delayMs[this.countdownIndex];
                  }

                  Sprite.updateAll(this.frameMs, this);
                  this.repaintNeeded = true;
                  break;
               case 11: {
                  // slide the car selection left or right until the next car is centred
                  boolean settled = false;
                  // Positions here are in world units, with 1408 (88 px) the screen centre and
                  // 2816 (176 px) its right edge. A slide speeds up by 6 each frame while the car
                  // moves off centre; past an edge the neighbouring car, wrapping over six, enters
                  // from the other edge, then the speed drops by 6 per frame, never below 6, until
                  // the car reaches the centre and is snapped there.
                  int offset = this.player.posX - 1408;
                  // For example, a left press sets steerDir to -6; the first frame makes it -12
                  // and moves the car 192 units left, to 1216.
                  if (offset <= 0 && this.steerDir < 0) {
                     this.steerDir -= 6;
                     this.player.posX += this.steerDir << 4;
                     if (this.player.posX < 0) {
                        --this.playerIndex;
                        if (this.playerIndex < 0) {
                           this.playerIndex += 6;
                        }

                        this.player = this.cars[this.playerIndex];
                        this.player.posX = 2816;
                        this.player.posY = 1120;
                     }
                  } else if (offset >= 0 && this.steerDir > 0) {
                     this.steerDir += 6;
                     this.player.posX += this.steerDir << 4;
                     if (this.player.posX > 2816) {
                        ++this.playerIndex;
                        if (this.playerIndex >= 6) {
                           this.playerIndex -= 6;
                        }

                        this.player = this.cars[this.playerIndex];
                        this.player.posX = 0;
                        this.player.posY = 1120;
                     }
                  } else if (offset > 0 && this.steerDir < 0) {
                     this.steerDir += 6;
                     if (this.steerDir == 0) {
                        this.steerDir = -6;
                     }

                     this.player.posX += this.steerDir << 4;
                     if (this.player.posX <= 1408) {
                        settled = true;
                     }
                  } else if (offset < 0 && this.steerDir > 0) {
                     this.steerDir -= 6;
                     if (this.steerDir == 0) {
                        this.steerDir = 6;
                     }

                     this.player.posX += this.steerDir << 4;
                     if (this.player.posX >= 1408) {
                        settled = true;
                     }
                  }

                  // state is set directly rather than through setState, so the soft-key icons stay
                  // and input is not cleared.
                  if (settled) {
                     this.player.posX = 1408;
                     this.state = 10;
                     this.steerDir = 0;
                  }
               }
               // fall through
               case 10: {
                  // Every kart in the selection turns with applySteer(2) each frame, in both state
                  // 10 and state 11.
                  int index = 6;
                  while (--index >= 0) {
                     this.cars[index].applySteer(2);
                  }

                  this.tick();
                  break;
               }
               // Race results: after 1.5 s switch to the points count-up; the guard keeps the
               // deadline from being pushed back every frame.
               case 21:
                  if (this.pendingState != 22) {
                     this.schedulePending(22, 1500);
                  }

                  this.tick();
                  break;
               case 22:
                  // Every 100 ms each kart moves one pending point into its points, with a sound
                  // per step; when nothing is left, the cup standings follow after 1.5 s. A key
                  // press in pollInput can do all of it at once.
                  if (this.pendingState != 23 && now > this.lapPollDeadline) {
                     boolean allCounted = true;
                     int index = 6;
                     while (--index >= 0) {
                        Kart kart = this.cars[index];
                        if (kart.pendingPoints > 0) {
                           --kart.pendingPoints;
                           ++kart.points;
                           allCounted = false;
                        }
                     }

                     if (allCounted) {
                        this.schedulePending(23, 1500);
                     } else {
                        this.playAudio(1, 4, 1);
                     }

                     this.lapPollDeadline = now + 100L;
                  }

                  this.tick();
                  break;
               case 30: {
                  this.updateParticles();
                  this.tick();
                  // The three podium karts run their scripts each frame.
                  int podium = 3;
                  while (--podium >= 0) {
                     this.standings[podium].stepScript(this);
                  }

                  // Each crowd animation flips between its two frames whenever its own timer runs
                  // out, then waits a further randomInt(200) ms, so the two flicker out of step.
                  int crowd = 2;
                  while (--crowd >= 0) {
                     if ((this.crowdTimers[crowd] -= this.frameMs) < 0) {
                        this.crowdFrames[crowd] = 1 - this.crowdFrames[crowd];
                        this.crowdTimers[crowd] += randomInt(200);
                     }
                  }
                  break;
               }
               case 31:
                  this.tick();
                  this.player.stepScript(this);
                  Sprite.updateAll(this.frameMs, this);
                  break;
               // Splash screens 64 to 66: entering each one schedules the next and runs one
               // loading step, so the first three steps load behind the logo and title. State 66
               // also starts a sound and stays for 4 s.
               case 64:
                  if (this.pendingState != 65) {
                     this.schedulePending(65, 2000);
                     this.loadStep();
                  }
                  break;
               case 65:
                  if (this.pendingState != 66) {
                     this.schedulePending(66, 1500);
                     this.loadStep();
                  }
                  break;
               case 66:
                  if (this.pendingState != 67) {
                     this.playAudio(0, 0, 1);
                     this.schedulePending(67, 4000);
                     this.loadStep();
                  }
                  break;
               // Loading screen: one more step per frame until step 7 sets assetsReady, then
               // either the offline notice or the main menu.
               case 67:
                  if (this.assetsReady) {
                     if (this.offlineMode) {
                        this.initText(2, this.miscText[12], this.noticeTokens, this.font, null, 5);
                        this.setState(91);
                        break;
                     }

                     this.showMenu(0, true);
                     break;
                  }

                  this.repaintNeeded = true;
                  this.loadStep();
                  break;
               // Help and notice pages: the eight help animations advance every frame.
               case 91: {
                  int index = 8;
                  while (--index >= 0) {
                     this.sprites[index].advance(this.frameMs);
                  }

                  this.tick();
                  break;
               }
               default:
                  break;
            }

            // A pending change is dropped when the state already equals it, for instance after a
            // key skipped the wait; otherwise it fires once its deadline passes.
            if (this.pendingState >= 0) {
               if (this.pendingState == this.state) {
                  this.pendingState = -1;
               } else if (now > this.pendingDeadline) {
                  this.setState(this.pendingState);
                  this.pendingState = -1;
               }
            }

            if (this.repaintNeeded) {
               this.repaintNow();
               this.repaintNeeded = false;
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Sleeps the game thread; an interrupt just cuts the sleep short.
    */
   private void pause(long ms) {
      if (this.state == 1) {
      }

      try {
         Thread.sleep(ms);
      } catch (Exception ex) {
      }
   }

   /**
    * Switches screen, asks for a repaint, clears input and resets both soft-key icons before
    * setting the ones the new state shows. The icon values are row pairs in digitSheet, drawn
    * blinking by paint.
    */
   private void setState(int newState) {
      this.state = newState;
      this.repaintNeeded = true;
      this.clearInput();
      this.leftSoftKey = -1;
      this.rightSoftKey = -1;
      switch (this.state) {
         case 3:
            this.playAudio(0, 3, 1);
            this.rightSoftKey = 4;
            break;
         // States 10 and 12 fall through to also show the left icon.
         case 10:
         case 12:
            this.rightSoftKey = 8;
         case 22:
         case 23:
         case 90:
            this.leftSoftKey = 6;
            break;
         // finishRace runs once per race, the first time the results screen is entered; setupRace
         // clears raceFinished again.
         case 21:
            if (!this.raceFinished) {
               this.finishRace();
            }

            this.leftSoftKey = 6;
            break;
         case 30:
            this.initParticles();
            this.playAudio(0, 1, 0);
            this.leftSoftKey = 6;
            break;
         case 31:
            this.playAudio(0, 2, 0);
            this.leftSoftKey = 6;
            break;
         case 40:
         case 41:
         case 91:
         case 92:
            this.rightSoftKey = 8;
            break;
         default:
            break;
      }
   }

   /**
    * Replaces any earlier pending change; only one can wait at a time.
    */
   private void schedulePending(int newState, int delay) {
      this.pendingState = newState;
      this.pendingDeadline = now + delay;
   }

   /**
    * Per-frame upkeep for menu-like screens: scrolls the checkerboard, steps the arrow pulse, runs
    * the menu marker animation and drives two blinks. blinkOn stays on 1 s and off 0.3 s and hides
    * the player's row in the results; blinkPhase flips every 300 ms and alternates the soft-key
    * icon rows.
    */
   private void tick() {
      // The checkerboard moves 2 px left and 1 px up per frame. Shifting by one whole 24 px cell
      // would invert the colours, so each wrap flips bgPhase to keep the pattern continuous.
      this.bgX -= 2;
      --this.bgY;
      if (this.bgX <= -24) {
         this.bgX += 24;
         this.bgPhase = 1 - this.bgPhase;
      }

      if (this.bgY <= -24) {
         this.bgY += 24;
         this.bgPhase = 1 - this.bgPhase;
      }

      if (this.bgX >= 24) {
         this.bgX -= 24;
         this.bgPhase = 1 - this.bgPhase;
      }

      if (this.bgY >= 24) {
         this.bgY -= 24;
         this.bgPhase = 1 - this.bgPhase;
      }

      ++this.pulseIndex;
      if (this.pulseIndex >= pulseFrames.length) {
         this.pulseIndex = 0;
      }

      this.hudSprite.advance(this.frameMs);
      if (now > this.blinkDeadline) {
         this.blinkOn = !this.blinkOn;
         if (this.blinkOn) {
            this.blinkDeadline = now + 1000L;
         } else {
            this.blinkDeadline = now + 300L;
         }
      }

      this.blinkTimer -= this.frameMs;
      if (this.blinkTimer < 0) {
         this.blinkTimer = 300;
         this.blinkPhase = 1 - this.blinkPhase;
      }

      this.repaintNeeded = true;
   }

   /**
    * One race frame, run in states 1 and 20: advances the clock, updates karts, passes the firing
    * turn on, resolves collisions, re-ranks the field, updates sprites and moves the camera while
    * the player is still racing.
    */
   private void updateRace() {
      this.overtakeFlag = false;
      this.contactSoundPlayed = false;
      // The clock carries at most once per frame, which holds while frameMs stays under 1000.
      // Example: 950 ms plus a 100 ms frame gives 1050, so 50 ms and one more second.
      this.millis += this.frameMs;
      if (this.millis >= 1000) {
         this.millis -= 1000;
         ++this.seconds;
         if (this.seconds == 60) {
            this.seconds = 0;
            ++this.minutes;
         }
      }

      if (this.showLapText && now > this.lapTextDeadline) {
         this.showLapText = false;
      }

      int index = this.carCount;
      while (--index >= 0) {
         this.cars[index].update(this);
      }

      // hand the firing turn on to the next computer-controlled car
      int tries = 6;
      while (--tries >= 0) {
         // Clears the current holder's turn and walks backwards through the six cars, wrapping
         // from 0 to 5, until one with a non-zero mode takes it; the player, mode 0 while racing,
         // is passed over. If none qualifies within six tries, no car holds the turn.
         this.cars[this.rotation].canFire = false;
         --this.rotation;
         if (this.rotation < 0) {
            this.rotation += 6;
         }

         Kart next = this.cars[this.rotation];
         if (next.mode != 0) {
            next.canFire = true;
            break;
         }
      }

      // resolve wall and car collisions until none remain
      boolean collided = true;
      while (collided) {
         // Each pass stops at the first wall bounce or car contact and starts over, so the loop
         // only ends after a pass in which every car checked clean. Within a pass each pair is
         // tested once, with second above first.
         collided = false;
         int first = this.carCount;
         while (--first >= 0) {
            Kart kart = this.cars[first];
            collided = kart.bounceOffWall(this);
            if (collided) {
               break;
            }

            int second = this.carCount;
            while (--second > first) {
               Kart other = this.cars[second];
               collided = other.collideWith(kart);
               if (!collided) {
                  continue;
               }

               // contactSoundPlayed limits the contact sound to once per update, even when the loop
               // runs several passes.
               if (!this.contactSoundPlayed && other == this.player) {
                  this.playAudio(1, 93, 1);
                  this.contactSoundPlayed = true;
               }
               break;
            }

            if (collided) {
               if (!this.contactSoundPlayed && kart == this.player) {
                  this.playAudio(1, 93, 1);
                  this.contactSoundPlayed = true;
               }
               break;
            }
         }
      }

      // order the cars by race progress
      int sorted = 0;
      for (int i = 0; i < 6; i++) {
         Kart kart = this.cars[i];
         int passed = kart.segmentsPassed;
         int remaining = kart.distanceToSegmentEnd;
         int pos;
         for (pos = sorted; pos > 0; pos--) {
            Kart ahead = this.rankedCars[pos - 1];
            // Insertion sort into rankedCars by segmentsPassed, then by distanceToSegmentEnd. Ties
            // keep the earlier-inserted car ahead, so the result is stable by cars[] index.
            if (passed < ahead.segmentsPassed || passed <= ahead.segmentsPassed && remaining < ahead.distanceToSegmentEnd) {
               break;
            }
         }

         int move = i;
         while (--move >= pos) {
            this.rankedCars[move + 1] = this.rankedCars[move];
         }

         this.rankedCars[pos] = kart;
         sorted++;
      }

      // Unfinished karts get ranks after the finished ones, in progress order. Example: with two
      // karts finished, finishCounter is 1 and the leading unfinished kart is given rank 2.
      int rank = this.finishCounter;
      for (int i = 0; i < 6; i++) {
         Kart kart = this.rankedCars[i];
         if (!kart.finished) {
            rank++;
            kart.trackRank(rank);
         }
      }

      Sprite.updateAll(this.frameMs, this);
      Sprite.collideAll(this.cars, this.carCount, this);
      // The cheat ends the player's race as if the last lap had been completed.
      if (finishCheat) {
         this.onLap(this.player, this.lapCount);
         finishCheat = false;
      }

      // In state 20, after the player has finished, the camera stays where it was.
      if (this.state == 1) {
         this.followCar(this.player);
      }

      // Screen shake draws offsets from shakeOffsets in pairs for x and y. The table is reshuffled
      // each time the index wraps to 0, so the pattern does not repeat.
      if (this.shakeFrames > 0) {
         --this.shakeFrames;
         if (this.shakeFrames == 0) {
            this.shakeY = 0;
            this.shakeX = 0;
         } else {
            this.shakeX = shakeOffsets[this.shakeStep++];
            if (this.shakeStep >= shakeOffsets.length) {
               this.shakeStep = 0;
            }

            this.shakeY = shakeOffsets[this.shakeStep++];
            if (this.shakeStep >= shakeOffsets.length) {
               this.shakeStep = 0;
            }

            if (this.shakeStep == 0) {
               shuffle(shakeOffsets, 5);
            }
         }
      }
   }

   /**
    * Starts a shake or lengthens one under way; a shorter request never cuts a longer shake.
    */
   public void setShake(int frames) {
      if (frames > this.shakeFrames) {
         this.shakeFrames = frames;
      }
   }

   /**
    * Applies a blast at world point (x, y) to every racing kart, plays the sound only when the
    * point is in view during the race, and starts effect sprite 6 there.
    */
   public void broadcastEvent(int x, int y, Kart source) {
      if (this.isOnScreen(x, y)) {
         this.playAudio(0, 6, 1);
      }

      int index = this.carCount;
      while (--index >= 0) {
         this.cars[index].applyBlast(x, y, source);
      }

      Sprite.acquire(6, this).start(x, y, null);
   }

   /**
    * Applies the shockwave to each racing kart, with no sound or sprite, unlike broadcastEvent.
    */
   public void sendEvent(int x, int y, Kart source) {
      int index = this.carCount;
      while (--index >= 0) {
         this.cars[index].applyShockwave(x, y, source);
      }
   }

   /**
    * Looks for another kart within maxSegments checkpoint segments ahead of kart. A kart in the
    * same segment counts as gap 0 only when its distanceToSegmentEnd is at least kart's own,
    * otherwise a whole lap is added. Mode 0 keeps the smallest gap and mode 1 the largest, with
    * distanceToSegmentEnd breaking ties; any other mode returns the first qualifying kart found
    * scanning from the highest index. Returns null when none is in range.
    */
   public Kart findCarAhead(Kart kart, int mode, int maxSegments) {
      int segment = kart.segmentIndex;
      int remaining = kart.distanceToSegmentEnd;
      Kart result = null;
      int bestGap = 0;
      int bestRemaining = 0;
      int index = this.carCount;

      while (--index >= 0) {
         Kart other = this.cars[index];
         if (other == kart) {
            continue;
         }

         boolean better = false;
         int otherSegment = other.segmentIndex;
         int otherRemaining = other.distanceToSegmentEnd;
         // Example: with 20 checkpoints, a kart at segment 18 and another at segment 2 are 2 - 18
         // + 20 = 4 segments apart.
         int gap = otherSegment - segment;
         if (gap < 0 || gap == 0 && otherRemaining < remaining) {
            gap += this.checkpointCount;
         }

         if (gap > maxSegments) {
            continue;
         }

         if (result == null) {
            better = true;
         }

         switch (mode) {
            case 0:
               if (gap < bestGap) {
                  better = true;
                  break;
               }

               if (gap == bestGap && otherRemaining < bestRemaining) {
                  better = true;
               }
               break;
            case 1:
               if (gap > bestGap) {
                  better = true;
                  break;
               }

               if (gap == bestGap && otherRemaining > bestRemaining) {
                  better = true;
               }
               break;
            default:
               break;
         }

         if (better) {
            result = other;
            bestGap = gap;
            bestRemaining = otherRemaining;
         }
      }

      return result;
   }

   /**
    * Returns the first other kart, in cars order, whose current position is closer to (x, y) than
    * the square root of maxDistSq, or null. maxDistSq is compared with squared world units.
    */
   public Kart findCarNear(Kart kart, int x, int y, int lookAhead, int maxDistSq) {
      Kart result = null;
      for (int i = 0; i < 6; i++) {
         Kart other = this.cars[i];
         if (other != kart) {
            int aheadX = other.posX + other.velX * lookAhead;
            int aheadY = other.posX + other.velY * lookAhead;
            int dx = x - other.posX;
            int dy = y - other.posY;
            int distSq = dx * dx + dy * dy;
            if (distSq < maxDistSq) {
               return other;
            }
         }
      }

      return result;
   }

   /**
    * Returns the first kart, scanning from the highest index, that shares kart's checkpoint
    * segment and lies behind it: the dot product of kart's velocity with the offset must be at
    * most 0, and must also fall below cosTable[9] scaled by speed and approximate distance, which
    * limits the match to a cone around the backward direction. Returns null when none qualifies.
    */
   public Kart findCarBehind(Kart kart) {
      Kart result = null;
      int kx = kart.posX;
      int ky = kart.posY;
      int seg = kart.segmentIndex;
      int i = 6;
      while (--i >= 0) {
         Kart other = this.cars[i];
         if (other == kart || other.segmentIndex != seg) {
            continue;
         }
         int dx = other.posX - kx;
         int dy = other.posY - ky;
         int dot = kart.velX * dx + kart.velY * dy;
         if (dot > 0) {
            continue;
         }
         int dist = approxDistance(dx, dy);
         if (dot < Kart.cosTable[9] * kart.speed * dist) {
            result = other;
            break;
         }
      }
      return result;
   }

   public Kart rankedCar(int rank) {
      return this.rankedCars[rank];
   }

   /**
    * Finds the checkpoint segment holding a point. A segment qualifies when the cross product of
    * its checkpoint line with the point's offset is negative and that of the next line is
    * positive, placing the point between the two lines. The winner has the smallest detour:
    * distance from the line start to the point and on to the next line's start, minus the direct
    * distance, which is 0 on that path. Returns 0 when none qualifies.
    */
   public int findSegment(int x, int y) {
      int best = 0;
      int bestScore = -1;
      int segment = this.checkpointCount;

      while (--segment >= 0) {
         int startX = cpX1[segment];
         int startY = cpY1[segment];
         int lineX = cpX2[segment] - startX;
         int lineY = cpY2[segment] - startY;
         int relX = x - startX;
         int relY = y - startY;
         if (lineY * relX - lineX * relY <= 0) {
            continue;
         }

         int next = segment + 1;
         if (next >= this.checkpointCount) {
            next = 0;
         }

         int nextX = cpX1[next];
         int nextY = cpY1[next];
         int nextLineX = cpX2[next] - nextX;
         int nextLineY = cpY2[next] - nextY;
         int nextRelX = x - nextX;
         int nextRelY = y - nextY;
         if (nextLineX * nextRelY - nextLineY * nextRelX <= 0) {
            continue;
         }

         int segmentLength = approxDistance(nextX - startX, nextY - startY);
         int score = approxDistance(relX, relY) + approxDistance(nextRelX, nextRelY) - segmentLength;
         // Ties keep the segment found first, which is the higher index since the scan runs
         // downward.
         if (bestScore >= 0 && score >= bestScore) {
            continue;
         }

         best = segment;
         bestScore = score;
      }

      return best;
   }

   /**
    * Returns the tile byte under a point on the 24-unit tile grid, or -1 outside the map; an empty
    * cell also reads -1. Negative coordinates are pulled back one tile first so the division
    * floors: x = -1 becomes -25, column -1, which is rejected, where -1 / 24 alone would give
    * column 0.
    */
   public int tileAt(int x, int y) {
      if (x < 0) {
         x -= 24;
      }

      if (y < 0) {
         y -= 24;
      }

      int column = x / 24;
      int row = y / 24;
      if (column >= 0 && column < this.mapWidth && row >= 0 && row < this.mapHeight) {
         return this.tileMap[this.mapWidth * row + column];
      }

      return -1;
   }

   /**
    * Starts the game thread only when none is held, so repeated calls do not start a second loop.
    */
   public void start() {
      if (this.thread == null) {
         this.thread = new Thread(this);
         this.thread.start();
      }
   }

   /**
    * Saves progress on every stop, offline or not, then lets the loop end after its current frame;
    * the thread is not joined.
    */
   public void stop() {
      this.saveProgress();
      if (this.thread != null) {
         this.running = false;
         this.thread = null;
      }
   }

   /**
    * Opens the pause menu if a race is running and lets the next two paints draw the race behind
    * it.
    */
   public void onPause() {
      if (this.state == 1) {
         this.showMenu(2, true);
      }

      this.backdropFrames += 2;
   }

   public void hideNotify() {
      this.onPause();
   }

   /**
    * Performs one loading step and advances loadStep; an exception is printed and leaves loadStep
    * unchanged, so the same step is tried again on the next call. Steps 2 to 6 read one after
    * another from the res.bin stream kept open in inStream, so they must run in order. Step 7
    * builds the sprite tables and help animations and sets assetsReady.
    */
   private void loadStep() {
      try {
         switch (this.loadStep) {
            case 0:
               this.font = new BitmapFont("/font_11x16.cf");
               this.font.altChars = digitChars;
               this.menuText = this.readStringArray("/menu.bin");
               this.miscText = this.readStringArray("/misc.bin");
               this.carNames = this.readStringArray("/tanks.bin");
               this.miscText[4] = replaceAll(this.miscText[4], "%spc%", 35);
               this.exitTokens = wrapText(this.font, this.miscText[3], null, 160);
               this.creditsTokens = wrapText(this.font, this.miscText[4], null, 160);
               this.noticeTokens = wrapText(this.font, this.miscText[12], null, 160);
               break;
            case 1:
               this.logoImage = null;
               this.titleImage = Image.createImage("/title_176x208-32c.png");
               break;
            case 2: {
               this.titleImage = null;
               this.inStream = this.openResource("/tiles.raw");
               this.tileImages = new Image[45];
               Image sheet = this.readImage(this.inStream);
               int tile = 45;
               while (--tile >= 0) {
                  // The sheet holds eight tiles per column: tile 10 is column 1, row 2, copied
                  // from (24, 48).
                  int srcX = (tile >> 3) * 24;
                  int srcY = (tile & 7) * 24;
                  Image image = Image.createImage(24, 24);
                  image.getGraphics().drawImage(sheet, -srcX, -srcY, 20);
                  this.tileImages[tile] = image;
               }

               this.objectImages = this.readImages(this.inStream);
               this.inStream.close();
               this.inStream = null;
               this.inStream = this.openResource("/res.bin");
               Kart.terrainPenalty = this.readBlock(this.inStream);
               cupBytes = this.readBlock(this.inStream);
               lapCounts = this.readBlock(this.inStream);
               Kart.spriteOffsetX = this.readBlock(this.inStream);
               Kart.spriteOffsetY = this.readBlock(this.inStream);
               break;
            }
            case 3:
               for (int i = 0; i < 6; ++i) {
                  this.carImages[i] = this.readImage(this.inStream);
               }

               Kart.carImages = this.carImages;
               break;
            case 4:
               this.medalImage = this.readImage(this.inStream);
               this.carIcon = this.readImage(this.inStream);
               this.barImage = this.readImage(this.inStream);
               this.wheelImage = this.readImage(this.inStream);
               this.frameImage = this.readImage(this.inStream);
               this.markerImage = this.readImage(this.inStream);
               Kart.hitImage = this.markerImage;
               break;
            case 5:
               this.weaponSheet = this.readImage(this.inStream);
               this.digitSheet = this.readImage(this.inStream);
               this.barFill = this.readImage(this.inStream);
               this.barFrame = this.readImage(this.inStream);
               break;
            case 6: {
               int index = 4;
               while (--index >= 0) {
                  this.countImages[index] = this.readImage(this.inStream);
               }

               this.inStream.close();
               this.inStream = null;
               break;
            }
            case 7: {
               // Sprite.images uses the frame, marker, wheel and bar images from steps 4 and 5,
               // and the help text below wraps around the animations built here.
               Sprite.images = new Image[]{this.frameImage, this.markerImage, this.markerImage, this.wheelImage, this.wheelImage, this.markerImage, this.barImage, this.markerImage, this.markerImage};
               Sprite.initPools();
               this.sprites[0] = new Animation(this.carImages[0], 24, 24, 2);
               this.sprites[0].setSequence(0, 15, 200);
               this.sprites[1] = Sprite.create(6);
               this.sprites[1].setSequence(1, 1, 0);
               this.sprites[2] = Sprite.create(0);
               int index = 5;
               while (--index >= 0) {
                  this.sprites[3 + index] = new Animation(this.weaponSheet, 24, 24, 0);
                  this.sprites[3 + index].setSequence(index, index, 0);
               }

               this.helpTokens = wrapText(this.font, this.miscText[5], this.sprites, 160);
               this.hudSprite = new Animation(this.markerImage, 12, 12, 2);
               this.hudSprite.setSequence(0, 2, 200);
               this.assetsReady = true;
               break;
            }
            default:
               break;
         }

         ++this.loadStep;
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Loads a cup's name, its four track names and their best times for the cup and record screens.
    * Track ids come from cupBytes, so loading must have passed step 2; an I/O error is printed and
    * leaves the remaining names unchanged.
    */
   private void loadCup(int cup) {
      try {
         this.cupName = this.readStringAt("/cups.bin", cup);
         int slot = 0;
         int offset = cup * 4;
         while (slot < 4) {
            byte track = cupBytes[offset];
            this.trackNames[slot] = this.readStringAt("/tracks.bin", track);
            this.trackBest[slot] = this.bestTimes[track];
            slot++;
            offset++;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Prepares the next race of the current cup: loads the track for race finishedCount, puts each
    * kart on the grid slot given by its racePosition, builds the intro camera route, resets
    * counters and the clock, and shows the track title for 3 s before the flight starts.
    */
   private void setupRace() {
      int offset = 4 * this.cupIndex + this.finishedCount;
      this.trackId = cupBytes[offset];
      this.loadTrack(this.trackId);
      int index = 6;
      while (--index >= 0) {
         Kart kart = this.cars[index];
         // racePosition holds the place from the previous race, or the shuffled start order for
         // the first, so the previous winner starts in slot 0.
         int grid = kart.racePosition;
         kart.initialize(this.slotX[grid], this.slotY[grid], this.slotDir);
         kart.currentRank = grid;
         this.rankedCars[grid] = kart;
      }

      // the intro camera flight ends over the player's car
      this.routeX = this.routeXs;
      this.routeY = this.routeYs;
      int[] start = this.clampCamera(this.player.posX, this.player.posY);
      this.routeX[this.routeSize] = start[0];
      this.routeY[this.routeSize] = start[1];
      // The final leg runs from the last loaded route point to the player; routeSize must be at
      // least 1.
      int dx = this.routeX[this.routeSize - 1] - start[0];
      int dy = this.routeY[this.routeSize - 1] - start[1];
      this.routeDistance = this.routeSum + approxDistance(dx, dy);
      this.routeCount = this.routeSize + 1;
      // advanceRoute spreads routeDistance over 2500 ms: a 1000 px route moves 40 px in a 100 ms
      // frame.
      this.routeSpeed = 2500;
      this.routeIndex = 1;
      this.setCamera(this.routeX[0], this.routeY[0]);
      this.countdown = 4;
      this.countdownIndex = 0;
      this.countdownDeadline = 0L;
      this.rotation = 1;
      this.finishCounter = -1;
      index = 6;
      while (--index >= 0) {
         Kart kart = this.cars[index];
         // Mode 0 marks the player's kart and 1 the computer karts; the firing turn skips mode 0.
         if (kart == this.player) {
            kart.mode = 0;
            continue;
         }

         kart.mode = 1;
      }

      this.raceFinished = false;
      shuffle(shakeOffsets, 30);
      this.shakeFrames = this.shakeX = this.shakeY;
      this.millis = 0;
      this.seconds = 0;
      this.minutes = 0;
      this.setState(2);
      // In state 3 the camera rests on the first route point for 1.5 s before moving.
      this.startDelay = 1500;
      this.schedulePending(3, 3000);
   }

   /**
    * Reads track data from lvs.raw, where each track has six blocks: tiles, objects, checkpoint
    * flags, checkpoints, the intro route and the sprites to spawn. Checkpoint and sprite
    * coordinates are bytes scaled by 48 into world units (times 32, then times 1.5), so byte 10
    * becomes 480, which is 30 px. An I/O error is printed and leaves the track partly loaded; lap
    * count and texts are still set after it.
    */
   private void loadTrack(int track) {
      Sprite.resetPools();
      this.trackLength = 0;
      this.routeSum = 0;
      int lengthSum = 0;
      this.carCount = 6;

      try {
         this.trackTitle = this.readStringAt("/tracks.bin", track);
         this.inStream = this.openResource("/lvs.raw");
         this.skipBlocks(this.inStream, track * 6);
         // The block length counts the two size bytes, so the tiles are the length minus 2.
         int tileCount = this.inStream.readInt() - 2;
         this.mapWidth = this.inStream.read();
         this.mapHeight = this.inStream.read();
         this.readFully(this.inStream, this.tileMap, 0, tileCount);
         int tile = tileCount;
         while (--tile >= 0) {
            // Tile values 27 and above get bit 7 set; drawWorld masks it off when drawing.
            if (this.tileMap[tile] >= 27) {
               this.tileMap[tile] |= 0x80;
            }
         }

         int objectBytes = this.inStream.readInt();
         this.objectCount = this.inStream.read();
         int offset = 0;
         // objectBytes includes the count byte just read, so the triples start at 1.
         for (int i = 1; i < objectBytes; i += 3) {
            byte objectX = this.inStream.readByte();
            byte objectY = this.inStream.readByte();
            byte kind = this.inStream.readByte();
            this.objects[offset++] = objectX;
            this.objects[offset++] = objectY;
            this.objects[offset++] = kind;
            // Kind 6 empties the tile under it, so only the object is drawn there; the OR below
            // keeps it at -1.
            if (kind == 6) {
               this.tileMap[objectX + objectY * this.mapWidth] = -1;
            }

            if (kind >= 0) {
               this.tileMap[objectX + objectY * this.mapWidth] |= 0x80;
            }
         }

         this.readBlockInto(this.inStream, cpFlags);
         this.inStream.readInt();
         this.checkpointCount = this.inStream.read();
         Kart.trackLength = this.checkpointCount;
         for (int i = 0; i < this.checkpointCount; i++) {
            // Each checkpoint has one leading byte that is skipped.
            this.inStream.read();
            int x1 = (this.inStream.read() & 0xff) << 5;
            int y1 = (this.inStream.read() & 0xff) << 5;
            int x2 = (this.inStream.read() & 0xff) << 5;
            int y2 = (this.inStream.read() & 0xff) << 5;
            cpX1[i] = x1;
            cpY1[i] = y1;
            cpX2[i] = x2;
            cpY2[i] = y2;
            // The first checkpoint is the start line; the grid is laid out from its raw
            // coordinates.
            if (i == 0) {
               this.layoutSlots(x1, y1, x2 - x1, y2 - y1);
            }
         }

         // scale the checkpoints and measure each segment, walking backwards from the first one
         int prevX1 = 0;
         int prevY1 = 0;
         int prevX2 = 0;
         int prevY2 = 0;
         int rawPrevX1 = 0;
         int rawPrevY1 = 0;
         int rawPrevX2 = 0;
         int rawPrevY2 = 0;
         // Runs from checkpointCount down to 0; the first pass uses checkpoint 0 only as the point
         // the last segment closes on. So cpLength[i] is the distance from checkpoint i's midpoint
         // to the next one's, wrapping, and the edge directions point from each checkpoint's ends
         // to the next checkpoint's ends.
         int segment = this.checkpointCount + 1;
         while (--segment >= 0) {
            int source = segment >= this.checkpointCount ? 0 : segment;
            int rawX1 = cpX1[source];
            int rawX2 = cpX2[source];
            int rawY1 = cpY1[source];
            int rawY2 = cpY2[source];
            int x1 = rawX1 * 3 >> 1;
            int x2 = rawX2 * 3 >> 1;
            int y1 = rawY1 * 3 >> 1;
            int y2 = rawY2 * 3 >> 1;
            if (segment < this.checkpointCount) {
               cpX1[segment] = x1;
               cpX2[segment] = x2;
               cpY1[segment] = y1;
               cpY2[segment] = y2;
               int length = approxDistance(((prevX1 + prevX2) >> 1) - ((x1 + x2) >> 1), ((prevY1 + prevY2) >> 1) - ((y1 + y2) >> 1));
               cpLength[segment] = length;
               this.trackLength += length;
               // lengthSum measures the same lap in unscaled units; it feeds the length text after
               // a shift by 3.
               lengthSum += approxDistance(((rawPrevX1 + rawPrevX2) >> 1) - ((rawX1 + rawX2) >> 1), ((rawPrevY1 + rawPrevY2) >> 1) - ((rawY1 + rawY2) >> 1));
               int edgeX1 = prevX1 - x1;
               int edgeY1 = prevY1 - y1;
               int edgeLength1 = approxDistance(edgeX1, edgeY1);
               cpNormX[segment] = (edgeX1 << 8) / edgeLength1;
               cpNormY[segment] = (edgeY1 << 8) / edgeLength1;
               int edgeX2 = prevX2 - x2;
               int edgeY2 = prevY2 - y2;
               int edgeLength2 = approxDistance(edgeX2, edgeY2);
               cpNormX2[segment] = (edgeX2 << 8) / edgeLength2;
               cpNormY2[segment] = (edgeY2 << 8) / edgeLength2;
            }

            prevX1 = x1;
            prevY1 = y1;
            prevX2 = x2;
            prevY2 = y2;
            rawPrevX1 = rawX1;
            rawPrevY1 = rawY1;
            rawPrevX2 = rawX2;
            rawPrevY2 = rawY2;
         }

         this.minCamY = 0;
         this.minCamX = 0;
         // The view is 176 px wide and 192 px tall between the top and bottom bars.
         this.maxCamX = this.mapWidth * 24 - 176;
         this.maxCamY = this.mapHeight * 24 - 192;
         this.inStream.readInt();
         this.inStream.read();
         this.routeSize = this.inStream.read();
         for (int i = 0; i < this.routeSize; i++) {
            // Route points are scaled like checkpoints, then turned into clamped camera positions.
            int[] point = this.clampCamera(((this.inStream.read() & 0xff) << 5) * 3 >> 1, ((this.inStream.read() & 0xff) << 5) * 3 >> 1);
            this.routeXs[i] = point[0];
            this.routeYs[i] = point[1];
         }

         int lastX = 0;
         int lastY = 0;
         // Sums the legs between loaded points; the first pass only records the last point.
         int point = this.routeSize;
         while (--point >= 0) {
            int pointX = this.routeXs[point];
            int pointY = this.routeYs[point];
            if (point < this.routeSize - 1) {
               this.routeSum += approxDistance(lastX - pointX, lastY - pointY);
            }

            lastX = pointX;
            lastY = pointY;
         }

         int spriteBytes = this.inStream.readInt();
         // Each spawn is three bytes, sprite type and cell coordinates; targetStamp receives the
         // checkpoint segment under the spawn.
         for (int i = 0; i < spriteBytes; i += 3) {
            Sprite sprite = Sprite.acquire(this.inStream.read(), this);
            int cellX = (this.inStream.read() & 0xff) << 1;
            int cellY = (this.inStream.read() & 0xff) << 1;
            int worldX = (cellX << 4) * 3 >> 1;
            int worldY = (cellY << 4) * 3 >> 1;
            sprite.spawnAt(worldX, worldY, null);
            sprite.targetStamp = this.findSegment(worldX, worldY);
         }

         this.inStream.close();
         this.inStream = null;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      // totalLength is the full race distance in world units, used by finishRace to extrapolate
      // times.
      this.lapCount = lapCounts[track];
      this.totalLength = this.trackLength * this.lapCount;
      this.lapsText = replaceAll(this.miscText[17], "%laps%", this.lapCount);
      this.lengthText = replaceAll(this.miscText[0], "%length%", lengthSum >> 3);
   }

   /**
    * Computes the six grid slots behind the start line from its raw coordinates, scaled by 1.5 to
    * match the checkpoints. The line's direction sets where the grid extends and the heading
    * slotDir: a horizontal line with positive width gives 0 and rows going down, negative width 8
    * and rows going up; a line going up gives 12, going down 4. Rows are 768 world units (48 px)
    * apart.
    */
   private void layoutSlots(int lineX, int lineY, int lineWidth, int lineHeight) {
      int x = lineX * 3 >> 1;
      int y = lineY * 3 >> 1;
      int width = lineWidth * 3 >> 1;
      int height = lineHeight * 3 >> 1;
      int rowStepX = 0;
      int rowStepY = 0;
      int laneX = 0;
      int laneY = 0;
      int backY = 0;
      int backX = 0;
      if (height == 0) {
         if (width > 0) {
            rowStepY = 768;
            laneX = 384;
            backY = 384;
            this.slotDir = 0;
         } else {
            rowStepY = -768;
            laneX = -384;
            backY = -384;
            this.slotDir = 8;
         }
      } else if (height < 0) {
         rowStepX = 768;
         laneY = 384;
         backX = 384;
         this.slotDir = 12;
      } else {
         rowStepX = -768;
         laneY = -384;
         backX = -384;
         this.slotDir = 4;
      }

      // three rows of two grid slots behind the start line
      int rowX = x + backX + (width >> 1);
      int rowY = y + backY + (height >> 1);
      int slot = 0;
      int rows = 3;
      while (--rows >= 0) {
         // Example, horizontal line with width above 0: slot 0 is 384 right of the row point and
         // slot 1 is 384 left and 384 further down, staggering the pair; the next row starts 768
         // further down.
         this.slotX[slot] = rowX + laneX;
         this.slotY[slot++] = rowY + laneY;
         this.slotX[slot] = rowX + backX - laneX;
         this.slotY[slot++] = rowY + backY - laneY;
         rowX += rowStepX;
         rowY += rowStepY;
      }
   }

   /**
    * Starts a new cup: the player gets grid position 5, the five computer karts each get a
    * different position 0 to 4 from the shuffled finishOrder, and everyone's points and total time
    * are cleared.
    */
   private void shuffleOrder() {
      shuffle(this.finishOrder, 20);
      int index = 6;
      int next = 0;
      while (--index >= 0) {
         Kart kart = this.cars[index];
         if (kart == this.player) {
            kart.racePosition = 5;
         } else {
            kart.racePosition = this.finishOrder[next++];
         }

         kart.points = 0;
         kart.totalTime = 0;
      }

      this.finishedCount = 0;
      this.resultsPending = false;
   }

   /**
    * Called with the number of laps a kart has completed. Reaching lapCount finishes it: its
    * packed time is taken from the race clock, and it takes the next place and that place's
    * pending points. For the player this also sets mode 1, the computer value, switches to state
    * 20 and opens the results 3 s later. Earlier laps only show the player a message: with
    * lapCount 3, lap 1 shows the lap 2 text and lap 2 the last-lap text.
    */
   public void onLap(Kart kart, int lap) {
      if (lap == this.lapCount) {
         kart.finished = true;
         kart.finishTime = this.packTime(this.minutes, this.seconds, this.millis);
         kart.currentRank = ++this.finishCounter;
         if (kart == this.player) {
            this.player.mode = 1;
            this.setState(20);
            this.playAudio(0, 4, 1);
            this.schedulePending(21, 3000);
         }

         kart.pendingPoints = rankPoints[this.finishCounter];
         kart.racePosition = this.finishCounter;
      } else if (kart == this.player && lap > 0) {
         this.showLapText = true;
         this.lapTextDeadline = now + 2000L;
         if (lap == this.lapCount - 1) {
            this.lapText = this.miscText[19];
         } else {
            this.lapText = replaceAll(this.miscText[18], "%lap%", lap + 1);
         }
      }
   }

   /**
    * Scores a race when the results screen opens: unfinished karts get the remaining places,
    * points and an extrapolated time, every kart's time is added to its cup total, standings are
    * sorted and the best track time updated. After the fourth race the cup result is compared with
    * the stored record, and progress is saved unless offline.
    */
   private void finishRace() {
      Sprite.resetPools();
      int index = 6;
      while (--index >= 0) {
         Kart kart = this.cars[index];
         // Rebuilds rankedCars by currentRank, the finish order for finished karts and the last
         // tracked rank for the rest.
         this.rankedCars[kart.currentRank] = kart;
      }

      // cars still racing get a time extrapolated from the distance they covered
      int elapsed = this.minutes * 60000 + this.seconds * 1000 + this.millis;
      int position = 6;
      while (true) {
         position--;
         if (position <= this.finishCounter) {
            break;
         }

         Kart kart = this.rankedCars[position];
         kart.pendingPoints = rankPoints[position];
         kart.racePosition = position;
         int laps = kart.lap;
         int segment = kart.segmentIndex;
         int remaining = kart.distanceToSegmentEnd;
         int covered = laps * this.trackLength;
         int previous = segment;
         // Covered distance is the completed laps, plus the lengths of segments 1 up to one below
         // the current segment, plus the smaller of distanceToSegmentEnd and the current segment's
         // length.
         while (--previous > 0) {
            covered += cpLength[previous];
         }

         int segmentLength = cpLength[segment];
         int total;
         if (remaining > segmentLength) {
            total = covered + segmentLength;
         } else {
            total = covered + remaining;
         }

         // Extrapolated finish time. For example, 60000 ms elapsed with 3/4 of totalLength covered
         // gives 80000 ms. The product elapsed * totalLength is computed as long so it does not
         // overflow. A car that covered no distance (total 0, or below 0 behind the start
         // line) is counted as one unit, the least distance.
         kart.finishTime = this.packMillis((int) ((long) elapsed * this.totalLength / Math.max(total, 1)));
      }

      int rank = 6;
      while (--rank >= 0) {
         Kart kart = this.rankedCars[rank];
         kart.totalTime = this.addTimes(kart.totalTime, kart.finishTime);
      }

      this.sortStandings();
      this.blinkOn = true;
      this.blinkDeadline = now + 1000L;
      this.raceFinished = true;
      int best = this.bestTimes[this.trackId];
      int time = this.player.finishTime;
      // A best time of 0 means none is stored, so the first finish always replaces it. After that,
      // a new time is stored only when the old best is later, which keeps the lowest time.
      if (best == 0 || this.isLaterTime(time, best)) {
         this.bestTimes[this.trackId] = time;
      }

      ++this.finishedCount;
      // After the fourth race of a cup, the cup result is compared with the stored best and the
      // counter resets. standingIndex holds the standings index written by sortStandings, and only
      // places 0 to 2 count as a placing.
      if (this.finishedCount == 4) {
         int place = this.player.standingIndex;
         int points = this.player.points + this.player.pendingPoints;
         int previousPlace = this.bestPlace[this.cupIndex];
         int previousPoints = this.bestPoints[this.cupIndex];
         if (place >= 3) {
            place = -1;
         }

         // A stored placing is replaced by a better place, or by the same place with more points.
         // Example: stored second with 20 points; second with 22 replaces it, third does not, and
         // no placing (-1) never replaces a placing. With no stored placing, any result is stored.
         boolean better = true;
         if (previousPlace >= 0) {
            if (place >= 0 && place <= previousPlace) {
               if (place == previousPlace) {
                  better = points > previousPoints;
               }
            } else {
               better = false;
            }
         }

         if (better) {
            this.bestPlace[this.cupIndex] = place;
            this.bestPoints[this.cupIndex] = points;
            this.bestTotalTimes[this.cupIndex] = this.player.totalTime;
         }

         this.finishedCount = 0;
         this.resultsPending = true;
      }

      if (!this.offlineMode) {
         this.saveProgress();
      }
   }

   /**
    * Insertion-sorts all six karts into standings by points plus pending points, highest first,
    * then writes each kart's index back into standingIndex. On equal points the player goes ahead
    * of the others, and among computer karts the one later in cars goes ahead.
    */
   private void sortStandings() {
      for (int i = 0; i < 6; i++) {
         Kart kart = this.cars[i];
         int points = kart.points + kart.pendingPoints;
         int pos;
         for (pos = i; pos > 0; pos--) {
            Kart ahead = this.standings[pos - 1];
            int aheadPoints = ahead.points + ahead.pendingPoints;
            if (points < aheadPoints || points == aheadPoints && ahead == this.player) {
               break;
            }
         }

         int move = i;
         while (--move >= pos) {
            this.standings[move + 1] = this.standings[move];
         }

         this.standings[pos] = kart;
      }

      int index = 6;
      while (--index >= 0) {
         this.standings[index].standingIndex = index;
      }
   }

   /**
    * Turns a world position into the camera pixel that centres it in the 176 by 192 view, clamped
    * to the map. Example: world (1408, 1536) is pixel (88, 96), giving camera (0, 0).
    */
   private int[] clampCamera(int x, int y) {
      int camX = (x >> 4) - 88;
      int camY = (y >> 4) - 96;
      if (camX < this.minCamX) {
         camX = this.minCamX;
      } else if (camX > this.maxCamX) {
         camX = this.maxCamX;
      }

      if (camY < this.minCamY) {
         camY = this.minCamY;
      } else if (camY > this.maxCamY) {
         camY = this.maxCamY;
      }

      return new int[]{camX, camY};
   }

   /**
    * Moves the camera along the intro route and returns true once it has passed the last point.
    * After startDelay runs out, each frame covers frameMs * routeDistance / routeSpeed pixels,
    * crossing as many points as that allows. A zero-length leg is taken by the first branch, so
    * the division never sees 0.
    */
   private boolean advanceRoute() {
      if (this.startDelay > 0) {
         this.startDelay -= this.frameMs;
         return false;
      }

      boolean done = false;
      int step = this.frameMs * this.routeDistance / this.routeSpeed;
      while (step > 0) {
         if (this.routeIndex >= this.routeCount) {
            done = true;
            break;
         }

         int targetX = this.routeX[this.routeIndex];
         int targetY = this.routeY[this.routeIndex];
         int dx = targetX - this.camX;
         int dy = targetY - this.camY;
         int dist = approxDistance(dx, dy);
         if (dist <= step) {
            this.camX = targetX;
            this.camY = targetY;
            step -= dist;
            this.routeIndex++;
            continue;
         }

         this.camX += dx * step / dist;
         this.camY += dy * step / dist;
         step = 0;
      }

      return done;
   }

   /**
    * Centres the camera on the kart plus a look-ahead in its driving direction. Each velocity axis
    * is clamped to topSpeed and scaled to at most 55 px; the stored offset then moves 1/16 of the
    * way to that target each frame, 2 parts new against 30 parts old over 32, so with a steady
    * target of 55 it converges on 55.
    */
   private void followCar(Kart kart) {
      int velX = kart.velX;
      int velY = kart.velY;
      int limit = kart.topSpeed;
      if (velX < -limit) {
         velX = -limit;
      } else if (velX > limit) {
         velX = limit;
      }

      if (velY < -limit) {
         velY = -limit;
      }

      if (velY > limit) {
         velY = limit;
      }

      // look ahead in the driving direction, smoothed over frames
      int lookX = velX * 55 / limit;
      int lookY = velY * 55 / limit;
      int smoothX = lookX * 2 + kart.cameraOffsetX * 30;
      int smoothY = lookY * 2 + kart.cameraOffsetY * 30;
      // Division by 32 rounds away from zero on both signs, so the offset keeps moving until it
      // reaches the target rather than stopping one short. Example: 110 gives 4 and -110 gives -4.
      int offsetX;
      if (smoothX < 0) {
         offsetX = smoothX >> 5;
      } else {
         offsetX = -(-smoothX >> 5);
      }

      int offsetY;
      if (smoothY < 0) {
         offsetY = smoothY >> 5;
      } else {
         offsetY = -(-smoothY >> 5);
      }

      kart.cameraOffsetX = offsetX;
      kart.cameraOffsetY = offsetY;
      this.setCamera((kart.posX >> 4) + offsetX - 88, (kart.posY >> 4) + offsetY - 96);
   }

   /**
    * Clamps to the map bounds computed in loadTrack.
    */
   private void setCamera(int x, int y) {
      this.camX = x < this.minCamX ? this.minCamX : x > this.maxCamX ? this.maxCamX : x;
      this.camY = y < this.minCamY ? this.minCamY : y > this.maxCamY ? this.maxCamY : y;
   }

   /**
    * True only during the race and when the world point falls inside the 176 by 208 camera window;
    * other states always report false, which mutes broadcastEvent's sound.
    */
   public boolean isOnScreen(int x, int y) {
      if (this.state != 1) {
         return false;
      }

      int screenX = x >> 4;
      int screenY = y >> 4;
      return screenX >= this.camX && screenX < this.camX + 176 && screenY >= this.camY && screenY < this.camY + 208;
   }

   /**
    * Draws the current state, then the two soft-key icons, and counts down backdropFrames. Race
    * states draw the world and a HUD; most other screens start from the scrolling checkerboard.
    */
   protected void paint(Graphics g) {
      g.setClip(0, 0, 176, 208);
      switch (this.state) {
         case 1:
         case 3:
         case 4:
         case 20: {
            this.drawWorld(g);
            if (this.state == 4) {
               // Each countImages entry stacks the digits vertically; the clip shows the row for
               // the current digit.
               int width = frameWidths[this.countdownIndex];
               int height = frameHeights[this.countdownIndex];
               int x = 88 - (width >> 1);
               int y = 88 - (height >> 1);
               int srcY = this.countdown * height;
               g.setClip(x, y, width, height);
               g.drawImage(this.countImages[this.countdownIndex], x, y - srcY, 20);
            } else if (this.state == 3) {
               // During the intro flight no HUD is drawn.
               break;
            }

            g.setClip(0, 0, 176, 208);
            g.setColor(-16777216);
            g.drawRect(156, 160, 15, 43);
            g.setColor(-1);
            g.drawRect(157, 161, 13, 41);
            int speed = this.player.speed;
            int limit = this.player.topSpeed;
            // Shift binds looser than addition, so bars is (speed + topSpeed / 32) * 8 / topSpeed,
            // capped at eight. Example: topSpeed 320 and speed 160 give 170 * 8 / 320 = 4 bars.
            int bars = (speed + (limit >> 5) << 3) / limit;
            if (bars > 8) {
               bars = 8;
            }

            int remaining = bars;
            int barY = 197;
            while (--remaining >= 0) {
               g.drawImage(this.barFill, 158, barY, 20);
               barY -= 5;
            }

            g.drawImage(this.barFrame, 5, 5, 20);
            this.font.alignMode = 2;
            this.font.drawInt(g, this.player.currentRank + 1, 17, 14, 20);
            if (this.showLapText) {
               this.font.drawStringAligned(g, this.lapText, 88, 80, 17);
            }

            // The weapon icon row comes from weaponState, or row 5 while the weapon is not ready.
            int weapon = this.player.weaponState;
            if (!this.player.ready) {
               weapon = 5;
            }

            int weaponY = weapon * 24;
            g.setClip(32, 5, 24, 24);
            g.drawImage(this.weaponSheet, 32, 5 - weaponY, 20);
            break;
         }
         case 2:
            this.drawCheckerboard(g);
            this.font.alignMode = 0;
            this.font.drawStringAligned(g, this.trackTitle, 88, 70, 17);
            this.font.drawStringAligned(g, this.lengthText, 88, 150, 17);
            this.font.drawStringAligned(g, this.lapsText, 88, 170, 17);
            break;
         case 10:
         case 11: {
            this.drawCheckerboard(g);
            this.font.drawStringAligned(g, this.miscText[6], 88, 15, 17);
            this.font.drawStringAligned(g, this.carNames[this.player.type], 88, 95, 17);
            this.font.drawStringAligned(g, this.miscText[7], 48, 126, 20);
            this.font.drawStringAligned(g, this.miscText[8], 48, 141, 20);
            drawFrame(g, 14, 120, 148, 40);
            int type = this.player.type;
            // Grip and steering are drawn as one 12 px marker per point, using the marker sheet
            // frame at x offset 36.
            int grip = Kart.gripByType[type];
            int steer = Kart.steerByType[type];
            int gripX = 96;
            while (--grip >= 0) {
               g.setClip(gripX, 126, 12, 12);
               g.drawImage(this.markerImage, gripX - 36, 126, 20);
               gripX += 12;
            }

            int steerX = 96;
            while (--steer >= 0) {
               g.setClip(steerX, 141, 12, 12);
               g.drawImage(this.markerImage, steerX - 36, 141, 20);
               steerX += 12;
            }

            int iconY = this.player.type * 24;
            g.setClip(19, 128, 24, 24);
            g.drawImage(this.carIcon, 19, 128 - iconY, 20);
            this.player.draw(g);
            // The arrows show only while the selection is at rest.
            if (this.steerDir == 0) {
               this.drawSideArrows(g, 60, 25, pulseFrames[this.pulseIndex]);
            }
            break;
         }
         case 12: {
            this.drawCheckerboard(g);
            this.font.drawStringAligned(g, this.miscText[9], 88, 15, 17);
            this.font.drawStringAligned(g, this.cupName, 88, 95, 17);
            int line = 0;
            int lineY = 123;
            while (line < 4) {
               this.font.drawStringAligned(g, this.trackNames[line], 88, lineY, 17);
               line++;
               lineY += 17;
            }

            drawFrame(g, 14, 120, 148, 73);
            this.drawSideArrows(g, 60, 25, pulseFrames[this.pulseIndex]);
            this.drawMedal(g, 75, 48, this.cupIndex, this.bestPlace[this.cupIndex]);
            break;
         }
         case 21:
         case 22:
         case 23: {
            Kart[] order;
            String title;
            if (this.state == 23) {
               order = this.standings;
               title = this.cupName;
            } else {
               order = this.rankedCars;
               title = this.trackTitle;
            }

            this.drawCheckerboard(g);
            this.font.drawStringAligned(g, title, 88, 10, 17);
            int row = 0;
            int rowY = 40;
            while (row < 6) {
               Kart kart = order[row];
               // The player's row vanishes while blinkOn is off, making it flash; the points shown
               // are kart.points, which the count-up in state 22 raises.
               if (kart != this.player || this.blinkOn) {
                  int points = kart.points;
                  int type = kart.type;
                  String name = this.carNames[type];
                  g.setClip(0, 0, 176, 208);
                  this.font.alignMode = 2;
                  this.font.drawInt(g, row + 1, 5, rowY, 20);
                  this.font.drawStringAligned(g, name, 45, rowY, 20);
                  this.font.alignMode = 0;
                  this.font.drawInt(g, points, 171, rowY, 24);
                  int iconY = type * 24;
                  g.setClip(17, rowY - 6, 24, 24);
                  g.drawImage(this.carIcon, 17, rowY - 6 - iconY, 20);
               }

               row++;
               rowY += 26;
            }
            break;
         }
         case 30: {
            this.drawCheckerboard(g);
            int podium = 3;
            while (--podium >= 0) {
               this.standings[podium].draw(g);
            }

            int winnerX = this.standings[0].posX >> 4;
            int winnerY = this.standings[0].posY >> 4;
            int crowd = 2;
            while (--crowd >= 0) {
               int frame = this.crowdFrames[crowd];
               // Each crowd frame is a 12 px cell of the marker sheet, 60 px down, with the column
               // set by its current frame.
               g.setClip(winnerX + wheelX[crowd], winnerY + wheelY[crowd], 12, 12);
               g.drawImage(this.markerImage, winnerX + wheelX[crowd] - (0 + frame * 12), winnerY + wheelY[crowd] - 60, 20);
            }

            g.setClip(0, 0, 176, 208);
            this.drawParticles(g);
            // Picks the player's place text from miscText 14 onward; this screen only opens for
            // standingIndex below 3.
            int placeText = 14 + this.player.standingIndex;
            this.font.drawStringAligned(g, this.cupName, 88, 14, 17);
            this.font.drawStringAligned(g, this.miscText[placeText], 70, 137, 20);
            this.drawTime(g, this.font, this.player.totalTime, 70, 152, 20);
            this.drawMedal(g, 75, 42, this.cupIndex, this.player.standingIndex);
            int iconY = this.player.type * 24;
            g.setClip(40, 140, 24, 24);
            g.drawImage(this.carIcon, 40, 140 - iconY, 20);
            break;
         }
         case 31:
            this.drawCheckerboard(g);
            this.font.drawStringAligned(g, this.cupName, 88, 15, 17);
            this.font.drawStringAligned(g, this.miscText[13], 88, 155, 17);
            Sprite.paintAll(g, 1);
            this.player.draw(g);
            Sprite.paintAll(g, 6);
            break;
         case 40: {
            this.drawCheckerboard(g);
            this.font.drawStringAligned(g, this.cupName, 88, 15, 17);
            int points = this.bestPoints[this.recordIndex];
            int time = this.bestTotalTimes[this.recordIndex];
            this.font.alignMode = 0;
            this.font.drawStringAligned(g, this.miscText[10], 25, 120, 20);
            this.font.drawInt(g, points, 151, 135, 24);
            this.font.drawStringAligned(g, this.miscText[11], 25, 160, 20);
            this.drawTime(g, this.font, time, 151, 175, 24);
            this.drawSideArrows(g, 96, 5, pulseFrames[this.pulseIndex]);
            this.drawMedal(g, 75, 47, this.recordIndex, this.bestPlace[this.recordIndex]);
            break;
         }
         case 41: {
            this.drawCheckerboard(g);
            this.font.drawStringAligned(g, this.cupName, 88, 15, 17);
            int line = 0;
            int nameY = 40;
            int timeY = 56;
            while (line < 4) {
               String name = this.trackNames[line];
               int best = this.trackBest[line];
               this.font.alignMode = 0;
               this.font.drawStringAligned(g, name, 25, nameY, 20);
               this.drawTime(g, this.font, best, 151, timeY, 24);
               line++;
               nameY += 40;
               timeY += 40;
            }

            this.drawSideArrows(g, 96, 5, pulseFrames[this.pulseIndex]);
            break;
         }
         case 64:
            g.setColor(-1);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(this.logoImage, 17, 40, 20);
            break;
         case 65:
            g.setColor(-14671840);
            g.fillRect(0, 0, 176, 208);
            this.font.drawStringAligned(g, this.miscText[1], 88, 70, 17);
            this.font.drawString(g, this.miscText[2], 88, 17);
            break;
         case 66:
            g.drawImage(this.titleImage, 0, 0, 20);
            break;
         case 67: {
            this.drawCheckerboard(g);
            // The bar is 120 px at full progress, scaled by bytesRead against a fixed total.
            int progress = 120 * bytesRead / 48629;
            g.setColor(-4390912);
            g.fillRect(28, 140, progress, 12);
            g.setColor(-1);
            g.drawRect(27, 139, 122, 13);
            g.setColor(-16777216);
            g.drawRect(26, 138, 124, 15);
            this.font.drawStringAligned(g, this.miscText[20], 88, 70, 17);
            break;
         }
         case 90: {
            // The list is centred on screen, except the exit confirmation, which sits at y 60
            // below its text; the frame adds 21 px on each side and 5 px above and below.
            int listX = 176 - this.maxItemWidth >> 1;
            int listY = 208 - this.listHeight >> 1;
            if (this.listId == 1) {
               listY = 60;
            }

            int frameX = listX - 21;
            int frameY = listY - 5;
            int frameW = this.maxItemWidth + 42;
            int frameH = this.listHeight + 10;
            // Lists 2, 4 and 5 draw the race behind while backdropFrames lasts and clip the
            // checkerboard to the frame, so the race shows around it.
            if (this.listId == 2 || this.listId == 4 || this.listId == 5) {
               if (this.backdropFrames > 0) {
                  this.drawWorld(g);
               }

               g.setClip(frameX, frameY, frameW, frameH);
            }

            this.drawCheckerboard(g);
            g.setClip(0, 0, 176, 208);
            if (this.listId == 1) {
               this.layoutText(g, this.font, this.miscText[3], null, this.exitTokens, 0);
            }

            if (this.footerText != null) {
               this.font.drawStringAligned(g, this.footerText, 88, frameY - 30, 17);
            }

            drawFrame(g, frameX, frameY, frameW, frameH);
            this.drawList(g, listX, listY);
            // The menu marker is drawn on both sides of the selected item, centred on the font's
            // cell height.
            int[] rect = this.getItemRect(this.selectedIndex);
            int leftX = listX + rect[0] - 16;
            int rightX = listX + rect[0] + rect[2] + 4;
            int markerY = listY + rect[1] + (this.font.cellHeight - 12 >> 1);
            this.hudSprite.drawFrame(g, leftX, markerY);
            this.hudSprite.drawFrame(g, rightX, markerY);
            break;
         }
         case 91: {
            g.setColor(-14671840);
            g.fillRect(0, 0, 176, 208);
            this.drawText(g, 8, 27, 160, 154);
            int flags = this.textFlags();
            this.drawPageArrows(g, 8, pulseFrames[this.pulseIndex], flags);
            break;
         }
         case 92:
            this.drawCheckerboard(g);
            this.layoutText(g, this.font, this.miscText[4], null, this.creditsTokens, this.creditsY);
            break;
         default:
            break;
      }

      g.setClip(0, 0, 176, 208);
      if (this.leftSoftKey >= 0) {
         // Each icon uses two rows of digitSheet, its value and the value plus 1; blinkPhase
         // alternates them every 300 ms.
         int srcY = (this.leftSoftKey + this.blinkPhase) * 16;
         g.setClip(5, 187, 15, 16);
         g.drawImage(this.digitSheet, 5, 187 - srcY, 20);
      }

      if (this.rightSoftKey >= 0) {
         int srcY = (this.rightSoftKey + this.blinkPhase) * 16;
         g.setClip(156, 187, 15, 16);
         g.drawImage(this.digitSheet, 156, 187 - srcY, 20);
      }

      if (this.backdropFrames > 0) {
         this.backdropFrames--;
      }
   }

   /**
    * Draws the track at the camera position with the shake offset, below an 8 px top bar. Eight 24
    * px tile columns cover 192 px, so a ninth is added when the first tile starts more than 16 px
    * off screen, and a ninth row when the view is not aligned to a row. Then, in world pixels,
    * sprite layers and karts are drawn, objects on top, and last the shake edges and black bars.
    */
   private void drawWorld(Graphics g) {
      g.translate(this.shakeX + 0, this.shakeY + 8);
      int firstColumn = this.camX / 24;
      int firstRow = this.camY / 24;
      int startX = -(this.camX % 24);
      int startY = -(this.camY % 24);
      int startIndex = firstColumn + this.mapWidth * firstRow;
      int columns = 8;
      int rows = 8;
      if (startX < -16) {
         columns++;
      }

      if (startY < 0) {
         rows++;
      }

      int tileCount = columns * rows;
      int rowSkip = this.mapWidth - columns;
      int x = startX;
      int y = startY;
      int index = startIndex;
      // Steps across the visible window in row order; at the right edge index jumps by rowSkip to
      // the first visible column of the next row.
      for (int i = 0; i < tileCount; i++) {
         byte tile = this.tileMap[index];
         if (tile != -1) {
            g.drawImage(this.tileImages[tile & 0x7f], x, y, 20);
         }

         x += 24;
         index++;
         if (x >= 176) {
            index += rowSkip;
            x = startX;
            y += 24;
         }
      }

      // From here drawing uses world pixels; the order of these calls sets what covers what, with
      // layer 1 under the karts and the objects over everything.
      g.translate(-this.camX, -this.camY);
      Sprite.paintAll(g, 1);
      int car = this.carCount;
      while (--car >= 0) {
         this.cars[car].draw(g);
      }

      Sprite.paintAll(g, 3);
      Sprite.paintAll(g, 4);
      Sprite.paintAll(g, 2);
      Sprite.paintAll(g, 7);
      Sprite.paintAll(g, 5);
      Sprite.paintAll(g, 6);
      Sprite.paintAll(g, 0);
      g.setClip(this.camX, this.camY, 176, 208);
      int endColumn = firstColumn + columns;
      int endRow = firstRow + rows;
      int remaining = this.objectCount;
      int offset = 0;
      while (--remaining >= 0) {
         byte objectX = this.objects[offset++];
         byte objectY = this.objects[offset++];
         byte kind = this.objects[offset++];
         // Objects are culled by tile cell against the visible columns and rows.
         if (objectX >= firstColumn && objectX < endColumn && objectY >= firstRow && objectY < endRow) {
            g.drawImage(this.objectImages[kind], objectX * 24, objectY * 24, 20);
         }
      }

      g.translate(this.camX, this.camY);
      g.translate(-this.shakeX, -this.shakeY);
      g.setColor(-16777216);
      g.setClip(0, 0, 176, 192);
      // The strips the shake uncovers are filled black on the side the view moved away from.
      if (this.shakeFrames > 0) {
         if (this.shakeX < 0) {
            g.fillRect(176 + this.shakeX, 0, -this.shakeX, 192);
         } else if (this.shakeX > 0) {
            g.fillRect(0, 0, this.shakeX, 192);
         }

         if (this.shakeY < 0) {
            g.fillRect(0, 192 + this.shakeY, 176, -this.shakeY);
         } else if (this.shakeY > 0) {
            g.fillRect(0, 0, 176, this.shakeY);
         }
      }

      // Black bars of 8 px at top and bottom frame the 192 px play area.
      g.translate(0, -8);
      g.setClip(0, 0, 176, 208);
      g.fillRect(0, 0, 176, 8);
      g.fillRect(0, 200, 176, 8);
   }

   /**
    * Draws the left and right arrows from digitSheet rows 1 and 2, inset from the screen edges and
    * pushed outward by pulse.
    */
   public void drawSideArrows(Graphics g, int y, int inset, int pulse) {
      int leftX = inset - pulse;
      int leftSrcY = 16;
      g.setClip(leftX, y, 15, 16);
      g.drawImage(this.digitSheet, leftX, y - leftSrcY, 20);
      int rightX = 176 + pulse - (inset + 15);
      int rightSrcY = 32;
      g.setClip(rightX, y, 15, 16);
      g.drawImage(this.digitSheet, rightX, y - rightSrcY, 20);
   }

   /**
    * Draws the up arrow, row 0, when bit 0 of flags is set and the down arrow, row 3, when bit 1
    * is, at x 80 and moved outward by pulse.
    */
   public void drawPageArrows(Graphics g, int margin, int pulse, int flags) {
      int x = 80;
      int topY = margin - pulse;
      int topSrcY = 0;
      if ((flags & 1) > 0) {
         g.setClip(x, topY, 15, 16);
         g.drawImage(this.digitSheet, x, topY - topSrcY, 20);
      }

      int bottomY = 208 + pulse - (margin + 16);
      int bottomSrcY = 48;
      if ((flags & 2) > 0) {
         g.setClip(x, bottomY, 15, 16);
         g.drawImage(this.digitSheet, x, bottomY - bottomSrcY, 20);
      }
   }

   /**
    * Fills the screen with 24 px cells in two colours from the scroll offset bgX, bgY; bgPhase
    * picks the colour of the top-left cell and each row starts with the opposite colour of the row
    * above.
    */
   private void drawCheckerboard(Graphics g) {
      int rowPhase = this.bgPhase;
      for (int y = this.bgY; y < 208; y += 24) {
         int color = rowPhase;
         for (int x = this.bgX; x < 176; x += 24) {
            g.setColor(checkerColors[color]);
            g.fillRect(x, y, 24, 24);
            color = 1 - color;
         }

         rowPhase = 1 - rowPhase;
      }
   }

   /**
    * Draws one 26 by 38 cell of the medal sheet: column by cup, row by place plus one, so place -1
    * uses row 0.
    */
   private void drawMedal(Graphics g, int x, int y, int column, int row) {
      int srcX = column * 26;
      int srcY = (row + 1) * 38;
      g.translate(x, y);
      g.setClip(0, 0, 26, 38);
      g.drawImage(this.medalImage, -srcX, -srcY, 20);
      g.translate(-x, -y);
   }

   /**
    * Draws a two-pixel outline with cut corners around the rectangle, white inside and black
    * outside; w and h must be at least 4 for the edge lengths to stay non-negative.
    */
   private static void drawFrame(Graphics g, int x, int y, int w, int h) {
      g.setColor(-1);
      g.fillRect(x, y, 2, 1);
      g.fillRect(x, y, 1, 2);
      g.fillRect(x + w - 2, y, 2, 1);
      g.fillRect(x + w - 1, y, 1, 2);
      g.fillRect(x, y + h - 1, 2, 1);
      g.fillRect(x, y + h - 2, 1, 2);
      g.fillRect(x + w - 2, y + h - 1, 2, 1);
      g.fillRect(x + w - 1, y + h - 2, 1, 2);
      g.fillRect(x + 2, y - 1, w - 4, 1);
      g.fillRect(x + 2, y + h, w - 4, 1);
      g.fillRect(x - 1, y + 2, 1, h - 4);
      g.fillRect(x + w, y + 2, 1, h - 4);
      g.setColor(-16777216);
      g.fillRect(x, y - 1, 2, 1);
      g.fillRect(x - 1, y, 1, 2);
      g.fillRect(x + w - 2, y - 1, 2, 1);
      g.fillRect(x + w, y, 1, 2);
      g.fillRect(x, y + h, 2, 1);
      g.fillRect(x - 1, y + h - 2, 1, 2);
      g.fillRect(x + w - 2, y + h, 2, 1);
      g.fillRect(x + w, y + h - 2, 1, 2);
      g.fillRect(x + 2, y - 2, w - 4, 1);
      g.fillRect(x + 2, y + h + 1, w - 4, 1);
      g.fillRect(x - 2, y + 2, 1, h - 4);
      g.fillRect(x + w + 1, y + 2, 1, h - 4);
   }

   // packed time: minutes in bits 17+, seconds in bits 11-16, milliseconds in bits 0-10
   public int packTime(int minutes, int seconds, int millis) {
      // Example: 1:23.456 packs to 131072 + 47104 + 456 = 178632. Fields are not range-checked;
      // seconds must stay below 64 and milliseconds below 2048.
      return minutes << 17 | seconds << 11 | millis;
   }

   /**
    * Splits a millisecond count into packed fields. Example: 83456 gives 1 minute, 23 s and 456
    * ms.
    */
   public int packMillis(int totalMillis) {
      int millis = totalMillis % 1000;
      int seconds = totalMillis / 1000 % 60;
      return this.packTime(totalMillis / 60000, seconds, millis);
   }

   /**
    * Returns true when candidate is strictly later than reference, comparing minutes, then
    * seconds, then milliseconds; equal times give false. finishRace passes the new time as
    * reference, so a stored best is replaced only by a faster time.
    */
   public boolean isLaterTime(int reference, int candidate) {
      int referenceMinutes = reference >> 17;
      int candidateMinutes = candidate >> 17;
      if (candidateMinutes > referenceMinutes) {
         return true;
      }

      if (referenceMinutes > candidateMinutes) {
         return false;
      }

      int referenceSeconds = reference >> 11 & 0x3f;
      int candidateSeconds = candidate >> 11 & 0x3f;
      if (candidateSeconds > referenceSeconds) {
         return true;
      }

      if (referenceSeconds > candidateSeconds) {
         return false;
      }

      return (candidate & 0x7ff) > (reference & 0x7ff);
   }

   /**
    * Adds two packed times field by field with one carry each. Normalised inputs give a normalised
    * result: 0:45.700 plus 0:30.500 gives 1:16.200.
    */
   public int addTimes(int first, int second) {
      int minuteCarry = 0;
      int secondCarry = 0;
      int millis = 0 + ((first & 0x7ff) + (second & 0x7ff));
      if (millis >= 1000) {
         millis -= 1000;
         secondCarry++;
      }

      int seconds = secondCarry + ((first >> 11 & 0x3f) + (second >> 11 & 0x3f));
      if (seconds >= 60) {
         seconds -= 60;
         minuteCarry++;
      }

      return this.packTime(minuteCarry + ((first >> 17) + (second >> 17)), seconds, millis);
   }

   /**
    * Draws a packed time as minutes:ss:mmm, padding seconds to two digits and milliseconds to
    * three, or a dash for 0, which marks no time stored. Example: 1 minute, 5 s and 7 ms reads
    * 1:05:007.
    */
   public void drawTime(Graphics g, BitmapFont textFont, int time, int x, int y, int anchor) {
      StringBuffer buffer = new StringBuffer();
      if (time == 0) {
         buffer.append('-');
      } else {
         buffer.append(time >> 17);
         buffer.append(':');
         int seconds = time >> 11 & 0x3f;
         int padding = 0;
         for (int value = seconds; value < 10 && padding < 1; value *= 10, padding++) {
            buffer.append(0);
         }

         buffer.append(seconds);
         buffer.append(':');
         int millis = time & 0x7ff;
         padding = 0;
         for (int value = millis; value < 100 && padding < 2; value *= 10, padding++) {
            buffer.append(0);
         }

         buffer.append(millis);
      }

      String text = buffer.toString();
      textFont.alignMode = 2;
      textFont.drawStringAligned(g, text, x, y, anchor);
   }

   /**
    * Builds list menu number menu from menuText: 0 main, 1 exit confirmation, 2 pause, 3 options,
    * 4 and 5 confirmations with their own footers. A cup with at least one race done adds
    * menuText[12] to the main and pause menus, and the sound entry shows the text matching the
    * volume. With open false only the list is rebuilt, for use while already on the list screen.
    */
   public void showMenu(int menu, boolean open) {
      String[] items = null;
      this.footerText = null;
      boolean cupInProgress = this.cupIndex >= 0 && this.finishedCount > 0;
      int soundItem;
      if (this.volume > 0) {
         soundItem = 9;
      } else {
         soundItem = 10;
      }

      switch (menu) {
         case 0:
            if (cupInProgress) {
               items = new String[]{this.menuText[12], this.menuText[0], this.menuText[8], this.menuText[7], this.menuText[2]};
               break;
            }

            items = new String[]{this.menuText[0], this.menuText[8], this.menuText[7], this.menuText[2]};
            break;
         case 1:
            items = new String[]{this.menuText[4], this.menuText[5]};
            this.footerText = this.menuText[6];
            break;
         case 2:
            if (cupInProgress) {
               items = new String[]{this.menuText[12], this.menuText[8], this.menuText[soundItem], this.menuText[14], this.menuText[13]};
            } else {
               items = new String[]{this.menuText[12], this.menuText[8], this.menuText[soundItem], this.menuText[13]};
            }

            this.footerText = this.menuText[11];
            break;
         case 3:
            items = new String[]{this.menuText[15], this.menuText[soundItem], this.menuText[1], this.menuText[3]};
            break;
         case 4:
            items = new String[]{this.menuText[4], this.menuText[5]};
            this.footerText = this.menuText[17];
            break;
         case 5:
            items = new String[]{this.menuText[4], this.menuText[5]};
            this.footerText = this.menuText[16];
            break;
         default:
            break;
      }

      this.initList(menu, items, this.font, 1, true);
      if (open) {
         this.setState(90);
      }
   }

   /**
    * Handles list and key-sequence events. In mode 1, event 2 sets one cheat flag by menu value,
    * events 0 and 1 click, and event 1 also calls close twice and acts on the chosen item of menu.
    * In mode 2, event 5 goes back to a parent menu and events 3 and 4 only click.
    */
   public void onAction(int event, int menu, int item) {
      if (this.mode == 1) {
         boolean cupInProgress = this.cupIndex >= 0 && this.finishedCount > 0;
         if (event == 2) {
            switch (menu) {
               case 0:
                  weaponCheat = true;
                  break;
               case 1:
                  ghostCheat = true;
                  break;
               case 2:
                  finishCheat = true;
                  break;
               default:
                  break;
            }
         } else if (event == 0) {
            this.playAudio(1, 3, 1);
         } else if (event == 1) {
            this.playAudio(1, 3, 1);
            this.close();
            this.close();
            switch (menu) {
               case 0:
                  // without a cup in progress the "continue" entry is missing
                  if (!cupInProgress) {
                     item++;
                  }

                  // Item numbers here follow the full main-menu list: 0 resumes the cup standings,
                  // 1 car selection, 2 help, 3 options, 4 exit confirmation.
                  switch (item) {
                     case 0:
                        this.loadCup(this.cupIndex);
                        this.sortStandings();
                        this.setState(23);
                        break;
                     case 1:
                        this.player = this.cars[this.playerIndex];
                        // The chosen car is placed at the centre of the selection screen, and
                        // resetting finishedCount drops any cup in progress.
                        this.player.initialize(1408, 1120, 8);
                        this.finishedCount = 0;
                        this.setState(10);
                        break;
                     case 2: {
                        int index = 8;
                        while (--index >= 0) {
                           this.sprites[index].reset(0);
                        }

                        this.initText(0, this.miscText[5], this.helpTokens, this.font, this.sprites, 15);
                        this.setState(91);
                        break;
                     }
                     case 3:
                        this.showMenu(3, true);
                        break;
                     case 4: {
                        int height = this.exitTokens[0];
                        // The exit text sits above the bottom margin, as tall as its wrapped
                        // lines; the cursor starts on the second entry.
                        this.setClipRect(8, 208 - (8 + height), 160, height, -1);
                        this.showMenu(1, false);
                        this.selectedIndex = 1;
                        break;
                     }
                     default:
                        break;
                  }
                  break;
               case 1:
                  switch (item) {
                     case 0:
                        this.midlet.destroyApp(true);
                        break;
                     case 1:
                        this.showMenu(0, false);
                        break;
                     default:
                        break;
                  }
                  break;
               case 2:
                  switch (item) {
                     case 0:
                        this.setState(1);
                        break;
                     case 1: {
                        int index = 8;
                        while (--index >= 0) {
                           this.sprites[index].reset(0);
                        }

                        this.initText(1, this.miscText[5], this.helpTokens, this.font, this.sprites, 15);
                        this.setState(91);
                        break;
                     }
                     case 2:
                        // Volume toggles between 0 and 255 when it starts at either; the rebuilt
                        // menu keeps the cursor on the sound entry and the race behind it for one
                        // more paint.
                        this.volume = 255 - this.volume;
                        this.showMenu(2, false);
                        this.selectedIndex = 2;
                        ++this.backdropFrames;
                        break;
                     case 3:
                        // With a cup in progress this entry asks for confirmation in menu 5;
                        // otherwise it returns straight to the main menu.
                        if (cupInProgress) {
                           this.showMenu(5, false);
                           this.selectedIndex = 1;
                           ++this.backdropFrames;
                           break;
                        }

                        this.showMenu(0, false);
                        break;
                     case 4:
                        this.showMenu(4, false);
                        this.selectedIndex = 1;
                        ++this.backdropFrames;
                        break;
                     default:
                        break;
                  }
                  break;
               case 3:
                  switch (item) {
                     case 0:
                        this.showMenu(0, true);
                        break;
                     case 1:
                        this.volume = 255 - this.volume;
                        this.showMenu(3, false);
                        this.selectedIndex = 1;
                        break;
                     case 2:
                        this.recordIndex = 0;
                        this.loadCup(this.recordIndex);
                        this.setState(40);
                        break;
                     case 3:
                        this.creditsY = 50;
                        this.setClipRect(8, 8, 160, 166, -1);
                        this.setState(92);
                        break;
                     default:
                        break;
                  }
                  break;
               case 4:
                  switch (item) {
                     case 0:
                        // Confirming menu 4 resets finishedCount, which drops the cup in progress.
                        this.finishedCount = 0;
                        this.showMenu(0, true);
                        break;
                     case 1:
                        this.showMenu(2, false);
                        ++this.backdropFrames;
                        break;
                     default:
                        break;
                  }
                  break;
               case 5:
                  switch (item) {
                     case 0:
                        this.showMenu(0, true);
                        break;
                     case 1:
                        this.showMenu(2, false);
                        ++this.backdropFrames;
                        break;
                     default:
                        break;
                  }
                  break;
               default:
                  break;
            }
         }
      } else if (this.mode == 2) {
         // Going back leads to the main menu from 0 and 2, the pause menu from 1, and options from
         // anything else.
         if (event != 3 && event != 4) {
            if (event == 5) {
               this.playAudio(1, 3, 1);
               switch (menu) {
                  case 0:
                  case 2:
                     this.showMenu(0, true);
                     break;
                  case 1:
                     this.showMenu(2, true);
                     break;
                  default:
                     this.showMenu(3, true);
                     break;
               }
            }
         } else {
            this.playAudio(1, 3, 1);
         }
      }
   }

   /**
    * In a race, held steering keys are checked first, one direction taking priority over the
    * other, otherwise steering is neutral. Then every queued action is handled by the current
    * state; soft-key actions click only while their icon is shown.
    */
   protected void pollInput() {
      if (this.state == 1) {
         if ((this.pressedKeys & 0x101010) > 0) {
            this.player.applySteer(0);
         } else if ((this.pressedKeys & 0x102040) > 0) {
            this.player.applySteer(2);
         } else {
            this.player.applySteer(1);
         }
      }

      int action;
      while ((action = this.pollKeyAction()) != 0) {
         if (action == 1064960 && this.leftSoftKey == 6) {
            this.playAudio(1, 3, 1);
         }

         if (action == 1081344 && this.rightSoftKey == 8) {
            this.playAudio(1, 3, 1);
         }

         switch (this.state) {
            case 1:
               // The fire sound plays only when fireWeapon returns true.
               if (action == 1114144) {
                  if (this.player.fireWeapon(this)) {
                     this.playAudio(1, 5, 1);
                  }
               } else if (action == 1081344) {
                  ++this.backdropFrames;
                  this.showMenu(2, true);
               } else if (action == 524296 && weaponCheat) {
                  this.player.cycleWeapon();
               }

               if (action == 1049604) {
                  this.player.accelerate();
               } else if (action == 1050880) {
                  this.player.brake();
               }
               break;
            case 2:
               // Skips the track title: the intro flight starts at once and the scheduled switch
               // is cancelled.
               if (action == 1114144) {
                  this.setState(3);
                  this.pendingState = -1;
               }
               break;
            case 10:
               // Input is ignored while the selection is sliding.
               if (this.steerDir != 0) {
                  break;
               }

               if (action == 1052688) {
                  this.playAudio(1, 3, 1);
                  this.steerDir = -6;
                  // state is set directly, so the soft-key icons stay and input is not cleared.
                  this.state = 11;
               } else if (action == 1056832) {
                  this.playAudio(1, 3, 1);
                  this.steerDir = 6;
                  this.state = 11;
               } else if (action == 1114144 || action == 1064960) {
                  this.playAudio(1, 3, 1);
                  // Confirming a car always opens cup selection at cup 0.
                  this.cupIndex = 0;
                  this.loadCup(this.cupIndex);
                  this.setState(12);
               } else if (action == 1081344) {
                  this.showMenu(0, true);
               }
               break;
            case 12:
               if (action == 1052688) {
                  --this.cupIndex;
                  if (this.cupIndex < 0) {
                     this.cupIndex += 4;
                  }

                  this.loadCup(this.cupIndex);
                  this.playAudio(1, 3, 1);
               } else if (action == 1056832) {
                  ++this.cupIndex;
                  if (this.cupIndex >= 4) {
                     this.cupIndex -= 4;
                  }

                  this.loadCup(this.cupIndex);
                  this.playAudio(1, 3, 1);
               } else if (action == 1114144 || action == 1064960) {
                  this.playAudio(1, 3, 1);
                  this.shuffleOrder();
                  this.setupRace();
               } else if (action == 1081344) {
                  this.setState(10);
               }
               break;
            case 21:
            case 22:
               // Skipping moves all pending points at once; if the standings were already
               // scheduled they show now, otherwise the count-up screen does.
               if (action == 1064960 || action == 1114144) {
                  int index = 6;
                  while (--index >= 0) {
                     Kart kart = this.cars[index];
                     kart.points += kart.pendingPoints;
                     kart.pendingPoints = 0;
                  }

                  if (this.pendingState == 23) {
                     this.setState(23);
                  } else {
                     this.setState(22);
                  }
               }
               break;
            case 23:
               if (action == 1064960 || action == 1114144) {
                  // Before the cup ends, confirming starts the next race; at its end the podium
                  // opens for a top-three player and state 31 for anyone else, and onCarState
                  // starts their scripts.
                  if (!this.resultsPending) {
                     this.setupRace();
                  } else {
                     if (this.player.standingIndex < 3) {
                        this.setState(30);
                     } else {
                        this.setState(31);
                     }

                     this.onCarState(null, 1);
                  }
               }
               break;
            case 30:
            case 31:
               if (action == 1064960 || action == 1114144) {
                  this.stopAudio();
                  this.showMenu(0, true);
               }
               break;
            // Records cycle through eight pages: each cup's summary in state 40, then its track
            // times in 41. Left from a summary goes to the previous cup's times, right from the
            // times to the next cup's summary.
            case 40:
               if (action == 1052688) {
                  --this.recordIndex;
                  if (this.recordIndex < 0) {
                     this.recordIndex += 4;
                  }

                  this.loadCup(this.recordIndex);
                  this.setState(41);
               } else if (action == 1056832) {
                  this.setState(41);
               } else if (action == 1081344) {
                  this.showMenu(0, true);
               }
               break;
            case 41:
               if (action == 1052688) {
                  this.setState(40);
               } else if (action == 1056832) {
                  ++this.recordIndex;
                  if (this.recordIndex >= 4) {
                     this.recordIndex -= 4;
                  }

                  this.loadCup(this.recordIndex);
                  this.setState(40);
               } else if (action == 1081344) {
                  this.showMenu(0, true);
               }
               break;
            case 66:
            case 67:
               this.stopAudio();
               break;
            case 92:
               this.showMenu(3, true);
               break;
            default:
               break;
         }
      }
   }

   // cheap distance estimate: longer side plus 5/16 of the shorter one
   public static int approxDistance(int dx, int dy) {
      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      if (dy < dx) {
         int swap = dx;
         dx = dy;
         dy = swap;
      }

      // Examples: (3, 4) gives 4 + 0 = 4 and (30, 40) gives 40 + 9 = 49, against true lengths 5
      // and 50; (10, 10) gives 13 against about 14.1.
      return dy + (5 * dx >> 4);
   }

   /**
    * Reads record 0 in the order saveProgress writes it: volume, each cup's place, points and
    * total time from cup 3 down, sixteen best times from track 15 down, the player's car, the cup
    * index and, when a cup is set, the races done and each kart's points, grid position and total
    * time from kart 5 down. A read error stops partway, keeping the fields read so far, and
    * returns false.
    */
   public boolean loadProgress() {
      boolean loaded = false;
      byte[] data = this.readRecord(0);
      if (data != null) {
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(bytes);

         try {
            this.volume = input.readInt();
            int cup = 4;
            while (--cup >= 0) {
               this.bestPlace[cup] = input.readInt();
               this.bestPoints[cup] = input.readInt();
               this.bestTotalTimes[cup] = input.readInt();
            }

            int track = 16;
            while (--track >= 0) {
               this.bestTimes[track] = input.readInt();
            }

            this.playerIndex = input.readInt();
            // playerIndex must be 0 to 5 for this lookup.
            this.player = this.cars[this.playerIndex];
            this.cupIndex = input.readInt();
            if (this.cupIndex >= 0) {
               this.finishedCount = input.readInt();
               int index = 6;
               while (--index >= 0) {
                  Kart kart = this.cars[index];
                  kart.points = input.readInt();
                  kart.racePosition = input.readInt();
                  kart.totalTime = input.readInt();
               }
            }

            input.close();
            loaded = true;
         } catch (Exception ex) {
         }
      }

      return loaded;
   }

   /**
    * Writes progress to record 0 in the layout loadProgress reads and returns writeRecord's
    * result. Fields are matched by position only, so both methods must change together.
    */
   public boolean saveProgress() {
      byte[] data = null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);

      try {
         output.writeInt(this.volume);
         int cup = 4;
         while (--cup >= 0) {
            output.writeInt(this.bestPlace[cup]);
            output.writeInt(this.bestPoints[cup]);
            output.writeInt(this.bestTotalTimes[cup]);
         }

         int track = 16;
         while (--track >= 0) {
            output.writeInt(this.bestTimes[track]);
         }

         output.writeInt(this.playerIndex);
         output.writeInt(this.cupIndex);
         if (this.cupIndex >= 0) {
            output.writeInt(this.finishedCount);
            int index = 6;
            while (--index >= 0) {
               Kart kart = this.cars[index];
               // Pending points are stored already added to points. A save taken during the
               // count-up therefore loses no points.
               output.writeInt(kart.points + kart.pendingPoints);
               output.writeInt(kart.racePosition);
               output.writeInt(kart.totalTime);
            }
         }

         data = bytes.toByteArray();
         output.close();
      } catch (Exception ex) {
      }

      return this.writeRecord(0, data);
   }

   /**
    * On the podium screen, starts the scripts of the top three. In state 31 a non-zero flag starts
    * the player's loser script and a transition sprite at world point (1408, 1408), pixel (88,
    * 88); a zero flag releases that sprite and starts effect sprite 6 in its place.
    */
   public void onCarState(Kart kart, int flag) {
      switch (this.state) {
         case 30: {
            int podium = 3;
            while (--podium >= 0) {
               this.standings[podium].runScript(podiumScripts[podium], this);
            }
            break;
         }
         case 31:
            if (flag != 0) {
               this.player.runScript(loserScript, this);
               this.transition = Sprite.acquire(1, this);
               this.transition.start(1408, 1408, null);
               this.transition.begin();
               break;
            }

            if (this.transition != null) {
               Sprite.release(this.transition);
               this.transition = null;
               Sprite.acquire(6, this).start(1408, 1408, null);
            }
            break;
         default:
            break;
      }
   }

   // each particle holds x, y, sway frame and colour index
   private void initParticles() {
      // Scatters the 80 particles over the whole 176 by 208 screen with random sway frames and
      // colours.
      int offset = 0;
      int count = 80;
      while (--count >= 0) {
         this.particles[offset++] = (short) randomInt(176);
         this.particles[offset++] = (short) randomInt(208);
         this.particles[offset++] = (short) randomInt(14);
         this.particles[offset++] = (short) randomInt(4);
      }
   }

   /**
    * Moves each particle down 1 px a frame with a sideways sway, wrapping x across the screen
    * width. When randomInt(256) returns 64 or more the sway frame jumps to a random one, otherwise
    * it steps to the next. A particle that passes the bottom re-enters at the top at a random x
    * with a new colour.
    */
   private void updateParticles() {
      int offset = 0;
      int count = 80;
      while (--count >= 0) {
         short x = this.particles[offset];
         int y = this.particles[offset + 1];
         int frame = this.particles[offset + 2];
         if (randomInt(256) >= 64) {
            frame = randomInt(14);
         } else if (++frame >= 14) {
            frame = 0;
         }

         int newX = x + swayDeltas[frame];
         y++;
         if (newX < 0) {
            newX += 176;
         } else if (newX >= 176) {
            newX -= 176;
         }

         if (y >= 208) {
            newX = randomInt(176);
            y -= 208;
            this.particles[offset + 3] = (short) randomInt(4);
         }

         this.particles[offset++] = (short) newX;
         this.particles[offset++] = (short) y;
         this.particles[offset++] = (short) frame;
         offset++;
      }
   }

   /**
    * Draws each particle as a rectangle of its colour, randomInt(3) plus 1 px on each side, drawn
    * afresh every paint so the particles flicker; the pre-increment skips the sway frame to reach
    * the colour index.
    */
   private void drawParticles(Graphics g) {
      int offset = 0;
      int count = 80;
      while (--count >= 0) {
         short x = this.particles[offset++];
         short y = this.particles[offset++];
         short colorIndex = this.particles[++offset];
         int color = smokeColors[colorIndex];
         int width = randomInt(3);
         int height = randomInt(3);
         g.setColor(color);
         g.fillRect(x, y, width + 1, height + 1);
         offset++;
      }
   }
}
