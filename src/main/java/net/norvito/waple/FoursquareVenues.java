/*
 * Parses Foursquare JSON into two static results: a list of venues sorted by distance, and one
 * venue-detail object filled in place. createFoursquareVenues clears and refills the list and then
 * sorts it, and getParsedFoursquareVenues hands out that same list. getFoursquareDetailVenue
 * writes into the single detailVenue, and getDetailVenue returns that same object. Both results
 * are reused across calls, so a new parse replaces or mixes into what earlier callers still hold.
 * Read a result before starting the next parse of the same kind.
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

public class FoursquareVenues {
	
	/**
	 * The only VenueDetail that detail parsing writes into; any reference handed out earlier sees
	 * the later changes.
	 */
	static VenueDetail detailVenue= new VenueDetail();
	
	private static ArrayList<ShopInfo> parsedVenues = new ArrayList<ShopInfo>();
	/**
	 * Returns the live list rather than a copy; the next createFoursquareVenues call clears and
	 * refills it.
	 */
	public static ArrayList<ShopInfo> getParsedFoursquareVenues(){
		return parsedVenues;
	}
	
	/**
	 * Returns false on any exception. Invalid JSON fails before the clear, so the previous list
	 * survives. A later failure leaves the venues added so far, unsorted. A response without
	 * "response" or "groups" is not an error: the list stays empty and true is returned.
	 */
	public static boolean createFoursquareVenues(String jsonString){
		
		   try{
			      // Parsed before the list is cleared, so malformed text leaves the old results
			      // untouched.
			      JSONObject jobj = new JSONObject(jsonString);
			      parsedVenues.clear();
			      if(jobj.has("response") && jobj.getJSONObject("response").has("groups")){
			    	  JSONArray groupsArray=jobj.getJSONObject("response").getJSONArray("groups");
			    	  for(int i=0;i<groupsArray.length();i++){
			    		  if(groupsArray.getJSONObject(i).has("items")){
			    			  JSONArray itemsarray=groupsArray.getJSONObject(i).getJSONArray("items");
			    			  for(int j=0;j<itemsarray.length();j++){
			    				  // A fresh ShopInfo per item; it reaches the list only if it
			    				  // passes the location, address and distance checks below.
			    				  ShopInfo info=new ShopInfo();
			    				  
			    				  // Every item must hold a "venue" object; org.json's
			    				  // getJSONObject throws JSONException otherwise, and the whole
			    				  // call returns false.
			    				  if(itemsarray.getJSONObject(j).getJSONObject("venue").has("id")){
			    					  info.setID(itemsarray.getJSONObject(j).getJSONObject("venue").getString("id"));
			    				  }
			    				  if(itemsarray.getJSONObject(j).getJSONObject("venue").has("name")){
			    					  info.setName(itemsarray.getJSONObject(j).getJSONObject("venue").getString("name"));
			    				  }
			    				  if(itemsarray.getJSONObject(j).getJSONObject("venue").has("contact")
			    						  && itemsarray.getJSONObject(j).getJSONObject("venue").getJSONObject("contact").has("formattedPhone")) {
			    					  info.setTelephone(itemsarray.getJSONObject(j).getJSONObject("venue").getJSONObject("contact").getString("formattedPhone"));
			    				  }
			    				  // A venue is kept only if it has a "location" with both "address"
			    				  // and "distance".
			    				  if(itemsarray.getJSONObject(j).getJSONObject("venue").has("location")){
			    					  // Coordinates are set only when both lat and lng are
			    					  // present; a venue missing either is still kept if it has an
			    					  // address and distance.
			    					  if(itemsarray.getJSONObject(j).getJSONObject("venue").getJSONObject("location").has("lat")
			    						&&itemsarray.getJSONObject(j).getJSONObject("venue").getJSONObject("location").has("lng")){
			    						  info.setLocation(
		    							   itemsarray.getJSONObject(j).getJSONObject("venue").getJSONObject("location").getDouble("lat"),
		    							   itemsarray.getJSONObject(j).getJSONObject("venue").getJSONObject("location").getDouble("lng")
			    						  );
			    					  }
			    					  if(itemsarray.getJSONObject(j).getJSONObject("venue").getJSONObject("location").has("address")){
			    						  info.setAddr(itemsarray.getJSONObject(j).getJSONObject("venue").getJSONObject("location").getString("address"));
			    					  }else
			    						  continue;
			    					  if(itemsarray.getJSONObject(j).getJSONObject("venue").getJSONObject("location").has("distance")){
			    						  // Kept as a string, but the sort later runs
			    						  // Integer.parseInt on it, so it must be integer text.
			    						  info.setDistance(itemsarray.getJSONObject(j).getJSONObject("venue").getJSONObject("location").getString("distance"));
			    					  }else
			    						  continue;
			    					  
			    					  // Only the first category is used. The icon URL is prefix +
			    					  // "88" + suffix; for example, prefix "ab/" and suffix ".png"
			    					  // give "ab/88.png".
			    					  String categoryIcon="";
			    					  if(itemsarray.getJSONObject(j).getJSONObject("venue").has("categories") 
			    							  && itemsarray.getJSONObject(j).getJSONObject("venue").getJSONArray("categories").length()>0) {
				    					  if(itemsarray.getJSONObject(j).getJSONObject("venue").getJSONArray("categories").getJSONObject(0).has("icon")){
				    						  categoryIcon+=itemsarray.getJSONObject(j).getJSONObject("venue").getJSONArray("categories").getJSONObject(0).getJSONObject("icon").getString("prefix");
				    						  categoryIcon+="88";
				    						  categoryIcon+=itemsarray.getJSONObject(j).getJSONObject("venue").getJSONArray("categories").getJSONObject(0).getJSONObject("icon").getString("suffix");
				    						  info.setCategoryUrl(categoryIcon);
				    					  }
				    					  if(itemsarray.getJSONObject(j).getJSONObject("venue").getJSONArray("categories").getJSONObject(0).has("name"))
				    						  info.setCategory(itemsarray.getJSONObject(j).getJSONObject("venue").getJSONArray("categories").getJSONObject(0).getString("name"));
			    					  }
			    				  }else
			    					  continue;
			    				  // Reached only by venues that have a location with an address
			    				  // and a distance.
			    				  parsedVenues.add(info);
			    			  }
			    		  }
			    	  }
			      }
		   }catch(Exception e){
			   e.printStackTrace();
			   return false;
		   }
		   // Runs only after a parse without exceptions; the failure path returns before it.
		   sortVenuesByDistance();
		return true;
	}
	private static void sortVenuesByDistance(){
		
		Collections.sort(parsedVenues, new Comparator<ShopInfo>() {
			@Override
			public int compare(ShopInfo arg0, ShopInfo arg1) {
				// Ascending by parsed distance: for distances 120 and 45 this returns 75, so the
				// venue at 45 comes first. The sort runs outside the try, so a
				// NumberFormatException here leaves the method instead of producing false.
				return Integer.parseInt(arg0.getDistance()) - Integer.parseInt(arg1.getDistance());
			}
		});
		
	}
	
	
	/**
	 * Fills the shared detailVenue in place and returns it. Images are cleared first; tips are
	 * added to those already held (the caller clears them before its requests).
	 * Scalar fields absent from the new JSON keep the previous venue's values, and a JSONException
	 * returns whatever was filled before it.
	 */
	public static VenueDetail getFoursquareDetailVenue(String jsonString){
		
		// Images are cleared on every call, so photos from an earlier venue never mix with this
		// one's.
		detailVenue.mImgs.clear();
		
		try {
			JSONObject jsonObject=new JSONObject(jsonString);
			if(jsonObject.has("response") && jsonObject.getJSONObject("response").has("venue")){
				if(jsonObject.getJSONObject("response").getJSONObject("venue").has("name")){
					detailVenue.mName=jsonObject.getJSONObject("response").getJSONObject("venue").getString("name");
				}	
				if(jsonObject.getJSONObject("response").getJSONObject("venue").has("contact")
						&& jsonObject.getJSONObject("response").getJSONObject("venue").getJSONObject("contact").has("formattedPhone")){
					detailVenue.mTel=jsonObject.getJSONObject("response").getJSONObject("venue").getJSONObject("contact").getString("formattedPhone");
				}	
				// Coordinates, category and photos are read only when the location has an
				// address. Tips are read either way.
				if(jsonObject.getJSONObject("response").getJSONObject("venue").has("location") 
						&& jsonObject.getJSONObject("response").getJSONObject("venue").getJSONObject("location").has("address")){
					if(jsonObject.getJSONObject("response").getJSONObject("venue").getJSONObject("location").has("lat")){
						detailVenue.mLat=jsonObject.getJSONObject("response").getJSONObject("venue").getJSONObject("location").getDouble("lat");
					}
					if(jsonObject.getJSONObject("response").getJSONObject("venue").getJSONObject("location").has("lng")){
						detailVenue.mLng=jsonObject.getJSONObject("response").getJSONObject("venue").getJSONObject("location").getDouble("lng");
					}
					detailVenue.mAddr=jsonObject.getJSONObject("response").getJSONObject("venue").getJSONObject("location").getString("address");
					if(jsonObject.getJSONObject("response").getJSONObject("venue").has("contact")
							&& jsonObject.getJSONObject("response").getJSONObject("venue").getJSONObject("contact").has("formattedPhone")){
						detailVenue.mTel=jsonObject.getJSONObject("response").getJSONObject("venue").getJSONObject("contact").getString("formattedPhone");
					}
					
					// The "name" of the first category is read with getString, so a first category
					// without a name throws JSONException, and photos and tips are then never
					// read.
					if(jsonObject.getJSONObject("response").getJSONObject("venue").has("categories")){
						if(jsonObject.getJSONObject("response").getJSONObject("venue").getJSONArray("categories").length()>0){
							detailVenue.mCategoryName=jsonObject.getJSONObject("response").getJSONObject("venue").getJSONArray("categories").getJSONObject(0).getString("name");
						}
						if(jsonObject.getJSONObject("response").getJSONObject("venue").getJSONArray("categories").length()>0){
							if (jsonObject.getJSONObject("response").getJSONObject("venue").getJSONArray("categories").getJSONObject(0).has("icon")){								
								// Uses the same prefix + "88" + suffix icon URL as the list parse.
								detailVenue.mCategoryUrl=jsonObject.getJSONObject("response").getJSONObject("venue").getJSONArray("categories").getJSONObject(0).getJSONObject("icon").getString("prefix")+"88"
									+jsonObject.getJSONObject("response").getJSONObject("venue").getJSONArray("categories").getJSONObject(0).getJSONObject("icon").getString("suffix");
							}
						}
					}
					
					// Only the first photo group is read, and each URL is prefix + "720" + suffix.
					// If "photos" lacks "groups", or the first group lacks "items", JSONException
					// ends the parse here.
					if(jsonObject.getJSONObject("response").getJSONObject("venue").has("photos")
							&& jsonObject.getJSONObject("response").getJSONObject("venue").getJSONObject("photos").getJSONArray("groups").length()>0)
						for (int i=0; i<jsonObject.getJSONObject("response").getJSONObject("venue").getJSONObject("photos").getJSONArray("groups").getJSONObject(0).getJSONArray("items").length(); i++) {
							String imagePath = jsonObject.getJSONObject("response").getJSONObject("venue").getJSONObject("photos").getJSONArray("groups").getJSONObject(0).getJSONArray("items").getJSONObject(i).getString("prefix")+
									"720" +jsonObject.getJSONObject("response").getJSONObject("venue").getJSONObject("photos").getJSONArray("groups").getJSONObject(0).getJSONArray("items").getJSONObject(i).getString("suffix");
							detailVenue.mImgs.add(imagePath);
						}
				}
				// Only the first tip group is read. createdAt is multiplied by 1000, so 1500
				// becomes 1500000 milliseconds. Tips are appended in JSON order; sortByTime
				// reorders them newest first.
				if (jsonObject.getJSONObject("response").getJSONObject("venue").has("tips")) {
					for (int i=0; i<jsonObject.getJSONObject("response").getJSONObject("venue").getJSONObject("tips").getJSONArray("groups").getJSONObject(0).getJSONArray("items").length(); i++) {
						detailVenue.addTips(
								jsonObject.getJSONObject("response").getJSONObject("venue").getJSONObject("tips").getJSONArray("groups").getJSONObject(0).getJSONArray("items").getJSONObject(i).getString("text"),
								jsonObject.getJSONObject("response").getJSONObject("venue").getJSONObject("tips").getJSONArray("groups").getJSONObject(0).getJSONArray("items").getJSONObject(i).getLong("createdAt")*1000L
								);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return detailVenue;
	}
	public static VenueDetail getDetailVenue(){
		return detailVenue;
	}

	/**
	 * Plain mutable holder with public fields that callers read directly; the two lists start
	 * empty and are never replaced.
	 */
	public static class VenueDetail{
		public double mLat;
		public double mLng;
		public String mName;
		public String mCategoryName;			
		public ArrayList<String> mImgs=new ArrayList<String>();
		public String mTel;
		public String mAddr;
		public String mDistance;
		public String mCategoryUrl;
		public ArrayList<Tip> mTips=new ArrayList<VenueDetail.Tip>();
		
		/**
		 * Appends to the end of the tips list.
		 */
		public void addTips(String text, long time){
			mTips.add(new Tip(text, time));
		}
		
		/**
		 * Inserts at idx and shifts later tips back; as with any ArrayList insert, an idx below 0
		 * or above the size throws IndexOutOfBoundsException.
		 */
		public void addTips(int idx, String text, long time){
			mTips.add(idx, new Tip(text, time));
		}
		
		/**
		 * Newest first: cal1 is compared to cal0. For times 2000 and 1000, the tip at 2000 comes
		 * first. Calendar.compareTo compares millisecond instants, so the time zone does not
		 * change the order.
		 */
		public void sortByTime(){
			Collections.sort(mTips, new Comparator<Tip>() {
				@Override
				public int compare(Tip arg0, Tip arg1) {
					
					Calendar cal0 = Calendar.getInstance();
					cal0.setTimeZone(TimeZone.getDefault());
					cal0.setTimeInMillis(arg0.mTime);
					
					Calendar cal1 = Calendar.getInstance();
					cal1.setTimeZone(TimeZone.getDefault());
					cal1.setTimeInMillis(arg1.mTime);
					
					return cal1.compareTo(cal0);
				}
			});
		}
		
		/**
		 * An inner class, so each Tip holds its VenueDetail. Its constructor is private, which
		 * means tips are created through addTips; mTime is in milliseconds.
		 */
		class Tip{
			public String mText;
			public long mTime;
			
			private Tip(String text, long time){
				mText = text;
				mTime = time;
			}
		}
	}

}
