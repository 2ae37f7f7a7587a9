/*
 * MIME multipart subtypes; MessageSaver checks Alternative when choosing the returned name.
 */
package app.mail.pop3;

public enum MultipartType { Mixed, Parallell, Alternative, Digest, Related, Rfc822, Partial, ExternalBody, Plain, Format };
