/*
 * Runs one timed side-scrolling shooter stage on a MIDP canvas: the owner calls update once per
 * frame and paint to draw, and forwards key presses and releases. Each update checks enemy shots
 * against the player, moves the player and lets it fire, then spawns, collides, moves and fires
 * enemies, then moves and culls enemy shots and player shots. It ends the stage with a fade once
 * the frame count nears endFrame. State lives in fixed-size static slot arrays, where null marks a
 * free slot: missiles for enemies, bombs for player shots and slashes for enemy shots. The shared
 * GameConfig counters hold energy, lives, points and weapon. The inner Player2, Bomb, Missile and
 * Slash classes carry position, timers and kind codes that the scene's branches read.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Side-scrolling shooter stage: enemies come in from the right and the player shoots them.
 */
public class BattleScene {

    // Per bomb kind; columns 2 and 3 are the hit box size, column 4 the damage dealt
    public static int[][] unitStats = new int[][]{
            {0,  9, 19,  6, 3},   // 0
            {0, 30, 320, 2, 3},   // 1
            {0, 30, 320, 2, 3},   // 2
            {0,  0, 17,  7, 8},   // 3
            {-3, 6, 22, 14, 2},   // 4
            {-2, 7, 23, 12, 2},   // 5
            {-1, 8, 24,  8, 2},   // 6
            { 0, 9, 25,  4, 2},   // 7
            { 1, 8, 24,  8, 2},   // 8
            { 2, 7, 23, 12, 2},   // 9
            { 3, 6, 22, 14, 2},   // 10
            {0,  0, 34, 58,10},   // 11
            {10, 0, 26,320,10},   // 12
            {0, 10, 240,36,10},   // 13
            {0,   0,108, 99,10}   // 14
    };

    /**
     * Static, so every BattleScene shares one reference; the constructor overwrites it for each
     * new scene.
     */
    public static GameCanvas canvas;

    /**
     * Also static and set by the constructor; spawn sizes and every draw call read their images
     * from it, so the image sets must be loaded before the first update or paint.
     */
    public static ImageLoader sprites;

    /**
     * Height of the top gate tile, used as the band at both top and bottom that the player must
     * not enter and that regular enemy spawn heights stay inside.
     */
    private int groundHeight;
    /**
     * Created in the constructor; its state and timer fields drive movement, dying and
     * invulnerability.
     */
    public static Player2 player;

    /**
     * Enemy slots, sized by GameConfig.sideEnemySlots when the class loads; null is a free slot.
     * Being static, the array and anything left in it carry over to a later BattleScene, since the
     * constructor does not clear it.
     */
    public static Missile[] missiles = new Missile[GameConfig.sideEnemySlots];

    /**
     * Player shot slots; the collision loop in updateMissiles reads bombs[0] before checking the
     * length, so the array needs at least one slot.
     */
    public static Bomb[] bombs = new Bomb[GameConfig.sideShotSlots];


    /**
     * Enemy shot slots; spawnSlash drops a new shot when every slot is taken.
     */
    public static Slash[] slashes = new Slash[GameConfig.sideFireSlots];


    /**
     * Frames since the scene started; it never wraps and is compared against endFrame both to stop
     * spawning and to end the stage.
     */
    private int frameCount;
    /**
     * Runs from 0 to 1000 and then restarts at 0; every fire, spawn and animation rate is a
     * remainder of it, so those patterns restart at the wrap.
     */
    private int tick = 0;
    /**
     * Number of live regular enemies (kinds 0 to 10); wave enemies (kinds 12 to 15) are neither
     * counted nor subtracted, so they never block regular spawns.
     */
    private int missileCount = 0;
    /**
     * Ticks between waves; starts at 50 and each wave lowers it by 4 down to a floor of 30.
     */
    private int fireInterval = 50;
    /**
     * Waves launched so far; its remainders modulo 6 and 8 choose the type of each wave.
     */
    private int waveCount = 0;
    /**
     * Offset of the background tiles, changed in paint; its parity also picks between two
     * animation frames in drawPlayer and drawBombs.
     */
    private int scrollX = 10;
    /**
     * Stage length in frames; spawning stops at it, and update ends the stage once frameCount is
     * within 100 frames of it.
     */
    private int endFrame = GameConfig.sideStageFrames;

    /**
     * Only randomRange draws from it.
     */
    Random rnd = new Random();

    /**
     * Image loading has to come first because the ground height and the player size below are read
     * from the loaded images. Music track 4 is recorded on the canvas and started looping after
     * the player exists.
     */
    public BattleScene(GameCanvas cv, ImageLoader sp) {
        canvas = cv;
        sprites = sp;
        sprites.loadUnnImages();
        sprites.loadDungeon2dImages();
        sprites.loadEmFireImages();
        groundHeight = sprites.imgDungeonGate[0].getHeight();

        // Anonymous subclass with an instance initializer: the inner braces run once Player2
        // construction finishes, placing the player at a quarter of the width and half the height
        // with the size of the middle pose sprite. Energy at or below 0 on entry is raised to 10,
        // so the stage never opens with an empty energy bar.
        player = new Player2(){{
            setX(GameConfig.screenWidth / 4);
            setY(GameConfig.screenHeight / 2);
            setWidth(sprites.imgDungeon2d[1].getWidth());
            setHeight(sprites.imgDungeon2d[1].getHeight());
            if(GameConfig.energy<=0)GameConfig.energy=10;
        }

            // Called from case 11 of updatePlayer once the death timer has run out and a life
            // remains.
            @Override
            public void respawn() {
                // Decrease the weapon level on respawn
                if(GameConfig.weaponLevel>0){
                    // weaponLevel drops by one per respawn and never goes below 0.
                    GameConfig.weaponLevel--;
                }else GameConfig.weaponLevel=0;

                System.out.println("chr3 init");

                // GameConfig.energy is what every damage path and the HUD bar read, and 100 fills
                // the 100-pixel bar exactly; setEnergy keeps the unit's own value in step.
                GameConfig.energy = 100;
                setEnergy(100);
                setX(GameConfig.screenWidth/4);
                setY(GameConfig.screenHeight/2);
                // Twenty frames of invulnerability: ramming and slash damage require timer 0, and
                // drawPlayer blinks while it is above 0.
                this.timer = 20;
            }

            @Override
            public void die() {
                // State 11 stops firing and key handling. Timer 7 feeds the explosion in
                // drawPlayer, where timer/3 gives 2, 2, 1, 1, 1, 0, 0 as it runs down, before case
                // 11 in updatePlayer charges the life.
                this.state = 11;
                this.timer = 7;

            }
        };
        BattleScene.canvas.musicTrack = 4;
        canvas.playMusic(4,true);

    }

