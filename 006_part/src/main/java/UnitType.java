/**
 * Per-kind settings for one unit; kind picks the points and animation count.
 */
public class UnitType extends Sprite
{
    /**
     * The constructor overwrites this default. The kind then decides points in the constructor and
     * animCount in initStats.
     */
    public int kind = 5;
    public int layers = 4;
    public int frameCount = 2;
    public int extraSpeed = 0;
    public int variant = 0;
    public int points = 0;
    public int hitPoints = 0;
    public int animCount = 0;
    /**
     * Starts at 0 and becomes 1 once initStats runs.
     */
    public int ready = 0;
    public boolean active = false;
    public int timer = 0;
    public int level = 1;

    /**
     * Kind 9 gets extraSpeed 2 and kind 21 gets variant 1; every other kind keeps 0 for both.
     */
    public UnitType(int kind)
    {
        this.kind = kind;

        if(this.kind == 9)
        {
            extraSpeed = 2;
        }

        if(this.kind == 21)
        {
            variant = 1;
        }

        // Kinds 5 to 15 get points 10, kinds 2 to 4 get 100, kind 1 gets 1000, and all others keep
        // 0.
        if(this.kind > 4 && this.kind < 16)
        {
            points = 10;
        }
        else
        if(this.kind != 2 && this.kind != 3 && this.kind != 4)
        {
            if(this.kind == 1)
            {
                points = 1000;
            }
        }
        else
        {
            points = 100;
        }
    }

    /**
     * Sets ready to 1 and chooses animCount by kind: 8 for kinds 0 to 4, 16 and 17, and 5 for
     * kinds 5 to 13. Any other kind, such as 14 or 21, falls to default and keeps its current
     * animCount, which is 0 unless changed elsewhere. Repeat calls give the same result for a
     * given kind.
     */
    public void initStats()
    {
        ready = 1;
        switch(kind)
        {

            default:
                break;

            case 0: // '\0'
                animCount = 8;
                break;

            case 1: // '\001'
                animCount = 8;
                break;

            case 2: // '\002'
                animCount = 8;
                break;

            case 3: // '\003'
            case 16: // '\020'
            case 17: // '\021'
                animCount = 8;
                break;

            case 4: // '\004'
                animCount = 8;
                break;

            case 5: // '\005'
                animCount = 5;
                break;

            case 6: // '\006'
                animCount = 5;
                break;

            case 7: // '\007'
                animCount = 5;
                break;

            case 8: // '\b'
                animCount = 5;
                break;

            case 9: // '\t'
                animCount = 5;
                break;

            case 10: // '\n'
                animCount = 5;
                break;

            case 11: // '\013'
                animCount = 5;
                break;

            case 12: // '\f'
                animCount = 5;
                break;

            case 13: // '\r'
                animCount = 5;
                break;
        }
    }
}
