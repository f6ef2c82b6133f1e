/*
 * Static pass-throughs to FlurryAgent for analytics events. A timed event opened by
 * logEventWithParamsTimed with timed set to true is closed by endTimedEvent using the same event
 * name.
 */
package com.quarino.battlebow.ads;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryWrapper {
	public static void logEvent(String event)
	{
		 FlurryAgent.logEvent(event);
	}
	public static void logEventWithParams(String event, Map parameters)
	{
		 FlurryAgent.logEvent(event, parameters);		
	}
	public static void logEventWithParamsTimed(String event, Map parameters, boolean timed)
	{
		 FlurryAgent.logEvent(event, parameters, timed);	
	}
	public static void endTimedEvent(String event)
	{
		FlurryAgent.endTimedEvent(event);	
	}
}
