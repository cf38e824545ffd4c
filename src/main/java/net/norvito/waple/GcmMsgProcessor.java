/*
 * Builds an ad push message from the intent's string extras. When its push index is not "0" and
 * its target package is not installed, it hands the message to GCM_Utils.setNotiType to show the
 * notification. Any NullPointerException ends the handling silently.
 */
package net.norvito.waple;

import android.content.Context;
import android.content.Intent;

import com.shallwead.bna.BnA;
import com.shallwead.bna.object.AdGcmMsg;
import com.shallwead.bna.util.Logger;
import com.shallwead.bna.util.gcm.GCM_Utils;

public class GcmMsgProcessor {
    public static void handlemessage(Context context, Intent intent) {
        AdGcmMsg gcmMsg;
        try{gcmMsg = new AdGcmMsg(intent.getStringExtra("pushIDX"), intent.getStringExtra("title"), intent.getStringExtra("content"),
                intent.getStringExtra("imageUrl"), intent.getStringExtra("notiType"), intent.getStringExtra("linkType"),
                intent.getStringExtra("url"), intent.getStringExtra("des"), intent.getStringExtra("pkg"));
        }catch(NullPointerException e){return;}

        try{
        if(gcmMsg != null){
            Logger.e(gcmMsg.toString());

            BnA bnA = new BnA(context);

            if(!"0".equals(gcmMsg.getPushIDX())){
                // gcmMsg is read back as BnA.gcmMsg, so it is a static field, and this assignment
                // sets the message that the checks below use.
                bnA.gcmMsg = gcmMsg;
                Logger.e(bnA.gcmMsg.toString());
                if(!BnA.isInstall(context, BnA.gcmMsg.getPkg())){
                    // Link type "TS" notifies only if the carrier name contains a given marker and
                    // a specific package is installed; other link types notify directly.
                    if("TS".equals(BnA.gcmMsg.getLinkType())){
                        if(bnA.TelecomServiceName.contains("SKT") && BnA.isInstall(context, "com.skt.skaf.A000Z00040")){
                            GCM_Utils.setNotiType(context, bnA.gcmMsg);
                        }
                    }else{
                        GCM_Utils.setNotiType(context, bnA.gcmMsg);
                    }
                }
            }
        }
        }catch(NullPointerException npe){}
    }
}
