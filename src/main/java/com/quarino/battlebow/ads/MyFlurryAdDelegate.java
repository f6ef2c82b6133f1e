/*
 * Listens to Flurry ad events and decides, per ad space, whether an ad may show, using the current
 * game scene and active loadout subview read from GameState. Construction initializes Flurry ads
 * with the CCDirector's activity and registers this object as the listener, so the director must
 * already hold an activity. Closing an ad resumes the director.
 */
package com.quarino.battlebow.ads;

import android.view.ViewGroup;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.loadout.LoadoutLayer;

import org.cocos2d.nodes.CCDirector;

public class MyFlurryAdDelegate implements FlurryAdListener {
	/**
	 * View that banner requests and removals place ads into; the helper runnables read it from
	 * here.
	 */
	public ViewGroup adContainer;
	
	public MyFlurryAdDelegate()
	{
		FlurryAds.initializeAds(CCDirector.sharedDirector().getActivity());
		FlurryAds.setAdListener(this);
	}
	public void resumeGame()
    {
    	CCDirector.sharedDirector().resume();
    }
	@Override
	public void onAdClicked(String adSpace) {

	}

	@Override
	public void onAdClosed(String adSpace) {
		resumeGame();
	}

	@Override
	public void onAdOpened(String adSpace) {

	}

	@Override
	public void onApplicationExit(String adSpace) {

	}

	@Override
	public void onRenderFailed(String adSpace) {

	}

	@Override
	public void onVideoCompleted(String adSpace) {

	}

	/**
	 * The fullscreen space always passes. Otherwise scene 1 blocks every ad, scene 0 blocks ads
	 * only while the character, social or equip subview is active (compared by enum ordinal), and
	 * any other scene allows them.
	 */
	@Override
	public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
		boolean shouldDisplayAd = true;
		
		//fullscreen banners are always shown
		if(adSpace.compareToIgnoreCase("banner_fullscreen") == 0)
		{
			return shouldDisplayAd;
		}
		
        //no ads in scene 1
        if(GameState.getInstance().getCurrentGameScene() == 1)
        {
       	 	shouldDisplayAd = false;
       	 	
        }
        else if(GameState.getInstance().getCurrentGameScene() == 0)
       	{
       	 	//no ads in the character, social and equip subviews
       	 	if(GameState.getInstance().getActiveSubview() == LoadoutLayer.menuButtonTags.kTagMenuButtonCharacter.ordinal() ||
       	 		GameState.getInstance().getActiveSubview() == LoadoutLayer.menuButtonTags.kTagMenuButtonSocial.ordinal() ||
       	 		GameState.getInstance().getActiveSubview() == LoadoutLayer.menuButtonTags.kTagMenuButtonEquip.ordinal()
       	 		 )
       	 	{
       	 		shouldDisplayAd = false;
       	 	}
       	 		
       	}

	    return shouldDisplayAd;
	}

	@Override
	public void spaceDidFailToReceiveAd(String adSpace) {
	}

	@Override
	public void spaceDidReceiveAd(String adSpace) {
	}
	

}
