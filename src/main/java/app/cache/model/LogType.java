/*
 * Log types are held as an enum backed by two static maps: one from label text to type, one from
 * type to numeric code. fromLabel reads the first map, while fromCode and getCode read the second.
 * The code map can be edited at runtime by overrideCode and clearCodes, so code lookups always
 * reflect the latest edits. Icon resources, label resources and asset icon paths come from fixed
 * switches that don't depend on either map.
 */
package app.cache.model;

import com.velnefen.velnefen.R;

import java.util.HashMap;
import java.util.Map.Entry;

/**
 * Declaration order fixes each constant's ordinal, which fromOrdinal matches against, so inserting
 * a constant before existing ones shifts the ordinal of every later one. LASTITEM has no label, no
 * code and no case in any switch, so it gets code 0 and the note icon and label.
 */
public enum LogType {
    Unknown, FoundIt, DidntFindIt, Note, Archived, NeedsMaintenance, OwnerMaintenance, Disabled,
    Enabled, Published, ReviewerNote, CoordsUpdated, UnArchived, WillAttend, Attended,
    Announcement, WebcamPhotoTaken, PermanentlyArchived, NeedsArchived, RetrieveItFromACache, DroppedOff,
    Transfer, MarkMissing, GrabIt, RetractListing, DiscoveredIt, PostReviewerNote,
    MoveToCollection, MoveToInventory, Visited,
    LASTITEM;

    /**
     * Maps log type labels to log types.
     */
    private static final HashMap<String, LogType> labelToType = new HashMap<String, LogType>();
    /**
     * Mutable after class loading: overrideCode replaces entries and clearCodes empties it, so
     * getCode and fromCode see whatever state it is in when called. The static block fills 29
     * entries, one for every constant except Unknown and LASTITEM.
     */
    private static final HashMap<LogType, Integer> typeToCode;

    static {
        // Keys are matched exactly, including case and punctuation. Enabled, Announcement and
        // Archived each have two labels. Unknown, PostReviewerNote and LASTITEM have none, and
        // "Post Reviewer Note" maps to ReviewerNote, so overrideCode can never change
        // PostReviewerNote's code.
        labelToType.put("Found it", FoundIt);
        labelToType.put("Didn't find it", DidntFindIt);
        labelToType.put("Write note", Note);
        labelToType.put("Archived", Archived);
        labelToType.put("Needs Maintenance", NeedsMaintenance);
        labelToType.put("Owner Maintenance", OwnerMaintenance);
        labelToType.put("Temporarily Disable Listing", Disabled);
        labelToType.put("Enabled", Enabled);
        labelToType.put("Publish Listing", Published);
        labelToType.put("Post Reviewer Note", ReviewerNote);
        labelToType.put("Attended", Attended);
        labelToType.put("Will Attend", WillAttend);
        labelToType.put("Made An announcement", Announcement);
        labelToType.put("Webcam Photo Taken", WebcamPhotoTaken);
        labelToType.put("Permanently Archived", PermanentlyArchived);
        labelToType.put("Needs Archived", NeedsArchived);
        labelToType.put("Unarchive", UnArchived);
        labelToType.put("Retrieve It from a Cache", RetrieveItFromACache);
        labelToType.put("Dropped Off", DroppedOff);
        labelToType.put("Transfer", Transfer);
        labelToType.put("Mark Missing", MarkMissing);
        labelToType.put("Grab It (Not from a Cache)", GrabIt);
        // Second label for Enabled, so an override through either "Enabled" or "Enable Listing"
        // changes the same code entry.
        labelToType.put("Enable Listing", Enabled);
        labelToType.put("Retract Listing", RetractListing);
        labelToType.put("Update Coordinates", CoordsUpdated);
        labelToType.put("Discovered It", DiscoveredIt);
        labelToType.put("Move To Collection", MoveToCollection);
        labelToType.put("Move To Inventory", MoveToInventory);
        labelToType.put("Announcement", Announcement);
        labelToType.put("Visited", Visited);
        labelToType.put("Archive", Archived);

        // The built-in codes are unique but not contiguous (no 1, 8, 17, 20, 21 and others), and
        // none is 0. This keeps fromCode unambiguous until an override assigns a code that is
        // already in use.
        typeToCode = new HashMap<LogType, Integer>();
        typeToCode.put(FoundIt, 2);
        typeToCode.put(DidntFindIt, 3);
        typeToCode.put(Note, 4);
        typeToCode.put(Archived, 5);
        typeToCode.put(PermanentlyArchived, 6);
        typeToCode.put(NeedsArchived, 7);
        typeToCode.put(WillAttend, 9);
        typeToCode.put(Attended, 10);
        typeToCode.put(WebcamPhotoTaken, 11);
        typeToCode.put(UnArchived, 12);
        typeToCode.put(RetrieveItFromACache, 13);
        typeToCode.put(DroppedOff, 14);
        typeToCode.put(Transfer, 15);
        typeToCode.put(MarkMissing, 16);
        typeToCode.put(ReviewerNote, 18);
        typeToCode.put(GrabIt, 19);
        typeToCode.put(Disabled, 22);
        typeToCode.put(Enabled, 23);
        typeToCode.put(Published, 24);
        typeToCode.put(RetractListing, 25);
        typeToCode.put(NeedsMaintenance, 45);
        typeToCode.put(OwnerMaintenance, 46);
        typeToCode.put(CoordsUpdated, 47);
        typeToCode.put(DiscoveredIt, 48);
        typeToCode.put(PostReviewerNote, 68);
        typeToCode.put(MoveToCollection, 69);
        typeToCode.put(MoveToInventory, 70);
        typeToCode.put(Announcement, 74);
        typeToCode.put(Visited, 75);
    }

