/*
 * Sets up the process-wide objects when the app starts and hands them out through static getters,
 * along with fixed per-build values such as ad unit ids, image ratios and region flags. settings
 * and imageCacheManager stay null until onCreate has run, while cameraManager exists from class
 * load.
 */
package com.drarebex.tclib;

import android.app.Application;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

// Extend this when change is needed per project
public class TrafficCamerasApplication extends Application
{    
    private static final String TAG = "trafficcamerasapplication";
    private static CameraManager cameraManager = new CameraManager();
    private static ImageCacheManager imageCacheManager;	
    private static Settings settings;
    
    @Override
    public void onCreate()
    {    
       super.onCreate();
       // Util.theApp is set first, so the later steps and other classes can reach the app
       // instance.
       Util.theApp = this; 
       Util.initDbHandler();
       imageCacheManager = new ImageCacheManager();        
	   settings = new Settings( this );
	   // Camera metadata broadcasts sent in-process through LocalBroadcastManager reach Util's
	   // receiver for the app's lifetime.
	   LocalBroadcastManager.getInstance(this).registerReceiver(Util.camerasMetadataReceiver, new IntentFilter(Util.bcastStringCamerasMetadata));
	   ImageCacheManager.purgeCache(); 
	   Util.initInterstitial();
    }
    
    public static Settings getSettings()
    {
    	return settings;
    }
    
    public static CameraManager getCameraManager()
    {
    	return cameraManager;
    }
    
    public static ImageCacheManager getImageCacheManager()
    {
    	return imageCacheManager;
    }
    
    public boolean usePreFavorites()
    {
    	return true;
    }    

    public String getAppPackage()
    {
    	return "com.drarebex.tclib";
    }
    
    public String getSubscriptionString()
    {
    	return "sub.tcusa.oneyear.499";
    }
    
    public String getUserAgent()
    {
    	return "USATrafficCameras";
    }
    
    public String getMetadataUrl()
    {
    	return "http://metadata.example/trafficland";
    }     
    
    public String getBannerAdUnitId()
    {
    	return "BANNER_AD_UNIT_ID";
    }

    public String getInterstitialAdUnitId()
    {
    	return "INTERSTITIAL_AD_UNIT_ID";
    }

    /**
     * Width-to-height ratio used by TrafficImageView: a 588 px wide view is measured 400 px high.
     */
    public double getBigImageRatio()
    {
    	return 1.47;
    }    
    
    public double getSmallImageRatio()
    {
    	return .68;
    }    

    /**
     * Region flags; in this build only isTrafficLand returns true.
     */
    public boolean isCityOnly()
    {
       return false;
    }

    public boolean isTrafficLand()
    {
       return true;
    }
    
    public boolean isLondon()
    {
       return false;
    }

    public boolean isVancouver()
    {
       return false;
    }    

    public boolean isOttawa()
    {
       return false;
    }     

    public boolean isQuebec()
    {
       return false;
    }
    
    public boolean isDelaware()
    {
       return false;
    }
    
    public boolean isWashingtonDC()
    {
       return false;
    }
    
    public boolean isTriState()
    {
       return false;
    }   

    public boolean isUSA()
    {
       return false;
    }     
}
