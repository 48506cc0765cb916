/*
 * Declares five callbacks an implementer provides for showing a Target, dialog control and
 * reporting selections.
 */
package android.taxi;

public interface ActivityInterface
{
  public void showTargetInformation(Target target);
  public void onCancelCustomerInReservationSelected(String successMessage);
  public void setKeepAuctionDialogOpen(boolean b);
  public void onInterventionSelected(int interventionId);
  public void showStandInfoDialog();
}
