/*
 * An EditText that sets a flag on text changes; getChanged reports the flag and nothing clears it.
 */
package net.norvito.waple;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MoimPwEditText extends EditText {
	private boolean mChanged = false;
	public MoimPwEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public boolean getChanged() {
		return mChanged;
	}
	
	@Override    
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		mChanged = true;
	}

}
