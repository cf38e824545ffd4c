/*
 * Lists two fixed source kinds, FOURSQUARE and WAPLE.
 */
package net.norvito.waple;

public enum SourceType {
	FOURSQUARE,
	WAPLE,
}
