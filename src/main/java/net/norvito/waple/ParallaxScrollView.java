/*
 * Gives a parallax effect to a scroll view: while scrolling, it moves the first children of its
 * single container child by shrinking fractions of the scroll distance and can also fade them.
 * Factors come from XML attributes in the two- and three-argument constructors. When inflation
 * finishes, up to parallaxChildCount children are wrapped in ParallaxChildView helpers, and each
 * scroll change updates every helper before notifying the optional listener.
 */
package net.norvito.waple;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * Parallax ScrollView.
 */
public class ParallaxScrollView extends ScrollView {
	
	private OnScrollChangedListener scrollListener; 
	
	/**
	 * Field defaults apply to views built in code. An alphaFactor of -1 turns fading off.
	 */
	private int parallaxChildCount = 1;
	private float xFactor = 1.9f;
	private float startFactor = 1.9f;
	private float alphaFactor = -1.0f;
	
	private ArrayList<ViewAnimationHelper> parallaxViews = new ArrayList<ViewAnimationHelper>(); // this Array of Mover stores all the views that should be moved

	  // 
    // Constructors 
    // 
	 
    public ParallaxScrollView(Context context) { 
        super(context); 
    } 
 
    public ParallaxScrollView(Context context, AttributeSet attrs) { 
        super(context, attrs); 
        loadAttributes(context, attrs); 
    } 
 
    public ParallaxScrollView(Context context, AttributeSet attrs, int defStyle) { 
        super(context, attrs, defStyle); 
        loadAttributes(context, attrs); 
    } 
    
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
    	scrollListener = listener; 
    }

    protected void loadAttributes(Context context, AttributeSet attrs) { 
        // read all the modifiers 
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ParallaxScroll); 
        // The defaults equal the field defaults, so a view with no attributes behaves like the
        // one-argument constructor.
        startFactor = styledAttrs.getFloat(R.styleable.ParallaxScroll_parallax_start_factor, 1.9f); 
        alphaFactor = styledAttrs.getFloat(R.styleable.ParallaxScroll_alpha_factor, -1f); 
        xFactor = styledAttrs.getFloat(R.styleable.ParallaxScroll_parallax_factor, 1.9f); 
        parallaxChildCount = styledAttrs.getInt(R.styleable.ParallaxScroll_parallax_views_num, 1); 
        styledAttrs.recycle(); 
    } 
 

    @Override 
    protected void onFinishInflate() { 
        super.onFinishInflate(); 
        createParallaxViews(); 
    } 
 
    private void createParallaxViews() { 
        // Only the first child is used, and only if it is a ViewGroup; otherwise nothing is made
        // parallax.
        if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) { // 0th-child must be a container. 
            ViewGroup container = (ViewGroup) getChildAt(0); 
            // Taking the minimum lets the attribute ask for more children than the container
            // actually has.
            int enabledChildren = Math.min(parallaxChildCount, container.getChildCount()); 
             
            for (int i = 0; i < enabledChildren; i++) { 
                ParallaxChildView view = new ParallaxChildView(container.getChildAt(i)); 
                parallaxViews.add(view); 
            } 
        } 
    } 
 
    @Override 
	protected void onScrollChanged(int x, int y, int oldx, int oldy) { 
        super.onScrollChanged(x, y, oldx, oldy); 
		// Each child's divisor is startFactor multiplied by xFactor once more per child. With 1.9
		// and 1.9 at y=190, the offsets are 100, about 52.6 and about 27.7.
		float factor = startFactor; 
        float alphaFactor2 = alphaFactor; 
		for(ViewAnimationHelper mover:parallaxViews){ 
			mover.setOffset((float)y/factor); 
			factor *= xFactor; 
            if (alphaFactor2 != -1f) { 
                // Alpha is 100/(y*alphaFactor2), and alphaFactor2 is divided by alphaFactor after
                // each child. With alphaFactor 2 and y=100, the values are 0.5, 1.0 and 2.0. At
                // y<=0 the alpha is 1.
                mover.setAlpha(y <= 0 ? 1 : 100 / (y * alphaFactor2)); 
                alphaFactor2 /= alphaFactor; 
            } 
			// Applies the offset and alpha set above to the child.
			mover.commitAnimations(); 
		} 
        
        if (scrollListener != null) { 
        	scrollListener.onScrollChanged(this, x, y, oldx, oldy); 
        } 
        
	} 
	 
	protected class ParallaxChildView extends ViewAnimationHelper { 
		public ParallaxChildView(View v) { 
			super(v); 
		} 
		@Override	 
		protected void applyOffsetLegacy(View view, float offset){ 
            int iValue = (int) offset;
            // offsetTopAndBottom takes a delta, so the last whole-pixel offset is stored and each
            // call moves the view only by the difference.
            view.offsetTopAndBottom(iValue - this.offset); 
            this.offset = iValue; 
		} 
	} 
	 
    // 
    // Inner classes 
    // 
	 
    public interface OnScrollChangedListener { 
    	/**
    	 * Called after the parallax children have been updated for the same scroll change.
    	 */
    	public void onScrollChanged(ScrollView who, int x, int y, int oldx, int oldy); 
    } 
}
