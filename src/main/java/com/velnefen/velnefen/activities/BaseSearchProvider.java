package com.velnefen.velnefen.activities;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries that the search box offers as suggestions. The authority must
 * match the provider's entry in the manifest and the searchable configuration.
 */
public class BaseSearchProvider extends SearchRecentSuggestionsProvider {
    public BaseSearchProvider(String authority) {
        setupSuggestions(authority, DATABASE_MODE_QUERIES);
    }
}
