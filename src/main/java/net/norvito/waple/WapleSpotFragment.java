/*
 * Shows saved Wi-Fi spots and shops on a Google map fragment and fills a sliding drawer with
 * details of the tapped spot. Spots and shops are read from a local database for the visible map
 * bounds, merged by coordinate, and handed to a ClusterManager whose renderer draws plain, premium
 * or cluster icons. When the view leaves the last stored bounds, an encrypted request asks the
 * server for that area; the reply is written to the local database and can trigger a new local
 * load. Below zoom 14 the markers are cleared and a summary overlay is shown instead. Flags shared
 * between callbacks control when clustering runs and whether the camera has already moved to the
 * user's location.
 */
package net.norvito.waple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.SharedPrefs;

/**
 * Acts as camera-change, map-click and location observer for the map it owns, so all map events
 * pass through this one object.
 */
public class WapleSpotFragment extends Fragment implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, Observer {
	/**
	 * Application context taken in onAttach; the database, crypto, preference and HTTP calls below
	 * all depend on it.
	 */
	private Context mContext = null;
	private GoogleMap mMap = null;
	private MultipleOrientationSlidingDrawer mSlidingViewer;
	private View mRootView;
	/**
	 * Becomes true once the camera has been moved to the user's location, whether from
	 * onViewCreated or update(), so that move happens at most once.
	 */
	private boolean mbLocationLoaded = false;
	/**
	 * True while a marker's info window is up; it makes AsyncPartialDataLoading skip
	 * re-clustering.
	 */
	private boolean mbInfoShowing = false;
	/**
	 * Records that clustering was skipped because an info window was showing; onMapClick runs the
	 * pending cluster() and clears it.
	 */
	private boolean mbPaused = false;
	/**
	 * Guards the first-load block in onCameraChange so the initial server request and local load
	 * run only once.
	 */
	private boolean mbInitloaded = false;
	private ClusterManager<WapleSpotItem> mClusterManager;
	/**
	 * Scratch map used by AsyncPartialDataLoading to merge spot and shop rows by position; it is
	 * emptied at the end of every run.
	 */
	private HashMap<LatLng, WapleSpotItem> mCombinContainer;
	private WapleSpotRenderer mRenderer;
	/**
	 * Last viewport for which a server request was made; a new request is sent only when the view
	 * reaches outside it.
	 */
	LatLngBounds oldBounds = null;
	private CircularProgressBar mCircularProgressBar;

	/**
	 * Loads spots and shops inside a bounding box from the local database and replaces the cluster
	 * manager's items. execute() needs four strings in order: north-east latitude, south-west
	 * latitude, north-east longitude, south-west longitude.
	 */
	class AsyncPartialDataLoading extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// The four arguments form the box: lat between params[1] and params[0], lng between
			// params[3] and params[2]. Only rows with a key and status 1 are read, and grouping by
			// lat/lng keeps one row per position.
			Cursor cur = SecretDBProxy.getInstance(mContext).rawQuery(String.format("select lat, lng, apkey, shop_idx, address, place_name, premium, openstatus from waple_data " +
					" where lat <= %s and lat >= %s and lng <= %s and lng >= %s and apkey is not null and status = 1 group by lat , lng", params[0], params[1], params[2], params[3]) , null);
			int nLatIdx = cur.getColumnIndex("LAT");
			int nLngIdx = cur.getColumnIndex("LNG");
			int nSpotIdx = cur.getColumnIndex("SHOP_IDX");
			int nAddrIdx = cur.getColumnIndex("ADDRESS");
			int nPlaceIdx = cur.getColumnIndex("PLACE_NAME");
			int nPWIdx = cur.getColumnIndex("APKEY");
			int nPremium = cur.getColumnIndex("PREMIUM");
			int nOpen = cur.getColumnIndex("OPENSTATUS");

			// Old items are dropped first, so after this run the manager holds only what lies
			// inside the requested box.
			mClusterManager.clearItems();

			while (cur.moveToNext()) {
				double dblLat = cur.getDouble(nLatIdx);
				double dblLng = cur.getDouble(nLngIdx);
			    String strID = cur.getString(nSpotIdx);
			    String strAddr = cur.getString(nAddrIdx);
			    String strName = cur.getString(nPlaceIdx);
			    String strKey = cur.getString(nPWIdx);
			    // The stored integer 1 becomes true and any other value false; the same rule holds
			    // for the open flag below.
			    boolean bPremium = false;
			    if(cur.getInt(nPremium) == 1) {
				    bPremium = true;
			    }
				boolean bOpen = false;
				if(cur.getInt(nOpen) == 1) {
					bOpen = true;
				}

			    LatLng latLng = new LatLng(dblLat, dblLng);
			    // Spot rows carry no introduction or phone, so empty strings are passed for them.
			    mCombinContainer.put(latLng, new WapleSpotItem(latLng, strID, strAddr, strName, strKey, "", "", bPremium, bOpen));
			}

