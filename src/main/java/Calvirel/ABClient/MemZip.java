/*
 * In-memory zlib compression used by the client: byte `Deflate` compresses large outgoing text,
 * and `Inflate` expands compressed incoming wrappers. The String overload of `Deflate` adds UTF-8
 * encoding and Base64 on top of the byte version.
 */
package Calvirel.ABClient;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class MemZip {

  public static byte[] Deflate(byte[] ASource) {
    byte[] zipBuf;
    byte[] ZipData;
    int ZipCount;

    Deflater zip = new Deflater();
    zip.setInput(ASource);
    zip.finish();
    // The buffer is the input length plus 200 bytes. The loop keeps draining until the deflater
    // finishes, so output larger than the buffer still comes out over several passes.
    zipBuf = new byte[ASource.length + 200];
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    while (!zip.finished()) {
      ZipCount = zip.deflate(zipBuf);
      out.write(zipBuf, 0, ZipCount);
    }
    zip.end();
    ZipData = out.toByteArray();

    return ZipData;
  }


  /**
   * Returns null if encoding fails.
   */
  public static String Deflate(String ASource, int InflatedSize) {
    String Result = null;
    byte[] dataBytes;
    byte[] ZipData;

    try {
      dataBytes = ASource.getBytes("UTF-8");
      ZipData = Deflate(dataBytes);
      Result = Base64.encodeToString(ZipData, Base64.NO_WRAP); 

    }
    catch (Exception ex) {
    }

    return Result;
  }


  public static byte[] Inflate(byte[] ASource, int AnInflatedSize) {
    byte[] inflatedData;
    byte[] buf;
    int    ct;

    Inflater zip = new Inflater();
    try {
      zip.setInput(ASource);

      int limit;
      // A negative expected size caps output at 30 times the input, so 1000 compressed bytes allow
      // at most 30000 bytes out.
      if (AnInflatedSize < 0) limit = ASource.length * 30;
      else                    limit = AnInflatedSize;

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      buf = new byte[8192];
      while (out.size() < limit && !zip.finished()) {
        ct = zip.inflate(buf, 0, Math.min(buf.length, limit - out.size()));
        // Stops when `inflate` yields nothing, for example when more input or a dictionary is
        // needed, and returns what has been produced so far.
        if (ct <= 0) break;
        out.write(buf, 0, ct);
      }
      inflatedData = out.toByteArray();
    }
    catch (Exception ex) {
      // Malformed compressed data gives null rather than an exception.
      inflatedData = null;
    }
    finally {
      zip.end();
    }

    return inflatedData;
  }


}
