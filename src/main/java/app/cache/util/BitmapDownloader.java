/*
 * Downloads an image over HTTP and decodes it into a 16-bit RGB_565 bitmap on a separate thread,
 * while the caller blocks until that thread ends. downloadBitmap starts a DownloadThread, joins
 * it, then rethrows the exception the thread captured or returns its bitmap. fetchBitmap
 * re-encodes the URL through URI, then follows 301 and 302 redirects itself, remembering every URL
 * it has requested so that a repeat ends with an IOException.
 */
package app.cache.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class BitmapDownloader
{
  @SuppressWarnings("SameParameterValue")
  private static Bitmap fetchBitmap(String url, int connectTimeout) throws IOException, URISyntaxException
  {
    final int KILOBYTE = 1024;
    final int BUFFER_SIZE = 10 * KILOBYTE;

    TrafficStats.setThreadStatsTag(12345);

    URL fileUrl = new URL(url);

    // The multi-argument URI constructor quotes characters that are illegal in a URI, such as
    // spaces in the path, before the string is used to open connections.
    URI uri = new URI(fileUrl.getProtocol(), fileUrl.getUserInfo(), fileUrl.getHost(), fileUrl.getPort(), fileUrl.getPath(),
      fileUrl.getQuery(), fileUrl.getRef());

    url = uri.toString();

    // The starting URL is stored too, so a redirect that points back to it is caught as a loop.
    Set<String> visited = new HashSet<>();
    visited.add(url);

    while (true)
    {
      //noinspection UrlHandling
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

      // The fixed 10-second timeouts cover the redirect hops; connectTimeout is only applied once
      // a non-redirect response arrives.
      connection.setReadTimeout(10000);
      connection.setConnectTimeout(10000);
      // Automatic following is off so each hop passes through the visited check below.
      connection.setInstanceFollowRedirects(false);

      int responseCode = connection.getResponseCode();

      // Http-status 301 and 302 indicate a redirect

      if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
        responseCode == HttpURLConnection.HTTP_MOVED_PERM)
      {
        String location = connection.getHeaderField("Location");

        URL base = new URL(url);
        // Resolving against the current URL turns a relative Location such as "/img/a.png" into an
        // absolute URL on the same host.
        URL next = new URL(base, location); // Deal with relative URLs

        url = next.toExternalForm();

        // Set.add returns false for a URL already present, so a cycle such as A to B to A stops on
        // the second A.
        if (!visited.add(url))
        {
          connection.disconnect();
          throw new IOException("Redirect loop at " + url);
        }

        continue;
      }

      connection.setReadTimeout(connectTimeout);
      connection.setConnectTimeout(connectTimeout);

      connection.connect();

      // For a status such as 404, HttpURLConnection.getInputStream throws an IOException, which
      // reaches the caller through DownloadThread.
      InputStream input = connection.getInputStream();
      BufferedInputStream bufferedInput = new BufferedInputStream(input, BUFFER_SIZE);

      //	Store a 16-bit per pixel image

      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.RGB_565;

      // decodeStream returns null when the bytes are not a decodable image, and that null is
      // returned unchanged.
      Bitmap bitmap = BitmapFactory.decodeStream(bufferedInput, null, options);

      bufferedInput.close();
      input.close();

      return bitmap;
    }
  }

  /**
   * join makes the writes to result and error in run visible here, so reading them after it needs
   * no further synchronisation.
   */
  static Bitmap downloadBitmap(String url, int connectTimeout) throws Exception
  {
    DownloadThread thread = new DownloadThread(url, connectTimeout);

    thread.start();
    thread.join();

    if (thread.getError() != null)
    {
      throw thread.getError();
    }

    return thread.getResult();
  }

  /**
   * Holds the outcome of one fetchBitmap call, either the bitmap in result or the exception in
   * error, for downloadBitmap to read after join.
   */
  private static class DownloadThread extends Thread
  {
    private final String url;
    private final int timeout;

    private Bitmap result;
    private Exception error;

    DownloadThread(String url, int timeout)
    {
      this.url = url;
      this.timeout = timeout;
    }

    public Bitmap getResult()
    {
      return this.result;
    }

    public Exception getError()
    {
      return this.error;
    }

    @Override
    public void run()
    {
      try
      {
        this.result = BitmapDownloader.fetchBitmap(this.url, this.timeout);
      }
      catch (Exception exception)
      {
        this.error = exception;
      }
    }
  }
}
