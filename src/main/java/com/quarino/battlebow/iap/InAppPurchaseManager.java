/*
 * A singleton that handles in-app purchase work. It starts purchases through ac.a, lists product
 * identifiers, and gives coins or jewels for a delivered product, saving game state and logging
 * the event to FlurryWrapper and EasyTracker. It registers the observer only when the target
 * platform is 2. It also dismisses the shared progressDialog, which the InAppPurchaseManager$1 and
 * $2 runnables show and hide.
 */
package com.quarino.battlebow.iap;

import android.app.ProgressDialog;

import com.a.a.a.ac;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.MainActivity;
import com.quarino.battlebow.ads.FlurryWrapper;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.loadout.coins.CoinsShelfLayer;
import com.quarino.battlebow.loadout.coins.CoinsSubView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.nodes.CCDirector;

public class InAppPurchaseManager {

    public ArrayList productIds; // will be loaded by loadProductIds

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static InAppPurchaseManager instance = new InAppPurchaseManager();

    public static InAppPurchaseManager getInstance() {
        return instance;
    }

    public void requestPurchase(String productIdentifier){
        ((MainActivity) CCDirector.sharedDirector().getActivity()).resumed=true;
        ac.a(productIdentifier);
    }

    /**
     * Replaces any earlier list with six identifiers; productIds stays null until this runs.
     */
    public void loadProductIds() {
        productIds = new ArrayList();
        productIds.add("com.example.battlebow.CoinPackOne");
        productIds.add("com.example.battlebow.CoinPackTwo");
        productIds.add("com.example.battlebow.CoinPackThree");
        productIds.add("com.example.battlebow.CoinPackFour");
        productIds.add("com.example.battlebow.JewelPackOne");
        productIds.add("com.example.battlebow.JewelPackTwo");
    }

    public void provideContent(String productIdentifier){
        Map<String, Object> rewardForIdentifier = CoinsShelfLayer.getRewardForIdentifier(productIdentifier);
        // Both map values must be Integers because of the unboxing casts; a missing key or a null
        // map throws NullPointerException.
        int amount = (int) rewardForIdentifier.get("rewardForIdentifierAmount");
        int type = (int) rewardForIdentifier.get("rewardForIdentifierType");
        // Any other type adds nothing, but it is still saved and logged.
        if (type == CoinsSubView.coinItemType) {
            GameState.getInstance().addCoins(amount);
        }
        else if (type == CoinsSubView.sapphireItemType) {
            GameState.getInstance().addJewels(amount);
        }

        GameState.getInstance().storeGameState();

        Map providedMap = new HashMap();
        providedMap.put("Content Provided",NSString.formatString("Identifier:%s, %d of Type %d", productIdentifier, amount, type));
        FlurryWrapper.logEventWithParams("IAP_provideContent", providedMap);

        EasyTracker tracker = EasyTracker.getInstance(CCDirector.sharedDirector().getActivity());
        // The action is the product identifier, the label is the type as text, and the value is
        // the amount.
        tracker.send(MapBuilder.createEvent("provide_content",
                                       productIdentifier,// Event action
                NSString.formatString("%s",type),        // Event label
                (long) amount)
                .build());
    }


    public void registerAmazonObserver() {
        // register the Amazon in-app purchase observer on Amazon builds
        if (GameState.getInstance().getTargetPlatform() == 2) {
            ac.a(new AmazonInAppObserver(CCDirector.sharedDirector().getActivity()));
        }
    }

    public void dismissHUD(float dt) {
        // Unscheduling first means that a scheduled call to dismissHUD runs only once.
        CCScheduler.sharedScheduler().unschedule("dismissHUD", this);
        try{
            CCDirector.sharedDirector().getActivity().runOnUiThread(new InAppPurchaseManager$2(this));
        } catch (Exception e){
        }
    }


    ProgressDialog progressDialog = null;

}
