/*
 * Streams a GPX file through SAX and writes each wpt element to the database as either a geocache
 * or an additional waypoint. The static parse entry point builds one handler and runs the whole
 * file inside a single database transaction. startElement and endElement track the current nesting
 * with boolean flags and fill one reused Geocache and one reused Waypoint. Text collected by
 * characters is read and cleared at each end tag. A wpt is saved when its end tag arrives, and its
 * log, travelbug and attribute objects are handed back to their pools when the next wpt starts.
 */
package app.garmerel;

import app.cache.db.DatabaseWrapper;
import app.cache.model.CacheAttribute;
import app.cache.model.CacheSize;
import app.cache.model.CacheType;
import app.cache.model.Country;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.LogImage2;
import app.cache.model.LogType;
import app.cache.model.State;
import app.cache.model.Travelbug;
import app.cache.model.User;
import app.cache.model.Waypoint;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.GeoUtils;
import app.cache.util.NetworkChecker;
import app.cache.util.ObjectPool;
import app.cache.util.SpillBuffer;

import com.velnefen.velnefen.activities.MainService;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance holds the parse state for a single file; its flags and current objects assume
 * elements arrive in document order from one SAX run.
 */
public class GpxParser extends DefaultHandler {
  /**
   * Pools for log, travelbug and attribute objects: startElement takes one per element, and each
   * wpt start hands the previous cache's lists back through recycle.
   */
  private final ObjectPool<LogEntry> logPool = new ObjectPool<>(new LogEntry(), 10);
  private final ObjectPool<Travelbug> travelbugPool = new ObjectPool<>(new Travelbug(), 10);
  private final ObjectPool<CacheAttribute> attributePool =
      new ObjectPool<>(new CacheAttribute(), 10);
  private final MainService service;
  private final DatabaseWrapper database;
  private final String userName;
  private final long accountId;
  private final ImportStats stats;
  /**
   * A single Geocache is reused for every wpt; finish() is called on it at each wpt start before
   * the new point's values are set.
   */
  private final Geocache c;
  /**
   * The waypoint counterpart of c, reused and finished at the same points.
   */
  private final Waypoint wpt;
  /**
   * Holds the text of the current element: characters appends, and both startElement and
   * endElement reset it, so it holds only text since the last tag.
   */
  private final SpillBuffer sb;
  /**
   * Kept so that a SAXParseException thrown from endElement can carry the file position of the
   * failure.
   */
  private Locator locator;
  /**
   * There is one flag per open element; each is set by its start tag and cleared by its end tag.
   * endElement tests them from outermost to innermost to decide which element a tag such as name
   * or type belongs to.
   */
  private boolean inGpx;
  private boolean inWpt;
  private boolean inCache;
  private boolean inLogs;
  private boolean inLog;
  private boolean inImages;
  private boolean inImage;
  private boolean inTravelbugs;
  private boolean inTravelbug;
  private boolean inAttributes;
  private boolean inAttribute;
  /**
   * Objects filled by the innermost log, image, travelbug or attribute element; each is set in
   * startElement and read in endElement of the same or a nested element.
   */
  private LogEntry currentLog;
  private LogImage2 currentImage;
  private Travelbug currentTravelbug;
  private CacheAttribute currentAttribute;
  /**
   * Kind of the current wpt, read from its type text; it stays NotSet until a type element ends.
   */
  private PointKind currentType;

  /**
   * Private, so handlers only come from parse, which pairs each one with a transaction.
   */
  private GpxParser(
      MainService service,
      DatabaseWrapper database,
      String userName,
      long accountId,
      ImportStats stats) {
    this.service = service;
    this.database = database;
    this.userName = userName;
    this.accountId = accountId;
    this.stats = stats;
    c = new Geocache();
    wpt = new Waypoint();
    sb = new SpillBuffer(4096);
  }

