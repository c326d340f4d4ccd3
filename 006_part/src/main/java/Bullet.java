/**
 * Holds one shot's start point, target point and lifetime. The lifetime starts at 4 and decay
 * lowers it by one, stopping at zero. InfoScreen frees the slot once it reaches zero.
 */
class Bullet {

    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int ttl;
    private final InfoScreen owner;

    public Bullet(InfoScreen screen, int startX, int startY, int targetX, int targetY) {
        owner = screen;
        this.startX = startX;
        this.startY = startY;
        this.endX = targetX;
        this.endY = targetY;
        ttl = 4;
    }

    public void decay() {
        if (ttl > 0) {
            ttl--;
        }
    }
}
