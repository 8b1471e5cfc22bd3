package dorlavo.solomo.qinmi.service;

import android.view.animation.Animation;

/**
 * Empty implementation, so a subclass overrides only the events it handles.
 */
public class SimpleAnimationListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
