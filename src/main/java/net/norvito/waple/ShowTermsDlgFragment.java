/*
 * Shows a title and scrollable text in a dialog without a title bar, closed by a single button.
 * newInstance stores both strings in the arguments bundle, onCreateView reads them back to fill
 * the layout, and onClick dismisses the dialog.
 */
package net.norvito.waple;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public class ShowTermsDlgFragment extends DialogFragment implements View.OnClickListener 
{
	/**
	 * Set only by newInstance and held in this field, not in the arguments bundle.
	 */
	private Context			mContext	= null;
	private String			mTitle		= null;
	private String			mContent	= null;
	
	public static ShowTermsDlgFragment newInstance(Context context, String strTitle, String strContent)
	{
		ShowTermsDlgFragment frag = new ShowTermsDlgFragment();
		frag.mContext = context;
		Bundle args = new Bundle();
		args.putString("title", strTitle);
		args.putString("content", strContent);
		frag.setArguments(args);
		
        return frag;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        View v = inflater.inflate(R.layout.dialog_term, container, false);
        // The no-title feature is requested here, before the inflated view becomes the dialog's
        // content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mTitle = getArguments().getString("title");
        mContent = getArguments().getString("content");

        ((TextView)v.findViewById(R.id.title)).setText(mTitle);
        ((TextView)v.findViewById(R.id.content)).setText(mContent);
        ((TextView)v.findViewById(R.id.content)).setMovementMethod(new ScrollingMovementMethod());
        
        // The exit button's only action is onClick below, which calls dismiss.
        v.findViewById(R.id.btn_exit).setOnClickListener(this);
        
        return v;
    }

	@Override
	public void onClick(View v) 
	{
		dismiss();
	}
}
