/**
 * Plain record of public mutable fields with no methods: position, velocity, bounds, timers, links
 * and flags. Every int starts at zero and every boolean at false, so active stays false until some
 * caller sets it.
 */
public final class Entity
{
    public boolean active;
    public int moveType;
    public int type;
    public int x;
    public int y;
    public int vx;
    public int vy;
    public int baseSpeed;
    public int gravity;
    public boolean usesRamps;
    public int width;
    public int timer;
    public int animTimer;
    public int counter;
    public int value;
    public int parent;
    public boolean facingRight;
    public int state;
    public int targetX;
    public int targetY;
    public int minX;
    public int maxX;
    public int moveX;
    public int moveY;
    public int lastX;
    public int lastY;
    public int previousX;
    public int previousY;
    public int tag;
}
