package unnamed;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;

import java.io.InputStream;

/**
 * Decodes WSQ through the JNBIS library.
 */
public class WsqDecoder {

    public static WsqImage decode(InputStream wsqData) {
        Bitmap bitmap = Jnbis.wsq().decode(wsqData).asBitmap();
        return new WsqImage(bitmap.getPixels(), bitmap.getWidth(), bitmap.getHeight(),
                bitmap.getPpi(), bitmap.getDepth(), bitmap.getLossyFlag());
    }
}
