/*
 * Message-action preference read from the auction_action_pref key; its constructor does not load
 * the stored value.
 */
package android.taxi.preferences;

import android.content.Context;

public class AuctionAction extends MessageAction {
    public AuctionAction(Context context) {
        super(context, "auction_action_pref");
    }
}
