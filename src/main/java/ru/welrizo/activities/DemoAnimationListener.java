/*
 * Animation listener for the Demo screen: when an animation ends it tells Demo to update its
 * indicator, and start and repeat events do nothing.
 */
package ru.welrizo.activities;

import android.view.animation.Animation;

class DemoAnimationListener implements Animation.AnimationListener {

	final Demo demo;
	
	DemoAnimationListener(Demo demo) {
		this.demo = demo;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		demo.updateIndicator();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
}
