/*
 * Runs one mission's scrolling stage, with tick and draw called once per frame. The constructor
 * gathers the table's stage kinds (above 128) in order. tick moves the ship and its automatic
 * shots, lets a dropped item fall, and moves and hit-tests the enemies. It then walks the table in
 * order against its own frame count, spawning rows or starting a warning that hands over to
 * canvas.openSubScreen. The key handlers only set the steering and set off bombs. Lives, energy,
 * points, weapon state and bombs live in GameConfig's statics, which the other screens share.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A mission on the scrolling map. The ship flies up the screen with its gun firing by itself and
 * meets the enemies that the mission's table sends (see LevelTables). A row of kind 129 or 130
 * opens that shooter stage after a warning; once the table is spent and the field is clear, the
 * mission ends.
 */
public class LevelScreen
{
    /**
     * Index of the next stages entry to open, raised each time a warning runs out.
     */
    public int stageIndex = 0;
    /**
     * Kinds of the table's stage rows, in table order.
     */
    public int[] stages;
    private GameCanvas canvas;
    private ImageLoader images;
    /**
     * Rows read as {frame, kind, x, base hit points, item}; an item below 0 drops nothing.
     */
    private int[][] table;
    /**
     * Next unread table row; frame counts only ticks outside warnings, and warning holds the ticks
     * left before a stage opens.
     */
    private int row = 0;
    private int frame = 0;
    private int warning = 0;
    private Image[][] looks;
    private Sprite player = new Sprite();
    /**
     * Steering, each -1, 0 or 1; dx+1 also picks the ship's tilt image in draw.
     */
    private int dx = 0;
    private int dy = 0;
    /**
     * Ticks left without ramming damage; draw blinks the ship while it is above 0.
     */
    private int hurt = 0;
    /**
     * Ticks left of the death animation; while above 0 the ship neither moves, fires, collects nor
     * gets rammed.
     */
    private int dying = 0;
    /**
     * Eight enemy slots; a slot stays taken while its enemy explodes, and drops holds the same
     * slot's item kind.
     */
    private UnitType[] enemies = new UnitType[8];
    private int[] drops = new int[8];
    /**
     * Twelve shot slots, so a burst comes out short when most of them are still in flight.
     */
    private Sprite[] shots = new Sprite[12];
    private Sprite item;
    private int itemKind;

    public LevelScreen(GameCanvas canvas, ImageLoader images, int[][] table)
    {
        this.canvas = canvas;
        this.images = images;
        this.table = table;
        // Two passes: the first counts the stage rows to size stages, and the second fills it in
        // the same order.
        int count = 0;
        for(int i = 0; i < table.length; i++)
        {
            if(table[i][1] > 128)
            {
                count++;
            }
        }
        stages = new int[count];
        for(int i = 0, s = 0; i < table.length; i++)
        {
            if(table[i][1] > 128)
            {
                stages[s++] = table[i][1];
            }
        }
        // Frames by enemy kind, as getFrameWidth maps kinds to images.
        looks = new Image[][] {images.enemy1, images.enemy2, images.enemy3, images.enemy4, images.enemy5,
            images.enemy6, {images.enemy7}, images.enemy8, images.enemy9, images.enemy10, {images.enemy11},
            {images.enemy12}, null, images.enemy14, null, null, images.enemy17, images.enemy15, null, null,
            images.enemy16, images.enemy21};
        player.setX(GameConfig.screenWidth / 2);
        player.setY(GameConfig.screenHeight - 30);
        player.setWidth(images.player[1][0].getWidth());
        player.setHeight(images.player[1][0].getHeight());
    }

