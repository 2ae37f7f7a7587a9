/*
 * Parses a buffered MIME message into a MimePart tree and writes each decodable leaf part into a
 * directory under its own file name, recursing through Message and Multipart parts. save returns
 * the file name of the first leaf reached while the firstSinceAlternative flag is still true, or
 * null if there is none.
 */
package app.mail.pop3;

import app.cache.util.FileUtil;
import app.cache.util.SpillBuffer;

import java.io.File;
import java.io.IOException;

public class MessageSaver {
	private String savedName;
	
	/**
	 * Leaf parts are written under their fileName, text decoded with their charset; a leaf whose
	 * body could not be decoded has no data and is skipped. Message and Multipart parts are
	 * descended into.
	 */
	private void saveMessage(MimePart mimePart, String saveDirectory, boolean firstSinceAlternative) throws IOException {
		boolean doSave = (mimePart.contentType != MediaType.Message) && (mimePart.contentType != MediaType.Multipart)
				&& (mimePart.data != null);
		if (doSave) {
			if ((savedName == null) && firstSinceAlternative) savedName = mimePart.fileName;
			String targetPath = targetPath(saveDirectory, mimePart.fileName);
			if (mimePart.contentType == MediaType.Text) FileUtil.writeText(new String(mimePart.data, mimePart.charset),
					targetPath);
			else FileUtil.writeBytes(mimePart.data, targetPath);
		} else {
			MimePart part;
			for (int i=0; i <mimePart.parts.size(); i++) {
				part = mimePart.parts.get(i);
				boolean isFirstSinceAlternative = firstSinceAlternative;
				// Every alternative except the last gets false, so for text/plain followed by
				// text/html only the html part can set savedName.
				if ((mimePart.subType == MultipartType.Alternative) && (i < (mimePart.parts.size() - 1)))
					isFirstSinceAlternative = false;
				saveMessage(part, saveDirectory, isFirstSinceAlternative);
			}
		}
	}

	private static String targetPath(String saveDirectory, String fileName) throws IOException {
		String path = saveDirectory + fileName;
		String base = new File(saveDirectory).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// saveDirectory must end with a separator because names are appended to it directly;
		// comparing against the separator-terminated canonical base refuses names like ../x and
		// sibling folders that share the prefix.
		if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
			throw new IOException("Invalid file name: " + fileName);
		return path;
	}

	public String save(SpillBuffer buffer, String saveDirectory) throws Exception {
		// Cleared first because the instance field would otherwise keep a name from an earlier
		// save.
		savedName = null;
		MimePart mimePart = new MimePart();
		mimePart.parse(buffer);
		saveMessage(mimePart, saveDirectory, true);
		
		return savedName;
	}

}
