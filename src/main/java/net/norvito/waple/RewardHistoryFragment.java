/*
 * Shows the current user's reward records in a list, fetched by a POST request whose reply is
 * decrypted into an array of type, coin and date entries. onCreateView binds the adapter, starts
 * the first load and registers with DataSyncObservable, and onDestroyView unregisters. When
 * DataSyncObservable notifies, update empties the list, redraws it and loads again. The rewards
 * list is shared between the response callback, which fills it, and RewardAdapter, which reads it.
 */
package net.norvito.waple;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.norvito.waplesdk.RequestManager;
import net.norvito.waplesdk.UserKeyHolder;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.WapleSDKJniManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardHistoryFragment extends Fragment implements Observer {

    private RewardAdapter adapter = new RewardAdapter();

    /**
     * Backing list for RewardAdapter; it is cleared and refilled but never reassigned, so the
     * adapter always reads the current object.
     */
    private ArrayList<RewardItem> rewards = new ArrayList<>();

    @Override
    public void update(Observable o, Object arg) {
        // Only DataSyncObservable notices trigger a reload; the list is emptied first, so old rows
        // disappear until the new reply arrives.
        if(o instanceof DataSyncObservable) {
            if (rewards != null)
                rewards.clear();

            if(adapter != null)
                adapter.notifyDataSetChanged();

            loadRewards();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DataSyncObservable.getInstance().deleteObserver(this);
    }

    public static RewardHistoryFragment newInstance() {
        return new RewardHistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_reward_history, container, false);

        final ListView mListView = (ListView) v.findViewById(R.id.listView2);
        mListView.setAdapter(adapter);

        loadRewards();

        // Registered after the first load is queued; any later sync notice starts another load
        // through update.
        DataSyncObservable.getInstance().addObserver(this);
        return v;
    }

    class RewardViewHolder{
        public TextView typeText;
        public TextView coinText;
        public TextView dateText;
    }

    private void loadRewards(){
        // The reply is JSON whose "i" field holds encrypted text, decrypted with the stored user
        // key into an object whose "a" array lists the records.
        com.android.volley.toolbox.StringRequest reward_request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, WapleSDKJniManager.getRewardUrl(getContext()), new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String encrypted = json.getString("i");
                    String decrypted = WapleCrypto.decrypt(getActivity(), UserKeyHolder.getUserKey(getContext()), encrypted);
                    JSONArray array = new JSONObject(decrypted).getJSONArray("a");
                    // An empty array leaves the current list in place; otherwise the old entries
                    // are removed before the new ones are added.
                    if(array.length() > 0) {
                        rewards.clear();
                    }
                    for (int i = 0; i < array.length(); i++){
                        // Each hyphen in regdate becomes a dot; as a regex, "-" matches only a
                        // literal hyphen here.
                        rewards.add(new RewardItem(array.getJSONObject(i).getInt("type"), array.getJSONObject(i).getInt("coin"), array.getJSONObject(i).getString("regdate").replaceAll("-",".")));
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e){
                    e.printStackTrace();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            // Network failures change nothing, so the list keeps its last contents.
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {

            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // "a" carries the user key encrypted with the server-side public key, sent on
                // every request.
                params.put("a", WapleCrypto.rsaEncrypt(getContext(), WapleCrypto.getServerSidePublicKey(), UserKeyHolder.getUserKey(getContext())));

                JSONObject userinfoJson = new JSONObject();
                AccountDao.AccountInfo accountInfo = AccountDao.getInstance().getAccount(getContext());
                // Without a stored account "b" is left out; with one, {"userid": id} is encrypted
                // with the user key and sent as "b".
                if(accountInfo != null) {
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
        // Volley delivers both listeners on the main thread, where notifyDataSetChanged is allowed
        // to run.
        RequestManager.getRequestQueue().add(reward_request);
    }

    private class RewardAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return rewards.size();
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
            // Only a newly inflated row gets a holder; reused rows keep the one set here.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.rewarditem_layout, null);

                RewardViewHolder holder = new RewardViewHolder();
                holder.typeText = (TextView) convertView.findViewById(R.id.Type_txt);
                holder.coinText = (TextView) convertView.findViewById(R.id.Coin_txt);
                holder.dateText = (TextView) convertView.findViewById(R.id.Date_txt);

                convertView.setTag(holder);
            }

            RewardViewHolder holder_re = (RewardViewHolder)convertView.getTag();

            // Maps the known type codes to labels. Other codes show no label.
            if(rewards.get(position).type == 0){
                holder_re.typeText.setText(getContext().getString(R.string.reward_type_wifi));
            }else if(rewards.get(position).type == 1){
                holder_re.typeText.setText(getContext().getString(R.string.reward_type_reward));
            }else if(rewards.get(position).type == 2){
                holder_re.typeText.setText(getContext().getString(R.string.reward_type_wifiad));
            }else if(rewards.get(position).type == -1){
                holder_re.typeText.setText(getContext().getString(R.string.reward_type_withdraw));
            }else if(rewards.get(position).type == 10){
                holder_re.typeText.setText(getContext().getString(R.string.reward_type_invite));
            }else if(rewards.get(position).type == 11){
                holder_re.typeText.setText(getContext().getString(R.string.reward_type_post));
            }else if(rewards.get(position).type == 12){
                holder_re.typeText.setText(getContext().getString(R.string.reward_type_review));
            }else if(rewards.get(position).type == 13) {
                holder_re.typeText.setText(getContext().getString(R.string.reward_type_attendance));
            }else if(rewards.get(position).type == -10) {
                holder_re.typeText.setText(getContext().getString(R.string.reward_type_delete));
            }else if(rewards.get(position).type == -12) {
                holder_re.typeText.setText(getContext().getString(R.string.reward_type_reject));
            }else {
                holder_re.typeText.setText("");
            }

            // Types -1 and -10 show a minus sign and all others a plus: coin 50 with type -1 reads
            // "- 50", with type 1 "+ 50".
            if(rewards.get(position).type == -1 || rewards.get(position).type == -10)
                holder_re.coinText.setText(String.format("- %d", rewards.get(position).coin));
            else
                holder_re.coinText.setText(String.format("+ %d", rewards.get(position).coin));
            holder_re.dateText.setText(rewards.get(position).date);

            return convertView;
        }
    }

    /**
     * One reward record as parsed from the reply; date already has dots in place of hyphens.
     */
    class RewardItem{
        int type;
        int coin;
        String date;

        RewardItem(int type, int coin, String date){
            this.type = type;
            this.coin = coin;
            this.date = date;
        }
    }
}
