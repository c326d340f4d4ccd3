/**
 * A box on the screen. x and y are its centre, as the screens' clamps and hit tests take them.
 */
public class Sprite
{
    private int x;
    private int y;
    private int width;
    private int height;

    public int getX()
    {
        return x;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public int getY()
    {
        return y;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public void translateX(int dx)
    {
        x += dx;
    }

    public void translateY(int dy)
    {
        y += dy;
    }

    /**
     * True when this box overlaps the box of size w x h centred on (x1, y1).
     */
    public boolean intersects(int x1, int y1, int w, int h)
    {
        // Doubling the centre distance lets it be compared with the sum of full sizes, so odd
        // sizes need no halving. Boxes that only touch edges do not count: widths 10 and 10 with
        // centres 10 apart give 20 < 20, which is false.
        return Math.abs(x - x1) * 2 < width + w && Math.abs(y - y1) * 2 < height + h;
    }

    public boolean containsPoint(int px, int py)
    {
        // A zero-size box, so a point on the edge counts as outside.
        return intersects(px, py, 0, 0);
    }
}
