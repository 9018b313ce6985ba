/*
 * Runs the app's home menu: it inflates one of two layouts, sends taps to other screens through
 * Util, shows the most recent "last seen" entry and manages an in-app subscription button.
 * onCreate only sets the theme and action bar; the first onResume builds the layout in
 * initActivity and then calls checkPurchase, while later resumes only refresh the last-seen text.
 * checkPurchase sets up IabHelper and queries inventory asynchronously. That listener, like the
 * purchase listener reached through onActivityResult, writes a purchase date into Settings and
 * then calls setPurchaseButton again.
 */
package com.drarebex.tclib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarebex.tclib.util.IabHelper;
import com.drarebex.tclib.util.IabResult;
import com.drarebex.tclib.util.Inventory;
import com.drarebex.tclib.util.Purchase;

import java.util.GregorianCalendar;

public class HomeScreenActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "homeactivity";
	/**
	 * Kept so the toast in startPurchase has a Context.
	 */
	private HomeScreenActivity context;
	/**
	 * True until the first onResume, which uses it to run the full layout setup and purchase check
	 * only once.
	 */
	private boolean bFromCreate = true;
	private TextView lastSeenText;
	private LinearLayout lastItem;
	/**
	 * Written by the inventory listener when the store reports a purchase of the subscription SKU.
	 */
	private boolean bSubscription = false;
	private LinearLayout purchaseItem;
	private View purchaseFiller;
	private TextView purchaseText;
	
	/**
	 * Stays null unless checkPurchase gets past its early returns; onDestroy disposes it.
	 */
	private IabHelper mHelper = null;
	/**
	 * Passed to launchPurchaseFlow so that the helper can recognise the matching result in
	 * onActivityResult.
	 */
	private static final int RC_REQUEST = 198981;
	
	/**
	 * Failed results and purchases of any other SKU leave Settings untouched. Otherwise the
	 * purchase time is saved as the purchase date, and the button is re-evaluated so it hides once
	 * the subscription counts as active.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure())
            	return;
            if (!purchase.getSku().equals(Util.theApp.getSubscriptionString()))
            	return;

            Settings settings = Util.getSettings();
	    	settings.setPurchaseDate(purchase.getPurchaseTime());
	    	settings.setPurchaseInitialized(true);
	    	settings.saveSettings(true);
	    	
			setPurchaseButton();
	    }
	};
	
	/**
	 * The purchase row and its filler are hidden or shown together so spacing stays consistent.
	 * Both fields are assigned in initActivity, so this must not run before the layout has been
	 * built.
	 */
	private void setPurchaseButton() {
		if (!Util.isSubscriptionExpired() || Util.theApp.isLondon() || Util.theApp.isOttawa() || Util.theApp.isVancouver() || Util.theApp.isQuebec()) {
			purchaseItem.setVisibility(View.GONE);
			purchaseFiller.setVisibility(View.GONE);
		}
		else {
			purchaseItem.setVisibility(View.VISIBLE);
			purchaseFiller.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The store's purchase time is turned into the start of the current yearly period before it is
	 * saved, so expiry checks measure from the latest renewal.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		   public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			   if (result.isFailure())
				   return;

               Purchase purchaseSub = inventory.getPurchase(Util.theApp.getSubscriptionString());
               bSubscription = purchaseSub != null;
               if (bSubscription) {
            	   GregorianCalendar dt = new GregorianCalendar();
            	   long purchaseTime = purchaseSub.getPurchaseTime();
            	   // time since the last yearly renewal (a year of 365.25 days)
            	   long purchaseSpan = (dt.getTimeInMillis() - purchaseTime) % 31557600000L;
            	   // Continuing the example, the saved date is 34.75 days before now, which is the
            	   // most recent anniversary of the purchase.
            	   long actualPurchaseTime = dt.getTimeInMillis() - purchaseSpan;
	    	   	   Settings settings = Util.getSettings();
	    	   	   settings.setPurchaseDate(actualPurchaseTime);
	    	   	   settings.setPurchaseInitialized(true);
	    	   	   settings.saveSettings(true);
	    	   	   
	    	   	   if (Util.isSubscriptionExpired()) {
	    	   	   }
               }
               // Called even when no purchase was found, so the button still follows
               // Util.isSubscriptionExpired.
               setPurchaseButton();
		   }
	   };
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and before any view is inflated, so the
        // layouts pick it up.
        setTheme(android.R.style.Theme_Holo);
    	super.onCreate(savedInstanceState);
    	context = this;
    	// Publishes this instance through a static Util field for code elsewhere.
    	Util.homeActivity = this;
    	ActionBar ab = getActionBar();
    	// No content view is set here; the layout is inflated in initActivity on the first
    	// onResume.
    	ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.home_screen_item_background));
    }
    
    /**
     * Re-inflates the whole layout and rebinds every listener, so it can be called again after a
     * configuration change. lastItem and lastSeenText are looked up only in the non-Ottawa branch.
     */
    private void initActivity() {
    	if (Util.theApp.isOttawa()) {
	    	setContentView(R.layout.home_screen_ottawa);
	    	LinearLayout camerasItem = (LinearLayout) findViewById(R.id.HOME_SCREEN_OTTAWA_CAMERAS);
	    	camerasItem.setOnClickListener(this);
	    	LinearLayout favoritesItem = (LinearLayout) findViewById(R.id.HOME_SCREEN_OTTAWA_FAVORITES);
	    	favoritesItem.setOnClickListener(this);
	    	LinearLayout parkingItem = (LinearLayout) findViewById(R.id.HOME_SCREEN_OTTAWA_PARKING);
	    	parkingItem.setOnClickListener(this);
	    	LinearLayout eventsItem = (LinearLayout) findViewById(R.id.HOME_SCREEN_OTTAWA_EVENTS);
	    	eventsItem.setOnClickListener(this);
	        TextView copyrightTextView = (TextView)findViewById(R.id.HOME_SCREEN_COPYRIGHT_TEXT);
	        copyrightTextView.setOnClickListener(this);
    	}
    	else {
	        setContentView(R.layout.home_screen);
	        LinearLayout citiesItem = (LinearLayout) findViewById(R.id.HOME_SCREEN_CITIES);
	        citiesItem.setOnClickListener(this);
	        LinearLayout favoritesItem = (LinearLayout) findViewById(R.id.HOME_SCREEN_FAVORITES);
	        favoritesItem.setOnClickListener(this);
	        LinearLayout locationItem = (LinearLayout) findViewById(R.id.HOME_SCREEN_MY_LOCATION);
	        locationItem.setOnClickListener(this);
	        lastItem = (LinearLayout) findViewById(R.id.HOME_SCREEN_LAST_CITY);
	        lastSeenText = (TextView)findViewById(R.id.HOME_SCREEN_LAST_SEEN_TEXT);
	
	        if (!Util.theApp.isTrafficLand()) {
	        	findViewById(R.id.HOME_SCREEN_TL_LOGO).setVisibility(View.GONE);
	        	findViewById(R.id.HOME_SCREEN_TL_FILLER).setVisibility(View.GONE);
	            TextView copyrightTextView = (TextView)findViewById(R.id.HOME_SCREEN_COPYRIGHT_TEXT);
	            copyrightTextView.setOnClickListener(this);
	        }
	        else {
	            TextView copyrightTextView = (TextView)findViewById(R.id.HOME_SCREEN_COPYRIGHT_TEXT);
	            copyrightTextView.setOnClickListener(this);
	            ImageView tlLogoView = (ImageView)findViewById(R.id.HOME_SCREEN_TL_LOGO);
	            tlLogoView.setOnClickListener(this);
	        }
    	}
        

        // These views are looked up after either layout is inflated, so both layouts must contain
        // these ids.
        purchaseItem = (LinearLayout) findViewById(R.id.HOME_SCREEN_PURCHASE);
        purchaseItem.setOnClickListener(this);
        purchaseFiller = findViewById(R.id.HOME_SCREEN_PURCHASE_FILLER);
        purchaseText = (TextView) findViewById(R.id.HOME_SCREEN_PURCHASE_TEXT);
        purchaseText.setText(Util.getFreeTrialText());
        
        setPurchaseButton();
        
        // Runs on every layout rebuild, so the last-seen row matches the fresh views.
        initResumeActivity();
    }
    
    /**
     * Purchase results come back here; the helper consumes the ones it recognises by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {

    	// Pass on the activity result to the helper for handling
    	if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
    		// not handled by the helper, so handle it ourselves
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    private void initResumeActivity() {
       	setLastSeenText();
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Android calls this only for changes the activity declares it handles; the layout is
		// rebuilt so the views match the new configuration.
		super.onConfigurationChanged(newConfig);
    	initActivity();
	}

	@Override
	public void onClick(View v) {
		
		// Both favourites ids open the same list screen, so each layout has a working favourites
		// entry.
		int viewId = v.getId();
        if (viewId == R.id.HOME_SCREEN_CITIES) {
        	startTLCityList();
        }
        else if (viewId == R.id.HOME_SCREEN_OTTAWA_CAMERAS) {
        	Util.showCityOnlyMap(this);
        }
        else if (viewId == R.id.HOME_SCREEN_OTTAWA_PARKING) {
        	Util.showOttawaParking(this);
        }
        else if (viewId == R.id.HOME_SCREEN_OTTAWA_EVENTS) {
        	Util.showOttawaEvents(this);
        }
        else if (viewId == R.id.HOME_SCREEN_OTTAWA_FAVORITES) {
        	startFavorites();
        }
        else if (viewId == R.id.HOME_SCREEN_FAVORITES) {
        	startFavorites();
        }
        else if (viewId == R.id.HOME_SCREEN_MY_LOCATION) {
    		Util.showLocationOnMap(this);
        }
        else if (viewId == R.id.HOME_SCREEN_LAST_CITY) {
            Util.startLastSeen(this);
        }
        else if (viewId == R.id.HOME_SCREEN_PURCHASE) {
        	startPurchase();
        }
        else if (viewId == R.id.HOME_SCREEN_COPYRIGHT_TEXT) {
        	Util.startDrareBex(this);
        }
        else if (viewId == R.id.HOME_SCREEN_TL_LOGO) {
        	Util.startTrafficland(this);
        }
    }
    
    public void startTLCityList() {
    	Intent intent = new Intent(this, TL4CityListActivity.class);
    	startActivity(intent);
    }
    
    public void startFavorites() {
    	Intent intent = new Intent(this, TL3FavListActivity.class);
    	startActivity(intent);
    }
    
    public void startPurchase() {
    	try {
    		// Starts a subscription-type purchase for the app's SKU; the outcome arrives at
    		// mPurchaseFinishedListener through onActivityResult. Exceptions from the helper are
    		// shown as a long toast instead of propagating.
    		mHelper.launchPurchaseFlow(this, Util.theApp.getSubscriptionString(), "subs", RC_REQUEST, mPurchaseFinishedListener, "");
    	}
    	catch (Exception ex) {
    		Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
    	}
    } 

    @Override
	protected void onResume() {
		// Pending image loads are dropped when this screen comes to the front.
		LoadImageTask.clearImageTaskQueue();
		super.onResume();
		// The first resume builds the layout and checks purchases; later resumes only update the
		// last-seen text, because the views already exist.
		if (bFromCreate) {
			bFromCreate = false;
			initActivity();
			checkPurchase();
		}
		else
			initResumeActivity();
		Util.getMetadata(this, true, false);
	}

	private void checkPurchase() {
		
		  // The purchase check is skipped for the four city builds and while the subscription is
		  // not expired, matching the conditions under which setPurchaseButton hides the button.
		  if (Util.theApp.isLondon() || Util.theApp.isOttawa() || Util.theApp.isVancouver() || Util.theApp.isQuebec())
			  return;

		  if (!Util.isSubscriptionExpired())
			  return;

		  mHelper = new IabHelper(this, "BASE64_PUBLIC_KEY_PLACEHOLDER");
		  // Setup finishes asynchronously; inventory is queried only if setup succeeds, and
		  // otherwise the button keeps the state it already has.
		  mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		      public void onIabSetupFinished(IabResult result) {
		         if (!result.isSuccess()) {
		            return;
		         }
		         mHelper.queryInventoryAsync(mGotInventoryListener);
		      }
		  });
	}

	
	private void setLastSeenText()
	{
		// City-only builds skip this, leaving the last-seen row untouched.
		if (Util.theApp.isCityOnly())
			return;
		
		boolean bExist = true;
		// Every branch below turns the top entry into a display name; an empty name or a missing
		// location means the entry can no longer be resolved.
		LastSeenInfo lsi = Util.getSettings().getTopLastSeen();
		if (lsi == null)
			bExist = false;
		else {
			String fullCityName;
			switch (lsi.type) {
			// Groups, states and places are handled here; any other type is treated as a city id.
			case LastSeenInfo.LAST_SEEN_FAV:
				String favName = Util.getSettings().getFavoriteName(lsi.id);
				if (favName.length() == 0)
					bExist = false;
				else
					lastSeenText.setText("Last seen: " + favName);
				break;
			case LastSeenInfo.LAST_SEEN_STATE:
				String stateName = StateInfo.getName(lsi.id);
				if (stateName.length() == 0)
					bExist = false;
				else
					lastSeenText.setText("Last seen: " + stateName);
				break;
			case LastSeenInfo.LAST_SEEN_PLACE:
				LocationInfo li = Util.getSettings().getLocation(lsi.id); 
				if (li == null)
					bExist = false;
				else
					lastSeenText.setText("Last seen: " + lsi.id);
				break;
			default:
				fullCityName = Util.getCameraManager().getFullCityName(lsi.id);
				if (fullCityName.length() == 0)
					bExist = false;
				else
					lastSeenText.setText("Last seen: " + fullCityName);
				break;
			}
		}
		// For an entry that cannot be resolved, the click listener is removed so tapping the row
		// does nothing; otherwise a tap reopens the entry through Util.startLastSeen.
		if (!bExist) {
			lastSeenText.setText("Last seen: N/A");
			lastItem.setOnClickListener(null);
		}
		else
			lastItem.setOnClickListener(this);
	}
	
	@Override
	protected void onPause() {
		LoadImageTask.clearImageTaskQueue();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Errors from dispose are ignored, and the field is cleared either way.
		try {
			if (mHelper != null) 
				mHelper.dispose();	
		}
		catch (Exception ex) {}
		mHelper = null;
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		// Unknown items go to the superclass, whose return value reports whether they were
		// handled.
		int itemId = item.getItemId();
		if (itemId == R.id.menu_item_settings) {
			Util.startSettingsActivity(this);
		}
		else if (itemId == R.id.menu_item_share) {
			Util.shareAppLink(this);
		} 
		else if (itemId == R.id.menu_item_feedback) {
			Util.sendFeedback(this);
		}
		else if (itemId == R.id.menu_item_rate) {
			Util.rateApp(this);
		} 
		else if (itemId == R.id.menu_item_help) {
			Util.getHelp(this, Util.HELP_CONTEXT_HOME);
		}
        else {
            handled = super.onOptionsItemSelected(item);
        }
		return handled;
	}
}
