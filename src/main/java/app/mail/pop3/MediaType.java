/*
 * Top-level MIME media types; MessageSaver recurses into Message and Multipart parts instead of
 * writing them.
 */
package app.mail.pop3;

public enum MediaType { Text, Image, Audio, Video, Application, Multipart, Message };
