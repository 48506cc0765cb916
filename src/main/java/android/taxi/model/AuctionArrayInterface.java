/*
 * Callback reporting a status change for the auction with this id.
 */
package android.taxi.model;

public interface AuctionArrayInterface {
    void auctionStatusChange(long id, int mStatus);
}