    public void hook() { /* no-op */ }

    /**
     * Returns a value from min up to but not including max; max must be greater than min, since an
     * equal pair divides by zero. Example: randomRange(0, 11) yields 0 to 10.
     */
    private int randomRange(int min, int max){
        return min+Math.abs(rnd.nextInt())%(max-min);}

    // ---- Update & paint ----
    private void updateBombs() {
        // Moves every live player shot first, then frees its slot if it has expired or left the
        // screen.
        for(int i=0;i<bombs.length;i++){
            if(bombs[i]!=null){
                bombs[i].update();
                // Kind 14 is timed rather than moving, so it is freed when its countdown reaches 0
                // wherever it is.
                if(bombs[i].kind==14&&bombs[i].cooldown<=0){
                    bombs[i]=null;
                }else if(bombs[i].posY<=0|
                        bombs[i].posX<-30| bombs[i].posX>GameConfig.screenWidth
                        |bombs[i].posY>GameConfig.screenHeight){
                    // The non-short-circuit | evaluates all four edge tests; shots may go 30
                    // pixels past the left edge but none past the others. The beam (kind 2) is
                    // culled here too: it starts 22 pixels right of the player and gains 30 per
                    // update, so with the player at x 60 on a 240-wide screen posX runs 112, 142,
                    // 172, 202, 232, 262 and the slot is freed on the sixth update.
                    bombs[i]=null;
                }
            }
        }

    }
    /**
     * Works in three steps: spawn enemies while the stage runs, resolve player shots and ramming
     * then move and fire each enemy, and finally move and cull enemy shots. Collisions use enemy
     * positions from before this frame's move.
     */
    private void updateMissiles() {
        // spawn logic
        int maxMissiles = missiles.length;
        // Spawning stops at endFrame; enemies already on screen keep running.
        if (frameCount < endFrame) {
            // One regular enemy every third tick, and only while fewer are counted alive than
            // there are slots.
            if (missileCount < maxMissiles && tick % 3 == 0) {
                int y = randomRange(groundHeight, GameConfig.screenHeight - groundHeight);
                // randomRange excludes max, so the type is 0 to 10. type/6 and type%6 pick the
                // tile row and column, e.g. type 8 uses imgBossEx[1][2].
                int missileType = randomRange(0, 11);
                // The sprite width serves as the hit-box width and, halved and negated, as the
                // speed passed below, so wider enemies fly faster: a 24-pixel sprite moves 12
                // pixels left per update. Energy is (difficulty+1)*3, so at difficulty 0 one
                // normal bullet (damage 3) kills it.
                int size = sprites.imgBossEx[missileType / 6][missileType % 6].getWidth();
                int offset = -sprites.imgBossEx[missileType / 6][missileType % 6].getWidth() / 2;
                for (int i = 0; i < maxMissiles; i++) {
                    if (missiles[i] == null) {
                        missiles[i] = new Missile(this, GameConfig.screenWidth, y, size,
                                sprites.imgBossEx[missileType / 6][missileType % 6].getHeight(), (GameConfig.difficulty+1)*3, offset, missileType);
                        // Only raised when a free slot was found, so a full array leaves the count
                        // unchanged.
                        missileCount++;
                        break;
                    }
                }
            }
            // A wave starts when tick modulo the interval is 1; the interval runs 50, 46, 42, 38,
            // 34 and then stays at 30, so the gap narrows over the first waves.
            if (tick % fireInterval == 1) {
                fireInterval -= 4;
                if (fireInterval < 30) fireInterval = 30;
                // Wave type by waveCount: remainder 5 modulo 6 gives a boss, otherwise remainder 3
                // modulo 8 gives a turret pair, otherwise a formation of three. For example
                // waveCount 5 and 11 give bosses (11 also leaves 3 modulo 8, but the modulo-6 test
                // comes first), 3 and 19 give turret pairs, and 0, 1, 2 and 4 give formations.
                int wave = waveCount % 6;
                if (wave == 5) {
                    // Places one kind-15 boss at mid height in the first free slot, with energy
                    // (difficulty+1)*15 and speed 3 to the left; with no free slot the loop ends
                    // without spawning.
                    boolean run = true;
                    for (int i = 0; run; i++) {
                        if (i < maxMissiles) {
                            if (missiles[i] == null) {
                                int y = GameConfig.screenHeight / 2;
                                int missileType = 15;
                                Image snakeImage = sprites.imgDunFloor;
                                missiles[i] = new Missile(this, GameConfig.screenWidth,
                                        y, snakeImage.getWidth(), snakeImage.getHeight(), (GameConfig.difficulty+1)*15,
                                        -3, missileType);

                                run=false;
                            }

                        }else run=false;
                    }
                }else if (waveCount % 8 == 3) {
                    // Fills up to two free slots: the first gets a kind-13 turret at a quarter of
                    // the height, the second a kind-14 at three quarters. With only one free slot
                    // just the upper turret appears.
                    int freeCount = 0;
                    boolean run = true;
                    for (int i = 0; run; i++) {
                        if (i < maxMissiles) {
                            if (missiles[i] == null) {
                                int y = GameConfig.screenHeight / 4;
                                int missileType = 13;
                                if(freeCount==1){
                                    y = GameConfig.screenHeight / 4*3;
                                    missileType = 14;
                                }
                                Image snakeImage = sprites.imgDunWall;
                                missiles[i] = new Missile(this, GameConfig.screenWidth,
                                        y, snakeImage.getWidth(), snakeImage.getHeight(), (GameConfig.difficulty+1)*4,
                                        -3, missileType);
                                freeCount++;
                                if(freeCount==2)run=false;
                            }

                        }else run=false;
                    }
                }else {
                    // Three kind-12 enemies share one x; from a base y they sit at y+60, y+40 and
                    // y+20 as snakes counts 3, 2, 1, all moving 12 pixels left per update. Fewer
                    // free slots give fewer members.
                    int snakes = 3;
                    // The upper bound leaves room for the +60 offset, so the lowest member still
                    // starts above the bottom ground band.
                    int y = randomRange(groundHeight + 10, GameConfig.screenHeight - groundHeight - 60);
                    int missileType = 12;
                    Image snakeImage = sprites.imgDunObj2d[0];
                    int speed = 4 * 3;
                    for (int i = 0; i < maxMissiles; i++) {
                        if (missiles[i] == null) {

                                missiles[i] = new Missile(this, GameConfig.screenWidth,
                                        y + (snakes * 20), snakeImage.getWidth(), snakeImage.getHeight(), (GameConfig.difficulty+1)*4,
                                        -speed, missileType);
                            if (--snakes <= 0) break;
                        }
                    }
                }
                // Counted even when no slot was free, so a skipped wave still advances the type
                // cycle.
                waveCount++;
            }
        }

        // For each enemy, every player shot is tested while the enemy still has energy; once it
        // dies, later shots in the array pass by it and survive.
        for (int i = 0; i < maxMissiles; i++) {
            if (missiles[i] != null) {
                boolean run = true;
                int j = 0;
                while (run) {
                    if (bombs[j] != null && missiles[i].getEnergy()>0) {
                        // Damage comes from column 4 of the shot kind's row, e.g. 3 for a normal
                        // bullet and 8 for a pod bomb (kind 3).
                        int energy = unitStats[bombs[j].kind][4];
                        boolean hit = false;
                        // The beam is tested as a box centred halfway between the player and the
                        // right edge, as wide as that gap and phase*2+4 tall: player at x 60,
                        // screen 240, phase 3 gives centre 150, width 180, height 10. Its posX is
                        // ignored and it is not removed on a hit, so one beam damages every enemy
                        // it covers on every update it lives.
                        if (bombs[j].kind == 2) {
                            // the beam covers everything right of the player
                            hit = missiles[i].intersects(player.getX() + (GameConfig.screenWidth - player.getX()) / 2, player.getY(), GameConfig.screenWidth - player.getX(), bombs[j].phase * 2 + 4);
                        } else {
                            // Other shots use their table width and height and are freed on the
                            // first hit, so each damages one enemy at most.
                            hit = missiles[i].intersects(bombs[j].posX, bombs[j].posY, unitStats[bombs[j].kind][2], unitStats[bombs[j].kind][3]);
                            if(hit)bombs[j]=null;
                        }
                        if (hit) {
                            missiles[i].addEnergy(-energy);
                            // A kill adds the missile's starting energy to
                            // GameConfig.points and starts its death timer. Any other hit only sets
                            // the dead flag.
                            if(missiles[i].getEnergy()<=0&&missiles[i].timer==0){
                                missiles[i].startDeath();
                                GameConfig.points+=missiles[i].startEnergy;
                            }else missiles[i].dead=true;
                        }
                    }
                    j++;
                    if (j == bombs.length) run = false;
                }
                // Ramming is only checked against an enemy that still has energy and while the
                // player is not invulnerable.
                boolean hitChr = false;
                if (missiles[i] != null) {
                    if(missiles[i].getEnergy()>0){
                        if(player.timer==0)
                            hitChr =
                                    missiles[i].intersects(player.getX(), player.getY(), player.getWidth(), player.getHeight());
                    }
                }

                // Ramming counts only while player.timer is 0. It costs the missile 3 energy and
                // the player GameConfig.ramDamage energy, clamped at 0. Reaching 0 calls die.
                if (hitChr&&GameConfig.energy>0&&missiles[i]!=null) {
                    // At difficulty 0 a kind-12 enemy (energy 4) survives a ram with 1 energy and
                    // keeps flying, while a regular enemy (energy 3) is killed and scored.
                    int energy=3;
                    missiles[i].addEnergy(-energy);
                    if(missiles[i].getEnergy()<=0&&missiles[i].timer==0){
                        missiles[i].startDeath();
                        GameConfig.points+=missiles[i].startEnergy;
                    }else missiles[i].dead=true;
                    if(player.timer==0) GameConfig.energy-=(GameConfig.ramDamage);
                    if(GameConfig.energy<0) GameConfig.energy=0;
                    if (GameConfig.energy <= 0) player.die();
                }

                // A killed enemy keeps its slot until the explosion timer of 5 set by startDeath
                // has run down in update, so the explosion gets drawn; only then is the slot freed
                // and, for regular kinds, the count lowered.
                if(missiles[i].getEnergy()<=0&&missiles[i].timer<=0){
                    if(missiles[i].kind<12)missileCount--;
                    missiles[i]=null;
                }else{
                    missiles[i].update();
                    // Missile.update raises shot only for kinds above 12. Turrets fire one
                    // straight laser (slash type 0); the boss fires a fan of five moving shots,
                    // types 1 to 5. Shots start at the enemy's centre.
                    if(missiles[i].shot){
                        missiles[i].shot=false;
                        int kind = missiles[i].kind;
                        if(kind==13||kind==14){
                            spawnSlash(0, missiles[i].getX(),missiles[i].getY());
                        }else
                            if(kind==15){
                                for(int s2=0;s2<5;s2++)
                                    spawnSlash(s2+1, missiles[i].getX(),missiles[i].getY());
                            }
                    }
                    // Passing the left edge frees the slot; regular kinds also give back their
                    // count so another can spawn.
                    if (missiles[i].getX() < 0) {
                        if(missiles[i].kind<12)missileCount--;
                        missiles[i]=null;
                        System.gc();
                    }
                }
            }
        }
        // Enemy shots move here, after their collision check at the start of update. A laser (type
        // 0) is freed once its countdown of 2 reaches 0; moving shots are freed at the left, top
        // or bottom edge.
        for(int s=0;s<slashes.length;s++){
            if(slashes[s]!=null){
                slashes[s].update();
                if(slashes[s].type==0){
                    if(slashes[s].cooldown<=0)slashes[s]=null;
                }else{
                    if(slashes[s].x<=0|slashes[s].y>GameConfig.screenHeight|slashes[s].y<=0)
                        slashes[s]=null;
                }
            }
        }
    }



