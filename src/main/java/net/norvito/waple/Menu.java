/*
 * Holds a single menu string with package-level access.
 */
package net.norvito.waple;

public class Menu {
	String menu;

}
