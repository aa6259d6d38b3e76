/**
 * Holds one contact result as public mutable fields; the tests set kind and read hit, kind and
 * contact coordinates.
 */
public final class Actor
{
    public boolean hit;
    public boolean isFront;
    public int kind;
    public int tile;
    public int tileCol;
    public int tileRow;
    public int contactX;
    public int contactY;
    public int nudgeX;
    public int nudgeY;
    public int normalX;
    public int normalY;
    public int distSq;
}
