/*
 * Checks a server for a newer build of the game's APK, downloads it and hands it to the system
 * installer. GetUpdateInfo sends the game id and channel, turns the JSON reply into an UpdateInfo
 * and reports it on the main thread. DownloadApk picks a directory, checks free space, records
 * path and code version in the default SharedPreferences and starts the download; the finished
 * file must carry the running app's signatures before the delegate is asked whether to install.
 * The constructor reads those preferences to delete an earlier download once it is no longer newer
 * than the installed app.
 */
package com.yy.gamesdk.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.duowan.mobile.netroid.toolbox.FileDownloader;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.utils.ShareFileTool;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.gamesdk.utils.util;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查app是否更新
 *
 */
public class Update
{
	public static final String TAG = "UPDATE_LOG_TAG";
	
	/**
	 * Application context captured when the object is created, and used for preferences, toasts,
	 * PackageManager and starting the installer.
	 */
	private Context context=util.getGlobalApplicationContext();;
		
    public static final String APK_UPDATE_URL ="http://mobilegame.example/client/gameDetail.do";
    /**
     * Controller of the most recent download started by DownloadApk; it is null until then, and
     * CancelUpdateDownLoad acts on it.
     */
    FileDownloader.DownloadController currentDownload; 
    
    /**
     * Keys that makeUpdateInfo reads from the server's JSON reply.
     */
    private static final String APKVERSION = "apkVersion";
    private static final String APKURL = "apkUrl";
    private static final String APKUPDATEDATE = "apkUpdateDate";
    private static final String APKCODEVERSION = "apkCodeVersion";
    private static final String APK_DIR = "com.yy.game.update";
    private static final String APK_SIZE = "apkSize";
    private static final String APK_FORCE = "force";
  
    /**
     * Preference keys holding the last download's file path and code version; DownloadApk writes
     * them and DeleteLastDownloadApk clears them.
     */
    private static final String LAST_APK_DOWN_PATH = "last_apk_down_path";
    private static final String LAST_APK_CODE_VERSION= "last_apk_code_version";

    /**
     * GET_VERSION_FAILD and GET_VERSION_SUCCESS carry the query result to the main-thread Handler
     * in GetUpdateInfo.
     */
    public static final  int GET_VERSION_FAILD = 10012;
	public static final int GET_VERSION_SUCCESS = 10013;
	public static final int UPDATE_DOWNLOAD_PROGRESS = 10014;
	public static final int UPDATE_DOWNLOAD_FAILD = 10015;
	public static final int UPDATE_DOWNLOAD_SUCCEED = 10016;
	public static final int UPDATE_DOWNLOAD_CANCEL = 10017;
	
	private String gameId;
	private boolean bDownLoadFromBeakPont;
	
	public Update(String game_id)
    {
    	 gameId=game_id;
    	 bDownLoadFromBeakPont=true;
    	 // Each construction runs the cleanup of the previous download.
    	 DeleteLastDownloadApk();
    }
    
    public void DeleteLastDownloadApk()
    {
    	//删除上一次下载的apk
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	String lastDownCodeVersion=  sharedPreferences.getString (LAST_APK_CODE_VERSION, ""); 
		String lastDownPath = sharedPreferences.getString (LAST_APK_DOWN_PATH, ""); 
		// Integer.MAX_VALUE if the own package cannot be read, so no recorded download counts as
		// newer and the file is deleted.
		int curCodeVersion=GetCurrentApkCodeVersion(context);		
		if( !lastDownCodeVersion.equals("") )
		{
			// A recorded APK that is still newer is kept: recorded 12 with installed 11 returns
			// here, while installed 12 falls through to deletion. A non-numeric stored value
			// throws NumberFormatException.
			int lastCodeVersion=Integer.valueOf(lastDownCodeVersion);
			if( lastCodeVersion>curCodeVersion )
				return;
		}
		
		if( !lastDownPath.equals("") )
		{
			File file = new File(lastDownPath);  
			file.delete();  
		}
		
		// Both keys are cleared even when no path was stored.
		sharedPreferences.edit().putString (LAST_APK_DOWN_PATH, "").commit();;
		sharedPreferences.edit().putString (LAST_APK_CODE_VERSION, "").commit();;
		
    }
    
