/*
 * Holds one premium review: its text and registration date as strings.
 */
package net.norvito.waple;

public class PremiumReviewItem {
	public String talk;
	public String regdate;
}
