/**
 * Extends Sprite with a movement or life state, a countdown timer and a hit-ring flag, all read by
 * InfoScreen. die puts it into state 11 with timer 9. When that timer runs out, InfoScreen calls
 * reset, which refills energy to 100 and recentres the sprite.
 */
class PlayerSprite extends Sprite {

    public int state;
    public int timer;
    public boolean hitRing;
    private final InfoScreen owner;

    public PlayerSprite(InfoScreen screen, int x, int y) {
        owner = screen;
        hitRing = false;
        setX(x);
        setY(y);
    }

    /**
     * A weapon level is lost, floored at 0. The 10-update timer gives revive invulnerability.
     */
    public void reset() {
        System.out.println("chr2 init");
        if (GameConfig.weaponLevel > 0) {
            GameConfig.weaponLevel--;
        } else {
            GameConfig.weaponLevel = 0;
        }
        GameConfig.energy = 100;
        setX((GameConfig.screenWidth) / 2);
        setY((GameConfig.screenHeight) / 2);
        timer = 10;
    }

    public void die() {
        System.out.println("chr2 die");
        state = 11;
        timer = 9;
    }
}
