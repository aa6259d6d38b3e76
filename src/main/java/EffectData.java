/**
 * Public mutable int fields with no behaviour; each starts at zero until set.
 */
public final class EffectData
{
    public int x;
    public int y;
    public int prevX;
    public int prevY;
    public int segLenSq;
    public int swingStart;
    public int hookState;
}
