package net.norvito.waple;

/**
 * A venue as FoursquareVenueFactory parses it; the same fields as ShopInfo.
 */
public class FoursquareData extends ShopInfo {
}
