/*
 * Names each web API call. The parser switches on the constant to choose how an answer is read and
 * saved, and constants without a case of their own are accepted with nothing stored.
 */
package api.parser;

/**
 * The calls made to the web API. The name is used in the debug log and the session state tells
 * observers which call finished.
 */
public enum ApiMethod {
    Startup,
    Authenticate,
    GetCountries,
    GetStates,
    GetAttributeTypes,
    GetYourUserProfile,
    GetAnotherUsersProfile,
    GetUserSouvenirs,
    GetUserGallery,
    GetBookmarkListsForUser,
    GetPocketQueryList,
    GetPocketQueryData,
    SearchForGeocaches,
    RefreshGeocache,
    GetGeocacheLogsByCacheCode,
    GetImagesForGeocache,
    GetUsersWhoFavoritedCache,
    GetTrackablesInCache,
    GetUsersTrackables,
    GetOwnedTrackables,
    GetTrackableLogsByTBCode,
    GetUsersGeocacheLogs,
    GetGeoTours,
    GetGeoTour,
    GetGeoTourCaches,
    /**
     * The answers to the two create calls come back on GeocacheDetails as createdLog and
     * createdTrackableLog.
     */
    CreateGeocacheLog,
    UploadImageToGeocacheLog,
    CreateTrackableLog,
    UploadImageToTrackableLog,
    CreateUserWaypoint,
    UpdateUserWaypoint,
    DeleteUserWaypoint,
    UpdateCacheNote,
    DeleteCacheNote,
    AddFavoritePointToCache,
    RemoveFavoritePointFromCache
}
