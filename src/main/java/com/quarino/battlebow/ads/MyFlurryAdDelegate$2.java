/*
 * Runnable that removes the "banner_menu" ad from the delegate's adContainer, so delegate must be
 * set before run is called.
 */
package com.quarino.battlebow.ads;

import com.flurry.android.FlurryAds;

import org.cocos2d.nodes.CCDirector;

class MyFlurryAdDelegate$2 implements Runnable {
	MyFlurryAdDelegate delegate;

	@Override
	public void run()
	{
		FlurryAds.removeAd(CCDirector.sharedDirector().getActivity(), "banner_menu", delegate.adContainer);
	}
}
