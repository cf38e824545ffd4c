/*
 * Lets the user pick a service region from a spinner. It stores the chosen region's country ISO
 * code as SP_STAMP_LANGUAGE, which the stamp dialog reads to choose its banner, share link and
 * stamp layout. The spinner lists a prompt entry followed by the countries of
 * SvcRegionMgr.mSvcRegionList in order, so every spinner position is one more than its list index.
 */
package net.norvito.waple;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import net.norvito.waplesdk.SharedPrefs;

public class StampDummyFragment extends DialogFragment {

    /**
     * Set by newInstance. It is null after recreation, and then onCreate uses the application
     * context.
     */
    private Context mContext;

    public static StampDummyFragment newInstance(Context context) {
        StampDummyFragment f = new StampDummyFragment();
        f.mContext = context;
        return  f;
    }

    /**
     * Backs the spinner. Index 0 holds the prompt, so it has one more entry than the region list.
     */
    private ArrayList<String> mData = new ArrayList<>();
    private Spinner mSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);
        if(mContext == null)
            mContext = getActivity().getApplicationContext();
    }

    /**
     * Drop-down rows reuse convertView when one is given, take their text from mData and color it
     * with R.color.menu_txt_selector_race.
     */
    private class SvcSpinnerAdapter extends ArrayAdapter<String> {
        public SvcSpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inf = LayoutInflater.from(mContext);
                convertView = inf.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }

            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            tv.setText(mData.get(position));
            tv.setTextColor(StampDummyFragment.this.mContext.getResources().getColor(R.color.menu_txt_selector_race));

            return convertView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.stamp_dummy_fragment, container, false);

        v.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StampDummyFragment.this.dismissAllowingStateLoss();
            }
        });
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        v.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the prompt entry, not a region
                if(mSpinner.getSelectedItemPosition() == 0) {
                    WapleToastMakerProxy.getInstance(mContext)
                        .showToast(StampDummyFragment.this.getString(R.string.err_select_cc));
                } else {
                    // Subtracts one to skip the prompt entry; for example, choosing position 3
                    // stores the ISO code of list entry 2.
                    SharedPrefs.putStringSharedPreference(mContext, "SP_STAMP_LANGUAGE",
                            SvcRegionMgr.mSvcRegionList.get(mSpinner.getSelectedItemPosition()-1).mCountryIso);
                    StampDummyFragment.this.dismissAllowingStateLoss();
                }
            }
        });

        // Filled here so the prompt and the countries line up with the positions the confirm
        // button reads.
        mData.add(getString(R.string.country));
        for(int i = 0;i < SvcRegionMgr.mSvcRegionList.size();i++)
            mData.add(SvcRegionMgr.mSvcRegionList.get(i).mCountry);

        mSpinner = (Spinner) v.findViewById(R.id.lang_spinner);
        SvcSpinnerAdapter dataAdapter = new SvcSpinnerAdapter(mContext, android.R.layout.simple_spinner_dropdown_item, mData);
        mSpinner.setAdapter(dataAdapter);

        return v;
    }
}
