/*
 * Holds all ad configuration and state in static fields and picks, per request, which network
 * serves an exit, banner or interstitial ad. init supplies the activity, loadAdmobAds creates the
 * GS banner view and interstitial, and parseServerConfig can overwrite types and rates from a JSON
 * object. Each show method rolls 0 to 9 against a rate out of 10 to choose between a primary type
 * and another type, then posts the view or controller work to the UI thread. Only LeadBolt and the
 * GS path have display code; any other chosen type goes through the GS path, or for exit ads shows
 * nothing.
 */
package com.prinotra.android.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ads.AdController;

import java.util.Random;

import org.json.JSONObject;

public final class AdsManager
{
	// Types of advertisements.
	public enum AdType
	{
		RANDOM,
		YUBIAPPS,
		ADMOB_GS,
		ADMOB,
		REVMOB,
		MOBILECORE,
		CHARTBOOST,
		TAPJOY,
		STARTAPP,
		LEADBOLT
	}
	
	// Singleton fields.
	public static AdsManager instance = null;
	/**
	 * Within this class only parseServerConfig checks this flag; when it is false the server
	 * config is ignored and the defaults below stay in force.
	 */
	public static boolean enabled = true;
	
	// Ads management. Could be updated remotely く(˚▽˚)っ
	public static AdType moreAppsType = AdType.LEADBOLT;
	/**
	 * Compared against a roll of 0 to 9 in showLeadBoltExit: the primary type wins when the roll
	 * is at most this value, so 0 still wins one roll in ten and 9 or more wins every roll.
	 */
	public static int moreAppsRate = 0;  // out of 10
	public static AdType bannerType = AdType.ADMOB_GS;
	public static AdType bannerFallbackType = AdType.ADMOB_GS;
	/**
	 * At 10 every roll of 0 to 9 passes, so the primary banner type is always used; at 7, rolls 0
	 * to 7 (eight in ten) keep it and 8 or 9 switch to bannerFallbackType.
	 */
	public static int bannerRate = 10;	 // out of 10
	public static long lastShownTime = 0;
	public static AdType interstitialType = AdType.ADMOB_GS;
	public static AdType interstitialFallbackType = AdType.ADMOB_GS;
	public static int interstitialRate = 10;
	
	// Main Activity Context.
	public static Activity activity = null;
	/**
	 * The container currently holding bannerView; showBanner empties it before moving the banner
	 * into a new container, since a view can have only one parent.
	 */
	public static ViewGroup bannerContainer = null;
	
	// Ads Helper instances.
	// -GS Ads
	public static AdView bannerView = null;
	public static InterstitialAd interstitialAd = null;
	// -Leadbolt
	public static String leadBoltBannerId = null;
	public static String leadBoltInterstitialId = null;
	public static String leadBoltExitId = null;
	/**
	 * Each controller is destroyed and replaced whenever a new LeadBolt ad of its kind is loaded,
	 * so at most one of each kind is kept.
	 */
	public static AdController leadBoltBannerController = null;
	public static AdController leadBoltInterstitialController = null;
	public static AdController leadBoltExitController = null;
	
	// Initialize.
	public static void init(Activity activity, boolean active)
	{
		// loadAdmobAds and showLeadBoltExit read this static activity, so init must run before
		// them.
		AdsManager.activity = activity;
		enabled = active;
	}
	
	// Singleton
	public static AdsManager getInstance()
	{
		// Created lazily on first call; every member is static, so the instance carries no state
		// of its own.
		if ( instance == null )
			instance = new AdsManager();
		return instance;
	}
	
	// Load GS and other ads.
	public static void loadAdmobAds(String bannerId, String interstitialId)
	{
		// Only the banner view is built here and its first request is made later in showBanner,
		// whereas the interstitial starts loading right away so it may be ready by the first
		// showInterstitial.
		bannerView = new AdView(activity);
		bannerView.setAdSize(AdSize.BANNER);
		bannerView.setAdUnitId(bannerId);
		
		interstitialAd = new InterstitialAd(activity);
		interstitialAd.setAdUnitId(interstitialId);
		AdRequest interAdRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(interAdRequest);
	}
	
