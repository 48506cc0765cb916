/*
 * Callback for declines and status changes, each keyed by auction id.
 */
package android.taxi.model;

public interface AuctionDetailInterface {
    void auctionDeclined(long id, int statusDeclined);
    void auctionStatusChange(long id, int mStatus);
}