    /**
     * Takes the first free slot; when all are taken the shot is dropped.
     */
    private void spawnSlash(int type, int x, int y) {
        for (int sl = 0; sl < slashes.length; sl++) if (slashes[sl] == null) {
            slashes[sl] = new Slash(type, x, y);
            break;
        }
    }

    /**
     * Only tests enemy shots against the player; they move at the end of updateMissiles, so a shot
     * spawned there is first tested on the next frame.
     */
    private void updateSlashes() {
        for (int i = 0; i < slashes.length; i++) {
            if (slashes[i] != null) {
                boolean hitChr=false;
                // Each touching shot costs 5 energy. A laser is not removed on contact and is
                // tested on two frames, so it can cost up to 10.
                int energy=5;
                if(slashes[i].type==0){

                    // Passes half the slash x as the box position and the full slash x as its
                    // width, 3 pixels tall, to cover the laser line that drawSlashes draws from x
                    // 0 to the slash x.
                    hitChr=player.intersects(slashes[i].x/2, slashes[i].y, slashes[i].x, 3);
                }else{
                    // A moving shot hits only if its single point lies inside the player, and it
                    // is freed on contact even while the player is invulnerable and takes no
                    // damage.
                    hitChr=player.containsPoint(slashes[i].x, slashes[i].y);
                    if(hitChr){
                        slashes[i]=null;
                    }
                }

                if (hitChr&&GameConfig.energy>0) {
                    if(player.timer==0) GameConfig.energy-=(energy);
                    if(GameConfig.energy<0) GameConfig.energy=0;

                    if (GameConfig.energy <= 0) player.die();
                }
            }
        }
    }
    /**
     * Per-frame entry point. Enemy shots are tested before the player moves, and enemies are
     * resolved after the player has fired, so new player shots can hit enemies on the frame they
     * appear.
     */
    public void update() {
        if (tick < 1000) tick++; else tick = 0;
        frameCount++;

        updateSlashes();
        updatePlayer(); updateMissiles(); updateBombs();
        // The end triggers 100 frames before endFrame. After setting canvas.fadeLevel to 11 it
        // forces ten immediate repaints 100 ms apart, blocking the calling thread for about a
        // second, and then asks the canvas to end the stage.
        if (frameCount + 100 > endFrame) {
            canvas.fadeLevel = 11;
            for (int i = 0; i < 10; i++) {
                canvas.repaint(); canvas.serviceRepaints();
                try { Thread.sleep(100); System.out.println("flash light"); } catch (Exception ignore) {}
            }

            canvas.endStage();
        }
    }

