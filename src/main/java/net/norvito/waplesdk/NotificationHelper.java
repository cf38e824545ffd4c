/*
 * Builds and posts one notification from values set on a fresh helper instance. getInstance binds
 * a Context to a new object and the setters fill fields. notify(title, desc) then stores the texts
 * and picks a simple, big-picture or big-text build by API level and the big-style flags. Each
 * build sets the small icon, a brand color, a large icon rendered from the app icon, ticker, time,
 * texts, defaults, content intent and auto-cancel, then posts through NotificationManager. Setters
 * must be called before notify, and deleteNoti cancels by the helper's own notifyId.
 */
package net.norvito.waplesdk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ImageView;

import net.norvito.waple.R;

public class NotificationHelper {
    private Context context;
    private int smallIconRes = R.drawable.net_norvito_waplesdk_ic_notification;
    private int bigPictureRes = 0;
    private int priority = 0;
    /**
     * A post under this id replaces any earlier notification with the same id, and deleteNoti
     * cancels it; each getInstance starts from the shared default.
     */
    private int notifyId = WapleSdkConstants.WAPLE_NOTIFICATION_ID;
    private String tickerTitle = "";
    private String contentTitle = "";
    private String contentText = "";
    private String bigNotiTitle = "";
    private String bigText = "";
    private String summaryDesc = "";
    private PendingIntent pendingIntent;
    private int notifyFlags = 0;
    /**
     * Both flags are set together, and only by the setBigPicture overloads.
     */
    private boolean bigStyleEnabled = false;
    private boolean bigPictureSet =false;
    private Bitmap bigPicture;
    private int defaults = 0;


    private NotificationHelper() {
    }

    /**
     * Not a singleton: each call returns a new helper with default fields, so settings from an
     * earlier instance are not carried over.
     */
    public static NotificationHelper getInstance(Context _context) {
        NotificationHelper helper = new NotificationHelper();
        helper.context = _context;
        return helper;
    }

    public void notify(String title, String desc) {
        this.contentTitle = title;
        this.contentText = desc;

        // ICE_CREAM_SANDWICH is 14 and JELLY_BEAN is 16, so level 15 fails both tests and lands in
        // the final else, getting the simple build like 14 and below.
        if (ApiLevel.SDK <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            buildSimpleNotification();
        } else if (ApiLevel.SDK >= Build.VERSION_CODES.JELLY_BEAN) {
            if (this.bigStyleEnabled) {
                // From 16 up, a set big picture selects the big-picture build; big style without a
                // picture selects big text.
                if (this.bigPictureSet) {
                    buildBigPictureNotification();
                } else {
                    buildBigTextNotification();
                }
            } else {
                buildSimpleNotification();
            }
        } else {
            buildSimpleNotification();
        }
    }


    public void setSmallIcon(int resId) {
        this.smallIconRes = resId;
    }

    /**
     * Stores a resource id that is decoded only if no Bitmap was given, since
     * buildBigPictureNotification prefers the Bitmap field.
     */
    public void setBigPicture(int res) {
        this.bigPictureRes = res;
        this.bigStyleEnabled = true;
        this.bigPictureSet =true;
    }

    public void setNotifyID(int id) {
        this.notifyId = id;
    }

    public void setTickerTitle(String tickerTitle) {
        this.tickerTitle = tickerTitle;
    }

    public void setBigNotiTitle(String bigNotiTitle) {
        this.bigNotiTitle = bigNotiTitle;
    }

    public void setBigPicture(Bitmap bitmap) {
        this.bigPicture = bitmap;
        this.bigStyleEnabled = true;
        this.bigPictureSet = true;
    }

    public void setSummaryDesc(String summaryDesc) {
        this.summaryDesc = summaryDesc;
    }


    /**
     * May stay null, in which case a null content intent is passed to the builder.
     */
    public void setPendingIntent(PendingIntent _pendingIntent) {
        this.pendingIntent = _pendingIntent;
    }

    /**
     * Takes Notification DEFAULT_* flags such as sound or vibration, passed unchanged to
     * setDefaults; 0 adds none.
     */
    public void setDefaults(int _defaults){
        this.defaults = _defaults;
    }

    private void buildSimpleNotification() {
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context);
        mBuilder.setSmallIcon(this.smallIconRes);
        mBuilder.setColor(context.getResources().getColor(R.color.waple_color_0));

        try {
            // The large icon is drawn by rendering an ImageView, with the app icon as background
            // and, below Lollipop, a brand drawable on top.
            Drawable appIcon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo().packageName);

            ImageView v = new ImageView(context);
            v.setBackgroundDrawable(appIcon);

            if (ApiLevel.SDK < Build.VERSION_CODES.LOLLIPOP) {
                v.setImageResource(R.drawable.net_norvito_waplesdk_ic_brand_layout);
            }

