package com.midelor.antitheft;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot network location lookup. The listener or the 9-second timer, whichever comes first,
 * reports exactly once. The timer falls back to the last known fix.
 */
public class NetLoc {
	Timer timer1;
	LocationManager lm;
	LocationResult locationResult;
	boolean network_enabled = false;
	// Set by whichever of the listener and the timer answers first; the other then stays silent.
	boolean answered = false;

	/**
	 * Returns false with no callback when the network provider is off or cannot be queried.
	 * Otherwise the callback fires once, possibly with null.
	 */
	public boolean getLocation(Context context, LocationResult result)
	{
		//I use LocationResult callback class to pass location value from NetLoc to user code.
		locationResult=result;
		if(lm==null)
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		//exceptions will be thrown if provider is not permitted.
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch(Exception ex) {}

		//don't start listeners if no provider is enabled
		if(!network_enabled)
			return false;

		// Reset so that a reused instance can answer again.
		answered = false;
		if(network_enabled)
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
		timer1 = new Timer();
		// If no update arrives within 9000 ms, GetLastLocation reports the last known fix instead.
		timer1.schedule(new GetLastLocation(), 9000);




		return true;
	}

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			timer1.cancel();
			// The flag is checked under a lock because the timer thread and the listener can race.
			synchronized (NetLoc.this) { if (answered) return; answered = true; }
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
		}

		public void onProviderDisabled(String provider) {}

		public void onProviderEnabled(String provider) {}


		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	class GetLastLocation extends TimerTask {
		@Override
		public void run() {

			lm.removeUpdates(locationListenerNetwork);
			synchronized (NetLoc.this) { if (answered) return; answered = true; }

			Location net_loc=null;

			if(network_enabled)
				net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);


			if(net_loc!=null){
				locationResult.gotLocation(net_loc);
			}else{
				// Null tells the caller that no location was found.
				locationResult.gotLocation(null);}
		}
	}

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);

	}



}
