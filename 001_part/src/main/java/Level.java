/**
 * A level: the rules that finish it; character -1 means any character may play it.
 */
public class Level {
    public int id;
    /**
     * A signed byte, so -1 is the any-character value, not 255.
     */
    public byte character;
    public int ruleCount;
    public Rule[] rules;
}
