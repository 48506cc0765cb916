/*
 * A contract for advertisement views: they take two callback interfaces, redraw on request and
 * report their visibility.
 */
package android.taxi.uifragments;

import android.taxi.ActivityInterface;

public interface IAdvertisementFragment
{
	void refreshView();
	
	void bindInterfaces(AdvertisementFragmentInterface fragmentInterface, ActivityInterface activityInterface);
	
	boolean isVisible();
}
