/*
 * Stores ad events in the WAPLE_ADL table and later uploads them as counts per day. write() adds
 * one row per event with its kind, ad id and day. send() starts a background task that waits for
 * internet, groups the rows, builds one JSON object per ad and day, and posts the array. Rows are
 * deleted only after a successful response, and only up to the highest row id read, so a failed
 * send keeps them for the next call.
 */
package net.norvito.waplesdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class AdTracker {

	/**
	 * Only the day is stored, so all events of one kind for one ad on one day fall into a single
	 * group when sending.
	 */
	public static void write(Context context, int kind, int aid) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		ContentValues cv = new ContentValues();
		cv.put("KIND", kind);
		cv.put("AID", aid);
		cv.put("TIMESTAMP", sdf.format(new Date()));

		WapleDatabase.getInstance(context).insert("WAPLE_ADL", null, cv);
	}

	public static void send(Context context) {
		new SendAdLogsTask(context).execute(new String[]{""});
	}

	static class SendAdLogsTask extends AsyncTask {
		private Context context;

		public SendAdLogsTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(Object... params) {
			return sendAdLogs((String[]) params);
		}

		/**
		 * Polls once a second and gives up after 12 failed sleeps, then uploads only if the table
		 * has at least one row.
		 */
		protected String sendAdLogs(String... datas) {
			boolean netExist = false;
			int networkChecker = 12;
			while (true) {
				if (WifiUtil.checkInternet(context)) {
					netExist = true;
					break;
				} else if (networkChecker != 0) {
					try {
						Thread.sleep(1000/* second */);
						networkChecker--;
					} catch (InterruptedException e) {
					}
				} else
					break;
			}

			Cursor cursor = WapleDatabase.getInstance(context).rawQuery("select * from waple_adl",
					null);
			if (netExist && cursor.moveToNext()) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
				// Counts events per kind, ad and day, ordered by day, with the last row id of each.
				cursor = WapleDatabase.getInstance(context).rawQuery(
						"select KIND, AID, count(*) as CNT, TIMESTAMP, max(rowid) as LAST from waple_adl"
								+ " group by KIND, AID, TIMESTAMP"
								+ " order by TIMESTAMP", null);

				JSONArray jsonArray = new JSONArray();
				int kindIdx = cursor.getColumnIndex("KIND");
				int aidIdx = cursor.getColumnIndex("AID");
				int cntIdx = cursor.getColumnIndex("CNT");
				int timeIdx = cursor.getColumnIndex("TIMESTAMP");
				int lastIdx = cursor.getColumnIndex("LAST");
				long last = 0;

				String curKey = "";
				String curDate = "";
				JSONObject jsonObject = new JSONObject();
				// Consecutive rows with the same day and ad merge into one object, and a change in
				// either starts a new one. For example, rows (100, ad 7, 3), (101, ad 7, 1) and
				// (100, ad 8, 2) on one day give {ad_idx 7, imp 3, click 1} and {ad_idx 8, imp 2}.
				while (cursor.moveToNext()) {
					// Row ids grow with each insert, so the largest LAST marks the newest row this
					// upload covers.
					last = Math.max(last, cursor.getLong(lastIdx));
					if (!curDate.isEmpty() && (!curDate.equalsIgnoreCase(cursor.getString(timeIdx)) || !curKey.equalsIgnoreCase(cursor.getString(aidIdx)))) {
						jsonArray.put(jsonObject);
						jsonObject = new JSONObject();
						// Clearing both keys makes the checks below write days and ad_idx into the
						// new object.
						curKey = curDate = "";
					}
					if (!curDate.equalsIgnoreCase(cursor.getString(timeIdx))) {
						curDate = cursor.getString(timeIdx);
						try {
							jsonObject.put("days", curDate);
						} catch (JSONException e) {
						}
					}

					if (!curKey.equalsIgnoreCase(cursor.getString(aidIdx))) {
						curKey = cursor.getString(aidIdx);
						try {
							jsonObject.put("ad_idx", curKey);
						} catch (JSONException e) {
						}
					}

					// Other kinds still set days and ad_idx but add no count.
					switch (cursor.getInt(kindIdx)) {
					case 100: {
						try {
							jsonObject.put("imp", cursor.getInt(cntIdx));
						} catch (JSONException e) {
						}
					}
						break;
					case 101: {
						try {
							jsonObject.put("click", cursor.getInt(cntIdx));
						} catch (JSONException e) {
						}
					}
						break;
					default:
						break;
					}

				}
				// The loop adds an object only when a later row differs, so the last one is added
				// here.
				jsonArray.put(jsonObject);
				// rows written after this query have higher rowids and stay for the next send
				final String[] sent = {String.valueOf(last)};

				if (!cursor.isClosed()) {
					cursor.close();
				}

				RequestQueue requestQueue = RequestManager.getRequestQueue();
				final String values = jsonArray.toString();
				StringRequest stringRequest = new StringRequest(Request.Method.POST,
						WapleSDKJniManager.getAdTrackerUrl(context),
						new Response.Listener<String>() {

							@Override
							public void onResponse(String response) {
								// the logs were delivered, so clear them
								WapleDatabase.getInstance(context).delete(
										"WAPLE_ADL", "rowid <= ?", sent);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
							}
						}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<>();
						params.put("c", values);
						return params;
					}
				};

				// Each attempt waits 5 seconds, with up to 3 retries.
				stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				requestQueue.add(stringRequest);

			}

			// Closes the existence-check cursor when nothing was sent.
			if (!cursor.isClosed()) {
				cursor.close();
			}
			return null;
		}
	}

}
