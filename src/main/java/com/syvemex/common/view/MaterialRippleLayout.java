package com.syvemex.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

/**
 * A clickable container that draws a touch ripple over its content. It takes the touches of its
 * children, so a button-like child inside it only shows, and the click goes to this layout's own
 * listener.
 */
public class MaterialRippleLayout extends FrameLayout {

    public MaterialRippleLayout(Context context) {
        this(context, null);
    }

    public MaterialRippleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialRippleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Clickable is needed both for the ripple's pressed state and for onInterceptTouchEvent to
        // take touches.
        setClickable(true);
        setFocusable(true);
        setForeground(createRipple(context));
    }

    /**
     * The theme's selectable-item background when it has one, otherwise a grey ripple bounded
     * by this layout.
     */
    private static Drawable createRipple(Context context) {
        TypedValue value = new TypedValue();
        // resolveAttribute can succeed with resourceId 0 when the attribute holds a plain value
        // rather than a drawable reference.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)
                && value.resourceId != 0) {
            Drawable themed = ContextCompat.getDrawable(context, value.resourceId);
            if (themed != null) {
                return themed;
            }
        }
        // 0x33000000 is black at about 20% alpha. The white mask limits the ripple to this
        // layout's bounds.
        return new RippleDrawable(ColorStateList.valueOf(0x33000000), null, new ColorDrawable(Color.WHITE));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every touch is taken while the layout is enabled and clickable, so children never
        // receive events and their own listeners never fire.
        return isEnabled() && isClickable();
    }
}
