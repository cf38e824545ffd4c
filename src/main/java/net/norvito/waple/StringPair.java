/*
 * Holds two package-visible mutable strings and has no behaviour.
 */
package net.norvito.waple;

public class StringPair {
	String first;
	String second;
}
