/**
 * A sprite with an energy store.
 */
public class Unit extends Sprite
{
    /**
     * Any int is stored as given, including zero or a negative value.
     */
    private int energy;

    public void setEnergy(int energy)
    {
        this.energy = energy;
    }
}