	// Set LeadBolt Ids.
	public static void setLeadBoltIds(String bannerId, String interstitialId, String exitId)
	{
		leadBoltBannerId = bannerId;
		leadBoltInterstitialId = interstitialId;
		leadBoltExitId = exitId;
	}
	
	// Set AdTypes.
	public static void setAdTypes(AdType banner, AdType interstitial)
	{
		bannerType = banner;
		interstitialType = interstitial;
	}

	// Parse AdType from server.
	private static AdType parseAdType(String descr)
	{
		// Null, empty or unrecognised descriptions all leave this default; a null descr throws
		// inside the try and the exception is swallowed.
		AdType type = AdType.ADMOB_GS;
		
		try
		{
			// AdmobGS must be tested before Admob, because any string starting with AdmobGS also
			// starts with Admob and would otherwise map to ADMOB.
			if ( descr.startsWith("AdmobGS") )
				type = AdType.ADMOB_GS;
			else if ( descr.startsWith("Admob") )
				type = AdType.ADMOB;
			else if ( descr.startsWith("LeadBolt") )
				type = AdType.LEADBOLT;
			else if ( descr.startsWith("Revmob") )
				type = AdType.REVMOB;
			else if ( descr.startsWith("Chartboost") )
				type = AdType.CHARTBOOST;
			else if ( descr.startsWith("Tapjoy") )
				type = AdType.TAPJOY;
			else if ( descr.startsWith("MobileCore") )
				type = AdType.MOBILECORE;
		}
		catch (Exception e)
		{
		}
		
		return type;
	}
	