  public static void parse(
      MainService service,
      String fileName,
      DatabaseWrapper database,
      String userName,
      long accountId,
      ImportStats stats)
      throws IOException, ParserConfigurationException, SAXException {
    File f = new File(fileName);
    GpxParser handler = new GpxParser(service, database, userName, accountId, stats);

    SAXParserFactory spf = SAXParserFactory.newInstance();
    // The handler matches on localName, which is only filled in by a namespace-aware parser.
    spf.setNamespaceAware(true);
    // Turns off loading of external general and parameter entities, so entity references in the
    // file are not resolved from outside it.
    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser parser = spf.newSAXParser();
    // All saves for the file run in one transaction. Only a parse that returns normally reaches
    // setTransactionSuccessful, while endTransaction runs in every case, including when a
    // SAXException or IOException leaves parse.
    database.beginTransaction();
    try {
      parser.parse(f, handler);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Reads the numeric fields of a timestamp by splitting on every non-digit, e.g.
   * 2015-06-03T14:22:05Z gives 2015, 06, 03, 14, 22, 05. Calendar months are zero-based, hence the
   * minus one, and a missing seconds field counts as zero.
   */
  private Date parseDate(String dateTime) {
    String[] dateFull = dateTime.split("\\D");
    // Fewer than five numbers (no minute) yields the current time instead of failing; extra fields
    // such as fractional seconds are ignored.
    if (dateFull.length >= 5) {
      int year = Integer.parseInt(dateFull[0]);
      int month = Integer.parseInt(dateFull[1]) - 1;
      int day = Integer.parseInt(dateFull[2]);
      int hour = Integer.parseInt(dateFull[3]);
      int minute = Integer.parseInt(dateFull[4]);
      int second = dateFull.length > 5 ? Integer.parseInt(dateFull[5]) : 0;

      Calendar c;
      // The default Calendar uses the device time zone, so the fields are taken as local time; any
      // zone suffix in the text is dropped by the split.
      c = Calendar.getInstance();
      c.set(year, month, day, hour, minute, second);
      return c.getTime();
    } else {
      return new Date();
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      sb.appendChars(ch, start, length);
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void endDocument() {}

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXParseException {
    // The text is taken and the buffer cleared before any branch, so a container's end tag sees
    // only the text after its last child ended, normally whitespace.
    String s = sb.toString().trim();
    sb.resetBuffer();

    if (inGpx) {
      if (inWpt) {
        if (inCache) {
          if (inLogs) {
            if (inLog) {
              if (inImages) {
                if (inImage) {
                  switch (localName) {
                    case "name":
                      {
                        currentImage.setName(s);
                        break;
                      }
                    case "desc":
                      {
                        currentImage.setDescription(s);
                        break;
                      }
                    case "url":
                      {
                        // The image guid is the hex form of the URL string's hashCode, so the same
                        // URL gives the same guid across imports.
                        currentImage.setGuid(Integer.toHexString(s.hashCode()));
                        // The network check runs once for each image URL, and its result is passed
                        // to setUrlWithImage.
                        NetworkChecker networkChecker = new NetworkChecker(service);
                        currentImage.setUrlWithImage(null, s, networkChecker.waitForNetwork(false));
                        break;
                      }
                    case "image":
                      {
                        inImage = false;
                        break;
                      }
                  }
                } else if (localName.equals("images")) {
                  inImages = false;
                }
              } else {
                switch (localName) {
                  case "text":
                    {
                      currentLog.setText(s);
                      break;
                    }
                  case "type":
                    {
                      // A label from the text replaces any type set from the id attribute in
                      // startElement, since the end tag comes later.
                      currentLog.setType(LogType.fromLabel(s));
                      break;
                    }
                  case "date":
                    {
                      // If the finder attached at this point matches the importing user, ignoring
                      // case, a found, attended or webcam photo log sets the cache's found date.
                      Date date = parseDate(s);
                      currentLog.setDate(date.getTime());
                      if (currentLog.getFinder().getName().equalsIgnoreCase(userName)) {
                        if (currentLog.getType() == LogType.FoundIt
                            || currentLog.getType() == LogType.Attended
                            || currentLog.getType() == LogType.WebcamPhotoTaken) {
                          c.setDateFoundField(currentLog.getDate());
                        }
                      }
                      break;
                    }
                  case "finder":
                    {
                      // The finder is replaced by the database user with that name. If that user
                      // has a gsId of zero, it takes the id that startElement put on the previous
                      // finder object from the id attribute.
                      try {
                        User oldUser = currentLog.getFinder();
                        User user = User.findOrCreateByName(database, s);
                        if (user.getGsId() == 0 && oldUser != null) {
                          user.setGsId(oldUser.getGsId());
                        }
                        currentLog.setFinder(user);
                      } catch (Exception e) {
                        // Database errors become SAXParseExceptions with the current location,
                        // which stop the parse and leave the transaction unsuccessful.
                        throw new SAXParseException(e.getMessage(), locator, e);
                      }

                      break;
                    }
                  case "log":
                    {
                      // When the log ends, finder, type and date are all known: a FoundIt log by
                      // the importing user sets the found date, and the log is appended to the
                      // cache's log list.
                      inLog = false;
                      if (currentLog.getFinder().getName().equalsIgnoreCase(userName)) {
                        if (currentLog.getType() == LogType.FoundIt) {
                          c.setDateFoundField(currentLog.getDate());
                        }
                      }
                      try {
                        // The same arguments are used where this list is handed back to logPool at
                        // the next wpt start.
                        c.getLogEntries(database, 0, Integer.MAX_VALUE).add(currentLog);
                      } catch (Exception e) {
                        throw new SAXParseException(e.getMessage(), locator, e);
                      }

                      break;
                    }
                }
              }
            } else if (localName.equals("logs")) {
              inLogs = false;
            }
          } else if (inTravelbugs) {
            if (inTravelbug) {
              // Only the name and the closing travelbug tag are read; other child elements of a
              // travelbug are ignored.
              if (localName.equals("name")) {
                currentTravelbug.setName(s);
              }
              if (localName.equals("travelbug")) {
                inTravelbug = false;
                // The travelbug is added to the cache's list only when its end tag arrives, after
                // its name is known.
                try {
                  c.getTravelbugs(database).add(currentTravelbug);
                } catch (Exception e) {
                  throw new SAXParseException(e.getMessage(), locator, e);
                }
              }
            } else if (localName.equals("travelbugs")) {
              inTravelbugs = false;
            }
          } else if (inAttributes) {
            if (inAttribute) {
              if (localName.equals("attribute")) {
                // The attribute's text becomes its name, and it is added to the cache;
                // currentAttribute is the object taken at the start tag when both id and inc were
                // present.
                inAttribute = false;
                currentAttribute.setName(s);
                c.addAttribute(currentAttribute);
              }
            } else if (localName.equals("attributes")) {
              inAttributes = false;
            }
          } else {
            // These are the direct children of the cache element; their text becomes cache fields.
            switch (localName) {
              case "name":
                {
                  c.setName(s);
                  break;
                }
              case "container":
                {
                  c.setSize(CacheSize.fromName(s));
                  break;
                }
              case "state":
                {
                  try {
                    State state = State.getOrCreateByName(database, s);
                    c.setState(state);
                  } catch (Exception e) {
                    throw new SAXParseException(e.getMessage(), locator, e);
                  }

                  break;
                }
              case "owner":
                {
                  try {
                    // When the stored user has no gsId, the owner found by name keeps the gsId
                    // that the owner id attribute put on the previous owner. An owner name equal
                    // to the importing user marks the cache through setHiddenFlag(true).
                    User user = User.findOrCreateByName(database, s);
                    User oldUser = c.getOwner();
                    if (user.getGsId() == 0 && oldUser != null) {
                      user.setGsId(oldUser.getGsId());
                    }
                    c.setOwner(user);
                    if (s.equalsIgnoreCase(userName)) {
                      c.setHiddenFlag(true);
                    }
                  } catch (Exception e) {
                    throw new SAXParseException(e.getMessage(), locator, e);
                  }

                  break;
                }
              case "type":
                {
                  CacheType type = CacheType.fromName(s);
                  c.setType(type);
                  break;
                }
              case "country":
                {
                  try {
                    // A country not found by name is built in memory with just that name. It is
                    // then set on the cache and on the state, owner and original owner, which come
                    // from the state, owner and placed_by elements.
                    Country country = Country.findByName(database, s);
                    if (country == null) {
                      country = new Country();
                      country.setName(s);
                    }
                    c.setCountry(country);
                    c.getState().setCountry(country);
                    c.getOwner().setCountry(country);
                    c.getOriginalOwner().setCountry(country);
                  } catch (Exception e) {
                    throw new SAXParseException(e.getMessage(), locator, e);
                  }

                  break;
                }
              case "difficulty":
                {
                  try {
                    // Ratings are stored as tenths: 2.5 becomes 25, and the int cast drops
                    // anything finer. A malformed difficulty stops the parse.
                    double diff = Double.parseDouble(s);
                    diff *= 10;
                    c.getDifficulty().setRate((int) diff);
                  } catch (NumberFormatException e) {
                    throw new SAXParseException(e.getMessage(), locator, e);
                  }

                  break;
                }
              case "terrain":
                {
                  try {
                    double diff = Double.parseDouble(s);
                    diff *= 10;
                    c.getTerrain().setValue((int) diff);
                  } catch (NumberFormatException e) {
                    // A malformed terrain is only logged; the parse continues and the terrain is
                    // left unchanged.
                    DebugLog.logException(this, e);
                  }

                  break;
                }
              case "placed_by":
                {
                  try {
                    User user = User.findOrCreateByName(database, s);
                    c.setOriginalOwner(user);
                  } catch (Exception e) {
                    throw new SAXParseException(e.getMessage(), locator, e);
                  }

                  break;
                }
              case "long_description":
                {
                  c.setLongDesc(s);
                  break;
                }
              case "short_description":
                {
                  c.setShortDesc(s);
                  break;
                }
              case "encoded_hints":
                {
                  c.setHint(s);
                  break;
                }
              case "personal_note":
                {
                  c.setNoteRaw(s);
                  break;
                }
              case "favorite_points":
                {
                  // Integer.parseInt throws NumberFormatException for anything but a plain
                  // integer; that is not caught here and ends the parse.
                  c.setFavoritePoints(Integer.parseInt(s));
                  break;
                }
              case "cache":
                {
                  inCache = false;
                  break;
                }
            }
          }
        } else {
          // Direct children of wpt outside the cache element describe the point itself. Name and
          // time go to both the cache and the waypoint, because which of the two is saved is only
          // known from the type.
          switch (localName) {
            case "name":
              {
                c.setGcCode(s);
                wpt.setCode(s);
                break;
              }
            case "time":
              {
                Date date = parseDate(s);
                c.setCreatedDate(date.getTime());
                wpt.setDateCreated(date.getTime());
                break;
              }
            case "type":
              {
                // Type text has the form kind|subtype, e.g. Waypoint|Parking Area gives kind
                // Waypoint and waypoint type Parking Area. Without a bar, the whole text is used
                // for both, and any other kind marks the point Unknown.
                String[] type = s.split("\\|");
                switch (type[0]) {
                  case "Geocache":
                    {
                      currentType = PointKind.Geocache;
                      break;
                    }
                  case "Waypoint":
                    {
                      currentType = PointKind.Waypoint;
                      wpt.getWptype().setType(type.length > 1 ? type[1] : type[0]);
                      break;
                    }
                  default:
                    currentType = PointKind.Unknown;
                }
                break;
              }
            case "desc":
              {
                wpt.setDescription(s);
                break;
              }
            case "cmt":
              {
                wpt.setComment(s);
                break;
              }
            case "wpt":
              {
                // At the end of a wpt, a Geocache point, or one whose type never arrived (NotSet),
                // saves the cache. A Waypoint point saves the waypoint, and an Unknown point saves
                // nothing.
                inWpt = false;
                try {
                  switch (currentType) {
                    case NotSet:
                    case Geocache:
                      {
                        c.save(database, stats);
                        break;
                      }
                    case Waypoint:
                      {
                        // An additional waypoint shares its cache's code after the two-letter
                        // prefix, e.g. PK4D5E6 belongs to GC4D5E6.
                        Geocache owner = wpt.getCode().length() > 2
                            ? Geocache.findByGcCode(database, "GC" + wpt.getCode().substring(2)) : null;
                        if (owner != null) {
                          // When no matching cache is stored, the waypoint is still saved, with no
                          // cache id set here.
                          wpt.setCacheId(owner.getCacheId());
                        }
                        wpt.save(database, stats);
                        break;
                      }
                    default:
                      break;
                  }
                  service.isTrailRestarting();
                } catch (Exception e) {
                  throw new SAXParseException(e.getMessage(), locator, e);
                }

                break;
              }
          }
        }
      } else if (localName.equals("gpx")) {
        inGpx = false;
      }
    }
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    super.setDocumentLocator(locator);
    this.locator = locator;
  }

  @Override
  public void startDocument() {}

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    String value;

    if (inGpx) {
      if (inWpt) {
        if (inCache) {
          if (inLogs) {
            if (inLog) {
              if (inImages) {
                // Each image start creates a new LogImage2 and attaches it to the log at once, so
                // its name, desc and url are filled in afterwards through currentImage.
                if (localName.equals("image")) {
                  inImage = true;
                  currentImage = new LogImage2();
                  currentLog.addImage(currentImage);
                }
              } else {
                switch (localName) {
                  case "type":
                    {
                      // The numeric id gives the log type code; the label text at the end tag can
                      // still replace it.
                      value = attributes.getValue("", "id");
                      if (value != null) {
                        int type = Integer.parseInt(value);
                        currentLog.setType(LogType.fromCode(type));
                      }
                      break;
                    }
                  case "text":
                    {
                      value = attributes.getValue("", "encoded");
                      if (value != null) {
                        currentLog.setEncrypted(value.equalsIgnoreCase("true"));
                      }
                      break;
                    }
                  case "finder":
                    {
                      value = attributes.getValue("", "id");
                      if (value != null) {
                        int numId;
                        // Ids with the PR prefix are converted by DateUtils.codeToId, and any
                        // other value must be a decimal integer. The id goes on the current finder
                        // object, so endElement can carry it over to the user looked up by name.
                        if (value.startsWith("PR")) {
                          numId = DateUtils.codeToId(value);
                        } else {
                          numId = Integer.parseInt(value);
                        }
                        currentLog.getFinder().setGsId(numId);
                      }
                      break;
                    }
                  case "images":
                    {
                      inImages = true;
                      break;
                    }
                }
              }
            } else if (localName.equals("log")) {
              inLog = true;
              // A pooled log is tagged with the importing account; its id attribute is read the
              // same way as the finder id, but with the GL prefix.
              currentLog = logPool.take();
              currentLog.setImportId(accountId);
              value = attributes.getValue("", "id");
              if (value != null) {
                int numId;
                if (value.startsWith("GL")) {
                  numId = DateUtils.codeToId(value);
                } else {
                  numId = Integer.parseInt(value);
                }
                currentLog.setGsId(numId);
              }
            }
          } else if (inTravelbugs) {
            // Only the first travelbug start counts until its end tag clears inTravelbug.
            if (!inTravelbug && localName.equals("travelbug")) {
              inTravelbug = true;
              currentTravelbug = travelbugPool.take();
              value = attributes.getValue("", "id");
              // Only TB codes set the gsId; ref comes from an attribute whose qualified name is
              // ref, otherwise from the id attribute.
              if (value != null && value.startsWith("TB")) {
                int numId = DateUtils.codeToId(value);
                currentTravelbug.setGsId(numId);
              }
              value = attributes.getValue("ref");
              if (value == null) {
                value = attributes.getValue("", "id");
              }
              currentTravelbug.setRef(value);
            }
          } else if (inAttributes) {
            if (localName.equals("attribute")) {
              inAttribute = true;
              value = attributes.getValue("", "id");
              String on_off = attributes.getValue("", "inc");
              // An attribute is taken from the pool only when both id and inc are present; an inc
              // of 1 turns it on.
              if (value != null && on_off != null) {
                currentAttribute = attributePool.take();
                currentAttribute.setAttributeId(Integer.parseInt(value));
                currentAttribute.setOn(on_off.equals("1"));
              }
            }
          } else {
            // Owner, container and type carry numeric ids in attributes, read here before their
            // text arrives at the end tag, which can then override size and type.
            switch (localName) {
              case "owner":
                {
                  value = attributes.getValue("", "id");
                  if (value != null) {
                    int numId;
                    if (value.startsWith("PR")) {
                      numId = DateUtils.codeToId(value);
                    } else {
                      numId = Integer.parseInt(value);
                    }
                    if (inLogs) {
                      currentLog.getFinder().setGsId(numId);
                    } else {
                      c.getOwner().setGsId(numId);
                    }
                  }
                  break;
                }
              case "container":
                {
                  value = attributes.getValue("", "id");
                  if (value != null) {
                    int sizeId = Integer.parseInt(value);
                    c.setSize(CacheSize.fromSizeCode(sizeId));
                  }
                  break;
                }
              case "type":
                {
                  value = attributes.getValue("", "id");
                  if (value != null) {
                    int type = Integer.parseInt(value);
                    c.setType(CacheType.fromCode(type));
                  }
                  break;
                }
              case "logs":
                {
                  inLogs = true;
                  break;
                }
              case "attributes":
                {
                  inAttributes = true;
                  break;
                }
              case "travelbugs":
                {
                  inTravelbugs = true;
                  break;
                }
            }
          }
        } else if (localName.equals("cache")) {
          inCache = true;
          // The cache element's flag attributes are compared with true, ignoring case; an absent
          // attribute leaves that field as it was.
          value = attributes.getValue("", "id");
          String v2 = attributes.getValue("", "available");
          String v3 = attributes.getValue("", "archived");
          String v4 = attributes.getValue("", "memberonly");
          String v5 = attributes.getValue("", "customcoords");
          if (value != null && c.getCode().length() == 0) {
            // The id attribute is the numeric cache id: it gives the code only when no wpt name
            // did, and never replaces a code with the bare number.
            c.setGcCode(DateUtils.formatCacheCode(Integer.parseInt(value)));
          }
          if (v2 != null) {
            c.setAvailable(v2.equalsIgnoreCase("true"));
          }
          if (v3 != null) {
            c.setDateFlags(v3.equalsIgnoreCase("true"));
          }
          if (v4 != null) {
            c.setPremium(v4.equalsIgnoreCase("true"));
          }
          if (v5 != null) {
            c.setCoordsFalse(v5.equalsIgnoreCase("true"));
          }
        }
      } else if (localName.equals("wpt")) {
        // Each wpt start resets the kind and the shared objects before this point's values arrive.
        currentType = PointKind.NotSet;
        inWpt = true;

        // Return the previous point's objects to the pools and reset
        try {
          logPool.recycle(c.getLogEntries(database, 0, Integer.MAX_VALUE));
          travelbugPool.recycle(c.getTravelbugs(database));
          attributePool.recycle(c.getAttributes(database));
        } catch (Exception e) {
          DebugLog.logException(this, e);
        }
        // finish() runs only after the lists have been recycled, because those lists are read from
        // c.
        c.finish();
        wpt.finish();

        // Coordinates are stored as integer microdegrees, e.g. lat 52.5 becomes 52500000, and are
        // packed by GeoUtils.pack. The custom-coordinates flag is cleared here and may be set
        // again by the customcoords attribute of the nested cache element.
        String lat = attributes.getValue("", "lat");
        String lon = attributes.getValue("", "lon");
        if (lat != null && lon != null) {
          c.setCoordinates(
              GeoUtils.pack(
                  (int) (Double.parseDouble(lat) * 1E6), (int) (Double.parseDouble(lon) * 1E6)));
          wpt.setCoordinates(
              GeoUtils.pack(
                  (int) (Double.parseDouble(lat) * 1E6), (int) (Double.parseDouble(lon) * 1E6)));
          c.setCoordsFalse(false);
        }
      }
    } else if (localName.equals("gpx")) {
      inGpx = true;
    }

    // Clearing here drops the whitespace between tags, so the next element's text starts empty.
    sb.resetBuffer();
  }

  /**
   * NotSet marks a wpt whose type has not been read yet; Unknown marks a type whose kind is
   * neither Geocache nor Waypoint.
   */
  private enum PointKind {
    Unknown,
    Geocache,
    Waypoint,
    NotSet
  }
}