			if(!cur.isClosed()) {
				cur.close();
			}

			String nameColumn;
			String addrColumn;
			String introColumn;

			// Name, address and introduction columns are chosen by locale: only the exact Korea
			// locale reads the _KR columns, every other locale reads _US.
			if(Locale.getDefault().equals(Locale.KOREA)) {
				nameColumn = "NAME_KR";
				addrColumn = "ADDRESS_KR";
				introColumn = "INTRODUCE_KR";
			} else {
				nameColumn = "NAME_US";
				addrColumn = "ADDRESS_US";
				introColumn = "INTRODUCE_US";
			}

			// Shop rows get an empty key and constant 1 for premium and open status, so every shop
			// becomes a premium, open item.
			Cursor cur_shop = SecretDBProxy.getInstance(mContext).rawQuery(String.format("select lat, lng, shop_idx, %s as ADDRESS, %s as NAME, %s as INTRODUCE," +
					" tel, '' as APKEY, 1 as PREMIUM, 1 as OPENSTATUS from waple_shop" +
					" where lat <= %s and lat >= %s and lng <= %s and lng >= %s group by lat, lng", addrColumn, nameColumn, introColumn, params[0], params[1], params[2], params[3]) , null);
			int nLatIdx_shop = cur_shop.getColumnIndex("LAT");
			int nLngIdx_shop = cur_shop.getColumnIndex("LNG");
			int nSpotIdx_shop = cur_shop.getColumnIndex("SHOP_IDX");
			int nAddrIdx_shop = cur_shop.getColumnIndex("ADDRESS");
			int nPlaceIdx_shop = cur_shop.getColumnIndex("NAME");
			int nPWIdx_shop = cur_shop.getColumnIndex("APKEY");
			int nPremium_shop = cur_shop.getColumnIndex("PREMIUM");
			int nOpen_shop = cur_shop.getColumnIndex("OPENSTATUS");
			int nIntro_shop = cur_shop.getColumnIndex("INTRODUCE");
			int nTel_shop = cur_shop.getColumnIndex("TEL");

			while(cur_shop.moveToNext()) {
				double dblLat = cur_shop.getDouble(nLatIdx_shop);
				double dblLng = cur_shop.getDouble(nLngIdx_shop);
				String strID = cur_shop.getString(nSpotIdx_shop);
				String strAddr = cur_shop.getString(nAddrIdx_shop);
				String strName = cur_shop.getString(nPlaceIdx_shop);
				String strKey = cur_shop.getString(nPWIdx_shop);
				String strIntro = cur_shop.getString(nIntro_shop);
				String strTel = cur_shop.getString(nTel_shop);

				boolean bPremium = false;
				if(cur_shop.getInt(nPremium_shop) == 1) {
					bPremium = true;
				}

				boolean bOpen = false;
				if(cur_shop.getInt(nOpen_shop) == 1) {
					bOpen = true;
				}

				LatLng latLng = new LatLng(dblLat, dblLng);
				// A shop at the same coordinates as a spot replaces it; for example a spot and a
				// shop both at (37.5, 127.0) end up as one premium shop item.
				if(mCombinContainer.containsKey(latLng)) {
					mCombinContainer.remove(latLng);
				}
				mCombinContainer.put(latLng, new WapleSpotItem(latLng, strID, strAddr, strName, strKey, strIntro, strTel, bPremium, bOpen));
			}

			if(!cur_shop.isClosed()) {
				cur_shop.close();
			}

