/*
 * Provides a LinearLayout with the same slide behaviour: four animations are loaded at
 * construction, guarded no-argument calls delegate to boolean overloads, and those overloads start
 * an animation before changing visibility. Forward moves enter from the right and leave to the
 * left; back moves run the mirror image.
 */
package pl.mm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import pl.pririvik.R;

public class AnimatingLinearLayout extends LinearLayout {
    
    Context context;
    Animation inAnimation;
    Animation outAnimation;
    
    Animation inBackAnimation;
    Animation outBackAnimation;
    
    public AnimatingLinearLayout(Context context) {
        super(context);
        this.context = context;
        
        initAnimations();
    }

    public AnimatingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        
        initAnimations();
    }

    /**
     * Runs after super in both constructors, so every field is filled before the first show or
     * hide. Each later call reuses these instances.
     */
    private void initAnimations() {
        inAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
        outAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
        
        inBackAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
        outBackAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
    }
    
    public void show() {
        // The guard tests VISIBLE only, so a layout left INVISIBLE is animated in as if it were
        // GONE.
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
        // hide and hideBack return early unless the layout is VISIBLE, so an INVISIBLE layout is
        // left INVISIBLE.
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
     * Changes only the forward entry animation. showBack still uses the slide from the left.
     */
    public void overrideDefaultInAnimation(Animation animation) {
        inAnimation = animation;
    }
    
    public void overrideDefaultOutAnimation(Animation animation) {
        outAnimation = animation;
    }

}
