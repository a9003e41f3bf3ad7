/*
 * Static helpers that query or change Wi-Fi through the system services of a given Context. The
 * five state checks each compare WifiManager.getWifiState() with one WIFI_STATE constant.
 * isWifiConnected asks ConnectivityManager about the active network. The signal and link speed
 * helpers read the current WifiInfo and return 0 on error. setState switches Wi-Fi on or off and
 * reports whether the request was accepted.
 */
package com.yy.gamesdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class Wifi
{
    /**
     * Passed to calculateSignalLevel as the number of levels, so signal levels run from 0 to 4.
     */
    public final static int MAX_WIFI_RSSI = 5;
    public static boolean isWifiEnabled(Context context)
    {
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return (WifiManager.WIFI_STATE_ENABLED == wm.getWifiState());
    }

    public static boolean isWifiEnabling(Context context)
    {
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return (WifiManager.WIFI_STATE_ENABLING == wm.getWifiState());
    }

    public static boolean isWifiDisabled(Context context)
    {
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return (WifiManager.WIFI_STATE_DISABLED == wm.getWifiState());
    }
    
    public static boolean isWifiDisabling(Context context)
    {
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return (WifiManager.WIFI_STATE_DISABLING == wm.getWifiState());
    }
    
    public static boolean isWifiUnknown(Context context)
    {
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return (WifiManager.WIFI_STATE_UNKNOWN == wm.getWifiState());
    }
    
    public static boolean isWifiConnected(Context context)
    {
    	boolean isWifiConnected = false;
    	try
    	{
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        	if (null != cm)
            {
        		
        		NetworkInfo activeInfo = cm.getActiveNetworkInfo();
                // True only when an active network exists, is connected and is of Wi-Fi type;
                // mobile data alone gives false, and any exception also leaves false.
                if ((activeInfo != null) 
                        && activeInfo.isConnected()
                        && (activeInfo.getType() == ConnectivityManager.TYPE_WIFI))
                {                     
                    isWifiConnected = true;
                }
                else
                {                  
                	isWifiConnected = false;                	
                }          
            }
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
        
        return isWifiConnected;
    }
    
    /**
     * 获取Wifi信号强度
     * @return [0,4] , 错误返回0
     */
    public static int getWifiSignalLevel(Context context)
    {
    	int signalLevel = 0;
    	try
    	{
	    	WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	    	WifiInfo wi = wm.getConnectionInfo();
	    	// Without connection info the result stays 0, which is also the lowest valid level.
	    	if (null == wi) return signalLevel;
	    	// The RSSI range is split into 5 buckets, from 0 for the weakest signal to 4 for the
	    	// strongest.
	    	signalLevel = WifiManager.calculateSignalLevel(wi.getRssi(), MAX_WIFI_RSSI);
    	}
    	catch(Exception e)
		{
			e.printStackTrace();
		}

        return signalLevel;
    }
    
    /**
     * 获取Wifi传送速度
     * Returns the current link speed in {@link WifiInfo#LINK_SPEED_UNITS}
     * or {@link WifiInfo#LINK_SPEED_UNKNOWN} if link speed is unknown.
     * 错误返回0
     * @return the link speed in {@link WifiInfo#LINK_SPEED_UNITS} 
     * @see {@link WifiInfo#LINK_SPEED_UNKNOWN}
     */
    public static int getWifiLinkSpeed(Context context)
    {
    	int linkSpeed = 0;
    	try
    	{
    		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	    	WifiInfo wi = wm.getConnectionInfo();
	    	if (null == wi) return linkSpeed;
	    	// The speed is in WifiInfo.LINK_SPEED_UNITS (Mbps); a 0 from this method means no info
	    	// or an error, which differs from LINK_SPEED_UNKNOWN.
	    	linkSpeed = wi.getLinkSpeed();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
        return linkSpeed;
    }
    
    public static boolean setState(Context context, boolean enabled)
    {
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        boolean isSucc = false;
        try
        {
            // setWifiEnabled reports whether the request was accepted, not whether Wi-Fi has
            // reached the new state; a SecurityException, such as one raised without the
            // permission to change Wi-Fi, yields false.
            isSucc = wm.setWifiEnabled(enabled);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        return isSucc;
    }

}
