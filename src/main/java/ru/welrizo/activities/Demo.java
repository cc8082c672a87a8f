/*
 * Runs a paged introduction tour. One ViewFlipper holds the content pages and a second holds each
 * page's buttons, and the next and previous handlers move both to the same index. Before each
 * move, setFlipAnimations picks slide directions for both flippers and hooks the content flipper's
 * in-animation, so updateIndicator redraws the page indicator once the slide ends. Finishing the
 * tour records completion in the settings and opens MainUi. Back steps back a page until the first
 * one and then leaves.
 */
package ru.welrizo.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import ru.welrizo.core.Application;
import ru.welrizo.tracker.R;

public class Demo extends Activity {

	// Methods

    /**
     * Назначение шрифтов перечисленным объектам
     * @param demo - активити.
     */
    private void FontsOfDemo(Activity demo) {
        int[] fields = new int[] {
            R.id.btnNextPart1,
            R.id.btnPrevPart2,
            R.id.btnNextPart2,
            R.id.btnPrevPart3,
            R.id.btnNextPart3,
            R.id.btnPrevPart4,
            R.id.btnNextPart4,
            R.id.tvDemoWelcome,
            R.id.tvDemoWelcomeInfo,
            R.id.tvDemoProfilesText1,
            R.id.tvDemoProfilesText2,
            R.id.tvDemoWeb1,
            R.id.tvDemoWeb2,
            R.id.tvDemoSosText1,
            R.id.tvDemoWebFeatures1,
            R.id.tvDemoWebFeatures2,
            R.id.tvDemoWebFeatures3
        };

        ru.welrizo.util.FontLoader
            .applyFontByKey(demo, "font.family.demo", fields);
    }

	/**
	 * Chooses the indicator image from the content flipper's current index: 1, 2 and 3 give parts
	 * 2, 3 and 4, and any other index, such as 0 on the first page, gives part 1. For example,
	 * with child 2 shown the image becomes demo_indicator_part_3.
	 */
	void updateIndicator() {
		ImageView mImage =
				(ImageView) findViewById(R.id.demoPartIndicator);
		ViewFlipper mFlipper = (ViewFlipper) findViewById(R.id.demoFlipper);
		
		int COMMANDS_ICONS_FLAG = 1;
		int PROFILES_ICONS_FLAG = 2;
		int WEB_INTERFACE_ICONS_FLAG = 3;
		
		if(mFlipper.getDisplayedChild() == COMMANDS_ICONS_FLAG)
		mImage.setImageDrawable(
				getResources().getDrawable(R.drawable.demo_indicator_part_2));
		else 
		if(mFlipper.getDisplayedChild() == PROFILES_ICONS_FLAG)
			mImage.setImageDrawable(
							getResources().getDrawable(R.drawable.demo_indicator_part_3));
		else
		if(mFlipper.getDisplayedChild() == WEB_INTERFACE_ICONS_FLAG)
			mImage.setImageDrawable(
							getResources().getDrawable(R.drawable.demo_indicator_part_4));
		else
		mImage.setImageDrawable(
				getResources().getDrawable(R.drawable.demo_indicator_part_1));
	}
	
	/**
	 * Loads fresh animations on every call, so the listener set below is attached to the new
	 * in-animation. Forward slides in from the right and out to the left, and backward does the
	 * reverse. Must run before setDisplayedChild, since the flipper animates the switch with
	 * whatever animations it holds at that moment.
	 */
	void setFlipAnimations(boolean forward){
	
		ViewFlipper mFlipper = (ViewFlipper) findViewById(R.id.demoFlipper);
		ViewFlipper mFlipperButtons = (ViewFlipper) findViewById(R.id.demoButtonsFlipper);

		if(forward){
		mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_simple_right_in));
		mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_simple_left_out));
		mFlipperButtons.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_simple_right_in));
		mFlipperButtons.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_simple_left_out));
		}
		else{
			mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_simple_left_in));
			mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_simple_right_out));
			mFlipperButtons.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_simple_left_in));
			mFlipperButtons.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_simple_right_out));
			}
		
		// The indicator changes only when the incoming page finishes sliding, not when the switch
		// starts.
		mFlipper.getInAnimation().setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
			    updateIndicator();
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
				
			}
		});
		mFlipper.getOutAnimation().setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {

			}
			public void onAnimationStart(Animation animation) {
				
			}
			
		});
	}
	
	public void finishDemoTour(View view) {
		
		// Completion is stored before MainUi opens because MainUi.onResume sends a user with an
		// uncompleted tour straight back to this screen.
		Application.getSettings(this).markDemoTourCompleted();
		Application.startMainUi(this);
		Intent i = new Intent(this, MainUi.class);
		startActivity(i);
		finish();
	}

	public void goNextFlipperView(View view) {
		
		setFlipAnimations(true);
		
		ViewFlipper mFlipper = (ViewFlipper) findViewById(R.id.demoFlipper);
		ViewFlipper mFlipperButtons = (ViewFlipper) findViewById(R.id.demoButtonsFlipper);

		// The move happens only while the flipper is not auto-flipping, and both flippers get the
		// same new index so the button row stays on the matching page.
		if (!mFlipper.isFlipping()) {
			int nCurPage = mFlipper.getDisplayedChild();
			if (nCurPage < mFlipper.getChildCount()) {
				mFlipper.setDisplayedChild(++nCurPage);
				mFlipperButtons.setDisplayedChild(nCurPage);
			}
		}
	}

	public void goPrevFlipperView(View view) {
		
		setFlipAnimations(false);
		
		ViewFlipper mFlipper = (ViewFlipper) findViewById(R.id.demoFlipper);
		ViewFlipper mFlipperButtons = (ViewFlipper) findViewById(R.id.demoButtonsFlipper);

		if (!mFlipper.isFlipping()) {
			int nCurPage = mFlipper.getDisplayedChild();
			if (nCurPage > 0) {
				mFlipper.setDisplayedChild(--nCurPage);
				mFlipperButtons.setDisplayedChild(nCurPage);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		ViewFlipper mFlipper = (ViewFlipper) findViewById(R.id.demoFlipper);
		int nCurPage = mFlipper.getDisplayedChild();
		// On a later page Back only steps back one page. On the first page it leaves the tour, and
		// it also asks Application to start the main UI while the tour is not yet marked
		// completed.
		if (nCurPage > 0) {
			goPrevFlipperView(null);
		}
		else if (!Application.getSettings(this).isDemoTourCompleted()) {
			Application.startMainUi(this);
			finish();
		}
		else {
			finish();
		}
	}

	// Override methods

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo);
        // Fonts are set after setContentView because the listed ids resolve only once the layout
        // is inflated.
        FontsOfDemo(this);
	}
	
	// Events

	public void onServiceLinkClicked(View view) {

		String serviceLink =
				Application.getAppProperty(getApplicationContext(),
						"link.service");

		if(!serviceLink.startsWith("http://") && !serviceLink.startsWith("https://"))
			serviceLink = "http://" + serviceLink;



		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(serviceLink));
		startActivity(i);
	}

}
