/*
 * Turns an incoming push intent into a notification. Duplicates are dropped by comparing push_idx
 * with the last index stored in shared preferences. Mode 2 opens DetailActivity with shop data
 * taken from the extras, over a back stack built from its parent activities. Modes 0 and 1 open
 * NotiHandleActivity. With an "img" extra, Glide loads the picture on the main thread and a
 * big-picture notification follows; otherwise a plain notification is posted at once.
 */
package net.norvito.waple;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.TaskStackBuilder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.maps.model.LatLng;
import net.norvito.waplesdk.NotificationHelper;
import net.norvito.waplesdk.SharedPrefs;

public class PushNotificationHandler {
// extras: push_idx / title / content / img / mode / mode_content
	
	public static void handlemessage(final Context context, final Intent intent )
	{
		// The outer catch swallows NullPointerException, so a push missing data that triggers one
		// ends silently, after its index has already been recorded.
		try
		{
			// Intents without a "push_type" extra are ignored.
			if(intent.hasExtra("push_type")){
				
				// skip a push that was already handled
				final String push_idx = intent.getStringExtra("push_idx");
				// The index is recorded before any notification is built, so a second delivery of
				// the same push is skipped even if this one posts nothing.
				if(SharedPrefs.getStringSharedPreference(context, "SP_OLDPUSH_IDX").equals(push_idx)){
					return;
				}
				else{
					SharedPrefs.putStringSharedPreference(context, "SP_OLDPUSH_IDX", push_idx);
				}
				final String title = intent.getStringExtra("title");
				final String content = intent.getStringExtra("content");
				boolean isImg = intent.hasExtra("img");
				// Only modes 0, 1 and 2 post anything; any other number records the index and
				// shows nothing.
				final int mode = Integer.parseInt(intent.getStringExtra("mode"));
				final String mode_content = intent.getStringExtra("mode_content");
				
				String shop_name = null;
				String shop_addr = null;
				String shop_intro = null;
				String shop_tel = null;
				String shop_url = null;
				double shop_lat=0;
				double shop_lng=0;
				if(mode == 2){
					shop_name = intent.getStringExtra("name");
					shop_addr = intent.getStringExtra("address");
					shop_intro = intent.getStringExtra("introduce");
					shop_tel = intent.getStringExtra("phone");
					// Double.parseDouble throws NullPointerException on a missing lat or lng,
					// which the outer catch swallows.
					shop_lat = Double.parseDouble(intent.getStringExtra("lat"));
					shop_lng = Double.parseDouble(intent.getStringExtra("lng"));
					if(intent.hasExtra("url"))
						shop_url = intent.getStringExtra("url");
				}

				// Glide is started from the main looper. If the image fails to load,
				// onLoadFailed posts the notification without it.
				if(isImg){
					Handler mainHandler = new Handler(context.getMainLooper());

					// Final copies are needed because the anonymous classes below can capture only
					// variables that are never reassigned.
					final String shop_name_ = shop_name;
					final String shop_addr_ = shop_addr;
					final String shop_intro_ = shop_intro;
					final String shop_tel_ = shop_tel;
					final String shop_url_ = shop_url;
					final double shop_lat_ = shop_lat;
					final double shop_lng_ = shop_lng;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {

							Glide.with(context)
							.load(intent.getStringExtra("img"))
							.centerCrop()
							.crossFade()
							.into( new SimpleTarget<GlideDrawable>() {
								@Override
								public void onResourceReady(GlideDrawable drawable,
										final GlideAnimation<? super GlideDrawable> transition) {
									
									// Draws the loaded drawable into a bitmap of its intrinsic
									// size, because setBigPicture is given a Bitmap.
									Bitmap bitmap = Bitmap.createBitmap(drawable
										    .getIntrinsicWidth(), drawable.getIntrinsicHeight(),
										    Bitmap.Config.ARGB_8888);
									Canvas canvas = new Canvas(bitmap);

									drawable.getCurrent().setBounds(0, 0, drawable.getIntrinsicWidth(),
										    drawable.getIntrinsicHeight());
									drawable.getCurrent().draw(canvas);
									
									
									if(mode == 2 ){
										
										Intent result = new Intent(context, DetailActivity.class);
										result.putExtra("id", mode_content);
										result.putExtra("position", new LatLng(shop_lat_,shop_lng_));
										result.putExtra("name", shop_name_);
										result.putExtra("address", shop_addr_);
										result.putExtra("tel", shop_tel_);
										result.putExtra("calltype", 5);
										result.putExtra("introduce",shop_intro_);
										if(shop_url_!=null)
											result.putExtra("url", shop_url_);
										result.putExtra("push_idx", push_idx);

										TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
										stackBuilder.addParentStack(DetailActivity.class);
										stackBuilder.addNextIntent(result);
										
										NotificationHelper notiHelper = NotificationHelper.getInstance(context);
										notiHelper.setBigPicture(bitmap);
										notiHelper.setBigNotiTitle(title);
										notiHelper.setSummaryDesc(content);
										// Request code 9866 with FLAG_UPDATE_CURRENT means a later
										// mode-2 push replaces the extras of an earlier pending
										// intent.
										notiHelper.setPendingIntent(stackBuilder.getPendingIntent(9866, PendingIntent.FLAG_UPDATE_CURRENT));
										notiHelper.notify(title, content);
										
									}
									else if(mode == 1 || mode == 0){
										
										Intent result = new Intent(context, NotiHandleActivity.class);
										result.putExtra("push_idx", push_idx);
										result.putExtra("mode", mode);
										result.putExtra("mode_content", mode_content);
										result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										// Request code 0 is shared by every mode 0 and 1 push, so
										// FLAG_UPDATE_CURRENT gives the newest push's extras to
										// the pending intent.
										PendingIntent contentIntent = PendingIntent.getActivity( context, 0, result, PendingIntent.FLAG_UPDATE_CURRENT );

										NotificationHelper notiHelper = NotificationHelper.getInstance(context);
										notiHelper.setBigPicture(bitmap);
										notiHelper.setBigNotiTitle(title);
										notiHelper.setSummaryDesc(content);
										notiHelper.setPendingIntent(contentIntent);
										notiHelper.notify(title, content);
									}
								}

								@Override
								public void onLoadFailed(Exception e, Drawable errorDrawable) {
									// Without its image the push is shown as a plain notification;
									// the index recorded above is cleared so this pass is not skipped.
									SharedPrefs.putStringSharedPreference(context, "SP_OLDPUSH_IDX", "");
									// The copy has no "img", so the repeated call takes the plain
									// branch and cannot return to image loading.
									Intent plain = new Intent(intent);
									plain.removeExtra("img");
									handlemessage(context, plain);
								}
							});
						}
					});
				}else{
					if(mode == 0 || mode == 1){
						Intent result = new Intent(context, NotiHandleActivity.class);
						result.putExtra("push_idx", push_idx);
						result.putExtra("mode", mode);
						result.putExtra("mode_content", mode_content);
						result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						PendingIntent contentIntent = PendingIntent.getActivity( context, 0, result, PendingIntent.FLAG_UPDATE_CURRENT );

						NotificationHelper notiHelper = NotificationHelper.getInstance(context);
						notiHelper.setPendingIntent(contentIntent);
						notiHelper.notify(title, content);
					}
					else if( mode == 2 ){
						Intent result = new Intent(context, DetailActivity.class);
						result.putExtra("id", mode_content);
						result.putExtra("position", new LatLng(shop_lat,shop_lng));
						result.putExtra("name", shop_name);
						result.putExtra("address", shop_addr);
						result.putExtra("tel", shop_tel);
						result.putExtra("calltype", 5);
						result.putExtra("introduce",shop_intro);
						if(shop_url!=null)
							result.putExtra("url", shop_url);
						result.putExtra("push_idx", push_idx);
						TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
						stackBuilder.addParentStack(DetailActivity.class);
						stackBuilder.addNextIntent(result);
						
						NotificationHelper notiHelper = NotificationHelper.getInstance(context);
						notiHelper.setPendingIntent(stackBuilder.getPendingIntent(9866, PendingIntent.FLAG_UPDATE_CURRENT));
						notiHelper.notify(title, content);
						
						
					}
				}
			}
		}
		catch(NullPointerException e){
		}
	}
}
