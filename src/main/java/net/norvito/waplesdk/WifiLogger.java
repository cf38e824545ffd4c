/*
 * Counts user and connection events on the device and uploads daily totals. write adds one
 * WAPLE_LOG row per event, holding an integer kind and the current day. send starts an AsyncTask
 * that waits for connectivity and groups rows by kind and day. It builds one JSON object per day
 * keyed by event names, then posts the array with the user key through the shared Volley queue.
 * Rows are deleted only after a successful response, and only those up to the highest rowid read.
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

public class WifiLogger {
	public static void write(Context context, int kind) {
		// Only the date is stored, in yyyy-MM-dd with Locale.US digits, so all events of one kind
		// on one day become a single counted group at upload.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		ContentValues cv = new ContentValues();
		cv.put("KIND", kind);
		cv.put("TIMESTAMP", df.format(new Date()));

		WapleDatabase.getInstance(context).insert("WAPLE_LOG", null, cv);
	}

	public static void send(Context context) {
		EventLogUploader uploader = new EventLogUploader(context);
		// The single empty string is never read, because uploadLogs ignores its arguments.
		uploader.execute(new String[]{""});
	}

	/**
	 * Raw AsyncTask: doInBackground casts its Object[] to String[], which works because send
	 * passes a String[] as the whole varargs array.
	 */
	static class EventLogUploader extends AsyncTask {
		/**
		 * Held for the life of the task and of the Volley callbacks, which still use it after
		 * uploadLogs has returned.
		 */
		private Context context;

		public EventLogUploader(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return uploadLogs((String[])params);
		}

		protected String uploadLogs(String... params) {
			boolean success = false;

			// At most 13 connectivity checks: one at once and one after each of 12 one-second
			// sleeps, about 12 seconds in total. An interrupted sleep does not count toward the
			// limit.
			int retry = 12;
			boolean inet = false;

			// wait for an internet connection, retrying once per second
			while (true) {
				inet = WifiUtil.checkInternet(context);
				if( inet ) {
					success = true;
					break;
				}
				if( retry == 0 ) {
					break;
				}
				try {
					Thread.sleep(1000);
					retry--;
				} catch (InterruptedException e) { } // ignore this interrupt
			}

			//get data
			Cursor csr = WapleDatabase.getInstance(context).rawQuery("select * from waple_log", null);

			// The first query only tests whether any row exists. When offline or with an empty
			// table nothing is sent, and the final close releases this cursor.
			if(success && csr.moveToNext() ) {
				if(!csr.isClosed()) csr.close();

				// One row per kind and day, with its count and highest rowid, ordered by day so
				// that all rows of a day arrive together and merge into one JSON object.
				csr = WapleDatabase.getInstance(context).rawQuery("select KIND, count(*) as CNT, TIMESTAMP, max(rowid) as LAST from waple_log group by KIND, TIMESTAMP order by TIMESTAMP", null);
				final JSONArray logs = new JSONArray();

				int kindIdx = csr.getColumnIndex("KIND");
				int countIdx = csr.getColumnIndex("CNT");
				int tstampIdx = csr.getColumnIndex("TIMESTAMP");
				int lastIdx = csr.getColumnIndex("LAST");
				// Ends as the highest rowid in any group, which is the upper bound for the delete
				// after upload.
				long last = 0;
				int kind = -1;
				String day = "";
				JSONObject log = new JSONObject();

				while( csr.moveToNext() ) {
					last = Math.max(last, csr.getLong(lastIdx));
					// A new day closes the current object into logs and starts another one. For
					// example, kinds 1 and 2 on day A and kind 1 on day B give {days:A,
					// free_wifi_try, free_wifi_succ} and {days:B, free_wifi_try}.
					if( !day.equalsIgnoreCase(csr.getString(tstampIdx)) ) {
						if( !day.isEmpty() ) { logs.put(log); log = new JSONObject(); }
						day = csr.getString(tstampIdx);

						try {
							log.put("days", day);
						} catch (JSONException someEx) {
						}
					}

					kind = csr.getInt(kindIdx);

					// Maps each kind number passed to write onto the field name the server
					// receives. A kind with no case, such as 31, still raises last, so it is
					// deleted after upload but never sent.
					switch(kind) {
						case 1:
						try {
							log.put("free_wifi_try", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 2:
						try {
							log.put("free_wifi_succ", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 3:
						try {
							log.put("pw_wifi_try", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 4:
						try {
							log.put("pw_wifi_succ", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 5:
						try {
							log.put("shop_photo_click", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 6:
						try {
							log.put("shop_map_click", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 7:
						try {
							log.put("shop_menu_click", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 8:
						try {
							log.put("map_pin_click", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 9:
						try {
							log.put("map_info_click", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 10:
						try {
							log.put("wifi_timeout", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;

						case 11:
						try {
							log.put("wifi_ad_conn_imp", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 12:
						try {
							log.put("wifi_ad_conn_click", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 13:
						try {
							log.put("wifi_ad_time_imp", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 14:
						try {
							log.put("wifi_ad_time_click", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 15:
						try {
							log.put("wifi_ad_detail_click", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 16:
						try {
							log.put("wifi_event_menu_click", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 17:
						try {
							log.put("wifi_speed_click", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 18:
						try {
							log.put("wifi_noti_reject", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 19:
						try {
							log.put("wifi_noti_imp", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 20:
						try {
							log.put("wifi_noti_reject_2", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 21:
						try {
							log.put("wifi_noti_imp_2", csr.getInt(countIdx));
						} catch (JSONException someEx) {}
						break;
						case 22:
							try {
								log.put("gps_off", csr.getInt(countIdx));
							} catch (JSONException someEx) {}
							break;
						case 23:
							try {
								log.put("wifi_on", csr.getInt(countIdx));
							} catch (JSONException someEx) {}
							break;
						case 24:
							try {
								log.put("wifi_on_2", csr.getInt(countIdx));
							} catch (JSONException someEx) {}
							break;

						case 25:
							try {
								log.put("auto_try", csr.getInt(countIdx));
							} catch (JSONException someEx) {}
							break;
						case 26:
							try {
								log.put("auto_succ", csr.getInt(countIdx));
							} catch (JSONException someEx) {}
							break;
						case 27:
							try {
								log.put("manual_try", csr.getInt(countIdx));
							} catch (JSONException someEx) {}
							break;
						case 28:
							try {
								log.put("manual_succ", csr.getInt(countIdx));
							} catch (JSONException someEx) {}
							break;
						case 29:
							try {
								log.put("noti_auto_del", csr.getInt(countIdx));
							} catch (JSONException someEx) {}
							break;

						case 30:
							try {
								log.put("wifi_config_fail", csr.getInt(countIdx));
							} catch (JSONException someEx) {}
							break;

					}
				}
				// The last day's object is never closed inside the loop, so it is added here.
				logs.put(log);
				// rows logged after this query have higher rowids and stay for the next upload
				final String[] sent = {String.valueOf(last)};

				if(!csr.isClosed()) csr.close();

				com.android.volley.RequestQueue queue = RequestManager.getRequestQueue();
				com.android.volley.toolbox.StringRequest req = new com.android.volley.toolbox.StringRequest(
						com.android.volley.Request.Method.POST,
						WapleSDKJniManager.getEventTrackingUrl(context),
						new com.android.volley.Response.Listener<String>() {
							@Override
							public void onResponse(final String s) {
								// Runs on the main thread after a successful response. On error
								// the rows stay and are sent again, merged with newer rows, by the
								// next call to send.
								WapleDatabase.getInstance(context).delete("WAPLE_LOG", "rowid <= ?", sent);
							}
						},
						new com.android.volley.Response.ErrorListener() {
							@Override
							public void onErrorResponse(com.android.volley.VolleyError e) {
							}
						}
				)
				{
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						params.put("b", logs.toString());
						params.put("a", UserKeyHolder.getUserKey(context));

						return params;
					}
				};

				// 5-second initial timeout with 3 retries and the default backoff multiplier of 1,
				// so one upload makes up to four attempts, with timeouts of 5, 10, 20 and 40
				// seconds.
				req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(5000, 3, com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				queue.add(req);
			}

			// Closes the existence-check cursor when nothing was sent; when the grouped cursor was
			// already closed before the request, this does nothing.
			if(!csr.isClosed()) csr.close();
			return null;
		}
	}
}
