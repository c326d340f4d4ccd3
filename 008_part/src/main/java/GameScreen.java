/*
 * Runs a J2ME adventure screen. A loader thread shows a splash, a progress bar and the level
 * parsing in initGame, and a game thread then repeatedly calls updateAnimations and repaints. Key
 * events are folded into a bit mask, which handleInput turns into a small key code for the stateId
 * state machine in updateAnimations; that machine lists verbs and objects and starts actions.
 * Actions run in runScript, a byte-code interpreter that reads levelData at scriptPos and keeps
 * typed values on a byte stack, while its built-in commands fill the verb lists, images, sprites
 * and timers that paintGame draws with a bitmap font. Counters such as loopIndex, drawIndex and
 * tmpIndex are shared fields, so a loop over one must not call a method that uses the same field.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable {

    Vector eventQueue=new Vector(); 
    Vector messageQueue=new Vector();
    Hashtable cache=new Hashtable(); 
    public GameMidlet host; 
    public boolean needsRedraw=true; 
    public Thread gameThread=null; 
    int frameDelay=0; 
    public boolean swapSoftKeys=false; 
    public byte scriptData[]; 
    public boolean updateEnabled=true; 
    /**
     * Key codes of the two soft keys, read in init; index 0 sets mask bit 0x4000 and index 1 sets
     * 0x8000 in keyPressed.
     */
    public int softKeyCodes[]=new int[2]; 
    /** Bitmaske der momentan gedrückten Tasten/Aktionen. */
    public long keyMask; 
    Thread loaderThread=null; 
    /**
     * Starts at 1 so paintProgress draws an empty bar; initGame raises it in steps to 100 and then
     * sets it to 0, and handleSoftKey and checkRestart change the host state only once it is 0.
     */
    public int loadProgress=1; 
    Image splashImage=null; 
    public boolean firstStart=true; 
    public int progressColor=0; 
    int progressX=1; 
    /**
     * Computed from the canvas size at construction, so the bar starts six pixels above the bottom
     * edge with a one-pixel margin at each side.
     */
    int progressY=getHeight()-6; 
    int progressWidth=getWidth()-2; 
    int progressHeight=5; 
    int progressBorderColor=0; 
    boolean wasShown=false; 
    boolean splashShown=false; 
    public boolean repaintNeeded=true; 
    private boolean hidden; 
    Image progressImage;
    public GameMidlet resources; 
    public byte[] levelData; 
    /**
     * Index in pageItems one past the top line of the shown page; showPage leaves it at the shown
     * top plus one, and nextPage and prevPage rely on that.
     */
    short pageStart; 
    short variableCount; 
    short menuX; 
    short menuY; 
    short focusIndex=-1; 
    short textTop; 
    short optionsY; 
    short menuBoxX=3; 
    short menuBoxY; 
    short textWidth; 
    short lineWidth; 
    short logoX; 
    short logoY; 
    short hintX; 
    short hintY; 
    short panelHeight; 
    short wrapWidth; 
    short boxX; 
    short boxY; 
    short boxWidth; 
    short boxHeight; 
    short textX; 
    short textLineY; 
    short firstLineY; 
    short screenWidth; 
    short screenHeight; 
    short textMarginX; 
    short bgY; 
    short bgHeight; 
    short iconOffset; 
    /** Position, an der die Daten im Level gelesen werden. */
    public short readPos; 
    /**
     * Packed entry positions per room: the low 14 bits are the offset in a level file, bits 14 and
     * 15 choose files 0 to 3, and the flags 0x10000 and 0x100000 choose files 4 and 5, as decoded
     * by loadRoom.
     */
    public int[] roomValues; 
    public int[] nameValues; 
    public int[] columnWidths; 
    /** X-Positionen der Menüfelder. */
    public short[] columnX; 
    int cellWidth; 
    int loopIndex; 
    int savedSelection; 
    int highlightIndex; 
    int highlightMode; 
    int menuPosX; 
    int currentId; 
    byte drawIndex; 
    byte rowsToDraw; 
    /**
     * Index in actionArgs that receives the chosen option text in state 6; -1 means none is
     * pending.
     */
    byte pendingOption=-1; 
    /** Index des Timers, der gerade abgelaufen ist. */
    byte timerSlot=-1; 
    /**
     * Translated key consumed by the states: 93 down, 2 up, 94 select, 91 right, 90 left and 3 for
     * key 3; the states set it back to 0 after use.
     */
    byte keyCode; 
    /**
     * Direction of the last move; 90 makes the loops that skip empty verbs step backwards, and any
     * other value makes them step forwards.
     */
    byte lastKey; 
    byte slotCount; 
    byte lineCount; 
    byte textOffsetX; 
    byte textOffsetY; 
    byte cursorSize; 
    byte visibleLines; 
    /** Ob der Text zentriert werden soll. */
    byte alignMode; 
    byte rowHeight; 
    byte lineHeight; 
    byte menuCount; 
    byte dataVersion; 
    byte wrapChars; 
    byte fastRender; 
    byte indent; 
    byte textBaseline; 
    byte packedLevels;
    byte footerOffset; 
    byte scrollTop; 
    byte shakeDy; 
    byte shakeDx; 
    byte actionCount; 
    byte cursorOffset; 
    /**
     * Number of sprites made by createSprite since the last resetState; sprites, spriteStates and
     * spriteHidden hold four entries.
     */
    byte activeSlots; 
    byte entryCount; 
    public byte startLocation; 
    /** Anzahl der Räume. */ 
    public byte roomCount; 
    public byte nameCount;
    public byte variableTotal; 
    public byte levelIndex; 
    /**
     * Current state of the machine in updateAnimations and handleInput; paintGame also picks its
     * layout from it.
     */
    public byte stateId; 
    public byte previousState; 
    public byte optionCount; 
    public byte selectedRow; 
    public byte verbIndex; 
    /**
     * Set to 1 by setInputText so that state 32 moves on to state 12 and shows inputText; state 10
     * sets it back to 0 when the message ends.
     */
    public byte pendingAction;
    /**
     * Sprite slot whose animation state 33 waits for; -1 means no wait is pending, which is also a
     * condition for timers to fire.
     */
    public byte waitingSlot=-1; 

    long frameTime;
    long lastFrameMillis;
    boolean firstPaint=true; 
    boolean endOfList;
    boolean inputHidden;
    boolean inputMode;
    boolean measurePending;
    boolean timerFiring;
    boolean needsRepaint;
    boolean panelVisible;
    boolean panelOpen;
    boolean showingBusy;
    boolean shakeActive;
    boolean menuDrawn; 
    String currentAction; 
    String footerText; 
    /**
     * Glyph order in fontImage: drawText takes a character's index here and reads its cell from
     * rows of 22 glyphs.
     */
    String fontChars=" ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df.,;-+!?\"'><$():/1234567890*"; 
    /**
     * Wrapped status text, lineCount entries, filled by setStatusText and drawn in the text box by
     * paintGame.
     */
    String[] lines; 
    /**
     * Entry 0 is the footer shown when a command runs or a message ends; entries 1 to 6 name the
     * verbs for verbIndex 0 to 5.
     */
    String[] verbNames=new String[7]; 
    public String[] names; 
    public String[] itemNames; 
    public String[] roomNames; 
    /**
     * One row per slot of the message page currently shown, filled by showPage.
     */
    StringBuffer pageBuffers[]; 
    /**
     * Texts of the option list currently shown; optionCount says how many are valid.
     */
    public StringBuffer[] optionBuffers=new StringBuffer[20];
    Vector pageItems; 
    Vector wrappedLines; 
    Vector inventoryItems; 
    public Image toolbarImage; 
    public Image sceneImage; 
    public Image fontImage; 
    Image cursorImage; 
    Image arrowImage; 
    String[] actionLabels; 
    int menuWidth; 
    /** Textbreite der längsten Antwortoption. */
    int maxOptionWidth; 
    int bgColor; 
    int textColor; 
    int highlightColor; 
    Sprite[] sprites=new Sprite[4]; 
    int[] spriteStates=new int[4]; 
    boolean[] spriteHidden=new boolean[4]; 
    boolean[] unusedFlags=new boolean[4]; 
    int textLength; 
    int charIndex; 
    int breakIndex; 
    int wordWidth; 
    int lineStart; 
    /**
     * Character offsets, relative to lineStart, just after each space or hyphen on the line being
     * wrapped.
     */
    int[] breakPositions=new int[20];
    char currentChar; 
    StringBuffer lineBuffer=new StringBuffer();
    boolean lineBreakPending;
    public String[] actionArgs; 
    int scriptPos; 
    int stackPointer; 
    int activeSlot; 
    /**
     * Value stack of 4096 bytes; stackPointer indexes the top byte, and each value is stored as
     * its payload bytes with a type byte on top.
     */
    byte[] stack; 
    /**
     * Scratch registers of runScript, reset to integer 0 before each run; opcodes 9 and 10 push
     * and pop the accumulator.
     */
    TextBuffer accumulator=new TextBuffer(); 
    TextBuffer operandA=new TextBuffer(); 
    TextBuffer operandB=new TextBuffer(); 
    TextBuffer resultValue=new TextBuffer(); 
    /**
     * Per-verb entry lists kept sorted by insertSorted; optionCounts[0] to [5] give how many look,
     * use, take, walk, talk and inventory entries are valid.
     */
    public StringBuffer[] lookTexts=new StringBuffer[15]; 
    public StringBuffer[] useTexts=new StringBuffer[15]; 
    public StringBuffer[] walkTexts=new StringBuffer[15]; 
    public StringBuffer[] takeTexts=new StringBuffer[15]; 
    public StringBuffer[] talkTexts=new StringBuffer[15]; 
    public StringBuffer[] inventoryTexts=new StringBuffer[20]; 
    /**
     * Entry counts for verbIndex 0 to 5; state 2 and handleInput skip verbs whose count is 0.
     */
    public byte[] optionCounts=new byte[6]; 
    public StringBuffer actionTarget=new StringBuffer(); 
    public StringBuffer inputText=new StringBuffer(); 
    /**
     * Save record: one byte per variable followed by the room index, which is why initGame sizes
     * it variableTotal+1.
     */
    byte[] saveBytes; 
    public String saveData; 
    StringBuffer saveItems=new StringBuffer(); 
    /** Inventar mit | getrennt im Stringformat. */
    String savedInventory; 
    public StringBuffer commandBuffer=new StringBuffer(); 
    /** Alle Variablen im Level. */
    TextBuffer[] variables; 
    /** Dauer der Timer in Sekunden. */
    public byte[] timerDurations=new byte[6]; 
    /** Der Zeitpunkt, wann der Timer gestartet wurde. */
    public long[] timerStarts=new long[6]; 
    /** Textnamen der Timer. */
    public String[] timerNames=new String[6]; 
    public byte timerCount; 
    public boolean quitRequested; 
    public boolean scriptRunning; 
    public byte imageCount; 
    int tmpIndex; 
    int charValue; 
    int hexValue; 
    /** Animationsdauer für Schütteln. */
    int shakeDuration; 
    StringBuffer charBuffer=new StringBuffer(); 
    boolean foundFlag; 
    boolean labelFound; 
    boolean skipAutosave; 
    long shakeStart; 
    /**
     * Up to nine named overlay images placed by setImageSlot; imageCount counts the used slots,
     * and paintGame draws those with imageVisible set, offset like the scene.
     */
    public String[] imageNames=new String[9]; 
    public Image[] imageList=new Image[9]; 
    public short[] imageX; 
    public short[] imageY; 
    public boolean[] imageVisible=new boolean[9]; 
    /**
     * Labels of the currently loaded entry, filled by loadRoom: labelNames[i] starts at
     * argEntry[activeSlot]+labelOffsets[i], and labelIndex counts them.
     */
    public String[] labelNames=new String[10]; 
    public short[] labelOffsets=new short[10]; 
    public byte labelIndex; 
    /**
     * Index 0 holds the room and index 1 the object chosen through setArgument; argEntry keeps the
     * level position just after each one's label table, the base for label offsets and jumps.
     */
    public String[] argNames=new String[2]; 
    public int[] argEntry=new int[2]; 
    public byte selectedRoom; 
  
    public void setHost(GameMidlet owner) {
        host=owner;
    }

    /**
     * Marking needsRedraw tells gameLoop that the last repaint was painted, so its next pass runs
     * updateAnimations again.
     */
    public void paint(Graphics g) {
        paintGame(g);
        needsRedraw=true;
    }

    public void onIdle() {
    }

    public void onTick(long elapsed) {
    }

    public void onFocus(boolean focused) {
    }

    /**
     * Soft-key codes are stored as unsigned 16-bit values; anything above 0x7FFF is turned
     * negative, so 0xFFFA (65530) becomes -6.
     */
    public void init(GameMidlet owner) {
        setHost(owner);         
        scriptData=GameMidlet.readResourceEntry(5);
        for(int i=0;i<2;i++) { 
            softKeyCodes[i]=owner.lookupValue(5000+i);   
            if(softKeyCodes[i]>0x7FFF) { 
                softKeyCodes[i]-=0x10000;
            }
        }
    }

    /**
     * Runs only while the current thread is still gameThread, so stopThreads or a new start ends
     * an old loop at its next check. Each pass updates when the previous frame was painted, forces
     * a synchronous repaint and sleeps frameDelay minus the time spent, but at least 5 ms: with
     * frameDelay 40 and 12 ms of work it sleeps 28 ms, and with frameDelay 0 it sleeps 5 ms.
     */
    public void gameLoop() {
        long lastTime=System.currentTimeMillis();  
        long minSleep=5;    
        while(Thread.currentThread()==gameThread && gameThread!=null) {
            long now=System.currentTimeMillis();    
            int elapsed=(int)(now-lastTime);
            lastTime=now;
            if(needsRedraw || !updateEnabled) {         
                updateAnimations(elapsed);    
            }
            needsRedraw=false;      
            repaint();        
            serviceRepaints();  
            try {
                Thread.currentThread().sleep(
                Math.max(minSleep,frameDelay-(System.currentTimeMillis()-now))
                );
            } catch(Exception e) {
                System.out.println(new StringBuffer().append("ERRIR: ").append(e).toString());    
            }
        }
    }

    /** Verarbeitet Tasteneingaben und löst die Verarbeitung der Tastenaktionen aus. */
    public void keyPressed(int keyCode) {  
        // Soft keys are tested first, then the number, star and pound keys; only a code that
        // matches none of them is looked up as a game action.
        int lastAction=0;               
        // Soft-Keys
        if(keyCode==softKeyCodes[0]) keyMask|=0x4000L;  

        else if(keyCode==softKeyCodes[1]) keyMask|=0x8000L;

          else

          if(keyCode==KEY_NUM0)keyMask|=0x0001L;
          else
          if(keyCode==KEY_NUM1)keyMask|=0x0002L;
          else
          if(keyCode==KEY_NUM2)keyMask|=0x0004L;
          else
          if(keyCode==KEY_NUM3)keyMask|=0x0008L;
          else
          if(keyCode==KEY_NUM4)keyMask|=0x0010L;
          else
          if(keyCode==KEY_NUM5)keyMask|=0x0020L;
          else
          if(keyCode==KEY_NUM6)keyMask|=0x0040L;
          else
          if(keyCode==KEY_NUM7)keyMask|=0x0080L;
          else
          if(keyCode==KEY_NUM8)keyMask|=0x0100L;
          else
          if(keyCode==KEY_NUM9)keyMask|=0x0200L;
          else
          if(keyCode==KEY_POUND)
              keyMask|=0x0800L;
          else 
          if(keyCode==KEY_STAR)
              keyMask|=0x0400L;
          else {             
            // getGameAction may throw for codes without an action; lastAction then stays 0 and no
            // bit is set.
            try {
                lastAction=getGameAction(keyCode);
            } catch(Exception e) {
            }
            // Without swapSoftKeys FIRE, RIGHT, UP, DOWN and LEFT set the same bits as keys 5, 6,
            // 2, 8 and 4.
            if(lastAction==FIRE) {     
                if(swapSoftKeys) {
                    keyMask|=0x4000000L;
                } else {
                    keyMask|=0x0020L;
                }
            } else {
               if(lastAction==RIGHT) { 
                    if(swapSoftKeys) {
                        keyMask|=0x800000L;
                    } else {
                        keyMask|=0x0040L;
                    }
                } else {
                  if(lastAction==UP) { 
                        if(swapSoftKeys) {
                            keyMask|=0x1000000L;
                        } else {
                            keyMask|=0x0004L;
                        }
                    } else {
                      if(lastAction==DOWN) { 
                            if(swapSoftKeys) {
                                keyMask|=0x2000000L;
                            } else {
                                keyMask|=0x0100L;
                            }
                        } else {
                            if(lastAction==LEFT) { 
                                if(swapSoftKeys) {
                                    keyMask|=0x400000L;
                                } else {
                                    keyMask|=0x0010L;
                                }
                            }
                        }
                    }
                }
            }
        }
        // handleInput is called only when some bit is set, including bits still held from earlier
        // presses.
        if(keyMask!=0) {
            handleInput(keyMask);
        }
    }

    /** Beim Loslassen der Tasten. */
    public final void keyReleased(int keyCode) {
        // Releasing any key clears all held bits.
        keyMask=0;           
        int lastAction=0;            
        try {
            lastAction=getGameAction(keyCode);
        } catch(Exception e) {}
        if(lastAction==LEFT) {
            if(swapSoftKeys) {
                keyMask&=0xFFFFFFFFFFBFFFFFL;
            } else {
                keyMask&=0xFFFFFFFFFFFFFFEFL;
            }
        } else if(lastAction==RIGHT) {
            if(swapSoftKeys) {
                keyMask&=0xFFFFFFFFFF7FFFFFL;
            } else {
                keyMask&=0xFFFFFFFFFFFFFFBFL; 
            }
        } else if(lastAction==UP) {
            if(swapSoftKeys) {
                keyMask&=0xFFFFFFFFFEFFFFFFL;
            } else {
                keyMask&=0xFFFFFFFFFFFFFFFBL;
            }
        } else if(lastAction==DOWN) {
            if(swapSoftKeys) {
                keyMask&=0xFFFFFFFFFDFFFFFFL;
            } else {
                keyMask&=0xFFFFFFFFFFFFFEFFL;
            }
        } else if(lastAction==FIRE) {
            if(swapSoftKeys) {
                keyMask&=0xFFFFFFFFFBFFFFFFL;
            } else {
                keyMask&=0xFFFFFFFFFFFFFFDFL;
            }
        }
           
        if(keyCode==KEY_NUM0) {
            keyMask&=0xFFFFFFFFFFFFFFFEL; 
        } else if(keyCode==KEY_NUM1) {
            keyMask&=0xFFFFFFFFFFFFFFFDL; 
        } else if(keyCode==KEY_NUM2) {
            keyMask&=0xFFFFFFFFFFFFFFFBL; 
        } else if(keyCode==KEY_NUM3) {
            keyMask&=0xFFFFFFFFFFFFFFF7L; 
        } else if(keyCode==KEY_NUM4) {
            keyMask&=0xFFFFFFFFFFFFFFEFL; 
        } else if(keyCode==KEY_NUM5) {
            keyMask&=0xFFFFFFFFFFFFFFDFL; 
        } else if(keyCode==KEY_NUM6) {
            keyMask&=0xFFFFFFFFFFFFFFBFL; 
        } else if(keyCode==KEY_NUM7) {
            keyMask&=0xFFFFFFFFFFFFFF7FL; 
        } else if(keyCode==KEY_NUM8) {
            keyMask&=0xFFFFFFFFFFFFFEFFL; 
        } else if(keyCode==KEY_NUM9) {
            keyMask&=0xFFFFFFFFFFFFFDFFL; 
        } else if(keyCode==KEY_POUND) {
            keyMask&=0xFFFFFFFFFFFFF7FFL; 
        } else if(keyCode==KEY_STAR) {
            keyMask&=0xFFFFFFFFFFFFFBFFL; 
        } else if(keyCode==softKeyCodes[0]) {
            keyMask&=0xFFFFFFFFFFFFBFFFL; 
        } else if(keyCode==softKeyCodes[1]) {
            keyMask&=0xFFFFFFFFFFFF7FFFL; 
        }
        releaseKeys(keyMask);
    }
    
    public void attach(GameMidlet owner) {
        init(owner);
    }

    /** Linker Soft-Key. */   
    public void handleSoftKey(long keyMask) {
        // Only the left soft key acts here; while loading is unfinished (loadProgress not 0) it
        // changes no state, but it still clears the stored mask.
        if((keyMask&0x4000L)>0) {     
            if(loadProgress==0) {
                host.changeState(1);
            }
            this.keyMask=0;       
        }
    }
    
    public void checkRestart(long keyMask) {
        // Acts only when the host's previous state is 7, the state that paintProgress draws in;
        // the host state changes to 1 only after loading has finished.
        if(host.previousState==7) {
            repaintNeeded=true;     
            if(loadProgress==0) {                     
                host.changeState(1);
            }
            this.keyMask=0;       
        }
    }
    
    public void start() {
        // The first call starts the loader thread, which run sends to loadSplash; each later call
        // drops the loader reference and starts a new gameThread, which run sends to gameLoop.
        if(firstStart) {         
            firstStart=false;                 
            loaderThread=new Thread(this);   
            loaderThread.start();  
        } else {             
            loaderThread=null;
            gameThread=new Thread(this);    
            gameThread.start();  
        }
    }

    public void stopThreads() {
        // Clearing both references ends gameLoop at its next check; a running loadSplash is not
        // interrupted and finishes on its own.
        gameThread=null;  
        loaderThread=null; 
    }
    
    /** Wenn die App verdeckt wird. */
    public void hideNotify() {
        // Stops the game loop only while the host is in state 2, the state in which paintGame
        // draws the game.
        if(host.currentState==2) {
            hidden=true;
            stopLoop();
        }
    }
    
    public void run() {
        // Both threads share this Runnable, so the work is chosen by comparing the running thread
        // with the stored references; a thread that matches neither returns at once.
        Thread current=Thread.currentThread();     
        if(current==loaderThread) {  
            loadSplash();
        } else if(current==gameThread) {
            // The splash and progress images are no longer drawn once the game runs, so their
            // references are dropped and a collection is requested before the loop starts.
            splashImage=null;
            progressImage=null;
            System.gc();
            gameLoop();  
        }
    }
    
    public void loadSplash() {
        try {
            // Image 0 is shown only once per screen, for two seconds; if it is missing, the pause
            // is skipped.
            if(splashShown==false) {
                splashImage=host.loadImage(0);   
                if(splashImage!=null) {  
                    repaint();
                    Thread.currentThread().sleep(2000); 
                }
                splashShown=true; 
            }
        } catch(Exception ex) {}
        // Image 2 is painted into progressImage offset by -progressX,-progressY, so the strip
        // holds the part of image 2 at the bar's position, which paintProgress shows once loading
        // reaches 100.
        splashImage=host.loadImage(2);   
        progressImage=Image.createImage(progressWidth,progressHeight);    
        progressImage.getGraphics().drawImage(splashImage,-progressX,-progressY,Graphics.TOP|Graphics.LEFT);    
        repaint();
        // gameInitialized guards initGame so the level is set up only once.
        if(!host.gameInitialized) {         
            initGame();
            host.gameInitialized=true;
        }
    }
    
    /** Setzt den Ladefortschritt und zeichnet sofort neu. */
    public void setProgress(int progress) {
        // Forces an immediate paint on the loader thread and pauses 10 ms so each step becomes
        // visible while initGame blocks that thread.
        loadProgress=progress;     
        repaint();         
        serviceRepaints();         
        try {
            Thread.currentThread().sleep(10);
        } catch(Exception e) {}
    }

    /** Zeichnet den Ladevorgang. */
    public void paintProgress(Graphics target) {
        // Draws only in host state 7. A pending splash image is drawn once, centred on black, and
        // then dropped. From 1 to 99 the bar is filled to (loadProgress-1) percent of
        // progressWidth: progressWidth 174 and loadProgress 40 give 39*174/100 = 67 pixels. At 100
        // the saved strip replaces the bar, and at 0 nothing is drawn.
        target.setClip(0,0,getWidth(),getHeight());                 
        if(host.currentState==7) {
            if(splashImage!=null) {
                target.setColor(0x000000);                      
                target.fillRect(0,0,getWidth(),getHeight());    
                target.drawImage(            
                    splashImage,
                    (getWidth() -splashImage.getWidth()) /2,
                    (getHeight()-splashImage.getHeight())/2,
                    Graphics.TOP|Graphics.LEFT
                );
                splashImage=null;
            }
            if(loadProgress==100) {                         
                if(progressImage!=null) {
                    target.drawImage(progressImage,progressX,progressY,Graphics.TOP|Graphics.LEFT);       
                }
            } else if(loadProgress>0) {                                 
                target.setColor(progressColor); 
                target.fillRect(                                    
                    progressX, progressY,     (loadProgress-1)*progressWidth/100, progressHeight
                );
                target.setColor(progressBorderColor);             
                target.drawRect(progressX, progressY, progressWidth-1, progressHeight-1);
            }
        }
    }

    public void tickIfReady(long elapsed) { 
        // The elapsed time reaches onTick, whose body here is empty, only when the host's musicOn
        // flag is set.
        if(host.musicOn) {
            onTick(elapsed);
        }
    }

    public GameScreen(GameMidlet owner) {    
        // init runs through attach before resources is assigned, so init works only through its
        // owner parameter.
        super();
        attach(owner);
        resources=owner;
    }

    /** Lädt Bilder, Layoutwerte und Leveldaten. */
    public void initGame() {
        // The layout values come from the host's lookupValue table and are narrowed to short or
        // byte, so each must fit that type.
        screenWidth=(short)getWidth();
        screenHeight=(short)getHeight();
        arrowImage=resources.loadImage(62);
        fontImage=resources.loadImage(56);
        columnWidths=new int[6];
        columnX=new short[6];
        setProgress(10);
        logoX=(short)resources.lookupValue(6021);
        logoY=(short)resources.lookupValue(6022);
        textOffsetX=(byte)resources.lookupValue(6000);
        textOffsetY=(byte)resources.lookupValue(6001);
        menuBoxX=(short)resources.lookupValue(6006);
        optionsY=(short)resources.lookupValue(6007);
        hintX=(short)resources.lookupValue(6023);
        hintY=(short)resources.lookupValue(6024);
        cursorSize=(byte)resources.lookupValue(6015);
        boxX=(short)resources.lookupValue(6002);
        boxY=(short)resources.lookupValue(6003);
        boxHeight=(short)resources.lookupValue(6004);
        boxWidth=(short)resources.lookupValue(6005);
        textX=(short)resources.lookupValue(6017);
        textLineY=(short)resources.lookupValue(6018);
        firstLineY=(short)resources.lookupValue(6019);
        alignMode=(byte)resources.lookupValue(6020);
        panelHeight=(short)resources.lookupValue(6014);
        textTop=(short)resources.lookupValue(6028);
        menuBoxY=(short)resources.lookupValue(6029);
        lineHeight=(byte)resources.lookupValue(6016);
        visibleLines=(byte)resources.lookupValue(6030);
        // The text box and highlight colours are darker copies of bgColor: 0xFFE7A4 minus 0x202020
        // gives 0xDFC784, and minus 0x404040 gives 0xBFA764; no channel borrows, because each is
        // at least 0x40.
        bgColor=0xFFE7A4;
        menuCount=(byte)resources.lookupValue(6032);
        dataVersion=(byte)resources.lookupValue(6033);
        bgY=(short)resources.lookupValue(6034);
        bgHeight=(short)resources.lookupValue(6035);
        wrapChars=(byte)resources.lookupValue(6036);
        fastRender=(byte)resources.lookupValue(6037);
        indent=(byte)resources.lookupValue(6038);
        textBaseline=(byte)resources.lookupValue(6039);
        packedLevels=(byte)resources.lookupValue(6040);
        footerOffset=(byte)resources.lookupValue(6041);
        iconOffset=(short)resources.lookupValue(6042);
        cursorOffset=(byte)resources.lookupValue(6048);
        textMarginX=(short)resources.lookupValue(6049);
        wrapWidth=(short)resources.lookupValue(6050);
        int columnStart=resources.lookupValue(6013);
        int columnStep=resources.lookupValue(6025);
        textColor=bgColor-0x202020;
        highlightColor=bgColor-0x404040;
        actionLabels=new String[4];
        // Verb columns are evenly spaced: columnStart 10 and columnStep 20 give x positions 10,
        // 30, 50, 70, 90 and 110. The same pass reads the four inventory action labels from
        // strings 214 to 217.
        for(loopIndex=0;loopIndex<6;loopIndex++) {
            columnX[loopIndex]=(short)(columnStart+loopIndex*columnStep);
            if(loopIndex<4) {
                actionLabels[loopIndex]=host.getString(214+loopIndex);
            }
        }
        rowHeight=(byte)resources.lookupValue(6010);
        textWidth=(short)resources.lookupValue(6011);
        lineWidth=(short)resources.lookupValue(6012);
        // File 0 of the level data comes either from packed resource entry 48 or from a raw file,
        // which matches levelIndex starting at 0, so loadRoom does not load it again.
        if(packedLevels!=0) {
            levelData=GameMidlet.readResourceEntry(48);
        } else {
            levelData=GameMidlet.readResourceFile(this,"/_30.raw");
        }
        setProgress(20);
        slotCount=(byte)resources.lookupValue(6008);
        lineCount=(byte)resources.lookupValue(6009);
        cursorImage=resources.loadImage(63);
        inventoryItems=new Vector();
        // The level header is four bytes read from position 0: start room index, room count, name
        // count and number of saved variables. The counts are signed bytes, so each must stay
        // below 128.
        startLocation=levelData[readPos++];
        roomCount=levelData[readPos++];
        nameCount=levelData[readPos++];
        variableTotal=levelData[readPos++];
        variableCount=(short)resources.lookupValue(6047);
        names=new String[nameCount];
        roomValues=new int[roomCount];
        nameValues=new int[nameCount];
        itemNames=new String[menuCount];
        roomNames=new String[roomCount];
        // Each object name is a length byte followed by that many bytes, decoded with the
        // platform's default character encoding.
        for(loopIndex=0;loopIndex<nameCount;loopIndex++) {
            byte length=levelData[readPos++];
            names[loopIndex]=new String(levelData,readPos,length);
            readPos+=length;
        }
        // Die oberen zwei Bits des zweiten Bytes wählen die Leveldatei.
        byte fileIndex=0;
        // Each room position is two bytes, low byte first, and the top two bits of the second byte
        // give the file number. fileIndex only grows, by one each time those bits differ from it,
        // so the entries must be ordered by file. After file 3 a change gives 4, and bits equal to
        // 1 while at 4 give 5; these set the 0x10000 or 0x100000 flag. Entries with file bits 3
        // then 0 move fileIndex from 3 to 4, and the second entry gets 0x10000.
        for(loopIndex=0;loopIndex<roomCount;loopIndex++) {
            roomValues[loopIndex]=levelData[readPos++]&0xff;
            if((levelData[readPos]>>6&3)!=fileIndex && fileIndex<4) {
                fileIndex++;
            }
            if(fileIndex==4 && (levelData[readPos]>>6&3)==1) {
                fileIndex=5;
            }
            roomValues[loopIndex]=roomValues[loopIndex]|(levelData[readPos++]&0xff)<<8;
            if(fileIndex==4) {
                roomValues[loopIndex]=roomValues[loopIndex]|0x10000;
            }
            if(fileIndex==5) {
                roomValues[loopIndex]=roomValues[loopIndex]|0x100000;
            }
        }
        // Name positions use the same two-byte format and continue from the fileIndex reached
        // after the last room, so the same file ordering holds across both tables.
        for(loopIndex=0;loopIndex<nameCount;loopIndex++) {
            nameValues[loopIndex]=levelData[readPos++]&0xff;
            if((levelData[readPos]>>6&3)!=fileIndex && fileIndex<4) {
                fileIndex++;
            }
            if(fileIndex==4 && (levelData[readPos]>>6&3)==1) {
                fileIndex=5;
            }
            nameValues[loopIndex]=nameValues[loopIndex]|(levelData[readPos++]&0xff)<<8;
            if(fileIndex==4) {
                nameValues[loopIndex]=nameValues[loopIndex]|0x10000;
            }
            if(fileIndex==5) {
                nameValues[loopIndex]=nameValues[loopIndex]|0x100000;
            }
        }
        setProgress(30);
        // Buffers are allocated once here and later reused with setLength(0), so text changes
        // create no new buffers.
        pageBuffers=new StringBuffer[slotCount];
        for(loopIndex=0;loopIndex<slotCount;loopIndex++) {
            pageBuffers[loopIndex]=new StringBuffer();
            pageBuffers[loopIndex].setLength(0);
        }
        setProgress(40);
        lines=new String[lineCount];
        for(loopIndex=0;loopIndex<lineCount;loopIndex++) {
            lines[loopIndex]="";
        }
        pageItems=new Vector();
        wrappedLines=new Vector();
        setProgress(60);
        toolbarImage=resources.loadImage(57);
        for(loopIndex=0;loopIndex<roomCount;loopIndex++) {
            roomNames[loopIndex]=host.getString(300+loopIndex);
        }
        setProgress(80);
        for(loopIndex=0;loopIndex<menuCount;loopIndex++) {
            itemNames[loopIndex]=host.getString(400+loopIndex);
        }
        // verbNames[0] and the six verb names come from strings 201 to 207.
        for(loopIndex=0;loopIndex<7;loopIndex++) {
            verbNames[loopIndex]=host.getString(201+loopIndex);
        }
        imageX=new short[9];
        imageY=new short[9];
        stack=new byte[4096];
        // One pass creates 15 buffers for each of the five verb lists, 20 inventory buffers and 20
        // option buffers, and clears the six counts.
        for(loopIndex=0;loopIndex<20;loopIndex++) {
            if(loopIndex<15) {
                if(loopIndex<6) {
                    optionCounts[loopIndex]=0;
                }
                lookTexts[loopIndex]=new StringBuffer();
                useTexts[loopIndex]=new StringBuffer();
                walkTexts[loopIndex]=new StringBuffer();
                takeTexts[loopIndex]=new StringBuffer();
                talkTexts[loopIndex]=new StringBuffer();
            }
            inventoryTexts[loopIndex]=new StringBuffer();
            optionBuffers[loopIndex]=new StringBuffer();
        }
        variables=new TextBuffer[variableCount];
        for(loopIndex=0;loopIndex<variableCount;loopIndex++) {
            variables[loopIndex]=new TextBuffer();
        }
        actionArgs=new String[4];
        saveBytes=new byte[variableTotal+1];
        System.gc();
        // Passing 100 shows the finished strip; the following 0 marks loading as done for
        // handleSoftKey and checkRestart.
        setProgress(100);
        setProgress(0);
        needsRepaint=true;
    }
    
    public void gotoMenuState() {
        // State 22 loads any saved game and then either offers a choice or enters the start room.
        stateId=22;
    }

    public void startGame() {
        start(); 
        previousState=-1; 
    }
    
    public void stopLoop() {
        stopThreads(); 
    }

    /** Wird aufgerufen, wenn der Spielbildschirm angezeigt wird. */
    public void showNotify() {
        // Forces a full redraw with both panel flags cleared, so paintGame draws the background
        // and footer as well as the scene.
        needsRepaint=true;
        panelVisible=false;
        panelOpen=false;
    }
         
    /** Hauptlogik, die jeden Frame aufgerufen wird. */
    public void updateAnimations(long deltaMs) {
        // Alle Slots durchlaufen, aktive Sprites animieren.
        for(loopIndex=0;loopIndex<activeSlots;loopIndex++) {
            // Only visible sprites not hidden through spriteHidden advance. A repaint is requested
            // only when the frame index in the sequence changes; resetState sets spriteStates to
            // -1, so after a room change the first comparison reports a change whenever the index
            // is 0 or more.
            if(sprites[loopIndex].isVisible() && !spriteHidden[loopIndex]) {
                sprites[loopIndex].update(deltaMs);
                // Wenn Einzelbild geändert, neu zeichnen.
                if(sprites[loopIndex].getSequenceIndex()!=spriteStates[loopIndex]) {
                    spriteStates[loopIndex]=sprites[loopIndex].getSequenceIndex();
                    panelVisible=false;
                    needsRepaint=true;
                }
            }
        }

        // Timer prüfen: ist ein Timer abgelaufen, wird seine Aktion ausgeführt.
        if(timerCount>0 && pendingAction==0 && stateId!=17 && stateId!=19 && waitingSlot==-1 && stateId!=20 && !scriptRunning) {
            // Timers are checked only when no message is pending, no sprite is awaited, no script
            // is paused and states 17, 19 and 20 are not active. A timer fires once its duration
            // in seconds times 1000 is below the elapsed time, so a 3 s timer started 3500 ms ago
            // fires. At most one timer fires per frame, and a duration of 0 marks a free slot.
            timerSlot=0;
            while(timerSlot<timerCount) {
                if(timerDurations[timerSlot]!=0 && timerDurations[timerSlot]*1000<System.currentTimeMillis()-timerStarts[timerSlot]) {
                    onTimerExpired();
                    break;
                }
                timerSlot++;
            }
        }

        // Zustandsautomat: je nach stateId die passende Logik ausführen.
        switch(stateId) {
            case 2:
                // Laufendes Script fortsetzen.
                if(scriptRunning) { runAction("a"); break; }
                if(quitRequested) { stateId=24; break; }
                // When no list is open, the status text and the selection are cleared before the
                // verb row is shown.
                if(!inputMode) {
                    inputHidden=false;
                    setStatusText("");
                    scrollTop=0;
                    selectedRow=0;
                    optionCount=0;
                }
                // Zum nächsten Verb mit Einträgen springen.
                previousState=2;
                // Steps in the direction of the last key until a verb with entries is found; at
                // least one of the six counts must be non-zero here, or the loop does not end.
                while(optionCounts[verbIndex]==0) {
                    if(lastKey==90) {
                        verbIndex--;
                        if(verbIndex<0) verbIndex=5;
                    } else {
                        verbIndex++;
                        if(verbIndex>5) verbIndex=0;
                    }
                }
                // Verb-Name in der Statusleiste anzeigen.
                setFooterText(verbNames[1+verbIndex]);
                stateId=3;
                needsRepaint=true;
                break;
            case 3:
                // A room name placed in commandBuffer, by setRoomText or state 22, is entered here
                // on the next frame; otherwise an open list moves on to state 14, which loads the
                // current verb's entries.
                if(commandBuffer.length()>0) {
                    setFooterText(verbNames[0]);
                    executeCommand();
                    needsRepaint=true;
                } else if(inputMode) {
                    stateId=14;
                }
                break;
            case 5:
                // Select in an open list moves on to state 6.
                if(keyCode==94) { keyCode=0; stateId++; }
                break;
            case 6:
                // Spieler hat ein Objekt gewählt: Inventar öffnen oder Aktion ausführen.
                previousState=stateId;
                inputMode=false;
                setStatusText(optionBuffers[selectedRow].toString());
                if(currentAction.equals("inv")) {
                    stateId=19;
                } else if(currentAction!="") {
                    if(pendingOption!=-1) {
                        actionArgs[pendingOption]=optionBuffers[selectedRow].toString();
                        pendingOption=-1;
                    }
                    runAction(currentAction);
                } else {
                    stateId=2;
                }
                needsRepaint=true;
                break;
            case 10:
                // Key 3 ends the message at once: stateId 0 makes the block below clear the
                // message and return to state 2. When showPage has reached the end instead, the
                // footer becomes verbNames[0] and state 28 waits for select.
                if(keyCode==3) {
                    endOfList=true;
                    stateId=0;
                }
                // Alle Seiten gelesen: zurück zur Verb-Auswahl oder Aktionen verbergen.
                if(endOfList) {
                    inputText.setLength(0);
                    keyCode=0;
                    pendingAction=0;
                    if(stateId==0) { stateId=2; break; }
                    setFooterText(verbNames[0]);
                    toggleMenu();
                    needsRepaint=true;
                    previousState=28;
                    stateId=28;
                }
                break;
            case 12:
                // Shows the text set by setInputText; showMessage then switches to state 10,
                // unless the quit message in state 24 is running.
                showMessage(inputText.toString());
                break;
            case 14:
                // Verb ausgewählt: zugehörige Einträge laden (on_look, on_use, etc.).
                keyCode=0;
                // Copies the current verb's entries into the option list and records which label
                // to run; the chosen entry later goes to actionArgs[2], while verb 5 takes the
                // inventory path.
                stateId=5;
                switch(verbIndex) {
                  case 0:
                        copyToOptions(lookTexts,optionCounts[0]);
                        currentAction="on_look";
                        pendingOption=2;
                        break;
                  case 1:
                        copyToOptions(useTexts,optionCounts[1]);
                        currentAction="on_use";
                        pendingOption=2;
                        break;
                  case 2:
                        copyToOptions(takeTexts,optionCounts[2]);
                        currentAction="on_take";
                        pendingOption=2;
                        break;
                  case 3:
                        copyToOptions(walkTexts,optionCounts[3]);
                        currentAction="on_walk";
                        pendingOption=2;
                        break;
                  case 4:
                        copyToOptions(talkTexts,optionCounts[4]);
                        currentAction="on_talk";
                        pendingOption=2;
                        break;
                  case 5:
                        copyToOptions(inventoryTexts,optionCounts[5]);
                        currentAction="inv";
                        pendingOption=3;
                        break;
                  default: break;
                }
                needsRepaint=true;
                break;
            case 17:
                // Aktion für ein Inventarobjekt gewählt.
                if(keyCode==94) {
                  // Select in the inventory action menu: actionArgs[2] and [3] both get the chosen
                  // item. Row 0 runs inv_look at once; rows 1 to 3 build a second list from the
                  // talk entries, the use entries or the other inventory items, which state 20
                  // shows if it has entries.
                  needsRepaint=true;
                  previousState=17;
                  savedSelection=selectedRow;
                  actionArgs[3]=argNames[1];
                  actionArgs[2]=argNames[1];
                  inventoryItems.removeAllElements();
                  switch(selectedRow) {
                    case 0:
                          currentAction="inv_look";
                          runAction(currentAction);
                          break;
                    case 1:
                          currentAction="on_talkinv";
                          if(optionCounts[4]>=0) {
                            for(loopIndex=0;loopIndex<optionCounts[4];loopIndex++) {
                              inventoryItems.addElement(talkTexts[loopIndex]);
                            }
                          }
                          break;
                    case 2:
                    case 3: break;
                    default: break;
                  }
                  // Rows 2 and 3 are handled after the switch.
                  if(selectedRow==2) {
                      currentAction="on_useinv";
                      if(optionCounts[1]>=0) {
                        for(loopIndex=0;loopIndex<optionCounts[1];loopIndex++) {
                          inventoryItems.addElement(useTexts[loopIndex]);
                        }
                      }
                  }
                  if(selectedRow==3) {
                      currentAction="inv_useinv";
                      if(optionCounts[5]>=0) {
                        for(loopIndex=0;loopIndex<optionCounts[5];loopIndex++) {
                          if(!inventoryTexts[loopIndex].toString().equals(argNames[1])) {
                              inventoryItems.addElement(inventoryTexts[loopIndex]);
                          }
                        }
                      }
                  }
                  // The second list is copied into the option buffers and measured, so drawOptions
                  // can size it.
                  if(inventoryItems.size()>0) {
                    for(optionCount=0;optionCount<inventoryItems.size();optionCount++) {
                      optionBuffers[optionCount].setLength(0);
                      optionBuffers[optionCount].append(inventoryItems.elementAt(optionCount));
                    }
                    updateMeasures(false);
                    stateId=20;
                  }
                  scrollTop=0;
                  selectedRow=0;
                  keyCode=0;
                  needsRepaint=true;
                }
                break;
            case 19:
                // Inventarobjekt gewählt: Aktionsliste anzeigen.
                inputMode=false;
                // Sets the chosen inventory item as the object argument, except when coming back
                // from state 20, then shows the four action labels as a menu in state 17.
                if(previousState!=20) {
                  setArgument(inventoryTexts[selectedRow].toString(),1);
                }
                for(optionCount=0;optionCount<actionLabels.length;optionCount++) {
                  optionBuffers[optionCount].setLength(0);
                  optionBuffers[optionCount].append(actionLabels[optionCount]);
                }
                updateMeasures(false);
                stateId=17;
                scrollTop=0;
                selectedRow=0;
                panelVisible=false;
                panelOpen=false;
                needsRepaint=true;
                inputHidden=true;
                break;
            case 20:
                // Aktion mit zwei Objekten ausführen.
                if(keyCode==94) {
                  // Select in the second list clears the message page and stores the second item
                  // in actionArgs[2]. It then loads the entry the action runs in, the second item
                  // for inv_useinv and the room otherwise; the action runs only when actionArgs[3]
                  // is not empty.
                  for(loopIndex=0;loopIndex<slotCount;loopIndex++) {
                    pageBuffers[loopIndex].setLength(0);
                  }
                  pageItems.removeAllElements();
                  previousState=20;
                  actionArgs[2]=inventoryItems.elementAt(selectedRow).toString();
                  if(currentAction.equals("inv_useinv")) {
                    setArgument(inventoryItems.elementAt(selectedRow).toString(),1);
                  } else {
                    setArgument(argNames[0],0);
                  }
                  if(!actionArgs[3].equals("")) runAction(currentAction);
                  needsRepaint=true;
                }
                break;
            case 22:
                // loadState fetches both saved settings; a null saveData is treated as no saved
                // game.
                needsRepaint=true;
                loadState();
                if(saveData!=null) {
                    optionCount=2;
                    optionBuffers[0].setLength(0);
                    optionBuffers[1].setLength(0);
                    optionBuffers[0].append(host.getString(208));
                    optionBuffers[1].append(host.getString(209));
                    updateMeasures(false);
                    selectedRow=0;
                    stateId=23;
                } else {
                    // Kein Spielstand vorhanden: im Startraum beginnen.
                    commandBuffer.append(roomNames[startLocation]);
                    executeCommand();
                }
                needsRepaint=true;
                break;
            case 23:
                // Row 0 restores variables and inventory and enters the saved room through
                // executeCommand; row 1 shows string 212 above a second two-option menu in state
                // 29.
                if(keyCode==94) {
                  switch(selectedRow) {
                    case 0:
                          restoreState();
                          executeCommand();
                          break;
                    case 1:
                          wrapText(pageItems,host.getString(212),textWidth);
                          optionBuffers[0].setLength(0);
                          optionBuffers[1].setLength(0);
                          optionBuffers[0].append(host.getString(210));
                          optionBuffers[1].append(host.getString(211));
                          updateMeasures(false);
                          selectedRow=0;
                          stateId=29;
                          break;
                    default: break;
                  }
                  keyCode=0;
                  needsRepaint=true;
                }
                break;
            case 24:
                // Shows the quit texts; state 25 has no case in either switch, so the screen stays
                // in it, and paintGame keeps drawing it.
                setStatusText(host.getString(249));
                needsRepaint=true;
                showMessage(host.getString(250));
                keyCode=0;
                setFooterText("");
                stateId=25;
                needsRepaint=true;
                break;
            case 29:
                // Row 0 returns to the load choice in state 22; row 1 enters the start room
                // without restoring saved values.
                if(keyCode==94) {
                  switch(selectedRow) {
                    case 0:
                          keyCode=0;
                          stateId=22;
                          break;
                    case 1:
                          commandBuffer.append(roomNames[startLocation]);
                          executeCommand();
                          break;
                    default: break;
                  }
                  needsRepaint=true;
                }
                break;
            case 32:
                // Script beendet oder unterbrochen: nächsten Zustand wählen.
                if(!scriptRunning) {
                  // Once the script has finished, inventory actions that loaded an item reload the
                  // room, so later actions find the room's labels. The next state shows a pending
                  // message, waits for a started sprite, or returns to the verb row, or to state
                  // 28 when previousState is 28.
                  if(currentAction.equals("inv_useinv") || currentAction.equals("inv_look")) {
                      setArgument(argNames[0],0);
                  }
                }
                if(pendingAction==1) {          // Text ausgeben
                    stateId=12;
                } else if(waitingSlot>-1) {      // auf Animation warten
                    setStatusText(actionTarget.toString());
                    stateId=33;
                } else {
                  if(previousState!=28) stateId=2;
                  else stateId=28;
                }
                break;
            // waitingSlot is cleared only when the sprite reaches the end of its sequence, which
            // also lets timers fire again.
            case 33:
                // Warte auf das Ende der Animation.
                if(sprites[waitingSlot].isAtSequenceEnd()) {
                  if(previousState!=28) stateId=2;
                  else stateId=28;
                  waitingSlot=-1;
                }
                break;
            default: break;
        }
    }
    
    void onTimerExpired() {
        // Only the last slot shrinks timerCount; an earlier slot is freed by its zero duration and
        // reused by addTimer. With timerCount 3, slot 2 firing leaves 2 timers, while slot 1
        // firing keeps 3 with slot 1 free. The slot's name is run as a label of the current entry.
        timerFiring=true;
        if(timerSlot==(timerCount-1)) timerCount=(byte)(timerCount-1);
        timerDurations[timerSlot]=0;
        runAction(timerNames[timerSlot]);
        timerSlot=-1;
        timerFiring=false;     
    }

    public void paintGame(Graphics g) {
        
        // Outside host state 2 only the loading screen is drawn.
        if(host.currentState!=2) {
            paintProgress(g);
            return;
        }
        
        // Skips the frame when nothing changed, except while shaking and in states 24 and 25,
        // which redraw every frame.
        if(needsRepaint==false && shakeActive==false && stateId!=24 && stateId!=25) return;

        // Zeiten für Animationen
        if(lastFrameMillis==0) {
            frameTime=0;         
        } else {
            frameTime=System.currentTimeMillis()-lastFrameMillis;
        }
        lastFrameMillis=System.currentTimeMillis();
        
        if(shakeActive==true) {
            // While shaking, the scene offsets are 6 minus nextRandom(13) in each frame, -6 to 6
            // for results 0 to 12; once shakeDuration ms have passed, they return to 0.
            if(lastFrameMillis-shakeStart>shakeDuration) {      //Wenn Dauer überschritten ist
                shakeActive=false;    		//Abbruch
                shakeDy=0;
                shakeDx=0;
            } else {
                shakeDx=(byte)(6-GameMidlet.nextRandom(13));
                shakeDy=(byte)(6-GameMidlet.nextRandom(13));
            }
        }		
        
        g.setColor(0x000000);
        // States 22, 23 and 29 skip this layer. Elsewhere, unless panelOpen limits drawing to the
        // scene, the background band is drawn first, then the white footer row with "MENU" at its
        // right and, when input is not hidden, the page rows and the footer text.
        if(stateId!=22 && stateId!=23 && stateId!=29) {
            g.setClip(0,0,screenWidth,screenHeight);
            if(panelOpen==false) { 
                g.setColor(bgColor);
                g.fillRect(0,bgY,screenWidth,bgHeight); 
                g.setColor(255,255,255);
                g.fillRect(0,screenHeight-rowHeight,screenWidth,rowHeight); 
                g.setColor(0x000000);
                drawText(g,"MENU",screenWidth-28,screenHeight-rowHeight+footerOffset,Graphics.TOP|Graphics.LEFT);
                if(!inputHidden) { 
                    for(drawIndex=0;drawIndex<slotCount;drawIndex++) { 
                        drawText(g,pageBuffers[drawIndex].toString(),menuBoxX,optionsY+drawIndex*rowHeight,Graphics.TOP|Graphics.LEFT);
                    }
                    drawText(g,footerText,1,screenHeight-rowHeight+footerOffset,Graphics.TOP|Graphics.LEFT);
                }
            }
            // Szene, Sprites, Einzelbilder und Toolbar zeichnen
            if(!panelVisible || activeSlots!=0) {
                // This layer is skipped when panelVisible is set and no sprites are active.
                // panelOpen clips to the scene rectangle, and in states 3 and 5 without sprites
                // the area above panelHeight is left untouched.
                if(panelOpen) {
                    g.setClip(0,textOffsetY,screenWidth,sceneImage.getHeight()+2*textOffsetY);
                } else if((stateId!=5 && stateId!=3) || activeSlots!=0) { 
                    g.setClip(0,0,screenWidth,screenHeight);
                } else {
                    g.setClip(0,panelHeight,screenWidth,screenHeight-panelHeight);
                }                 
                if(sceneImage!=null) {
                    g.drawImage(sceneImage,textOffsetX+shakeDx,
                                    textOffsetY+shakeDy,0); 
                }
                for(drawIndex=0;drawIndex<activeSlots;drawIndex++) {
                    if(sprites[drawIndex].isVisible() && !spriteHidden[drawIndex]) {
                      sprites[drawIndex].paint(            
                        this,
                        g,
                        textOffsetX+shakeDx,
                        textOffsetY+shakeDy,
                        true
                      );
                    }
                }                         
                for(drawIndex=0;drawIndex<imageCount;drawIndex++) {
                    if(imageVisible[drawIndex] && imageList[drawIndex]!=null) {
                      g.drawImage(imageList[drawIndex],
                              imageX[drawIndex]+textOffsetX+shakeDx,
                              imageY[drawIndex]+textOffsetY+shakeDy,
                              0);
                    }
                }
                // In states other than 3 and 5 without input mode, the toolbar is drawn cut to
                // panelHeight. Otherwise it is drawn whole, and one cursorSize cell of cursorImage
                // is shown under the current verb column by shifting the image left by verbIndex
                // cells: cursorSize 12 and verbIndex 2 draw it at columnX[2]-24, showing its
                // pixels 24 to 35.
                if(stateId!=3 && stateId!=5 && !inputMode) {
                    g.setClip(logoX,logoY,toolbarImage.getWidth(),panelHeight);
                    g.drawImage(toolbarImage,logoX,logoY,0);
                } else {
                    g.setClip(logoX,logoY,toolbarImage.getWidth(),toolbarImage.getHeight());
                    g.drawImage(toolbarImage,logoX,logoY,0);
                    g.setClip(columnX[verbIndex],panelHeight,cursorSize,cursorSize);
                    g.drawImage(cursorImage,columnX[verbIndex]-verbIndex*cursorSize,panelHeight,0);
                }
            }
        }

        // Textfeld und Menüs zeichnen
        g.setClip(0,0,screenWidth,screenHeight);
        // break paint_done skips the option list; break draw_menu, or leaving the switch normally
        // past the state 3 check, goes on to drawOptions.
        paint_done:
        {
            if(!panelOpen) {
                draw_menu:
                {
                    switch(stateId) {
                    case 3:
                        break;
                    case 5:
                        break draw_menu;
                    case 10:
                    case 12:
                        // In the message states the arrow marks that more pages follow; the text
                        // box is then drawn as for states 17 to 28.
                        if(!endOfList) {
                            g.drawImage(arrowImage,hintX,hintY,0);
                        }
                        // fällt durch
                    case 17:
                    case 20:
                    case 25:
                    case 28:
                        if(firstPaint) {
                            firstPaint=false;
                        }
                        g.setColor(textColor);
                        g.fillRect(boxX,boxY,boxWidth,boxHeight);
                        g.setColor(0,0,0);
                        // When a second line is present, all lineCount lines are drawn from
                        // firstLineY; otherwise only the first line is drawn, at textLineY.
                        if(!lines[1].equals("") && !lines[1].equals(" ")) {
                            if(alignMode==1) {
                                for(drawIndex=0;drawIndex<lineCount;drawIndex++) {
                                    // drawText ignores its anchor argument, so centring comes only
                                    // from the x value: textX 4, lineWidth 160 and a 50-pixel line
                                    // give 4+80-25 = 59.
                                    drawText(g,lines[drawIndex],textX+lineWidth/2-measureText(lines[drawIndex])/2,firstLineY+drawIndex*rowHeight,Graphics.TOP|Graphics.HCENTER);  
                                }
                            } else {
                                for(drawIndex=0;drawIndex<lineCount;drawIndex++) {
                                    drawText(g,lines[drawIndex],textX,firstLineY+drawIndex*rowHeight+footerOffset,Graphics.TOP|Graphics.LEFT);
                                }
                            }
                        } else if(alignMode==1) {
                            drawText(g,lines[0],textX+lineWidth/2-measureText(lines[0])/2,textLineY,Graphics.TOP|Graphics.HCENTER);
                        } else {
                            drawText(g,lines[0],textX,textLineY,Graphics.TOP|Graphics.LEFT);
                        }
                        // Only states 17 and 20 go on to draw the inventory action menu.
                        if((stateId!=17 && stateId!=20) || stateId==33) break paint_done;
                        // State 17 centres the menu and sets cellWidth to its width. State 20
                        // places it at menuBoxX, reuses cellWidth from state 17 and highlights the
                        // row chosen there in highlightColor instead of white.
                        menuWidth=maxOptionWidth+2;
                        if(stateId==17) cellWidth=menuWidth;
                        g.setColor(textColor);
                        if(stateId==17) {
                            menuPosX=screenWidth/2-menuWidth/2;
                            highlightIndex=selectedRow;
                            highlightMode=0;
                        } else {
                            menuPosX=menuBoxX;
                            highlightIndex=savedSelection;
                            highlightMode=1;
                        }
                        g.fillRect(menuPosX,menuBoxY,cellWidth,lineHeight*actionLabels.length+1);
                        g.setColor(255,255,255);
                        g.drawLine(menuPosX,menuBoxY,menuPosX,menuBoxY+lineHeight*actionLabels.length);
                        g.drawLine(menuPosX,menuBoxY,menuPosX+cellWidth,menuBoxY);
                        g.setColor(0);
                        g.drawLine(menuPosX+cellWidth,menuBoxY,menuPosX+cellWidth,menuBoxY+lineHeight*actionLabels.length);
                        g.drawLine(menuPosX+1,menuBoxY+1+lineHeight*actionLabels.length,menuPosX+cellWidth,menuBoxY+1+lineHeight*actionLabels.length);
                        for(drawIndex=0;drawIndex<actionLabels.length;drawIndex++) {
                            if(highlightIndex==drawIndex) {
                                if(highlightMode==0) {
                                    g.setColor(255,255,255);
                                } else {
                                    g.setColor(highlightColor);
                                }
                                g.fillRect(
                                    menuPosX+1, menuBoxY+drawIndex*lineHeight,
                                    cellWidth-2,    lineHeight+1                    
                                );
                            }
                            g.setColor(0);
                            drawText(
                                g,
                                actionLabels[drawIndex],
                                menuPosX+2+indent,menuBoxY+1+textBaseline+drawIndex*lineHeight,
                                Graphics.TOP|Graphics.LEFT
                            );
                        }
                        // State 20 falls through to draw its second list as well.
                        if(stateId==17) break paint_done;
                        // fällt durch
                    case 23:
                    case 29:
                        if(stateId==23 || stateId==29) {
                            inputMode=true;
                            g.setColor(bgColor);
                            g.fillRect(0,0,screenWidth,screenHeight);
                            g.setColor(0);
                            if(stateId==29) {
                                for(drawIndex=0;drawIndex<pageItems.size();drawIndex++) {
                                    drawText(g,pageItems.elementAt(drawIndex).toString(),2,10*drawIndex,Graphics.TOP|Graphics.LEFT);
                                }
                            }
                        }
                        break;
                    default:
                        break paint_done;
                    }
                    // In state 3 the verb's list is drawn only while a list is open.
                    if(stateId==3 && !inputMode) break paint_done;
                }
                drawOptions(g,optionCount>visibleLines);
                menuDrawn=true;
            }
        }
        // Draws an open list once if the paths above did not, except under the inventory action
        // menu.
        if(inputMode && !menuDrawn && stateId!=17) drawOptions(g,optionCount>visibleLines);
        // The panel flags and needsRepaint last for one frame only.
        panelOpen=false;
        panelVisible=false;
        needsRepaint=false;
        menuDrawn=false; 
    }

    void drawOptions(Graphics g,boolean isScrolling) {
        // A list longer than visibleLines shows visibleLines rows from scrollTop. A short list
        // shows all its rows and resets scrollTop, which also removes a negative value left by
        // upward wrap-around.
        if(isScrolling) rowsToDraw=visibleLines;
        else {
            rowsToDraw=optionCount;       
            scrollTop=0;
        }
        // Verb lists are as wide as the verb's widest entry, as found by updateMeasures(true);
        // states 20, 23 and 29 use the widest current option.
        if(stateId!=20 && stateId!=23 && stateId!=29) menuWidth=4+columnWidths[verbIndex];
        else menuWidth=4+maxOptionWidth;
        menuY=textTop;
        // Lists for verbs 3 to 5 end at the right edge of their column cell and are clamped at 0.
        // Lists for verbs 0 to 2 start at their column and move left when they would pass the
        // screen edge: columnX 150, menuWidth 40 and screenWidth 176 give 150-14 = 136.
        if(verbIndex>2) {
            menuX=(short)(columnX[verbIndex]+cursorSize-menuWidth);
            if(menuX<0) menuX=0;
        } else {
            menuX=columnX[verbIndex];
            if(menuX+menuWidth>screenWidth)  
                menuX-=((menuX+menuWidth)-screenWidth);  
        }
        // The second inventory list starts at an x equal to cellWidth, at menuBoxY, and is again
        // kept on screen.
        if(stateId==20) {
            menuX=(short)cellWidth;
            if(menuX+menuWidth>screenWidth)  menuX-=(menuX+menuWidth-screenWidth); 
            menuY=menuBoxY;
        }
        // The start menus are centred; state 29 places its list below the wrapped text, at 15
        // pixels plus one rowHeight per line.
        if(stateId==23 || stateId==29) {
            menuX=(short)(screenWidth/2-menuWidth/2);
            if(stateId==23) menuY=10; 
            else menuY=(short)(15+pageItems.size()*rowHeight);
        }
        g.setColor(164,161,156);
        g.fillRect(menuX,menuY,menuWidth,lineHeight*rowsToDraw+1);
        g.setColor(255,255,255);
        g.drawLine(menuX,          menuY,            menuX,          menuY+1+lineHeight*rowsToDraw);
        g.drawLine(menuX,          menuY,            menuX-1+menuWidth,  menuY);
        g.setColor(0);
        g.drawLine(menuX+menuWidth,menuY+1,          menuX+menuWidth,menuY+lineHeight*rowsToDraw); 
        g.drawLine(menuX+1,        menuY+1+lineHeight*rowsToDraw,menuX+menuWidth,menuY+1+lineHeight*rowsToDraw);
        // While scrolling, the down arrow covers the last visible row, so only visibleLines-1
        // options can be read; handleInput matches this by scrolling once the selection passes
        // scrollTop+visibleLines-2.
        for(drawIndex=scrollTop;drawIndex<scrollTop+rowsToDraw;drawIndex++) {  
            if(selectedRow==drawIndex) { 
                g.setColor(255,255,255);
                g.fillRect(
                    menuX+1, menuY+(drawIndex-scrollTop)*lineHeight, 
                    menuWidth-2,    lineHeight+1                    
                );
            }
            g.setColor(0);
            drawText(
                g,
                optionBuffers[drawIndex].toString(),
                menuX+2+indent,menuY+1+textBaseline+(drawIndex-scrollTop)*lineHeight,                        
                Graphics.TOP|Graphics.LEFT
            );
            // Letzte Zeile durch den Weiter-Pfeil ersetzen
            if(isScrolling && drawIndex==scrollTop+rowsToDraw-1) {
                g.setColor(164,161,156);
                g.fillRect(
                    menuX+1,    menuY+1+(drawIndex-scrollTop)*lineHeight,
                    menuWidth-2,lineHeight                              
                );
                g.drawImage(        
                    arrowImage,
                    menuX+menuWidth/2-2,
                    menuY+(drawIndex-scrollTop)*lineHeight+cursorOffset,                        
                    Graphics.TOP|Graphics.LEFT
                );
            }
        }
    }
    
    /** Zeichnet Text mit der Bitmap-Schrift. */
    void drawText(Graphics g,String text,int x,int offsetY,int alignment) {
        // Glyphs are cells of 7 by 7 pixels, 22 per row of fontImage, and each is clipped to its
        // own width from charWidth, so letters sit closely. For 'a', index 27 in fontChars gives
        // column 5 and row 1, so the image is drawn 35 pixels left of and 7 pixels above the
        // target.
        short xPos=(short)x;     
        int charWidth=7;        
        for(short i=0;i<text.length();i++) {            
            currentChar=text.charAt(i);    
            // Guillemets become angle brackets and accented a becomes a, since fontChars has no
            // cells for them.
            if(currentChar=='\u00ab') currentChar='<';
            if(currentChar=='\u00bb') currentChar='>';
            if(currentChar=='\u00e1' || currentChar=='\u00e0') currentChar='a';
            byte width=charWidth(currentChar);    
            int charIndex=fontChars.indexOf(currentChar);     
            int specialX=charIndex;   
            int specialY=0;     
            // Das Schriftbild hat 22 Zeichen pro Zeile
            if(charIndex>21) {          
                specialX=(charIndex%22);
                specialY=charWidth*(charIndex/22); 
            }
            g.setClip(xPos,offsetY,width,charWidth);    
            g.drawImage(
                fontImage,
                xPos-specialX*charWidth,
                offsetY-specialY,                       
                0                   
            );   
            xPos=(short)(xPos+width);  
        }
        // The clip is reset to the full screen for the caller.
        g.setClip(0,0,screenWidth,screenHeight);      
    }

    /** Berechnet die Breite eines Textes in Pixeln. */
    int measureText(String text) {
        // Adds charWidth for each character, the same widths drawText advances by, so "Im"
        // measures 3+6 = 9 pixels.
        int width=0;     
        for(int i=0;i<text.length();i++) {                          
            char currentChar=text.charAt(i);     
            byte charWidth=charWidth(currentChar); 
            width=width+charWidth;                                           
        }

        return width;
    }

    byte charWidth(char chr) {
        // Characters are 5 pixels wide by default; capitals, the capital umlauts, m, w, x and *
        // are 6, and the narrow characters 3. 'I' is tested again after the capital range, so it
        // ends up at 3.
        int width=5;     
        if((chr>='A' && chr<='Z')||chr=='\u00c4'|| chr=='\u00d6' ||chr=='\u00dc'|| 
           chr=='m'  ||chr=='w' ||chr=='x' ||chr=='*') {     //breite Zeichen
            width=6;
        }
        if(chr=='I'||chr==' '||chr=='.'||chr=='!' || 
           chr==':'||chr=='\''||chr=='i') { //schmale Zeichen
            width=3;
        }
        return (byte)width; 
    }
    
    public void releaseKeys(long keyMask) {
        // After checkRestart, keyCode is cleared so no state reacts to a key that is no longer
        // held.
        checkRestart(keyMask);
        keyCode=0;      
    }

    /** Übersetzt die Tastenmaske in einen Tastencode und verarbeitet ihn je nach Zustand. */
    public void handleInput(long keyMask) {
        // The thread is captured so that a host state change made by handleSoftKey is detected and
        // the rest is skipped.
        Thread t=gameThread; 
        handleSoftKey(keyMask);           
        if(gameThread!=t || host.currentState!=2) return;
        
        // When several bits are set, later tests override earlier ones, so key 3 wins over left,
        // left over right, and so on; the right soft key also acts as select.
        if((keyMask&0x2000000L)>0 || (keyMask&0x0100L)>0) {
            keyCode=93;  //Cursor runter
        }
        if((keyMask&0x1000000L)>0 || (keyMask&0x0004L)>0) {
            keyCode=2;   //Cursor hoch
        }
        if((keyMask&0x4000000L)>0 || (keyMask&0x0020L)>0 || (keyMask&0x8000L)>0) {
            keyCode=94; //Auswahl
        }
        if((keyMask&0x800000L)>0 || (keyMask&0x0040L)>0) {
            keyCode=91;  //Cursor Rechts
        }
        if((keyMask&0x400000L)>0 || (keyMask&0x0010L)>0) {      
            keyCode=90;	//Cursor Links
        }
        if((keyMask&0x0008L)>0) {
            keyCode=3;  //Taste 3
        } 
        
        // lastKey records the direction before the state switch; the verb-skipping loop reads it.
        lastKey=keyCode;
        
        switch(stateId) {
        case 5:
        case 17: 
        case 20:
        case 23:
        case 29:
            // Moving down past the last option wraps to the top; otherwise the list scrolls once
            // the selection passes scrollTop+visibleLines-2, so with visibleLines 5 and scrollTop
            // 0, moving to row 4 sets scrollTop to 1.
            if(keyCode==93) {
                selectedRow=(byte)(selectedRow+1);
                if(selectedRow>=optionCount) {
                    scrollTop=0;
                    selectedRow=0;
                } else if(selectedRow>scrollTop+visibleLines-2) {
                    scrollTop=(byte)(scrollTop+1);
                }
                toggleMenu();
                needsRepaint=true;
            }
            if(keyCode==2) {
                // Moving up from row 0 wraps to the last option and sets scrollTop to bring it
                // into view; 3 options with visibleLines 5 give 2-3 = -1, which drawOptions resets
                // to 0 for such a short list.
                if(selectedRow-1<0) {
                    selectedRow=(byte)(optionCount-1);
                    scrollTop=(byte)(selectedRow-(visibleLines-2));
                } else {
                    selectedRow=(byte)(selectedRow-1);
                    if(selectedRow<scrollTop) {
                        scrollTop=(byte)(scrollTop-1);
                        if(scrollTop<0) scrollTop=0;
                    }
                }
                toggleMenu();
                needsRepaint=true;
            }
            if(keyCode==94) previousState=stateId;
            // Left, right or key 3 back out: state 20 returns to the action menu, state 17 reloads
            // the room and returns to the verb row, and a verb list closes back to state 3.
            if(keyCode==91 || keyCode==90 || keyCode==3) {
                if(stateId==20) {          
                    previousState=20;        
                    stateId=19;               
                } else if(stateId==17) {
                    setArgument(argNames[0],0);     
                    stateId=2;                     
                } else if(stateId==5) { 
                    stateId=3;                   
                    optionCount=0;                   
                }
                scrollTop=0;
                selectedRow=0;
                needsRepaint=true;
            }
            // Key 3 also leaves any list for the verb row.
            if(keyCode==3 && stateId!=19) {
                inputMode=false;
                stateId=3;
                needsRepaint=true;
            }
            // Reaching state 3 falls through, so the same key also moves the verb cursor.
            if(stateId!=3) break;
        case 3:
            // Left and right cycle verbIndex through 0 to 5, and the loop below then skips verbs
            // without entries in the direction of the key.
            if(keyCode==91) { 
                if(verbIndex<5) verbIndex=(byte)(verbIndex+1);
                else verbIndex=0;
            }
            if(keyCode==90) { 
                if(verbIndex>0) verbIndex=(byte)(verbIndex-1);
                else verbIndex=5; //letztes Verb
            }
            while(optionCounts[verbIndex]==0) {   
                if(lastKey==90) {
                    verbIndex--;
                    if(verbIndex<0) verbIndex=5;
                } else {
                    verbIndex++;
                    if(verbIndex>5) verbIndex=0;
                }
            }
            setFooterText(verbNames[1+verbIndex]);          
            // Up and down page the lines held in pageItems while the verb row is active; select
            // opens the verb's list through state 14.
            if(keyCode==93) nextPage();
            if(keyCode==2) prevPage();
            if(keyCode==94) { 
                previousState=stateId;
                lastKey=keyCode;
                stateId=14;      
                inputMode=true;
            }
            needsRepaint=true;
            break;
        case 10:  
        case 28: 
            // In the message states key 3 ends the message, which state 10 acts on in the next
            // frame; up and down page, and select in state 28 returns to the verb row.
            if(keyCode==3) {
                needsRepaint=true;
                endOfList=true;
            }
            if(keyCode==93) nextPage();  
            if(keyCode==2) prevPage();   
            if(keyCode==94 && stateId==28) {
                previousState=2;
                stateId=2;
            }
            break;
        default: break;
        }
        lastKey=keyCode;
    }
    
    /** Wählt Raum (0) oder Objekt (1) und lädt dessen Scriptbereich. */
    void setArgument(String name,int argIndex) {
        // With fastRender set to 1, a busy frame is painted before the slower level loading. The
        // name is matched exactly against the room names for index 0 or the object names for index
        // 1; if nothing matches, currentId keeps its previous value and that entry is loaded
        // again.
        if(fastRender==1) {
            showingBusy=true;
            repaint();
            serviceRepaints();
        }
        if(argIndex==0) {                       
            for(loopIndex=0;loopIndex<roomCount;loopIndex++) {   
                if(roomNames[loopIndex].equals(name)) {  
                    currentId=roomValues[loopIndex];        
                    selectedRoom=(byte)loopIndex;  
                    break;
                }
            }
        } else if(argIndex==1) {                
            for(loopIndex=0;loopIndex<nameCount;loopIndex++) {    
                if(names[loopIndex].equals(name)) {  
                    currentId=nameValues[loopIndex];
                    break;
                }
            }
        }
        argNames[argIndex]=name; 
        // loadRoom leaves readPos just past the label table, which becomes the base for this
        // argument's label offsets and jumps.
        loadRoom();
        argEntry[argIndex]=readPos;
        activeSlot=argIndex;
        if(fastRender==1) {
            panelVisible=false;
            showingBusy=false;
            panelOpen=false;
            needsRepaint=true;
        }
    }
    
    public void setStatusText(String text) {
        // Clears all status lines, then wraps the text to lineWidth; lines beyond lineCount are
        // dropped.
        wrappedLines.removeAllElements();        
        for(loopIndex=0;loopIndex<lineCount;loopIndex++) {
            lines[loopIndex]="";
        }
        if(!text.equals("")) {
            wrapText(wrappedLines,text,lineWidth);
            for(loopIndex=0;loopIndex<wrappedLines.size();loopIndex++) {
                if(loopIndex<lineCount) {
                    lines[loopIndex]=wrappedLines.elementAt(loopIndex).toString();
                }
            }
        }
    }

    /** Startet die gewählte Aktion. */
    void runAction(String actionName) {
        // After the script returns, state 32 decides what follows; if any verb list changed, the
        // column widths are measured again.
        runScript(actionName);     
        stateId=32;
        if(measurePending) { 
            updateMeasures(true);
            measurePending=false;
        }
    }

    /** Betritt den Raum aus dem Befehlspuffer und startet dessen on_enter-Aktion. */
    void executeCommand() {
        // Does nothing with an empty buffer. resetState clears the lists before the room's
        // on_enter script fills them again, and setArgument has to load the room's labels before
        // runAction searches them.
        if(commandBuffer.length()>0) {
            if(fastRender==1) {                              
                panelVisible=false;
                panelOpen=false;
                needsRepaint=true;
                showingBusy=true;
                repaint();                 
                serviceRepaints();
            }
            resetState();
            setArgument(commandBuffer.toString(),0);
            commandBuffer.setLength(0);
            runAction("on_enter");
            setStatusText(actionTarget.toString());
            if(fastRender==1) {
                panelVisible=false;
                showingBusy=false;
                panelOpen=false;
                needsRepaint=true;
            }
        }
    }

    /**
     * Fills up to slotCount rows from pageStart, then sets pageStart to the old top plus one.
     * endOfList is set when the last item was shown or all items fit: with 7 items, slotCount 3
     * and top 4, items 4 to 6 are shown and the fill position 7 reaches the end.
     */
    void showPage(Vector items) { 
        short tempStart=pageStart;
        for(loopIndex=0;loopIndex<slotCount;loopIndex++) {
            pageBuffers[loopIndex].setLength(0);  
        }
        for(loopIndex=0;loopIndex<slotCount;loopIndex++) {  
            if(pageStart<items.size()) {   
                pageBuffers[loopIndex].setLength(0); 
                pageBuffers[loopIndex].append(items.elementAt(pageStart++));
            }
        }
        endOfList=(pageStart>=items.size()||items.size()<=slotCount); 
        pageStart=(short)(tempStart+1);          
        inputHidden=false;
        toggleMenu();
        needsRepaint=true;
    }
    
    /**
     * Advances only when the list is longer than a page and pageStart is below size-(slotCount-1);
     * with 7 items and 3 slots that means below 5, so the last page starts at item 4.
     */
    void nextPage() { 
        if(pageStart<pageItems.size()-(slotCount-1)
           && pageItems.size()>slotCount) showPage(pageItems);
    }

    /**
     * Since pageStart is one past the shown top, subtracting 2 shows the page starting one line
     * higher: top 3 with pageStart 4 becomes top 2.
     */
    void prevPage() {
        if(pageItems.size()>slotCount) {
            if(pageStart>1) pageStart=(short)(pageStart-2);   
            else pageStart=0;
            showPage(pageItems);
        }
    }    

    /** Zeigt einen längeren Text seitenweise an. */
    public void showMessage(String text) {
        // Wraps the text to textWidth into pageItems and shows its first page, after filling an
        // empty status line from actionTarget. The footer stays blank while more pages follow.
        keyCode=0; 
        inputMode=false;
        if(lines[0].equals("")) setStatusText(actionTarget.toString());
        wrapText(pageItems,text,textWidth);        
        endOfList=false;          
        pageStart=0;   
        if(stateId!=24) stateId=10;
        showPage(pageItems); 
        if(!endOfList) setFooterText("");                 
        else setFooterText(verbNames[0]);       
    }

    /**
     * Copies count entries into the option buffers starting at index 0; count must not exceed the
     * 20 option buffers.
     */
    public void copyToOptions(StringBuffer[] source,byte count) {
        optionCount=0; 
        for(loopIndex=0;loopIndex<count;loopIndex++) {
            optionBuffers[optionCount].setLength(0);
            optionBuffers[optionCount++].append((Object)source[loopIndex]);
        }
    }

    /**
     * Keeps an open list in step when a script changes the list of the verb being shown, and moves
     * the selection back to the top.
     */
    void refreshOptions(int slotId, StringBuffer[] source, byte count) {
        if(slotId==verbIndex && optionCount!=count) {
            copyToOptions(source, count);
            selectedRow=0; 
        }
    }
    
    /**
     * panelOpen limits the next frame to the scene area, and panelVisible skips the scene layer
     * when no sprites are active; image commands call toggleDetail, menu moves call toggleMenu,
     * and paintGame clears both after each frame.
     */
    void toggleDetail() {
        if(panelVisible==false) {
            panelOpen=true;
        } else { 
            panelVisible=false;
        }
    }
    
    /**
     * A menu move skips the next scene redraw unless panelOpen is already set, in which case
     * panelOpen is cleared instead.
     */
    void toggleMenu() {
        if(panelOpen==false) {
            panelVisible=true;
        } else { 
            panelOpen=false;
        }
    }

    /** Bricht einen Text in Zeilen um, die höchstens limit Pixel breit sind. */
    void wrapText(Vector target,String text,int limit) {       
        // Each pass collects up to wrapWidth characters, recording break positions after spaces
        // and hyphens. The run is used whole if it fits limit and ends at a break; otherwise it is
        // cut at the last break that fits, and failing that it is split after wrapChars-1
        // characters with a hyphen. With wrapWidth 10 and a limit of at least 29 pixels, "Hello
        // world again" first collects "Hello worl", which cannot end there, and is cut at break 6
        // to "Hello ".
        textLength=text.length();          
        charIndex=0;                                    
        target.removeAllElements();     
        line_loop:
        while(charIndex<textLength) {
            lineBuffer.setLength(0);     
            lineBreakPending=false;
            breakIndex=-1; 
            currentChar=text.charAt(charIndex);
            // A space or newline at the start of a line is skipped.
            if(currentChar==' ' || currentChar=='\n') charIndex++;     
            lineStart=charIndex;     
            short position=0;   
            while(position<wrapWidth) { 
                // Past the end of the text, position is counted up to wrapWidth so the loop ends,
                // and a non-empty run counts as ending at a break.
                if(charIndex>=textLength) {
                    if(position>0) lineBreakPending=true;
                    position++;
                    continue;
                }
                currentChar=text.charAt(charIndex++);
                if(currentChar=='\n' || charIndex>textLength) {   //Zeilenumbruch
                    break;
                }
                if(currentChar==' ' || currentChar=='-') {   
                    breakPositions[++breakIndex]=position+1;
                }
                lineBuffer.append(currentChar);
                position++;
            }
            // A run may end the line here when it ends on a space, newline, hyphen, full stop,
            // comma, '<' or guillemet, or when the next character is a space, newline or hyphen.
            if(currentChar==' ' || currentChar=='\n' || currentChar=='-' ||
               currentChar=='.' || currentChar=='\u00ab' || currentChar=='<' ||
               currentChar==',')
            { 
                lineBreakPending=true;
            } else if(charIndex<textLength && (text.charAt(charIndex)==' ' 
              || text.charAt(charIndex)=='\n'|| text.charAt(charIndex)=='-')) {
                lineBreakPending=true;
            }
            wordWidth=measureText(lineBuffer.toString());
            if(wordWidth<=limit && lineBreakPending) {
                target.addElement(lineBuffer.toString());
                continue;
            }
            // An der letzten passenden Trennstelle umbrechen
            while(breakIndex!=-1) {
                lineBuffer.setLength(breakPositions[breakIndex--]);
                if(measureText(lineBuffer.toString())<=limit) {
                    target.addElement(lineBuffer.toString());
                    charIndex=lineStart+breakPositions[breakIndex+1];
                    continue line_loop;
                }
            }
            // Keine Trennstelle passt: Wort mit Bindestrich trennen
            lineBuffer.setLength(wrapChars-1);
            charIndex=lineStart+wrapChars-1;
            lineBuffer.append('-');
            target.addElement(lineBuffer.toString());
        } 
    }
   
    /**
     * Saves each variable value as one byte (0-255 wrap), the room index last, and the inventory
     * joined with '|'.
     */
    void saveState() {              
        // Inventory names are joined with '|', so an item name containing '|' would be split in
        // two on restore.
        saveItems.setLength(0);       
        for(tmpIndex=0;tmpIndex<optionCounts[5];tmpIndex++) {        
            if(tmpIndex!=0) {
                saveItems.append("|");        
            }
            saveItems.append(inventoryTexts[tmpIndex].toString());
        }       
        for(tmpIndex=0;tmpIndex<variableTotal;tmpIndex++) {
            // Only the low 8 bits of each intValue are kept, so 300 is saved as 44; text values
            // are not saved, and each variable comes back as an integer.
            saveBytes[tmpIndex]=(byte)(variables[tmpIndex].intValue & 0xff);     
        }        
        // After the loop tmpIndex equals variableTotal, so the room index goes into the last byte.
        saveBytes[tmpIndex]=selectedRoom;                 
        saveData=new String(saveBytes);
        resources.putSetting("1",saveData,false);
        resources.putSetting("2",saveItems.toString(),true);
    }
   
    public void loadState() {
        saveData=resources.getSetting("1");
        savedInventory=resources.getSetting("2");
    }

    /**
     * Variables are restored as integers from the saved bytes and normalized to get their text,
     * and the room is taken from the byte after them. Inventory items are split at '|' and
     * appended after the current optionCounts[5] entries: "key|lamp" adds key at the separator and
     * lamp after the loop. An empty or single-space saved inventory adds nothing.
     */
    public void restoreState() {
        saveBytes=saveData.getBytes();     
        charBuffer.setLength(0);
        for(tmpIndex=0;tmpIndex<variableTotal;tmpIndex++) {      
            variables[tmpIndex].type=1;
            variables[tmpIndex].intValue=saveBytes[tmpIndex];
            normalizeValue(variables[tmpIndex]);
        }
        commandBuffer.setLength(0);
        commandBuffer.append(roomNames[saveBytes[tmpIndex]]);
        saveItems.setLength(0);
        saveItems.append(savedInventory);        
        while(saveItems.length()>0) {
            if(saveItems.charAt(0)!='|') {  
                charBuffer.append(saveItems.charAt(0));
                saveItems.deleteCharAt(0);
            } else {    
                inventoryTexts[optionCounts[5]].setLength(0);
                inventoryTexts[optionCounts[5]++].append(charBuffer.toString());
                charBuffer.setLength(0);
                saveItems.deleteCharAt(0);
            }
        }         
        if(!savedInventory.equals("") && !savedInventory.equals(" ")) {            
            inventoryTexts[optionCounts[5]].setLength(0);
            inventoryTexts[optionCounts[5]++].append(charBuffer.toString()); 
        }               
    }
   
    /**
     * Script bytes are read from levelData, which loadRoom may replace with another level file.
     */
    byte readByte() {
        return levelData[scriptPos++];       
    }
    
    /**
     * The pointer is incremented first, so it marks the top byte; starting from 0, the first push
     * lands at index 1.
     */
    void pushByte(byte data) {
        stack[++stackPointer]=data; 
    }
    
    byte popByte() {
        return stack[stackPointer--];  
    }
    
    /**
     * Builds a variable reference (type 6) whose index is the next script byte, 0 to 255.
     */
    TextBuffer readVariableRef() {
        TextBuffer out=new TextBuffer();
        out.type=6;
        out.intValue=readByte()&0xFF;
        return normalizeValue(out);
    }
    
    /**
     * Reads the type byte on top, then the payload below it. Type 3 text has its first character
     * just below the type byte and a 0 terminator at the bottom. Types 16 to 42 are raw bytes
     * whose length is (type-16)*256 plus a length byte, so type 17 with length byte 4 means 260
     * bytes. Types 1, 6 and 10 hold one unsigned byte, and type 4 holds four bytes with the least
     * significant on top.
     */
    TextBuffer popValue() {
        TextBuffer out=new TextBuffer();          
        out.type=popByte();
        if(out.type==3) {
            // nullterminierte Zeichenkette
            int len=255;
            int stringIdx=0;
            for(int value=stack[stackPointer--]&0xFF;value!=0;value=stack[stackPointer--]&0xFF) {
                if(len<=0) len=255;        
                out.buffer.append((char)value);
                stringIdx++;
                len--;
            }
        } else if(out.type>=16 && out.type<=42) { 
            int len=((out.type-16)<<8)+(popByte()&0xFF);        
            out.buffer.append(new String(stack,stackPointer-len+1,len));       
            stackPointer-=len;
        } else {
            switch(out.type) {
            case 1: 
            case 6: 
            case 10: 
                out.intValue=popByte()&0xFF;
                break;
            case 4: {
                int val=0;
                for(int i=0;i<4;i++) {
                    val+=(popByte()&0xFF)<<(8*i);
                }
                out.boolValue=(val!=0);
                break;
            }
            default: break;
            }
        }
        return normalizeValue(out);
    }
    
    /**
     * Mirrors popValue: type 3 pushes a 0 and then the characters from last to first, each cut to
     * 8 bits; types 1, 6 and 10 push one byte, so 300 becomes 44; type 4 pushes 0 or 1 in four
     * bytes, most significant first. The type byte goes on top last.
     */
    void pushValue(TextBuffer in) {
        int intVal=0;
        in=normalizeValue(in);
        if(in.type==3) {
            pushByte((byte)0); 
            for(int i=in.buffer.length();i>0;i--) {
                stack[++stackPointer]=(byte)(in.buffer.charAt(i-1)&0xFF);
            }
        } else {
            switch(in.type) {
            case 1:
            case 6:
            case 10:
                pushByte((byte)in.intValue);
                break;
            case 4: 
                intVal=(in.boolValue ? 1 : 0);
                for(int i=0;i<4;i++) {
                    pushByte((byte)((intVal&0xFF000000)>>24));
                    intVal<<=8;
                }
                break;
            default: break;
            }
        }
        pushByte(in.type);
    }
    
    /**
     * Brings the fields in line with the type: integers also get their decimal text, strings are
     * true only when equal to "true", flags get "true"/"false" and intValue 0 or 1.
     */
    TextBuffer normalizeValue(TextBuffer in) {
        // Type 10 gets its decimal text but keeps its boolValue; types 6 and 16 to 42 are left
        // unchanged.
        switch(in.type) {
        case 1: 
            in.boolValue=(in.intValue!=0);
            in.buffer.setLength(0);
            in.buffer.append(in.intValue);
            break;
        case 3: 
            in.boolValue=in.buffer.toString().equals("true");
            in.intValue=0;
            break;
        case 4: 
            in.intValue=(in.boolValue ? 1 : 0);
            if(in.boolValue==true) {
                in.buffer.setLength(0);
                in.buffer.append("true");
            } else {
                in.buffer.setLength(0);
                in.buffer.append("false");
            }
            break;
        case 10: 
            in.buffer.setLength(0);
            in.buffer.append(in.intValue);
            break;
        default: break;
        }
        return in;
    }
    
    /** Führt das Script ab dem Label actionName aus. */
    void runScript(String actionName) {
        // Resets all four registers to integer 0 before any opcode runs. A new run looks up the
        // label case-insensitively in the current entry, saving the game first for ON_ENTER; an
        // empty name starts at the entry's first byte, and if no label matches, nothing runs. A
        // paused run skips the lookup and continues at scriptPos.
        System.gc();
        accumulator.boolValue=false;
        accumulator.intValue=0;
        accumulator.buffer.setLength(0);
        accumulator.type=1;
        operandA.boolValue=false;
        operandA.intValue=0;
        operandA.buffer.setLength(0);
        operandA.type=1;
        operandB.boolValue=false;
        operandB.intValue=0;
        operandB.buffer.setLength(0);
        operandB.type=1;
        resultValue.boolValue=false;
        resultValue.intValue=0;
        resultValue.buffer.setLength(0);
        resultValue.type=1;
        int operationValue;
        actionName=actionName.toUpperCase();
        if(!scriptRunning) { 
            labelFound=false;   
            skipAutosave=false;
            if(!actionName.equals("")) {
                if(actionName.equals("ON_ENTER"))
                    saveState();
                for(int i=0;i<labelIndex;i++) { 
                    if(labelNames[i].toUpperCase().equals(actionName)) {
                        scriptPos=argEntry[activeSlot]+labelOffsets[i];
                        labelFound=true;
                        break;
                    }
                }
            } else {
                scriptPos=argEntry[activeSlot];  
                labelFound=true;
            }
        }
        // Runs while a label was found or a paused script is continuing; it returns at end opcode
        // 21, at an unknown opcode, or at a pausing command.
        while(labelFound || scriptRunning) {
            scriptRunning=true;
            operationValue=readByte()&0xFF;
            // Zeichenkette aus dem Level direkt auf den Stack kopieren
            if(operationValue>=37 && operationValue<=63) {
                int highLength=(operationValue-37)<<8;
                int lowLength=readByte()&0xFF;
                System.arraycopy(levelData,scriptPos,stack,++stackPointer,highLength+lowLength);
                scriptPos+=highLength+lowLength;
                stackPointer+=highLength+lowLength-1;
                pushByte((byte)(lowLength&0xFF));
                pushByte((byte)((operationValue-21)&0xFF));
                continue;
            }
            // Opcodes 208 and up call built-in commands numbered op-208. Commands 6, 31 and 33
            // pause the script unless the next byte is the end opcode 21: scriptRunning stays set,
            // so state 32 shows the message, waits for the sprite or returns to state 2, which
            // resumes the run.
            if(operationValue>=208 && operationValue<=255) {
                switch(operationValue-208) {
                case 0: pushRoomName(); break;
                case 1: pushRandom(); break;
                case 2: addTimer(); break;
                case 3: setRoomText(); break;
                case 4: quitRequested=true; break;
                case 5: setActionTarget(); break;
                case 6: 
                    setInputText(); 
                    if(levelData[scriptPos]!=21) return;
                    break;
                case 7: loadImage(); break;
                case 8: setImageSlot(); break;
                case 9: showImage(); break;
                case 10: hideImage(); break;
                case 11: pushActionArg2(); break;
                case 12: pushActionArg3(); break;
                case 13: insertWalk(); break;
                case 14: eraseWalk(); break;
                case 15: insertLook(); break;
                case 16: eraseLook(); break;
                case 17: insertUse(); break;
                case 18: eraseUse(); break;
                case 19: insertTake(); break;
                case 20: eraseTake(); break;
                case 21: insertLookAgain(); break;
                case 22: eraseLookAgain(); break;
                case 23: insertTalk(); break;
                case 24: eraseTalk(); break;
                case 25: insertInventory(); break;
                case 26: eraseInventory(); break;
                case 29: addSprite(); break;
                case 31: 
                    startSprite(); 
                    if(levelData[scriptPos]!=21) return;
                    break;
                case 32: stopSprite(); break;
                case 33: 
                    startShake(); 
                    if(levelData[scriptPos]!=21) return;
                    break;
                case 34: ignoreValue(); break;
                default: break;
                }
                continue;
            }
            switch(operationValue) { 
            case 2: // Variable auf den Stack legen
                operandA=readVariableRef();
                // The variable's text is copied into a new buffer, so changes made through
                // resultValue do not affect the variable.
                resultValue.boolValue=variables[operandA.intValue].boolValue; 
                resultValue.intValue=variables[operandA.intValue].intValue; 
                resultValue.buffer=new StringBuffer(variables[operandA.intValue].buffer.toString()); 
                resultValue.type=variables[operandA.intValue].type;
                pushValue(resultValue); 
                break;
            case 3: // Addition bzw. Verkettung
                // The lower operand, pushed first, decides the result. Integers add; text of type
                // 3 or 16 to 42 gets the upper operand's text appended and becomes type 3; other
                // types are pushed back unchanged.
                operandA=popValue();
                operandB=popValue(); 
                resultValue=operandB;  
                if(operandB.type==1) {
                    resultValue.intValue=operandA.intValue+operandB.intValue;  
                } else if(operandB.type==3 ||
                          (operandB.type>=16 && operandB.type<=42)) {
                    resultValue.buffer.append(operandA.buffer.toString());
                    resultValue.type=3; 
                }
                pushValue(resultValue);
                break;
            case 4: // Zuweisung an eine Variable
                // Expects the variable reference to be pushed before the value; the value's fields
                // and a copy of its text are stored, and nothing is pushed back.
                operandA=popValue();       
                operandB=popValue();      
                if(operandB.type==6) {
                    variables[operandB.intValue].boolValue=operandA.boolValue;
                    variables[operandB.intValue].intValue=operandA.intValue;
                    variables[operandB.intValue].buffer=new StringBuffer(operandA.buffer.toString());
                    variables[operandB.intValue].type=operandA.type;
                }
                break;
            case 6: // Negation
                // Integers are negated and booleans inverted; other types pass through unchanged.
                operandA=popValue();    
                resultValue=operandA;   
                if(operandA.type==1) {
                    resultValue.intValue=operandA.intValue*(-1);  
                } else if(operandA.type==4) { 
                    resultValue.boolValue=!operandA.boolValue;     
                }
                pushValue(resultValue);
                break;
            case 7: // Multiplikation
                // Only an integer lower operand is multiplied.
                operandA=popValue();     
                operandB=popValue(); 
                resultValue=operandB;  
                if(operandB.type==1) {
                    resultValue.intValue=operandA.intValue*operandB.intValue;  
                }
                pushValue(resultValue);
                break;
            case 8: // Division
                // The lower operand is divided by the upper one, truncating, so pushing 7 then 2
                // gives 3; a zero divisor throws ArithmeticException.
                operandA=popValue();
                operandB=popValue();
                resultValue=operandB;  
                if(operandB.type==1) {
                    resultValue.intValue=operandB.intValue/operandA.intValue;  
                }
                pushValue(resultValue);
                break;
            case 9:
                // Opcode 9 pushes the accumulator and opcode 10 pops into it, so it can carry a
                // value across stack operations within one run.
                pushValue(accumulator);
                break;
            case 10:
                accumulator=popValue();   
                break;
            case 11: // In Wahrheitswert umwandeln
                // Integers become true when non-zero; other types keep their boolValue and are
                // relabelled as boolean.
                operandA=popValue();
                resultValue=operandA;
                resultValue.type=4;
                if(operandA.type==1) {
                    resultValue.boolValue=operandA.intValue!=0;
                }
                pushValue(resultValue);
                break;
            case 12: // ODER
                // The logical opcodes 12 to 14 act only when the lower operand is boolean;
                // otherwise it is pushed back unchanged.
                operandA=popValue();    
                operandB=popValue();  
                resultValue=operandB;   
                if(operandB.type==4) { 
                    resultValue.boolValue=operandA.boolValue||operandB.boolValue;  
                }
                pushValue(resultValue);
                break;
            case 13: // UND
                operandA=popValue();    
                operandB=popValue();  
                resultValue=operandB;   
                if(operandB.type==4) { 
                    resultValue.boolValue=operandA.boolValue&&operandB.boolValue;  
                }
                pushValue(resultValue);
                break;
            case 14: // XOR
                operandA=popValue();    
                operandB=popValue();  
                resultValue=operandB;   
                if(operandB.type==4) { 
                    resultValue.boolValue=(operandA.boolValue^operandB.boolValue); 
                }
                pushValue(resultValue);
                break;
            case 15: // NICHT
                operandA=popValue();    
                resultValue=operandA;  
                if(operandA.type==4) {
                    resultValue.boolValue=!operandA.boolValue;
                } 
                pushValue(resultValue);
                break;
            case 16: // Vorzeichen prüfen
                // An integer gives true when it is zero or positive; other types keep their
                // boolValue.
                operandA=popValue();           
                resultValue=operandA;
                resultValue.type=4;         
                switch(operandA.type) {         
                case 1:     
                    resultValue.boolValue=(operandA.intValue>=0);
                    break;     
                default: break;
                }                    
                pushValue(resultValue);
                break;
            case 17: // Variable erhöhen
                // Increments integers, appends a space to text and sets booleans true, in place in
                // the variable.
                operandA=readVariableRef();
                switch(variables[operandA.intValue].type) {
                case 1:
                    variables[operandA.intValue].intValue++;
                    break;
                case 3:
                    variables[operandA.intValue].buffer.append(" ");
                    break;
                case 4:
                    variables[operandA.intValue].boolValue=true;
                    break;
                default: break;
                }
                break;
            case 18: // Variable verringern
                // Decrements integers and sets booleans false; for text it inserts the digit 0
                // before the last character.
                operandA=readVariableRef();
                switch(variables[operandA.intValue].type) {
                case 1:
                    variables[operandA.intValue].intValue--;
                    break;
                case 3:
                    variables[operandA.intValue].buffer.insert(variables[operandA.intValue].buffer.length()-1,0);
                    break;
                case 4:
                    variables[operandA.intValue].boolValue=false;
                    break;
                default: break;
                }
                break;
            case 19: // Sprung
                {
                    // Jump targets are little-endian 16-bit offsets from the entry base
                    // argEntry[activeSlot], so bytes 0x10, 0x01 jump to base+272.
                    int offset=readByte()&0xFF|(readByte()&0xFF)<<8;
                    scriptPos=argEntry[activeSlot]+offset;
                }
                break;
            case 20: // Sprung, wenn falsch
                {
                    // Pops a value and jumps when its boolValue is false; opcode 22 jumps when it
                    // is true.
                    int offset=(short)(readByte()&0xFF)+((short)(readByte()&0xFF)<<8);      
                    operandA=popValue();    
                    if(!operandA.boolValue) {    
                        scriptPos=argEntry[activeSlot]+offset;  
                    }
                }
                break;
            case 21: // Ende
                // At a normal end the game is saved, unless addTimer ran during this run.
                scriptRunning=false; 
                if(!skipAutosave) saveState();
                System.gc();
                return;
            case 22: // Sprung, wenn wahr
                {
                    int offset=(readByte()&0xFF)+((readByte()&0xFF)<<8);  
                    operandA=popValue();     
                    if(operandA.boolValue) {
                        scriptPos=argEntry[activeSlot]+offset;
                    } 
                }
                break;
            case 24: // Vergleich
                operandA=popValue();       
                operandB=popValue();     
                // The result type is always boolean, but boolValue keeps its previous value when the
                // lower operand is not an integer, string or boolean.
                resultValue.type=4;   
                // Compares by the lower operand's type: integers by intValue, type 3 text by exact
                // equality, booleans by value.
                switch(operandB.type) {      
                case 1:     
                    resultValue.boolValue=operandA.intValue==operandB.intValue;     
                    break;     
                case 3:     
                    resultValue.boolValue=operandB.buffer.toString().equals(operandA.buffer.toString());   
                    break;     
                case 4:     
                    resultValue.boolValue=operandA.boolValue==operandB.boolValue;      
                    break;     
                default: break;              
                } 
                pushValue(resultValue);
                break;     
            case 32: 
                // Literal opcodes: 32 pushes an integer, 35 a type 10 value and 36 a variable
                // reference, each taken from the next script byte.
                pushByte(readByte());
                pushByte((byte)1);      
                break;
            case 35: 
                pushByte(readByte());
                pushByte((byte)10);   
                break;
            case 36: 
                pushByte(readByte());
                pushByte((byte)6);    
                break;
            // Any other opcode returns at once, leaving scriptRunning as it is.
            default: 
                return;
            }
        } 
    }
    
    /**
     * Pushes the text of actionArgs[2] as type 3 text; pushActionArg3 does the same for
     * actionArgs[3].
     */
    void pushActionArg2() { 
        TextBuffer value=new TextBuffer();
        value.type=3;       
        value.buffer.append(actionArgs[2]); 
        pushValue(value);
    }
    
    void pushActionArg3() {
        TextBuffer value=new TextBuffer();          
        value.type=3;          
        value.buffer.append(actionArgs[3]);
        pushValue(value);
    }
    
    /**
     * Pushes the name of the current room argument as type 3 text.
     */
    void pushRoomName() {
        TextBuffer value=new TextBuffer();
        value.type=3;
        value.buffer.append(argNames[0]);
        pushValue(value);
    }

    /**
     * Each insert or erase command pops a name and updates one verb list and its count through
     * insertSorted or removeSorted; the third argument is the verb index that refreshOptions
     * compares with verbIndex.
     */
    void insertLook() {
        optionCounts[0]=insertSorted(lookTexts,optionCounts[0],0);
    }
    
    void eraseLook() {
        optionCounts[0]=removeSorted(lookTexts,optionCounts[0],0);
    }
        
    void insertUse() {
        optionCounts[1]=insertSorted(useTexts,optionCounts[1],1);
    }
        
    void eraseUse() {
        optionCounts[1]=removeSorted(useTexts,optionCounts[1],1);
    }
        
    void insertTake() {
        optionCounts[2]=insertSorted(takeTexts,optionCounts[2],2);
    }
        
    void eraseTake() {
        optionCounts[2]=removeSorted(takeTexts,optionCounts[2],2);
    }
        
    void insertWalk() {
        optionCounts[3]=insertSorted(walkTexts,optionCounts[3],3);
    }
        
    void eraseWalk() {
        optionCounts[3]=removeSorted(walkTexts,optionCounts[3],3);
    }
        
    /**
     * Acts on the same look list as insertLook, so both command numbers change the look entries.
     */
    void insertLookAgain() {
        optionCounts[0]=insertSorted(lookTexts,optionCounts[0],0);
    }
        
    void eraseLookAgain() {
        optionCounts[0]=removeSorted(lookTexts,optionCounts[0],0);
    }
        
    void insertTalk() {
        optionCounts[4]=insertSorted(talkTexts,optionCounts[4],4);
    }
        
    void eraseTalk() {
        optionCounts[4]=removeSorted(talkTexts,optionCounts[4],4);
    }
        
    void insertInventory() {
        optionCounts[5]=insertSorted(inventoryTexts,optionCounts[5],5);
    }
        
    void eraseInventory() {
        optionCounts[5]=removeSorted(inventoryTexts,optionCounts[5],5);
    }
        
    /**
     * The popped text buffer itself becomes actionTarget and is shown as status text; state 32
     * shows it again while waiting for a sprite.
     */
    void setActionTarget() {
        actionTarget.setLength(0);
        actionTarget=popValue().buffer;    
        setStatusText(actionTarget.toString());
    }
    
    /**
     * Stores the message and sets pendingAction, so state 32 passes it on to state 12 for paging.
     */
    void setInputText() {
        inputText.setLength(0);
        inputText.append((Object)popValue().buffer);    
        pendingAction=1;
    }
    
    /**
     * Pops the slot index from the top, then the sprite id as two hex digits; the sprite is
     * created hidden.
     */
    void addSprite() {
        byte slotId=(byte)popValue().intValue;      
        createSprite((byte)parseHex(popValue().buffer.toString()),slotId);
    }
    
    /**
     * Pops the wait flag, then the slot. The animation restarts from frame 0, and a true flag
     * makes state 32 wait in state 33 until it ends.
     */
    void startSprite() {
        boolean isWaiting=popValue().boolValue; 
        byte slotId=(byte)popValue().intValue;
        sprites[slotId].setSequenceIndex(0); 
        spriteHidden[slotId]=false;
        sprites[slotId].setVisible(true);         
        if(isWaiting) waitingSlot=slotId;
        actionCount++;
    }

    /**
     * Hides the sprite in the popped slot; it stays counted in activeSlots.
     */
    void stopSprite() {
        byte slotId=(byte)popValue().intValue;        
        sprites[slotId].setVisible(false);         
        actionCount--;
    }
    
    /**
     * Replaces the scene background with the image whose id is given as two hex digits.
     */
    void loadImage() {
        tmpIndex=parseHex(popValue().buffer.toString()); 
        System.gc();
        sceneImage=resources.loadImage(tmpIndex);
    }
    
    /**
     * Pops y, x, the image id as hex and then the name. Integer values pop as 0 to 255, so x and y
     * both 255 mean loading a new image for an existing entry with that name instead of adding
     * one; otherwise a new hidden entry is appended at imageCount, which must stay below 9.
     */
    void setImageSlot() {
        imageVisible[imageCount]=false;
        imageY[imageCount]=(short)popValue().intValue; 
        imageX[imageCount]=(short)popValue().intValue; 
        int imageIdResource=parseHex(popValue().buffer.toString()); 
        byte targetIndex;
        // Position 255/255: Bild eines vorhandenen Eintrags ersetzen
        if(imageY[imageCount]==0xff && imageX[imageCount]==0xff) {
            String name=popValue().buffer.toString();              
            for(targetIndex=0;targetIndex<imageCount;targetIndex++) {
                if(imageNames[targetIndex].equals(name)) break;           
            }
            imageList[targetIndex]=resources.loadImage(imageIdResource);    
            return;
        } else {
            imageNames[imageCount]=popValue().buffer.toString();           
            imageList[imageCount]=resources.loadImage(imageIdResource);    
            imageCount++;
        }
    }
    
    /**
     * Each entry with the popped name is made visible; toggleDetail then adjusts the panel flags
     * for the next frame.
     */
    void showImage() {
        String name=popValue().buffer.toString();
        for(tmpIndex=0;tmpIndex<imageCount;tmpIndex++) {
            if(imageNames[tmpIndex].equals(name)) {
                imageVisible[tmpIndex]=true;
            } 
        }
        toggleDetail();
        needsRepaint=true;
    }
    
    void hideImage() {
        String name=popValue().buffer.toString();
        for(tmpIndex=0;tmpIndex<imageCount;tmpIndex++) {
            if(imageNames[tmpIndex].equals(name)) {
                imageVisible[tmpIndex]=false;
            }
        }
        toggleDetail();
        needsRepaint=true;
    }    

    /**
     * The popped value is in tenths of a second, so 5 shakes for 500 ms; tickIfReady passes the
     * duration to onTick when music is on.
     */
    void startShake() {
        shakeDuration=popValue().intValue*100;  
        shakeActive=true;
        tickIfReady(shakeDuration); 
        shakeStart=System.currentTimeMillis();
        needsRepaint=true;
    }

    /**
     * Discards the top value.
     */
    void ignoreValue() {
        popValue().buffer.toString();
    }
    
    /**
     * The popped room index selects a room name for state 3 to enter on the next frame.
     */
    void setRoomText() {
        commandBuffer.setLength(0);
        commandBuffer.append(roomNames[popValue().intValue]); 
    }
    
    /**
     * Reuses the first slot whose duration is 0, otherwise appends one; with timerCount 3 and slot
     * 1 the first free slot, the new timer goes into slot 1. Pops the label name, then the
     * duration in seconds, and stops this run from autosaving.
     */
    void addTimer() {
        byte index=timerCount;
        if(timerCount>0) {         
            for(byte slot=0;slot<timerCount;slot++) {
                if(timerDurations[slot]==0) {
                    index=slot;
                    break;
                }
            }
            if(index==timerCount) {
                timerCount=(byte)(timerCount+1);
            }
        } else {
            timerCount=(byte)(timerCount+1);
        }
        timerNames[index]=popValue().buffer.toString();
        timerDurations[index]=(byte)popValue().intValue;
        skipAutosave=true;      
        timerStarts[index]=System.currentTimeMillis();
    }
    
    /**
     * Pops the upper bound, then the lower one, and pushes lower plus nextRandom(upper-lower+1) as
     * a one-byte integer; bounds 3 and 5 call nextRandom(3) and add 3.
     */
    void pushRandom() {
        int range=popValue().intValue;
        int from=popValue().intValue;
        pushByte((byte)(GameMidlet.nextRandom(range-from+1)+from));      
        pushByte((byte)1);
    }

    /** Fügt einen Namen alphabetisch sortiert ein, falls er noch fehlt. */
    byte insertSorted(StringBuffer[] destination, byte currentCount, int slotId) {
        // Counts the entries that sort before the name, ignoring case, to find its slot, and stops
        // at an equal entry. Inserting "door" into [Apple, Key] finds one smaller entry and gives
        // [Apple, door, Key]. Later entries are copied up one slot, starting from the end, so the
        // list must have room for one more.
        String name=popValue().buffer.toString(); 
        byte targetIndex=0;
        loopIndex=0;
        foundFlag=false;
        while(loopIndex<currentCount) {
            foundFlag=(
                destination[loopIndex].toString().toUpperCase().equals(name.toUpperCase())
            );
            if(destination[loopIndex].toString().toUpperCase().compareTo(
                                  name.toUpperCase())<0) {
                targetIndex=(byte)(targetIndex+1);
            }
            if(foundFlag) break;
            loopIndex++;
        }
        if(!foundFlag) {             
            currentCount=(byte)(currentCount+1);          
            loopIndex=currentCount-1;
            while(loopIndex>targetIndex) {                             
                destination[loopIndex].setLength(0);
                destination[loopIndex].append(destination[loopIndex-1].toString());        
                loopIndex--;
            }                   
            destination[targetIndex].setLength(0);
            destination[targetIndex].append(name);    
            measurePending=true;
        }  
        refreshOptions(slotId,destination,currentCount);
        return currentCount;
    }

    /**
     * Removes the first match ignoring case and shifts later entries down. measurePending is set
     * even when nothing was removed.
     */
    byte removeSorted(StringBuffer[] destination, byte currentCount, int slotId) {
        // refreshOptions afterwards updates an open list of this verb.
        String name=popValue().buffer.toString(); 
        for(loopIndex=0;loopIndex<currentCount;loopIndex++) {
            if(destination[loopIndex].toString().toUpperCase().equals(name.toUpperCase())) {
                destination[loopIndex].setLength(0);     
                int bufferIndex=loopIndex;       
                currentCount=(byte)(currentCount-1);    
                if(bufferIndex<currentCount) {  
                    hexValue=loopIndex;
                    while(hexValue<currentCount) { 
                        destination[hexValue].setLength(0);
                        destination[hexValue].append((Object)destination[hexValue+1]);
                        hexValue++;
                    }
                }
                break;            
            }
        }
        refreshOptions(slotId,destination,currentCount);
        measurePending=true;
        return currentCount;
    }
    
    /** Wandelt eine zweistellige Hexzahl um. */
    int parseHex(String text) { 
        // Reads the first two characters as hex digits, ignoring case, so "1f" gives 1*16+15 = 31;
        // a text shorter than two characters throws.
        hexValue=0;
        String upperText=text.toUpperCase();
        charValue="0123456789ABCDEF".indexOf(upperText.charAt(1));
        hexValue=hexValue+charValue;
        charValue="0123456789ABCDEF".indexOf(upperText.charAt(0)); 
        hexValue=hexValue+(16*charValue);
        return hexValue;
    }
    
    /** Lädt bei Bedarf die Leveldatei und liest die Labels des aktuellen Eintrags. */
    void loadRoom() {
        // Decodes currentId: the low 14 bits are the offset. With dataVersion 5 or more, the
        // 0x10000 and 0x100000 flags choose files 4 and 5; otherwise bits 14 and 15 choose files 0
        // to 3. 0x8123 reads file 2 at 0x123, and 0x14123 reads file 4 at 0x123. A file is loaded
        // only when it differs from the current one.
        int levelDataIndex;
        byte oldFile=levelIndex;     
        readPos=(short)(currentId&0xFFFF&0x3FFF);        
        if(dataVersion>=5 && ((currentId&0x10000)==0x10000 || (currentId&0x100000)==0x100000)) {
            levelDataIndex=4;
            if((currentId&0x100000)==0x100000) levelDataIndex=5;
        } else {
            levelDataIndex=(byte)((currentId&0xFFFF)>>14); 
        }         
        if(oldFile!=levelDataIndex) {        
            levelIndex=(byte)levelDataIndex;
            System.gc();
            if(packedLevels!=0) {
                levelData=GameMidlet.readResourceEntry(48+levelIndex); 
            } else 
                levelData=GameMidlet.readResourceFile(this,"/_"+(30+levelIndex)+".raw");
        }            
        // The label table is a count byte, then for each label an index into itemNames and a
        // little-endian 16-bit offset. savedSelection serves as the counter, so afterwards it
        // holds entryCount.
        entryCount=levelData[readPos++]; 
        labelIndex=0;
        for(savedSelection=0;savedSelection<entryCount;savedSelection++) { 
            labelNames[labelIndex]=itemNames[levelData[readPos++]]; 
            labelOffsets[labelIndex]=(short)(levelData[readPos++]&0xFF);
            labelOffsets[labelIndex]=
                (short)(labelOffsets[labelIndex]|(short)(levelData[readPos++]&0xFF)<<8);
            labelIndex++;
        }
    }
     
    /**
     * With true, the widest entry of each verb list goes into columnWidths for drawOptions; with
     * false, only the current options are measured, into maxOptionWidth.
     */
    void updateMeasures(boolean verbColumns) {
        if(verbColumns == true) {
            for(byte index=0;index<6;index++) {
                columnWidths[index]=0;
            }
            for(byte index=0;index<optionCounts[0];index++) { 
                int width=measureText(lookTexts[index].toString());
                if(width>columnWidths[0]) columnWidths[0]=width;
            }
            for(byte index=0;index<optionCounts[1];index++) { 
                int width=measureText(useTexts[index].toString());
                if(width>columnWidths[1]) columnWidths[1]=width;
            }
            for(byte index=0;index<optionCounts[2];index++) { 
                int width=measureText(takeTexts[index].toString());
                if(width>columnWidths[2]) columnWidths[2]=width;
            }
            for(byte index=0;index<optionCounts[3];index++) { 
                int width=measureText(walkTexts[index].toString());
                if(width>columnWidths[3]) columnWidths[3]=width;
            }
            for(byte index=0;index<optionCounts[4];index++) { 
                int width=measureText(talkTexts[index].toString());
                if(width>columnWidths[4]) columnWidths[4]=width;
            }
            for(byte index=0;index<optionCounts[5];index++) { 
                int width=measureText(inventoryTexts[index].toString());
                if(width>columnWidths[5]) columnWidths[5]=width;
            }
        } else {
            maxOptionWidth=0;
            for(byte index=0;index<optionCount;index++) {
                int width=measureText(optionBuffers[index].toString());
                if(width>maxOptionWidth) maxOptionWidth=width;
            }
        }
    }

    void setFooterText(String text) {
        if(!text.equals(footerText)) {
            footerText=text;
        }
    }
 
    /**
     * Resets the screen for a new room: lists 0 to 4 are cleared but the inventory count is kept,
     * sprites, timers and images are dropped, and spriteStates become -1 so sprite frames repaint.
     */
    void resetState() {
        inputHidden=false;         
        inputMode=false;         
        currentAction="";
        footerText="";
        keyCode=0;
        actionCount=0;
        activeSlots=0;
        selectedRow=0;
        for(loopIndex=0;loopIndex<6;loopIndex++) {
            columnWidths[loopIndex]=0;
            if(loopIndex<5) optionCounts[loopIndex]=0;
            if(loopIndex<4) spriteStates[loopIndex]=-1;
        }
        maxOptionWidth=0;
        timerCount=0;
        imageCount=0;
    }
    
    /**
     * The sprite starts hidden until startSprite. activeSlots grows on every call whatever the
     * slot, and updateAnimations and paintGame visit only slots below activeSlots, so slots must
     * be filled from 0 upward.
     */
    public void createSprite(int id,byte slot) {        
        sprites[slot]=Sprite.load(resources,id);         
        sprites[slot].setVisible(false);
        activeSlots++;
    }
}
