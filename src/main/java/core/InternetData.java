package core;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** The bytes of an upload (a mark image) read from a stream; the content is sent base64-encoded from the offset. */
public class InternetData {
  private byte[] data = new byte[0];
  private int offset;

  public void readFrom(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; )
      out.write(buf, 0, n);
    in.close();
    data = out.toByteArray();
    offset = 0;
  }

  public void setOffset(int offset) {
    this.offset = Math.max(0, Math.min(offset, data.length));
  }

  public String getContent() {
    return Base64.encodeToString(data, offset, data.length - offset, Base64.NO_WRAP);
  }
}
