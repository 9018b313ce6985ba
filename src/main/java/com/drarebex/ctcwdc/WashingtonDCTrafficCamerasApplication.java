/*
 * Configures the shared traffic-camera application for this build: it reports its package name and
 * a subscription string, and marks itself as the Washington DC edition.
 */
package com.drarebex.ctcwdc;

import com.drarebex.tclib.TrafficCamerasApplication;

public class WashingtonDCTrafficCamerasApplication extends TrafficCamerasApplication {
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public String getAppPackage() {
		return "com.drarebex.ctcwdc";
	}
	
	@Override
	public String getSubscriptionString() {
		return "sub.tcusa.oneyear.499";
	}
	
	@Override
	public boolean isWashingtonDC() {
		return true;
	}
}
