/*
 * Callback for accepting, declining or opening the details of an auction.
 */
package android.taxi.model;

public interface AuctionAcceptanceInterface {
    void onAccepted(long id, int time);
    void onDeclined(long id, int time);
    void onAuctionDetail(Auction auction);
}