    /**
     * Resolves the label to its type and replaces that type's code, adding the entry if clearCodes
     * removed it. Unknown labels are ignored without error. Giving two types the same code makes
     * fromCode return whichever one HashMap iteration reaches first. For example,
     * overrideCode("Write note", 2) leaves both FoundIt and Note at 2.
     */
    public static void overrideCode(String label, int code) {
        if (labelToType.containsKey(label)) {
            LogType type = labelToType.get(label);
            typeToCode.put(type, code);
        }
    }

    /**
     * After this, getCode returns 0 for every type and fromCode returns Unknown for every input.
     * This lasts until overrideCode adds entries back, so calling it before a series of overrides
     * leaves codes only on the overridden types.
     */
    public static void clearCodes() {
        typeToCode.clear();
    }

    /**
     * Linear scan over the entries, comparing each unboxed Integer with id. It returns Unknown
     * when nothing matches: with the built-in codes, fromCode(74) gives Announcement and
     * fromCode(8) gives Unknown.
     */
    public static LogType fromCode(int id) {
        for (Entry<LogType, Integer> entry : typeToCode.entrySet()) {
            if (entry.getValue() == id) {
                return entry.getKey();
            }
        }
        return Unknown;
    }

    /**
     * Scans values() rather than indexing into the array, so a negative ordinal or one past
     * LASTITEM returns Unknown instead of throwing. For example, fromOrdinal(1) gives FoundIt and
     * fromOrdinal(99) gives Unknown.
     */
    public static LogType fromOrdinal(int ordinal) {
        for (LogType item : LogType.values()) {
            if (item.ordinal() == ordinal) {
                return item;
            }
        }

        return Unknown;
    }

    /**
     * Exact lookup in the label map. A null label is not a key, so it returns Unknown, as does any
     * label with a differing case, such as "found it".
     */
    public static LogType fromLabel(String label) {
        if (labelToType.containsKey(label)) {
            return labelToType.get(label);
        } else {
            return Unknown;
        }
    }

    /**
     * Archived and PermanentlyArchived share one drawable. Unknown, CoordsUpdated, ReviewerNote
     * and LASTITEM have no case here and fall through to the note icon along with Note.
     */
    public int getIconRes() {
        switch (this) {
            case FoundIt:
                return R.drawable.icon_log_found;
            case DidntFindIt:
                return R.drawable.icon_log_dnf;
            case Archived:
                return R.drawable.icon_log_archived;
            case NeedsMaintenance:
                return R.drawable.icon_log_needsmaint;
            case OwnerMaintenance:
                return R.drawable.icon_log_owner_maint;
            case Disabled:
                return R.drawable.icon_log_disabled;
            case Enabled:
                return R.drawable.icon_log_enabled;
            case Published:
                return R.drawable.icon_log_published;
            case UnArchived:
                return R.drawable.icon_log_unarchived;
            case WillAttend:
                return R.drawable.icon_log_willattend;
            case Attended:
                return R.drawable.icon_log_attended;
            case Announcement:
                return R.drawable.icon_log_announcement;
            case WebcamPhotoTaken:
                return R.drawable.icon_log_webcamphoto;
            case PermanentlyArchived:
                return R.drawable.icon_log_archived;
            case NeedsArchived:
                return R.drawable.icon_log_needs_archived;
            case RetrieveItFromACache:
                return R.drawable.icon_log_retrieve;
            case DroppedOff:
                return R.drawable.icon_log_dropped;
            case Transfer:
                return R.drawable.icon_log_transfer;
            case MarkMissing:
                return R.drawable.icon_log_markmissing;
            case GrabIt:
                return R.drawable.icon_log_grabit;
            case RetractListing:
                return R.drawable.icon_log_retract;
            case DiscoveredIt:
                return R.drawable.icon_log_discovered;
            case PostReviewerNote:
                return R.drawable.icon_log_reviewernote;
            case MoveToCollection:
                return R.drawable.icon_log_movetocollection;
            case MoveToInventory:
                return R.drawable.icon_log_movetoinventory;
            case Visited:
                return R.drawable.icon_log_visited;
            case Note:
            default:
                return R.drawable.icon_log_note;
        }
    }

