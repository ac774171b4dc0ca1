import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frames cut from one image: each its source rectangle and its offset from the position it is drawn at.
final class FrameTable {
    private final Image image;

    // x, y, width, height, offsetX, offsetY for each frame
    private final int[] data;

    FrameTable(Image image, int[] data) {
        this.image = image;
        this.data = data;
    }

    int offsetX(int frame) {
        return data[frame * 6 + 4];
    }

    int offsetY(int frame) {
        return data[frame * 6 + 5];
    }

    int width(int frame) {
        return data[frame * 6 + 2];
    }

    int height(int frame) {
        return data[frame * 6 + 3];
    }

    void drawFrame(Graphics g, int frame, int x, int y) {
        int i = frame * 6;
        g.drawRegion(image, data[i], data[i + 1], data[i + 2], data[i + 3], GameData.drawTransform,
                x + data[i + 4], y + data[i + 5], Graphics.TOP | Graphics.LEFT);
    }
}
