/*
 * Callbacks for an auction dialog when an auction is pending, changes status or is removed.
 */
package android.taxi.dialog;

public interface IAuctionDialog {
    void newAuctionPending();
    void auctionStatusChanged();
    void auctionRemoved();
}