    /**
     * The containsKey check avoids unboxing a null Integer for types without an entry. Those types
     * (Unknown and LASTITEM, or any type after clearCodes) get 0. fromCode(0) maps back to Unknown
     * unless an override assigned 0.
     */
    public int getCode() {
        if (typeToCode.containsKey(this)) {
            return typeToCode.get(this);
        }
        return 0;
    }

    /**
     * Unlike the icon switches, Unknown has its own label here. ReviewerNote and LASTITEM have no
     * case and get the note label through the default branch.
     */
    public int getLabelRes() {
        switch (this) {
            case Unknown:
                return R.string.logtype_unknown;
            case FoundIt:
                return R.string.logtype_found;
            case DidntFindIt:
                return R.string.logtype_dnf;
            case Archived:
                return R.string.logtype_archived;
            case NeedsMaintenance:
                return R.string.logtype_needsmaint;
            case OwnerMaintenance:
                return R.string.logtype_ownermaint;
            case Disabled:
                return R.string.logtype_disabled;
            case Enabled:
                return R.string.logtype_enabled;
            case Published:
                return R.string.logtype_published;
            case CoordsUpdated:
                return R.string.logtype_coordsupdated;
            case UnArchived:
                return R.string.logtype_unarchived;
            case WillAttend:
                return R.string.logtype_willattend;
            case Attended:
                return R.string.logtype_attended;
            case Announcement:
                return R.string.logtype_announcement;
            case WebcamPhotoTaken:
                return R.string.logtype_webcamphoto;
            case PermanentlyArchived:
                return R.string.logtype_permanentlyarchived;
            case NeedsArchived:
                return R.string.logtype_needsarchived;
            case RetrieveItFromACache:
                return R.string.logtype_retrieveitfromacache;
            case DroppedOff:
                return R.string.logtype_droppedoff;
            case Transfer:
                return R.string.logtype_transfer;
            case MarkMissing:
                return R.string.logtype_markmissing;
            case GrabIt:
                return R.string.logtype_grabit;
            case RetractListing:
                return R.string.logtype_retractlisting;
            case DiscoveredIt:
                return R.string.logtype_discoveredit;
            case PostReviewerNote:
                return R.string.logtype_postreviewernote;
            case MoveToCollection:
                return R.string.logtype_movetocollection;
            case MoveToInventory:
                return R.string.logtype_movetoinventory;
            case Visited:
                return R.string.logtype_visited;
            case Note:
            default:
                return R.string.logtype_note;
        }
    }

    /**
     * Builds an asset URI from the same base names that getIconRes uses for its drawables, with
     * the same fallbacks: Unknown, CoordsUpdated, ReviewerNote and LASTITEM get the note icon.
     * Every branch, including default, reassigns png, so its initial value is never returned.
     */
    public String getIconPath() {
        String png = "icon_log_archived";
        switch (this) {
            case FoundIt:
                png = "icon_log_found";
                break;
            case DidntFindIt:
                png = "icon_log_dnf";
                break;
            case Archived:
            case PermanentlyArchived:
                png = "icon_log_archived";
                break;
            case NeedsMaintenance:
                png = "icon_log_needsmaint";
                break;
            case OwnerMaintenance:
                png = "icon_log_owner_maint";
                break;
            case Disabled:
                png = "icon_log_disabled";
                break;
            case Enabled:
                png = "icon_log_enabled";
                break;
            case Published:
                png = "icon_log_published";
                break;
            case UnArchived:
                png = "icon_log_unarchived";
                break;
            case WillAttend:
                png = "icon_log_willattend";
                break;
            case Attended:
                png = "icon_log_attended";
                break;
            case Announcement:
                png = "icon_log_announcement";
                break;
            case WebcamPhotoTaken:
                png = "icon_log_webcamphoto";
                break;
            case NeedsArchived:
                png = "icon_log_needs_archived";
                break;
            case RetrieveItFromACache:
                png = "icon_log_retrieve";
                break;
            case DroppedOff:
                png = "icon_log_dropped";
                break;
            case Transfer:
                png = "icon_log_transfer";
                break;
            case MarkMissing:
                png = "icon_log_markmissing";
                break;
            case GrabIt:
                png = "icon_log_grabit";
                break;
            case RetractListing:
                png = "icon_log_retract";
                break;
            case DiscoveredIt:
                png = "icon_log_discovered";
                break;
            case PostReviewerNote:
                png = "icon_log_reviewernote";
                break;
            case MoveToCollection:
                png = "icon_log_movetocollection";
                break;
            case MoveToInventory:
                png = "icon_log_movetoinventory";
                break;
            case Visited:
                png = "icon_log_visited";
                break;
            case Note:
            default:
                png = "icon_log_note";
                break;
        }
        return "file:///android_asset/" + png + ".png";
    }
}