    public void tick()
    {
        if(hurt > 0)
        {
            hurt--;
        }
        // The life is settled when the death animation reaches 0; a surviving ship returns at full
        // energy where it died, with 20 ticks of grace.
        if(dying > 0)
        {
            // A life is lost only while lifeLoss is 1.
            if(--dying == 0)
            {
                if(GameConfig.lifeLoss == 1)
                {
                    GameConfig.lives--;
                }
                if(GameConfig.lives <= 0)
                {
                    // Return at once so nothing more of the mission runs after game over.
                    canvas.gameOver();
                    return;
                }
                GameConfig.energy = 100;
                hurt = 20;
            }
        }
        else
        {
            // The clamp keeps the whole box on screen: with width 20 on the 176-wide screen, x
            // stays in 10..166, moving moveStep (4) pixels per tick on each axis.
            int halfWidth = player.getWidth() / 2;
            int halfHeight = player.getHeight() / 2;
            player.setX(Math.max(halfWidth, Math.min(GameConfig.screenWidth - halfWidth, player.getX() + dx * GameConfig.moveStep)));
            player.setY(Math.max(halfHeight, Math.min(GameConfig.screenHeight - halfHeight, player.getY() + dy * GameConfig.moveStep)));
            // Fires on every fifth global frame, so bursts keep their rhythm across warnings.
            if(GameConfig.frameNumber % 5 == 0)
            {
                fire();
            }
        }
        for(int s = 0; s < shots.length; s++)
        {
            if(shots[s] != null)
            {
                // Shots climb 8 pixels per tick and free their slot once the centre passes the
                // top.
                shots[s].translateY(-8);
                if(shots[s].getY() < 0)
                {
                    shots[s] = null;
                }
            }
        }
        if(item != null)
        {
            // The item falls 1 pixel per tick, during warnings too.
            item.translateY(1);
            if(dying == 0 && player.intersects(item.getX(), item.getY(), item.getWidth(), item.getHeight()))
            {
                collect(itemKind);
                item = null;
            }
            else if(item.getY() > GameConfig.screenHeight)
            {
                item = null;
            }
        }
        // Enemies keep moving and exploding during a warning; only frame and the table pause.
        moveEnemies();
        if(warning > 0)
        {
            if(--warning == 0)
            {
                // Steering is cleared before the stage opens, so the ship stands still when this
                // screen resumes.
                dx = 0;
                dy = 0;
                canvas.openSubScreen(stages[stageIndex++]);
            }
            return;
        }
        frame++;
        // Every row due by frame spawns now; rows at frames 40, 40 and 41 give two enemies at
        // frame 40 and one at 41.
        while(row < table.length && table[row][0] <= frame)
        {
            int[] next = table[row++];
            if(next[1] > 128)
            {
                // Returning leaves later rows that are due for after the stage, since frame does
                // not advance while warning runs.
                warning = 30;
                return;
            }
            spawn(next);
        }
        // Ends only when the table is read and every slot is empty, exploding enemies included;
        // this is checked again each tick.
        if(row == table.length)
        {
            for(int i = 0; i < enemies.length; i++)
            {
                if(enemies[i] != null)
                {
                    return;
                }
            }
            canvas.endMission(GameConfig.mission);
        }
    }

    private void spawn(int[] next)
    {
        // Takes the first free slot; with all eight taken, the row is dropped.
        for(int i = 0; i < enemies.length; i++)
        {
            if(enemies[i] == null)
            {
                UnitType unit = new UnitType(next[1]);
                unit.initStats();
                unit.setWidth(images.getFrameWidth(next[1]));
                unit.setHeight(images.getFrameHeight(next[1]));
                unit.setX(next[2]);
                // Minus half the height puts the bottom edge at 0, just above the screen.
                unit.setY(-unit.getHeight() / 2);
                // A base of 2 gives 2, 4 or 6 hit points on difficulty 0, 1 or 2.
                unit.hitPoints = next[3] * (GameConfig.difficulty + 1);
                unit.active = true;
                drops[i] = next[4];
                enemies[i] = unit;
                return;
            }
        }
    }

