/*
 * Turns venue JSON response strings into app objects. createFoursquareVenues fills a shared static
 * list of FoursquareData from a venue search and sorts it by ascending distance.
 * getFoursquareDetailVenue fills one shared static DetailVenue from a single-venue response. Both
 * parsers re-read the same nested keys for each field, guard optional keys with has() and read the
 * remaining keys without a check. Results live in static fields, so each call replaces or updates
 * what the last call left, and readers fetch them through getParsedFoursquareVenues or
 * getDetailVenue after the matching parse has run.
 */
package net.norvito.waple;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareVenueFactory {
    /**
     * One shared instance, refilled by every getFoursquareDetailVenue call and handed out by
     * reference; getDetailVenue returns this same object.
     */
    static DetailVenue detailVenue = new DetailVenue();

    /**
     * Holds the venues from the latest createFoursquareVenues call; getParsedFoursquareVenues
     * returns this live list itself.
     */
    private static ArrayList<FoursquareData> mListData = new ArrayList<FoursquareData>();

    public static ArrayList<FoursquareData> getParsedFoursquareVenues() {
        return mListData;
    }

    /**
     * Returns true after filling and sorting the list, and false if any exception is thrown. The
     * string is parsed before the clear, so malformed text leaves the previous list untouched. A
     * failure later, e.g. an item with no "venue" object or an icon with no "prefix", stops midway
     * with a partly filled, unsorted list. A response with no "response" or "groups" key gives an
     * empty list and true.
     */
    public static boolean createFoursquareVenues(String res) {
        try {
            JSONObject json = new JSONObject(res);

            mListData.clear();
            if(json.has("response")){
                if(json.getJSONObject("response").has("groups")) {
                    JSONArray arrPoi = json.getJSONObject("response").getJSONArray("groups");
                    // Items from every group are merged into one list; groups without "items" are
                    // passed over.
                    for (int i = 0; i < arrPoi.length(); i++){

                        if(arrPoi.getJSONObject(i).has("items")) {
                            JSONArray arrItems = arrPoi.getJSONObject(i).getJSONArray("items");

                            for(int j = 0; j <arrItems.length(); j++){
                                // A fresh object per item, dropped unless it gets past every
                                // continue below.
                                FoursquareData data = new FoursquareData();
                                if(arrItems.getJSONObject(j).getJSONObject("venue").has("id"))
                                    data.setID(arrItems.getJSONObject(j).getJSONObject("venue").getString("id"));

                                if(arrItems.getJSONObject(j).getJSONObject("venue").has("name"))
                                    data.setName(arrItems.getJSONObject(j).getJSONObject("venue").getString("name"));

                                // Phone is optional: both "contact" and its "formattedPhone" must
                                // be present.
                                if(arrItems.getJSONObject(j).getJSONObject("venue").has("contact") && arrItems.getJSONObject(j).getJSONObject("venue").getJSONObject("contact").has("formattedPhone")) {
                                    data.setTelephone(arrItems.getJSONObject(j).getJSONObject("venue").getJSONObject("contact").getString("formattedPhone"));
                                }
                                // Venues without "location" are skipped.
                                if(arrItems.getJSONObject(j).getJSONObject("venue").has("location")) {
                                    // Coordinates are set only when both lat and lng exist; with
                                    // just one, setLocation is not called.
                                    if(arrItems.getJSONObject(j).getJSONObject("venue").getJSONObject("location").has("lat") && arrItems.getJSONObject(j).getJSONObject("venue").getJSONObject("location").has("lng")){
                                        data.setLocation(arrItems.getJSONObject(j).getJSONObject("venue").getJSONObject("location").getDouble("lat"), arrItems.getJSONObject(j).getJSONObject("venue").getJSONObject("location").getDouble("lng"));
                                    }
                                    // venues with a location but no address or distance are skipped
                                    if(!arrItems.getJSONObject(j).getJSONObject("venue").getJSONObject("location").has("address"))
                                        continue;
                                    data.setAddr(arrItems.getJSONObject(j).getJSONObject("venue").getJSONObject("location").getString("address"));
                                    // Distance is required because sortByDistance parses the
                                    // distance of every listed entry.
                                    if(!arrItems.getJSONObject(j).getJSONObject("venue").getJSONObject("location").has("distance"))
                                        continue;
                                    data.setDistance(arrItems.getJSONObject(j).getJSONObject("venue").getJSONObject("location").getString("distance"));
                                    // Category fields come from the first category only, and only
                                    // for venues that passed the address and distance checks; the
                                    // icon URL joins the icon's prefix, the literal "88" and its
                                    // suffix.
                                    if (arrItems.getJSONObject(j).getJSONObject("venue").has("categories")
                                            && arrItems.getJSONObject(j).getJSONObject("venue").getJSONArray("categories").length() > 0){

                                        if(arrItems.getJSONObject(j).getJSONObject("venue").getJSONArray("categories").getJSONObject(0).has("icon"))
                                            data.setCategoryUrl(arrItems.getJSONObject(j).getJSONObject("venue").getJSONArray("categories").getJSONObject(0).getJSONObject("icon").getString("prefix") +"88"
                                                    + arrItems.getJSONObject(j).getJSONObject("venue").getJSONArray("categories").getJSONObject(0).getJSONObject("icon").getString("suffix"));
                                        if(arrItems.getJSONObject(j).getJSONObject("venue").getJSONArray("categories").getJSONObject(0).has("name"))
                                            data.setCategory(arrItems.getJSONObject(j).getJSONObject("venue").getJSONArray("categories").getJSONObject(0).getString("name"));
                                    }
                                } else
                                    continue;

                                // Reached only with an address and a distance set, so each listed
                                // entry has both.
                                mListData.add(data);
                            }
                        }
                    }

                }
            }



        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        sortByDistance();

        return true;
    }
    private static void sortByDistance(){
        Collections.sort(mListData, new Comparator<FoursquareData>() {
            @Override
            public int compare(final FoursquareData object1, final FoursquareData object2) {
                // Ascending by distance parsed as int: for 120 and 45 the result is 75, which is
                // positive, so the 45 entry comes first.
                return Integer.parseInt(object1.getDistance()) - Integer.parseInt(object2.getDistance());

            }
        });
    }

    /**
     * Always returns the shared detailVenue, even after a JSONException, which is logged. Fields
     * present in the response overwrite old values, and absent ones keep whatever an earlier call
     * set. Only mImgs is cleared first; mTips is not, so new tips are appended after those from
     * earlier calls.
     */
    public static DetailVenue getFoursquareDetailVenue(String res){
        detailVenue.mImgs.clear();
        try {
            JSONObject response = new JSONObject(res);
            if(response.has("response")){
                if(response.getJSONObject("response").has("venue")) {
                    if(response.getJSONObject("response").getJSONObject("venue").has("name"))
                        detailVenue.mName = response.getJSONObject("response").getJSONObject("venue").getString("name");
                    if(response.getJSONObject("response").getJSONObject("venue").has("contact") &&
                            response.getJSONObject("response").getJSONObject("venue").getJSONObject("contact").has("formattedPhone"))
                        detailVenue.mTel = response.getJSONObject("response").getJSONObject("venue").getJSONObject("contact").getString("formattedPhone");

                    // Address, coordinates, category and photos are read only when the location
                    // has an "address"; without it these fields keep their old values.
                    if(response.getJSONObject("response").getJSONObject("venue").has("location")
                            && response.getJSONObject("response").getJSONObject("venue").getJSONObject("location").has("address")) {
                        if(response.getJSONObject("response").getJSONObject("venue").getJSONObject("location").has("lat"))
                            detailVenue.mLat = response.getJSONObject("response").getJSONObject("venue").getJSONObject("location").getDouble("lat");
                        if(response.getJSONObject("response").getJSONObject("venue").getJSONObject("location").has("lng"))
                            detailVenue.mLng = response.getJSONObject("response").getJSONObject("venue").getJSONObject("location").getDouble("lng");
                        detailVenue.mAddr = response.getJSONObject("response").getJSONObject("venue").getJSONObject("location").getString("address");
                        if(response.getJSONObject("response").getJSONObject("venue").has("contact") &&
                                response.getJSONObject("response").getJSONObject("venue").getJSONObject("contact").has("formattedPhone"))
                            detailVenue.mTel = response.getJSONObject("response").getJSONObject("venue").getJSONObject("contact").getString("formattedPhone");

                        // Category name and icon both come from the first category; "name" is read
                        // without a check, so a first category lacking it throws and ends the
                        // parse before photos and tips.
                        if(response.getJSONObject("response").getJSONObject("venue").has("categories")) {
                            if (response.getJSONObject("response").getJSONObject("venue").getJSONArray("categories").length() > 0)
                                detailVenue.mCategoryName = response.getJSONObject("response").getJSONObject("venue").getJSONArray("categories").getJSONObject(0).getString("name");

                            if (response.getJSONObject("response").getJSONObject("venue").getJSONArray("categories").length() > 0 &&
                                    response.getJSONObject("response").getJSONObject("venue").getJSONArray("categories").getJSONObject(0).has("icon"))
                                detailVenue.mCategoryUrl = response.getJSONObject("response").getJSONObject("venue").getJSONArray("categories").getJSONObject(0).getJSONObject("icon").getString("prefix") + "88"
                                        + response.getJSONObject("response").getJSONObject("venue").getJSONArray("categories").getJSONObject(0).getJSONObject("icon").getString("suffix");
                        }

                        // Only the first photo group is read; each URL is prefix + "720" + suffix.
                        if(response.getJSONObject("response").getJSONObject("venue").has("photos")
                                && response.getJSONObject("response").getJSONObject("venue").getJSONObject("photos").getJSONArray("groups").length() > 0)
                            for(int i=0; i<response.getJSONObject("response").getJSONObject("venue").getJSONObject("photos").getJSONArray("groups").getJSONObject(0).getJSONArray("items").length(); i++)
                                detailVenue.mImgs.add(response.getJSONObject("response").getJSONObject("venue").getJSONObject("photos").getJSONArray("groups").getJSONObject(0).getJSONArray("items").getJSONObject(
                                        i).getString("prefix") + "720" + response.getJSONObject("response").getJSONObject("venue").getJSONObject("photos").getJSONArray("groups").getJSONObject(0).getJSONArray("items").getJSONObject(i).getString("suffix"));
                    }

                    // Tips are read even when the location check above failed, and only from the
                    // first tip group; a "tips" object with no groups, or an empty groups array,
                    // throws and ends the parse.
                    if(response.getJSONObject("response").getJSONObject("venue").has("tips")) {
                        // createdAt is multiplied by 1000 to give the millisecond value that
                        // sortByTime feeds to Calendar, e.g. 1500 becomes 1500000.
                        for (int i = 0; i < response.getJSONObject("response").getJSONObject("venue").getJSONObject("tips").getJSONArray("groups").getJSONObject(0).getJSONArray("items").length(); i++)
                            detailVenue.addTips(response.getJSONObject("response").getJSONObject("venue").getJSONObject("tips").getJSONArray("groups").getJSONObject(0).getJSONArray("items").getJSONObject(i).getString("text"),
                                    response.getJSONObject("response").getJSONObject("venue").getJSONObject("tips").getJSONArray("groups").getJSONObject(0).getJSONArray("items").getJSONObject(i).getLong("createdAt") * 1000);
                    }
                }
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }


        return detailVenue;
    }
    /**
     * Returns the object last filled by getFoursquareDetailVenue without parsing anything; before
     * any such call its fields are still at their defaults.
     */
    public static DetailVenue getDetailVenue(){
        return detailVenue;
    }

    /**
     * Mutable holder for one venue's details; the parser writes its public fields directly and
     * callers read them directly.
     */
    public static class DetailVenue{
        public String mName;
        public ArrayList<String> mImgs = new ArrayList<String>();
        public ArrayList<Tips> mTips = new ArrayList<Tips>();

        /**
         * Stay 0.0 until a response with an address and coordinates is parsed.
         */
        public double mLat;
        public double mLng;

        public String mTel;
        public String mAddr;

        public String mCategoryUrl;
        public String mCategoryName;

        /**
         * Appends a tip. The overload below inserts at nIdx instead, shifts later tips along, and
         * throws IndexOutOfBoundsException when nIdx is outside 0..size.
         */
        public void addTips(String txt, long time){
            mTips.add(new Tips(txt, time)); }
        public void addTips(int nIdx, String txt, long time){
            mTips.add(nIdx, new Tips(txt, time)); }

        /**
         * Inner class with a private constructor, so tips are created only within
         * FoursquareVenueFactory, here through addTips.
         */
        class Tips{
            public String mText;
            public long mTime;

            private Tips(String text, long time)
            {
                this.mText = text;
                this.mTime = time;
            }
        }
        /**
         * Sorts tips newest first: cal2 is compared to cal1, so for times 2000 and 5000 the 5000
         * tip ends up first. Calendar.compareTo compares the millisecond instants, so the time
         * zone set on each Calendar does not change the order.
         */
        public void sortByTime(){
            Collections.sort(mTips, new Comparator<Tips>(){
                @Override
                public int compare(Tips object1, Tips object2)
                {
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTimeZone(TimeZone.getDefault());
                    cal1.setTimeInMillis(object1.mTime);

                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTimeZone(TimeZone.getDefault());
                    cal2.setTimeInMillis(object2.mTime);

                    return cal2.compareTo(cal1);
                }
            } );
        }
    }
}