    /**
     * Fires and drops pod bombs on tick multiples, applies the movement for the state set by the
     * keys, runs the death and respawn sequence, and then keeps the player out of the ground bands
     * and on screen.
     */
    private void updatePlayer() {
        int step = GameConfig.moveStep;
        // timer counts the death animation in state 11 and invulnerability afterwards; it stops at
        // 0.
        if (player.timer > 0) player.timer--;

        if(player.state!=11){
            // Fire rate depends on GameConfig.weapon. With 1, bullets go every 10+2*weaponLevel ticks
            // (14 at weaponLevel 2). With 2, every 8 ticks. Otherwise, every 5 ticks.
            if(GameConfig.weapon==1){
                if (tick % (10+GameConfig.weaponLevel*2)== 0) fireWeapon();
            }else if(GameConfig.weapon==2){
                if (tick % (8)== 0) fireWeapon();
            }else
                if (tick % 5 == 0) fireWeapon();

            // Pods drop kind-3 bombs every 10 ticks: 1 pod asks dropBombs for 2, 2 pods ask for 4.
            if(GameConfig.pods>0){
                if(GameConfig.pods==1){
                    if (tick % 10 == 0) dropBombs(2);
                }else if(GameConfig.pods==2){
                    if (tick % 10 == 0) dropBombs(4);
                }
            }
        }
        // States 1 to 9 follow the phone keypad layout, with 5 meaning no movement; 11 is dying
        // and 12 the wait after respawn. Diagonals move step pixels on both axes, so they cover
        // more ground than straight moves.
        switch (player.state) {
            case 1:
                player.translateX(-step);
                player.translateY(-step);
                break;
            case 2:
                player.translateY(-step);
                break;
            case 3:
                player.translateX(step);
                player.translateY(-step);
                break;
            case 4:
                player.translateX(-step);
                break;
            case 6:
                player.translateX(step);
                break;
            case 7:
                player.translateX(-step);
                player.translateY(step);
                break;
            case 8:
                player.translateY(step);
                break;
            case 9:
                player.translateX(step);
                player.translateY(step);
                break;
            case 11:
                // Lives are spent only when lifeLoss is 1. The break on game over leaves only the
                // switch, so the bounds checks below still run.
                if (player.timer <= 0) {
                    if(GameConfig.lifeLoss==1)GameConfig.lives--;
                    if (GameConfig.lives <= 0) {
                        canvas.gameOver();
                        break;
                    }
                    player.respawn();
                    player.state = 12;
                }
                break;
            // After respawn the player stays in state 12 until the 20-frame timer ends; a key
            // press or release can replace the state sooner, but invulnerability lives in timer,
            // not in the state.
            case 12:
                if (player.timer <= 0)
                    player.state = 0;
                break;
        }

        // Touching the top or bottom band pushes the player 10 pixels back inside and costs 30
        // energy, clamped at 0, with death at 0. Unlike ramming and slashes this ignores
        // player.timer, so it also hurts while invulnerable.
        boolean hit=false;
        if (player.getY() < groundHeight) {hit=true;
            player.setY(groundHeight+10);}
        else if (player.getY() > GameConfig.screenHeight  -groundHeight) {hit=true;
            player.setY(GameConfig.screenHeight  -groundHeight -10);}
        if(GameConfig.energy>0&&hit==true){
            GameConfig.energy-=30;
            if(GameConfig.energy<0) GameConfig.energy=0;

            if (GameConfig.energy <= 0) player.die();
        }
        // Then the centre is clamped so half the sprite stays on screen horizontally and
        // vertically.
        if (player.getX() + player.getWidth() / 2 > GameConfig.screenWidth) {
            player.setX(GameConfig.screenWidth - player.getWidth() / 2);
        } else if (player.getX() - player.getWidth() / 2 < 0) {
            player.setX(player.getWidth() / 2);
        }
        if (player.getY() + player.getHeight() / 2 >  GameConfig.screenHeight) {
            player.setY( GameConfig.screenHeight - player.getHeight() / 2);
        } else if (player.getY() - player.getHeight() / 2 < 0) {
            player.setY(player.getHeight() / 2);
        }
    }

// ---- Input ----

