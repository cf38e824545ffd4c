/*
 * Shows a terms screen with three buttons that open term texts fetched from the server, and an
 * agree button that requires a checkbox. onCreate requests the texts in the stored language.
 * parseTerms fills termsContents and sets bLoaded. onClick checks bLoaded before showTermsViews
 * opens a dialog for the clicked button. Agreeing stores an Agreement flag and moves on to the
 * tutorial.
 */
package net.norvito.waple;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckBox;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import net.norvito.waplesdk.SharedPrefs;

/**
 * 특정 정책을 보여줄 때 사용되는 액티비티
 * */
public class TermsActivity extends FragmentActivity implements View.OnClickListener{
	/**
	 * The order matches termsContents: the first button shows slot 0 (terms1), the second slot 1,
	 * the third slot 2.
	 */
	int[] arrBtn = {R.id.btn_terms1, R.id.btn_terms2, R.id.btn_terms3};
	String[] termsContents;
	/**
	 * Set only after a response parses fully; until then the term buttons fetch again instead of
	 * showing a dialog.
	 */
	boolean bLoaded = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		
		for( int btnId : arrBtn )
			findViewById(btnId).setOnClickListener(this);
		// 서버에서 미리 termscontents를 받아와서 파싱한다.
		final AsyncHttpClient client = new AsyncHttpClient();
		// Only success is handled; on failure termsContents stays null and bLoaded stays false, so
		// the next term click retries the request.
		client.get(getString(R.string.waple_server_url) + "choco?", new RequestParams("lang",SharedPrefs.getStringSharedPreference(this, "SP_STAMP_LANGUAGE")) , new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {	
				parseTerms(response.toString());
			}
		});
		
		findViewById(R.id.btn_terms_agree).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//동의 버튼을 누르면, CheckBox 선택 여부 판단 후, 동의했다고 판단. 튜토리얼
				if( ((CheckBox)findViewById(R.id.chk_terms_agree)).isChecked() )
				{
					SharedPrefs.putbooleanSharedPreference(TermsActivity.this, "Agreement", true);
					startActivity(new Intent(TermsActivity.this, TutorialActivity.class));
		    		finish();		    		
				}
				else
					WapleToastMakerProxy.getInstance(TermsActivity.this).showToast(String.format("%s", getResources().getString(R.string.not_agreed)));	
				
			}
		});
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	private void parseTerms(String input)
	{
		try {
			JSONArray infoArray = (new JSONObject(input)).getJSONArray("info");
			JSONObject job = infoArray.getJSONObject(0);
			// The array is sized by the number of keys in the first info object, and key
			// terms(i+1) fills slot i; with keys terms1 to terms3, slots 0 to 2 hold them in
			// order.
			termsContents = new String[job.length()];
			for( int i=0; i < job.length(); i++ )
			{
				termsContents[i] = job.getString(String.format("terms%d", i+1));
			}
			
			// Reached only when every expected key was read; a JSONException leaves bLoaded false.
			bLoaded = true;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void showTermsViews(int id)
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		switch( id )
		{
		case R.id.btn_terms1:			
			ShowTermsDlgFragment.newInstance(this, getResources().getString(R.string.term1), termsContents[0]).show(ft, "Waple.showterm");
			break;
		case R.id.btn_terms2:
			ShowTermsDlgFragment.newInstance(this, getResources().getString(R.string.term2), termsContents[1]).show(ft, "Waple.showterm");
			break;
		case R.id.btn_terms3:
			ShowTermsDlgFragment.newInstance(this, getResources().getString(R.string.term3), termsContents[2]).show(ft, "Waple.showterm");
			break;
		}
		
	}

	@Override
	public void onClick(View v) {
		/**
		 * 약관에 대한 내용은 서버에서 한번 받아왔던 게 있으면 그대로 재사용한다.
		 * 만약 없으면, 서버에 다시 접근한다.
		 * **/
		if( !bLoaded )
		{
			// A click while unloaded only starts a new fetch and opens no dialog, so the user must
			// click again once it succeeds.
			final AsyncHttpClient client = new AsyncHttpClient();
			client.get(getString(R.string.waple_server_url) + "choco?", new RequestParams("lang",SharedPrefs.getStringSharedPreference(this, "SP_STAMP_LANGUAGE")) , new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {	
					parseTerms(response.toString());
				}
			});
		}
		else
			showTermsViews(v.getId());
	}
}
