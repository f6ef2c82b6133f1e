package com.quarino.battlebow.ads;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAds;

import org.cocos2d.nodes.CCDirector;

/**
 * Reads delegate.adContainer only when run, so the container must be set before this runs.
 */
class MyFlurryAdDelegate$1 implements Runnable {
	MyFlurryAdDelegate delegate;

	@Override
	public void run()
	{
		// Request the menu banner at the bottom of the ad container
		FlurryAds.getAd(CCDirector.sharedDirector().getActivity(), "banner_menu", delegate.adContainer, FlurryAdSize.BANNER_BOTTOM, 2000);
	}
}
