/*
 * Follows one DownloadManager download by id, mirrors its progress in a progress bar and a percent
 * label, and then reports success or failure to the calling context. downloadCountryData drops any
 * download it was already following, then starts a background thread that queries the status every
 * half second and posts each UI update to the main looper. The static fields are shared by that
 * thread and the main thread. downloading ends the polling loop, downloadId records which download
 * to remove on the next call, and the listener is held weakly so the context can still be
 * collected.
 */
package net.norvito.waplesdk;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.norvito.waple.R;

public class CountryDataDownloader {

	private static boolean downloading = false;
	private static long downloadId = -1;
	private static WeakReference<DownloadListener> listener;

	public static void downloadCountryData(final Context context, View cui, final long id) {
		// The context must implement DownloadListener, otherwise this cast throws
		// ClassCastException before anything else runs.
		listener = new WeakReference<>((DownloadListener)context);

		final DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

		// Only one download is followed at a time: an id still recorded from an earlier call is
		// removed from DownloadManager before the new id replaces it.
		if( downloadId != -1 ) {
			manager.remove(downloadId);
		}
		downloadId = id;

		final ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar)cui.findViewById(R.id.net_norvito_waplesdk_progressBar);
		progressBar.show();

		final TextView percentText = (TextView)cui.findViewById(R.id.net_norvito_waplesdk_Percent_txt);
		percentText.setVisibility(View.VISIBLE);

		final Handler handler = new Handler(Looper.getMainLooper());

		new Thread() {
			@Override
			public void run() {
				do  {

					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById ( id );
					Cursor c = manager.query (query);

					if (c.moveToFirst()) {
						final int status = c.getInt( c.getColumnIndex( DownloadManager.COLUMN_STATUS ));
						final int reason = c.getInt( c.getColumnIndex( DownloadManager.COLUMN_REASON ));
						final long bytes_so_far = c.getLong( c.getColumnIndex( DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR ));
						final long bytes_total = c.getLong( c.getColumnIndex( DownloadManager.COLUMN_TOTAL_SIZE_BYTES ));
						// Integer percentage, truncated: for example, 2,500,000 of 10,000,000
						// bytes gives 25.
						final long percent = bytes_so_far * 100 / bytes_total;
						// Set on the polling thread, so the loop stops right after the pass that
						// sees a terminal status; pending, running and paused all keep it polling.
						downloading = status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED;

						handler.post(new Runnable() {
							@Override
							public void run() {
								if(status == DownloadManager.STATUS_RUNNING) {
									progressBar.setIndeterminate(false);

									percentText.setText(((int)percent) + "%");
									progressBar.setProgress( (int) percent );
									progressBar.invalidate();
								} else if(status == DownloadManager.STATUS_FAILED) {
									downloading = false;
									progressBar.hide();
									percentText.setVisibility(View.GONE);
									if(listener.get() != null) {
										listener.get().downloadFailed(reason);
									}
									// Clearing the id keeps the next call from removing a download
									// that has already ended.
									downloadId = -1;
								} else if(status == DownloadManager.STATUS_SUCCESSFUL) {
									downloading = false;
									progressBar.hide();
									percentText.setVisibility(View.GONE);
									if(listener.get() != null) {
										listener.get().downloadSuccessful();
									}
									downloadId = -1;
								} else {
									// Pending or paused downloads have no useful percentage, so
									// the label is cleared and the bar switches to indeterminate.
									percentText.setText("");
									progressBar.setIndeterminate(true);
								}
							}
						});
					} else {
						// No row for the id means DownloadManager no longer knows the download;
						// this is reported as a failure with reason -1 and ends the loop.
						downloading = false;
						handler.post(new Runnable() {
							@Override
							public void run() {
								downloading = false;
								progressBar.hide();
								percentText.setVisibility(View.GONE);
								if(listener.get() != null) {
									listener.get().downloadFailed(-1);
								}
								downloadId = -1;
							}
						});
					}
					c.close();
					// Polls twice a second, so the main thread isn't flooded with updates.
					try { Thread.sleep(500); } catch (InterruptedException e) { }
				} while (downloading);
			}
		}.start();
	}


	public interface DownloadListener {
		void downloadSuccessful();
		void downloadCancelled();
		void downloadFailed(int reason);
	}
}
