/*
 * Reads mails saved under savedMailDir, one subdirectory per mail, into SavedMail objects, and
 * opens, marks read and deletes them. loadMails scans each subdirectory: a read.flag file marks
 * the mail read, header.txt supplies subject, sender and date, and an .htm/.html file, or failing
 * that a .txt file, becomes the path. Mails left without a path are dropped, and the rest are
 * sorted newest first. markRead and delete both find the mail's directory from path, so they rely
 * on path being set.
 */
package app.cache.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.cache.util.DateUtils;
import app.cache.util.FileUtil;

import app.mail.pop3.MimePart;

import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SavedMail
{
	public static final String savedMailDir = MainApplication.storageDir
			+ "savedmail" + File.separator;
	private String from = "";
	private String subject = "";
	private String path = "";
	private long date;
	private boolean read = false;

	public static ArrayList<SavedMail> loadMails(int maxMails) throws Exception
	{
		ArrayList<SavedMail> mails = new ArrayList<SavedMail>();
		MimePart mp = new MimePart();
		File parent = new File(savedMailDir);
		String[] maildirs = parent.list();

		if (maildirs != null)
			for (String s : maildirs)
			{
				// The count is checked before each subdirectory, so at most maxMails mails are
				// kept. Sorting happens only afterwards, so the result is the newest of those
				// read, not of every saved mail.
				if (mails.size() >= maxMails)
					break;

				File mailDir = new File(parent.getPath() + File.separator + s);

				if (mailDir.isDirectory())
				{
					SavedMail mail = new SavedMail();
					String[] files = mailDir.list();

					if (files != null)
						for (String s2 : files)
						{
							String path = mailDir.getPath() + File.separator
									+ s2;
							String extension = FileUtil
									.getFileExtension(path);

							// header.txt is matched by name before the extension tests, so it
							// never becomes the path although it ends in .txt. An .htm/.html file
							// always overwrites the path, while a .txt file is taken only while
							// the path is still empty, so HTML wins whatever order the listing
							// gives.
							if (s2.equals("read.flag"))
								mail.setRead(true);
							else if (s2.equals("header.txt"))
							{
								String mailHeader = FileUtil.readFile(path);
								String subject = extractHeaderValue(mailHeader,
										"subject: ");

								mail.setSubject(mp.decodeEncodedWords(subject));
								mail.setFrom(mp.decodeEncodedWords(extractHeaderValue(
										mailHeader, "from: ")));

								String date = extractHeaderValue(mailHeader,
										"date: ");

								// If parsing the Date header throws, the directory's last-modified
								// time is used as the date instead.
								try
								{
									mail.setDate(DateUtils.parseDate(date).getTime());
								}
								catch (Exception ex)
								{
									mail.setDate(mailDir.lastModified());
								}
							}
							else if (extension.equals(".htm")
									|| extension.equals(".html"))
								mail.setPath(path);
							else if (extension.equals(".txt")
									&& (mail.getPath().length() == 0))
								mail.setPath(path);
						}
					// A directory with no usable body file yields no mail at all, even when it has
					// a header.
					if (mail.getPath().length() > 0)
						mails.add(mail);
				}
			}
		// Sorts in descending date order: for dates 200 and 100, compare returns -1, so the mail
		// dated 200 comes first.
		Collections.sort(mails, new Comparator<SavedMail>()
		{
			public int compare(SavedMail mail1, SavedMail mail2)
			{
				return (mail2.date < mail1.date) ? -1
						: ((mail2.date > mail1.date) ? 1 : 0);
			}
		});
		return mails;
	}

	/**
	 * Cuts the file name off path. If there is no separator, or it sits at index 0, the whole path
	 * is returned.
	 */
	private String getDirectory()
	{
		String dir = path;
		int sepidx = dir.lastIndexOf(File.separator);

		if (sepidx > 0)
			dir = dir.substring(0, sepidx);
		return dir;
	}

	/**
	 * Only the header is lowercased, so key must be given in lowercase; the index found in the
	 * lowercased copy is then used on the original text. The value runs to the next newline and is
	 * trimmed. If no newline follows the key, or the key is absent, the result is "". Example:
	 * header "From: a=\n b\n" with key "from: " gives "a=", then the continuation line adds "b",
	 * giving "a=b".
	 */
	public static String extractHeaderValue(String header, String key)
	{
		String value = "";
		int idx = header.toLowerCase().indexOf(key);

		if (idx >= 0)
		{
			idx += key.length();

			int lineend = header.indexOf('\n', idx);

			if (lineend > 0)
			{
				int nextIndex;
				StringBuilder sb = new StringBuilder(header
						.substring(idx, lineend).trim());

				// While the value ends with "=", the next line is joined if it starts with
				// whitespace. The length test makes sure a character exists after the newline.
				while (sb.toString().endsWith("=") && ((lineend + 2) < header.length()))
				{
					lineend++;
					if (Character.isWhitespace(header.charAt(lineend)) &&
							((nextIndex = header.indexOf('\n', lineend)) >= 0))
					{
						sb.append(header.substring(lineend, nextIndex).trim());
						lineend = nextIndex;
					}
					else
						break;
				}
				value = sb.toString();
			}
		}
		return value;
	}

	public void delete()
	{
		FileUtil.cleanDirectoryBefore(getDirectory(), System
				.currentTimeMillis());
	}

	public long getDate()
	{
		return date;
	}

	public String getFrom()
	{
		return from;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getPath()
	{
		return path;
	}

	public boolean isRead()
	{
		return read;
	}

	/**
	 * The flag file is written only if it is missing, and read is set only after the write, so a
	 * failed write throws IOException and leaves read false.
	 */
	public void markRead() throws IOException
	{
		if (!read)
		{
			File flagFile = new File(getDirectory() + File.separator
					+ "read.flag");

			if (!flagFile.exists())
				FileUtil.writeText("", flagFile.getAbsolutePath());
			read = true;
		}
	}

	public void open(Activity activity) throws IOException
	{
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.parse("file://" + path);
		int idx = path.lastIndexOf(".");

		// If path has no dot after its first character, nothing is started and the mail stays
		// unread.
		if (idx > 0)
		{
			String mimeType = path.substring(idx).toLowerCase();

			// An extension outside these cases is passed on unchanged as the type, e.g. ".eml"
			// becomes the type ".eml".
			switch (mimeType)
			{
			case ".htm":
			case ".html":
				mimeType = "text/html";
				break;

			case ".php":
				mimeType = "text/php";
				break;

			case ".txt":
				mimeType = "text/plain";
				break;
			}

			it.setDataAndType(uri, mimeType);
			activity.startActivity(it);
			markRead();
		}
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setRead(boolean read)
	{
		this.read = read;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}
}
