/*
 * The Application subclass, used as a static holder for app-wide state: the application context,
 * the current activity, two session flags and one analytics dispatcher. onCreate sets the language
 * and records the context before any component runs, so getAppContext is null only before that
 * point. The flags live only in memory and reset when the process restarts.
 */
package com.calmefen.investment;

import android.app.Application;
import android.content.Context;

import com.calmefen.investment.analytics.ErsteCaldalinWebAnalytics;
import com.calmefen.investment.util.EBUtils;

public class Investment extends Application {

	private static InvestmentActivity activity;
	private static Context context;
	
	private static boolean researchDisclaimerAccepted = false;
	
	private static boolean firstStart = true;

	private static ErsteCaldalinWebAnalytics waDispatcher = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		EBUtils.setLanguage(this);
		context = getApplicationContext();
	}
	
	
	/**
	 * Created on the first call from the utility class's domain and ID, then reused for every
	 * later call.
	 */
	public static ErsteCaldalinWebAnalytics getWADispatcher() {
		if (waDispatcher == null) {
	        waDispatcher = new ErsteCaldalinWebAnalytics(EBUtils.getCaldalinDomain(),
	        		EBUtils.getCaldalinID());
		} 
		return waDispatcher;
	}
	
	public static Context getAppContext(){
		return context;
	}
	
	
	public static void setActivity(InvestmentActivity i){
		activity = i;
	}
	
	public static InvestmentActivity getActivity(){
		return activity;
	}
	
	public static boolean isResearchDisclaimerAccepted(){
		return researchDisclaimerAccepted;
	}
	
	public static void setResearchDisclaimerAccepted(boolean b){
		researchDisclaimerAccepted = b;
	}
	
	/**
	 * True until setShowHomeScreen(false) is called, which marks the first start as over.
	 */
	public static boolean showHomeScreen(){
	    return firstStart;
	}
	
	public static void setShowHomeScreen(boolean inFirstStart){
	    firstStart = inFirstStart;
	}
	

}
