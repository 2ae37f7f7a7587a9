/*
 * Collects counters and messages for one import run, shared by the importers that call its add
 * methods. Each count only grows until reset clears everything; callers read the totals back
 * through the getters, and hasResults says whether anything worth reporting was recorded.
 */
package app.garmerel;

import app.cache.model.LogType;

import java.util.ArrayList;

public class ImportStats {
	private int caches;
	private int waypoints;
	private int trackables;
	private int photos;
	private int logsSkipped;
	private int duplicates;
	private int skipped;
	private int gpxFiles;
	private int attributes;
	private int tracks;
	private int found;
	private int attended;
	private int webcams;
	private int events;
	private boolean complete;
	private boolean aborted;
	/**
	 * One counter per log type, indexed by ordinal; addLogCount and getLogCount accept only types
	 * ordered before LASTITEM, as any later ordinal is outside the array.
	 */
	private final int[] logCounts = new int[LogType.LASTITEM.ordinal()];
	private final ArrayList<String> messages = new ArrayList<>();
	private final ArrayList<Integer> logIds = new ArrayList<>();
	
	public ImportStats() {
		reset();
	}
	
	public void addWebcam() { webcams++; }
	public void addEvent() { events++; }
	public void addWaypoint() { waypoints++; }
	public void addTrack() { tracks++; }
	public void addPhoto() { photos++; }
	public void markAborted() { aborted = true; }
	public void markComplete() { complete = true; }
	public void addLogId(int logId) { logIds.add(logId); }
	/**
	 * Clears counters, flags and both lists in place, so the same object can serve a new run.
	 */
	public void reset() {
		caches = 0; waypoints = 0; trackables = 0; photos = 0; logsSkipped = 0;
		duplicates = 0; skipped = 0; gpxFiles = 0; found = 0; attended = 0;
		webcams = 0; events = 0; attributes = 0; tracks = 0; complete = false; aborted = false;

		for (int i = 0; i < logCounts.length; i++) logCounts[i] = 0;
		messages.clear();
		logIds.clear();
	}
	
	// true if anything was counted (gpx files and skipped items are not considered)
	public boolean hasResults() {
		// Complete and aborted flags and messages also play no part in the result.
		if (caches > 0 || waypoints > 0 || trackables > 0 || photos > 0
				|| duplicates > 0 || logsSkipped > 0 || found > 0 || attended > 0
				|| webcams > 0 || events > 0 || attributes > 0 || tracks > 0)
			return true;

		for (int logCount : logCounts)
			if (logCount > 0) return true;
		
		return logIds.size() > 0;
	}
	
	/**
	 * Returns the live list, so changes made by a caller are seen here too.
	 */
	public ArrayList<Integer> getLogIds() { return logIds; }
	public int getGpxFiles() { return gpxFiles; }
	public int getCaches() { return caches; }
	public int getAttributes() { return attributes; }
	public int getLogCount(LogType logType) { return logCounts[logType.ordinal()]; }
	public int getFound() { return found; }
	public int getAttended() { return attended; }
	public ArrayList<String> getMessages() { return messages; }
	public int getSkipped() { return skipped; }
	public boolean isAborted() { return aborted; }
	public boolean isComplete() { return complete; }
	public int getWaypoints() { return waypoints; }
	public int getTracks() { return tracks; }
	public void addGpxFile() { gpxFiles++; }
	public void addCache() { caches++; }
	public void addAttribute() { attributes++; }
	public void addTrackable() { trackables++; }
	/**
	 * Counts a saved log under its type; CacheLogParser calls it when a log entry save succeeds.
	 */
	public void addLogCount(LogType logType) { logCounts[logType.ordinal()]++; }
	/**
	 * Package-private, so only importers in app.garmerel record skipped logs and messages.
	 */
	void addLogSkipped() { logsSkipped++; }
	public void addFound() { found++; }
	public void addAttended() { attended++; }
	void addMessage(String message) { messages.add(message); }
	public void addDuplicate() { duplicates++; }
}
