/**
 * Tracks one approaching enemy: its position, its step per move, how far it has left to travel,
 * its hits left and a death countdown. InfoScreen calls move each update until distance reaches
 * zero, and damages the enemy on contact. When the enemy is shot or worn down, explode adds 30
 * points and switches it to the dying phase. The hitbox is three quarters of the given size, so 25
 * becomes 18.
 */
class Enemy {

    public int active;
    public int variant;
    public int hitWidth;
    public int hitHeight;
    int x;
    int y;
    public int distance;
    int dx;
    int dy;
    int speed;
    int hitsLeft;
    int deathTimer;
    private final InfoScreen owner;

    public Enemy(InfoScreen screen, int startX, int startY, int dx, int dy, int speed, int type, int width, int height) {
        owner = screen;
        active = 1;
        // distance drains by speed each move, so speed 2 expires after 12 moves.
        distance = 24;
        hitsLeft = 2;
        deathTimer = 0;
        this.x = startX;
        this.y = startY;
        this.dx = dx;
        this.dy = dy;
        this.speed = speed;
        this.variant = type;
        this.hitWidth = width * 3 / 4;
        this.hitHeight = height * 3 / 4;
    }

    public void explode() {
        GameConfig.points += 30;
        deathTimer = 3;
        hitsLeft = 0;
        active = 0;
    }

    public void move() {
        if (distance <= 0) {
            return;
        }
        x += dx;
        y += dy;
        if (distance > 2 && speed > 2) {
            if (distance - speed <= 0) {
                distance = 1;
                return;
            }
        }
        distance -= speed;
    }
}