            v.setDrawingCacheEnabled(true);
            // Unspecified measure specs let the view take the drawables' own size, and layout must
            // run before the drawing cache holds a bitmap of that size.
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

            // Reached only if the icon lookup succeeded; a NameNotFoundException skips the large
            // icon and the rest of the notification is still posted.
            mBuilder.setLargeIcon(v.getDrawingCache());
        } catch (PackageManager.NameNotFoundException e) {
            //Do nothing
        }

        mBuilder.setTicker(this.tickerTitle);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentTitle(this.contentTitle);
        mBuilder.setContentText(this.contentText);

        //setting sound, vibrate
        mBuilder.setDefaults(defaults);

        mBuilder.setContentIntent(this.pendingIntent);
        // Auto-cancel removes the notification when the user taps it.
        mBuilder.setAutoCancel(true);


        // Reusing notifyId replaces an earlier notification posted with the same id by any helper.
        notificationManager.notify(this.notifyId, mBuilder.build());
    }


    private void buildBigPictureNotification() {
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Preparing bigIcon
        Bitmap bigPicture = this.bigPicture;
        // A Bitmap from setBigPicture(Bitmap) takes precedence; only when it is null is
        // bigPictureRes decoded.
        if (bigPicture == null) {
            // Decoded on each notify, so a later setBigPicture(int) on the same instance shows.
            bigPicture = BitmapFactory.decodeResource(context.getResources(), this.bigPictureRes);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context);
        mBuilder.setSmallIcon(this.smallIconRes);
        mBuilder.setColor(context.getResources().getColor(R.color.waple_color_0));
        try {
            Drawable appIcon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo().packageName);
            ImageView v = new ImageView(context);
            v.setBackgroundDrawable(appIcon);

            if (ApiLevel.SDK < Build.VERSION_CODES.LOLLIPOP) {
                v.setImageResource(R.drawable.net_norvito_waplesdk_ic_brand_layout);
            }

            v.setDrawingCacheEnabled(true);
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            mBuilder.setLargeIcon(v.getDrawingCache());
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        mBuilder.setTicker(this.tickerTitle);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentTitle(this.contentTitle);
        mBuilder.setContentText(this.contentText);

        //setting sound, vibrate
        mBuilder.setDefaults(defaults);
        mBuilder.setContentIntent(this.pendingIntent);
        mBuilder.setAutoCancel(true);

        // The style wraps the same builder and setStyle attaches it before build; the picture
        // shows when the notification is expanded.
        NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle(mBuilder);
        bigPicStyle.setBigContentTitle(this.bigNotiTitle);
        bigPicStyle.setSummaryText(this.summaryDesc);
        bigPicStyle.bigPicture(bigPicture);

        mBuilder.setStyle(bigPicStyle);
        notificationManager.notify(this.notifyId, mBuilder.build());
    }

    /**
     * Uses the framework Notification.Builder instead of the compat one. notify reaches it only at
     * API 16 or above, and the lint suppression covers calls newer than the minimum SDK, such as
     * setColor.
     */
    @SuppressLint({"NewApi", "LocalSuppress"})
    private void buildBigTextNotification() {
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder mBuilder = new Notification.Builder(this.context);
        mBuilder.setSmallIcon(this.smallIconRes);
        mBuilder.setColor(context.getResources().getColor(R.color.waple_color_0));
        try {
            Drawable appIcon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo().packageName);
            ImageView v = new ImageView(context);
            v.setBackgroundDrawable(appIcon);

            if (ApiLevel.SDK < Build.VERSION_CODES.LOLLIPOP) {
                v.setImageResource(R.drawable.net_norvito_waplesdk_ic_brand_layout);
            }

            v.setDrawingCacheEnabled(true);
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            mBuilder.setLargeIcon(v.getDrawingCache());
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        mBuilder.setTicker(this.tickerTitle);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentTitle(this.contentTitle);
        mBuilder.setContentText(this.contentText);

        //setting sound, vibrate
        mBuilder.setDefaults(defaults);

        mBuilder.setContentIntent(this.pendingIntent);
        mBuilder.setAutoCancel(true);

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(mBuilder);
        // The summary line is a fixed literal, not summaryDesc.
        bigTextStyle.setSummaryText("and More +");
        bigTextStyle.setBigContentTitle(this.bigNotiTitle);
        bigTextStyle.bigText(this.bigText);

        mBuilder.setStyle(bigTextStyle);

        notificationManager.notify(444, mBuilder.build());
    }


    /**
     * Cancels only the id this instance holds, so a new helper must be given the same setNotifyID
     * value used when posting.
     */
    public void deleteNoti() {
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(this.notifyId);
    }


}
