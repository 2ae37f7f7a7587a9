/*
 * Parses one MIME entity from a SpillBuffer. Header lines are read up to the first empty line and
 * passed to parseHeaderLine, which joins lines ending in ';' and sets the type, subtype, transfer
 * encoding, charset, boundary, content id and file name. The body is then either decoded line by
 * line into data, or, for message and multipart types, cut into sub-buffers that are each parsed
 * by a new MimePart and added to parts. Afterwards, "cid:" references in HTML child parts are
 * rewritten to the file name of the matching sibling. pendingLine must be "" before the first
 * header line is parsed, which parse sets up.
 */
package app.mail.pop3;

import app.cache.util.DebugLog;
import app.cache.util.SpillBuffer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class MimePart {
  /**
   * These text/plain, 7bit, us-ascii defaults are what a part keeps when its headers are absent or
   * do not override them.
   */
  public MimePart() {
    contentType = MediaType.Text;
    subType = MultipartType.Plain;
    encoding = TransferEncoding.SevenBit;
    boundary = "";
    contentId = "";
    charset = "us-ascii";
    fileName = "default.txt";
    parts = new ArrayList();
  }

  /**
   * Decoded body bytes. Stays null for message and multipart parts, and for a text part whose
   * decoding throws.
   */
  public byte[] data;

  public MediaType contentType;
  public MultipartType subType;

  public TransferEncoding encoding;

  public String boundary;
  public String contentId;

  public String charset;
  public String fileName;

  /**
   * Child parts: one for a message body, one per boundary section for multipart.
   */
  public ArrayList<MimePart> parts;

  /**
   * Collects a header across continuation lines. Each line ending in ';' is appended here until a
   * line without it completes the header.
   */
  private String pendingLine;

  /**
   * Returns true while a continuation is pending or the header was handled. Returns false for
   * "mime:" and for unrecognised headers. The header name is matched case-insensitively because
   * extractAfterPrefix lowercases the line.
   */
  private boolean parseHeaderLine(String rawLine) throws Exception {
    pendingLine += trimTrailing(rawLine);
    if (rawLine.endsWith(";"))
      return true;
    boolean success = true;
    StringBuilder str = new StringBuilder(80);
    if (pendingLine.equals("mime:"))
      return false;
    if (extractAfterPrefix(pendingLine, "mime-version:", str)) {
      // Parenthesised comments are dropped before comparing, so "1.0 (generated)" passes.
      if (!stripComments(str).equals("1.0"))
        throw new Exception("Illegal MIME version");
    }
    else if (extractAfterPrefix(pendingLine, "content-type:", str)) {
      StringBuilder other = new StringBuilder();
      // The first ';' segment is the type/subtype; workAhead switches every later segment to
      // parameter handling.
      String[] parts = str.toString().split(";");

      boolean workAhead = false;
      for (String partx : parts) {
        partx = partx.trim();
        if (!workAhead) {
          other.setLength(0);
          other.append("");
          // other receives what follows the major type. For "text/html" that is "/html", which is
          // neither "/plain" nor empty, so the subtype becomes Format.
          if (extractAfterPrefix(partx, "text", other)) {
            contentType = MediaType.Text;
            if (other.toString().toLowerCase().equals("/plain") || other.toString().equals(""))
              subType = MultipartType.Plain;
            else
              subType = MultipartType.Format;
          } else if (extractAfterPrefix(partx, "image", other)) {
            contentType = MediaType.Image;
            subType = MultipartType.Format;
          } else if (extractAfterPrefix(partx, "audio", other)) {
            contentType = MediaType.Audio;
            subType = MultipartType.Format;
          } else if (extractAfterPrefix(partx, "video", other)) {
            contentType = MediaType.Video;
            subType = MultipartType.Format;
          } else if (extractAfterPrefix(partx, "application", other)) {
            contentType = MediaType.Application;
            subType = MultipartType.Format;
          } else if (extractAfterPrefix(partx, "multipart", other)) {
            contentType = MediaType.Multipart;

            switch (other.toString().toLowerCase()) {
              case "/mixed":
                subType = MultipartType.Mixed;
                break;
              case "/alternative":
                subType = MultipartType.Alternative;
                break;
              case "/parallell":
                subType = MultipartType.Parallell;
                break;
              case "/digest":
                subType = MultipartType.Digest;
                break;
              case "/related":
                subType = MultipartType.Related;
                break;
              // Unrecognised multipart subtypes fall back to Mixed; the boundary parameter is
              // still read below.
              default:
                subType = MultipartType.Mixed;
                break;
            }
          } else if (extractAfterPrefix(partx, "message", other)) {
            contentType = MediaType.Message;
            switch (other.toString().toLowerCase()) {
              case "/partial":
                subType = MultipartType.Partial;
                break;
              case "/external-body":
                subType = MultipartType.ExternalBody;
                break;
              case "/rfc822":
                subType = MultipartType.Rfc822;
                break;
              // An unrecognised message subtype leaves subType as it was.
              default:
                  break;
            }
          } else {

            // Any unrecognised major type is handled as application data.
            contentType = MediaType.Application;
            subType = MultipartType.Format;
          }
          workAhead = true;
          // A generated default name based on the subtype without its slash. For example,
          // "image/jpeg" gives "jpeg_1.jpg", since each new MimeType counts from zero. A later
          // name= or filename= parameter replaces it.
          fileName = new MimeType().generateFileName(contentType, stripLeading(other.toString(), '/'));
        } else {
          other.setLength(0);
          // The parameter name is matched case-insensitively, but only the charset value is
          // lowercased; other values keep their case.
          if (extractAfterPrefix(partx, "charset=", other)) {
            charset = other.toString().toLowerCase();
            charset = unquote(charset, '"');
            // "iso-8859-1" becomes "iso8859-1" only when Java supports that dash-less name.
            if (charset.startsWith("iso-") && isKnownCharset("iso" + charset.substring(4)))
              charset = "iso" + charset.substring(4);
            if (charset.equals("iso8859-15"))
              charset = "iso8859-1";
          } else if (extractAfterPrefix(partx, "contentid=", other)) {
            contentId = other.toString();
          } else if (extractAfterPrefix(partx, "number=", other)) {
            try {
              int number = Integer.parseInt(other.toString());
            } catch (Exception ignored) {
            }
          } else if (extractAfterPrefix(partx, "total=", other)) {
            try {
              int total = Integer.parseInt(other.toString());
            } catch (Exception ignored) {
            }
          } else if (extractAfterPrefix(partx, "name=", other))
            setFileName(other.toString());
          else if (extractAfterPrefix(partx, "boundary=", other))
            boundary = unquote(other.toString(), '"');
        }
      }
    }
    else if (!extractAfterPrefix(pendingLine, "content-transfer-encoding:", str)) {
      if (!extractAfterPrefix(pendingLine, "content-disposition:", str)) {
        if (!extractAfterPrefix(pendingLine, "content-description:", str))
          if (extractAfterPrefix(pendingLine, "content-base:", str)) {
            String base = str.toString();
          } else if (extractAfterPrefix(pendingLine, "content-location:", str)) {
            String location = str.toString();
          } else if (extractAfterPrefix(pendingLine, "content-id:", str)) {
            contentId = str.toString();
          } else
            success = false;
      } else {
        // Only the filename= parameter of the disposition is used; it overrides any name= from
        // content-type.
        String[] parts = str.toString().split(";");
        StringBuilder other = new StringBuilder();
        for (String part : parts) {
          part = part.trim();
          other.setLength(0);
          if (extractAfterPrefix(part, "filename=", other))
            setFileName(other.toString());
        }
      }
    } else {
      String encodingStr = str.toString().toLowerCase();
      // Unknown encodings are treated as binary.
      switch (encodingStr) {
        case "quoted-printable":
          encoding = TransferEncoding.QuotedPrintable;
          break;
        case "base64":
          encoding = TransferEncoding.Base64;
          break;
        case "binary":
          encoding = TransferEncoding.Binary;
          break;
        case "7bit":
          encoding = TransferEncoding.SevenBit;
          break;
        case "8bit":
          encoding = TransferEncoding.EightBit;
          // With 8bit content and no explicit charset, windows-1252 replaces us-ascii so that
          // bytes above 127 survive getBytes.
          if (charset.equals("us-ascii"))
            charset = "windows-1252";
          break;
        default:
          encoding = TransferEncoding.Binary;
          break;
      }
    }
    // Cleared only after a complete header, so the next call starts a new one.
    pendingLine = "";

    return success;
  }

  /**
   * A per-line flag that decodeContent sets to tell the caller whether a '\n' should follow that
   * line's decoded bytes.
   */
  private class LineState {
    public LineState() {
    }

    private boolean needsNewline;

    public boolean getNeedsNewline() {
      return needsNewline;
    }

    public void setNeedsNewline(boolean flag) {
      needsNewline = flag;
    }
  }

  /**
   * A one-off decode used for encoded words, where the newline flag is not needed.
   */
  private byte[] decodeSimple(String data, TransferEncoding encoding) throws Exception {
    return decodeContent(data, encoding, new LineState());
  }

  /**
   * Decodes one line. The flag starts true; Base64 and Binary always clear it, and
   * quoted-printable clears it on a trailing soft break. 7bit and 8bit lines are re-encoded in the
   * part's charset.
   */
  private byte[] decodeContent(final String data, TransferEncoding encoding, final LineState ls) throws Exception {
    ls.setNeedsNewline(true);
    switch (encoding) {
      case Base64: {
        String allData = data;
        int length = allData.length();
        int i = 0;
        // bc counts characters not yet consumed. Groups of four are decoded, and fewer than four
        // leftover characters are ignored.
        int bc = length;
        ArrayList<Byte> outBytes = new ArrayList(4096);
        while (bc >= 4) {
          int value = base64Value(allData.charAt(i++)) << 18;
          boolean special = false;
          value |= base64Value(allData.charAt(i++)) << 12;
          int saveBits = 8;
          char next = allData.charAt(i++);
          if (next != '=') {
            value |= base64Value(next) << 6;
            saveBits += 8;
            next = allData.charAt(i++);
            if (next != '=') {
              value |= base64Value(next);
              saveBits += 8;
            } else
              special = true;
          } else
            special = true;
          // With padding, the partial value is shifted down to saveBits bits. For "TWE=": T=19,
          // W=22, E=4 gives 19<<18|22<<12|4<<6, shifted right 8, which is 0x4D61, so the bytes 'M'
          // and 'a' are written.
          if (special)
            value >>= (24 - saveBits);
          bc -= 4;

          while (saveBits > 0) {
            saveBits -= 8;
            // Shifts bind tighter than &, so bytes come out high to low.
            outBytes.add((byte) (value >> saveBits & 0xFF));
          }
        }
        ls.setNeedsNewline(false);
        byte[] bytes = new byte[outBytes.size()];
        for (int c = 0; c < outBytes.size(); c++)
          bytes[c] = (byte) outBytes.get(c);
        return bytes;
      }
      case EightBit:
      case SevenBit:
        // 7bit and 8bit keep the newline flag, so the line break removed by the reader is
        // restored.
        return data.getBytes(charset);
      case Binary: {
        byte[] bytes = data.getBytes(charset);
        ls.setNeedsNewline(false);
        return bytes;
      }
      case QuotedPrintable: {
        String allData = data;

        // Removes "=\r\n" soft breaks that occur inside the passed string.
        allData = allData.replace("=\r\n", "");
        char[] chars = allData.toCharArray();
        ArrayList<Byte> bytes = new ArrayList();
        for (int i = 0; i < chars.length; i++) {
          if (chars[i] == '=') {
            // Two characters must follow '=' for a hex pair; "=41" gives 0x41. An '=' in the last
            // two positions counts as a soft break: no byte is added, the rest is skipped and no
            // newline follows, so the next line joins this one.
            if (i + 2 < allData.length()) {
              String part = Character.toString(chars[(i + 1)]) + chars[(i + 2)];
              try {
                bytes.add(Byte.valueOf((byte)Integer.valueOf(part, 16).intValue()));
              } catch (NumberFormatException ief) {
                // If the pair is not hex, the '=' is kept as a literal byte, and continue skips
                // the i += 2 so both following characters are still processed.
                bytes.add(Byte.valueOf((byte)chars[i]));
                continue;
              }
            } else {
              ls.setNeedsNewline(false);
            }
            i += 2;
          } else {
            bytes.add(Byte.valueOf((byte)chars[i]));
          }
        }
        byte[] bytes1 = new byte[bytes.size()];
        for (int c = 0; c < bytes.size(); c++)
          bytes1[c] = ((byte)bytes.get(c));
        return bytes1;
      }
    }
    // Reached only for an encoding value not handled by the cases above.
    throw new Exception("Unknown content ContentEncoding");
  }

  /**
   * Strips quotes, decodes encoded words and keeps the part after the last backslash. For example,
   * "\"C:\\dir\\a.txt\"" becomes "a.txt"; a name ending in a backslash is kept whole.
   */
  private void setFileName(String name) throws Exception {
    name = unquote(name, '"');
    name = decodeEncodedWords(name);

    int start = name.lastIndexOf("\\");
    if ((start >= 0) && (start + 1 < name.length()))
      name = name.substring(start + 1);
    fileName = name;
  }

  /**
   * Removes only the first "(...)" span and trims the result. An unclosed '(' leaves the text
   * unchanged.
   */
  private String stripComments(StringBuilder str) {
    int startOfComment = str.indexOf("(");
    int endOfComment = -1;
    if (startOfComment >= 0)
      endOfComment = str.indexOf(")", startOfComment);
    if ((startOfComment >= 0) && (endOfComment >= 0)) {
      String retStr = "";
      if (startOfComment > 0)
        retStr = "" + str.substring(0, startOfComment);
      if (endOfComment + 1 < str.length())
        retStr = retStr + str.substring(endOfComment + 1);
      return retStr.trim();
    }
    return str.toString().trim();
  }

  /**
   * Removes every leading quote but at most one trailing quote.
   */
  private String unquote(String str, char startEnd) {
    str = stripLeading(str, startEnd);
    str = stripTrailingChar(str, startEnd);
    return str;
  }

  /**
   * Charset.isSupported throws IllegalCharsetNameException, a subclass of
   * IllegalArgumentException, for malformed names; that is reported as unsupported.
   */
  private boolean isKnownCharset(String name) {
    try {
      return Charset.isSupported(name);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private String trimTrailing(String str) {
    while ((str.length() > 0) && (Character.isWhitespace(str.charAt(str.length() - 1)))) {
      if (str.length() == 1)
        str = "";
      else
        str = str.substring(0, str.length() - 1);
    }
    return str;
  }

  private String stripTrailingChar(String str, char c) {
    // A string of length one is returned as is.
    if ((str.length() > 1) && (str.charAt(str.length() - 1) == c)) {
      if (str.length() == 1)
        str = "";
      else
        str = str.substring(0, str.length() - 1);
    }
    return str;
  }

  /**
   * str2 must be lowercase, because only str1 is lowercased. On a match str3 is replaced with the
   * trimmed remainder; on a miss str3 is left untouched, which is why the callers reset it
   * themselves.
   */
  private boolean extractAfterPrefix(String str1, String str2, StringBuilder str3) {
    if (str1.toLowerCase().startsWith(str2)) {
      str3.setLength(0);
      str3.append(str1.substring(str2.length()).trim());
      return true;
    }
    return false;

  }

  private String stripLeading(String str, char c) {
    while ((str.length() > 0) && (str.charAt(0) == c))
      if (str.length() == 1)
        str = "";
      else
        str = str.substring(1);
    return str;
  }

  public void parse(SpillBuffer buff) throws Exception {
    String line = buff.readLine2();
    // An empty buffer leaves every default in place and parts empty.
    if (line != null) {
      pendingLine = "";
      // The first empty line ends the headers; a part that starts with one has none and keeps the
      // text/plain defaults.
      while ((line != null) && (line.length() > 0)) {
        parseHeaderLine(line);
        line = buff.nextLine();
      }

      // Flushes a header whose last line ended with ';' and had no continuation.
      if (pendingLine.length() > 0)
        parseHeaderLine("");

      // Skips the blank separator line; line is now the first body line.
      line = buff.nextLine();
      switch (contentType) {
        default:
          if (contentType.equals(MediaType.Text)) {
            LineState ls = null;
            try {
              ByteArrayOutputStream stream = new ByteArrayOutputStream();
              // Each line is decoded by itself and the bytes are collected, then turned into a
              // String in the part charset, so the charset must be known to Java or the exception
              // is logged and data is not set.
              while (line != null) {
                ls = new LineState();
                stream.write(decodeContent(line, encoding, ls));
                if (ls.getNeedsNewline())
                  stream.write("\n".getBytes(charset));
                line = buff.nextLine();
              }
              // The collected bytes are decoded and re-encoded in the charset. A charset Java does
              // not know throws here and is caught below.
              data = new String(stream.toByteArray(), charset).getBytes(charset);
            } catch (Throwable c) {
              DebugLog.logThrowable(this, c);
            }
          } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            while (line != null) {
              // Non-text bodies get a newline after each line unless the encoding clears it.
              LineState ls = new LineState();
              stream.write(decodeContent(line, encoding, ls));
              if (ls.getNeedsNewline())
                stream.write('\n');
              line = buff.nextLine();
            }
            data = stream.toByteArray();
          }
          break;
        case Message:
          // The whole message body is re-buffered and parsed as one nested entity.
          SpillBuffer sb = new SpillBuffer(4096);
          while (line != null) {
            sb.appendString(line);
            sb.appendString("\n");
            line = buff.nextLine();
          }
          MimePart part = new MimePart();
          part.parse(sb);
          parts.add(part);

          break;
        case Multipart:
          // Lines before the first "--boundary" are skipped. The closing "--boundary--" also
          // starts with beginSep, so the inner loop stops there and the outer loop then ends.
          String beginSep = "--" + boundary;
          while ((line != null) && (!line.startsWith(beginSep)))
            line = buff.nextLine();
          String endSep = beginSep + "--";
          while ((line != null) && (!line.startsWith(endSep))) {
            // Steps past the delimiter line so that it is not part of the section.
            line = buff.nextLine();
            sb = new SpillBuffer(4096);
            while ((line != null) && (!line.startsWith(beginSep))) {
              sb.appendString(line);
              sb.appendString("\n");
              line = buff.nextLine();
            }
            part = new MimePart();
            part.parse(sb);
            parts.add(part);
          }
      }
    }

    // Replace "cid:" references in HTML parts with the file name of the referenced part
    for (MimePart part : parts) {
      // Only child parts with a .htm or .html name and decoded data are rewritten.
      int pos = part.fileName.lastIndexOf('.');
      if ((pos > 0) && (part.data != null)) {
        String ext = part.fileName.substring(pos).toLowerCase();
        if ((ext.equals(".htm")) || (ext.equals(".html"))) {
          String text = new String(part.data, part.charset);
          int cid = text.indexOf("cid:");
          boolean replaced = false;
          while (cid >= 0) {
            int startOfIdName = cid + 4;
            SpillBuffer idNameBuffer = new SpillBuffer(4096);
            // The id runs until a space, '>', '=' or '"', stopping two characters before the end
            // of the text. A %XX escape in uppercase hex is decoded, so "%41" adds 'A'.
            while ((startOfIdName < text.length() - 2) && (" >=\"".indexOf(text.charAt(startOfIdName)) == -1)) {
              int upper = "0123456789ABCDEF".indexOf(text.charAt(startOfIdName + 1));
              int lower = "0123456789ABCDEF".indexOf(text.charAt(startOfIdName + 2));
              if ((text.charAt(startOfIdName) == '%') && (upper >= 0) && (lower >= 0)) {
                idNameBuffer.appendChar((char) (upper * 16 + lower));
                startOfIdName += 3;
              } else {
                idNameBuffer.appendChar(text.charAt(startOfIdName++));
              }
            }
            if (idNameBuffer.length() > 0) {
              String idName = idNameBuffer.toString();
              for (int c = 0; c < parts.size(); c++)
                if ((parts.get(c)).contentId.equals("<" + idName + ">")) {
                  // String.replace changes every occurrence of that reference. The search then
                  // resumes just after the inserted file name.
                  text = text.replace(text.substring(cid, startOfIdName), (parts.get(c)).fileName);
                  replaced = true;
                  startOfIdName = cid + (parts.get(c)).fileName.length();
                  break;
                }
            }
            else {
              idNameBuffer.clear();
            }
            // When the id did not match, the search resumes after the scanned id.
            cid = text.indexOf("cid:", startOfIdName);
          }
          if (replaced)
            part.data = text.getBytes(part.charset);
        }
      }
    }
  }

  /**
   * Decodes words of the form "=?charset?B|Q?text?=", with the B/Q letter matched
   * case-insensitively. For example, "=?utf-8?Q?a_b?=" gives "a b". Text outside such words, or an
   * incomplete word, is copied one character at a time. An unknown charset makes the String
   * constructor throw to the caller.
   */
  public String decodeEncodedWords(String source) throws Exception {
    StringBuilder str = new StringBuilder(256);
    int i = 0;
    while (i < source.length()) {
      boolean code1decoded = false;
      if (source.substring(i).startsWith("=?")) {
        int end = source.indexOf('?', i + 2);
        TransferEncoding encoding = TransferEncoding.QuotedPrintable;
        if ((end > 0) && source.regionMatches(true, end, "?b?", 0, 3))
          encoding = TransferEncoding.Base64;
        else if ((end > 0) && !source.regionMatches(true, end, "?q?", 0, 3))
          end = -1;
        if (end > 0) {
          int q2 = source.indexOf("?=", end + 3);
          if (q2 > 0) {
            code1decoded = true;
            String code = source.substring(i + 2, end);
            String text = source.substring(end + 3, q2);
            if (encoding == TransferEncoding.QuotedPrintable)
              text = text.replace("_", " ");
            str.append(new String(decodeSimple(text, encoding), code));
            i = q2 + 2;
          }
        }

      }

      if (!code1decoded) {
        str.append(source.charAt(i));
        i++;
      }
    }
    return str.toString();
  }

  /**
   * Characters outside the Base64 alphabet count as 0 rather than being skipped.
   */
  private int base64Value(char c) {
    if ((c >= 'A') && (c <= 'Z'))
      return c - 'A';
    if ((c >= 'a') && (c <= 'z'))
      return 26 + c - 'a';
    if ((c >= '0') && (c <= '9'))
      return 52 + c - '0';
    if (c == '+')
      return 62;
    if (c == '/') {
      return 63;
    }
    return 0;
  }
}
