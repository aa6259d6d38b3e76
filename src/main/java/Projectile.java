/**
 * Public mutable fields for one moving object; no methods, so callers set everything.
 */
public final class Projectile
{
    public boolean active;
    public int x;
    public int y;
    public int prevX;
    public int prevY;
    public int accelX;
    public int accelY;
    public int expireTime;
}
