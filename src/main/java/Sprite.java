/**
 * Public mutable fields with no methods: current frame, count and id, a copy of the previous
 * three, anchor and tag points, timing values and flags; all start at zero or false.
 */
public final class Sprite
{
    public int frameCount;
    public int frame;
    public int animId;
    public int mode;
    public int prevFrameCount;
    public int prevFrame;
    public int prevAnimId;
    public int anchorX;
    public int anchorY;
    public int blend;
    public int busyUntil;
    public int tagX;
    public int tagY;
    public int elapsed;
    public int duration;
    public boolean mirrored;
    public boolean wasRelative;
    public boolean relative;
    public boolean attacking;
    public boolean hitEnabled;
}