    public  boolean IsbDownLoadFromBeakPont()
    {
    	return bDownLoadFromBeakPont;
    }
    
    public void SetbDownLoadFromBeakPont(boolean b)
    {
    	bDownLoadFromBeakPont=b;
    }
    
    public void CancelUpdateDownLoad()
    {
    	// Discards only a download that is still running.
    	if(currentDownload!=null)
    	{
    		if(currentDownload.isDownloading())
    			currentDownload.discard();
    	}
    }
    
    final public  void DownloadApk(final UpdateInfo updateInfo,final UpdateDelegate updateDelegate)
    {
    	// Returns without calling the delegate when updateInfo is null.
    	if(updateInfo==null)
    		return;
    	
    	String fileName="";
		try
        {
			String sdpath="";
			long remainSize=0;
			// With external storage mounted, the APK goes under
			// <storage>/com.yy.game.update/<gameId>; otherwise it goes under the cache directory
			// with the same subpath. Free space is measured on whichever directory was chosen.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED))
			{
				sdpath=Environment.getExternalStorageDirectory().getPath()+File.separator+APK_DIR+File.separator+gameId;
				remainSize=util.getExternalStorageRemainSize();
			}
			else
			{
				Toast.makeText(context.getApplicationContext(),"sdcard不可用", Toast.LENGTH_LONG).show();
				Log.i (TAG, "sdcard不可用");
				sdpath=context.getCacheDir().getPath();	
				sdpath=sdpath+File.separator+APK_DIR+File.separator+gameId;
				remainSize=util.getInnerDataRemainSize();
			}			
					
			// For example, version 1.2 gives <dir>//1.2.apk; the name depends only on the version
			// string, so a repeat download of the same version reuses the path.
			fileName=sdpath+"//"+updateInfo.getVersion()+".apk";
			
			// When free space is below the advertised size, the delegate is told of the failure;
			// makeUpdateInfo sets no size when the reply had none.
			if( remainSize<updateInfo.getFileSize() )
			{
				Toast.makeText(context.getApplicationContext(),"剩余空间不足， 无法下载", Toast.LENGTH_LONG).show();
				Log.i (TAG, "剩余空间不足， 无法下载");
				updateDelegate.onDownLoadFail(fileName);
			}
			else
			{
				File fileDir =new File(sdpath);
			    fileDir.mkdirs();				    
				    
			    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);       
				// Path and code version are saved before the download starts, so a later
				// DeleteLastDownloadApk finds the file even if the download never completed.
				sharedPreferences.edit().putString (LAST_APK_DOWN_PATH, fileName).commit();
				sharedPreferences.edit().putString (LAST_APK_CODE_VERSION, updateInfo.getCodeVersion()).commit();
					
			    DownloadApk(updateInfo,fileName,updateDelegate);
			}
			    
        }
        catch( Exception e )
        {
        	Toast.makeText(context.getApplicationContext(),"更新失败", Toast.LENGTH_LONG).show();
			e.printStackTrace();			
			// fileName is still empty here if the exception came before the path was built.
			updateDelegate.onDownLoadFail(fileName);
        }	
    }
    
    private void DownloadApk(final UpdateInfo updateInfo,final String fileName,final UpdateDelegate updateDelegate)
    {
		 // 创建监听  
        Listener<Void> lsn = new Listener<Void>()   { 
       	/** 操作成功 */  
            public void onSuccess(Void voidData)

            {
            	// A file whose signatures differ from the running app's is reported as a failure
            	// and never installed.
            	if (!hasCurrentApkSignature(fileName))
            	{
            		Log.i (TAG, "apk signature does not match current app");
            		updateDelegate.onDownLoadFail(fileName);
            		return;
            	}
            	// The delegate's return value decides whether the installer starts; returning
            	// false leaves the file on disk.
            	boolean bContinue=updateDelegate.onDownLoadSucceed(fileName);
            	if (bContinue)
            	{	
            		InstallApk(fileName);
            	}
            }

            /** 操作取消 */  
            public void onCancel() 
            {  
               super.onCancel();
               updateDelegate.onDownLoadCancel(fileName);
            }  
                  
            /** 
             * 操作失败 
             */  
            public void onError(NetroidError error) 
            {  
            	super.onError(error);
            	updateDelegate.onDownLoadFail(fileName);
            }  
                  
            /** 
             * 操作完成，无论成功失败都会执行的。 
             */  
            public void onFinish() 
            {  
            	super.onFinish();
            }  
                  
            /** 
             * 进度改变 
             */  
            public void onProgressChange(long fileSize, long downloadedSize)
            {
                	super.onProgressChange(fileSize, downloadedSize);
                	// The listener receives (total, downloaded); the arguments are swapped to fit
                	// the delegate's (current, total) order.
                	updateDelegate.onDownLoadProgess(downloadedSize, fileSize);
            }  
       };
       
    	// The returned controller is kept so that CancelUpdateDownLoad can discard this download.
    	currentDownload = Netroid.addFileDownload(fileName, updateInfo.getApkUrl(), lsn);  	
    	
    }

    /**
     * Compares the downloaded archive's signing certificates with the installed package's;
     * Arrays.equals needs the same count in the same order. An unreadable archive, no signatures
     * or an unknown own package gives false.
     */
    private boolean hasCurrentApkSignature(String apkFileName)
    {
    	PackageManager packageManager = context.getPackageManager();
    	PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFileName, PackageManager.GET_SIGNATURES);
    	if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0)
    		return false;
    	try {
    		PackageInfo currentInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
    		return Arrays.equals(currentInfo.signatures, archiveInfo.signatures);
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    		return false;
    	}
    }

    //apk安装方法  
    private void  InstallApk(String  apkFileName)
    {  
          File  file=new  File(apkFileName);  
          // A missing file is ignored without any report.
          if(file.exists()) 
          {  
        	Intent  aintent=new  Intent();  
        	// NEW_TASK is needed because the installer is started from the application context;
        	// ACTION_VIEW with the package-archive MIME type opens the system installer.
        	aintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	aintent.setAction(Intent.ACTION_VIEW);  
        	aintent.setDataAndType(Uri.fromFile(file),  
                  "application/vnd.android.package-archive");  
        	context.startActivity(aintent);
          }  
    } 
    
    final public void GetUpdateInfo(final UpdateInfoDelegate updateInfoDelegate)
    {
    	String channel=ShareFileTool.getChannel(util.getGlobalApplicationContext());;
    
    	UrlBuilder urlBuilder=new UrlBuilder(APK_UPDATE_URL);
		urlBuilder.add("game",gameId);
		
		// The channel parameter is added only when it is non-empty.
		if( channel!=null&&channel.length()>0 )
			urlBuilder.add("channel",channel);
		
		// Network callbacks become messages for this main-looper Handler, so the delegate is
		// always called on the main thread, with (false, null) for an error or an unusable reply.
		Handler msgHandle= new Handler(context.getMainLooper()){
			private UpdateInfoDelegate updateInfoDelegate_=updateInfoDelegate;
			@Override
			public void handleMessage(Message msg) 
			{
					if (msg.what == GET_VERSION_FAILD)
						updateInfoDelegate_.onUpdateInfoResonse(false,null);
					else if (msg.what == GET_VERSION_SUCCESS)
						updateInfoDelegate_.onUpdateInfoResonse(true, (UpdateInfo)msg.obj);
			}

		};
		
		Listener<JSONObject> lsn=new Listener<JSONObject>()
        {
        	@Override
            public void onSuccess(JSONObject jsonInfo)
            {
                
        		Log.i (TAG, "AsyncGetUpdateInfo's response is:"+(jsonInfo==null? "null":jsonInfo.toString()));
        		Message msg=new Message();
        		msg.what =GET_VERSION_FAILD;
                UpdateInfo updateInfo=makeUpdateInfo(jsonInfo);
                if( updateInfo!= null)
                {
                    msg.what =GET_VERSION_SUCCESS;
                    msg.obj=updateInfo;
                }		
                msgHandle.sendMessage(msg);
            }

            @Override
            public void onError(NetroidError error) 
            {
                error.printStackTrace();
                Message msg=new Message();
                msg.what=GET_VERSION_FAILD;
                msgHandle.sendMessage(msg);
            }
        };	
		
		JsonObjectRequest request = new JsonObjectRequest(urlBuilder.Build(), null, lsn);
		Netroid.addRequest(request);
    }
	
    public  UpdateInfo makeUpdateInfo(JSONObject jsonInfo)
    {
    	UpdateInfo  updateInfo=null;
    	    	
        if( jsonInfo!=null )
        {
        	String apkVersion=null;
        	String apkUrl=null;
        	String apkCodeVersion=null;
        	String apkUpdateDate=null;
        	String force=null;
        	String apkSize=null;
        	
            // Keys are read in order inside one try, so one missing key stops the rest. Without
            // apkUpdateDate, the size is never read and force stays null, yet an UpdateInfo is
            // still built from version, URL and code version. Without any of those three, the
            // result is null.
            try
            {
            	apkVersion=jsonInfo.getString(APKVERSION);
            	apkUrl=jsonInfo.getString(APKURL);
            	apkCodeVersion=jsonInfo.getString(APKCODEVERSION);
            	apkUpdateDate=jsonInfo.getString(APKUPDATEDATE);            	
            	apkSize=jsonInfo.getString(APK_SIZE);
            	if (jsonInfo.has(APK_FORCE)){
            		force=jsonInfo.getString(APK_FORCE);
            	}else{
            		force = "0";
            	}
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            
            if( apkVersion!=null&&apkUrl!=null&&apkCodeVersion!=null )
            {
            	updateInfo=new UpdateInfo();
            	updateInfo.setApkUrl(apkUrl);
            	updateInfo.setCodeVersion(apkCodeVersion);
            	updateInfo.setDate(apkUpdateDate);;
            	updateInfo.setVersion(apkVersion);
            	updateInfo.setGameId(gameId);
            	// Only the string 1 marks a forced update; an absent key gives 0 and so false.
            	updateInfo.setForce((null != force) && force.equals("1"));
            	if( apkSize!=null&&apkSize.length()>0 )
            	{
            		// Parsed as an int, so a non-numeric size or one above Integer.MAX_VALUE
            		// throws NumberFormatException, which this method does not catch.
            		long size=Integer.valueOf(apkSize);
            		updateInfo.setFileSize(size);
            	}        		
            }
        }
        return updateInfo;
    }
    
    public static  int GetCurrentApkCodeVersion(Context context)
    {
    	int versionCode=Integer.MAX_VALUE;
    	PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo (
					context.getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
    }
    
   /**
    * Reads the code version from an APK file without installing it; gives Integer.MAX_VALUE if the
    * archive cannot be parsed.
    */
   public static  int GetApkCodeVersion(Context context,String ApkPath)
   {
	    	int versionCode=Integer.MAX_VALUE;
	    	PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageArchiveInfo (
					ApkPath, 0);
			if (packInfo != null) {
				versionCode = packInfo.versionCode;
			}
			return versionCode;
	    }
   
    public static  String GetCurrentApkVersion(Context context)
   {
	    	// Stays empty when the own package cannot be found.
	    	String version="";
	    	PackageManager packageManager = context.getPackageManager();
			try {
				PackageInfo packInfo = packageManager.getPackageInfo (
						context.getPackageName(), 0);
				version  = packInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return version;
	    }
    
    public static  String GetApkVersion(Context context,String ApkPath)
   {
	    	// Stays empty when the archive cannot be parsed.
	    	String version="";
	    	PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageArchiveInfo (
					ApkPath, 0);
			if (packInfo != null) {
				version = packInfo.versionName ;
			}
			return version;
	    }
}
