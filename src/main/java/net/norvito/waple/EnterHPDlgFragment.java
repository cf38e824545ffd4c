/*
 * Shows a dialog with a phone number field and two buttons. Pressing dlg_new_1 with a non-empty
 * number builds JSON holding the gift type and the number. It posts this to the giftphone endpoint
 * with two parts: a is the stored user key RSA-encrypted under the server's public key, and b is
 * the JSON encrypted with that user key. A toast then reports the reply's status. Any other click
 * only dismisses the dialog.
 */
package net.norvito.waple;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.SharedPrefs;

/**
 * Phone number for a stamp-card gift (type 1: the 5th stamp, 2: the full card), sent to the stamp server.
 */
public class EnterHPDlgFragment extends DialogFragment implements View.OnClickListener {
    private Context mContext = null;
    private int mType;
    private EditText mHpEdit;

    /**
     * Context and type go into fields, not fragment arguments, so they are set only on this path.
     */
    public static EnterHPDlgFragment newInstance(Context context, int type) {
        EnterHPDlgFragment f = new EnterHPDlgFragment();
        f.mContext = context;
        f.mType = type;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_enter_hp, container, false);
        mHpEdit = (EditText) view.findViewById(R.id.enter_hp_edit);
        view.findViewById(R.id.dlg_new_1).setOnClickListener(this);
        view.findViewById(R.id.dlg_new_5).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dlg_new_1) {
            // An empty field returns before dismissing, so the dialog stays open and nothing is
            // sent.
            if (mHpEdit.getText().length() == 0) {
                return;
            }
            try {
                JSONObject obj = new JSONObject();
                obj.put("type", mType);
                obj.put("hp", mHpEdit.getText().toString());
                RequestParams rp = new RequestParams();
                // Both parts rely on SP_USERKEY: a carries it for the server, b is the JSON
                // encrypted with that same key.
                rp.put("a", WapleCrypto.rsaEncrypt(mContext, WapleCrypto.getServerSidePublicKey(),
                        SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY")));
                rp.put("b", WapleCrypto.encrypt(mContext, SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY"), obj.toString()));
                new AsyncHttpClient().post(mContext.getString(R.string.waple_server_url) + "giftphone?", rp, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Status 0 gives the success text; a missing status reads as -1 and, like
                        // any other value, gives the other text. Only a JSON success is handled,
                        // so a failed request shows no toast.
                        WapleToastMakerProxy.getInstance(mContext).showToast(mContext.getString(
                                response.optInt("status", -1) == 0 ? R.string.gift_step_se : R.string.gift_step_re));
                    }
                });
            } catch (Exception e) {
                // Any JSON or encryption error is printed and the dialog still closes below.
                e.printStackTrace();
            }
        }
        // Runs for every click once the request is queued, so the toast may appear after the
        // dialog is gone.
        dismissAllowingStateLoss();
    }
}