    private void moveEnemies()
    {
        for(int i = 0; i < enemies.length; i++)
        {
            UnitType unit = enemies[i];
            if(unit == null)
            {
                continue;
            }
            // An inactive enemy is exploding: it no longer moves or collides, and its slot frees
            // when timer runs out.
            if(!unit.active)
            {
                // The explosion lasts animCount frames.
                if(--unit.timer <= 0)
                {
                    enemies[i] = null;
                }
                continue;
            }
            // Falls 2 pixels per tick plus its kind's extraSpeed.
            unit.translateY(2 + unit.extraSpeed);
            // Testing unit.active stops more shots being spent on an enemy that an earlier shot
            // already destroyed.
            for(int s = 0; s < shots.length && unit.active; s++)
            {
                if(shots[s] != null && unit.intersects(shots[s].getX(), shots[s].getY(), shots[s].getWidth(), shots[s].getHeight()))
                {
                    shots[s] = null;
                    damage(i, 1);
                }
            }
            // Ramming costs the ship ramDamage energy and the enemy 3 hit points.
            if(unit.active && dying == 0 && hurt == 0 && unit.intersects(player.getX(), player.getY(), player.getWidth(), player.getHeight()))
            {
                GameConfig.energy -= GameConfig.ramDamage;
                // The 10 ticks of hurt keep one collision from costing energy on every tick it
                // overlaps.
                hurt = 10;
                damage(i, 3);
                if(GameConfig.energy <= 0)
                {
                    GameConfig.energy = 0;
                    // Energy is clamped at 0 and a 9-tick death starts.
                    dying = 9;
                }
            }
            // Removed, scoring nothing, once its top edge passes the bottom.
            if(unit.getY() - unit.getHeight() / 2 > GameConfig.screenHeight)
            {
                enemies[i] = null;
            }
        }
    }

    /**
     * A destroyed enemy scores its points and leaves its item, one item at a time.
     */
    private void damage(int i, int points)
    {
        UnitType unit = enemies[i];
        unit.hitPoints -= points;
        if(unit.hitPoints > 0)
        {
            return;
        }
        // A destroyed enemy becomes an explosion for animCount ticks and scores at once.
        unit.active = false;
        unit.timer = unit.animCount;
        GameConfig.points += unit.points;
        // Only one item falls at a time; a drop while another is on the field is lost.
        if(drops[i] >= 0 && item == null)
        {
            itemKind = drops[i];
            item = new Sprite();
            item.setX(unit.getX());
            item.setY(unit.getY());
            item.setWidth(images.item[itemKind].getWidth());
            item.setHeight(images.item[itemKind].getHeight());
        }
    }

    private void fire()
    {
        // c counts the shots placed, weaponLevel+1 of them, set (c*2-level)*6 pixels from the
        // ship: level 2 gives -12, 0 and 12, and level 1 gives -6 and 6.
        for(int c = 0, i = 0; c <= GameConfig.weaponLevel && i < shots.length; i++)
        {
            if(shots[i] == null)
            {
                shots[i] = new Sprite();
                shots[i].setX(player.getX() + (c * 2 - GameConfig.weaponLevel) * 6);
                shots[i].setY(player.getY() - player.getHeight() / 2);
                shots[i].setWidth(images.imgGun.getWidth());
                shots[i].setHeight(images.imgGun.getHeight());
                c++;
            }
        }
    }

    /**
     * Items by their image in the help page's grid: 0 to 2 pick the stage gun, 3 raises its level,
     * 5 the bomb pods; 6 fills the energy, 7 is a life, 8 a bomb, 9 and 10 are points.
     */
    private void collect(int kind)
    {
        // At level 2, or with two pods, those items are used up with no effect.
        if(kind <= 2)
        {
            GameConfig.weapon = kind;
        }
        else if(kind == 3 && GameConfig.weaponLevel < 2)
        {
            GameConfig.weaponLevel++;
        }
        else if(kind == 5 && GameConfig.pods < 2)
        {
            GameConfig.pods++;
        }
        else if(kind == 6)
        {
            GameConfig.energy = 100;
        }
        else if(kind == 7)
        {
            GameConfig.lives++;
        }
        else if(kind == 8)
        {
            GameConfig.bombs++;
        }
        else if(kind == 9)
        {
            GameConfig.points += 100;
        }
        else if(kind == 10)
        {
            GameConfig.points += 1000;
        }
    }

