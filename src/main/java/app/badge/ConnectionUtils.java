package app.badge;

import java.net.HttpURLConnection;

/** The settings every request to the app's server starts from: timeouts, redirects and common headers. */
public class ConnectionUtils {
  static final int CONNECT_TIMEOUT_MS = 15000;
  static final int READ_TIMEOUT_MS = 30000;

  public static void configure(HttpURLConnection connection) {
    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
    connection.setReadTimeout(READ_TIMEOUT_MS);
    connection.setDoInput(true);
    connection.setInstanceFollowRedirects(true);
    connection.setRequestProperty("User-Agent", "Talvovan-Android");
    connection.setRequestProperty("Accept", "application/json, text/plain, */*");
    connection.setRequestProperty("Accept-Charset", "utf-8");
  }
}
