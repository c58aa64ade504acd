package unnamed;

/**
 * An 8-bit grey image: width * height pixels, row by row, with the ppi, depth and lossy flag that
 * travel with a WSQ file.
 */
public class WsqImage {
    private final byte[] pixels;
    private final int width;
    private final int height;
    private final int ppi;
    private final int depth;
    private final int lossyFlag;

    public WsqImage(byte[] pixels, int width, int height, int ppi, int depth, int lossyFlag) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.ppi = ppi;
        this.depth = depth;
        this.lossyFlag = lossyFlag;
    }

    public byte[] getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
