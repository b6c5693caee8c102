package com.peldevia.dlna;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Package-private helpers for stripping a leading PNG wrapper from media data.
 */
abstract class MediaStreamUtils {

  private static final byte[] pngSignature = new byte[] { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };

  /**
   * Copies the source to the output. If the source starts with a PNG signature, output
   * begins at the first MPEG-TS sync pattern or MP4 box found within the first 1 MiB.
   */
  static void copyStreamSkippingHeader(InputStream source, OutputStream output) throws IOException {
    // read may return fewer bytes than asked, so this loops until 8 bytes arrive or the stream
    // ends.
    byte[] buffer = new byte[pngSignature.length];
    int bytesRead = 0;
    while (bytesRead < pngSignature.length) {
      int read = source.read(buffer, bytesRead, pngSignature.length - bytesRead);
      if (read < 0) {
        break;
      }
      bytesRead += read;
    }

    // The same 8 KiB buffer limits each scan read and is then used for the plain copy after the
    // header.
    byte[] copyBuffer = new byte[8192];
    if (bytesRead == pngSignature.length && startsWithPngSignature(buffer)) {
      // Buffer up to 1 MiB while searching for the start of the media payload.
      int maxScan = 1024 * 1024;
      int minimumScan = 376; // two TS packets, so a sync pattern spanning reads is rescanned
      // The full 1 MiB is allocated up front whenever the PNG signature is present.
      byte[] scan = new byte[maxScan];
      int scanFilled = bytesRead;
      System.arraycopy(buffer, 0, scan, 0, scanFilled);
      int searchFrom = pngSignature.length;
      while (true) {
        int tsStart = findTransportStreamStart(scan, scanFilled, searchFrom);
        // When the scan fills 1 MiB with no match, tsStart is -1 and the whole buffer, signature
        // included, is written unchanged.
        if (tsStart >= 0 || scanFilled == maxScan) {
          output.write(scan, Math.max(0, tsStart), scanFilled - Math.max(0, tsStart));
          break;
        }
        // Rescans the last 376 bytes so a pattern that straddles a read boundary is still found.
        // The scan never starts before offset 8, so the signature itself is never matched.
        searchFrom = Math.max(pngSignature.length, scanFilled - minimumScan);
        int read = source.read(scan, scanFilled, Math.min(copyBuffer.length, maxScan - scanFilled));
        if (read < 0) {
          // On end of stream with no match, all buffered bytes are written unchanged.
          output.write(scan, 0, scanFilled);
          break;
        }
        scanFilled += read;
      }
    } else {
      output.write(buffer, 0, bytesRead);
    }

    int read;
    while ((read = source.read(copyBuffer)) != -1) {
      output.write(copyBuffer, 0, read);
    }
  }

  private static boolean startsWithPngSignature(byte[] data) {
    if (data.length < pngSignature.length) {
      return false;
    }
    for (int index = 0; index < pngSignature.length; index++) {
      if (data[index] != pngSignature[index]) {
        return false;
      }
    }
    return true;
  }

  private static int findTransportStreamStart(byte[] data, int bytesRead, int searchFrom) {
    // Returns the first offset holding three MPEG-TS sync bytes 188 bytes apart, or an
    // MP4 box header of type ftyp, styp or moof; -1 if none is found.
    int max = Math.min(bytesRead, 1024 * 1024);
    for (int index = searchFrom; index < max; index++) {
      // The TS check needs the byte at index + 376 to be inside the data and runs before the box
      // check at the same offset.
      if (index + 376 < bytesRead
        && data[index] == 0x47
        && data[index + 188] == 0x47
        && data[index + 376] == 0x47) {
        return index;
      }
      if (index + 8 <= bytesRead) {
        long boxSize =
          ((long) (data[index] & 0xFF) << 24)
            | ((long) (data[index + 1] & 0xFF) << 16)
            | ((long) (data[index + 2] & 0xFF) << 8)
            | (long) (data[index + 3] & 0xFF);
        boolean isFtyp = (data[index + 4] == 'f' || data[index + 4] == 's') && data[index + 5] == 't'
          && data[index + 6] == 'y' && data[index + 7] == 'p';
        boolean isMoof = data[index + 4] == 'm' && data[index + 5] == 'o' && data[index + 6] == 'o'
          && data[index + 7] == 'f';
        // Sizes 0 (box to end of file) and 1 (64-bit size) are rejected. No upper bound is
        // checked.
        boolean plausibleHeader = boxSize >= 8;
        if (plausibleHeader && (isFtyp || isMoof)) {
          return index;
        }
      }
    }
    return -1;
  }

  /** Drops a leading PNG wrapper when the start of the media payload is found. */
  static byte[] skipLeadingJunk(byte[] data) {
    if (data != null && startsWithPngSignature(data)) {
      int start = findTransportStreamStart(data, data.length, pngSignature.length);
      if (start < 0) {
        return data;
      }
      return Arrays.copyOfRange(data, start, data.length);
    }
    return data;
  }
}
