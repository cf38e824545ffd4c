/*
 * Enumerates two connection modes, STANDALONE and WEB_ASSOCIATE, as constants.
 */
package net.norvito.waplesdk;

public enum ConnectMode {
    STANDALONE,
    WEB_ASSOCIATE
}
