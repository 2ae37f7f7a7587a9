/*
 * Content transfer encodings that a MIME body can declare.
 */
package app.mail.pop3;

public enum TransferEncoding { Base64, QuotedPrintable, EightBit, SevenBit, Binary };
