package app.badge;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Writes a multipart/form-data body: the parts one after the other, each after its boundary line. */
public class MultipartWriter {
  private static final String CRLF = "\r\n";

  /** Opens the body: the first boundary line. */
  public static void writeStart(DataOutputStream out, String boundary) throws IOException {
    out.writeBytes("--" + boundary + CRLF);
  }

  /**
   * One text field, its value one char per byte (StringUtils.encodeFormValue); notFirst puts the boundary
   * line that separates it from the part before.
   */
  public static void writeField(DataOutputStream out, String boundary, String name, String value, boolean notFirst)
      throws IOException {
    if (notFirst)
      out.writeBytes("--" + boundary + CRLF);
    out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);
    out.writeBytes("Content-Type: text/plain; charset=utf-8" + CRLF + CRLF);
    out.writeBytes(value);
    out.writeBytes(CRLF);
  }

  /** One file part with its Content-Disposition line and mime type. */
  public static void writeFile(DataOutputStream out, String boundary, String disposition, String mime, InputStream in,
      boolean notFirst) throws IOException {
    if (notFirst)
      out.writeBytes("--" + boundary + CRLF);
    out.writeBytes(disposition + CRLF);
    out.writeBytes("Content-Type: " + mime + CRLF + CRLF);
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; )
      out.write(buf, 0, n);
    in.close();
    out.writeBytes(CRLF);
  }

  /** Closes the body. */
  public static void writeEnd(DataOutputStream out, String boundary) throws IOException {
    out.writeBytes("--" + boundary + "--" + CRLF);
    out.flush();
  }
}
