/*
 * Pairs a name with a price, both kept as strings.
 */
package net.norvito.waple;

public class MenuChild {
	String name;
	String price;
}
