/*
 * Displays messages as short toasts built from a custom layout. One shared Toast is reused, and
 * its view is replaced on each call. getInstance must run first, because it creates that Toast.
 */
package net.norvito.waplesdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.norvito.waple.R;

public class ToastHelper {
	
	private static ToastHelper instance;
	
	private static Context context;
	private static Toast toast;
	
	private ToastHelper() {}
	
	/**
	 * Keeps only the first non-null context it receives. A later call with a different context
	 * does not change the context showToast inflates with.
	 */
	public static ToastHelper getInstance(Context context) {
		
		if (ToastHelper.context == null) {
			ToastHelper.context = context;
		}
		
		if (instance == null) {
			instance = new ToastHelper();
		}
		
		if (toast == null) {
			toast = new Toast(context);
		}
		
		return instance;
	}
	
	public void showToast(String msg) {
		View view = View.inflate(context, R.layout.net_norvito_waplesdk_toast_layout, null);
		TextView txt = (TextView)view.findViewById(R.id.net_norvito_waplesdk_textView);
		txt.setText(msg);
		
		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 300);
		toast.setView(view); 
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
}
