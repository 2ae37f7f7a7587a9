/*
 * Turns one geocaching notification e-mail into a log entry and, when a cache code can be found, a
 * cache record, then saves both through the database wrapper. parseLogEntry first checks the
 * subject, then looks up labelled lines in the body one by one with indexAfter, filling a LogEntry
 * and a Geocache as it goes. Afterwards the log type adjusts cache state such as availability,
 * archive flags or found date. Only a message that yields both a cache and a known log type is
 * saved, and the shared ImportStats counts it as a saved or skipped log.
 */
package app.garmerel;

import app.cache.db.DatabaseWrapper;
import app.cache.model.CacheType;
import app.cache.model.Country;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.LogType;
import app.cache.model.State;
import app.cache.model.User;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.GeoUtils;

import java.util.Calendar;
import java.util.Date;

public class CacheLogParser {
	private final DatabaseWrapper database;
	private final String userName;
	/**
	 * Set as the import id on every log entry this parser builds, which ties entries to one import
	 * run.
	 */
	private final long timestamp;
	CacheLogParser(DatabaseWrapper database, String userName, long timestamp) {
		this.database = database;
		this.userName = userName;
		this.timestamp = timestamp;
	}
	
	/**
	 * Returns the index just past the first match of search, or -1; for example "\nName: " (7
	 * characters) found at index 10 gives 17, so callers can substring from the result directly.
	 */
	private int indexAfter(String logText, String search) {
		int pos = logText.indexOf(search);
		
		if (pos == -1) {
			// Fallback for bodies where labels are starred: "\nName: " becomes "\n*Name:* ", and
			// the returned index is then past the longer string.
			search = search.replace("\n", "\n*").replace(": ",":* ");
			pos = logText.indexOf(search);
		}

		return (pos >= 0 ? pos + search.length() : pos);
	}

