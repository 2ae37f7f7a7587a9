/*
 * Fetches mail over POP3 into a mail directory and imports what it finds. Each message is expected
 * in its own subdirectory: header.txt gives the subject and date, and zip attachments are unpacked
 * in place. GPX files then go to GpxParser and text or HTML bodies to CacheLogParser. Directories
 * where something was imported are deleted and the rest are moved to the saved mail directory and
 * reported through ImportStats. The names of imported files are written as one Import event.
 */
package app.garmerel;

import androidx.core.text.HtmlCompat;

import app.cache.db.DatabaseWrapper;
import app.mail.pop3.MimePart;
import app.mail.pop3.Pop3Fetcher;
import app.cache.model.Event;
import app.cache.model.EventType;
import app.cache.model.SavedMail;
import app.cache.model.Settings;
import app.cache.model.UserProfile;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.FileUtil;

import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;

import java.io.File;
import java.util.Date;

public class MailImporter {
  private static final String mailDir = MainApplication.storageDir + "mail" + File.separator;
  private final DatabaseWrapper database;
  private final Settings settings;
  private final long accountId;

  public MailImporter(MainService service, DatabaseWrapper database, long accountId) {
    this.database = database;
    this.settings = service.getMainApplication().getSettings();
    this.accountId = accountId;
  }

  public void importMail(MainService service, ImportStats stats) throws Exception {
    File mailDirObj;
    mailDirObj = new File(mailDir);
    // The empty .nomedia marker is written only when this call created the directory.
    if (!mailDirObj.exists() && mailDirObj.mkdirs()) {
      FileUtil.writeText("", mailDir + ".nomedia");
    }
    Pop3Fetcher pop3 = new Pop3Fetcher();
    StringBuilder receivedFilesBuilder = new StringBuilder();
    int wait = 10000; // timeout in ms
    int numFiles =
        pop3.fetch(
            settings.getEmailHost(),
            settings.getEmailPort(),
            wait,
            settings.isEmailSsl(),
            settings.isEmailDelete(),
            settings.getEmailUser(),
            settings.getEmailPassword(),
            mailDir,
            receivedFilesBuilder);
    // A NewMail event is logged only when fetch reports at least one file, using the text in
    // receivedFilesBuilder.
    if (numFiles > 0) {
      Event.logWithNumber(
          service.getMainApplication(), database, EventType.NewMail, receivedFilesBuilder.toString(),
          0);
    }

    MimePart mimePart = new MimePart();

    File dir = new File(mailDir);
    String[] children = dir.list();
    if (children != null) {
      // Collects the names of every imported file across all messages, separated by newlines, for
      // the closing Import event.
      StringBuilder sb = new StringBuilder();
      for (String s : children) {
        String fileName;
        boolean success = false;
        String firstFailedFile = null;
        // The received date defaults to now and is replaced only by a Date header that DateUtils
        // parses; a parse error is logged and the default kept.
        Date mailReceived = new Date(System.currentTimeMillis());
        String emailSubject = "";
        File subdir = new File(dir.getPath() + File.separator + s);
        if (subdir.isDirectory()) {
          // Get header info
          String[] subFiles = subdir.list();
          if (subFiles != null) {
            for (String sf : subFiles) {
              fileName = subdir.getPath() + File.separator + sf;
              if (sf.equals("header.txt")) {
                String header = FileUtil.readFile(fileName);
                emailSubject = SavedMail.extractHeaderValue(header, "subject: ");
                emailSubject = mimePart.decodeEncodedWords(emailSubject);
                String d = SavedMail.extractHeaderValue(header, "date: ");
                try {
                  Date parsed = DateUtils.parseDate(d);
                  if (parsed != null) {
                    mailReceived = parsed;
                  }
                } catch (Exception e) {
                  DebugLog.logException(this, e);
                }
              }
              // If there is a zip file, extract its files also
              if (FileUtil.getFileExtension(fileName).equals(".zip")) {
                FileUtil.unzip(fileName, subdir.getPath());
              }
            }
          }
          // The directory is listed again so that files unpacked from zips in the first pass are
          // imported too.
          subFiles = subdir.list();
          // Without a user profile nothing is parsed, success stays false, and the directory ends
          // up in the saved mail directory.
          UserProfile profile = service.getMainApplication().waitForUserProfile();
          if (subFiles != null && profile != null) {
            for (String sf : subFiles) {
              fileName = subdir.getPath() + File.separator + sf;
              String ext = FileUtil.getFileExtension(fileName);
              if (ext.equals(".gpx")) {
                // Success is set before parsing; an exception from GpxParser.parse leaves
                // importMail, so later directories are not processed in this run.
                success = true;
                GpxParser.parse(service, fileName, database, profile.getUsername(), accountId,
                    stats);
                if (sb.length() > 0) {
                  sb.append('\n');
                }
                sb.append(sf);
              } else if (ext.equals(".txt") && !sf.equals("header.txt")) {
                String content = FileUtil.readFile(fileName);
                CacheLogParser parser =
                    new CacheLogParser(database, profile.getUsername(), accountId);
                // A text file counts only if CacheLogParser accepts it; the name of the first
                // rejected text file is kept for the report.
                if (parser.parseLogEntry(mailReceived, emailSubject, content, stats)) {
                  success = true;
                  if (sb.length() > 0) {
                    sb.append('\n');
                  }
                  sb.append(sf);
                } else {
                  if (firstFailedFile == null) {
                    firstFailedFile = sf;
                  }
                }
              } else if (ext.equals(".htm") || ext.equals(".html")) {
                // If HTML file, convert body content to text
                String content = FileUtil.readFile(fileName);
                // HTML is reduced to plain text before the same log parsing is applied.
                content = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
                CacheLogParser parser =
                    new CacheLogParser(database, profile.getUsername(), accountId);
                if (parser.parseLogEntry(mailReceived, emailSubject, content, stats)) {
                  success = true;
                  if (sb.length() > 0) {
                    sb.append('\n');
                  }
                  sb.append(sf);
                } else {
                  firstFailedFile = sf;
                }
              }
            }
            // Mail whose subject starts with this prefix counts as handled, whatever its files
            // gave.
            if (emailSubject.startsWith("Geocaching: Your Pocket Query")) {
              success = true;
            }
            if (success) {
              // Files are deleted one by one first, because File.delete removes a directory only
              // when it is empty.
              for (String sf : subFiles) {
                fileName = subdir.getPath() + File.separator + sf;
                File f1 = new File(fileName);
                f1.delete();
              }
            }
          }

          if (success) {
            // If mail parsed successfully remove temp files
            subdir.delete();
          } else {
            // Rename unparseable subdir
            String spamDirName = SavedMail.savedMailDir;
            File spamDirObj = new File(spamDirName);
            if (!spamDirObj.exists() && spamDirObj.mkdirs()) {
              FileUtil.writeText("", spamDirName + ".nomedia");
            }
            File spamFile = new File(spamDirName + s + File.separator);
            subdir.renameTo(spamFile);
            stats.addMessage(spamDirName + s + File.separator + firstFailedFile);
          }
        }
      }

      if (sb.length() > 0) {
        Event.write(service.getMainApplication(), database, EventType.Import, sb.toString(), 0,
            accountId);
      }
    }

    // The temp directory under storage is emptied at the end of each run that gets this far.
    FileUtil.cleanDirectory(MainApplication.storageDir + "temp" + File.separator);
  }
}
