/*
 * Holds one package-visible mutable string and nothing else.
 */
package net.norvito.waple;

public class StringHolder {
	String value;
}