	// Parse ads settings from JSON server settings.
	public static void parseServerConfig(JSONObject config)
	{
		if ( !enabled )
		{
			Logger.debug("AdsMgr", "# parseServerAdsTypes Skipping!!!");
			return;
		}
		
		Logger.debug("AdsMgr", "# parseServerAdsTypes...");
		
		// More Apps
		try
		{
			// Each group has its own try, so a missing key or bad number in one group still lets
			// the other groups update; getString throws when the key is absent.
			String type = config.getString("MoreApps");
			String rate = config.getString("MoreRate");
			
			// An unmatched type leaves moreAppsType as it was, while the rate is still applied.
			if ( type.startsWith("YubiApps") )
				moreAppsType = AdType.YUBIAPPS;
			else if ( type.startsWith("MobileCore") )
				moreAppsType = AdType.MOBILECORE;
			else if ( type.startsWith("Startapp") )
				moreAppsType = AdType.STARTAPP;
			else if ( type.startsWith("Chartboost") )
				moreAppsType = AdType.CHARTBOOST;
			else if ( type.startsWith("LeadBolt") )
				moreAppsType = AdType.LEADBOLT;
			moreAppsRate = Integer.parseInt(rate);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Banners
		try
		{
			String type = config.getString("AdsType");
			String rate = config.getString("AdsRate");
			String fallback = config.getString("AdsType2");
			
			// Assignments happen in order, so if AdsRate is not a number, bannerType has already
			// changed while bannerRate and bannerFallbackType keep their previous values.
			bannerType = parseAdType(type);
			bannerRate = Integer.parseInt(rate);
			bannerFallbackType = parseAdType(fallback);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Fullscreen interstitial ads
		try
		{
			String type = config.getString("AdsFullType");
			String rate = config.getString("AdsFullRate");
			String fallback = config.getString("AdsFullType2");
			
			interstitialType = parseAdType(type);
			interstitialRate = Integer.parseInt(rate);
			interstitialFallbackType = parseAdType(fallback);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Prepare and load an exit window ad. True = Ad is shown.
	public static boolean showLeadBoltExit()
	{
		// Randomize the ad type.
		AdType type = moreAppsType;
		// Example: with moreAppsType LEADBOLT and moreAppsRate 3, rolls 0 to 3 keep LeadBolt and
		// rolls 4 to 9 switch to YUBIAPPS; any other moreAppsType is used unchanged.
		int rand = (new Random()).nextInt(10);
		if ( moreAppsType == AdType.LEADBOLT )
		{
			if ( rand <= moreAppsRate ) {
				type = AdType.LEADBOLT;
			}
			else
			{
				type = AdType.YUBIAPPS;
			}
		}
		else if ( moreAppsType == AdType.MOBILECORE )
		{
			if ( rand <= moreAppsRate ) {
				type = AdType.MOBILECORE;
			}
			else
			{
				type = AdType.YUBIAPPS;
			}
		}
		else if ( moreAppsType == AdType.CHARTBOOST )
		{
			if ( rand <= moreAppsRate ) {
				type = AdType.CHARTBOOST;
			}
			else
			{
				type = AdType.YUBIAPPS;
			}
		}
		else if ( moreAppsType == AdType.STARTAPP )
		{
			if ( rand <= moreAppsRate ) {
				type = AdType.STARTAPP;
			}
			else
			{
				type = AdType.YUBIAPPS;
			}
		}
		
		// Load Leadbolt Exit
		if ( type == AdType.LEADBOLT )
		{
			// Copied into a final local so the Runnable can use it; the controller is built with
			// this activity on the UI thread.
			final Activity exitActivity = activity;
			exitActivity.runOnUiThread(new Runnable()
			{
	            @Override
	            public void run()
	            {
	            	try
	            	{
	            		if ( leadBoltExitController != null )
	            			leadBoltExitController.destroyAd();
	            		
	            		leadBoltExitController = new AdController(exitActivity, leadBoltExitId);
	            		leadBoltExitController.loadAd();
	            	}
	            	catch (Exception e)
	            	{
	            		e.printStackTrace();
	            	}
	            }
			});
			// Returns true as soon as the work is posted, before the UI thread has created or
			// loaded the controller.
			return true;  // Show it!
		}
		else
		{
			return false;
		}
	}
	
	// Add an advertisement banner on selected container, randomize.
	public static void showBanner(final Activity activity, final ViewGroup container)
	{
		// Randomize the ad type.
		AdType type = bannerType;
		// nextInt(100) % 10 yields 0 to 9, the same range as the exit roll.
		int rand = (new Random()).nextInt(100) % 10;
		if ( bannerType == AdType.ADMOB )
		{
			if ( rand <= bannerRate ) {
				type = AdType.ADMOB;
			}
			else
			{
				type = bannerFallbackType;
			}
		}
		else if ( bannerType == AdType.LEADBOLT )
		{
			if ( rand <= bannerRate ) {
				type = AdType.LEADBOLT;
			}
			else
			{
				type = bannerFallbackType;
			}
		}
		else if ( bannerType == AdType.REVMOB )
		{
			if ( rand <= bannerRate ) {
				type = AdType.REVMOB;
			}
			else
			{
				type = bannerFallbackType;
			}
		}
		else if ( bannerType == AdType.TAPJOY )
		{
			if ( rand <= bannerRate ) {
				type = AdType.TAPJOY;
			}
			else
			{
				type = bannerFallbackType;
			}
		}
		else  // Default. ADMOB_GS
		{
			// Any bannerType without its own branch, such as ADMOB_GS, MOBILECORE or CHARTBOOST,
			// is forced to ADMOB_GS.
			type = AdType.ADMOB_GS;
		}
		
		// Hide Leadbolt if the ad would be changed.
		try
		{
			// Runs on the calling thread and tears down a live LeadBolt banner whenever this call
			// picks a non-LeadBolt type, so it does not stay up beside the GS banner.
			if ( type != AdType.LEADBOLT )
			{
				if ( leadBoltBannerController != null )
					leadBoltBannerController.destroyAd();
				leadBoltBannerController = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Leadbolt Banner
		if ( type == AdType.LEADBOLT )
		{
			// The Runnable uses the activity passed to this method, not the static field, when
			// creating the controller.
			activity.runOnUiThread(new Runnable()
			{
	            @Override
	            public void run()
	            {
	            	try
	            	{
	            		if ( leadBoltBannerController != null )
	            			leadBoltBannerController.destroyAd();
	            		
	            		leadBoltBannerController = new AdController(activity, leadBoltBannerId);
	            		leadBoltBannerController.loadAd();
	            	}
	            	catch (Exception e)
	            	{
	            		e.printStackTrace();
	            	}
	            }
			});
			return;
		}

		// Every type other than LEADBOLT, including REVMOB, TAPJOY, ADMOB or a fallback, is served
		// through the GS bannerView below.
		Logger.debug("AdsMgr", "### showGsAdsBanner().....");
		
		activity.runOnUiThread(new Runnable()
		{
            @Override
            public void run()
            {
            	try
            	{
        			// Clears the target container first, then detaches bannerView from its
        			// previous container, because Android refuses to add a view that already has a
        			// parent.
        			container.removeAllViews();
        			
        			// Hide already-shown ads.
        			if ( bannerContainer != null )
        				bannerContainer.removeAllViews();
        			bannerContainer = container;
        			
        			// Show a banner.
        			bannerContainer.setVisibility(View.VISIBLE);
        			bannerContainer.addView(bannerView);
        			// Build an AdRequest for gs ads.
        			AdRequest adRequest = new AdRequest.Builder().build();
        			// A new ad request is made on every showBanner call.
        			bannerView.loadAd(adRequest);
            	}
            	catch (Exception e)
            	{
            		e.printStackTrace();
            	}
            }
		});
	}
	
	// Show a full screen moving interstitial ad.
	public static void showInterstitial(final Activity activity)
	{
		// Randomize the ad type.
		AdType type = interstitialType;
		// Example: interstitialType CHARTBOOST, interstitialRate 4 and a roll of 6 selects
		// interstitialFallbackType; a roll of 2 keeps CHARTBOOST, which still goes through the GS
		// path since only LEADBOLT has its own branch.
		int rand = (new Random()).nextInt(100) % 10;
		if ( interstitialType == AdType.ADMOB )
		{
			if ( rand <= interstitialRate ) {
				type = AdType.ADMOB;
			}
			else
			{
				type = interstitialFallbackType;
			}
		}
		else if ( interstitialType == AdType.LEADBOLT )
		{
			if ( rand <= interstitialRate ) {
				type = AdType.LEADBOLT;
			}
			else
			{
				type = interstitialFallbackType;
			}
		}
		else if ( interstitialType == AdType.REVMOB )
		{
			if ( rand <= interstitialRate ) {
				type = AdType.REVMOB;
			}
			else {
				type = interstitialFallbackType;
			}
		}
		else if ( interstitialType == AdType.MOBILECORE )
		{
			if ( rand <= interstitialRate ) {
				type = AdType.MOBILECORE;
			}
			else {
				type = interstitialFallbackType;
			}
		}
		else if ( interstitialType == AdType.CHARTBOOST )
		{
			if ( rand <= interstitialRate )	{
				type = AdType.CHARTBOOST;
			}
			else {
				type = interstitialFallbackType;
			}
		}
		else if ( interstitialType == AdType.TAPJOY )
		{
			if ( rand <= interstitialRate )	{
				type = AdType.TAPJOY;
			}
			else {
				type = interstitialFallbackType;
			}
		}
		else
		{
			type = AdType.ADMOB_GS;
		}
		
		// Leadbolt
		if ( type == AdType.LEADBOLT )
		{
			activity.runOnUiThread(new Runnable()
			{
	            @Override
	            public void run()
	            {
	            	try
	            	{
	            		if ( leadBoltInterstitialController != null )
	            			leadBoltInterstitialController.destroyAd();
	            		
	            		leadBoltInterstitialController = new AdController(activity, leadBoltInterstitialId);
	            		leadBoltInterstitialController.loadAd();
	            	}
	            	catch (Exception e)
	            	{
	            		e.printStackTrace();
	            	}
	            }
			});
			return;
		}
		
		Logger.debug("AdsMgr", "### showGsAdsInters().....");
		
		activity.runOnUiThread(new Runnable()
		{
            @Override
            public void run()
            {
            	try
            	{
            		// Shows only an ad that has finished loading and then requests the next one;
            		// if none is ready it only starts a load, so this call shows nothing and a
            		// later call may.
            		if ( interstitialAd.isLoaded() )
    				{
    		        	interstitialAd.show();
    		        	
    		        	// Load the next ad.
    		        	AdRequest interAdRequest = new AdRequest.Builder().build();
    		        	interstitialAd.loadAd(interAdRequest);
    				}
    				else
    				{
    					// Load an ad.
    		        	AdRequest interAdRequest = new AdRequest.Builder().build();
    		        	interstitialAd.loadAd(interAdRequest);        	
    				}
            	}
            	catch (Exception e)
            	{
            		e.printStackTrace();
            	}
            }
		});
	}
}
