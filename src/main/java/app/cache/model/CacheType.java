/*
 * Maps each cache type among external numeric codes, display names, drawable resources and asset
 * icon URLs, and groups the event-like types. Two static HashMaps hold the mappings: typesByName
 * drives fromName and getName, and typeCodes drives fromCode and getCode. Types missing from a map
 * or switch fall back to Unknown, "Other", code 0 or the unknown icon. fromOrdinal instead relies
 * on declaration order.
 */
package app.cache.model;

import com.velnefen.velnefen.R;

import java.util.HashMap;

/**
 * fromOrdinal depends on the order of these constants, so inserting or reordering constants
 * changes which type a stored ordinal resolves to.
 */
public enum CacheType {
	Unknown,
	Traditional,
	Multi,
	Mystery,
	Event,
	Letterbox,
	Webcam,
	Earthcache,
	Wherigo,
	MegaEvent,
	Virtual,
	CacheInTrashOutEvent,
	ProjectAPE,
	Locationless,
	GPSAdventuresExhibit,
	LostAndFoundEvent,
	GroundspeakHQ,
	GroundspeakLostAndFoundCelebration,
	GroundspeakBlockParty,
	LabCache,
	GigaEvent;
	
	/**
	 * Scans typeCodes linearly; a code with no entry, such as 0 or 7, gives Unknown rather than
	 * null.
	 */
	public static CacheType fromCode(int code) {
		for (CacheType cacheType : typeCodes.keySet()) {
			// The Integer from the map is unboxed before ==, so this compares values, not object
			// identity.
			if (typeCodes.get(cacheType) == code) {
				return cacheType;
			}
		}
		return CacheType.Unknown;
	}
	
	/**
	 * Unlike fromCode and fromName, this returns null for an ordinal outside 0..20.
	 */
	public static CacheType fromOrdinal(int ordinal) {
		for (CacheType value : values()) {
			if (value.ordinal() == ordinal) return value;
		}
		return null;
	}
	
	// accepts an optional "prefix|" in front of the type name
	public static CacheType fromName(String typeName) {
		// Only the first pipe counts, and the prefix is dropped only if the pipe is neither first
		// nor last: "GC|Multi-cache" becomes "Multi-cache", while "|Multi-cache" is kept whole and
		// gives Unknown; a null typeName throws.
		int pipePos = typeName.indexOf('|');
		if (pipePos > 0 && pipePos < typeName.length() - 1) {
			typeName = typeName.substring(pipePos + 1);
		}
		// Matching is exact and case-sensitive against the keys of typesByName.
		if (typesByName.containsKey(typeName)) return typesByName.get(typeName);
		return CacheType.Unknown;
	}
	
	/**
	 * ProjectAPE has no case here, so it shares the unknown icon with Unknown.
	 */
	public int getIconRes() {
		switch (this) {
			case Traditional:
				return R.drawable.cachetype_traditional;
			case Multi:
				return R.drawable.cachetype_multi;
			case Mystery:
				return R.drawable.cachetype_mystery;
			case Event:
				return R.drawable.cachetype_event;
			case Letterbox:
				return R.drawable.cachetype_letterbox;
			case Webcam:
				return R.drawable.cachetype_webcam;
			case Earthcache:
				return R.drawable.cachetype_earthcache;
			case Wherigo:
				return R.drawable.cachetype_wherigo;
			case MegaEvent:
				return R.drawable.cachetype_megaevent;
			case Virtual:
				return R.drawable.cachetype_virtual;
			case CacheInTrashOutEvent:
				return R.drawable.cachetype_cacheintrashoutevent;
			case GPSAdventuresExhibit:
				return R.drawable.cachetype_gpsadventuresexhibit;
			case LostAndFoundEvent:
				return R.drawable.cachetype_lostandfoundevent;
			case GroundspeakHQ:
				return R.drawable.cachetype_groundspeakhq;
			case GroundspeakLostAndFoundCelebration:
				return R.drawable.cachetype_lostandfoundcelebration;
			case GroundspeakBlockParty:
				return R.drawable.cachetype_blockparty;
			case Locationless:
				return R.drawable.cachetype_locationless;
			case LabCache:
				return R.drawable.cachetype_lab;
			case GigaEvent:
				return R.drawable.cachetype_gigaevent;

			case Unknown:
			default:
				return R.drawable.cachetype_unknown;
		}
	}
	
	/**
	 * Only Traditional, Multi and Mystery have their own small icon; every other type gets the
	 * small unknown icon.
	 */
	public int getSmallIconRes() {
		switch (this) {
			case Traditional:
				return R.drawable.cachetype_traditional_small;
			case Multi:
				return R.drawable.cachetype_multi_small;
			case Mystery:
				return R.drawable.cachetype_mystery_small;
			case Unknown:
			default:
				return R.drawable.cachetype_unknown_small;
		}
	}
	
	/**
	 * Unknown and LabCache have no entry in typeCodes and return 0, and fromCode(0) gives Unknown,
	 * so LabCache does not survive a code round trip.
	 */
	public int getCode() {
		if (typeCodes.containsKey(this)) {
			return typeCodes.get(this);
		}
		return 0;
	}
	
	/**
	 * Reverse lookup by scanning typesByName; Mystery has two names, and the one returned depends
	 * on HashMap iteration order.
	 */
	public String getName() {
		for (String name : typesByName.keySet()) {
			if (typesByName.get(name) == this) {
				return name;
			}
		}
		return "Other";
	}
	
