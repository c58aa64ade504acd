package unnamed;

/**
 * A plain mutable holder. Fields are public, unchecked and zero until assigned.
 */
public class FrameHeader {
    public byte type;
    public byte flags;
    public int length;
    public int timestamp;
    public int checksum;
}
