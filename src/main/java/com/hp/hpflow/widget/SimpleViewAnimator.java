/*
 * A RelativeLayout that plays an animation whenever its visibility actually changes: the in
 * animation when it becomes VISIBLE, the out animation when it becomes INVISIBLE or GONE. Every
 * constructor preloads shrink_from_bottom as the out animation, while the in animation stays null
 * until setInAnimation is called, so by default the view appears without animation.
 */
package com.hp.hpflow.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.hp.hpflow.R;

@SuppressWarnings("unused")
public class SimpleViewAnimator extends RelativeLayout {
	private Animation inAnimation;
	private Animation outAnimation;

	public SimpleViewAnimator(Context context) {
		super(context);
		setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.shrink_from_bottom));
	}

	public SimpleViewAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.shrink_from_bottom));
	}

	public SimpleViewAnimator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.shrink_from_bottom));
	}

	public void setInAnimation(Animation animation) {
		this.inAnimation = animation;
	}

	public void setOutAnimation(Animation animation) {
		this.outAnimation = animation;
	}

	@Override
	public void setVisibility(int visibility) {
		// Only a real change animates; passing the current value skips both animations but still
		// reaches super.setVisibility.
		if (getVisibility() != visibility) {
			if (visibility == View.VISIBLE) {
				if (inAnimation != null)
					startAnimation(inAnimation);
			} else if (visibility == View.INVISIBLE || visibility == View.GONE) {
				if (outAnimation != null)
					startAnimation(outAnimation);
			}
		}

		// Runs after startAnimation, so the new visibility is applied in the same call.
		super.setVisibility(visibility);
	}
}
