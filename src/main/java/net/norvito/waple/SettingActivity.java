/*
 * Builds the settings screen: a region spinner saved as SP_STAMP_LANGUAGE, two switches backed by
 * boolean preferences, installed and latest version with an update button, a cache-clearing
 * dialog, and a three-way connection dialog. Spinner labels come from SvcRegionMgr.mSvcRegionList;
 * if that list is empty, the spinner holds only the prompt. onCreate sets each control from
 * preferences before attaching listeners. onCheckedChanged and the dialog callbacks then write
 * preferences or call WapleSdkManager. The version check is an asynchronous Volley GET whose
 * callback updates the same views later.
 */
package net.norvito.waple;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.ppamorim.dragger.DraggerPosition;
import com.github.ppamorim.dragger.DraggerActivity;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Spinner;
import com.rey.material.widget.Switch;

import java.util.ArrayList;

import net.norvito.waplesdk.WapleSDKJniManager;
import net.norvito.waplesdk.RequestManager;
import net.norvito.waplesdk.WapleDatabase;
import net.norvito.waplesdk.WapleSdkConstants;
import net.norvito.waplesdk.WapleSdkManager;
import net.norvito.waplesdk.ToastHelper;
import net.norvito.waplesdk.SharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the listener for both switches, and onCheckedChanged tells them apart by view
 * id.
 */
public class SettingActivity extends DraggerActivity implements Switch.OnCheckedChangeListener {

    /**
     * Spinner labels. Index 0 is a prompt entry, and index n+1 is region n of
     * SvcRegionMgr.mSvcRegionList.
     */
    private ArrayList<String> regionNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Zero animation ids turn off the transition into this screen.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        setDraggerPosition(DraggerPosition.RIGHT);
        setSlideEnabled(false);

        final Spinner spinner = (Spinner) findViewById(R.id.Country_spinner);
        regionNames.add(getString(R.string.svcregion_choose));
        for (int i = 0; i < SvcRegionMgr.mSvcRegionList.size(); i++) {
            regionNames.add(SvcRegionMgr.mSvcRegionList.get(i).mCountry);
        }

        spinner.setAdapter(new ArrayAdapter<>(SettingActivity.this, R.layout.row_spn_dropdown, regionNames));
        spinner.setOnItemClickListener(new Spinner.OnItemClickListener() {
            @Override
            public boolean onItemClick(Spinner parent, View view, int position, long id) {
                if (position == 0) {
                    return true;   // title clicked, but no action
                }

                // Example: position 3 stores the ISO code of region 2.
                int regionIndex = position - 1;
                SharedPrefs.putStringSharedPreference(SettingActivity.this, "SP_STAMP_LANGUAGE", SvcRegionMgr.mSvcRegionList.get(regionIndex).mCountryIso);
                return true;
            }
        });

        // Restores the saved choice by selecting the first region whose ISO code matches, ignoring
        // case, at index i + 1 to skip the prompt. With no match, the spinner keeps its prompt.
        for (int i = 0; i < SvcRegionMgr.mSvcRegionList.size(); i++) {
            if (SharedPrefs.getStringSharedPreference(SettingActivity.this, "SP_STAMP_LANGUAGE").equalsIgnoreCase(SvcRegionMgr.mSvcRegionList.get(i).mCountryIso)) {
                spinner.setSelection(i + 1);
                break;
            }
        }

