/*
 * Integer codes for landscape, portrait and automatic screen orientation, kept as constants.
 */
package com.yy.gamesdk;

public class YYGameSDKScreenOrientation {
    public final static int ScreenOrientationLandscape = 0; //横
    public final static int ScreenOrientationPortrait =  1; //竖
    public final static int ScreenOrientationAuto =  4; //自动
}
