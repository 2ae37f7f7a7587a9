/*
 * Downloads every message in a POP3 mailbox into its own subdirectory and collects the subjects.
 * fetch checks the arguments and a login delay shared by all instances, opens a Pop3Connection,
 * logs in through CAPA and USER/PASS, takes the count from STAT and calls fetchMessage for each
 * message before QUIT. fetchMessage saves the TOP headers as header.txt, rebuilds the RETR message
 * into a buffer for MessageSaver, and can send DELE. Once the connection is open it is closed
 * whether or not later steps throw. In file mode the connection stands for a single message and
 * commands are skipped.
 */
package app.mail.pop3;

import app.cache.util.FileUtil;
import app.cache.util.DebugLog;
import app.cache.util.ResourceException;
import app.cache.util.SpillBuffer;

import com.velnefen.velnefen.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class Pop3Fetcher {
	private Pop3Connection connection;
	/**
	 * Set from the CAPA reply and never reset, so values from an earlier fetch on the same
	 * instance remain in effect.
	 */
	private boolean userCommandSupported;
	private boolean saslSupported;

	private boolean deleteAfterFetch;
	private String saveDirectory;

	/**
	 * Static, so one server's LOGIN-DELAY and the last login time gate every Pop3Fetcher instance.
	 */
	private static int loginDelayMillis;
	private static long lastLoginTime;


	/**
	 * pop3Nr is zero-based while POP3 numbers messages from 1, so every command uses pop3Nr + 1;
	 * index 0 sends TOP 1 0.
	 */
	private void fetchMessage(int pop3Nr, StringBuilder subjectBuffer) throws Exception {
		// Collects the raw header lines that are written to header.txt.
		SpillBuffer savedMessage = new SpillBuffer(4096);

		// Stage 1, collect subject and header information
		connection.send(String.format("TOP %d 0\r\n", pop3Nr+1));

		String subject = "";
		String from = "";
		String messageId = "";

		// In file mode no command is sent, so +OK is assumed and the file's first line starts the
		// headers.
		String response = connection.isFileOpen() ? "+OK" : connection.readLine();
		if (response.startsWith("+OK")) {
			response = connection.readLine();
			// A blank line ends the header block. readLine returns null at end of input, so the
			// loop stops there too.
			while ((response != null) && !response.equals("")) {
				// Undoes POP3 byte-stuffing, where a line starting with a dot was sent with an
				// extra leading dot.
				if (response.startsWith(".")) response = response.substring(1);
				savedMessage.appendString(response);
				savedMessage.appendString("\n");

				String lower = response.toLowerCase(Locale.US);
				if (lower.startsWith("message-id:")) {
					// 12 skips "message-id:" plus one space, so "Message-ID: <a@b>" gives "<a@b>".
					messageId = response.substring(12);
				} else if (lower.startsWith("from:")) {
					from = new MimePart().decodeEncodedWords(response);
				} else if (lower.startsWith("date:")) {
					// date header is ignored
				} else if (lower.startsWith("subject:")) {
					subject = new MimePart().decodeEncodedWords(response);
					// The first nine characters, "Subject: ", are dropped; a line of nine
					// characters or fewer gives an empty subject and adds nothing to
					// subjectBuffer.
					if (subject.length() > 9) {
						subject = subject.substring(9);
						// Subjects of several messages are joined by newlines in the caller's
						// buffer.
						if (subjectBuffer.length() > 0) subjectBuffer.append('\n');
						subjectBuffer.append(subject);
					} else subject = "";
				}
				response = connection.readLine();
			}
		}

		// Stage 2, collect the body part
		if (connection.isFileOpen()) connection.rewind();
		else {
			// RETR returns the whole message, and readUntil skips to its +OK status line before
			// the headers.
			connection.send(String.format("RETR %d\r\n", pop3Nr + 1));
			connection.readUntil("+OK");
		}
		SpillBuffer buffer = new SpillBuffer(4096);
		String line = connection.readLine();
		// Defaults used when the headers do not name them: 8bit transfer encoding and the us-ascii
		// charset.
		String encoding = "8bit";
		String contentType = "";
		String charset ="us-ascii";
		String boundary = "";
		// boundary= and charset= are searched anywhere in a line, so folded continuation lines of
		// Content-Type are matched too.
		while ((line != null) && !line.equals("")) {
			if (line.startsWith(".")) line = line.substring(1);
			String lower = line.toLowerCase(Locale.US);
			if (lower.startsWith("mime-version:")) {
				
			} else if (lower.startsWith("content-type:")) {
				// 14 skips "content-type:" and one space, and parameters after ';' are cut, so
				// "Content-Type: multipart/mixed; boundary=x" gives "multipart/mixed".
				contentType = line.substring(14);
				int p = contentType.indexOf(';');
				if (p > 0) contentType = contentType.substring(0,p);
			}				
			if (lower.contains("boundary=")) {
				int p = lower.indexOf("boundary=");
				// The quoted form boundary="abc" yields abc; the unquoted form boundary=abc takes
				// the rest of the line.
				if ((p + 9 < line.length()) && (line.charAt(p + 9) == '"')) {
					boundary = line.substring(p + 10);
					int q = boundary.indexOf('"');
					if (q > 0) boundary = boundary.substring(0,q);
				} else boundary = line.substring(p + 9);
			}
			if (lower.contains("charset=")) {
				// charset="utf-8" gives utf-8 from between the quotes; charset=utf-8;
				// format=flowed gives utf-8 by cutting at ';'.
				charset = line.substring(lower.indexOf("charset=") + "charset=".length());
				if (charset.startsWith("\"")) {
					int p = charset.indexOf('"', 1);
					if (p > 0) charset = charset.substring(1,p);
				} else {
					int p = charset.indexOf(';');
					if (p > 0) charset = charset.substring(0,p);
				}
			}
			if (lower.contains("content-transfer-encoding:")) {
				// 27 is the length of "content-transfer-encoding:" plus one space.
				encoding = line.substring(lower.indexOf("content-transfer-encoding:")
						+ 27);
				int p = encoding.indexOf(';');
				if (p > 0) encoding = encoding.substring(0,p);
			}
			line = connection.readLine();
		}
		// Rebuilds a minimal header block from the captured values so MessageSaver parses a
		// normalised top-level part; other header lines are not copied.
		buffer.appendString("mime-version: 1.0" + '\n');
		if (encoding.length() > 0) buffer.appendString("Content-Transfer-Encoding: " + encoding + '\n');
		if (contentType.length() > 0) buffer.appendString("Content-Type: " + contentType + ";" + '\n');
		if (charset.length() > 0) buffer.appendString("\tcharset=\"" + charset + "\";" + '\n');
		if (boundary.length() > 0) buffer.appendString("\tboundary=\"" + boundary + "\"" + '\n');
		buffer.appendString("\n");
		line = connection.readLine();
		// A lone "." ends the RETR reply; in file mode the end of the file ends it instead.
		while ((line != null) && !line.equals(".")) {
			if (line.startsWith(".")) line = line.substring(1);
			buffer.appendString(line);
			buffer.appendChar('\n');
			line = connection.readLine();
		}

		DebugLog.logMessage("newTravelBugLog mail received - " + subject);

		// Get subdirectory for file
		for (int i=0; i<"?[]/\\=+<>:;\",*".length(); i++)
			messageId = messageId.replace(Character.toString("?[]/\\=+<>:;\",*".charAt(i)),"");
		// After stripping the listed characters the ID serves as a folder name; "." and ".." are
		// blanked so the path cannot name the save directory's parent, and an empty ID puts files
		// in the save directory itself.
		if (messageId.equals(".") || messageId.equals("..")) messageId = "";
		String subDir = saveDirectory + messageId + "/";
		File directory = new File(subDir);
		// header.txt is written only when mkdirs creates the folder, so a folder that already
		// exists gets no new header file.
		if (directory.mkdirs()) FileUtil.writeText(savedMessage.toString(), subDir + "header.txt");

		// Stage 3, Parse the mail text and save attachments
		MessageSaver saver = new MessageSaver();
		// MessageSaver refuses attachment names that resolve outside subDir.
		saver.save(buffer, subDir);

		// Stage 4, delete message
		if (deleteAfterFetch && !connection.isFileOpen()) {
			// DELE only marks the message; POP3 servers remove it when QUIT ends the session.
			connection.send(String.format("DELE %d\r\n", pop3Nr + 1));
			connection.readUntil("+OK");
		}

	}


	
	private int countMessages() throws IOException {
		// A file holds exactly one message.
		if (connection.isFileOpen()) return 1;
		connection.send("STAT\r\n");
		String statLine = connection.readUntil("+OK");
		// STAT replies "+OK count size", so "+OK 3 1200" gives 3.
		String[] stat = statLine.split(" ", 0);
		return Integer.parseInt( stat[1] );		
	}


	/**
	 * Reads the greeting, then the CAPA list up to ".". Uses USER/PASS when that is listed or SASL
	 * is not, and throws on the SASL path.
	 */
	private void login(String email, String password) throws Exception {
		if (!connection.isFileOpen()) {
			// Waits for the server greeting before sending anything.
			String response = connection.readUntil("+OK");
			connection.send("CAPA\r\n");

			response = connection.readLine();
			// A server without CAPA answers -ERR, leaving the flags unchanged, which on a new
			// instance leads to USER/PASS.
			if (response.startsWith("+OK")) {
				response = connection.readLine();
				// Capabilities are matched exactly; "LOGIN-DELAY 900" sets loginDelayMillis to
				// 900000, which the next fetch checks.
				while (!response.startsWith(".")) {
					if (response.equals("USER")) userCommandSupported = true;
					else if (response.equals("RESP-CODES")) {}
					else if (response.equals("X-GOOGLE-VERHOEVEN")) {}
					else if (response.equals("SASL")) saslSupported = true;
					else if (response.equals("UIDL")) {}
					else if (response.startsWith("LOGIN-DELAY") && (response.length() > 12))
						loginDelayMillis = Integer.parseInt(response.substring(12)) * 1000;
					response = connection.readLine();
				}
			}

			if (userCommandSupported || !saslSupported) {
				connection.send(String.format("USER %s\r\n", email));
				connection.readUntil("+OK");
				connection.send(String.format("PASS %s\r\n", password));
				connection.readUntil("+OK");
				// Recorded after PASS gets +OK, so the delay counts from the login.
				lastLoginTime = System.currentTimeMillis();
			} else {
				if (saslSupported) {
					connection.send("AUTH\r\n");
					response = connection.readLine();
					if (response.startsWith("+OK")) {
						response = connection.readLine();
						while (!response.startsWith(".")) response = connection.readLine();
					}
					throw new Exception("Not implemented");
				}
			}
		}
	}


	private void quit() throws IOException {
		// close session
		if (!connection.isFileOpen()) {
			// Ends the session, at which point any DELE marks take effect.
			connection.send("QUIT\r\n");
			connection.readUntil("+OK");
		}
	}
	
	
	/**
	 * Returns the count STAT reported once all those messages are fetched; an exception in any
	 * message stops the loop and skips QUIT.
	 */
	public int fetch(String host, int port, int timeout, boolean connectionSecure, boolean deleteAfterFetch, String username, String password, String directory, StringBuilder subjectBuffer) throws Exception {
		if ((host.length() == 0) || (username.length() == 0) || (password.length() == 0))
			throw new ResourceException(R.string.error_email_login);

		// After LOGIN-DELAY 300, a call within 300000 ms of the last login throws before
		// connecting.
		if ((lastLoginTime + loginDelayMillis) > System.currentTimeMillis()) throw new Exception("Login delay not passed yet");
		this.deleteAfterFetch = deleteAfterFetch;
		saveDirectory = directory;
		// Adds a trailing slash because message folder paths are built by plain concatenation.
		if (!directory.endsWith("/")) saveDirectory += "/";

		int numMail;
		connection = new Pop3Connection();
		connection.setSecure(false);
		// A NullPointerException while opening is reported as the login error resource.
		try {
			connection.open(host, port, timeout, connectionSecure);
		} catch (NullPointerException e) {
			throw new ResourceException(R.string.error_email_login);
		}
		try {
			try {
				// A null reply during login, as when the server closes mid-CAPA, raises
				// NullPointerException and becomes the login error.
				login(username, password);
			} catch (NullPointerException e) {
				throw new ResourceException(R.string.error_email_login);
			}

			numMail = countMessages();
			DebugLog.logMessage(numMail + " new mails");
			// With deleteAfterFetch the numbers stay valid, since DELE only marks messages until
			// QUIT.
			for(int pop3Nr = 0; pop3Nr < numMail; pop3Nr++) fetchMessage(pop3Nr, subjectBuffer);

			quit();
		} finally {
			// Close errors are swallowed so they never replace an exception from the session.
			try { connection.close(); } catch (Throwable fine) { /* ignore */ };
		}

		return numMail;
	}

}
