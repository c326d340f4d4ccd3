/**
 * Builds the top-level kind-1 screen: the Widget(1) constructor makes it the session screen, then
 * the rest creates a world engine, registers the screen, seeds the session from the clock, opens a
 * reader named game and loads chunk 32, then passes a new GameScreen to Engine.attach and
 * dispatches action 2 to it. onStart forwards to the listener as a GameScreen; reset disposes the
 * world engine.
 */
public class MainScreen extends Widget{
    public ChunkRef[] cellCache;
    public SpriteSlots root;
    public boolean paused;
    public byte level;
    public int elapsed;
    public byte phase3;
    public byte[] scratch;
    public Engine world;
    public ChunkRef cache;
    public byte languageSetting;
    public byte localeLanguage;
    public byte screenId;
    public MainScreen(){
        super(1);
        
        cellCache = new ChunkRef[34];
        scratch = new byte[18];
        phase3 = 2;
        level = 1;
        elapsed = -1;
        world = new Engine(2);
        Engine.configure((byte)17, (byte)21, this);
        Engine.register(this);
        // Only the low 32 bits of the millisecond clock survive the cast.
        int time = (int)System.currentTimeMillis();
        Engine.session.seed = (time);
        for (int idx = 0; idx < cellCache.length; idx++){
            cellCache[idx] = null;
        }
        ChunkRef loadChunk = new ChunkRef(2);
        cache = new ChunkRef(Engine.openReader(Engine.toText("game"), loadChunk), 15);
        Engine.loadChunk((byte)32, false, this);
        root = new SpriteSlots();
        GameScreen gs = new GameScreen(this, (byte)1, (byte)5, 2);
        Engine.attach(this, gs);
        byte action = 2;
        Engine.dispatch(action, gs, -2);
    }
    
    public void reset() {
        Engine.dispose(world);
    }
    
    public void onStart() {
        GameScreen gs = (GameScreen)listener;
        if (gs != null){
            gs.onStart();
        }
    }
    
    public void onHide() {
    }
}
