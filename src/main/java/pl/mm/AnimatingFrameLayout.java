/*
 * Provides a FrameLayout that slides in or out as it is shown or hidden. Each constructor loads
 * four animations once: forward ones that enter from the right and leave to the left, and back
 * ones that mirror them. The no-argument show, showBack, hide and hideBack calls check visibility
 * first and then call their boolean overloads with true. Those overloads start the animation and
 * then set VISIBLE or GONE.
 */
package pl.mm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import pl.pririvik.R;

public class AnimatingFrameLayout extends FrameLayout {
    
    Context context;
    Animation inAnimation;
    Animation outAnimation;
    
    Animation inBackAnimation;
    Animation outBackAnimation;
    
    public AnimatingFrameLayout(Context context) {
        super(context);
        this.context = context;
        
        initAnimations();
    }

    public AnimatingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        
        initAnimations();
    }

    public AnimatingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        
        initAnimations();
    }

    /**
     * Called after super in every constructor, so all four fields are set before any show or hide
     * call. The same Animation objects are reused on every call.
     */
    private void initAnimations() {
        inAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
        outAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
        
        inBackAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
        outBackAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
    }
    
    public void show() {
        // Only VISIBLE counts as shown. An INVISIBLE layout counts as hidden, so show() still
        // animates it in.
        if (isVisible())
            return;
        show(true);
    }
    
    public void show(boolean animate) {
        if (animate)
            startAnimation(inAnimation);
        setVisibility(View.VISIBLE);
    }
    
    public void showBack() {
        if (isVisible())
            return;
        showBack(true);
    }
    
    public void showBack(boolean animate) {
        if (animate)
            startAnimation(inBackAnimation);
        setVisibility(View.VISIBLE);
    }
    
    public void hide() {
        // An INVISIBLE layout also returns here, so it stays INVISIBLE and does not become GONE.
        if (!isVisible())
            return;
        hide(true);
    }
    
    public void hide(boolean animate) {
        if (animate)
            startAnimation(outAnimation);
        setVisibility(View.GONE);
    }
    
    public void hideBack() {
        if (!isVisible())
            return;
        hideBack(true);
    }
    
    public void hideBack(boolean animate) {
        if (animate)
            startAnimation(outBackAnimation);
        setVisibility(View.GONE);
    }
    
    public boolean isVisible() {
        return (getVisibility() == View.VISIBLE);
    }
    
    /**
     * Replaces only the forward entry. showBack keeps the slide from the left, because the back
     * fields are never overridden.
     */
    public void overrideDefaultInAnimation(Animation animation) {
        inAnimation = animation;
    }
    
    public void overrideDefaultOutAnimation(Animation animation) {
        outAnimation = animation;
    }

}
