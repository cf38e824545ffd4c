/*
 * Holds one history record as a talk text and its regdate string.
 */
package net.norvito.waple;

public class HistoryEntry {
    public String talk;
    public String regdate;
}
