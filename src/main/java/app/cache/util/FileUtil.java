/*
 * Static file helpers for the cache: zipping and unzipping, copying a content Uri, reading text
 * from files, streams and raw resources, writing bytes and text, and parsing path strings.
 * deleteFilesBefore drives every cleaning method. It recurses through visible entries and removes
 * a directory, hidden files included, once nothing visible is left in it. downloadFileWithTimeout
 * runs a DownloadThread, waits for it, then rethrows any error the thread stored or returns the
 * path it saved. readAll is shared by every reader method and turns an IOException into an
 * undeclared throw through sneakyThrow.
 */
package app.cache.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.StatFs;

import app.cache.model.AppException;

import com.velnefen.velnefen.activities.MainApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil {
	public static void zipFile(String inputFileName, String zipFileName)
			throws IOException {
		FileInputStream in = new FileInputStream(inputFileName);
		BufferedInputStream bin = new BufferedInputStream(in, 8192);

		FileOutputStream dest = new FileOutputStream(zipFileName);
		BufferedOutputStream bout = new BufferedOutputStream(dest, 8192);
		ZipOutputStream out = new ZipOutputStream(bout);

		// The entry name is the part after the last "/". Example: "/sdcard/log.txt" becomes
		// "log.txt". A path that ends in "/" keeps its whole text as the entry name.
		int position = inputFileName.lastIndexOf("/");
		String zipEntry = inputFileName;
		if (position >= 0 && (position + 1) < inputFileName.length())
			zipEntry = inputFileName.substring(position + 1);
		out.putNextEntry(new ZipEntry(zipEntry));
		int count;
		byte data[] = new byte[8192];
		count = bin.read(data, 0, 8192);
		while (count > 0) {
			out.write(data, 0, count);
			count = bin.read(data, 0, 8192);
		}
		bin.close();
		out.flush();
		out.close();
	}

	public static void copyUriToFile(Context context, Uri uri, String fileName)
			throws IOException {
		File file = new File(fileName);
		try (InputStream inputStream = context.getContentResolver()
				.openInputStream(uri);
				final OutputStream fileOutputStream = new FileOutputStream(
						file)) {
			// When the resolver gives no stream, the target file is still created by the
			// FileOutputStream above and is left empty.
			if (inputStream != null) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = inputStream.read(buf)) > 0) {
					fileOutputStream.write(buf, 0, len);
				}
			}
		}
	}

	public static void makeDirsWithNoMedia(String path) {
		final File folder = new File(path);
		boolean success;
		// Make sure the path directory exists.
		if (!folder.exists())
			try {
				// Make it, if it doesn't exist
				success = folder.mkdirs();
				// The empty .nomedia file is written only when this call created the folder, so
				// Android's media scanner skips it. A folder that already exists is left
				// untouched.
				if (success)
					writeText("", (path.endsWith(File.separator) ? path
							: path + File.separator) + ".nomedia");
			} catch (IOException e) {
				DebugLog.logException("[FileFunctions]", e);
			}

	}

	public static File createTempFileInCache(String prefix, String suffix)
			throws IOException {
		// storageDir is concatenated directly with "temp", so it is expected to end with a
		// separator.
		String dir = MainApplication.storageDir + "temp" + File.separator;
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
			writeText("", dir + ".nomedia");
		}
		return File.createTempFile(prefix, suffix, file);
	}

	public static int cleanDirectory(String filename) {
		// With the current time as the cutoff, every visible file qualifies, so the directory
		// itself is also removed once it is emptied.
		return deleteFilesBefore(filename, System.currentTimeMillis(), true);
	}

	public static int cleanDirectoryBefore(String filename, long time) {
		return deleteFilesBefore(filename, time, true);
	}

	public static class VisibleFileFilter implements FileFilter {
		private final String excludedPath = null;

		VisibleFileFilter() {
		}

		/**
		 * Returns true if pathname is not hidden file and is not excluded
		 * 
		 * @see java.io.File#isHidden()
		 */
		@Override
		public boolean accept(File fileToFilter) {
			return !fileToFilter.isHidden()
					&& (excludedPath == null || !fileToFilter.getPath().equals(
							excludedPath));
		}
	}
	
	/**
	 * Returns the number of visible files deleted across the whole tree. Directories are not
	 * counted.
	 */
	private static int deleteFilesBefore(String filename, long millis,
			boolean deleteDirs) {
		File directory = new File(filename);
		File[] files = directory.listFiles(new VisibleFileFilter());
		int count = 0;
		int numDirs = 0, visibleDirs = 0;
		int numFiles = 0, deletedFiles = 0;
		if (files != null) {
			for (final File file : files) {
				if (file.isDirectory()) {
					++numDirs;
					count += deleteFilesBefore(file.getPath(), millis,
							deleteDirs);
					// A subdirectory that the recursive call removed counts as gone. The parent is
					// removed only if every subdirectory and every visible file went.
					if (!file.exists())
						++visibleDirs;
				} else {
					++numFiles;
					if (file.lastModified() < millis) {
						++count;
						++deletedFiles;
						file.delete();
					}
				}
			}
		}
		// Remove the directory itself when its visible content is gone
		if (deleteDirs && (files == null || numDirs == visibleDirs
				&& numFiles == deletedFiles)) {
			// Clean hidden files such as .nomedia
			File[] hiddenFiles = directory
					.listFiles(new HiddenFileFilter());
			if (hiddenFiles != null)
				for (File file : hiddenFiles) {
					if (file.isDirectory()) {
						// Hidden subdirectories are cleaned with directory removal on, whatever
						// deleteDirs is.
						cleanDirectoryBefore(file.getPath(), millis);
					} else {
						file.delete();
					}
				}
			directory.delete();
		}
		return count;
	}

	public static int cleanDirectoryFlag(String filename, boolean deleteDirs) {
		// With deleteDirs false, only old visible files go, and every directory and hidden file
		// stays.
		return deleteFilesBefore(filename, System.currentTimeMillis(),
				deleteDirs);

	}

	public static String downloadFile(String urlstring, String path,
			String filename) throws Exception {
		return downloadFileWithTimeout(urlstring, path, filename, 10000);
	}

	private static class DownloadThread extends Thread {
		private Exception error;
		private String url;
		private final String directory;
		private final String fileName;
		private String resultPath;
		private final int timeout;

		DownloadThread(String url, String directory, String fileName, int timeout) {
			this.url = url;
			this.directory = directory;
			this.fileName = fileName;
			this.timeout = timeout;
		}

		public Exception getError() {
			return error;
		}

		public String getResultPath() {
			return resultPath;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				// Tag this thread's network traffic statistics
				TrafficStats.setThreadStatsTag(12345);
				// Encode url
				int query = url.indexOf('?');
				int end = query >= 0 ? query : url.length();
				int position = url.lastIndexOf('/', end - 1);
				if (position > 0 && ++position < end) {
					url = url.substring(0, position)
							+ URLEncoder.encode(
									url.substring(position, end), "utf-8")
									.replace("+", "%20")
							+ url.substring(end);
				}
				// Retrieve file
				Set<String> visited = new HashSet<>();
				while (true) {
					URL obj = new URL(url);
					conn = (HttpURLConnection) obj.openConnection();
					conn.setReadTimeout(timeout);
					conn.setConnectTimeout(timeout);
					// Only 301 and 302 are followed here. A relative Location is resolved against
					// the current URL, and a URL seen twice ends the loop with an IOException.
					conn.setInstanceFollowRedirects(false);
					int responseCode = conn.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
							|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
						String newUrl = conn.getHeaderField("Location");
						URL base = new URL(url);
						URL next = new URL(base, newUrl);
						url = next.toExternalForm();
						if (!visited.add(url))
							throw new IOException("Redirect loop at " + url);
						continue;
					}
					break;
				}
				// Open connection
				conn.connect();
				InputStream in = conn.getInputStream();
				// Prepare local file
				final String directory = this.directory;
				File topDir = new File(directory);
				topDir.mkdirs();
				// Without an explicit name, the last segment of the final encoded URL, without its
				// query, is used, so it may contain escapes such as %20. An empty name falls back
				// to "temp".
				String filename = fileName != null ? fileName : FileUtil
						.getFileName(url.split("\\?")[0]);
				// Both the directory and the returned path are built by plain concatenation, so
				// the caller passes a directory that ends with a separator.
				if (0 == filename.length())
					filename = "temp";
				File dstFile = new File(directory, filename);
				dstFile.createNewFile();
				FileOutputStream out = new FileOutputStream(dstFile);
				// Copy file
				byte[] buf = new byte[16384];
				int size, totalSize = 0;
				while ((size = in.read(buf)) >= 0) {
					out.write(buf, 0, size);
					totalSize += size;
				}
				// Close streams
				in.close();
				out.close();
				// Check if anything has been downloaded
				if (totalSize == 0) {
					dstFile.delete();
					throw new AppException("Empty file " + filename);
				}
				// Return the local path
				resultPath = directory + filename;
			} catch (Exception e) {
				// Failures are stored here rather than thrown, because they must reach the thread
				// that started the download.
				error = e;
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}
	}

	/**
	 * The caller still blocks until the download ends. The timeout bounds each connect and read
	 * separately, not the whole transfer.
	 */
	public static String downloadFileWithTimeout(String url,
			final String path, final String fileName, final int timeout)
			throws Exception {
		// Thread to download the file
		DownloadThread downloadThread = new DownloadThread(url, path, fileName, timeout);
		// Wait for completion
		downloadThread.start();
		while (downloadThread.isAlive()) {
			// An interrupt does not stop the wait: the loop simply joins again. Completing join
			// also makes error and resultPath, written by the download thread, visible here.
			try {
				// Download thread resumption
				downloadThread.join();
			} catch (InterruptedException e) {
			}
		}
		if (downloadThread.getError() != null)
			throw downloadThread.getError();
		return downloadThread.getResultPath();
	}

	@SuppressLint("NewApi")
	public static long getFreeSpace(String path) {
		// Returns the bytes available to the app on the filesystem that holds path.
		return new StatFs(path).getAvailableBytes();
	}

	/**
	 * Returns the name of the directory that directly holds the last entry. Examples: "/a/b/c.txt"
	 * gives "b", "dir/file" gives "dir", and "file" gives "".
	 */
	public static String getParentDirName(String path) {
		final String separator = File.separator;
		String parent = "";
		int position = path.lastIndexOf(separator);
		if (position >= 0) {
			int prevPosition = path.lastIndexOf(separator, position - 1);
			if (prevPosition >= 0) {
				parent = path.substring(prevPosition + 1, position);
			} else {
				parent = path.substring(0, position);
			}
		}
		return parent;
	}

	public static String getFileExtension(String path) {
		// Example: "Photo.JPG" gives ".jpg". Without a dot, the path comes back unchanged.
		int pos = path.lastIndexOf('.');
		if (pos >= 0) {
			return path.substring(pos).toLowerCase(Locale.US);
		} else {
			return path;
		}
	}

	/**
	 * Every callback throws AbstractMethodError, so a subclass must override each callback the
	 * task actually runs.
	 */
	public static class BaseTask extends BackgroundTask<Void, Void, Void> {
		protected BaseTask() {
		}

		@Override
		protected Void doInBackground(Void... unused) {
			throw new AbstractMethodError();
		}

		@Override
		protected void onProgressUpdate(Void[] progress) {
			throw new AbstractMethodError();
		}

		@Override
		protected void onPostExecute(Void result) {
			throw new AbstractMethodError();
		}

		@Override
		protected void onPreExecute() {
			throw new AbstractMethodError();
		}
	}

	/**
	 * Cancellation is checked once per call, and a thread interrupt stops the loop, returning a
	 * partial count. At depth 0 the count is every direct entry, hidden files and directories
	 * included. Above 0, only visible files are counted, through depth-1 recursion.
	 */
	public static int countFilesDepth(String fileName, int maxdepth,
			BaseTask task) {
		int count = 0;
		if (task.isCancelled())
			return 0;
		File file = new File(fileName);
		if (maxdepth > 0) {
			File[] files = file.listFiles(new VisibleFileFilter());
			if (files != null) {
				for (File currentFile : files) {
					if (Thread.currentThread().isInterrupted())
						break;
					// Check if it is a directory or a file
					if (currentFile.isDirectory()) {
						// Recurs to get directory items
						count += countFilesDepth(currentFile.getAbsolutePath(),
								maxdepth - 1, task);
					} else
						// Just increment file count
						count++;
				}
			}
		} else {
			String[] files = file.list();
			if (files != null)
				count = files.length;
		}
		return count;
	}

	public static int countFiles(String fileName, BaseTask task) {
		// Depth 0 counts only the direct entries, hidden ones included.
		return countFilesDepth(fileName, 0, task);
	}

	public static String getFileName(String path) {
		final String separator = File.separator;
		int position = path.lastIndexOf(separator);
		if (position >= 0)
			path = path.substring(position + separator.length());
		return path;
	}

	public static class HiddenFileFilter implements FileFilter {
		/**
		 * Returns true if pathname is hidden file
		 * 
		 * @see java.io.File#isHidden()
		 */
		@Override
		public boolean accept(File fileToFilter) {
			return fileToFilter.isHidden();
		}
	}

	public static String getParentPath(String path) {
		int position = path.lastIndexOf(File.separator);
		// A separator at index 0 or 1 gives "". Examples: "/a" and "a/b" both give "", while
		// "ab/c" gives "ab".
		if (position > 1)
			return path.substring(0, position);
		else
			return "";
	}

	/**
	 * The reader is read in 8 KiB chunks into the SpillBuffer and closed before returning. The
	 * buffer is cleared once its string has been taken.
	 */
	private static String readAll(final BufferedReader reader) {
		try {
			final char[] buf = new char[8 * 1024];
			final SpillBuffer spillBuffer = new SpillBuffer(8 * 1024);
			int size = reader.read(buf);
			while (size > 0) {
				spillBuffer.appendString(String.valueOf(buf, 0, size));
				size = reader.read(buf);
			}
			reader.close();
			String data = spillBuffer.toString();
			spillBuffer.clear();
			return data;
		} catch (IOException e) {
			// The declared return value only lets callers write "throw", since sneakyThrow always
			// throws.
			throw sneakyThrow(e);
		}
	}

	public static String readStream(InputStream stream) {
		final BufferedReader reader = new BufferedReader(
				new InputStreamReader(stream, StandardCharsets.UTF_8),
				8 * 1024);
		return readAll(reader);
	}

	public static String readRawResource(final Context context,
			final int resId) throws IOException {
		final InputStream stream = context.getResources().openRawResource(
				resId);
		// This reader uses the platform default charset, unlike readRawResourceUtf8.
		final InputStreamReader inpReader = new InputStreamReader(stream);
		final String data = readAll(new BufferedReader(inpReader, 8 * 1024));
		inpReader.close();
		stream.close();
		return data;
	}
	
	public static String readFile(final String fileName)
			throws FileNotFoundException {
		// FileReader decodes with the platform default charset.
		final FileReader fileReader = new FileReader(fileName);
		final BufferedReader bufReader = new BufferedReader(fileReader,
				8 * 1024);
		return readAll(bufReader);
	}

	/**
	 * Read file completely
	 * 
	 * @param fileName source file name
	 * 
	 * @return the String with file content, or an empty String if the file
	 *         does not exist.
	 */
	public static String readFileIfExists(String fileName) {
		final File file = new File(fileName);
		String data = "";
		if (file.exists()) {
			final FileReader fileReader;
			try {
				// The file can vanish between the exists check and the open. That
				// FileNotFoundException then escapes unchecked.
				fileReader = new FileReader(fileName);
			} catch (FileNotFoundException e) {
				throw sneakyThrow(e);
			}
			final BufferedReader bufReader = new BufferedReader(fileReader,
					8 * 1024);
			data = readAll(bufReader);
		}
		return data;
	}

	public static String readRawResourceUtf8(final Context t, final int id)
			throws IOException {
		final InputStream in = t.getResources().openRawResource(id);
		final InputStreamReader reader = new InputStreamReader(in,
				StandardCharsets.UTF_8);
		final String data = readAll(new BufferedReader(reader, 8 * 1024));
		reader.close();
		in.close();
		return data;
	}

	public static void unzip(String zipFileName, String targetDirectory)
			throws AppException, IOException {
		final FileInputStream fileIn = new FileInputStream(zipFileName);
		final BufferedInputStream buffIn = new BufferedInputStream(fileIn,
				8192);
		final ZipInputStream zipIn = new ZipInputStream(buffIn);
		try {
			byte data[] = new byte[8192];
			ZipEntry entry;
			int size;
			final String targetPath = new File(targetDirectory)
					.getCanonicalPath();
			// The trailing separator keeps a sibling from matching as a prefix. Example: for
			// target "/data/out", an entry that resolves to "/data/outside/x" is refused.
			final String targetPrefix = targetPath.endsWith(File.separator) ? targetPath
					: targetPath + File.separator;
			while ((entry = zipIn.getNextEntry()) != null) {
				final String zipEntryName = targetDirectory + File.separator
						+ entry.getName();
				// Refuse entries that would be written outside the target
				if (!new File(zipEntryName).getCanonicalPath().startsWith(
						targetPrefix))
					throw new IOException("Invalid zip entry "
							+ entry.getName());
				final File entryFile = new File(zipEntryName);
				if (entry.isDirectory()) {
					entryFile.mkdirs();
					continue;
				}
				entryFile.getParentFile().mkdirs();
				// Check if we have enough space on sdcard
				if (entry.getSize() + 100000L > FileUtil
						.getFreeSpace(targetDirectory))
					throw new AppException("No more space on "
							+ targetDirectory);
				final FileOutputStream fileOut = new FileOutputStream(
						zipEntryName);
				final BufferedOutputStream buffOut = new BufferedOutputStream(
						fileOut, 8192);
				// ZipInputStream reads stop at the end of the current entry, so each output file
				// gets only its own entry's bytes.
				while ((size = zipIn.read(data, 0, 8192)) > 0) {
					buffOut.write(data, 0, size);
				}
				buffOut.flush();
				buffOut.close();
			}
		} finally {
			zipIn.close();
		}
	}

	public static void writeBytes(final byte[] data, String fileName)
			throws IOException {
		final FileOutputStream fileStream = new FileOutputStream(fileName);
		final BufferedOutputStream bufStream = new BufferedOutputStream(
				fileStream, 8 * 1024);
		bufStream.write(data);
		bufStream.flush();
		bufStream.close();
	}

	public static void writeText(String text, String fileName)
			throws IOException {
		// Any existing file is overwritten, and FileWriter encodes with the platform default
		// charset.
		final FileWriter fileStream = new FileWriter(fileName);
		final BufferedWriter bufStream = new BufferedWriter(fileStream,
				8 * 1024);
		bufStream.write(text);
		bufStream.flush();
		bufStream.close();
	}

	public static void writeTextWithCharset(String text, String fileName,
			String charset) throws IOException {
		final FileOutputStream fileStream = new FileOutputStream(fileName);
		// An unknown charset name throws UnsupportedEncodingException, which is an IOException.
		final OutputStreamWriter outStream = new OutputStreamWriter(
				fileStream, charset);
		outStream.write(text);
		outStream.flush();
		outStream.close();
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// Type erasure makes this cast unchecked at runtime, so a checked exception leaves through
		// methods that do not declare it.
		throw (T) thrown;
	}
}
