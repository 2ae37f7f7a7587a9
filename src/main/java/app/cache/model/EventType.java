/*
 * Enumerates kinds of logged events and maps each to an icon and a title string resource.
 * fromOrdinal turns an int back into a constant, which ties any such int to the declaration order.
 */
package app.cache.model;

import com.velnefen.velnefen.R;

/**
 * Because fromOrdinal matches by ordinal, inserting or reordering constants changes which constant
 * an int maps to; at present 21 maps to Purchase.
 */
public enum EventType {
    AppStart,
    AppEnd,
    EmailPoll,
    NewMail,
    Discard,
    Error,
    Published,
    Inserted,
    Updated,
    Logged,
    Import,
    TrailStart,
    TrailStop,
    Database,
    DataDownloaded,
    Api,
    QueryStarted,
    QueryEnded,
    Warning,
    ServiceStart,
    ServiceEnd,
    Purchase,
    Info,
    Unknown;

    /**
     * Linear scan over values(). Ints outside 0 to 23 return null rather than Unknown, so callers
     * need a null check.
     */
    public static EventType fromOrdinal(int ordinal) {
        for (EventType eventType : values()) {
            if (eventType.ordinal() == ordinal) {
                return eventType;
            }
        }
        return null;
    }

    public int getIconRes() {
        // AppStart, AppEnd, ServiceStart, ServiceEnd and Unknown have no case here and share the
        // default icon; QueryStarted and QueryEnded share one icon.
        switch (this) {
            case EmailPoll:
                return R.drawable.icon_download;
            case NewMail:
                return R.drawable.icon_mail;
            case Discard:
                return R.drawable.icon_trashcan;
            case Error:
                return R.drawable.icon_error;
            case Published:
                return R.drawable.icon_log_published;
            case Inserted:
                return R.drawable.icon_insert;
            case Updated:
                return R.drawable.icon_refresh;
            case Logged:
                return R.drawable.icon_write;
            case Import:
                return R.drawable.icon_import;
            case TrailStart:
                return R.drawable.icon_track_start;
            case TrailStop:
                return R.drawable.icon_track_stop;
            case Database:
                return R.drawable.icon_database;
            case DataDownloaded:
                return R.drawable.icon_datadownloaded;
            case Api:
                return R.drawable.icon_api;
            case QueryStarted:
            case QueryEnded:
                return R.drawable.icon_query;
            case Warning:
                return R.drawable.icon_warning;
            case Purchase:
                return R.drawable.icon_purchasing;
            case Info:
                return R.drawable.icon_info;
            default:
                return R.drawable.icon_maid;
        }
    }

    public int getTitleRes() {
        // Every constant except Unknown has its own case, so the default branch serves only
        // Unknown.
        switch (this) {
            case EmailPoll:
                return R.string.event_emailpoll;
            case NewMail:
                return R.string.event_newmail;
            case Discard:
                return R.string.event_discard;
            case Error:
                return R.string.event_error;
            case Published:
                return R.string.event_published;
            case Inserted:
                return R.string.event_inserted;
            case Updated:
                return R.string.event_updated;
            case Logged:
                return R.string.event_logged;
            case Import:
                return R.string.event_import;
            case TrailStart:
                return R.string.event_trailstart;
            case TrailStop:
                return R.string.event_trailstop;
            case Database:
                return R.string.event_database;
            case DataDownloaded:
                return R.string.event_datadownloaded;
            case Api:
                return R.string.event_api;
            case QueryStarted:
                return R.string.event_query_started;
            case QueryEnded:
                return R.string.event_query_ended;
            case Warning:
                return R.string.event_warning;
            case Purchase:
                return R.string.event_purchase;
            case Info:
                return R.string.event_info;
            case AppStart:
                return R.string.event_appstart;
            case AppEnd:
                return R.string.event_append;
            case ServiceStart:
                return R.string.event_servicestart;
            case ServiceEnd:
                return R.string.event_serviceend;
            default:
                return R.string.event_unknown;
        }
    }
}
