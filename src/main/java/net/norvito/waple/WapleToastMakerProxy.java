/*
 * Shows short, horizontally centered toasts with a custom alert layout through one shared instance
 * and one reused Toast. The context and the Toast are captured on the first getInstance call, and
 * later contexts passed in are ignored. Each showToast replaces the shared Toast's view and shows
 * it again.
 */
package net.norvito.waple;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class WapleToastMakerProxy {
	private static WapleToastMakerProxy inst;
	private static Toast mToast;
	private static Context mContext;
	private WapleToastMakerProxy(){
	}
	
	public static WapleToastMakerProxy getInstance(Context context){
		if( WapleToastMakerProxy.mContext == null )
			WapleToastMakerProxy.mContext = context;
		if( WapleToastMakerProxy.inst == null )
			WapleToastMakerProxy.inst = new WapleToastMakerProxy();					
		if( WapleToastMakerProxy.mToast == null )
			WapleToastMakerProxy.mToast = new Toast(context);
		return WapleToastMakerProxy.inst;
	}
	public void showToast(String content){
		View alert = View.inflate(WapleToastMakerProxy.mContext,R.layout.alert, null );
		((TextView)alert.findViewById(R.id.alert_content)).setText(content);	
		mToast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 300);
		mToast.setView(alert);
		mToast.setDuration(Toast.LENGTH_SHORT);
		mToast.show();
	}
}
