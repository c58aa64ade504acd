/*
 * Builds a Typeface from a font provider result on API 21 and later. createFromFontInfo takes the
 * FontInfo chosen by findBestInfo and opens its URI read-only through the ContentResolver. It then
 * asks resolveFilePath whether the open descriptor maps to a regular file. If that file is
 * readable, the font loads straight from its path; otherwise the descriptor's bytes are streamed
 * to the inherited createFromInputStream, and an IOException yields null.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.RestrictTo;
import android.support.v4.provider.FontsContractCompat;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@RequiresApi(21)
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class Api21TypefaceCreator extends BaseTypefaceCreator
{

  // Resolves the descriptor to its file through /proc; null unless it is a regular file
  private File resolveFilePath(ParcelFileDescriptor parcelFileDescriptor)
  {
    try {
      // Each open descriptor shows up under /proc/self/fd as a symbolic link to its target, so
      // reading the link gives the path; for example, descriptor 42 reads /proc/self/fd/42.
      String pathName = Os.readlink(new StringBuilder().append("/proc/self/fd/").append(parcelFileDescriptor.getFd()).toString());
      if (OsConstants.S_ISREG(Os.stat(pathName).st_mode)) {
        return new File(pathName);
      }
      return null;
    }
    catch (ErrnoException e) {
      return null;
    }
  }

  @Override
  public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, @NonNull FontsContractCompat.FontInfo[] fonts, int bestIndex)
  {
    // An empty array returns null before findBestInfo is reached.
    if (fonts.length < 1)
    {
      return null;
    }
    FontsContractCompat.FontInfo font = findBestInfo(fonts, bestIndex);
    ContentResolver localContentResolver = context.getContentResolver();
    // try-with-resources closes the descriptor on every exit, including the stream fallback. The
    // cancellation signal lets a slow provider open be aborted.
    try (ParcelFileDescriptor parcelFileDescriptor = localContentResolver.openFileDescriptor(font.getUri(), "r", cancellationSignal))
    {
      File pathName = resolveFilePath(parcelFileDescriptor);
      // Falls back to reading through the descriptor when no regular-file path was found or the
      // process may not read that path, since createFromFile below needs a readable path.
      if ((pathName == null) || (!pathName.canRead()))
      {
        try (FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor()))
        {
          return super.createFromInputStream(context, fileInputStream);
        }
      }
      return Typeface.createFromFile(pathName);
    }
    catch (IOException e)
    {
      return null;
    }
  }
}
