/*
 * Shows and posts short comments for the place whose id arrives in the "id" extra. The form of the
 * id picks the source. WAPLE ids load their list through an encrypted request into review_val,
 * shown by ReviewListAdapter. Other ids show the tips already held by
 * FoursquareVenues.getDetailVenue() through VenueTipAdapter. Posting sends a request and at once
 * puts the text at the top of the matching list, without waiting for a reply. Both adapters fill
 * the same content_item row through ViewHolder.
 */
package net.norvito.waple;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.ppamorim.dragger.DraggerActivity;
import com.github.ppamorim.dragger.DraggerPosition;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.norvito.waple.util.UrlUtils;
import net.norvito.waplesdk.RequestManager;
import net.norvito.waplesdk.UserKeyHolder;
import net.norvito.waplesdk.ToastHelper;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.WapleSDKJniManager;
import net.norvito.waplesdk.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewActivity extends DraggerActivity implements View.OnClickListener {
	/**
	 * Set once in onCreate from placeId; it chooses the adapter, whether anything is loaded, and
	 * which posting path onClick takes.
	 */
	private SourceType source = SourceType.FOURSQUARE;
	private ReviewListAdapter reviewAdapter;
	private VenueTipAdapter tipAdapter;
	private String placeId;
	private EditText messageEdit;

	/**
	 * Comment entries for the WAPLE source; jy_review_data refills it from the server, and onClick
	 * adds new posts at index 0.
	 */
	public ArrayList<HistoryEntry> review_val = new ArrayList<HistoryEntry>();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Called before super.onCreate with zero animations, so the screen opens without a
		// transition.
		overridePendingTransition(0, 0);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_review_list);
		setDraggerPosition(DraggerPosition.RIGHT);
		// Drag-to-close is turned off, which leaves Back_btn and closeActivity as the way out.
		setSlideEnabled(false);

		placeId = getIntent().getStringExtra("id");

		// An id with a dash, or made only of digits, counts as WAPLE: "123" and "a-b" give WAPLE,
		// while "abc1" gives FOURSQUARE.
		if(placeId.contains("-") || isNumeric(placeId)){
			source = SourceType.WAPLE;
		} else {
			source = SourceType.FOURSQUARE;
		}

		ListView scroll_list = (ListView) findViewById(R.id.scroll);


		this.messageEdit = (EditText) findViewById(R.id.Usermsg_edit);
		messageEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The colour only signals whether there is text; the button stays clickable either
				// way, and onClick checks for empty input.
				if (s.length() > 0) {
					Button button = (Button) findViewById(R.id.Upload_btn);
					button.setTextColor(getResources().getColor(R.color.waple_color_1));
				} else {
					Button button = (Button) findViewById(R.id.Upload_btn);
					button.setTextColor(getResources().getColor(R.color.waple_color_4));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		findViewById(R.id.Upload_btn).setOnClickListener(this);

		messageEdit.setFocusable(true);
		messageEdit.setFocusableInTouchMode(true);

		if (source.equals(SourceType.WAPLE)) {
			reviewAdapter = new ReviewListAdapter();
			scroll_list.setAdapter(reviewAdapter);
			// Only the WAPLE source loads over the network here; the tip adapter reads tips
			// already held by FoursquareVenues.
			jy_review_data();
		} else {
			tipAdapter = new VenueTipAdapter();
			scroll_list.setAdapter(tipAdapter);
		}


		findViewById(R.id.Back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard tied to messageEdit before closing.
				CommonUtils.hideInputMethod(ReviewActivity.this, messageEdit);
				closeActivity();
			}
		});

		findViewById(R.id.textView18).setSelected(true);

	}

	/**
	 * Returns true for an empty string, because the loop never runs.
	 */
	private boolean isNumeric(String str) {
		for(char c: str.toCharArray()) {
			if( Character.isDigit( c ) == false ) {
				return false;
			}
		}
		return true;
	}

	public void jy_review_data() {
		// Cleared so the list is empty while loading; the response clears it again, which drops
		// any local posts added in the meantime.
		review_val.clear();

		JSONObject requestData = new JSONObject();
		try {
			requestData.put("idx", placeId);
			// Sends the country code of the default locale, not its language.
			requestData.put("lang", Locale.getDefault().getCountry());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestQueue queue = RequestManager.getRequestQueue();
		Request request = new StringRequest(Request.Method.POST, WapleSDKJniManager.getSCOMSUrl(this), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null) {
					review_val.clear();
					try {
						JSONObject jsonObject = new JSONObject(response);
						// Field "i" of the reply is decrypted with the user key into a second JSON
						// object; its array "a" holds the entries, each with regdate and talk.
						String data = WapleCrypto.decrypt(ReviewActivity.this, UserKeyHolder.getUserKey(getApplicationContext()), jsonObject.getString("i"));
						JSONObject jsonObject_info = new JSONObject(data);
						JSONArray reviews = jsonObject_info.getJSONArray("a");

						for (int i = 0; i < reviews.length(); i++) {
							JSONObject jsonObject_obj = reviews.getJSONObject(i);
							HistoryEntry entry = new HistoryEntry();

							// Dashes become dots, so "YYYY-MM-DD" shows as "YYYY.MM.DD", the same
							// form onClick uses for local posts.
							entry.regdate = jsonObject_obj.getString("regdate").replaceAll("-", ".");
							entry.talk = jsonObject_obj.getString("talk");

							review_val.add(entry);
						}
						reviewAdapter.notifyDataSetChanged();

					} catch (Exception e) {
						ToastHelper.getInstance(ReviewActivity.this).showToast(getString(R.string.net_norvito_waplesdk_err_server));
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			// Network errors are ignored and the list stays empty.
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();

				// "a" carries the user key RSA-encrypted with the server's public key, and "b"
				// carries the request JSON encrypted with that same user key. Volley calls
				// getParams when it builds the body, so both values are computed at that moment.
				params.put("a", WapleCrypto.rsaEncrypt(ReviewActivity.this, WapleCrypto.getServerSidePublicKey(), UserKeyHolder.getUserKey(getApplicationContext())));
				try {
					params.put("b", WapleCrypto.encrypt(ReviewActivity.this, UserKeyHolder.getUserKey(getApplicationContext()), requestData.toString()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return params;
			}
		};
		queue.add(request);

	}



	@Override
	public void onClick(View v) {

		switch(v.getId()) {
			case R.id.Upload_btn:
				// Empty input only shows a toast; nothing is sent.
				if(messageEdit.getText().length() == 0) {
					ToastHelper.getInstance(this).showToast(getResources().getString(R.string.enter_msg));
				} else {
					if (source.equals(SourceType.WAPLE)) {
						// Read now so the local entry is dated when the post is made.
						GregorianCalendar date = new GregorianCalendar();

						JSONObject requestData = new JSONObject();
						try {
							requestData.put("idx", placeId);
							requestData.put("talk", messageEdit.getText().toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}

						RequestQueue queue = RequestManager.getRequestQueue();
						// Uses the same "a"/"b" envelope as jy_review_data. Its reply and errors
						// are ignored, so the local entry below appears even if the upload fails.
						Request request = new StringRequest(Request.Method.POST, WapleSDKJniManager.getSCMAUrl(this), new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
							}
						}) {
							@Override
							protected Map<String, String> getParams() {
								Map<String, String> params = new HashMap<String, String>();

								params.put("a", WapleCrypto.rsaEncrypt(ReviewActivity.this, WapleCrypto.getServerSidePublicKey(), UserKeyHolder.getUserKey(getApplicationContext())));
								try {
									params.put("b", WapleCrypto.encrypt(ReviewActivity.this, UserKeyHolder.getUserKey(getApplicationContext()), requestData.toString()));
								} catch (Exception e) {
									e.printStackTrace();
								}
								return params;
							}
						};
						queue.add(request);

						HistoryEntry entry = new HistoryEntry();
						entry.talk = messageEdit.getText().toString();
						// GregorianCalendar months start at 0, so 1 is added: month index 0 with
						// day 5 formats as ".01.05".
						entry.regdate = String.format("%04d.%02d.%02d", date.get(GregorianCalendar.YEAR), date.get(GregorianCalendar.MONTH) + 1, date.get(GregorianCalendar.DAY_OF_MONTH));

						// Index 0 puts the new post at the top.
						review_val.add(0, entry);
						reviewAdapter.notifyDataSetChanged();
						messageEdit.setText("");
						CommonUtils.hideInputMethod(ReviewActivity.this, messageEdit);
					} else {
						GregorianCalendar date = new GregorianCalendar();

						RequestQueue requestQueue = RequestManager.getRequestQueue();
						// This path sends plain query parameters with no encryption; udid comes
						// from CommonUtils.getUniqueString.
						Map<String, String> params = new HashMap<String, String>();
						params.put("foursquareId", placeId);
						params.put("text", messageEdit.getText().toString());
						params.put("udid", CommonUtils.getUniqueString(this));

						// The parameters are appended to the tip URL, and the request goes out as
						// a GET.
						String url = UrlUtils.makeParamUrl(WapleSDKJniManager.getUserTextPutUrl(this), params);
						Request tipRequest = new StringRequest(Request.Method.GET, url,
								new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
									}
								}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
							}
						});

						requestQueue.add(tipRequest);

						// Prepends the tip to the shared detail venue's list with the current time
						// in milliseconds, which VenueTipAdapter then formats with
						// convertTimeWithTimeZone.
						FoursquareVenues.getDetailVenue().addTips(0, messageEdit.getText().toString(), date.getTimeInMillis());
						tipAdapter.notifyDataSetChanged();
						messageEdit.setText("");
						CommonUtils.hideInputMethod(ReviewActivity.this, messageEdit);
					}
				}
				break;
		}
	}


	private class ReviewListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return review_val.size();
		}

		/**
		 * Rows are bound straight from review_val by position, so getItem and getItemId return
		 * placeholders.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated when there is no recycled view, or when the recycled view has
			// no holder; otherwise the cached TextViews are reused.
			if(convertView == null || convertView.getTag() == null) {
				convertView = View.inflate(ReviewActivity.this, R.layout.content_item, null);

				ViewHolder holder = new ViewHolder();
				holder.content = (TextView) convertView.findViewById(R.id.Usermsg_txt);
				holder.timestamp = (TextView) convertView.findViewById(R.id.Timestamp_txt);

				convertView.setTag(holder);
			}

			ViewHolder viewHolder = (ViewHolder)convertView.getTag();
			viewHolder.content.setText(review_val.get(position).talk);
			viewHolder.timestamp.setText(review_val.get(position).regdate);

			return convertView;
		}
	}


	private class VenueTipAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null mTips counts as zero rows, so the list shows empty until tips exist.
			return (FoursquareVenues.getDetailVenue().mTips == null) ? 0 : FoursquareVenues.getDetailVenue().mTips.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null || convertView.getTag() == null) {
				convertView = View.inflate(ReviewActivity.this, R.layout.content_item, null);

				ViewHolder holder = new ViewHolder();
				holder.content = (TextView) convertView.findViewById(R.id.Usermsg_txt);
				holder.timestamp = (TextView) convertView.findViewById(R.id.Timestamp_txt);

				convertView.setTag(holder);
			}

			ViewHolder viewHolder = (ViewHolder)convertView.getTag();
			// Reads the shared detail venue on every bind, so a tip added through onClick shows
			// after notifyDataSetChanged.
			viewHolder.content.setText(FoursquareVenues.getDetailVenue().mTips.get(position).mText);
			viewHolder.timestamp.setText(CommonUtils.convertTimeWithTimeZone(FoursquareVenues.getDetailVenue().mTips.get(position).mTime));

			return convertView;
		}
	}

	/**
	 * Holds the two TextViews of content_item, so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {
		public TextView content;
		public TextView timestamp;
	}
}
