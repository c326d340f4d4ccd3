import javax.microedition.lcdui.Graphics;

/**
 * The playfield's background: ground of the mission's colour with furrows that scroll down. The
 * archives hold no map tiles, so it is drawn with lines.
 */
public class MapLayer
{
    private static final int[] GROUND = {0x1c3010, 0x302410, 0x102838, 0x2c1030, 0x282828};
    private int colour;
    private int offset;

    public MapLayer(ImageLoader images)
    {
    }

    public void loadMission(int mission)
    {
        // Missions 1 to 5 map to entries 0 to 4: mission 1 gives 5 % 5 = 0, mission 5 gives 9 % 5
        // = 4. Mission 0 also lands on entry 4.
        colour = GROUND[(mission + 4) % 5];
        offset = 0;
    }

    public void scroll()
    {
        // Wraps at 26, the furrow spacing in render, so the pattern keeps moving 2 pixels a frame
        // with no jump.
        offset = (offset + 2) % 26;
    }

    public void render(Graphics g)
    {
        g.setColor(colour);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // Adds 0x18 to each channel. No GROUND channel exceeds 0x38, so nothing carries into the
        // next channel.
        g.setColor(colour + 0x181818);
        for(int y = offset; y < GameConfig.screenHeight; y += 26)
        {
            g.drawLine(0, y, GameConfig.screenWidth, y);
            g.drawLine((y * 7) % GameConfig.screenWidth, y + 13, (y * 7) % GameConfig.screenWidth + 20, y + 13);
        }
    }
}
