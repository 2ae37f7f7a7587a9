/*
 * Passes this class's fully qualified name to BaseSearchProvider and adds nothing else.
 */
package com.velnefen.velnefen.activities;

public class SearchProvider extends BaseSearchProvider {
    public SearchProvider() {
        super("com.velnefen.velnefen.activities.SearchProvider");
    }
}
