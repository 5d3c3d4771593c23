/**
 * Axis-aligned rectangle with overlap tests; intersectsAt checks the box moved by dx, dy and
 * resized to w, h, leaving the fields unchanged.
 */
public final class BoundingBox {
    public int posX;
    public int posY;
    public int width;
    public int height = 0;

    public BoundingBox() {
        this.posX = this.posY = this.width = 0;
    }

    public final boolean intersects(int x, int y, int w, int h) {
        // Uses <= and >=, so boxes that only share an edge count as overlapping.
        return this.posX <= x + w && this.posX + this.width >= x && this.posY <= y + h && this.posY + this.height >= y;
    }

    public final boolean intersectsAt(int dx, int dy, int w, int h, int x, int y, int otherWidth, int otherHeight) {
        return this.posX + dx <= x + otherWidth && this.posX + dx + w >= x && this.posY + dy <= y + otherHeight && this.posY + dy + h >= y;
    }
}