    public void onKeyPressed(int key) {
        // Input is ignored while dying. Negative codes and keypad digits map to the same movement
        // states.
        if (player.state != 11) {
            if ((key == -3) || (key == '4')) player.state = 4;
            else if ((key == -4) || (key == '6')) player.state = 6;
            else if ((key == -5) || (key == '5')) player.state = 5;
            else if ((key == -1) || (key == '2')) player.state = 2;
            else if ((key == -2) || (key == '8')) player.state = 8;
            else if (key == '1') player.state = 1;
            else if (key == '7') player.state = 7;
            else if (key == '3') player.state = 3;
            else if (key == '9') player.state = 9;
            else if (key=='0');
            else if ((key == -6) || (key == '*')) {
                // Key -6 or '*' calls canvas.changeScreen(125) and leaves the player state
                // unchanged.
                canvas.changeScreen(125);
            }
        }
    }

    /**
     * Any release stops movement, so holding two keys and releasing one stops the player.
     */
    public void onKeyReleased(int key) {
        try {
            if (player.state != 11) player.state = 0;
        } catch (Exception e) {
            System.out.println("3d dun key err:" + e);
        }
    }

    /* ---------------- RENDER ---------------- */
    public void paint(Graphics g) {
        // Any exception while drawing is caught here, skipping the rest of that frame.
        try {
            g.setColor(0x000000); g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            // scrollX moves 3 pixels left per paint and wraps into 0 up to gsw-1; tiles are
            // anchored by their right edge at scrollX + x*gsw. With a 240-wide screen and 64-pixel
            // tiles, 240/64+2 = 5 tiles give right edges up to scrollX+256, covering the width.
            // The scroll advances per paint, not per update.
            int gsw = sprites.imgDungeonGate[0].getWidth();
            scrollX-=3;
            if(scrollX<0)scrollX+=gsw;
            for(int x=0;x<GameConfig.screenWidth/gsw+2;x++){
                g.drawImage(sprites.imgDungeonGate[0], scrollX+x*gsw, 0, Graphics.RIGHT | Graphics.TOP);
                g.drawImage(sprites.imgDungeonGate[1], scrollX+x*gsw, GameConfig.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            }
            // Dead enemies of every kind use the same three-frame explosion from enemy20[1]. Live
            // ones are drawn by kind: regular kinds use their imgBossEx tile, kind 12 alternates
            // imgDunObj2d frames, and the boss and turrets add an alternating imgDunDoor sprite at
            // their right side.
            for (int i = 0; i < missiles.length; i++) {
                if (missiles[i] != null) {
                    int mx=missiles[i].getX();
                    int my=missiles[i].getY();
                    int mk=missiles[i].kind;
                    if(mk<12){
                        if(missiles[i].getEnergy()<=0){
                            // frame is timer/2 capped at 2. As timer runs from 5 down to 1 this
                            // picks explosion frames 0, 0, 1, 1, 2, since the index is 2-frame.
                            int frame=missiles[i].timer/2;
                            if(frame>2)frame=2;
                            if(frame<0)frame=0;
                            g.drawImage(sprites.enemy20[1][2-frame], missiles[i].getX(),
                                    missiles[i].getY(),Graphics.HCENTER | Graphics.VCENTER);
                        }else

                            g.drawImage(sprites.imgBossEx[mk/6][mk%6], mx, my, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    else if(mk==12){

                        if(missiles[i].getEnergy()<=0){
                            int frame=missiles[i].timer/2;
                            if(frame>2)frame=2;
                            if(frame<0)frame=0;
                            g.drawImage(sprites.enemy20[1][2-frame], missiles[i].getX(),
                                    missiles[i].getY(),Graphics.HCENTER | Graphics.VCENTER);
                        }else

                            g.drawImage(sprites.imgDunObj2d[tick%2], mx, my, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    else if(mk==15){
                        if(missiles[i].getEnergy()<=0){
                            int frame=missiles[i].timer/2;
                            if(frame>2)frame=2;
                            if(frame<0)frame=0;
                            g.drawImage(sprites.enemy20[1][2-frame], missiles[i].getX(),
                                    missiles[i].getY(),Graphics.HCENTER | Graphics.VCENTER);
                        }else{
                            // The boss body is centred on its position; the flickering image
                            // starts 2 pixels inside its right edge.
                            g.drawImage(sprites.imgDunFloor, mx, my, Graphics.HCENTER | Graphics.VCENTER);
                            g.drawImage(sprites.imgDunDoor[tick%2]
                                    , mx+sprites.imgDunFloor.getWidth()/2-2,
                                    my,Graphics.LEFT | Graphics.VCENTER);

                        }
                    }
                    else if(mk==13||mk==14){
                        if(missiles[i].getEnergy()<=0){
                            int frame=missiles[i].timer/2;
                            if(frame>2)frame=2;
                            if(frame<0)frame=0;
                            g.drawImage(sprites.enemy20[1][2-frame], missiles[i].getX(),
                                    missiles[i].getY(),Graphics.HCENTER | Graphics.VCENTER);
                        }else{
                            // The turret's flickering image starts at its right edge, 2 pixels
                            // higher than its centre.
                            g.drawImage(sprites.imgDunWall, mx, my, Graphics.HCENTER | Graphics.VCENTER);

                            g.drawImage(sprites.imgDunDoor[tick%2]
                                    , mx+sprites.imgDunWall.getWidth()/2,
                                    my-2,Graphics.LEFT | Graphics.VCENTER);

                        }
                    }
                }
            }

            // Player shots are drawn under the player, enemy shots and the HUD over it.
            drawBombs(g);
            drawPlayer(g);
            drawSlashes(g);

            drawHud(g);
        } catch (Exception e) {
        }
    }

    private void drawSlashes(Graphics g) {
        for(int s=0;s<slashes.length;s++){
            if(slashes[s]!=null){
                // Laser: a white line from the left edge to the shooter at its y, with lines one
                // pixel above and below whose colour switches on tick%3.
                if(slashes[s].type==0){
                    g.setColor(0xffffff);
                    g.drawLine(0, slashes[s].y, slashes[s].x, slashes[s].y);
                    if(tick%3==1)g.setColor(0x08983c);
                    else g.setColor(0x082afc);
                    g.drawLine(0, slashes[s].y-1, slashes[s].x, slashes[s].y-1);
                    g.drawLine(0, slashes[s].y+1, slashes[s].x, slashes[s].y+1);
                }else{
                    // Moving shots swap between two smoke frames, showing frame 1 on one tick in
                    // three.
                    if(tick%3==1)
                        g.drawImage(sprites.imgSmoke[1], slashes[s].x, slashes[s].y,
                                Graphics.HCENTER | Graphics.VCENTER);
                    else
                        g.drawImage(sprites.imgSmoke[0], slashes[s].x, slashes[s].y,
                                Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    /**
     * The energy bar is 100 pixels wide, centred, 10 pixels above the bottom, so energy maps one
     * to one onto pixels: grey track, green fill as wide as energy, a lighter line through its
     * middle row, and a black outline drawn last.
     */
    private void drawHud(Graphics g) {
        g.setColor(112,111,82);
        g.fillRect(GameConfig.screenWidth/2-50,
                GameConfig.screenHeight-10,100,6);
        g.setColor(76,187,4);
        g.fillRect(GameConfig.screenWidth/2-50,
                GameConfig.screenHeight-10,GameConfig.energy,6);
        g.setColor(181,253,171);
        g.drawLine(GameConfig.screenWidth/2-50, GameConfig.screenHeight-10+3,
                GameConfig.screenWidth/2-50+GameConfig.energy-1, GameConfig.screenHeight-10+3);

        g.setColor(0x000000);
        g.drawRect(GameConfig.screenWidth/2-50,
                GameConfig.screenHeight-10,100,6);

        g.setColor(0xff0000);
        g.drawLine(4, GameConfig.screenHeight-6, 11, GameConfig.screenHeight-6);
        g.drawLine(5, GameConfig.screenHeight-5, 10, GameConfig.screenHeight-5);
        g.drawLine(7, GameConfig.screenHeight-4, 8, GameConfig.screenHeight-4);

        g.setColor(0x000000);
        // One icon per bomb in GameConfig.bombs, left to right from x 5 with 2-pixel gaps.
        for(int i=0;i<GameConfig.bombs;i++){
            g.drawImage(sprites.itemEx[1],
                    5+(sprites.itemEx[1].getWidth()+2)*i, 5,
                    Graphics.LEFT | Graphics.TOP);
        }
        // One life icon fewer than lives is drawn, laid out leftward from the right side.
        for(int i=0;i<GameConfig.lives-1;i++){
            // Icon i has its left edge at screenWidth - i*iconWidth - screenWidth/8; anchor 0 is
            // treated by MIDP as TOP|LEFT. With a 240-wide screen and 16-pixel icons the left
            // edges are 210, 194, 178.
            g.drawImage(sprites.itemEx[0], GameConfig.screenWidth-i*
                    sprites.itemEx[0].getWidth()
                    -GameConfig.screenWidth/8, 3,0);
        }
    }

    private void drawPlayer(Graphics g) {
        // While dying, the frame is timer/3 capped at 2 and drawn at index 2-frame, so the images
        // advance as the timer falls; state 11 is tested first, so a dying player never blinks.
        if(player.state==11){
            int x = player.getX(), y = player.getY();
            int frame=player.timer/3;
            if(frame>2)frame=2;
            g.drawImage(sprites.imgItemEx[2-frame], x, y,
                    Graphics.HCENTER | Graphics.VCENTER);
        }else if(player.timer>0 && tick % 3 < 2){
            // blink while invulnerable
            return;
        }else{
            // Up keys (states 1 to 3) use pose 0, down keys (7 to 9) pose 2, and every other state
            // pose 1.
            if(GameConfig.energy>0){
                int pose;
                if (player.state == 1 || player.state == 2 || player.state == 3)
                    pose = 0;
                else if(player.state == 7 || player.state == 8 || player.state == 9)
                    pose=2;
                else pose = 1;
                // The exhaust image comes from imgDunMap2d row 0 when moving vertically and row 1
                // otherwise, alternates with scrollX parity, and ends 13 pixels left of the ship
                // centre.
                if(pose==0||pose==2)
                    g.drawImage(sprites.imgDunMap2d[0][scrollX%2], player.getX()-13,
                           player.getY(), Graphics.RIGHT | Graphics.VCENTER);
                else g.drawImage(sprites.imgDunMap2d[1][scrollX%2], player.getX()-13,
                        player.getY(), Graphics.RIGHT | Graphics.VCENTER);
                g.drawImage(sprites.imgDungeon2d[pose], player.getX(), player.getY(),
                        Graphics.HCENTER | Graphics.VCENTER);
            }else{
                // With no energy left outside state 11, the same explosion frames are shown.
                int x = player.getX(), y = player.getY();
                int frame=player.timer/3;
                if(frame>2)frame=2;
                g.drawImage(sprites.imgItemEx[2-frame], x, y,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }

    }

    private void drawBombs(Graphics g) {
        try{
            for (int i = 0; i < bombs.length; i++) {
                if (bombs[i] != null) {
                    if (bombs[i].kind == 0) {
                        g.drawImage(sprites.imgEfire, bombs[i].posX, bombs[i].posY,
                                Graphics.HCENTER | Graphics.VCENTER);
                    } else if (bombs[i].kind == 2) {

                        // The beam is redrawn from the player's current position as phase pairs of
                        // lines, j pixels above and below, each starting j pixels further right.
                        // Red drops by 255/phase per line: with phase 3 the lines have red 255,
                        // 170, 85, with green 170 and blue 255.
                        for (int j = 0; j < bombs[i].phase; j++) {
                            g.setColor((255-(255/bombs[i].phase)*j), (255-(255/bombs[i].phase)), 255);
                            g.
                                    drawLine(
                                            player.getX() + j,
                                            player.getY() - j,

                                            GameConfig.screenWidth, player.getY() - j);
                            g.
                                    drawLine(
                                            player.getX() + j,
                                            player.getY() + j,

                                            GameConfig.screenWidth, player.getY() + j);
                        }
                    } else if (bombs[i].kind == 3) {
                        // Pod bombs alternate two frames with scrollX parity.
                        g.drawImage(sprites.imgSmallFire[scrollX%2], bombs[i].posX, bombs[i].posY,
                                Graphics.HCENTER | Graphics.VCENTER);
                    } else if (bombs[i].kind == 4 ||
                            bombs[i].kind== 5 ||
                            bombs[i].kind == 6 ||
                            bombs[i].kind == 7 ||
                            bombs[i].kind == 8
                            || bombs[i].kind==9
                            || bombs[i].kind==10) {
                        // Spread kinds 4 to 10 index imgBurn 0 to 6.
                        g.drawImage(sprites.imgBurn[bombs[i].kind-4], bombs[i].posX,
                                bombs[i].posY, Graphics.HCENTER | Graphics.VCENTER);
                    }else if (bombs[i].kind == 11) {
                        g.drawImage(sprites.imgSpark[scrollX%2], bombs[i].posX,
                                bombs[i].posY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    else if (bombs[i].kind == 12) {
                        g.drawImage(sprites.imgFlash, bombs[i].posX,
                                bombs[i].posY, Graphics.HCENTER | Graphics.VCENTER);

                    }else if (bombs[i].kind == 13) {
                        g.drawImage(sprites.imgEMP, bombs[i].posX,
                                bombs[i].posY, Graphics.HCENTER | Graphics.VCENTER);

                    }else if (bombs[i].kind == 14) {
                        try{
                            int frame;
                            int countdown=bombs[i].cooldown;
                            // The kind-14 countdown runs from 6, and updateBombs removes the bomb
                            // at 0. enemy20[3] index 0 shows at 6, index 1 at 5 and 4, and
                            // index 2 below 4.
                            if(countdown==6) {
                                frame = 2;
                            }
                            else if(countdown==5||countdown==4) {
                                frame = 1;
                            }
                            else if(countdown<4) {
                                frame = 0;
                            }
                            else frame = 2;
                            g.drawImage(sprites.enemy20[3][2-frame], bombs[i].posX, bombs[i].posY,
                                    Graphics.HCENTER | Graphics.VCENTER);
                        }catch(Exception er){
                            System.out.println("bomb err:"+er);
                        }

                    }
                }
            }
        }catch(Exception e){
            System.out.println("fire ddraw err:"+e);
        }
    }

    /**
     * state holds the keypad direction (0 when idle), 11 while dying and 12 while waiting after
     * respawn; timer counts down once per frame in updatePlayer. respawn and die are empty here
     * and filled in by the constructor's subclass.
     */
    class Player2 extends Unit {
        public int state;
        public int timer;

        public void respawn() {
        }

        public void die() {
        }
    }

    /**
     * posX and posY are the centre used for collisions; velX is added on each update for moving
     * kinds; phase is the beam's half thickness; cooldown is the countdown for kind 14.
     */
    class Bomb {
        int posX, posY, velX, kind;
        BattleScene mgr;
        int phase;

        int cooldown;

        Bomb(BattleScene mgr, int x, int y, int kind) {
            this.mgr = mgr;
            this.kind = kind;
            this.posX = x;
            this.posY = y;

                // Each kind sets its speed and an offset from the firing point. Spread kinds 6 and
                // 7 start 30 pixels above and below at speed 30, 8 and 9 start 15 pixels off at
                // speed 25; kinds 4, 5, 10 and 11 keep the firing height, and 4, 5 and 11 move
                // only 5 pixels per update. Kinds 1, 12 and 13 get no speed.
                if (kind == 0) // normal bullet
                {
                    velX = 20;
                } else if (kind == 2) // beam
                {
                    // fireWeapon passes x+12, so the beam starts 22 pixels right of the player;
                    // fireWeapon then overwrites phase by weapon level.
                    posX += 10;
                    phase = 3;
                    velX = 30;
                } else if (kind == 3) {
                    // Pod bombs travel left 5 pixels per update.
                    velX = -5;
                    cooldown = 5;

                }else if (kind ==4) {
                    velX = 5;
                    posX-=5;

                }else if (kind ==5) {
                    velX = 5;
                    posX+=5;

                }else if (kind ==6) {
                    velX = 30;
                    posY-=30;

                }else if (kind ==7) {
                    velX = 30;
                    posY+=30;

                }else if (kind ==8) {
                    velX = 25;
                    posY-=15;

                }else if (kind ==9) {
                    velX = 25;
                    posY+=15;

                }else if (kind ==10) {
                    velX = 20;
                    posX-=5;

                }else if (kind ==11) {
                    velX = 5;
                    posX-=5;

                }else if (kind ==14) {
                    velX = 3;
                    cooldown = 6;
                }
        }

        /**
         * Kind 14 only counts down and never moves; kinds 1, 12 and 13 match no case and keep
         * their position; every other kind falls through to the shared move by velX.
         */
        void update() {
            switch (kind) {
                    case 0:
                    posX += velX;


                    break;
                case 14:

                    if(cooldown>0)cooldown--;


                    break;

                case 2:

                case 4:

                case 5:

                case 6:

                case 7:

                case 8:

                case 9:

                case 10:
                case 11:

                case 3:
                    posX += velX;


                    break;

            }
        }
    }

    /**
     * Weapon 0 fires 2, 4 or 6 straight bullets by weaponLevel, in pairs mirrored about the
     * player, each pair 8 pixels further apart and 3 pixels further back; weapon 1 fires one beam;
     * weapon 2 fires 3, 5 or 7 spread shots. Slots are taken in index order, and fewer shots are
     * fired when free slots run out.
     */
    private void fireWeapon() {
        int count=0;
        if(GameConfig.weapon==0){
            if(GameConfig.weaponLevel==0)
                count=2;
            else if(GameConfig.weaponLevel==1)
                count=4;
            else if(GameConfig.weaponLevel==2)
                count=6;
            boolean loop=true;
            // The loop stops once count shots exist or the last index is reached; the empty if
            // body just keeps it going.
            for (int i = 0, c=0; loop; i++) {
                if(bombs[i] == null) {
                    if(c==0)
                        bombs[i] = new Bomb(this, player.getX(), player.getY()-4, 0);
                    else if(c==1)
                        bombs[i] = new Bomb(this, player.getX(), player.getY()+4, 0);
                    else if(c==2)
                        bombs[i] = new Bomb(this, player.getX()-3, player.getY()-12, 0);
                    else if(c==3)
                        bombs[i] = new Bomb(this, player.getX()-3, player.getY()+12, 0);
                    else if(c==4)
                        bombs[i] = new Bomb(this, player.getX()-6, player.getY()-20, 0);
                    else if(c==5)
                        bombs[i] = new Bomb(this, player.getX()-6, player.getY()+20, 0);
                    c++;
                }
                if(i+1<bombs.length&&c!=count){
                }else loop=false;
            }
        }else

            if(GameConfig.weapon==1){
            for(int i=0;i<bombs.length;i++){
                if(bombs[i]==null){
                    bombs[i] = new Bomb(this, player.getX() + 12, player.getY(), 2);
                    // Beam thickness grows with weaponLevel: 3, 6 or 9 lines on each side.
                    if(GameConfig.weaponLevel==0)bombs[i].phase = 3;
                    else if(GameConfig.weaponLevel==1)bombs[i].phase = 6;
                    else if(GameConfig.weaponLevel==2)bombs[i].phase = 9;
                    break;
                }
            }
        }else if(GameConfig.weapon==2){
            // Spread shots are added in kind order 7, 6, 8, 5, 9, 4, 10, so level 0 fires the two
            // 30-pixel offsets and the upper 15-pixel one.
            if(GameConfig.weaponLevel==0)
                count=3;
            else if(GameConfig.weaponLevel==1)
                count=5;
            else if(GameConfig.weaponLevel==2)
                count=7;
            boolean loop=true;
            for (int i = 0, c=0; loop; i++) {
                if(bombs[i] == null) {
                    System.out.println("fire"+c);
                    if(c==0)
                        bombs[i] = new Bomb(this, player.getX(), player.getY(), 7);
                    else if(c==1)
                        bombs[i] = new Bomb(this, player.getX(), player.getY(), 6);
                    else if(c==2)
                        bombs[i] = new Bomb(this, player.getX(), player.getY(), 8);
                    else if(c==3)
                        bombs[i] = new Bomb(this, player.getX(), player.getY(), 5);
                    else if(c==4)
                        bombs[i] = new Bomb(this, player.getX(), player.getY(), 9);
                    else if(c==5)
                        bombs[i] = new Bomb(this, player.getX(), player.getY(), 4);
                    else
                        if(c==6)
                            bombs[i] = new Bomb(this, player.getX(), player.getY(), 10);
                    c++;
                }
                if(i+1<bombs.length&&c!=count){
                }else loop=false;
            }

        }
    }

    /**
     * Pod bombs go 10 pixels behind, 10 pixels ahead and 30 pixels behind the player, filling free
     * slots in index order and stopping after count free slots have been visited.
     */
    private void dropBombs(int count) {
        for(int i=0,c=0;i<bombs.length;i++){
            if(bombs[i]==null){
                if(c==0)
                    bombs[i] = new Bomb(this, player.getX()-10, player.getY(),3);
                else if(c==1)
                    bombs[i] = new Bomb(this, player.getX()+10, player.getY(),3);
                else if(c==2)
                    bombs[i] = new Bomb(this, player.getX()-30, player.getY(),3);
                c++;
                if(c==count)break;
            }
        }
    }

    /**
     * x and y are the centre; kinds 0 to 10 are regular enemies, 12 formation members, 13 and 14
     * turrets and 15 the boss. timer is the explosion countdown, and cooldown and shot drive
     * firing for kinds above 12.
     */
    class Missile{
        int startEnergy, width, x, y, kind;
        int speed, timer;
        public boolean dead;
        int height;
        public int energy;
        BattleScene sc;
        /**
         * speed is added to x every frame, and negative values move left. startEnergy keeps the
         * starting energy for the kill credit.
         */
        Missile(BattleScene scene, int x, int y, int w, int h, int energy, int speed, int kind) {
            sc = scene;
            this.x = x; this.y = y; this.width = w; height=h; this.energy=energy;this.startEnergy = energy;
            this.kind = kind;
            this.speed=speed;
            // The first shot comes on the fifth update, since update counts this down by one and
            // fires when it reaches 0.
            cooldown=5;


        }

        public int getEnergy() {
            return energy;
        }
        public void addEnergy(int i) {
            energy+=i;
        }

        public void update() {
            // a dying unit only runs down its explosion timer
            if(timer>0){
                timer--;
                return;
            }
            // After moving, kinds above 12 count cooldown down and raise shot at 0; updateMissiles
            // clears it after spawning the shots. The reload is 10 - difficulty, at least 5: every
            // 10 updates at difficulty 0, every 5 at difficulty 5 or more.
            x += speed;

            if(kind>12){
                if(cooldown>0)cooldown--;
                if(cooldown<=0){
                    this.shot=true;
                    cooldown=10-GameConfig.difficulty*1;
                    if(cooldown<5)cooldown=5;
                }
            }
        }

        public int getX() {
            return x;
        }
        public int getY() {
            return y;
        }

        // boxes are centred on their positions
        boolean intersects(int x1, int y1, int w, int h) {
            // Overlap holds when twice the centre distance is below the summed sizes on both axes.
            // An enemy 20 wide at x 100 and a bullet box 19 wide at x 112 give 12*2 = 24 < 39, so
            // they overlap horizontally; touching edges do not count.
            return Math.abs(this.getX()-x1)*2<this.width+w&&Math.abs(this.getY()-y1)*2<this.height+h;
        }

        /**
         * A timer of 5 gives the explosion frames painted before updateMissiles frees the slot.
         */
        public void startDeath() {
            timer=5;
            dead=true;
        }

        public int cooldown;
        public boolean shot;
    }

    /**
     * Type 0 is a stationary laser that lasts while its cooldown counts down from 2; types 1 to 5
     * fly left in a fan.
     */
    class Slash{

            private int size;
            public int x,y;
            public int type;
            public int cooldown;
            Slash(int type, int x, int y){
                size=8;
                this.type=type;
                this.x=x;this.y=y;
                if(type==0)cooldown=2;
            }

        /**
         * Types 1 to 5 subtract dx and dy on each update: type 1 goes 4 left and 4 up, type 3 8
         * straight left, type 5 4 left and 4 down, with 2 and 4 in between. Type 0 does not move.
         */
        public void update() {
            int dx=0,dy=0;
            if(this.type==0){
                if(cooldown>0)cooldown--;
            }else if(this.type==1){
                dx=4;dy=4;
            }else if(this.type==2){
                dx=6;dy=2;
            }else if(this.type==3){
                dx=8;dy=0;
            }else if(this.type==4){
                dx=6;dy=-2;
            }else if(this.type==5){
                dx=4;dy=-4;
            }

            this.x-=dx;
            this.y-=dy;

        }
    }
}
