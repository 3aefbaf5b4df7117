package session;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Digests of texts for the server's request tokens. */
public class HashUtils {
  /** The MD5 digest of the text's UTF-8 bytes. */
  public static byte[] md5(String text) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
  }
}
