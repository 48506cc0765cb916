/*
 * Forwards IVoIP client callbacks to NetCabService, posting each onto the service's iVoIPHandler
 * so status updates run on that handler's thread instead of the caller's.
 */
package android.taxi;

import android.taxi.service.NetCabService;

import com.galdavex.ivoip.client.IVoIPClient;

public class TaxiIVoIPClientInterface implements IVoIPClient.IVoIPClientInterface {

    private NetCabService parent;

    public TaxiIVoIPClientInterface(NetCabService parent)
    {
        this.parent = parent;
    }

    @Override
    public void connectionStateChange(int state)
    {
        parent.iVoIPHandler.post(() -> {
            // Connection state 3 maps to IMR status 1, and every other state maps to 0.
            if (state == 3) {
                parent.updateImrStatus(1,"");
            } else {
                parent.updateImrStatus(0,"");
            }
        });
    }

    @Override
    public void pttUpdate(int mic_id, String sp_id)
    {
        parent.iVoIPHandler.post(() -> {

            // A negative mic id gives status 1 with an empty string. Otherwise the status is 3 if
            // the current user holds the mic, else 2, and sp_id is passed along.
            if (mic_id < 0) {
                parent.updateImrStatus(1,"");
            }
            else {
                if (parent.iVoIPClient.getCurrentUserId() == mic_id)
                    parent.updateImrStatus(3,sp_id);
                else
                    parent.updateImrStatus(2,sp_id);
            }
        });
    }

    @Override
    public void sosUpdate(int id, String onoff)
    {
        parent.iVoIPHandler.post(() -> parent.updateSosStatus(id,onoff));

    }
}
