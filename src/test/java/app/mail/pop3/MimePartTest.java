/*
 * Checks that MimePart turns a raw saved mail into a tree of decoded parts. Each test loads a
 * message into a SpillBuffer through parse, then reads fields the parser fills in: content type,
 * child parts, file name, raw data and charset. The first test covers quoted-printable, base64,
 * charsets, header-less parts and encoded words in headers. The second covers an inline image
 * linked by cid: and a forwarded message nested as its own part.
 */
package app.mail.pop3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cache.util.SpillBuffer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MIME decoding of saved mails: transfer encodings, charsets, nested messages and cid: links. */
@RunWith(RobolectricTestRunner.class)
public class MimePartTest {

    /**
     * Gives each message a fresh buffer and a fresh MimePart, so no state from one parse leaks
     * into the next.
     */
    private static MimePart parse(String message) throws Exception {
        SpillBuffer buffer = new SpillBuffer(4096);
        buffer.appendString(message);
        MimePart part = new MimePart();
        part.parse(buffer);
        return part;
    }

    /**
     * Decodes the part's bytes with the charset the parser recorded for it, so one assertion
     * checks both the transfer decoding and the charset choice.
     */
    private static String text(MimePart part) throws Exception {
        return new String(part.data, part.charset);
    }

    @Test
    public void decodesBase64QuotedPrintableAndCharsets() throws Exception {
        byte[] blob = new byte[100];
        // The int product wraps in the byte cast, so the blob covers many byte values; for
        // example, i = 37 gives 259, stored as 3.
        for (int i = 0; i < blob.length; i++) blob[i] = (byte) (i * 7);
        // The MIME encoder breaks lines at 76 chars with CRLF: 100 bytes become 136 chars, split
        // 76 + 60. The replace makes those breaks LF, like the rest of the message.
        String blob64 = Base64.getMimeEncoder().encodeToString(blob).replace("\r\n", "\n");
        String utf64 = Base64.getEncoder().encodeToString("Grüße aus München".getBytes(StandardCharsets.UTF_8));
        MimePart mail = parse("MIME-Version: 1.0\n"
                + "Content-Type: multipart/mixed; boundary=\"xx\"\n\n"
                + "preamble\n--xx\n"
                + "Content-Type: text/plain; charset=ISO-8859-1\n"
                + "Content-Transfer-Encoding: quoted-printable\n\n"
                + "Caf=E9 au lait, snake_case=\nline\n"
                + "--xx\n"
                + "Content-Type: text/plain; charset=utf-8\n"
                + "Content-Transfer-Encoding: base64\n\n"
                + utf64 + "\n"
                + "--xx\n"
                + "Content-Type: application/octet-stream; name=\"blob.bin\"\n"
                + "Content-Transfer-Encoding: base64\n\n"
                + blob64 + "\n"
                + "--xx--\n");

        assertEquals(MediaType.Multipart, mail.contentType);
        assertEquals(3, mail.parts.size());
        // "=E9" is é in ISO-8859-1. The soft break "=\n" joins "snake_case" and "line", and "_" in
        // a body stays a literal underscore.
        assertTrue(text(mail.parts.get(0)), text(mail.parts.get(0)).startsWith("Café au lait, snake_caseline\n"));
        assertEquals("Grüße aus München", text(mail.parts.get(1)));
        assertEquals("blob.bin", mail.parts.get(2).fileName);
        // The base64 lines must be joined before decoding for the bytes to match.
        assertArrayEquals(blob, mail.parts.get(2).data);
        // A part with no headers starts with the blank line and is plain text
        MimePart plain = parse("MIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"zz\"\n\n"
                + "--zz\n\nNo headers here\n--zz--\n");
        // The blank line right after the boundary ends an empty header block, so the body is read
        // as text.
        assertTrue(text(plain.parts.get(0)), text(plain.parts.get(0)).startsWith("No headers here\n"));

        // Encoded words in headers: "_" is a space only there
        assertEquals("Subject: Café au lait",
                new MimePart().decodeEncodedWords("Subject: =?utf-8?Q?Caf=C3=A9_au_lait?="));
        // An upper-case charset name and B encoding must decode the same way.
        assertEquals("Grüße", new MimePart().decodeEncodedWords("=?UTF-8?B?R3LDvMOfZQ==?="));
        // Text between two encoded words is kept as it stands.
        assertEquals("Subject: Hi and Café",
                new MimePart().decodeEncodedWords("Subject: =?utf-8?B?SGk=?= and =?utf-8?Q?Caf=C3=A9?="));
    }

    @Test
    public void parsesForwardedMessagesAndRewritesCidLinks() throws Exception {
        MimePart mail = parse("MIME-Version: 1.0\n"
                + "Content-Type: multipart/mixed; boundary=\"yy\"\n\n"
                + "--yy\n"
                + "Content-Type: text/html; charset=us-ascii\n\n"
                + "<img src=\"cid:logo%40example.com\">\n"
                + "--yy\n"
                + "Content-Type: image/gif\n"
                + "Content-ID: <logo@example.com>\n"
                + "Content-Transfer-Encoding: base64\n\n"
                + "R0lGODlhAQABAAAAACw=\n"
                + "--yy\n"
                + "Content-Type: message/rfc822\n\n"
                + "Subject: old news\n"
                + "MIME-Version: 1.0\n"
                + "Content-Type: text/plain\n\n"
                + "Forwarded text\n"
                + "--yy--\n");

        assertEquals(3, mail.parts.size());
        // The image with a Content-ID gets a generated name from its subtype and a counter.
        assertEquals("gif_1.gif", mail.parts.get(1).fileName);
        assertTrue(text(mail.parts.get(0)), text(mail.parts.get(0)).startsWith("<img src=\"gif_1.gif\">"));

        MimePart forwarded = mail.parts.get(2);
        // A message/rfc822 part is parsed as a whole message: its own headers are consumed, and
        // only its text body becomes a child.
        assertEquals(MediaType.Message, forwarded.contentType);
        assertEquals(1, forwarded.parts.size());
        assertTrue(text(forwarded.parts.get(0)).startsWith("Forwarded text\n"));
    }
}
