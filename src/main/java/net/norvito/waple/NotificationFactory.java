/*
 * Builds and posts a notification with sound that cancels itself when tapped. getInstance makes a
 * new instance each call, and setters store the ticker and pending intent; call them before
 * notify. notify stores the title and description and picks a style by SDK level. The legacy
 * Notification constructor is used at or below ICE_CREAM_SANDWICH, and also whenever mbBigSize is
 * false. From JELLY_BEAN with mbBigSize set, it uses a big picture or big text style.
 */
package net.norvito.waple;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import net.norvito.waplesdk.WapleSdkConstants;

public class NotificationFactory {
	private Context mContext;
	private int mSmalldrawableID = R.drawable.icon;
	/**
	 * Resource decoded as the large image in bigPicture.
	 */
	private int mBigdrawableID = 0;
	private int mActionIconID = 0;
	private PendingIntent mPendingIntent;
	/**
	 * Posting again with this ID replaces the notification already shown under it.
	 */
	private int mNotifyID = WapleSdkConstants.WAPLE_NOTIFICATION_ID;
	private String mNotificationTickerTitle = ""; //when approaching Notification init time
	private String mNotificationContentTitle = ""; //main title.. Mandatory!
	private String mNotificationContentDesc = "";
	private String mNotiExpendedTitle = "";
	private String mNotiExpendedDesc = "";
	private String mSummaryDesc = "";
	private int mProgressLayoutID = 0;
	/**
	 * When true, notify uses one of the expanded styles on JELLY_BEAN and later.
	 */
	private boolean mbBigSize = false;
	/**
	 * Chooses the big picture style over big text when mbBigSize is set.
	 */
	private boolean mbigPicture = false;
	
	
	private NotificationFactory () {
		
	}
	
	/**
	 * A new instance each call, so settings from one notification never carry into the next.
	 */
	public static NotificationFactory getInstance(Context ctx) {
		NotificationFactory inst = new NotificationFactory();
		inst.mContext = ctx;
		return inst;
	}

	public void notify(String Title,String desc) {
		mNotificationContentTitle = Title;
		mNotificationContentDesc = desc;
		// SDK 14 returns here. SDK 15 falls to the final else. SDK 16 or more uses an expanded
		// style only when mbBigSize is set; every other path posts the plain notification.
		if(Version.SDK <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			normal_notification();
			return;
		}
		if(Version.SDK >= Build.VERSION_CODES.JELLY_BEAN) {
				if(mbBigSize) {
					if(mbigPicture)
						bigPicture();
					else
						bigTextStyle();
				}
				else {
					normal_notification();
				}
		}
		else {
			normal_notification();
		}
	}
	
	public void setTickerTitle(String title) {
		mNotificationTickerTitle = title; 
	}
	
	public void setPendingIntent(PendingIntent newI) {
		mPendingIntent = newI;
	}
	
	/**
	 * Public, so it can be called directly; it reads whatever title, description, ticker and
	 * intent are stored at that moment.
	 */
	public void normal_notification() {
		 NotificationManager mNotificationManager =
		    (NotificationManager) mContext.getSystemService(
		        mContext.NOTIFICATION_SERVICE);
		 Notification notification = new Notification(mSmalldrawableID, mNotificationTickerTitle, System.currentTimeMillis());
		 notification.flags = Notification.FLAG_AUTO_CANCEL;
		 notification.defaults = Notification.DEFAULT_SOUND;
		 
		 notification.setLatestEventInfo(mContext, mNotificationContentTitle, mNotificationContentDesc, mPendingIntent);
		 mNotificationManager.notify(mNotifyID, notification);
	}
	/**
	 * Uses the support-library builder and adds a "Send Message" action that fires the same
	 * pending intent as the content.
	 */
	private void bigPicture() {//call in jelly bean
		
		NotificationManager mNotificationManager =
				    (NotificationManager) mContext.getSystemService(
				        mContext.NOTIFICATION_SERVICE);
		
		Bitmap bigPicture = BitmapFactory.decodeResource(mContext.getResources(),
				mBigdrawableID);
	
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(mContext);
			mBuilder.setSmallIcon(mSmalldrawableID);
			mBuilder.setTicker(mNotificationTickerTitle);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setContentTitle(mNotificationContentTitle);
			mBuilder.setContentText(mNotificationContentDesc);
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			mBuilder.setContentIntent(mPendingIntent);
			mBuilder.setAutoCancel(true);
			mBuilder.addAction(mActionIconID, "Send Message",mPendingIntent);
			NotificationCompat.BigPictureStyle s = new 
					NotificationCompat.BigPictureStyle(mBuilder);
			s.setBigContentTitle(mNotiExpendedTitle);
			s.setSummaryText(mSummaryDesc);
			s.bigPicture(bigPicture);
			
			mBuilder.setStyle(s);
			mNotificationManager.notify(mNotifyID, mBuilder.build());
			
	}
	
	/**
	 * Uses the framework Notification.Builder, which needs API 16, and posts under ID 444 with a
	 * fixed summary line.
	 */
	@SuppressLint({ "NewApi", "LocalSuppress" }) 
	private void bigTextStyle() {//call in jelly bean
		
		NotificationManager mNotificationManager =
				    (NotificationManager) mContext.getSystemService(
				        mContext.NOTIFICATION_SERVICE);
			
		Notification.Builder mBuilder =
			        new Notification.Builder(mContext);
			mBuilder.setSmallIcon(mSmalldrawableID);
			mBuilder.setTicker(mNotificationTickerTitle);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setContentTitle(mNotificationContentTitle);
			mBuilder.setContentText(mNotificationContentDesc);
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			mBuilder.setContentIntent(mPendingIntent);
			mBuilder.setAutoCancel(true);
			Notification.BigTextStyle s = new 
					Notification.BigTextStyle(mBuilder);
			s.setSummaryText("and More +");
			s.setBigContentTitle(mNotiExpendedTitle);
			s.bigText(mNotiExpendedDesc);
			
			mBuilder.setStyle(s);
			mNotificationManager.notify(444, mBuilder.build());
			
	}
	

}