    public void draw(Graphics g)
    {
        int anchor = Graphics.HCENTER | Graphics.VCENTER;
        for(int i = 0; i < enemies.length; i++)
        {
            UnitType unit = enemies[i];
            if(unit != null)
            {
                // Active enemies cycle their kind's frames every 4 frame ticks; exploding ones
                // show explosion frames indexed by the falling timer.
                Image[] look = unit.active ? looks[unit.kind] : images.enemy20[0];
                g.drawImage(look[(unit.active ? frame / 4 : unit.timer) % look.length], unit.getX(), unit.getY(), anchor);
            }
        }
        if(item != null)
        {
            g.drawImage(images.item[itemKind], item.getX(), item.getY(), anchor);
        }
        for(int s = 0; s < shots.length; s++)
        {
            if(shots[s] != null)
            {
                g.drawImage(images.imgGun, shots[s].getX(), shots[s].getY(), anchor);
            }
        }
        // Dying shows the three death frames; after a hit the ship blinks.
        if(dying > 0)
        {
            // dying 9 to 6 picks frame 0, 5 to 3 frame 1, and 2 and 1 frame 2, so the frames play
            // in order as dying counts down.
            g.drawImage(images.imgItemEx[2 - Math.min(dying / 3, 2)], player.getX(), player.getY(), anchor);
        }
        else if(hurt == 0 || GameConfig.frameNumber % 2 == 0)
        {
            // dx+1 picks the left, straight or right image, and the frame number cycles three
            // frames.
            g.drawImage(images.player[dx + 1][GameConfig.frameNumber % 3], player.getX(), player.getY(), anchor);
        }
        if(warning > 0)
        {
            // The warning blinks, switching image every 4 ticks.
            g.drawImage(images.imgWarn[warning / 4 % 2], GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, anchor);
        }
        g.setColor(112, 111, 82);
        // The bar is 100 pixels wide, so each point of energy from 0 to 100 is one pixel of green.
        g.fillRect(GameConfig.screenWidth / 2 - 50, GameConfig.screenHeight - 10, 100, 6);
        g.setColor(76, 187, 4);
        g.fillRect(GameConfig.screenWidth / 2 - 50, GameConfig.screenHeight - 10, GameConfig.energy, 6);
        for(int i = 0; i < GameConfig.bombs; i++)
        {
            g.drawImage(images.itemEx[1], 4 + i * (images.itemEx[1].getWidth() + 2), 4, 0);
        }
        // Lives minus one icons are drawn from the right edge, leaving out the ship in play.
        for(int i = 0; i < GameConfig.lives - 1; i++)
        {
            g.drawImage(images.itemEx[0], GameConfig.screenWidth - 4 - (i + 1) * (images.itemEx[0].getWidth() + 2), 4, 0);
        }
        GameCanvas.drawTextAligned(g, 0, "" + GameConfig.points, GameConfig.screenWidth / 2, 4, Graphics.HCENTER | Graphics.TOP);
    }

    public void keyPressed(int key)
    {
        // The left soft key or * opens screen 125, the in-game menu.
        if(key == -6 || key == '*')
        {
            canvas.changeScreen(125);
            return;
        }
        // A bomb takes 10 hit points from every enemy on the field.
        if(key == '0' && GameConfig.bombs > 0 && dying == 0)
        {
            // Spent even when no enemy is on the field.
            GameConfig.bombs--;
            for(int i = 0; i < enemies.length; i++)
            {
                if(enemies[i] != null && enemies[i].active)
                {
                    damage(i, 10);
                }
            }
        }
        // The arrows act as 2, 8, 4 and 6; the digits steer as they lie on the keypad.
        if(key == -1)
        {
            key = '2';
        }
        else if(key == -2)
        {
            key = '8';
        }
        else if(key == -3)
        {
            key = '4';
        }
        else if(key == -4)
        {
            key = '6';
        }
        if(key >= '1' && key <= '9')
        {
            // With k = key - '1', dx = k%3-1 and dy = k/3-1: '1' gives (-1,-1) up-left, '5' gives
            // (0,0) and stops, '8' gives (0,1) down.
            dx = (key - '1') % 3 - 1;
            dy = (key - '1') / 3 - 1;
        }
    }

    public void keyReleased(int key)
    {
        // Any release stops both axes, even while another steering key is held.
        dx = 0;
        dy = 0;
    }
}
