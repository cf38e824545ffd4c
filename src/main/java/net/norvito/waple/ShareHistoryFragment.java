/*
 * Lists the user's shared network entries (idx, SSID, date) and lets the user check rows and ask
 * the server to delete them. loadShares posts a request, decrypts the reply and refills shares,
 * and ShareAdapter binds each entry to a row with a checkbox. Checking any row shows an indefinite
 * Snackbar whose action sends the checked idx values to the delete endpoint, then unchecks every
 * row. A status 0 reply calls DataSyncObservable.syncData, which reaches update here and reloads
 * the list. The Snackbar view's visibility doubles as the flag for whether its action is already
 * set.
 */
package net.norvito.waple;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.rey.material.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.norvito.waplesdk.RequestManager;
import net.norvito.waplesdk.ToastHelper;
import net.norvito.waplesdk.UserKeyHolder;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.WapleSDKJniManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareHistoryFragment extends Fragment implements Observer {

    /**
     * Filled by loadShares and read by ShareAdapter; each item's isChecked holds the checkbox
     * state so it outlives row reuse.
     */
    ArrayList<ShareItem> shares = new ArrayList<>();
    ShareAdapter adapter = new ShareAdapter();

    /**
     * Created once in onCreateView and hidden at first; it is shown and hidden both by its view's
     * visibility and by show and dismiss.
     */
    private Snackbar snackbar;

    public static ShareHistoryFragment newInstance() {
        return new ShareHistoryFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DataSyncObservable.getInstance().deleteObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_share_history, container, false);
        final ListView mListView = (ListView) v.findViewById(R.id.listView3);

        mListView.setAdapter(adapter);

        View headerText = v.findViewById(R.id.textView25);
        // A TextView set to marquee ellipsizing only scrolls while selected.
        headerText.setSelected(true);

        loadShares();

        // Built on the activity's content view, so getActivity must be non-null here;
        // LENGTH_INDEFINITE keeps it up until dismissed.
        snackbar = Snackbar
                .make(getActivity().findViewById(android.R.id.content), getString(R.string.snackbar_dalete_title), Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setVisibility(View.INVISIBLE);

        // Registered after the first load; a later syncData call reloads through update.
        DataSyncObservable.getInstance().addObserver(this);
        return v;
    }

    private void loadShares(){
        com.android.volley.toolbox.StringRequest request_get_my_share = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, WapleSDKJniManager.getSharehistoryUrl(getContext()), new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);

                    // The reply's "i" field is decrypted with the user key into an object whose
                    // "a" array holds idx, ssid and regdate for each entry.
                    String encrypted = json.getString("i");
                    String decrypted = WapleCrypto.decrypt(getContext(), UserKeyHolder.getUserKey(getContext()), encrypted);
                    JSONObject decoded_json = new JSONObject(decrypted);

                    JSONArray array = decoded_json.getJSONArray("a");

                    // Cleared even when the new array is empty; new items start with isChecked
                    // false, so earlier checks are lost on reload.
                    shares.clear();
                    for (int i = 0; i < array.length(); i++) {
                        ShareItem item = new ShareItem();
                        item.IDX = array.getJSONObject(i).getString("idx");
                        item.SSID = array.getJSONObject(i).getString("ssid");
                        // replace works on plain text, turning each hyphen in regdate into a dot.
                        item.date = array.getJSONObject(i).getString("regdate").replace("-", ".");
                        shares.add(item);
                    }

                    adapter.notifyDataSetChanged();

                } catch (JSONException e){
                    e.printStackTrace();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // isResumed guards the toast, since getActivity and getString need the fragment
                // attached.
                if (isResumed())
                    ToastHelper.getInstance(getActivity()).showToast(getString(R.string.unknown_err));
            }
        }){
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                // "a" carries the user key encrypted with the server-side public key.
                params.put("a", WapleCrypto.rsaEncrypt(getContext(), WapleCrypto.getServerSidePublicKey(), UserKeyHolder.getUserKey(getContext())));

                AccountDao.AccountInfo accountInfo = AccountDao.getInstance().getAccount(getContext());
                // With no stored account, "b" is not sent.
                if(accountInfo != null) {
                    JSONObject userinfoJson = new JSONObject();
                    try {
                        userinfoJson.put("userid", accountInfo.accountId);
                        params.put("b", WapleCrypto.encrypt(getContext(), UserKeyHolder.getUserKey(getContext()), userinfoJson.toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return params;
            }
        };
        RequestManager.getRequestQueue().add(request_get_my_share);
    }

    class ShareViewHolder{
        public CheckBox checkBox;
        public TextView idText;
        public TextView stateText;
    }

    class ShareAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shares.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.shareitem_layout, null);

                ShareViewHolder holder = new ShareViewHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                holder.idText = (TextView) convertView.findViewById(R.id.Name_txt);
                holder.stateText = (TextView) convertView.findViewById(R.id.State_txt);

                convertView.setTag(holder);
            }

            ShareViewHolder holder_s = (ShareViewHolder) convertView.getTag();
            // The checkbox state is restored from the item because the row view is reused for
            // other positions. The old listener goes first, so restoring doesn't write to the
            // position the view showed before.
            holder_s.checkBox.setOnCheckedChangeListener(null);
            if(shares.get(position).isChecked){
                holder_s.checkBox.setChecked(true);
            }else{
                holder_s.checkBox.setChecked(false);
            }

            // position is captured per bind, so the new listener writes to the item this row shows
            // now.
            holder_s.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    shares.get(position).isChecked = isChecked;

                    // Scans for any checked item: the first hit shows the Snackbar if it is not
                    // visible yet and ends the scan, and finding none hides it. With items 2 and 5
                    // checked and 2 then unchecked, the scan stops at 5 and the Snackbar stays.
                    boolean checking = false;
                    for (int i = 0; i < shares.size(); i++) {
                        if (shares.get(i).isChecked) {
                            // The visibility check keeps the action from being set again each time
                            // another box is checked while the Snackbar is up.
                            if (snackbar != null && snackbar.getView().getVisibility() != View.VISIBLE) {
                                snackbar.setAction(getString(R.string.snackbar_delete_req), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        com.android.volley.RequestQueue requestQueue = RequestManager.getRequestQueue();
                                        // The checked idx values are gathered at click time, not
                                        // when the action was set, so boxes checked later are
                                        // included.
                                        JSONArray idx = new JSONArray();
                                        for(int i = 0; i < shares.size(); i++){
                                            if(shares.get(i).isChecked){
                                                idx.put(shares.get(i).IDX);
                                            }
                                        }

                                        com.android.volley.toolbox.StringRequest wifi_delte_request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, WapleSDKJniManager.getDeleteUrl(getActivity()), new com.android.volley.Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                if (isResumed()) {
                                                    try {
                                                        JSONObject json = new JSONObject(response);
                                                        // Statuses -100, -400 and -1 show their messages; 0
                                                        // confirms the request and triggers a sync, which
                                                        // reloads this list; any other value shows nothing.
                                                        switch (json.getInt("status")) {
                                                            case -100:
                                                                ToastHelper.getInstance(getActivity()).showToast(getString(R.string.notenough_coin));
                                                                break;

                                                            case -400:
                                                                ToastHelper.getInstance(getActivity()).showToast(getString(R.string.userkey_fail));
                                                                break;

                                                            case -1:
                                                                ToastHelper.getInstance(getActivity()).showToast(getString(R.string.unknown_err));
                                                                break;

                                                            case 0:
                                                                ToastHelper.getInstance(getActivity()).showToast(getString(R.string.share_state_delreq));
                                                                DataSyncObservable.getInstance().syncData();
                                                                break;
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }, new com.android.volley.Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(com.android.volley.VolleyError error) {
                                                if (isResumed())
                                                    ToastHelper.getInstance(getActivity()).showToast(getString(R.string.unknown_err));
                                            }
                                        }) {
                                            @Override
                                            protected Map<String, String> getParams() {
                                                Map<String, String> params = new HashMap<String, String>();
                                                // "a" carries the user key encrypted with the
                                                // server-side public key.
                                                params.put("a", WapleCrypto.rsaEncrypt(getActivity(), WapleCrypto.getServerSidePublicKey(), UserKeyHolder.getUserKey(getContext())));

                                                try {
                                                    JSONObject obj = new JSONObject();
                                                    obj.put("wifi_idx", idx);

                                                    AccountDao.AccountInfo accountInfo = AccountDao.getInstance().getAccount(getContext());
                                                    // The body holds the idx array plus either the
                                                    // account id or, without an account, the user key;
                                                    // it is then encrypted with the user key and sent as
                                                    // "b".
                                                    if(accountInfo == null)
                                                        obj.put("userkey", UserKeyHolder.getUserKey(getContext()));
                                                    else
                                                        obj.put("userid", accountInfo.accountId);

                                                    params.put("b", WapleCrypto.encrypt(getActivity(), UserKeyHolder.getUserKey(getContext()), obj.toString()));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                return params;
                                            }
                                        };
                                        requestQueue.add(wifi_delte_request);

                                        // Checks are cleared right after queuing, without waiting
                                        // for the reply; the rebind removes each listener before
                                        // setChecked, so unchecking here does not run the Snackbar
                                        // logic.
                                        for (int i = 0; i < shares.size(); i++) {
                                            shares.get(i).isChecked = false;
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                                snackbar.setActionTextColor(getResources().getColor(R.color.waple_color_0));
                                snackbar.getView().setVisibility(View.VISIBLE);
                                snackbar.show();
                            }

                            checking = true;
                            break;
                        }
                    }

                    // Reached only when the scan found no checked item.
                    if (!checking){
                        snackbar.getView().setVisibility(View.INVISIBLE);
                        snackbar.dismiss();
                    }

                }
            });

            holder_s.idText.setText(shares.get(position).SSID);
            holder_s.stateText.setText(shares.get(position).date);
            return convertView;
        }
    }

    /**
     * idx identifies an entry in the delete request; isChecked exists only on the client and
     * starts false.
     */
    class ShareItem {
        public String IDX;
        public String SSID;
        public String date;

        public boolean isChecked;

    }

    @Override
    public void update(Observable o, Object arg) {
        // Any DataSyncObservable notice reloads the list; the delete flow's status 0 branch is one
        // source of these notices.
        if(o instanceof DataSyncObservable)
            loadShares();
    }
}