        findViewById(R.id.Close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        // SP_WEAK_SIGNAL_ON maps straight to the switch, while SP_AGENCY_HIDE below is inverted
        // (checked while false). Both switches get their starting state before their listeners are
        // attached, so this setup does not run onCheckedChanged.
        if (!SharedPrefs.getbooleanSharedPreference(this, "SP_WEAK_SIGNAL_ON")) {
            ((Switch) findViewById(R.id.Weak_switch)).setChecked(false);
        } else {
            ((Switch) findViewById(R.id.Weak_switch)).setChecked(true);
        }

        if (!SharedPrefs.getbooleanSharedPreference(this, "SP_AGENCY_HIDE")) {
            ((Switch) findViewById(R.id.Agency_swtich)).setChecked(true);
        } else {
            ((Switch) findViewById(R.id.Agency_swtich)).setChecked(false);
        }

        ((Switch) findViewById(R.id.Weak_switch)).setOnCheckedChangeListener(this);
        ((Switch) findViewById(R.id.Agency_swtich)).setOnCheckedChangeListener(this);

        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.Curver_txt)).setText(pi.versionName);

        // Fetches JSON whose version field is compared, part by part, with the installed
        // versionName.
        RequestManager.getRequestQueue().add(new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, WapleSDKJniManager.getVersionCheckUrl(SettingActivity.this),
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String string) {

                        try {
                            JSONObject jsonObject = new JSONObject(string);
                            String newVersion = jsonObject.getString("version");
                            // split takes a regex, so the dot is escaped; 2.1.0 becomes the parts
                            // 2, 1 and 0.
                            String[] newVerCode = newVersion.split("\\.");

                            // The outer pi is assigned twice, so it is not effectively final and
                            // cannot be used inside this anonymous class; the package info is read
                            // again here.
                            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);

                            String[] curVerCode = pi.versionName.split("\\.");

                            ((TextView) findViewById(R.id.Newver_txt)).setText(jsonObject.getString("version"));

                            // compare major, then minor, then patch
                            int verDiff = Integer.parseInt(newVerCode[0]) - Integer.parseInt(curVerCode[0]);
                            // Parts are compared as numbers, so 1.10.0 is newer than 1.9.3 (10 - 9
                            // = 1). A version without three numeric dot-separated parts leaves the
                            // update message as it is.
                            if (verDiff == 0) verDiff = Integer.parseInt(newVerCode[1]) - Integer.parseInt(curVerCode[1]);
                            // Example: server 1.2.5 against installed 1.2.3 gives 0, then 0, then
                            // 2, so the update path runs. 1.2.3 against 1.2.3 ends at 0 and takes
                            // the already-current path.
                            if (verDiff == 0) verDiff = Integer.parseInt(newVerCode[2]) - Integer.parseInt(curVerCode[2]);

                            // A reply that arrives while the activity is finishing falls to the
                            // else branch. That branch also resets Newver_txt to the installed
                            // version.
                            if (verDiff > 0 && !isFinishing()) {

                                ((TextView) findViewById(R.id.Update_msg)).setText(getString(R.string.setting_update_need));
                                findViewById(R.id.Update_btn).setVisibility(View.VISIBLE);
                                findViewById(R.id.Update_btn).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The launch intent only checks that package; when it is
                                        // found, a market details intent for this app is started
                                        // in a new task instead.
                                        Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.vending");
                                        if (intent != null) {
                                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.norvito.waple"));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    }
                                });
                            }  else {
                                ((TextView) findViewById(R.id.Update_msg)).setText(getString(R.string.setting_update_already));
                                ((TextView) findViewById(R.id.Newver_txt)).setText(pi.versionName);
                            }
                        } catch (JSONException | PackageManager.NameNotFoundException | IndexOutOfBoundsException | NumberFormatException e) {
                            // Newver_txt has already been set by this point, so a version that
                            // fails to parse still shows the server's text.
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
              // A network failure leaves the version fields and update controls as the layout
              // defines them.
              @Override
              public void onErrorResponse(com.android.volley.VolleyError volleyError) {

              }
          }
        ));



        // On confirmation, runs the SQL returned by WapleSDKJniManager.getCacheMgrSql against
        // WapleDatabase, then shows a toast; the negative action only dismisses.
        findViewById(R.id.Delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        WapleDatabase.getInstance(SettingActivity.this).execSQL(WapleSDKJniManager.getCacheMgrSql(SettingActivity.this));
                        ToastHelper.getInstance(SettingActivity.this).showToast(getString(R.string.cache_del_complete));
                        super.onPositiveActionClicked(fragment);
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        super.onNegativeActionClicked(fragment);
                    }
                };

                builder.message(getResources().getString(R.string.confirm_cache))
                        .title(getResources().getString(R.string.title_cache))
                        .positiveAction(getResources().getString(R.string.dialog_agree))
                        .negativeAction(getResources().getString(R.string.dialog_disagree));

                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getSupportFragmentManager(), null);
            }
        });

        // Marks these views selected; a TextView scrolls marquee text only while selected.
        findViewById(R.id.textView10).setSelected(true);
        findViewById(R.id.view4).setSelected(true);
        findViewById(R.id.textView).setSelected(true);

        // Opens a three-choice dialog whose choice is applied only when the positive action is
        // pressed.
        findViewById(R.id.AutoConn_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
                    // ids and radio share indexes, and onPositiveActionClicked acts on index 0,
                    // index 2, or anything else.
                    private int[] ids = {
                            R.id.auto_none,
                            R.id.auto_semi,
                            R.id.auto_full
                    };

                    private RadioButton[] radio = new RadioButton[3];

                    @Override
                    protected void onBuildDone(Dialog dialog) {
                        // Widens the dialog to the screen width, while its height follows the
                        // content.
                        dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                        for(int i=0; i < ids.length; i++) {
                            radio[i] = (RadioButton) dialog.findViewById(ids[i]);
                            // Each click unchecks any other checked button, leaving at most one
                            // set; the clicked button itself is left alone.
                            radio[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    for (int i = 0; i < ids.length; i++) {
                                        if (radio[i].isChecked() && radio[i].getId() != v.getId()) {
                                            radio[i].setChecked(!radio[i].isChecked());
                                        }
                                    }
                                }
                            });
                        }

                        // Starting state is index 2 when AUTO_CONNECT is set, otherwise index 1.
                        // DONOT_NOTI, checked next, overrides both with index 0.
                        if(SharedPrefs.getbooleanSharedPreference(getApplicationContext(), WapleSdkConstants.AUTO_CONNECT)) {
                            radio[2].setChecked(true);
                            radio[1].setChecked(false);
                            radio[0].setChecked(false);
                        } else {
                            radio[1].setChecked(true);
                            radio[0].setChecked(false);
                            radio[2].setChecked(false);
                        }

                        if(SharedPrefs.getbooleanSharedPreference(getApplicationContext(), WapleSdkConstants.DONOT_NOTI)) {
                            radio[0].setChecked(true);
                            radio[1].setChecked(false);
                            radio[2].setChecked(false);
                        }
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {

                        // Index 0 calls stopWapleService. Index 2 turns auto-connect on, and every
                        // other case (index 1, or nothing checked) turns it off.
                        if(radio[0].isChecked()) {
                            WapleSdkManager.getInstance().stopWapleService(getApplicationContext());
                            ToastHelper.getInstance(getApplicationContext()).showToast(getString(R.string.noti_disable));
                        } else if(radio[2].isChecked()) {
                            WapleSdkManager.getInstance().setAutoConnect(getApplicationContext(), true);
                            ToastHelper.getInstance(getApplicationContext()).showToast(getString(R.string.autoconn_on));
                        } else {
                            WapleSdkManager.getInstance().setAutoConnect(getApplicationContext(), false);
                            ToastHelper.getInstance(getApplicationContext()).showToast(getString(R.string.autoconn_off));
                        }

                        super.onPositiveActionClicked(fragment);
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        super.onNegativeActionClicked(fragment);
                    }
                };

                // The body comes from autocon_select_inner_layout, whose buttons onBuildDone looks
                // up by id once the dialog is built.
                builder.title(getString(R.string.desc_autoconn)).negativeAction(getString(R.string.dialog_cancel)).
                        positiveAction(getString(R.string.dialog_confirm)).contentView(R.layout.autocon_select_inner_layout);
                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getSupportFragmentManager(), null);


            }
        });
    }

    /**
     * Neither case reads checked. Each inverts its stored flag, which stays matched to the switch
     * because onCreate set the switch from that same flag.
     */
    @Override
    public void onCheckedChanged(Switch view, boolean checked) {
        switch (view.getId()) {
            case R.id.Weak_switch:
                // Example: a stored false shows the weak_signal_on toast and saves true.
                boolean weak = SharedPrefs.getbooleanSharedPreference(this, "SP_WEAK_SIGNAL_ON");
                if (!weak) {
                    ToastHelper.getInstance(this).showToast(getString(R.string.weak_signal_on));
                } else {
                    ToastHelper.getInstance(this).showToast(getString(R.string.weak_signal_off));
                }
                SharedPrefs.putbooleanSharedPreference(this, "SP_WEAK_SIGNAL_ON", !weak);

                break;
            case R.id.Agency_swtich:
                // Example: a stored false, with the switch checked, saves true, the state in which
                // onCreate leaves the switch unchecked.
                boolean agencyHidden = SharedPrefs.getbooleanSharedPreference(this, "SP_AGENCY_HIDE");
                if (!agencyHidden) {
                    ToastHelper.getInstance(this).showToast(getString(R.string.agency_show));
                } else {
                    ToastHelper.getInstance(this).showToast(getString(R.string.agency_hide));
                }
                SharedPrefs.putbooleanSharedPreference(this, "SP_AGENCY_HIDE", !agencyHidden);
                break;
        }
    }

}
