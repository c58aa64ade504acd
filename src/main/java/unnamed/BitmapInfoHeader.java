package unnamed;

/**
 * The BMP info header fields, as a plain mutable holder. Fields are public, unchecked and zero
 * until assigned.
 */
public class BitmapInfoHeader {
    public int headerSize;
    public int width;
    public int height;
    public int planes;
    public int bitCount;
    public int compression;
    public int imageSize;
    public int xPelsPerMeter;
    public int yPelsPerMeter;
    public int colorsUsed;
    public int colorsImportant;
}
