package ixrabex.tutegratis.actividades;

import android.os.Bundle;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

import app.game.PlayerAction;

/**
 * Answers the hand-swap offer from the rewarded ad: the reward accepts it, closing the ad without
 * one declines it. Either way the event pump goes on once the ad is closed.
 */
public class TuteRewardCallback extends RewardedAdCallback {

    private TuteActivity activity;

    public TuteRewardCallback(TuteActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onUserEarnedReward(RewardItem reward) {

        activity.rewardRequested = true;
        activity.pendingOffer.getListener().onSingAccepted(null);
    }

    @Override
    public void onRewardedAdClosed() {

        PlayerAction offer = activity.pendingOffer;
        activity.pendingOffer = null;

        if (!activity.rewardRequested) {

            Bundle params = new Bundle();
            params.putString("propuesta", "cambiar_cartas");
            activity.analytics.logEvent("propuesta_rechazada", params);

            offer.getListener().onSingDeclined(null);
        }
        activity.clearBubble(offer.getIndex());
        activity.loadRewardedAd();
        activity.handler.postDelayed(activity::onRoundEnd, activity.paceFactor * activity.pauseFactor);
    }
}