	/**
	 * Name-to-type table; several names may map to one type, but each name maps to only one.
	 */
	private static final HashMap<String, CacheType> typesByName = new HashMap<String, CacheType>();
	static {
		typesByName.put("Traditional Cache", 		Traditional);
		typesByName.put("Multi-cache", 				Multi);
		// Both spellings resolve to Mystery, so either form of input parses.
		typesByName.put("Unknown Cache",			Mystery);
		typesByName.put("Unknown (Mystery) Cache", 	Mystery);
		typesByName.put("Webcam Cache",				Webcam);
		typesByName.put("Earthcache", 				Earthcache);
		typesByName.put("Letterbox Hybrid", 		Letterbox);
		typesByName.put("Event Cache",				Event);
		typesByName.put("Wherigo WithCaches",		Wherigo);
		typesByName.put("Mega-Event Cache",			MegaEvent);
		typesByName.put("Virtual Cache",			Virtual);
		typesByName.put("Cache In Trash Out Event",	CacheInTrashOutEvent);
		typesByName.put("Locationless (Reverse) Cache", Locationless);
		typesByName.put("Project APE Cache",		ProjectAPE);
		typesByName.put("GPS Adventures Exhibit",	GPSAdventuresExhibit);
		typesByName.put("Lost and Found Event WithCaches",	LostAndFoundEvent);
		typesByName.put("Groundspeak HQ",			GroundspeakHQ);
		typesByName.put("Groundspeak Lost and Found Celebration",	GroundspeakLostAndFoundCelebration);
		typesByName.put("Groundspeak Block Party",	GroundspeakBlockParty);
		typesByName.put("Lab Cache",				LabCache);
		typesByName.put("Giga-Event Cache",			GigaEvent);

		// Makes getName return "Other" for Unknown through the map, the same string as its
		// fallback.
		typesByName.put("Other", Unknown);
	}
	
	/**
	 * Uses the same base names as the drawables in getIconRes; Unknown and ProjectAPE keep the
	 * initial "cachetype_unknown".
	 */
	public String getIconUrl() { 
		String iconName = "cachetype_unknown";
		switch (this) {
			case Traditional: 				iconName = "cachetype_traditional"; break;
			case Multi: 					iconName = "cachetype_multi"; break;
			case Mystery: 					iconName = "cachetype_mystery"; break;
			case Event:						iconName = "cachetype_event"; break;
			case Letterbox: 				iconName = "cachetype_letterbox"; break;
			case Webcam:					iconName = "cachetype_webcam"; break;
			case Earthcache: 				iconName = "cachetype_earthcache"; break;
			case MegaEvent: 				iconName = "cachetype_megaevent"; break;
			case CacheInTrashOutEvent: 		iconName = "cachetype_cacheintrashoutevent"; break;
			case Wherigo:					iconName = "cachetype_wherigo"; break;
			case Virtual:					iconName = "cachetype_virtual"; break;
			case GPSAdventuresExhibit:		iconName = "cachetype_gpsadventuresexhibit"; break;
			case LostAndFoundEvent:			iconName = "cachetype_lostandfoundevent"; break;
			case GroundspeakHQ:				iconName = "cachetype_groundspeakhq"; break;
			case GroundspeakLostAndFoundCelebration: iconName = "cachetype_lostandfoundcelebration"; break;
			case GroundspeakBlockParty:		iconName = "cachetype_blockparty"; break;
			case Locationless: 				iconName = "cachetype_locationless"; break;
			case LabCache: 					iconName = "cachetype_lab"; break;
			case GigaEvent: 				iconName = "cachetype_gigaevent"; break;
		}
		return "file:///android_asset/" + iconName + ".png"; 
	}
	
	/**
	 * Type-to-code table; codes are unique here, so fromCode finds at most one match.
	 */
	private static final HashMap<CacheType, Integer> typeCodes = new HashMap<CacheType, Integer>();
	static {
		typeCodes.put(Traditional, 					2);
		typeCodes.put(Multi, 						3);
		typeCodes.put(Virtual, 						4);
		typeCodes.put(Letterbox, 					5);
		typeCodes.put(Event, 						6);
		typeCodes.put(Mystery, 						8);
		typeCodes.put(ProjectAPE, 					9);
		typeCodes.put(Webcam,						11);
		typeCodes.put(Locationless,					12);
		typeCodes.put(CacheInTrashOutEvent,			13);
		typeCodes.put(Earthcache,					137);
		typeCodes.put(MegaEvent,					453);
		typeCodes.put(GPSAdventuresExhibit, 		1304);
		typeCodes.put(Wherigo, 						1858);
		typeCodes.put(LostAndFoundEvent, 			3653);
		typeCodes.put(GroundspeakHQ, 				3773);
		typeCodes.put(GroundspeakLostAndFoundCelebration, 3774);
		typeCodes.put(GroundspeakBlockParty, 		4738);
		typeCodes.put(GigaEvent, 					7005);
	}
	
	/**
	 * Nine constants count as events, including several whose names do not end in Event, such as
	 * GPSAdventuresExhibit.
	 */
	public boolean isEvent() {
		return this == Event ||
				this == MegaEvent ||
				this == CacheInTrashOutEvent ||
				this == GPSAdventuresExhibit ||
				this == LostAndFoundEvent ||
				this == GroundspeakHQ ||
				this == GroundspeakLostAndFoundCelebration ||
				this == GroundspeakBlockParty ||
				this == GigaEvent;
	}
}