	// Parses a log notification e-mail. The body is expected to hold lines such as
	// "Name: ", "Created by: ", "Logged by: ", "Log Type: ", "Published by: ",
	// "Type: ", "Date: " (MM/DD/YYYY), "Location: " (state,country) and a "Log:"
	// section that ends at "Questions: ".
	public boolean parseLogEntry(Date mailDate, String subject, String message, ImportStats importStats) {
		int pos;
		// The length check keeps a bare "Fwd: " from becoming an empty subject; stripping one
		// prefix lets forwarded mails match the subject tests below.
		if (subject.startsWith("Fwd: ") && subject.length() > 5) subject = subject.substring(5);
		
		LogEntry logEntry = null;
		Geocache geocache = null;
		
		// Any other subject, or a body under 10 characters, leaves logEntry and geocache null, so
		// nothing is parsed and false is returned.
		if ((subject.startsWith("newTravelBugLog ") || subject.startsWith("Watchlist Notification:") || subject.startsWith("[GEO] Notify:") ||
				subject.startsWith("[LOG] Owner:") || subject.startsWith("[LOG] Watchlist:")) && message.length() >= 10) {
			logEntry = new LogEntry();
			logEntry.setImportId(timestamp);
			logEntry.setType(LogType.Unknown);
			pos = indexAfter(message, "\nName: ");
			
			if (pos > 0) {
				// "Name: Old Mill (GC12AB)" gives the name "Old Mill"; skipping the two characters
				// " (" keeps "GC" in the code "GC12AB".
				int pos2 = message.indexOf(" (GC", pos);
				
				if (pos2 > pos) {
					String cacheName = message.substring(pos, pos2);
					pos = pos2 + 2;
					pos2 = message.indexOf(")", pos);
					
					if (pos2 > pos) {
						String cacheCode = message.substring(pos, pos2);
						// An existing cache is reused; otherwise a new Geocache carrying only code
						// and name is used and later saved below.
						geocache = Geocache.findByGcCode(database, cacheCode);
						
						if (geocache == null) {
							geocache = new Geocache();
							geocache.setGcCode(cacheCode);
							geocache.setName(cacheName);
						}
					}
				}
			}
			
			// try second way of getting cache name and code if the first way didn't work
			if (geocache == null) {
				// Takes the first " (GC" anywhere in the body and reads the name back to the start
				// of that line.
				pos = message.indexOf(" (GC");
				
				if (pos > 0) {
					pos += 2;
					int pos2 = message.indexOf(")", pos);
					
					if (pos2 > 0) {
						String cacheCode = message.substring(pos, pos2);
						pos -= 2;
						// With no newline before the code, lastIndexOf gives -1 and the name runs
						// from the start of the message.
						pos2 = message.lastIndexOf("\n",pos);
						
						if (pos2 < pos) {
							String cacheName = message.substring(pos2 + 1,pos);
							geocache = Geocache.findByGcCode(database, cacheCode);
	
							if (geocache == null) {
								geocache = new Geocache();
								geocache.setGcCode(cacheCode);
								geocache.setName(cacheName);
							}
						}
					}
				}
			}
			
			pos = indexAfter(message,"\nCreated by: ");

			if (pos > 0) {
				// The owner name ends where the " <" of the address begins.
				int pos2 = message.indexOf(" <", pos);
				
				if (pos2 > pos) {
					String ownerName = message.substring(pos, pos2).trim();
					// Keeps only the first line in case no " <" appears before the next label.
					pos2 = ownerName.indexOf('\n');
					if (pos2 > 0) ownerName = ownerName.substring(0,pos2);
					if (geocache != null) {
						geocache.setOwner(User.findOrCreateByName(database, ownerName));
					}
				}
			}
			
			pos = indexAfter(message,"\nLogged by: " );
			
			if (pos > 0) {
				int pos2 = message.indexOf("\n",pos);
				
				if (pos2 > pos) {
					String cacherName = message.substring(pos,pos2).trim();
					logEntry.setFinder(User.findOrCreateByName(database, cacherName));
				}
			}
			
			pos = indexAfter(message,"\nLog Type: ");
			
			if (pos > 0) {
				int pos2 = message.indexOf("\n",pos);
				
				if (pos2 > pos) {
					logEntry.setType(LogType.fromLabel(message.substring(pos,pos2)));
				}
			}
			
			// Checked after "Log Type", so a publish notice overrides any type read there and its
			// publisher becomes the finder.
			pos = indexAfter(message,"\nPublished by: ");
			
			if (pos > 0) {
				int pos2 = message.indexOf("\n",pos);
				
				if (pos2 > pos) {
					String cacherName = message.substring(pos,pos2).trim();
					logEntry.setFinder(User.findOrCreateByName(database, cacherName));
					logEntry.setType(LogType.Published);
				}
			}
			
			pos = indexAfter(message,"\nType: ");
			
			if (pos > 0 && geocache != null) {
				int pos2 = message.indexOf("\n", pos);
				// A "Type" line at the very end of the body has no newline, so the value runs to
				// the end of the message.
				if (pos2 < 0) pos2 = message.length();
				geocache.setType(CacheType.fromName(message.substring(pos,pos2)));
			}
			
			pos = indexAfter(message,"\nDate: ");
			
			if (pos > 0) {
				int pos2 = message.indexOf("\n",pos);
				
				if (pos2 > pos) {
					String dateStr = message.substring(pos,pos2);
					int month, day, year;
					// For "03/15/2021" the first slash is at 2 (pos2 = 3) and the second at 5,
					// giving month 3, day 15 and year 2021; pos2 > 1 needs at least one character
					// before the first slash.
					int pos3 = dateStr.indexOf('/');
					pos2 = pos3 + 1;
					pos3 = dateStr.indexOf('/', pos3 + 1);
					
					if (pos2 > 1 && pos3 > 0) {
						year = Integer.parseInt(dateStr.substring(pos3 + 1).trim());
						month = Integer.parseInt(dateStr.substring(0, pos2 - 1).trim());
						day = Integer.parseInt(dateStr.substring(pos2,pos3).trim());

						Calendar logCal = Calendar.getInstance();
						// first create an empty calendar with just the date we found
						Calendar lc = Calendar.getInstance();
						lc.clear();
						// Calendar months are zero-based, hence month - 1; clear() leaves the time
						// of day at local midnight.
						lc.set(year, month - 1, day);
						
						if (mailDate != null) {
							// now set the log time
							logCal.setTime(mailDate);
							
							// See if the two dates match; then the mail's time of day is kept
							if (lc.get(Calendar.YEAR) == logCal.get(Calendar.YEAR)
								&& lc.get(Calendar.MONTH) == logCal.get(Calendar.MONTH)
								&& lc.get(Calendar.DATE) == logCal.get(Calendar.DATE)) lc.setTime(mailDate);
						}

						// The log date is local midnight of the parsed day unless the mail was
						// sent that same day, in which case the mail's full timestamp is used.
						logEntry.setDate(lc.getTimeInMillis());
					}
				}
			}
			
			pos = indexAfter(message,"\nLocation: ");
			
			if (pos > 0 && geocache != null) {
				int pos2 = message.indexOf("\n",pos);
				if (pos2 < 0) pos2 = message.length();
				// "Texas, United States" gives the state "Texas" and the country "United States";
				// the -1 limit keeps a trailing empty part.
				String[] temp = message.substring(pos,pos2).split(",",-1);
				
				if (temp.length >= 2) {
					geocache.setState(State.getOrCreateByName(database, temp[0].trim()));
					Country country = Country.findByName(database, temp[1].trim());
					
					// An unknown country name gets a new Country object carrying just that name.
					if (country == null) {
						country = new Country();
						country.setName(temp[1].trim());
					}
					
					geocache.setCountry(country);
				} else if (temp.length >= 1) {
					Country country = Country.findByName(database, temp[0].trim());
					
					if (country == null) {
						country = new Country();
						country.setName(temp[0].trim());
					}
					
					geocache.setCountry(country);
				}
			}

			pos = indexAfter(message,"\nLog:\n" );
			
			if (pos > 0) {
				// The log text stops at the "Questions: " section that follows it.
				int pos2 = message.indexOf("Questions: ",pos);
				
				if (pos2 > pos) {
					String logText = message.substring(pos,pos2).trim();
					
					while (logText.length() > 0 && logText.endsWith("\n"))
						logText = logText.substring(0,logText.length() - 1);
					
					StringBuilder builder = new StringBuilder();
					String[] lines = logText.split("\n", -1);
					boolean updatingCache = false;
					// Starting as true drops leading blank lines; afterwards each run of blank
					// lines collapses to one.
					boolean wasLastEmpty = true;
					
					for (String logLine : lines) {
						while (logLine.endsWith("\r") || logLine.endsWith("\n") || logLine.endsWith(" ")) {
							logLine = logLine.substring(0, logLine.length() - 1);
						}
						
						if (logLine.length() > 0 || !wasLastEmpty) {                 
							if (builder.length() > 0) builder.append("\n");
							builder.append(logLine);
						}
						
						// the previous line announced changed coordinates, so this line holds them
						if (updatingCache && geocache != null) {
							try {
								String[] temp = logLine.split(" ");
								// The line after the notice reads like "N 47° 12.345 E 008°
								// 30.123": 47 + 12.345 / 60 = 47.20575 latitude, with S or W
								// making the value negative.
								double lat = DateUtils.parseNumber(temp[1].replaceAll("°", "")) + DateUtils.parseNumber(temp[2]) / 60;
								double lon = DateUtils.parseNumber(temp[4].replaceAll("°", "")) + DateUtils.parseNumber(temp[5]) / 60;
								if (temp[0].equals("S")) lat = -lat;
								if (temp[3].equals("W")) lon = -lon;
								// Degrees are scaled to millionths and truncated by the cast, so
								// 47.20575 becomes 47205750.
								geocache.setCoordinates(GeoUtils.pack((int)(lat * 1E6), (int)(lon * 1E6)));
								geocache.setCoordsFalse(false);
							} catch (Exception ex) {
								// probably unparseable coords
								DebugLog.logException(this, ex);
							}
							
							updatingCache = false;
						}
						
						// Relies on the type read earlier from "Log Type"; the flag makes the next
						// loop pass parse that line as coordinates.
						if (logEntry.getType() == LogType.CoordsUpdated && logLine.contains("Coordinates changed to:")) updatingCache = true;
						wasLastEmpty = logLine.length() == 0;
					}
					
					logText = builder.toString();
					logEntry.setText(logText);
				}
			} else {
				// No "Log:" section still gives the entry an empty text.
				logEntry.setText("");
			}
		}
		
		if (geocache != null) {
			switch (logEntry.getType()) {
			case Archived:
				geocache.setDateFlags(true);
				break;
			case Disabled:
				geocache.setAvailable(false);
				break;
			case Enabled:
				geocache.setAvailable(true);
				break;
			case FoundIt:
			case WebcamPhotoTaken:
			case Attended:
				// Only the importing user's own finds set the cache's found date, compared without
				// regard to case.
				if (logEntry.getFinder().getName().equalsIgnoreCase(userName)) {
					geocache.setDateFoundField(logEntry.getDate());
				}
				break;
			case Published:
				geocache.setCreatedDate(logEntry.getDate());
				break;
			case UnArchived:
				geocache.setDateFlags(false);
				break;
			case CoordsUpdated:
				geocache.setCoordsFalse(true);
				break;
			default:
				break;
			}
		} 

		// only save the cache and log entry if a cache was found and the log type is known
		if (geocache != null && logEntry.getType() != LogType.Unknown) {
			// The cache is saved first so it has an id for the log entry to reference.
			geocache.save(database, importStats);
			logEntry.setCacheId(geocache.getCacheId());
			// A failed log save is counted as skipped instead of by type, but the method still
			// returns true.
			if (logEntry.save(database)) importStats.addLogCount(logEntry.getType());
			else importStats.addLogSkipped();
		} else return false;
		
		return true;
	}
}
