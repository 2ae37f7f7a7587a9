/*
 * Maps a media type and subtype to a file extension and builds numbered default file names.
 * generateFileName scans the static TYPES table in order, and the first entry whose type and
 * subtype match exactly supplies the extension. The counter belongs to each instance, so names are
 * numbered per MimeType object.
 */
package app.mail.pop3;

public class MimeType
{
  /**
   * Lookup is by exact, case-sensitive equals, and the first match wins. So message/rfc822 gives
   * "eml", application/x-msdownload gives "exe", and later entries with the same pair are never
   * chosen.
   */
  private static final MimeType[] TYPES = {
  new MimeType(MediaType.Text, "richtext", "rtf"), new MimeType(MediaType.Text, "html", "html"), new MimeType(MediaType.Text, "css", "css"), new MimeType(MediaType.Text, "x-vcard", "vcf"), new MimeType(MediaType.Text, "webviewhtml", "htt"),

  new MimeType(MediaType.Application, "x-tar", "tar"), new MimeType(MediaType.Application, "rtf", "rtf"), new MimeType(MediaType.Application, "octet-stream", "bin"), new MimeType(MediaType.Application, "zip", "zip"), new MimeType(MediaType.Application, "x-zip-compressed", "zip"), new MimeType(MediaType.Application, "x-gzip", "gz"), new MimeType(MediaType.Application, "x-compress", "Z"), new MimeType(MediaType.Application, "x-compressed", "tgz"), new MimeType(MediaType.Application, "mac-binhex40", "hqx"), new MimeType(MediaType.Application, "x-tar", "tar"), new MimeType(MediaType.Application, "pdf", "pdf"), new MimeType(MediaType.Application, "postscript", "ps"), new MimeType(MediaType.Application, "x-cdf", "cdf"), new MimeType(MediaType.Application, "x-msdownload", "exe"), new MimeType(MediaType.Application, "x-msdownload", "dll"), new MimeType(MediaType.Application, "vnd.rn-realmedia", "rm"), new MimeType(MediaType.Application, "x-shockwave-flash", "swf"), new MimeType(MediaType.Application, "futuresplash", "spl"), new MimeType(MediaType.Application, "msword", "doc"), new MimeType(MediaType.Application, "mspowerpoint", "ppt"), new MimeType(MediaType.Application, "x-excel", "xls"), new MimeType(MediaType.Application, "pkcs7-mime", "p7m"), new MimeType(MediaType.Application, "pkcs7-signature", "p7s"), new MimeType(MediaType.Application, "font-tdpfr", "pfr"),

  new MimeType(MediaType.Audio, "mpeg", "mp3"), new MimeType(MediaType.Audio, "mid", "mid"), new MimeType(MediaType.Audio, "wav", "wav"), new MimeType(MediaType.Audio, "basic", "au"), new MimeType(MediaType.Audio, "mpeg", "mp3"), new MimeType(MediaType.Audio, "x-pn-realaudio", "ram"), new MimeType(MediaType.Audio, "vnd.rn-realaudio", "ra"), new MimeType(MediaType.Image, "tiff", "tif"), new MimeType(MediaType.Image, "jpeg", "jpg"), new MimeType(MediaType.Image, "gif", "gif"), new MimeType(MediaType.Image, "bmp", "bmp"), new MimeType(MediaType.Message, "delivery-status", "txt"), new MimeType(MediaType.Message, "rfc822", "eml"), new MimeType(MediaType.Message, "rfc822", "nws"), new MimeType(MediaType.Message, "rfc822", "mht"), new MimeType(MediaType.Video, "x-msvideo", "avi"), new MimeType(MediaType.Video, "quicktime", "mov"), new MimeType(MediaType.Video, "mpeg", "mpg") };

  /**
   * Incremented before formatting, so the first name from an instance ends in _1.
   */
  private int fileCounter = 0;

  public String extension;

  public MediaType contentType;

  public String subtype;

  /**
   * The subtype's dashes become underscores. For example, (Application, "x-gzip") gives
   * "x_gzip_1.gz". With no match the name is "text_N.txt" whatever the media type, and the counter
   * advances on both paths.
   */
  public String generateFileName(MediaType contentType, String subType)
  {
    for (MimeType mt : TYPES) {
      if ((mt.contentType.equals(contentType)) && (mt.subtype.equals(subType))) {
        return String.format("%s_%d.%s", new Object[] { subType.replace("-", "_"), Integer.valueOf(++fileCounter), mt.extension });
      }
    }

    return String.format("text_%d.txt", new Object[] { Integer.valueOf(++fileCounter) });
  }

  /**
   * Instances made with this constructor leave extension, contentType and subtype null; only the
   * table entries fill them.
   */
  public MimeType()
  {
  }

  public MimeType(MediaType mediaType, String subType, String extension)
  {
    this.subtype = subType;
    this.extension = extension;
    contentType = mediaType;
  }
}
