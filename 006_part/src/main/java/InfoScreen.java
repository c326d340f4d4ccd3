/*
 * Runs one pseudo-3D shooting stage: update advances the game state and paint draws it. Both share
 * static enemy and bullet slot arrays, the player sprite and the crosshair position. paint
 * recomputes center; update reads it for the lock-on test, and fire uses it as the shot's target.
 * Key handlers only set player.state, which updatePlayer turns into movement or the death and
 * revive sequence. tickCounter grows each update. Once it passes flashThreshold the stage flashes,
 * spawning stops, and paint later ends the stage through the canvas.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class InfoScreen {

    /**
     * Set once tickCounter passes flashThreshold and never cleared here. It stops spawning, thins
     * the background bands and drives the end-of-stage sequence in paint.
     */
    private boolean flashing = false;
    /**
     * Tick count at which the flash phase begins, read from GameConfig when the screen is built.
     */
    private int flashThreshold = GameConfig.depthStageTicks;
    /**
     * Shot energy, also used as the pixel width of the power bar. fire spends (difficulty+1)*10
     * per shot and updatePlayer refills 5 per update, capped at 100.
     */
    private int powerLevel = 100;
    private int screenWidth = GameConfig.screenWidth;
    private int screenHeight = GameConfig.screenHeight;
    /**
     * Amount added to tickCounter each update. updatePlayer lowers it by one per update down to 1,
     * unless the state is 15.
     */
    public int tickStep = 1;
    /**
     * Crosshair position {x, y}. paint recomputes it each frame as a point between the player and
     * the screen middle.
     */
    private int[] center = new int[2];
    /**
     * True when a live enemy lay inside the lock box during the last update; fire then explodes
     * enemies[lockIndex].
     */
    private boolean targetLocked = false;
    /**
     * The lock box spans 40 by 30 pixels around center, and its edges are exclusive.
     */
    private static int lockHalfWidth = 20;
    private static int lockHalfHeight = 15;
    /**
     * Slot of the last enemy found in the lock box. It is static, so every InfoScreen shares it,
     * and it keeps its value after that enemy leaves.
     */
    private static int lockIndex = 10;
    /**
     * Frames left of the lock-on zoom animation. update sets it to 3 and paint counts it down by
     * one per frame.
     */
    private static int lockFlash = 0;
    /**
     * Fixed enemy slots. A null slot is free, and update may fill it through spawnEnemy.
     */
    public static Enemy[] enemies = new Enemy[GameConfig.depthEnemySlots];
    /**
     * Up to 30 shots. fire takes the first null slot.
     */
    public static Bullet[] bullets = new Bullet[30];
    public static PlayerSprite player;
    /**
     * Stage clock. It grows by tickStep per update and, while flashing, by 2 per paint; maxEnemies
     * is a third of it.
     */
    private int tickCounter = 0;
    Random random = new Random();
    /**
     * Set when the flash sequence finishes; update and paint then return at once.
     */
    private boolean ended = false;
    public static GameCanvas canvas;
    public static ImageLoader resources;
    /**
     * Occupied enemy slots, raised by spawnEnemy and lowered whenever a slot is freed. It is
     * compared against maxEnemies before each spawn.
     */
    private int enemyCount = 0;
    private int maxEnemies = 0;
    /**
     * When set, paint draws imgItemEx[2] over the player once and clears it.
     */
    private boolean showTick = false;

    /**
     * Stores the canvas and image loader in static fields, loads the two image groups this screen
     * draws, and places the player at the screen centre. It then starts music track 4. The player
     * gets no size here; placePlayer sets it.
     */
    public InfoScreen(GameCanvas game, ImageLoader images) {
        canvas = game;
        resources = images;
        images.loadUnnImages();
        images.loadDungeon3dImages();
        player = new PlayerSprite(this, screenWidth / 2, screenHeight / 2);
        center[0] = screenWidth / 2;
        center[1] = screenHeight / 2;
        canvas.musicTrack = 4;
        canvas.playMusic(4, true);
    }

    /**
     * Sizes the player from imgDungeon2d[1], so the loader must already hold that image.
     */
    public void placePlayer() {
        // The hitbox is 3/4 of the imgDungeon2d[1] image, so 32 px becomes 24.
        player.setWidth(resources.imgDungeon2d[1].getWidth() * 3 / 4);
        player.setHeight(resources.imgDungeon2d[1].getHeight() * 3 / 4);
    }

    /**
     * Advances one step: it ticks the clock, moves the player and ages the bullets. It then walks
     * every enemy slot to move, lock, collide, expire or spawn. Any exception is caught and
     * printed with tick, which shows the last stage reached.
     */
    public void update() {
        int tick = 0;
        if (ended) {
            return;
        }
        try {
            // Once the clock passes flashThreshold, the stage enters its flashing end phase for
            // good.
            tickCounter += tickStep;
            if (tickCounter > flashThreshold) {
                if (!flashing) {
                }
                flashing = true;
            }
            tick = 1;
            updatePlayer();
            // The spawn cap grows with time: at tickCounter 30, up to 10 enemies may be live,
            // limited also by the slot count.
            maxEnemies = tickCounter / 3;
            tick = 2;
            //Move bullets, kill old ones
            for (int i = 0; i < bullets.length; i++) {
                if (bullets[i] != null) {
                    bullets[i].decay();
                    // A new shot has ttl 4, so it is freed here on its fourth update after firing.
                    if (bullets[i].ttl == 0) {
                        bullets[i] = null;
                    }
                }
            }
            //Move enemies, find out if they're in the lock
            targetLocked = false;
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    // A finished approach frees the slot, and enemyCount drops to make room for a
                    // new spawn.
                    if (enemies[i].distance <= 0) {
                        enemies[i] = null;
                        enemyCount--;
                    } else {
                        // hitsLeft above zero means the enemy is alive; zero means it is playing
                        // its death countdown.
                        if (enemies[i].hitsLeft > 0) {
                            // The lock test uses the position from before this update's move, and
                            // center as set by the last paint.
                            if (enemies[i].x > center[0] - lockHalfWidth && enemies[i].x < center[0] + lockHalfWidth) {
                                if (enemies[i].y > center[1] - lockHalfHeight && enemies[i].y < center[1] + lockHalfHeight) {
                                    targetLocked = true;
                                    // The zoom flash restarts only when the lock moves to a
                                    // different slot and no flash is already running.
                                    if (i != lockIndex) {
                                        if (lockFlash == 0) {
                                            lockFlash = 3;
                                        }
                                    }
                                    lockIndex = i;
                                }
                            }
                            enemies[i].move();
                            // Contact counts only in the last stretch of approach, while distance
                            // is 0..3. With distance starting at 24 and speed 1 or 2, that is roughly
                            // the final one or two moves.
                            if (enemies[i].distance >= 0 && enemies[i].distance < 4) {
                                // Contact needs overlap, energy left and player.timer at 0, so the
                                // player takes no contact damage while the death and revive timers
                                // run.
                                if (player.intersects(enemies[i].x, enemies[i].y, enemies[i].hitWidth, enemies[i].hitHeight) && GameConfig.energy > 0 && player.timer == 0) {
                                    // Each contact costs contactDamage energy and one of the
                                    // enemy's two hits. A second contact therefore destroys the
                                    // enemy and awards its points through explode.
                                    GameConfig.energy -= GameConfig.contactDamage;
                                    player.hitRing = true;
                                    enemies[i].hitsLeft--;
                                    if (GameConfig.energy <= 0) {
                                        // Energy reaching 0 starts dying state 11, which blocks
                                        // keys and contact until the timer runs out.
                                        player.die();
                                    }
                                    if (enemies[i].hitsLeft <= 0) {
                                        enemies[i].explode();
                                    }
                                }
                            }
                        } else {
                            // After explode, deathTimer runs 3, 2, 1, 0, and the slot is freed on
                            // the following update. The return ends this update there, so later
                            // slots wait for the next update.
                            if (enemies[i].deathTimer <= 0) {
                                enemies[i] = null;
                                enemyCount--;
                                return;
                            }
                            enemies[i].deathTimer--;
                        }
                        //Kill Enemies that Are Offscreen
                        if (enemies[i].x < 0 || enemies[i].x > screenWidth || enemies[i].y < 0 || enemies[i].y > screenHeight) {
                            enemies[i] = null;
                            enemyCount--;
                        }
                    }
                } else {
                    tick = 3;
                    // Empty slots fill only outside the flash phase, on ticks divisible by 3,
                    // while below the cap. With tickStep 1 that is every third update. Several
                    // empty slots can fill in one update, since spawnEnemy raises enemyCount
                    // before the next check.
                    if (!flashing && tickCounter % 3 == 0 && enemyCount < maxEnemies) {
                        enemies[i] = spawnEnemy();
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("roof bug" + e + "." + tick);
        }
    }

    /**
     * Builds an enemy near the screen middle whose step points away from the middle on each axis.
     * It raises enemyCount first. On an exception it prints tick and returns null, so the slot
     * stays empty.
     */
    private Enemy spawnEnemy() {
        int tick = 0;
        try {
            enemyCount++;
            int x, y, speed, dx, dy, type;
            int hitWidth = 25, hitHeight = 25;
//Choose random start coords + offset from middle to create diagonal lines
            x = random.nextInt() % (screenWidth / 6);
            y = random.nextInt() % (screenHeight / 6);
            x = screenWidth / 2 + x;
            y = screenHeight / 2 + y;
            // variant 0 or 1 selects the imgBossEx row in paint.
            type = frameCounter % 2;
            tick = 1;
//Choose random move coords
            dx = random.nextInt() % 4;
            dy = random.nextInt() % 6;
            speed = Math.abs(random.nextInt() % 3);
//Solve Sign/Value Screw Ups
            if (x == 0) {
                if (tickCounter % 2 == 0) {
                    x = 1;
                } else {
                    x = -1;
                }
            }
            if (y == 0) {
                if (frameCounter % 2 == 0) {
                    y = -1;
                } else {
                    y = 1;
                }
            }
            // Spawning happens only when tickCounter is divisible by 3, so a zero dx becomes 1
            // only when tickCounter is also divisible by 4. At 12 it becomes 1; at 6 it stays 0
            // and the enemy does not drift sideways.
            if (dx == 0) {
                if (tickCounter % 4 == 0) {
                    dx = 1;
                } else if (tickCounter % 3 == 1) {
                    dx = -1;
                }
            }
            // dy uses the paint clock instead. frameCounter 4 gives -1, 7 gives 1, and 6 leaves dy
            // at 0.
            if (dy == 0) {
                if (frameCounter % 4 == 0) {
                    dy = -1;
                } else if (frameCounter % 3 == 1) {
                    dy = 1;
                }
            }
            // Speed is at least 1, so distance always drains and every enemy eventually expires.
            if (speed == 0) {
                speed = 1;
            }
            tick = 2;
            // The sign follows the side of the middle the enemy starts on, so enemies spread
            // outward. Right of centre moves right, and at or left of centre moves left; likewise
            // below moves down and at or above moves up.
            if (x > screenWidth / 2) {
                dx = Math.abs(dx);
            } else {
                dx = Math.abs(dx) * -1;
            }
            if (y > (screenHeight / 2)) {
                dy = Math.abs(dy);
            } else {
                dy = Math.abs(dy) * -1;
            }
            tick = 3;
            return new Enemy(this, x, y, dx, dy, speed, type, hitWidth, hitHeight);
        } catch (Exception ex) {
            System.out.println("make un err:" + ex + "." + tick);
        }
        return null;
    }

    /**
     * Maps arrow codes and keypad digits to the eight direction states, laid out as on a phone
     * keypad: 2 up, 8 down, 4 left, 6 right and 1, 3, 7, 9 for corners. Key -5 or 5 fires and 0
     * does nothing. The whole method is ignored while dying, but a key pressed during revive state
     * 12 replaces that state.
     */
    public void onKeyPressed(int keyCode) {
        if (player.state != 11) {
            if (keyCode == -3 || keyCode == 52) {
                player.state = 4;
            } else if (keyCode == -4 || keyCode == 54) {
                player.state = 6;
            } else if (keyCode == -1 || keyCode == 50) {
                player.state = 2;
            } else if (keyCode == -2 || keyCode == 56) {
                player.state = 8;
            } else if (keyCode == -5 || keyCode == 53) {
                if (player.state != 11) {
                    fire();
                }
            } else if (keyCode == 49) {
                player.state = 1;
            } else if (keyCode == 51) {
                player.state = 3;
            } else if (keyCode == 55) {
                player.state = 7;
            } else if (keyCode == 57) {
                player.state = 9;
            } else if (keyCode == 48) {
            } else if (keyCode != -6 && keyCode != 42) {
            } else {
                // Only codes -6 and 42 ('*') reach here; every other unmatched code falls into the
                // empty branch above.
                canvas.changeScreen(125);
            }
        }
    }

    /**
     * Any release sets state 0 and stops movement, except while dying. This also ends revive state
     * 12 early, though the timer still blocks contact.
     */
    public void onKeyReleased(int keyCode) {
        try {
            if (player.state != 11) {
                player.state = 0;
            }
        } catch (Exception e) {
            System.out.println("3d dun key err:" + e);
        }
    }

    /**
     * Refills power and counts the timer down, then applies the state. States 1 to 9 move by
     * moveStep in keypad directions, and 11 and 12 run death and revive. Afterwards the player is
     * clamped so its box stays on screen.
     */
    private void updatePlayer() {
        int step = GameConfig.moveStep;
        int state;
        // The amount is added before the cap check, so 98 becomes 103 and is set back to 100 on
        // the next update. From 0, power is full after 20 updates.
        if (powerLevel < 100) {
            powerLevel += 5;
        } else {
            powerLevel = 100;
        }
        state = player.state;
        if (player.state != 11) {
        }
        // The timer counts down before the switch, so after die sets it to 9, case 11 sees 0 on
        // the ninth update.
        if (player.timer > 0) {
            player.timer--;
        }
        switch (state) {
            case 1:
                //Up-Left
                player.translateX(-step);
                player.translateY(-step);
                break;
            case 2:
                //Up
                player.translateY(-step);
                break;
            case 3:
                //Up-Right
                player.translateX(step);
                player.translateY(-step);
                break;
            case 4:
                //Left
                player.translateX(-step);
                break;
            case 6:
                //Right
                player.translateX(step);
                break;
            case 7:
                //Down-Left
                player.translateX(-step);
                player.translateY(step);
                break;
            case 8:
                //Down
                player.translateY(step);
                break;
            case 9:
                //Down-Right
                player.translateX(step);
                player.translateY(step);
                break;
            // Dying waits out the timer (9). A life is lost only when lifeLoss is 1, and the game
            // is over at 0 lives. Otherwise the player resets and enters revive state 12 for 10
            // updates.
            case 11:
                if (player.timer <= 0) {
                    if (GameConfig.lifeLoss == 1) {
                        GameConfig.lives--;
                    }
                    if (GameConfig.lives <= 0) {
                        // With no lives left the canvas runs gameOver and the player stays in
                        // state 11.
                        onPlayerDeath();
                        break;
                    }
                    player.reset();
                    player.state = 12;
                    break;
                }
                break;
            case 12:
                // Revive ends when the timer set by reset runs out, and the player returns to idle
                // state 0.
                if (player.timer <= 0) {
                    player.state = 0;
                    break;
                }
                break;
        }
        // The position is treated as the sprite's centre. With width 24 on a 240-wide screen, any
        // x above 228 is set to 228.
        if (player.getX() + player.getWidth() / 2 > screenWidth) {
            player.setX(screenWidth - player.getWidth() / 2);
        } else if (player.getX() - player.getWidth() / 2 < 0) {
            player.setX(player.getWidth() / 2);
        }
        if (player.getY() + player.getHeight() / 2 > screenHeight) {
            player.setY(screenHeight - player.getHeight() / 2);
        } else if (player.getY() - player.getHeight() / 2 < 0) {
            player.setY(player.getHeight() / 2);
        }
        // tickStep shrinks by one per update. A tickStep of 4 adds 4, 3, 2 and then 1 per update
        // to tickCounter.
        if (state != 15 && tickStep > 1) {
            tickStep--;
        }
    }

    /**
     * Spends power, explodes the locked enemy outright and adds a beam from the player to the
     * crosshair. The kill is instant, and the bullet is only drawn. Any positive power allows a
     * shot: with difficulty 1 a shot costs 20, so power 10 fires and drops to -10.
     */
    public void fire() {
        System.out.println("fire");
        if (powerLevel <= 0) {
            return;
        }
        powerLevel -= (GameConfig.difficulty + 1) * 10;
        int targetX = center[0];
        int targetY = center[1];
        if (targetLocked) {
            // The lock kills without the beam: explode awards 30 points and starts the enemy's
            // death countdown.
            enemies[lockIndex].explode();
        }

        // If all 30 slots are full no beam is drawn, but the power cost and the kill still apply.
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i] == null) {
                bullets[i] = new Bullet(this, player.getX(), player.getY(), targetX, targetY);
                return;
            }
        }
    }

    /**
     * Called from updatePlayer once the last life is gone; it hands control to the canvas.
     */
    public void onPlayerDeath() {
        canvas.gameOver();
    }

    /**
     * Paint-side clock that runs 1..1000 and then wraps to 1. It drives animation phases and also
     * feeds the spawn variant and the dy choice.
     */
    private int frameCounter = 1;

    /**
     * Draws one frame: background bands and platforms that sway with frameCounter and the player's
     * height, then enemies by distance, bullet beams, crosshair, bars, spare lives and the player.
     * It also advances the flash phase and, when that finishes, ends the stage. All exceptions are
     * swallowed.
     */
    public void paint(Graphics g) {

        if (ended) {
            return;
        }
        try {
//<editor-fold defaultstate="collapsed" desc="Vars">
            if (frameCounter >= 1000) {
                frameCounter = 0;
            }
            frameCounter++;

            int platStep = frameCounter % 5;
            platStep++;
            //Vanishing Point & Background Movement
            int vline = frameCounter % 50;
            if (vline > 25) {
                vline = 50 - vline;
            }
            vline = vline + 20;
            vline += (screenHeight / 2 - player.getY()) / 3;

            //Background Color
//</editor-fold>
            g.setColor(13, 6, 17);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            // While flashing, each paint adds 2 to tickCounter and pushes the horizon down by the
            // overrun past flashThreshold. Above an overrun of 50, it sets fadeLevel 11, forces
            // ten repaints, marks the screen ended and calls endStage.
            if (flashing) {
                tickCounter += 2;
                vline += tickCounter - flashThreshold;
                if (tickCounter - flashThreshold > 50) {
                    GameCanvas.fadeLevel = 11;
                    // The repaint loop runs inside paint and sleeps 100 ms per pass, one second in
                    // all, on the calling thread.
                    for (int y = 0; y < 10; y++) {
                        canvas.serviceRepaints();
                        canvas.repaint();
                        try {
                            Thread.sleep(100);
                            System.out.println("flash light");
                        } catch (Exception e) {
                        }
                    }
                    ended = true;
                    canvas.endStage();
                }
            }
            int px = player.getX();
            // line tilts the horizon by half the player's horizontal offset from centre, in
            // opposite directions at the two screen edges.
            int line = (screenWidth / 2 - px) / 2;
            // flash dims every band by 0, 5, 10 or 15 per colour channel over a four-frame cycle.
            int flash = frameCounter % 4;
            //Background Lines
            flash *= 5;
            int sections = 15;
            if (flashing) {
                // The band count drops by one for every 3 ticks of overrun, so from an overrun of
                // 45 the loop draws nothing.
                sections = sections - (tickCounter - flashThreshold) / 3;
            }
            for (int i = 0; i < sections; i++) {
                // Each band darkens from near (200, 255, 170) as i grows. Integer division makes
                // the steps 12, 16 and 10 for 15 bands, so the last band is about (32, 31, 30)
                // before flash.
                g.setColor(200 - (185 / sections) * i - flash, 255 - (240 / sections) * i - flash, 170 - (155 / sections) * i - flash);
                // Two lines per i, one above and one below the horizon, each i pixels further out.
                g.drawLine(0, screenHeight / 2 + line - i + vline, screenWidth, screenHeight / 2 - line - i + vline);
                g.drawLine(0, screenHeight / 2 + line + i + 1 + vline, screenWidth, screenHeight / 2 - line + i + 1 + vline);
            }

            //Background Platforms
            for (int i = 0; i < 10; i++) {
                // Draws ten platform pairs mirrored about the centre, using images 5 down to 0 and
                // then 0 for the last four. platStep starts at 1..5 and doubles each pass, so a
                // start of 3 gives offsets 3, 6, 12 and so on.
                if (i < 6) {
                    g.drawImage(resources.imgDunObj3d[5 - i], screenWidth / 2 + platStep + 1, screenHeight / 2 + platStep + vline, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(resources.imgDunObj3d[5 - i], screenWidth / 2 - platStep - 1, screenHeight / 2 + platStep + vline, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.drawImage(resources.imgDunObj3d[0], screenWidth / 2 + platStep + 1, screenHeight / 2 + platStep + vline, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(resources.imgDunObj3d[0], screenWidth / 2 - platStep - 1, screenHeight / 2 + platStep + vline, Graphics.HCENTER | Graphics.VCENTER);
                }
                platStep += platStep;
            }
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    int img;
                    int mod = 0;
                    try {
                        if (enemies[i].distance > 0) {
                            img = 1;
                        } else {
                            img = 0;
                        }
                        // distance counts down from 24 as the enemy approaches. At 14 or more, the
                        // imgBoss index runs from 0 at 24 to 4 at 14. Below 14, the imgBossEx
                        // index runs from 0 at 13 to 5 at 2. Both are clamped.
                        if (enemies[i].hitsLeft > 0) {
                            img = enemies[i].distance;
                            if (img >= 14) {
                                // Example: distance 18 gives 4 - 4/2 = 2.
                                img = (4 - (img - 14) / 2);
                                if (img < 0) {
                                    img = 0;
                                }
                                if (img > 4) {
                                    img = 4;
                                }
                                g.drawImage(resources.imgBoss[img], enemies[i].x + mod, enemies[i].y + mod, Graphics.HCENTER | Graphics.VCENTER);
                            } else {
                                // Example: distance 8 gives 5 - 6/2 = 2.
                                img = (5 - (img - 2) / 2);
                                if (img < 0) {
                                    img = 0;
                                }
                                if (img > 5) {
                                    img = 5;
                                }
                                g.drawImage(resources.imgBossEx[enemies[i].variant][img], enemies[i].x + mod, enemies[i].y + mod, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            img = 2;
                        } else {
                            // A dying enemy shows prop frame deathTimer (3..0). Its fragments fly
                            // apart, scaled by (24-distance)/5, so distance 4 gives a factor of 4.
                            g.drawImage(resources.imgObjEx3d[enemies[i].deathTimer], enemies[i].x, enemies[i].y, Graphics.HCENTER | Graphics.VCENTER);
                            g.drawImage(resources.imgBoss[1], enemies[i].x - 4 - (4 - enemies[i].deathTimer) * ((24 - enemies[i].distance) / 5), enemies[i].y - 2 - (5 - enemies[i].deathTimer) * ((24 - enemies[i].distance) / 5), Graphics.HCENTER | Graphics.VCENTER);
                            g.drawImage(resources.imgBoss[0], enemies[i].x - 1 - (3 - enemies[i].deathTimer) * ((24 - enemies[i].distance) / 5), enemies[i].y - 5 - (4 - enemies[i].deathTimer) * ((24 - enemies[i].distance) / 5), Graphics.HCENTER | Graphics.VCENTER);
                            g.drawImage(resources.imgBoss[2], enemies[i].x + 2 + (5 - enemies[i].deathTimer) * ((24 - enemies[i].distance) / 5), enemies[i].y - 4 - (3 - enemies[i].deathTimer) * ((24 - enemies[i].distance) / 5), Graphics.HCENTER | Graphics.VCENTER);
                            g.drawImage(resources.imgBoss[0], enemies[i].x + 5 + (3 - enemies[i].deathTimer) * ((24 - enemies[i].distance) / 5), enemies[i].y - 1 - (3 - enemies[i].deathTimer) * ((24 - enemies[i].distance) / 5), Graphics.HCENTER | Graphics.VCENTER);
                            g.drawImage(resources.imgBoss[3], enemies[i].x + 3 + (3 - enemies[i].deathTimer) * ((24 - enemies[i].distance) / 5), enemies[i].y + 2 + (3 - enemies[i].deathTimer) * ((24 - enemies[i].distance) / 5), Graphics.HCENTER | Graphics.VCENTER);
                            g.drawImage(resources.imgBoss[0], enemies[i].x + 0 + (6 - enemies[i].deathTimer) * ((24 - enemies[i].distance) / 5), enemies[i].y + 5 + (7 - enemies[i].deathTimer) * ((24 - enemies[i].distance) / 5), Graphics.HCENTER | Graphics.VCENTER);
                            g.drawImage(resources.imgBoss[4], enemies[i].x - 1 - (3 - enemies[i].deathTimer) * ((24 - enemies[i].distance) / 5), enemies[i].y + 4 + (4 - enemies[i].deathTimer) * ((24 - enemies[i].distance) / 5), Graphics.HCENTER | Graphics.VCENTER);
                            g.drawImage(resources.imgBoss[0], enemies[i].x - 6 - (4 - enemies[i].deathTimer) * ((24 - enemies[i].distance) / 5), enemies[i].y + 0 + (3 - enemies[i].deathTimer) * ((24 - enemies[i].distance) / 5), Graphics.HCENTER | Graphics.VCENTER);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            for (int i = 0; i < bullets.length; i++) {
//Firing Lines           
                if (bullets[i] != null) {
                    g.setColor(0xffffff);
                    g.drawLine(bullets[i].startX - 10, bullets[i].startY, bullets[i].endX - 1, bullets[i].endY);
                    g.drawLine(bullets[i].startX + 10, bullets[i].startY, bullets[i].endX + 1, bullets[i].endY);
                    g.setColor(0xa8fc23);
                    g.drawLine(bullets[i].startX - 9, bullets[i].startY, bullets[i].endX - 1, bullets[i].endY);
                    g.drawLine(bullets[i].startX + 9, bullets[i].startY, bullets[i].endX + 1, bullets[i].endY);
                    g.setColor(0xa8fc23);
//Double Width
                    g.drawLine(bullets[i].startX - 11, bullets[i].startY, bullets[i].endX - 1, bullets[i].endY);
                    g.drawLine(bullets[i].startX + 11, bullets[i].startY, bullets[i].endX + 1, bullets[i].endY);
                    g.setColor(0x05cbfd);
                    g.drawLine(bullets[i].startX - 8, bullets[i].startY, bullets[i].endX - 2, bullets[i].endY);
                    g.drawLine(bullets[i].startX + 8, bullets[i].startY, bullets[i].endX + 2, bullets[i].endY);
                    g.setColor(0x05cbfd);
                    g.drawLine(bullets[i].startX - 12, bullets[i].startY, bullets[i].endX - 2, bullets[i].endY);
                    g.drawLine(bullets[i].startX + 12, bullets[i].startY, bullets[i].endX + 2, bullets[i].endY);
                }
            }

            //Lock-on Crosshair
            int lockBoostx = 1;
            int lockBoosty = 1;
            if (lockFlash > 0) {
                lockFlash--;
                lockBoostx = lockFlash * 40;
                lockBoosty = lockFlash * 30;
            }
            // Red while an enemy is locked; otherwise 0xffff, which is cyan in the 0xRRGGBB form
            // setColor takes.
            if (targetLocked) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0xffff);
            }
            // center moves a third of the way from the player toward the screen middle. A player x
            // of 60 on a 240-wide screen gives 60 + 20 = 80, and update and fire read this value.
            center[0] = player.getX() + (screenWidth / 2 - player.getX()) / 3;
            center[1] = player.getY() + (screenHeight / 2 - player.getY()) / 3;
            //Not Flashing
            g.drawLine(center[0] - lockHalfWidth, center[1] - lockHalfHeight, center[0] - lockHalfWidth / 2, center[1] - lockHalfHeight);
            g.drawLine(center[0] - lockHalfWidth, center[1] - lockHalfHeight, center[0] - lockHalfWidth, center[1] - lockHalfHeight / 2);
            g.drawLine(center[0] - lockHalfWidth, center[1] + lockHalfHeight, center[0] - lockHalfWidth / 2, center[1] + lockHalfHeight);
            g.drawLine(center[0] - lockHalfWidth, center[1] + lockHalfHeight, center[0] - lockHalfWidth, center[1] + lockHalfHeight / 2);
            g.drawLine(center[0] + lockHalfWidth, center[1] - lockHalfHeight, center[0] + lockHalfWidth / 2, center[1] - lockHalfHeight);
            g.drawLine(center[0] + lockHalfWidth, center[1] - lockHalfHeight, center[0] + lockHalfWidth, center[1] - lockHalfHeight / 2);
            g.drawLine(center[0] + lockHalfWidth, center[1] + lockHalfHeight, center[0] + lockHalfWidth / 2, center[1] + lockHalfHeight);
            g.drawLine(center[0] + lockHalfWidth, center[1] + lockHalfHeight, center[0] + lockHalfWidth, center[1] + lockHalfHeight / 2);
            // The zoom colour goes from (200, 85, 85) at lockFlash 2 to (200, 127, 127) at 1 and
            // (200, 255, 255) at 0.
            g.setColor(200, 255 / (lockFlash + 1), 255 / (lockFlash + 1));
            //Flash (Locking On)
            g.drawLine(center[0] - lockBoostx, center[1] - lockBoosty, center[0] - lockBoostx / 2, center[1] - lockBoosty);
            g.drawLine(center[0] - lockBoostx, center[1] - lockBoosty, center[0] - lockBoostx, center[1] - lockBoosty / 2);
            g.drawLine(center[0] - lockBoostx, center[1] + lockBoosty, center[0] - lockBoostx / 2, center[1] + lockBoosty);
            g.drawLine(center[0] - lockBoostx, center[1] + lockBoosty, center[0] - lockBoostx, center[1] + lockBoosty / 2);
            g.drawLine(center[0] + lockBoostx, center[1] - lockBoosty, center[0] + lockBoostx / 2, center[1] - lockBoosty);
            g.drawLine(center[0] + lockBoostx, center[1] - lockBoosty, center[0] + lockBoostx, center[1] - lockBoosty / 2);
            g.drawLine(center[0] + lockBoostx, center[1] + lockBoosty, center[0] + lockBoostx / 2, center[1] + lockBoosty);
            g.drawLine(center[0] + lockBoostx, center[1] + lockBoosty, center[0] + lockBoostx, center[1] + lockBoosty / 2);
            //Energy Bar Back
            g.setColor(112, 111, 82);
            // Both bars are 100 px wide, so energy and powerLevel each map one point to one pixel.
            g.fillRect((GameConfig.screenWidth / 2) - 50, GameConfig.screenHeight - 10, 100, 6);
            //Energy Bar
            g.setColor(76, 187, 04);
            g.fillRect((GameConfig.screenWidth / 2) - 50, GameConfig.screenHeight - 10, GameConfig.energy, 6);
            g.setColor(181, 253, 171);
            g.drawLine((GameConfig.screenWidth / 2) - 50, GameConfig.screenHeight - 10 + 3, (GameConfig.screenWidth / 2) - 50 + GameConfig.energy - 1, GameConfig.screenHeight - 10 + 3);
            g.setColor(0, 0, 0);
            g.drawRect((GameConfig.screenWidth / 2) - 50, GameConfig.screenHeight - 10, 100, 6);
            //Power Bar Back
            g.setColor(112, 111, 82);
            g.fillRect((GameConfig.screenWidth / 2) - 50, GameConfig.screenHeight - 18, 100, 6);
            g.setColor(96, 127, 230);
            //<editor-fold defaultstate="collapsed" desc="Power Bar">
            //Power Bar
            g.fillRect((GameConfig.screenWidth / 2) - 50, GameConfig.screenHeight - 18, powerLevel, 6);
            g.setColor(194, 241, 153);
            g.drawLine((GameConfig.screenWidth / 2) - 50, GameConfig.screenHeight - 18 + 3, (GameConfig.screenWidth / 2) - 50 + powerLevel - 1, GameConfig.screenHeight - 18 + 3);
            g.setColor(0, 0, 0);
            g.drawRect((GameConfig.screenWidth / 2) - 50, GameConfig.screenHeight - 18, 100, 6);
            //</editor-fold>
            //Points
            String points = "" + GameConfig.points;
            int length = points.length();
            // Short scores get leading zeros up to six digits, so 420 becomes 000420.
            if (length < 6) {
                for (int i = 0; i < 6 - length; i++) {
                    points = "0" + points;
                }
            } else {
                points.substring(0, 6);
            }
            //Best score
            String bestScore = GameConfig.bestScore + "";
            length = bestScore.length();
            if (length < 6) {
                for (int i = 0; i < 6 - length; i++) {
                    bestScore = "0" + bestScore;
                }
            } else {
                bestScore.substring(0, 6);
            }

            //Health
            g.setColor(255, 0, 0);
            // Three red rows 8, 6 and 2 pixels wide at the bottom left.
            g.drawLine(4, GameConfig.screenHeight - 6, 11, GameConfig.screenHeight - 6);
            g.drawLine(5, GameConfig.screenHeight - 5, 10, GameConfig.screenHeight - 5);
            g.drawLine(7, GameConfig.screenHeight - 4, 8, GameConfig.screenHeight - 4);

            g.setColor(0, 0, 0);
            // One icon per spare life, laid right to left starting one eighth of the width in from
            // the right edge; with 3 lives, two icons show.
            for (int i = 0; i < GameConfig.lives - 1; i++) {
                g.drawImage(resources.itemEx[0], GameConfig.screenWidth - resources.itemEx[0].getWidth() * i - GameConfig.screenWidth / 8, 3, 0);
            }
            // While dying, only the death frames are drawn and the player sprite is skipped.
            // imgItemEx index 0 shows at timer 6 or more, 1 at 3..5 and 2 below 3.
            if (player.state == 11) {
                //If Dying
                int blink = player.timer / 3;
                if (blink > 2) {
                    blink = 2;
                }
                g.drawImage(resources.imgItemEx[2 - blink], player.getX(), player.getY(), Graphics.HCENTER | Graphics.VCENTER);
                return;
            } else if (player.state == 12) {
                //Reviving
                if (frameCounter % 3 < 2) {
                    return;
                }
            }
            int charFrame = 0;
            int platformFrame = 0;
            int shadowHeight = 0;
            int shadowX = 0;
            int shadowY = 0;
            // Frame 0 is used for the left-moving states 1, 4 and 7, frame 2 for the right-moving
            // 3, 6 and 9, and frame 1 otherwise, each with its own overlay offset.
            if (player.state == 1 || player.state == 4 || player.state == 7) {
                charFrame = 0;
                shadowX = 8;
                shadowY = 4;
            } else if (player.state == 3 || player.state == 6 || player.state == 9) {
                charFrame = 2;
                shadowX = 11;
                shadowY = 4;
            } else {
                charFrame = 1;
                shadowX = 10;
                shadowY = 1;
            }
            // A contact in update sets hitRing and it is cleared after one frame, so each hit
            // draws three rings around the player once.
            if (player.hitRing) {
                player.hitRing = false;
                int width = resources.imgDungeon2d[1].getWidth() + 10;
                px = player.getX();
                int py = player.getY();
                int color = frameCounter % 3;
                for (int a = 0; a < 3; a++) {
                    g.setColor(255 - color * 80, a * 120, a * 60);
                    g.drawRoundRect(px - width / 2 - a, py - width / 2 - a, width + a * 2, width + a * 2, width, width);
                }
            }
            g.drawImage(resources.imgDungeon3d[charFrame], player.getX(), player.getY(), Graphics.HCENTER | Graphics.VCENTER);
            // The imgDunMap3d overlay shows only when frameCounter % 3 is 0 or 2, giving a
            // flicker, but shows on every frame in state 15.
            int shadowFrame = frameCounter % 3;
            if (player.state == 15) {
                g.drawImage(resources.imgDunMap3d[charFrame][0], player.getX() - shadowX + 3, player.getY() - shadowY, Graphics.LEFT | Graphics.TOP);
            } else if (shadowFrame == 0 || shadowFrame == 2) {
                g.drawImage(resources.imgDunMap3d[charFrame][1], player.getX() - shadowX + 3, player.getY() - shadowY, Graphics.LEFT | Graphics.TOP);
            }
            if (showTick) {
                g.drawImage(resources.imgItemEx[2], player.getX(), player.getY(), Graphics.HCENTER | Graphics.VCENTER);
                System.out.println("draw tick");
                showTick = false;
            }
        } catch (Exception e) {
        }
    }
}
