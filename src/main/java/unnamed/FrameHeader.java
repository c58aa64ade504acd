package unnamed;

/**
 * Plain mutable holder of five public header fields, with no behaviour.
 */
public class FrameHeader {
    public byte magicLow;
    public byte magicHigh;
    public int fileSize;
    public int reserved;
    public int dataOffset;
}
