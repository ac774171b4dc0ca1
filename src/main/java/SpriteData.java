final class SpriteData extends GameData {
    public short minX;

    public short minY;

    public short maxX;

    public short maxY;

    public short offsetX;

    public short offsetY;

    public short speed;

    public int typeId;

    public short frame;

    public short state;

    public boolean visible;

    SpriteData(short minX, short minY, short maxX, short maxY, short offsetX, short offsetY, short speed, int typeId) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.speed = speed;
        this.typeId = typeId;
    }
}