			// Every merged item is added at once; clearing the shared map afterwards keeps a later
			// run from mixing in this run's positions.
			mClusterManager.addItems(mCombinContainer.values());
			mCombinContainer.clear();

			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			// Re-clustering is held back while an info window is open; mbPaused lets onMapClick
			// apply it once the window is closed.
			if(!mbInfoShowing) {
				mClusterManager.cluster();
				mbPaused = false;
			} else {
				mbPaused = true;
			}
		}
	}

	/**
	 * Draws single spots with a plain or premium marker image and groups with a text count icon.
	 * It reads mContext, mMap and mClusterManager from the fragment, so it must be created after
	 * all three are set.
	 */
	private class WapleSpotRenderer extends DefaultClusterRenderer<WapleSpotItem> {
		final private ImageView mImageView;
		final private IconGenerator mIconGenerator = new IconGenerator(mContext);
		final private IconGenerator mPremiumIconGenerator = new IconGenerator(mContext);
		final private IconGenerator mClusterIconGenerator = new IconGenerator(mContext);

		public WapleSpotRenderer() {
			super(mContext, mMap, mClusterManager);

			View clusterView = View.inflate(mContext, R.layout.waple_cluster_marker, null);
			mClusterIconGenerator.setContentView(clusterView);
			mClusterIconGenerator.setBackground(null);

			mImageView = new ImageView(mContext);
			mImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mImageView.setImageResource(R.drawable.waple_marker);
			mIconGenerator.setContentView(mImageView);
			mIconGenerator.setBackground(null);

			final ImageView premiumImage = new ImageView(mContext);
			premiumImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			premiumImage.setImageResource(R.drawable.waple_marker_premium);
			mPremiumIconGenerator.setContentView(premiumImage);
			mPremiumIconGenerator.setBackground(null);
		}

		@Override
		protected boolean shouldRenderAsCluster(Cluster<WapleSpotItem> cluster) {
			// Groups of six or more items become one cluster marker; groups of five or fewer are
			// drawn as separate pins.
			return cluster.getSize() > 5;
		}

		@Override
		protected void onBeforeClusterItemRendered(WapleSpotItem item, MarkerOptions markerOptions) {
			// Premium items get the premium marker image and all others the plain one; both
			// generators were given their image views in the constructor.
			if(item.mbPremium) {
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mPremiumIconGenerator.makeIcon()));
			} else {
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon()));
			}
		}

		@Override
		protected void onBeforeClusterRendered(Cluster<WapleSpotItem> cluster, MarkerOptions markerOptions) {
			// Sizes of 1000 or more are shown in thousands, rounded down: 2500 items gives 2 and
			// the label "2K+", while 999 items is shown as "999".
			int nThousand = cluster.getSize() / 1000;
			String strClusterVal;

			if(nThousand > 0) {
				strClusterVal = String.format("%dK+", nThousand);
			} else {
				strClusterVal = String.valueOf(cluster.getSize());
			}

			Bitmap icon = mClusterIconGenerator.makeIcon(strClusterVal);
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));

		}

	}

	/**
	 * Builds the fragment with no arguments; all setup happens in the lifecycle methods.
	 */
	public static WapleSpotFragment newInstance() {
		WapleSpotFragment fragment = new WapleSpotFragment();
		return fragment;
	}



	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public WapleSpotFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onAttach runs before onCreate, so mContext is already set here. Registering as an
		// observer lets update() center the camera when a location arrives later.
		LocationUtil.getBestCurrentLocation(mContext);
		LocationUtil.addObserverObj(this);


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// The root view is kept because showLayerView and the info window adapter look up views
		// inside it later.
		mRootView = inflater.inflate(R.layout.waple_viewpage, container, false);
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Created here rather than at declaration; AsyncPartialDataLoading needs it, and it only
		// runs after the map has been set up.
		mCombinContainer = new HashMap<>();

		mSlidingViewer =
				(MultipleOrientationSlidingDrawer) view.findViewById(R.id.slidingViewer);

		mCircularProgressBar = (CircularProgressBar)view.findViewById(R.id.progress_bar);

		// Builds the spinner that is shown while a server request for a new viewport is in
		// progress.
		CircularProgressDrawable.Builder cpdBuilder = new CircularProgressDrawable.Builder(getActivity().getApplicationContext())
				.colors(getResources().getIntArray(R.array.google_music_colors))
				.sweepSpeed(1f)
				.rotationSpeed(1f)
				.strokeWidth(PhoneUtil.dpToPx(getActivity().getApplicationContext(), 4f))
				.style(CircularProgressDrawable.STYLE_ROUNDED)
				.sweepInterpolator(new DecelerateInterpolator(2.2f));


		CircularProgressDrawable progressDrawable = cpdBuilder.build();
		mCircularProgressBar.setIndeterminateDrawable(progressDrawable);
		progressDrawable.setBounds(0, 0, mCircularProgressBar.getWidth(), mCircularProgressBar.getHeight());

		// Only set the map once when the fragment is first created.
		if(mMap == null) {
			// The touch listener is attached before mMap is assigned, which is why it checks mMap
			// for null before using it.
			WapleMapFragment wapleMapFragment = (WapleMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

			wapleMapFragment.setOnTouchListener(new MapWrapperView.OnTouchListener() {
				@Override
				public void onTouch(MotionEvent motionEvent) {
					if(mMap != null) {
						switch (motionEvent.getAction()) {
							// Only a finger lift is handled, so a drag triggers one reload, for
							// the region visible at the end of the gesture.
							case MotionEvent.ACTION_UP:
								CameraPosition cpInfo = mMap.getCameraPosition();
								Projection projection = mMap.getProjection();
								VisibleRegion vrInfo = projection.getVisibleRegion();
								LatLngBounds lb = vrInfo.latLngBounds;
								LatLng neLatlng = lb.northeast;
								LatLng swLatlng = lb.southwest;

								// Same zoom 14 threshold as onCameraChange; below it no spots are
								// loaded.
								if(cpInfo.zoom >= 14f) {
									// The local database is always queried for the current bounds;
									// a server request follows only when the view lies outside
									// oldBounds.
									AsyncPartialDataLoading asyncPartialLoading = new AsyncPartialDataLoading();
									asyncPartialLoading.execute(new String[] {
											String.valueOf(neLatlng.latitude),
											String.valueOf(swLatlng.latitude),
											String.valueOf(neLatlng.longitude),
											String.valueOf(swLatlng.longitude)
									});

									//전과 범위가 다를 경우
									if (oldBounds == null || !oldBounds.contains(lb.northeast) || !oldBounds.contains(lb.southwest)) {
										// Reached when either corner of the new viewport falls
										// outside the stored bounds, for example after panning
										// past its edge; zooming in within the old area sends no
										// request.
										oldBounds = lb;
										//요청중 닫기
										mbInfoShowing = false;
										// The drawer may describe a spot from the old area, so it
										// is closed and the info flag reset before the new data
										// arrives.
										mSlidingViewer.animateClose();

										//정보 요청
										JSONObject obj = new JSONObject();
										try {
											obj.put("neLat", String.valueOf(swLatlng.latitude));
											obj.put("swLat", String.valueOf(neLatlng.latitude));
											obj.put("neLng", String.valueOf(swLatlng.longitude));
											obj.put("swLng", String.valueOf(neLatlng.longitude));
											obj.put("lang", Locale.getDefault().getCountry());
										} catch (JSONException e) {
											e.printStackTrace();
										}

										try {
											// The spinner is hidden again in both the failure and
											// success callbacks.
											mCircularProgressBar.setVisibility(View.VISIBLE);

											AsyncHttpClient client = new AsyncHttpClient();
											RequestParams params = new RequestParams();
											// Parameter a carries the stored user key encrypted
											// with the server's public key; parameter b carries
											// the request JSON encrypted with that user key, the
											// same key updateFromServerData uses to decrypt the
											// reply.
											params.put("a", WapleCrypto.rsaEncrypt(mContext, WapleCrypto.getServerSidePublicKey(), SharedPrefs.getStringSharedPreference (mContext, "SP_USERKEY")));
											params.put("b", WapleCrypto.encrypt(mContext, SharedPrefs.getStringSharedPreference (mContext, "SP_USERKEY"), obj.toString()));
											client.post(mContext.getString(R.string.waple_server_url) + "mamamo?", params, new JsonHttpResponseHandler() {
												@Override
												public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
													mCircularProgressBar.setVisibility(View.GONE);
												}

												@Override
												public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
													// The reply is stored in the local database, which
													// may start another local load of oldBounds.
													updateFromServerData(response.toString());
													mCircularProgressBar.setVisibility(View.GONE);
												}
											});

										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								break;
						}
					}
				}
			});

			// Assigned only on the first pass, so the listener and the setup below are not
			// repeated for the same fragment instance.
			mMap = wapleMapFragment.getMap();
		}

		// Check if we were successful in obtaining the map.
		if (mMap != null) {
			// If a location is already known the camera moves to it at zoom 15; otherwise update()
			// does this when LocationUtil reports one.
			if(LocationUtil.getLocation() != null) {
				if(mMap != null && !mbLocationLoaded) {
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LocationUtil.getLocation().getLatitude(), LocationUtil.getLocation().getLongitude()), 15f));
				}
				mbLocationLoaded = true;
			}

			// Rotation and tilt are turned off, so the visible region stays a north-up rectangle
			// for the bounds queries.
			mMap.getUiSettings().setRotateGesturesEnabled(false);
			mMap.getUiSettings().setMapToolbarEnabled(false);
			mMap.getUiSettings().setTiltGesturesEnabled(false);
			mMap.setMyLocationEnabled(true);
			// This fragment takes the camera-change listener itself and passes each change on to
			// the cluster manager in onCameraChange.
			mMap.setOnCameraChangeListener(this);

			// The renderer's constructor reads mClusterManager, so the manager must exist before
			// the renderer is made.
			mClusterManager = new ClusterManager<WapleSpotItem>(mContext, mMap);
			mRenderer = new WapleSpotRenderer();
			mClusterManager.setRenderer(mRenderer);

			// Provides the whole info window for a pin and, as a side effect, fills or updates the
			// sliding drawer with the same spot's details.
			mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				@Override
				public View getInfoWindow(Marker marker) {
					Tracker t = ((GoogleAnalyticsV4) getActivity().getApplication()).getTracker(
							GoogleAnalyticsV4.TrackerName.APP_TRACKER);
					t.send(new HitBuilders.EventBuilder()
							.setCategory("waplezone")
							.setAction("click")
							.setLabel("pin")
							.build());

					// Set before any return, so re-clustering is held back from the moment a
					// marker is tapped.
					mbInfoShowing = true;

					// Cluster markers have no single item; returning null lets the map fall back
					// to getInfoContents, which also returns null, giving the map's default
					// window.
					WapleSpotItem spotItem = mRenderer.getClusterItem(marker);
					if(spotItem == null)
						return null;

					View layoutView = View.inflate(mContext, R.layout.waple_infowindow, null);

					if(spotItem.isPremium()) {
						((TextView)layoutView.findViewById(R.id.tvPlaceName)).setText(spotItem.getName());
						layoutView.findViewById(R.id.llWifiInfo).setVisibility(View.GONE);
					} else {
						layoutView.findViewById(R.id.llPremiumInfo).setVisibility(View.GONE);
						layoutView.findViewById(R.id.llWifiInfo).setVisibility(View.VISIBLE);
					}

					// With the drawer closed its content is rebuilt from the layout and the drawer
					// animates open; with it open the existing views are updated in place.
					if(!mSlidingViewer.isOpened()) {

						LinearLayout contentLayout = (LinearLayout) mRootView.findViewById(R.id.contentTabContent);
						contentLayout.removeAllViews();
						View innerContentView = View.inflate(mContext, R.layout.waple_tabinfo, null);
						innerContentView.findViewById(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								mSlidingViewer.animateClose();
							}
						});

						// Only premium spots get a banner click that records a stat on the server,
						// logs an analytics event and opens DetailActivity with the spot's
						// details.
						if (spotItem.isPremium()) {
							innerContentView.findViewById(R.id.ivWallpaper).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									AsyncHttpClient client = new AsyncHttpClient();
									RequestParams modifiedParams = new RequestParams();
									modifiedParams.put("shop_idx", spotItem.getSpotID());
									modifiedParams.put("click", 1);
									client.post(mContext.getString(R.string.waple_server_url) + "shopstat2?", modifiedParams, new JsonHttpResponseHandler() {
										@Override
										public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

										}
									});

									Tracker t = ((GoogleAnalyticsV4) getActivity().getApplication()).getTracker(
											GoogleAnalyticsV4.TrackerName.APP_TRACKER);
									t.send(new HitBuilders.EventBuilder()
											.setCategory("waplezone")
											.setAction("click")
											.setLabel("info")
											.build());

									Intent intent = new Intent(mContext, DetailActivity.class);
									intent.putExtra("id", spotItem.getSpotID());
									intent.putExtra("name", spotItem.getName());
									intent.putExtra("address", spotItem.getAddress());
									intent.putExtra("position", spotItem.getPosition());
									intent.putExtra("introduce", spotItem.getIntroduce());
									intent.putExtra("tel", spotItem.getTel());
									intent.putExtra("calltype", 1);
									startActivity(intent);
								}
							});
						} else {
							// Clears any listener left from a premium spot shown earlier.
							innerContentView.findViewById(R.id.ivWallpaper).setOnClickListener(null);
						}

						if(!spotItem.isPremium()) {
							innerContentView.findViewById(R.id.llBannerInfo).setBackgroundResource(R.drawable.waple_bg_banner_black);
							((TextView)innerContentView.findViewById(R.id.tvPlaceName)).setText(R.string.title_want_join_waple);
							innerContentView.findViewById(R.id.ivAlert).setVisibility(View.VISIBLE);
							innerContentView.findViewById(R.id.llPremiumInfo).setVisibility(View.GONE);
						} else {
							innerContentView.findViewById(R.id.llBannerInfo).setBackgroundResource(R.drawable.waple_bg_banner_orange);
							((TextView)innerContentView.findViewById(R.id.tvPlaceName)).setText(spotItem.getName());
							innerContentView.findViewById(R.id.ivAlert).setVisibility(View.GONE);
							innerContentView.findViewById(R.id.llPremiumInfo).setVisibility(View.VISIBLE);
						}

						((TextView)innerContentView.findViewById(R.id.tvPlaceAddress)).setText(spotItem.getAddress());

						// Open spots show the free-connect text; others show the connect label
						// followed by the stored key.
						if(spotItem.isOpenWifi()) {
							((TextView)innerContentView.findViewById(R.id.tvWifiName)).setText(R.string.wifi_connect_free);
						} else {
							((TextView)innerContentView.findViewById(R.id.tvWifiName)).setText(getString(R.string.connect_string) + spotItem.getAPKey());
						}

						contentLayout.addView(innerContentView);
						mSlidingViewer.animateOpen();
					} else {
						// The open drawer reuses the views built in the branch above, so every
						// field and listener must be reset here for the new spot.
						View contentLayout = mSlidingViewer.getContent();

						contentLayout.findViewById(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								mSlidingViewer.animateClose();
							}
						});

						if (spotItem.isPremium()) {
							contentLayout.findViewById(R.id.ivWallpaper).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									AsyncHttpClient client = new AsyncHttpClient();
									RequestParams modifiedParams = new RequestParams();
									modifiedParams.put("shop_idx", spotItem.getSpotID());
									modifiedParams.put("click", 1);
									client.post(mContext.getString(R.string.waple_server_url) + "shopstat2?", modifiedParams, new JsonHttpResponseHandler() {
										@Override
										public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

										}
									});

									Tracker t = ((GoogleAnalyticsV4) getActivity().getApplication()).getTracker(
											GoogleAnalyticsV4.TrackerName.APP_TRACKER);
									t.send(new HitBuilders.EventBuilder()
											.setCategory("waplezone")
											.setAction("click")
											.setLabel("info")
											.build());

									Intent intent = new Intent(mContext, DetailActivity.class);
									intent.putExtra("id", spotItem.getSpotID());
									intent.putExtra("name", spotItem.getName());
									intent.putExtra("address", spotItem.getAddress());
									intent.putExtra("position", spotItem.getPosition());
									intent.putExtra("introduce", spotItem.getIntroduce());
									intent.putExtra("tel", spotItem.getTel());
									intent.putExtra("calltype", 1);
									startActivity(intent);
								}
							});
						} else {
							// Needed because the reused banner may still hold the click listener
							// of a premium spot shown before.
							contentLayout.findViewById(R.id.ivWallpaper).setOnClickListener(null);
						}

						if(!spotItem.isPremium()) {
							contentLayout.findViewById(R.id.llBannerInfo).setBackgroundResource(R.drawable.waple_bg_banner_black);
							((TextView) contentLayout.findViewById(R.id.tvPlaceName)).setText(R.string.title_want_join_waple);
							contentLayout.findViewById(R.id.ivAlert).setVisibility(View.VISIBLE);
							contentLayout.findViewById(R.id.llPremiumInfo).setVisibility(View.GONE);
						} else {
							contentLayout.findViewById(R.id.llBannerInfo).setBackgroundResource(R.drawable.waple_bg_banner_orange);
							((TextView)contentLayout.findViewById(R.id.tvPlaceName)).setText(spotItem.getName());
							contentLayout.findViewById(R.id.ivAlert).setVisibility(View.GONE);
							contentLayout.findViewById(R.id.llPremiumInfo).setVisibility(View.VISIBLE);
						}

						((TextView)contentLayout.findViewById(R.id.tvPlaceAddress)).setText(spotItem.getAddress());

						if(spotItem.isOpenWifi()) {
							((TextView)contentLayout.findViewById(R.id.tvWifiName)).setText(R.string.wifi_connect_free);
						} else {
							((TextView)contentLayout.findViewById(R.id.tvWifiName)).setText(getString(R.string.connect_string) + spotItem.getAPKey());
						}
					}

					// The small window shows the name for premium spots and the Wi-Fi block for
					// others, while the drawer carries the full details.
					return layoutView;
				}

				@Override
				public View getInfoContents(Marker marker) {
				   return null;
				}
			});

			mMap.setOnMapClickListener(this);
			// Tapping the info window of a premium spot does the same as tapping the drawer
			// banner; for other spots nothing happens.
			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					WapleSpotItem spotItem =mRenderer.getClusterItem(marker);

					if(spotItem.isPremium()) {
						AsyncHttpClient client = new AsyncHttpClient();
						RequestParams modifiedParams = new RequestParams();
						modifiedParams.put("shop_idx", spotItem.getSpotID());
						modifiedParams.put("click", 1);
						client.post(mContext.getString(R.string.waple_server_url) + "shopstat2?", modifiedParams, new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

							}
						});

						Tracker t = ((GoogleAnalyticsV4) getActivity().getApplication()).getTracker(
								GoogleAnalyticsV4.TrackerName.APP_TRACKER);
						t.send(new HitBuilders.EventBuilder()
								.setCategory("waplezone")
								.setAction("click")
								.setLabel("info")
								.build());

						Intent intent = new Intent(mContext, DetailActivity.class);
						intent.putExtra("id", spotItem.getSpotID());
						intent.putExtra("name", spotItem.getName());
						intent.putExtra("address", spotItem.getAddress());
						intent.putExtra("position", spotItem.getPosition());
						intent.putExtra("introduce", spotItem.getIntroduce());
						intent.putExtra("tel", spotItem.getTel());
						intent.putExtra("calltype", 1);
						startActivity(intent);
					}
				}
			});

		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (mContext == null) {
			// Only the first attach sets the context; the application context stays usable across
			// later attaches.
			mContext = activity.getApplicationContext();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration in onCreate so LocationUtil stops calling update() on a
		// detached fragment.
		LocationUtil.removeObserverObj(this);
	}

	/**
	 * Decrypts the server reply and writes spots (array a) and shops (array b) to the local
	 * database, each set in its own transaction. Synchronized so two replies are never written at
	 * the same time.
	 */
	private synchronized void updateFromServerData(String jsonData) {
		try {
			JSONObject result = new JSONObject(jsonData);
			String strDecrypted = WapleCrypto.decrypt(mContext, SharedPrefs.getStringSharedPreference (mContext, "SP_USERKEY"), result.getString("i"));
			JSONArray jsonArr = new JSONObject(strDecrypted).getJSONArray("a");

			SecretDBProxy.getInstance(mContext).beginTransaction();

			for(int i = 0; i < jsonArr.length() ; ++i) {
				String BSSID = jsonArr.getJSONObject(i).getString("bssid");
				String SSID = jsonArr.getJSONObject(i).getString("ssid");
				String APKEY = jsonArr.getJSONObject(i).getString("apkey");
				String ADDRESS = jsonArr.getJSONObject(i).getString("address");
				String PLACE_NAME = "";

				if(!jsonArr.getJSONObject(i).isNull("shop_name"))
						PLACE_NAME = jsonArr.getJSONObject(i).getString("shop_name");

				int nType = jsonArr.getJSONObject(i).getInt("type");
				double LAT = jsonArr.getJSONObject(i).getDouble("lat");
				double LNG = jsonArr.getJSONObject(i).getDouble("lng");
				int nShopIdx = -1;

				if(!jsonArr.getJSONObject(i).isNull("shop_idx"))
					nShopIdx = jsonArr.getJSONObject(i).getInt("shop_idx");

				boolean bPremium = false;

				// Type maps to flags as 1 open, 2 premium, 3 both; any other value, such as 0,
				// sets neither.
				if(nType == 2 || nType == 3) {
					bPremium = true;
				}

				boolean bOpen = false;
				if(nType == 1 || nType == 3) {
					bOpen = true;
				}

				// Stored with status 1, the value the local spot query requires, so new spots show
				// up in the next load.
				WapleDataFactory.putData(mContext, BSSID, SSID, ADDRESS, APKEY, LAT, LNG, "", 1, PLACE_NAME, bPremium,  bOpen, nShopIdx);
			}

			SecretDBProxy.getInstance(mContext).setTransactionSuccessful();
			SecretDBProxy.getInstance(mContext).endTransaction();

			// A second transaction means an error in the shop array leaves the spots already
			// committed.
			SecretDBProxy.getInstance(mContext).beginTransaction();

			JSONArray shopArr = new JSONObject(strDecrypted).getJSONArray("b");

			for(int i = 0; i < shopArr.length() ; ++i) {
				int nShopIdx = shopArr.getJSONObject(i).getInt("idx");
				String NAME = shopArr.getJSONObject(i).getString("name");
				String ADDRESS = shopArr.getJSONObject(i).getString("address");
				double LAT = shopArr.getJSONObject(i).getDouble("lat");
				double LNG = shopArr.getJSONObject(i).getDouble("lng");
				String INTRODUCE = shopArr.getJSONObject(i).getString("introduce");
				String PHONE = shopArr.getJSONObject(i).getString("phone");
				int nOpen = 0;

				// A missing or zero wifi_cnt leaves the shop closed; any nonzero count marks it
				// open.
				if(!shopArr.getJSONObject(i).isNull("wifi_cnt"))
					if(shopArr.getJSONObject(i).getInt("wifi_cnt") != 0) {
						nOpen = 1;
					} else {
						nOpen = 0;
					}

				WapleDataFactory.putShopData(mContext, nShopIdx, NAME, ADDRESS, INTRODUCE, PHONE, LAT, LNG, nOpen);
			}

			SecretDBProxy.getInstance(mContext).setTransactionSuccessful();
			SecretDBProxy.getInstance(mContext).endTransaction();

		} catch (Exception e) {
			// On any failure the open transaction is ended without being marked successful, so its
			// writes are not kept.
			if(SecretDBProxy.getInstance(mContext).inTransaction())
				SecretDBProxy.getInstance(mContext).endTransaction();
			e.printStackTrace();
		}

		// Runs even after a failure; if no cluster markers are on the map, the local data for
		// oldBounds is loaded again.
		if(mClusterManager.getClusterMarkerCollection().getMarkers().size() == 0) {
			LatLng neLatlng = oldBounds.northeast;
			LatLng swLatlng  = oldBounds.southwest;

			AsyncPartialDataLoading asyncPartialLoading = new AsyncPartialDataLoading();
			asyncPartialLoading.execute(new String[] {
					String.valueOf(neLatlng.latitude),
					String.valueOf(swLatlng.latitude),
					String.valueOf(neLatlng.longitude),
					String.valueOf(swLatlng.longitude)
			});
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// A tap on empty map counts as closing the info window, so the drawer closes as well.
		mbInfoShowing = false;
		if (mSlidingViewer.isOpened()) {
			mSlidingViewer.animateClose();
		}

		// Runs the clustering that AsyncPartialDataLoading held back while the window was open.
		if(mbPaused) {
			mClusterManager.cluster();
			mbPaused = false;
		}
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Passed on first, because this fragment replaced the cluster manager as the map's camera
		// listener.
		mClusterManager.onCameraChange(cameraPosition);
		Projection projection = mMap.getProjection();
		VisibleRegion vrInfo = projection.getVisibleRegion();
		LatLngBounds lb = vrInfo.latLngBounds;
		LatLng neLatlng = lb.northeast;
		LatLng swLatlng  = lb.southwest;

		// At zoom below 14 the overlay is shown, the markers are cleared, and no loading or bounds
		// update takes place.
		if(cameraPosition.zoom >= 14f) {
			showLayerView(false);
		} else {
			showLayerView(true);
			return;
		}

		// On the first camera change at zoom 14 or more, one server request is sent and a local
		// load starts at once, so stored spots appear before the reply; a failed request runs the
		// local load again.
		if(!mbInitloaded) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("neLat", String.valueOf(swLatlng.latitude));
				obj.put("swLat", String.valueOf(neLatlng.latitude));
				obj.put("neLng", String.valueOf(swLatlng.longitude));
				obj.put("swLng", String.valueOf(neLatlng.longitude));
				obj.put("lang", Locale.getDefault().getCountry());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("a", WapleCrypto.rsaEncrypt(mContext, WapleCrypto.getServerSidePublicKey(), SharedPrefs.getStringSharedPreference (mContext, "SP_USERKEY")));
				params.put("b", WapleCrypto.encrypt(mContext, SharedPrefs.getStringSharedPreference (mContext, "SP_USERKEY"), obj.toString()));
				client.post(mContext.getString(R.string.waple_server_url) + "mamamo?", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						AsyncPartialDataLoading asyncPartialLoading = new AsyncPartialDataLoading();
						asyncPartialLoading.execute(new String[] {
								String.valueOf(neLatlng.latitude),
								String.valueOf(swLatlng.latitude),
								String.valueOf(neLatlng.longitude),
								String.valueOf(swLatlng.longitude)
						});
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						updateFromServerData(response.toString());
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}

			//전체 초기 로딩
			AsyncPartialDataLoading asyncPartialLoading = new AsyncPartialDataLoading();
			asyncPartialLoading.execute(new String[] {
					String.valueOf(neLatlng.latitude),
					String.valueOf(swLatlng.latitude),
					String.valueOf(neLatlng.longitude),
					String.valueOf(swLatlng.longitude)
			});


			mbInitloaded = true;
		}

		//범위 없거나
		if(oldBounds == null || !oldBounds.contains(lb.northeast) || !oldBounds.contains(lb.southwest)) {
			// Only the first qualifying change or a move past the stored edges updates oldBounds;
			// it is not set when zoomed out.
			oldBounds = lb;
		}
	}

	/**
	 * When bHide is true the zoom-level overlay is shown and the markers are removed; when false
	 * the overlay is hidden and items are left as they are.
	 */
	private synchronized void showLayerView(boolean bHide) {
		if(bHide) {
			mRootView.findViewById(R.id.llViewZoomLevelHide).setVisibility(View.VISIBLE);

			// A total count of 0 shows the connecting text instead of a number.
			if(StaticFactory.getWifiTotalCount() == 0) {
				((TextView)mRootView.findViewById(R.id.tvSpotNumbers)).setText(getString(R.string.wifi_connecting));
			} else {
				((TextView)mRootView.findViewById(R.id.tvSpotNumbers)).setText(StaticFactory.getFormatedWifiTotalCount());
			}

			// The ivSpot2 view is hidden for every country other than kr.
			if(!Locale.getDefault().getCountry().equalsIgnoreCase("kr")) {
				mRootView.findViewById(R.id.ivSpot2).setVisibility(View.GONE);
			}
		} else {
			mRootView.findViewById(R.id.llViewZoomLevelHide).setVisibility(View.GONE);
		}

		if(bHide) {
			// Clearing and re-clustering takes the existing markers off the map; the drawer is
			// closed too, since its spot is no longer shown.
			mClusterManager.clearItems();
			mClusterManager.cluster();

			if (mSlidingViewer.isOpened()) {
				mSlidingViewer.animateClose();
			}
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		// Called by LocationUtil when a location is reported; the camera moves only if the map
		// exists and has not already been centered.
		if(mMap != null && !mbLocationLoaded) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LocationUtil.getLocation().getLatitude(),
				LocationUtil.getLocation().getLongitude()), 15f));
		}
		mbLocationLoaded = true;
	}
}
