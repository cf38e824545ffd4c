/*
 * Shows a tab of nearby places: a header pager of premium shops fetched from the app's server with
 * encrypted payloads, above a list of venues fetched from a Foursquare explore query and kept in
 * the shared FoursquareVenues store. Location comes from LocationTracker, which this fragment
 * observes from onCreate until onDetach. Each location update may request premium shops and venues
 * while their data is still empty, and geocodes the address label. Views are wired in
 * onViewCreated, and replies refresh the two adapters, which read premiumShops and the shared
 * venue list directly. Tapping an item in either list opens DetailActivity with that shop's id,
 * name, address, position and phone.
 */
package net.norvito.waple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.norvito.waple.util.UrlUtils;
import net.norvito.waplesdk.LocationTracker;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.WapleSDKJniManager;
import net.norvito.waplesdk.RequestManager;
import net.norvito.waplesdk.UserKeyHolder;
import net.norvito.waplesdk.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopFragment extends Fragment implements AdapterView.OnItemClickListener, Observer {

	/**
	 * Application context, used for request URLs, view inflation, Glide loads and toasts; onAttach
	 * sets it only while it is still null, and onActivityCreated replaces it.
	 */
	private Context context = null;
	/**
	 * Shops shown by the header pager. Only requestPremiumShops fills it, and PremiumPagerAdapter
	 * reads it; while it is non-empty, no further premium request is sent.
	 */
	private ArrayList<VenueInfo> premiumShops = new ArrayList<VenueInfo>();

	private VenueListAdapter venueAdapter;
	private PremiumPagerAdapter premiumAdapter;

	private AutoScrollViewPager premiumPager;
	private TextView premiumEmptyText;
	private TextView emptyText;
	private Button retryButton;
	private View rootView;

	public static ShopFragment newInstance() {
		return new ShopFragment();
	}

	public ShopFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From here on update() runs for each location change, until onDetach removes this
		// observer.
		LocationTracker.addObserverObj(this);
		// The tab starts from the device's current (or last known) position; later positions come
		// through update().
		LocationTracker.getBestCurrentLocation(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_shop, container, false);
	}

	@Override
	public void onViewCreated(final View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		// Kept so update() can reach the address label and the blind layout; update() checks for
		// null because a location can arrive before the view exists.
		this.rootView = rootView;
		//현재위치
		if (LocationTracker.getLocation() != null) {
			((TextView) this.rootView.findViewById(R.id.MyLoc_txt)).setText(showAddress(LocationTracker.getLocation().getLatitude(), LocationTracker.getLocation().getLongitude(), (TextView) this.rootView.findViewById(R.id.MyLoc_txt)));
			requestPremiumShops(LocationTracker.getLocation());
			requestNearbyVenues();
		}

		emptyText = (TextView) rootView.findViewById(R.id.textView2);
		retryButton = (Button) rootView.findViewById(R.id.button);
		// Retry hides its own button, then sends both requests again. Only the premium request
		// receives the fallback from getBestCurrentLocation; requestNearbyVenues reads the tracker
		// itself.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				Location latestLocation = LocationTracker.getLocation();
				if (latestLocation == null) {
					latestLocation = LocationTracker.getBestCurrentLocation(context);
				}
				requestPremiumShops(latestLocation);
				requestNearbyVenues();
			}
		});

		ListView listView = (ListView) rootView.findViewById(R.id.near_listView);
		listView.setOnItemClickListener(this);

		// The pager sits in a header view added to the ListView, which shifts list positions by
		// one (see onItemClick).
		View listHeaderView = View.inflate(context, R.layout.premium_preview, null);
		premiumEmptyText = (TextView) listHeaderView.findViewById(R.id.textView31);

		premiumPager = (AutoScrollViewPager) listHeaderView.findViewById(R.id.moim_shop_pager);
		premiumPager.setPageTransformer(false, new ParallaxPageTransformer(R.id.premium_img));
		// With infinite loop on, the adapter reports Integer.MAX_VALUE pages and wraps each
		// position onto premiumShops.
		premiumAdapter = new PremiumPagerAdapter().setInfiniteLoop(true);
		premiumPager.setAdapter(premiumAdapter);
		premiumPager.setAutoScrollDurationFactor(5);
		premiumPager.setStopScrollWhenTouch(true);
		premiumPager.setInterval(2000);

		// When the view is recreated with shops already loaded, the empty state is hidden at once.
		// Auto-scroll starts only with two or more shops, because a single page has nothing to
		// scroll to.
		if (premiumShops.size() > 0) {
			premiumPager.setBackgroundColor(Color.WHITE);
			premiumEmptyText.setVisibility(View.GONE);
			if (premiumShops.size() > 1)
				premiumPager.startAutoScroll();
		}

		listView.addHeaderView(listHeaderView);

		venueAdapter = new VenueListAdapter();
		listView.setAdapter(venueAdapter);

		final LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider off, a blind layout covers the tab and its button opens the system
		// location settings; update() hides it again once a location arrives.
		if (!locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			rootView.findViewById(R.id.Blind_layout).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.GPS_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
		}
	}

	/**
	 * Sends a GET to the venue explore endpoint for the tracker's current position, with up to 100
	 * results; handleVenuesResponse parses the reply into the shared venue store.
	 */
	private void requestNearbyVenues() {

		final GregorianCalendar calendar = new GregorianCalendar();
		RequestQueue queue = RequestManager.getRequestQueue();

		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", WapleSDKJniManager.getFoursquareClientId(context));
		params.put("client_secret", WapleSDKJniManager.getFoursquareSecretKey(context));
		// The version parameter is today's date as yyyymmdd. Calendar months start at 0, so month
		// index 0 becomes "01".
		params.put("v", String.format(Locale.US, "%d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
		// Reads the tracker's location directly, so a fix must already exist when this runs.
		params.put("ll", Double.toString(LocationTracker.getLocation().getLatitude()) + "," + Double.toString(LocationTracker.getLocation().getLongitude()));
		params.put("llAcc", "100.0");
		params.put("limit", "100");

		// makeParamUrl appends the map as query parameters to the endpoint base.
		final String url = UrlUtils.makeParamUrl(WapleSDKJniManager.getFoursquareUrl(context) + "explore?", params);

		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						handleVenuesResponse(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed request shows the same toast, text and retry button as an empty reply.
						if (context != null && isResumed() && FoursquareVenues.getParsedFoursquareVenues().size() == 0) {
							ToastHelper.getInstance(context).showToast(context.getResources().getString(R.string.sorry_txt));
							if (emptyText != null)
								emptyText.setVisibility(View.VISIBLE);
							if (retryButton != null)
								retryButton.setVisibility(View.VISIBLE);
						}
					}
				});
		queue.add(request);
	}

	private void requestPremiumShops(Location latestLocation) {
		// Sends a request only while no shops are loaded and the pager has not been hidden. An
		// empty, failed or unreadable reply hides the pager, and that stops all later premium
		// requests.
		if (premiumShops.size() == 0 && (premiumPager == null || premiumPager.getVisibility() != View.GONE)) {

			JSONObject obj = new JSONObject();
			RequestQueue LOCSHPqueue = RequestManager.getRequestQueue();
			StringRequest LOCSHPrequest;
			try {
				// The body carries latitude, longitude and the default locale's country code, for
				// example "US".
				obj.put("la", latestLocation.getLatitude());
				obj.put("lo", latestLocation.getLongitude());
				obj.put("lang", Locale.getDefault().getCountry());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			LOCSHPrequest = new StringRequest(Request.Method.POST, WapleSDKJniManager.getLOCSHPUrl(context),
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// Any non-null reply clears the empty state (white background,
							// placeholder text hidden) before the reply is parsed.
							if (response == null) return;
							if (premiumPager == null) return;
							if (premiumPager != null && premiumEmptyText != null) {
								premiumPager.setBackgroundColor(context.getResources().getColor(R.color.white));
								premiumEmptyText.setVisibility(View.GONE);
							}
							try {
								JSONObject obj = new JSONObject(response);

								// Status -400 shows the user-key failure toast and stops, but only
								// while resumed; when not resumed, parsing goes on.
								if (isResumed() && obj.getInt("status") == -400) {
									ToastHelper.getInstance(context).showToast(context.getString(R.string.userkey_fail));
									return;
								}

								// Field "i" is decrypted with the user key into JSON whose array
								// "a" holds one object per shop.
								String encResponse = obj.getString("i");
								String decResponse = WapleCrypto.decrypt(context, UserKeyHolder.getUserKey(context), encResponse);
								JSONObject jObj = new JSONObject(decResponse);
								JSONArray arr = jObj.getJSONArray("a");
								// An empty array hides the pager, which blocks further requests
								// through the guard at the top.
								if (premiumPager != null && arr.length() == 0 && premiumEmptyText != null) {
									premiumPager.setVisibility(View.GONE);
									premiumEmptyText.setVisibility(View.GONE);
									return;
								}

								// The new reply replaces any earlier entries instead of adding to
								// them.
								if (premiumShops != null && premiumShops.size() != 0)
									premiumShops.clear();

								for (int i = 0; i < arr.length(); i++) {

									VenueInfo shopInfo = new VenueInfo();
									shopInfo.idx = arr.getJSONObject(i).getInt("idx");
									shopInfo.lat = arr.getJSONObject(i).getDouble("lat");
									shopInfo.lng = arr.getJSONObject(i).getDouble("lng");
									shopInfo.name = arr.getJSONObject(i).getString("name");
									shopInfo.introduce = arr.getJSONObject(i).getString("introduce");
									shopInfo.address = arr.getJSONObject(i).getString("address");
									shopInfo.url = arr.getJSONObject(i).getString("url");
									shopInfo.phone = arr.getJSONObject(i).getString("phone");

									premiumShops.add(shopInfo);
								}

								premiumAdapter.notifyDataSetChanged();

								// Auto-scroll runs only with more than one shop, as in
								// onViewCreated.
								if (premiumShops.size() <= 1)
									premiumPager.stopAutoScroll();
								else
									premiumPager.startAutoScroll();


							} catch (Exception e) {
								// Any JSON or decryption failure hides the pager, the same as an
								// empty reply.
								if (premiumPager != null && premiumEmptyText != null) {
									premiumPager.setVisibility(View.GONE);
									premiumEmptyText.setVisibility(View.GONE);
								}
								e.printStackTrace();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A network failure hides the pager only when nothing was loaded
							// before.
							if (premiumPager != null && premiumShops.size() == 0 && premiumEmptyText != null) {
								premiumPager.setVisibility(View.GONE);
								premiumEmptyText.setVisibility(View.GONE);
							}
						}
					}
			) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					String encUserKey = WapleCrypto.rsaEncrypt(context, WapleCrypto.getServerSidePublicKey(), UserKeyHolder.getUserKey(context));
					params.put("a", encUserKey);
					try {
						String encReq = WapleCrypto.encrypt(context, UserKeyHolder.getUserKey(context), obj.toString());
						params.put("b", encReq);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return params;
				}

			};
			// 10-second timeout and zero retries, so one failure goes straight to the error
			// listener.
			LOCSHPrequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			LOCSHPqueue.add(LOCSHPrequest);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored only while context is still null; onActivityCreated later sets it to the
		// activity's application context.
		if (context == null)
			context = activity.getApplicationContext();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with addObserverObj in onCreate, so a detached fragment gets no more update()
		// calls.
		LocationTracker.removeObserverObj(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ArrayList<ShopInfo> shopArr = FoursquareVenues.getParsedFoursquareVenues();
		// position 0 is the premium header view
		if (shopArr.size() == 0 || position < 1)
			return;

		((GoogleAnalyticsV4) context).getTracker(GoogleAnalyticsV4.TrackerName.APP_TRACKER)
				.send(new HitBuilders.EventBuilder()
						.setCategory("shop")
						.setAction("click")
						.setLabel("shop_list")
						.build());

		Intent intent = new Intent(context, DetailActivity.class);
		// Removes the header offset: list position 3 maps to venue index 2.
		int idx = position - 1;
		intent.putExtra("id", shopArr.get(idx).getID());
		intent.putExtra("name", FoursquareVenues.getParsedFoursquareVenues().get(idx).getName());
		intent.putExtra("address", FoursquareVenues.getParsedFoursquareVenues().get(idx).getAddr());
		intent.putExtra("position", FoursquareVenues.getParsedFoursquareVenues().get(idx).getLocation());
		intent.putExtra("tel", FoursquareVenues.getParsedFoursquareVenues().get(idx).getTelephone());

		// Premium pager clicks put the same calltype value.
		intent.putExtra("calltype", 2);
		startActivity(intent);
	}

	/**
	 * Clears the shared venue list and parses the reply into it, so the adapter shows only this
	 * reply. An empty result while resumed shows the toast, empty text and retry button.
	 * Otherwise, including an empty result while not resumed, those views are hidden.
	 */
	private void handleVenuesResponse(String response) {
		if (context == null)
			return;

		FoursquareVenues.getParsedFoursquareVenues().clear();
		FoursquareVenues.createFoursquareVenues(response);

		if (venueAdapter != null)
			venueAdapter.notifyDataSetChanged();

		if (isResumed() && FoursquareVenues.getParsedFoursquareVenues().size() == 0) {
			ToastHelper.getInstance(context).showToast(context.getResources().getString(R.string.sorry_txt));
			if (emptyText != null)
				emptyText.setVisibility(View.VISIBLE);
			if (retryButton != null)
				retryButton.setVisibility(View.VISIBLE);
		} else {
			if (emptyText != null)
				emptyText.setVisibility(View.GONE);
			if (retryButton != null)
				retryButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Used by both adapters; the pager rows leave Dist unset.
	 */
	class ViewHolder {
		public TextView Name;
		public TextView Addr;
		public TextView Dist;
		public ImageView image;
	}

	private class VenueListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Row count comes from the shared store, so any parse into FoursquareVenues changes
			// what notifyDataSetChanged shows.
			return FoursquareVenues.getParsedFoursquareVenues().size();
		}

		@Override
		public Object getItem(int i) {
			// Returns no item; onItemClick reads the shared store by position instead.
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			// Recycled rows reuse the holder stored in the view tag, so findViewById runs once per
			// row view.
			if (view == null) {
				view = View.inflate(context, R.layout.spot_list_item, null);
				holder = new ViewHolder();
				holder.Name = (TextView) view.findViewById(R.id.Name_txt);
				holder.Addr = (TextView) view.findViewById(R.id.Addr_txt);
				holder.image = (ImageView) view.findViewById(R.id.Icon_img);
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.Dist = (TextView) view.findViewById(R.id.Distance_txt);
				view.setTag(holder);
			} else
				holder = (ViewHolder) view.getTag();

			// The first venue row gets its own distance background, and every other row the normal
			// one.
			if (i == 0) {
				holder.Dist.setBackgroundResource(R.drawable.bg_distance_first);
			} else {
				holder.Dist.setBackgroundResource(R.drawable.bg_distance);
			}

			holder.Name.setText(FoursquareVenues.getParsedFoursquareVenues().get(i).getName());
			holder.Addr.setText(FoursquareVenues.getParsedFoursquareVenues().get(i).getAddr());
			holder.Dist.setText(FoursquareVenues.getParsedFoursquareVenues().get(i).getFormattedDistance());

			// Glide loads the venue's category icon, showing the blank store icon until it
			// arrives.
			Glide.with(context).load(FoursquareVenues.getParsedFoursquareVenues().get(i).getCategoryUrl()).
					centerCrop().placeholder(R.drawable.ic_store_blank).crossFade().into(holder.image);
			return view;
		}
	}

	class PremiumPagerAdapter extends RecyclingPagerAdapter {

		private boolean infiniteLoop = false;

		public PremiumPagerAdapter() {
		}

		@Override
		public int getCount() {
			// With no shops the count is zero, so getView never runs and wrapIndex never takes a
			// modulo by zero.
			if (premiumShops.size() == 0)
				return 0;
			return infiniteLoop ? Integer.MAX_VALUE : premiumShops.size();
		}

		public PremiumPagerAdapter setInfiniteLoop(boolean infiniteLoop) {
			this.infiniteLoop = infiniteLoop;
			return this;
		}

		/**
		 * Maps a pager position onto an index in premiumShops.
		 */
		private int wrapIndex(int position) {
			// With 3 shops, pager position 7 maps to index 7 % 3 = 1; without the loop, the
			// position is used as is.
			return infiniteLoop ? position % premiumShops.size() : position;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			ViewHolder holder;

			if (view == null) {
				view = View.inflate(context, R.layout.premium_preview_item, null);
				holder = new ViewHolder();
				holder.Name = (TextView) view.findViewById(R.id.name);
				holder.Addr = (TextView) view.findViewById(R.id.address);
				holder.image = (ImageView) view.findViewById(R.id.premium_img);
				view.setTag(holder);

			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.Name.setText(premiumShops.get(wrapIndex(position)).name);
			holder.Addr.setText(premiumShops.get(wrapIndex(position)).address);
			// The click reads the pager's current item rather than this view's bound position,
			// wrapped by the shop count. It posts a click count (shop_idx, click=1) and ignores
			// the reply, then opens DetailActivity with the shop's introduction added.
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final int idx = premiumPager.getCurrentItem() % premiumShops.size();
					StringRequest request = new StringRequest(Request.Method.POST, WapleSDKJniManager.getPremiumStaticUrl(context),
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
								}
							},
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
								}
							}) {
						@Override
						protected Map<String, String> getParams() {
							Map<String, String> params = new HashMap<String, String>();
							params.put("shop_idx", String.valueOf(premiumShops.get(idx).idx));
							params.put("click", String.valueOf(1));
							return params;
						}
					};
					RequestQueue queue = RequestManager.getRequestQueue();
					queue.add(request);

					Intent intent = new Intent(context, DetailActivity.class);
					intent.putExtra("id", premiumShops.get(idx).idx + "");
					intent.putExtra("name", premiumShops.get(idx).name);
					intent.putExtra("address", premiumShops.get(idx).address);
					intent.putExtra("position", new LatLng(premiumShops.get(idx).lat, premiumShops.get(idx).lng));
					intent.putExtra("tel", premiumShops.get(idx).phone);
					intent.putExtra("calltype", 2);
					intent.putExtra("introduce", premiumShops.get(idx).introduce);
					startActivity(intent);
				}
			});
			Glide.with(context).
					load(premiumShops.get(wrapIndex(position)).url).
					centerCrop().
					placeholder(R.drawable.shop_image_loading_list).
					crossFade().
					into(holder.image);

			return view;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Replaces whatever onAttach stored with the current activity's application context.
		context = getActivity().getApplicationContext();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	/**
	 * Starts reverse geocoding of "lat,lng" and returns an empty string at once, so the label is
	 * cleared. The reply's first formatted_address fills it later, and an error puts the
	 * realtime_fail text there.
	 */
	private String showAddress(double latitude, double longitude, final TextView addressText) {

		Response.Listener<String> resListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String result) {
				try {
					JSONObject json = new JSONObject(result);
					JSONArray results = json.getJSONArray("results");

					addressText.setText(results.getJSONObject(0).getString("formatted_address"));
					addressText.setSelected(true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				addressText.setText(context.getString(R.string.realtime_fail));
			}
		};

		LocationTracker.callGoogleGeocoding(context, resListener, errorListener, String.valueOf(latitude) + "," + String.valueOf(longitude));
		return "";
	}


	@Override
	public void update(Observable observable, Object data) {

		if (rootView != null && rootView.findViewById(R.id.Blind_layout).getVisibility() == View.VISIBLE) {
			rootView.findViewById(R.id.Blind_layout).setVisibility(View.GONE);
		}

		requestPremiumShops(LocationTracker.getLocation());

		// An empty label means no geocoding reply has arrived yet, so geocoding is tried again.
		// Either an address or the error text stops further attempts.
		if (rootView != null && ((TextView) rootView.findViewById(R.id.MyLoc_txt)).getText().length() == 0) {
			((TextView) rootView.findViewById(R.id.MyLoc_txt)).setText(showAddress(LocationTracker.getLocation().getLatitude(), LocationTracker.getLocation().
					getLongitude(), (TextView) rootView.findViewById(R.id.MyLoc_txt)));
		}

		// Venues are requested again only while the shared list is empty, so a loaded list is not
		// refreshed on later moves.
		if (FoursquareVenues.getParsedFoursquareVenues().size() == 0) {
			requestNearbyVenues();
		}
	}

}
