/*
 * Declares an empty public class that holds no fields or methods.
 */
package app.cache.util;

public class Reserved
{
}
