/*
 * Holds an activity to one screen orientation when the configured setting is fixed, or lets it
 * follow the device sensor when the setting is automatic. enable and disable pause or resume
 * sensor tracking and do nothing in fixed mode, where no listener exists.
 */
package com.yy.gamesdk.logic;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import com.yy.gamesdk.YYGameSDKScreenOrientation;

public class ScreenOrientationController {
    private OrientationEventListener mOrientationListener;

    public ScreenOrientationController(final Activity activity){
        try{
            // Any exception during setup is swallowed, which leaves mOrientationListener null and
            // makes enable and disable no-ops.
            if (GameInfoManager.getInstance().getScreenOrientation() == YYGameSDKScreenOrientation.ScreenOrientationAuto)
            {
                mOrientationListener = new OrientationEventListener(activity)
            {
                @Override
                public void onOrientationChanged(int orientation)
                {
                    // Angles from 0 to 30 and from 330 up mean portrait, and 230 to 310 means
                    // landscape; all other angles, for example 45, 90 or -1 for an unknown
                    // orientation, leave the current orientation unchanged.
                    if(((orientation >=0)&&(orientation <=30))||(orientation >=330)){
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    else if ((orientation >=230)&&(orientation <=310))
                {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
            };
            mOrientationListener.enable();
            }else{
                // The configured value is passed straight to setRequestedOrientation, so it must
                // be one of the ActivityInfo orientation constants.
                activity.setRequestedOrientation(GameInfoManager.getInstance().getScreenOrientation());
            }
        }catch(Exception e){

        }
    }

    public void enable(){
        if(mOrientationListener!=null)
        mOrientationListener.enable();
    }

    public void disable(){
        if(mOrientationListener!=null)
        mOrientationListener.disable();
    }
}
