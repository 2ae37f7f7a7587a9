/*
 * Kinds of query or request, each mapped by getNoteTextResId to a string resource id for its note
 * text.
 */
package app.cache.model;

import com.velnefen.velnefen.R;

public enum QueryType {
	Query,
	MapPointRadius,
	MapViewport,
	UploadLogs,
	RefreshCache,
	GetAttributeTypes,
	GetCountries,
	GetStates,
	GetCacheLogs,
	GetGeoTour,
	GetGeoTours,
	GetGeoTourCaches,
	GetTravelBugLogs,
	UpdateCacheNote,
	DeleteCacheNote,
	GetYourUserProfile,
	getYourApiLimits,
	GetPocketQueryList,
	GetPocketQueryData,
	GetUsersGeocacheLogs,
	AddFavoritePointToCache,
	RemoveFavoritePointFromCache,
	CreateUserWaypoint,
	UpdateUserWaypoint,
	DeleteUserWaypoint,
	GetImagesForGeocache,
	GetUsersWhoFavoritedCache,
	GetAnotherUsersProfile,
	RefreshCacheList,
	Unknown;

	/**
	 * Several constants share one text: both map queries, the three init lookups, and adding or
	 * removing a favorite point. Query, getYourApiLimits, CreateUserWaypoint and Unknown have no
	 * case of their own and get the default query text.
	 */
	public int getNoteTextResId() {
		switch (this) {
		case MapPointRadius:
		case MapViewport:
			return R.string.note_query_text_mapquery;
		case UploadLogs:
			return R.string.note_query_text_uploadlogs;
		case RefreshCache:
			return R.string.note_query_text_refreshcache;
		case GetAttributeTypes:
		case GetCountries:
		case GetStates:
			return R.string.note_query_text_init;
		case GetCacheLogs:
			return R.string.note_query_text_getcachelogs;
		case GetGeoTour:
			return R.string.note_query_text_getgeotour;
		case GetGeoTours:
			return R.string.note_query_text_getgeotours;
		case GetGeoTourCaches:
			return R.string.note_query_text_getgeotourcaches;
		case GetTravelBugLogs:
			return R.string.note_query_text_gettblogs;
		case UpdateCacheNote:
			return R.string.note_query_text_updatecachenote;
		case DeleteCacheNote:
			return R.string.note_query_text_deletecachenote;
		case GetYourUserProfile:
			return R.string.note_query_text_getyouruserprofile;
		case GetPocketQueryList:
			return R.string.note_query_text_getpocketquery_list;
		case GetPocketQueryData:
			return R.string.note_query_text_getpocketquery_data;
		case GetUsersGeocacheLogs:
			return R.string.note_query_text_getusersgeocachelogs;
		case AddFavoritePointToCache:
		case RemoveFavoritePointFromCache:
			return R.string.note_query_text_updatefavoritepoints;
		case UpdateUserWaypoint:
			return R.string.note_query_text_saveuserwaypoint;
		case DeleteUserWaypoint:
			return R.string.note_query_text_deleteuserwaypoint;
		case GetImagesForGeocache:
			return R.string.note_query_text_getcacheimages;
		case GetUsersWhoFavoritedCache:
			return R.string.note_query_text_getuserswhofavoritedcache;
		case GetAnotherUsersProfile:
			return R.string.note_query_text_getanotherusersprofile;
		case RefreshCacheList:
			return R.string.note_query_text_refreshcachelist;
		// Any constant without a case, including ones added later, lands here.
		default:
			return R.string.note_query_text_query;
		}
	}
}
