// Stand-in for the ShallWeAd BnA SDK's GCM_Utils: an ad push handed over to be shown is recorded in
// SHOWN (so a test can see it); no ad notification is built and nothing is sent anywhere.
package com.shallwead.bna.util.gcm;

import android.content.Context;

import com.shallwead.bna.object.AdGcmMsg;

import java.util.ArrayList;
import java.util.List;

public class GCM_Utils {
    /** Every ad push handed over, in order. */
    public static final List<AdGcmMsg> SHOWN = new ArrayList<AdGcmMsg>();

    public static void setNotiType(Context context, AdGcmMsg msg) {
        SHOWN.add(msg);
    }
}
