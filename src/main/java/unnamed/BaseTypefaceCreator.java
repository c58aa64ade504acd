package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.v4.provider.FontsContractCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds a Typeface from the fonts a font provider returns; subclasses choose how the font file is
 * reached.
 */
public abstract class BaseTypefaceCreator
{

  public abstract Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, @NonNull FontsContractCompat.FontInfo[] fonts, int style);

  /**
   * The font closest to the style: weight 700 for bold and 400 otherwise, a weight step counting
   * twice as much as a wrong slant. The first of equally close fonts wins.
   */
  protected FontsContractCompat.FontInfo findBestInfo(FontsContractCompat.FontInfo[] fonts, int style)
  {
    int weight = ((style & Typeface.BOLD) == 0) ? 400 : 700;
    boolean italic = (style & Typeface.ITALIC) != 0;
    FontsContractCompat.FontInfo best = null;
    int bestDistance = Integer.MAX_VALUE;
    for (FontsContractCompat.FontInfo font : fonts)
    {
      int distance = Math.abs(font.getWeight() - weight) * 2 + ((font.isItalic() == italic) ? 0 : 1);
      if (distance < bestDistance)
      {
        best = font;
        bestDistance = distance;
      }
    }
    return best;
  }

  /**
   * Copies the stream to a file in the cache directory and loads the font from it; null when
   * either step fails. The file is deleted afterwards.
   */
  protected Typeface createFromInputStream(Context context, InputStream inputStream)
  {
    File file = null;
    try
    {
      file = File.createTempFile("font", null, context.getCacheDir());
      try (OutputStream out = new FileOutputStream(file))
      {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = inputStream.read(buffer)) != -1)
        {
          out.write(buffer, 0, count);
        }
      }
      return Typeface.createFromFile(file.getPath());
    }
    catch (IOException | RuntimeException e)
    {
      return null;
    }
    finally
    {
      if (file != null)
      {
        file.delete();
      }
    }
  }
}
