/*
 * Imports GPX data from a directory tree or a zip archive inside one database transaction.
 * importFile opens the transaction and calls importPath, which hands directories to
 * importDirectory and unpacks zips into a temporary folder first; importDirectory walks the tree,
 * parsing each .gpx file through GpxParser and recursing into subfolders and nested zips. Names of
 * the imported files build up in importedNames and, if any, are written as one Import event before
 * the transaction is committed.
 */
package app.garmerel;

import app.cache.db.DatabaseWrapper;
import app.cache.model.AppException;
import app.cache.model.Event;
import app.cache.model.EventType;
import app.cache.util.FileUtil;

import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GpxImporter {
	private final DatabaseWrapper database;
	private final String userName;
	private final long startTime;
	private final ImportStats stats;
	/**
	 * Newline-separated names of parsed .gpx files and of nested zip files, recorded as the event
	 * text.
	 */
	private final StringBuilder importedNames;
	private final MainService service;

	public GpxImporter(MainService service, DatabaseWrapper database, String userName, long startTime, ImportStats stats) {
		this.service = service;
		this.database = database;
		this.userName = userName;
		this.startTime = startTime;
		this.stats = stats;
		importedNames = new StringBuilder();
	}
	
	/**
	 * Only directories and .zip files are handled here; .gpx files are reached through
	 * importDirectory.
	 */
	private void importPath(String path, boolean deleteFiles) throws AppException, IOException, ParserConfigurationException, SAXException {
		if (new File(path).isDirectory()) {
			importDirectory(path);
			if (deleteFiles) FileUtil.cleanDirectoryFlag(path, false);
		} else if (FileUtil.getFileExtension(path).equals(".zip")) {
			// extract into a unique temporary folder
			String tempPath = MainApplication.storageDir + "temp" + java.io.File.separator
				+ "zip" + File.separator + String.valueOf(System.nanoTime()) + File.separator;
			// The nanoTime folder name keeps each extraction, including nested zips, in its own
			// folder.
			File temp = new File(tempPath);
			if (!temp.exists()) {
				// The empty .nomedia file is written only when the folder was just created.
				if (temp.mkdirs()) FileUtil.writeText("", tempPath + ".nomedia");
			}
			FileUtil.unzip(path, tempPath);
			importDirectory(tempPath);
			// The extracted copy is removed after import whatever deleteFiles says.
			FileUtil.cleanDirectory(tempPath);
		}
	}

	private void importDirectory(String path) throws AppException, IOException, ParserConfigurationException, SAXException {
		// File.list() returns null when the path is not a readable directory, so such a path
		// imports nothing.
		String[] fileNames = new File(path).list();
		
		if (fileNames != null) {
			for (String fileName : fileNames) {
				String fileNamePath = path + File.separator + fileName;
				
				if (new File(fileNamePath).isDirectory()) {
					importDirectory(fileNamePath + File.separator);
				} else {
					String extension = FileUtil.getFileExtension(fileNamePath);
					
					if (extension.equals(".gpx")) {
						GpxParser.parse(service, fileNamePath, database, userName, startTime, stats);
						if (importedNames.length() > 0) importedNames.append('\n');
						importedNames.append(fileName);
					} else if (extension.equals(".zip")) {
						// A nested zip's name is recorded before its contents are imported, and
						// its extracted files are never deleted by the caller's flag.
						if (importedNames.length() > 0) importedNames.append('\n');
						importedNames.append(fileName);
						importPath(fileNamePath, false);
					}
				}
			}
		}
	}

    public void importFile(String filePath, boolean deleteFiles) throws AppException, IOException, ParserConfigurationException, SAXException {
        // Every parse and the event write share this one transaction.
        database.beginTransaction();

        try {
            importPath(filePath, deleteFiles);

            if (importedNames.length() > 0) {
                Event.write(service.getMainApplication(), database, EventType.Import, importedNames.toString(), 0, startTime);
            }

            // Reached only if no exception was thrown; endTransaction in finally then closes the
            // transaction either way.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
