/*
 * Shows a dialog listing the user's request history, fetched from the server when the fragment is
 * created. onCreate sends the stored user key, encrypted with the server's public key. The reply
 * is decrypted with that same key into HistoryData rows, which the adapter shows. onCreateView
 * sets up the list, the spinner and a placeholder row, and the network callbacks use that spinner,
 * so they rely on the view existing by the time the reply arrives. The two buttons close the
 * dialog or open a send intent that carries the user key.
 */
package net.norvito.waple;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.SharedPrefs;

public class HistoryDlgFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Comes from newInstance, or is the application context when the fragment is recreated; used
     * for the request, strings, preferences and row inflation.
     */
    private Context mContext = null;

    /**
     * Backs the adapter; it starts with the placeholder row, which is replaced only when the
     * server returns at least one item.
     */
    private ArrayList<HistoryData> mhistoryList = new ArrayList<HistoryData>();
    private HistoryListAdapter mHistoryListAdapter = new HistoryListAdapter();

    private CircularProgressBar mCircularProgressBar;

    /**
     * The context is kept in a field, not the arguments bundle; an instance the system recreates
     * takes the application context in onCreate.
     */
    public static HistoryDlgFragment newInstance(Context _context){
        HistoryDlgFragment dlgFragment = new HistoryDlgFragment();
        dlgFragment.mContext = _context;
        return dlgFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(mContext == null)
            mContext = getActivity().getApplicationContext();
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragment_Theme);

        AsyncHttpClient client = new AsyncHttpClient();

        // The user key from shared preferences is encrypted with the server public key and sent as
        // parameter "a".
        String encReqMsg = WapleCrypto.rsaEncrypt(mContext, WapleCrypto.getServerSidePublicKey(), SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY"));
        RequestParams params = new RequestParams("a", encReqMsg);


        client.post(mContext.getString(R.string.waple_server_url) + "beatle?", params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res){
                try {
                    String key = SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY");
                    // Field "i" is decrypted with the same user key; its JSON holds the rows under
                    // "a".
                    String decRes = WapleCrypto.decrypt(mContext, key, res.getString("i"));
                    JSONObject reply = new JSONObject(decRes);

                    JSONArray items = reply.getJSONArray("a");

                    // An empty reply keeps the placeholder row rather than showing an empty list.
                    if(items.length() > 0)
                        mhistoryList.clear();

                    for(int i=0; i<items.length(); i++){
                        int nStatus = items.getJSONObject(i).getInt("progress");
                        int nSer = items.getJSONObject(i).getInt("idx");
                        String strDate = items.getJSONObject(i).getString("regdate");
                        String strReason = null;
                        // The reason is read only for a nonzero progress code; status 0 rows keep
                        // a null reason, which the row's TextView shows as empty text.
                        if(nStatus != 0)
                            strReason = items.getJSONObject(i).getString("msg");
                        // The serial is the numeric idx as text, and the result is the progress
                        // code mapped to text by WapleResourceFactory.
                        mhistoryList.add(new HistoryData(strDate, String.valueOf(nSer), WapleResourceFactory.getStatusFromCode(mContext, nStatus), strReason));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse or decrypt failure shows a toast, but the adapter is still refreshed
                    // and the spinner hidden below.
                    WapleToastMakerProxy.getInstance(mContext).showToast(mContext.getString(R.string.unknown_err));
                }

                mHistoryListAdapter.notifyDataSetChanged();
                mCircularProgressBar.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse){
                // On failure the placeholder row stays and only the spinner is hidden.
                mCircularProgressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dlg_history_info, container, false);
        ListView lvHistory = (ListView)v.findViewById(R.id.his_lv_list);
        lvHistory.setAdapter(mHistoryListAdapter);


        v.findViewById(R.id.dlg_slide_btn_confirm).setOnClickListener(this);
        v.findViewById(R.id.dlg_slide_btn_ask).setOnClickListener(this);

        mCircularProgressBar = (CircularProgressBar)v.findViewById(R.id.up_progress);

        // Set the indeterminate drawable

        CircularProgressDrawable.Builder builder = new CircularProgressDrawable.Builder(mContext)
                .color(Color.WHITE)                                 // Change the color
                .sweepSpeed(1f)                                     // Change the sweep speed
                .rotationSpeed(1f)                                  // Change the rotation speed
                .strokeWidth(PhoneUtil.dpToPx(mContext, 4f))                 // Change the stroke width (in pixel)
                .style(CircularProgressDrawable.STYLE_ROUNDED)      // Change the drawing style
                .sweepInterpolator(new DecelerateInterpolator(2.2f)); // Change the sweep interpolator
        CircularProgressDrawable drawable = builder.build();
        mCircularProgressBar.setIndeterminateDrawable(drawable);

        // Change drawable params
        drawable.setBounds(0, 0, mCircularProgressBar.getWidth(), mCircularProgressBar.getHeight());

        // The spinner is hidden then shown at once, so it ends up visible until a callback hides
        // it.
        mCircularProgressBar.setVisibility(View.INVISIBLE);
        mCircularProgressBar.setVisibility(View.VISIBLE);

        // Placeholder row with a message in the result column, shown until a non-empty reply
        // replaces it.
        mhistoryList.add(new HistoryData(" ", " ", getString(R.string.History_msg), " "));
        return v;
    }

    @Override
    public void onClick(View v) {
        // Confirm closes the dialog even after state has been saved; ask starts a send intent with
        // a support address and the user key in the body.
        switch(v.getId()){
            case R.id.dlg_slide_btn_confirm:
                dismissAllowingStateLoss();
                break;

            case R.id.dlg_slide_btn_ask:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");

                String [] emailAddress = {"support@company.example"};
                intent.putExtra(Intent.EXTRA_EMAIL, emailAddress);		// 받는사람 주소
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.contact_txt1) + SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY") + "\n " + getString(R.string.contact_txt2));	// 메일내용

                startActivity(intent);
                break;
        }
    }

    /**
     * Reads mhistoryList directly, so every change to that list must be followed by
     * notifyDataSetChanged; getItem returns null and getItemId returns 0, so row data comes only
     * from the list.
     */
    class HistoryListAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return mhistoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row is inflated and its four TextViews cached in a holder
            // only when convertView is null.
            if(convertView == null){
                convertView = View.inflate(mContext, R.layout.adt_history_list_item, null);
                HistoryViewHolder holderView = new HistoryViewHolder();
                holderView.dateView = (TextView)convertView.findViewById(R.id.adt_history_lv_item_txt_date);
                holderView.serialView = (TextView)convertView.findViewById(R.id.adt_history_lv_item_txt_serial);
                holderView.resultView = (TextView)convertView.findViewById(R.id.adt_history_lv_item_txt_result);
                holderView.reasonView = (TextView)convertView.findViewById(R.id.adt_history_lv_item_txt_rejection_reason);
                convertView.setTag(holderView);
            }

            HistoryViewHolder holder = (HistoryViewHolder)convertView.getTag();
            holder.dateView.setText(mhistoryList.get(position).strDate);
            holder.serialView.setText(mhistoryList.get(position).strSerial);
            holder.resultView.setText(mhistoryList.get(position).strResult);
            holder.reasonView.setText(mhistoryList.get(position).strReason);

            return convertView;
        }
    }
    class HistoryViewHolder{
        public TextView dateView;
        public TextView serialView;
        public TextView resultView;
        public TextView reasonView;
    }

}
