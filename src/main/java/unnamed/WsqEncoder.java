package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in: no WSQ encoder is available (JNBIS only decodes, and no package on Maven Central that
 * this build can use encodes WSQ). encode always fails with an IOException, so
 * FpsImageAPI.bConvertRaw2Wsq returns null. WSQ images captured by the FPS itself are encoded by
 * the device and are not affected.
 */
public class WsqEncoder {

    public static void encode(OutputStream out, WsqImage image, float bitrate, boolean nistHeader, String comment)
            throws IOException {
        throw new IOException("WSQ encoding is not available");
    }
}
