/**
 * Holds one sprite's edges, position, frame, sort key, size, transform and visibility flag as
 * public fields; the constructor sets the first eight and leaves size, transform and visible at
 * their defaults.
 */
final class SpriteData extends GameData {
    public short left;

    public short right;

    public short top;

    public short bottom;

    public short x;

    public short y;

    public short frame;

    public int sortKey;

    public short size;

    public short transform;

    public boolean visible;

    SpriteData(short left, short right, short top, short bottom, short x, short y, short frame, int sortKey) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.x = x;
        this.y = y;
        this.frame = frame;
        this.sortKey = sortKey;
    }
}
