/*
 * Checks for a newer game APK and installs it. update() turns the game's JSON info into an
 * UpdateInfo, and processUpdate compares its code version with the installed one. A newer version
 * opens a confirm dialog whose OK button calls Update(). Update() shows a progress dialog and
 * starts the download with a delegate that reports progress, retries failures and closes the
 * dialog. Results reach the caller through the UpdateListener given to the constructor, as an
 * UpdateErrorCode and a message. The constructor also sets up the one Update object that every
 * download and cancel here goes through.
 */
package com.yy.gamesdk.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.utils.Wifi;
import com.yy.gamesdk.utils.util;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class UpdateHelp {
	private static final String TAG = "YYAccount_UpdateHelp";
	Notification mNotif;
	NotificationManager mManager;	
	private String mApkUrl;
	/**
	 * The limit on how many times a failed download restarts; onDownLoadFail shows the exact
	 * count.
	 */
	private static final int retryUpdate = 5;
	private Activity mContext;
	private  Update update;
	UpdateListener mListener;
	public static final String APKVERSION = "apkCodeVersion";
	public static final String APKURL = "apkUrl";
	public UpdateHelp(Activity act,String gameId,UpdateListener listener) {
		mContext = act;
		mListener = listener;
		update = new Update(gameId);
		update.SetbDownLoadFromBeakPont(true);
		// This runs in the constructor, so DeleteLastDownloadApk has done its work before update()
		// can start a new download.
		update.DeleteLastDownloadApk();
	}
	
	private void processUpdate(UpdateInfo updateInfo){
		if(updateInfo == null){
			return ;
		}
		String serverApkVersion = updateInfo.getCodeVersion();
		mApkUrl = updateInfo.getApkUrl();
		// Both values must be present; if either is missing, the flow ends with GetNewVersionError
		// and the user is never asked.
		if (mApkUrl == null || TextUtils.isEmpty(mApkUrl) || serverApkVersion == null || TextUtils.isEmpty(serverApkVersion)) {
			mListener.onUpdateComplete(UpdateErrorCode.GetNewVersionError, "apkurl或apkversion为空");
			return ;
		}		
		// Versions compare as integers, so server "12" against installed 11 shows the dialog,
		// while a server version of 11 or lower reports NoNewVersion.
		int serverV = Integer.valueOf(serverApkVersion);
		int currentV = Update.GetCurrentApkCodeVersion(mContext);
			if (serverV > currentV) {
				showUpdateNotifyDialog(updateInfo);
			}
			else {
				mListener.onUpdateComplete(UpdateErrorCode.NoNewVersion, "当前版本已经是最新的");
			}	
	}
	
	public void update(){
		// 获取game信息
		 JSONObject gameJsonInfo = GameInfoManager.getInstance().getGameJsonInfo();
		 // A null UpdateInfo is reported here as GetNewVersionError, so processUpdate's own null
		 // check never fires on this path.
		 UpdateInfo updateInfo = update.makeUpdateInfo(gameJsonInfo);
		 if(updateInfo != null){
		 // 检查版本信息
			 processUpdate(updateInfo);
		 }else{
			 mListener.onUpdateComplete(UpdateErrorCode.GetNewVersionError, "没有更新信息");
		 }
	}
	
	private  interface IUpdateProgress{
		 void setProgress(int progress,String msg);
		 /**
		  *
		  * @param bEnable
		  * @param lsn 如果bEnable为 false 将不会对lsn 进行任何操作
		  */
		 void enableCancelBtn(boolean bEnable,View.OnClickListener lsn );
		 void dismiss();		
	}
	/**
	 * Builds the progress dialog from a layout looked up by resource name and returns a small
	 * handle, so the delegate and the cancel listener can drive the bar, label and cancel button
	 * without holding the views.
	 */
	private IUpdateProgress showProgressProgressDlg(){
		
		LayoutInflater inflater =  LayoutInflater.from(util.getGlobalApplicationContext());
		View progessView = inflater.inflate(util.getResourseIdByName("layout", "yyg_download_pop"), null);
		final ProgressBar pb = (ProgressBar) progessView.findViewById(util.getResourseIdByName("id","progressbar"));
		final TextView tv = (TextView)progessView.findViewById(util.getResourseIdByName("id","textview"));
		final Button cancelBtn = (Button) progessView.findViewById(util.getResourseIdByName("id","cancel"));
		cancelBtn.setVisibility(View.INVISIBLE);
		pb.setProgress(0);
		tv.setText("");
		final AlertDialog updateDialog = new AlertDialog.Builder(mContext).create();
		// The dialog is shown before its window content is replaced, because AlertDialog sets up
		// its own content when shown; being not cancelable means only dismiss() closes it.
		updateDialog.show();		
		updateDialog.getWindow().setContentView(progessView);
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.setCancelable(false);
		IUpdateProgress iProgress = new IUpdateProgress() {
			@Override
			public void setProgress(int progress,String msg) {
				pb.setProgress(progress);
				tv.setText(msg);
				
			}
			@Override
			public void enableCancelBtn(boolean bEnable, View.OnClickListener lsn) {
				if(!bEnable){
					cancelBtn.setVisibility(View.INVISIBLE);
				}else{
					cancelBtn.setVisibility(View.VISIBLE);
					cancelBtn.setOnClickListener(lsn);
				}
				
			}
			@Override
			public void dismiss() {
				updateDialog.dismiss();				
			}							
		};
		return iProgress;
	}
	private UpdateDelegate getUpdateDelegate(final UpdateListener updateListener,final IUpdateProgress iProgress,final UpdateInfo updateInfo){
		UpdateDelegate updateDelegate = new UpdateDelegate() {
			private DecimalFormat df = new DecimalFormat("0.00");
			private int retry = 0;
			@Override
			public boolean onDownLoadSucceed(String apkFilePath) {
				iProgress.dismiss();
				updateListener.onUpdateComplete(UpdateErrorCode.NoError, "");
				return true;
			}
			
			@Override
			public void onDownLoadProgess(long downloadSize,long totalSize) {
				if(iProgress!=null){
				   // Example: 5,242,880 of 10,485,760 bytes gives a bar value of 50 and the text
				   // "5.00/10.00 MB"; the long multiply happens before the int cast.
				   iProgress.setProgress((int)(downloadSize*100/totalSize),df.format(downloadSize * 1.0/(1024*1024))+"/"+df.format(totalSize* 1.0/(1024*1024))+" MB");
				}
			}
			
			@Override
			public void onDownLoadFail(String apkFilePath) {
				// The post-increment compares the old count, so failures seen with retry 0 to 5
				// restart the download, and the seventh failure dismisses the dialog and reports
				// DownError.
				if (retry++ <= retryUpdate)
					update.DownloadApk(updateInfo,this);
				else{		
					iProgress.dismiss();
					updateListener.onUpdateComplete(UpdateErrorCode.DownError, "下载失败");
					}
			}
			
			@Override
			public void onDownLoadCancel(String apkFilePath) {
				Log.i(TAG, "onDownLoadCancel:" + apkFilePath);
				updateListener.onUpdateComplete(UpdateErrorCode.Cancel, "取消了下载");
			}
		};
		return updateDelegate;
	}
	protected void Update(final UpdateInfo updateInfo) {
		final IUpdateProgress  iProgress = showProgressProgressDlg();
		// Forced updates leave the cancel button hidden, so the user must wait until the download
		// finishes or fails.
		if(!updateInfo.isForce()){
			iProgress.enableCancelBtn(true, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					update.CancelUpdateDownLoad();
					iProgress.dismiss();
				}
			});
		}
		 final UpdateDelegate updateDelegate = getUpdateDelegate(mListener,iProgress,updateInfo);
		update.DownloadApk(updateInfo,updateDelegate);
	}

	
	protected void showUpdateNotifyDialog(final UpdateInfo updateInfo) {

		String message = "检查到新版本，是否更新。";
		// Without Wi-Fi the prompt adds a hint to update on Wi-Fi, but the update is still
		// offered.
		boolean isWifiConn = Wifi.isWifiConnected(mContext);
		if (!isWifiConn) {
			message += "建议在wifi环境下进行。";
		}
		// Giving both buttons weight 1.0 splits the row evenly between them.
		LinearLayout.LayoutParams btnLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
		Button okBtn = new Button(mContext);
		okBtn.setLayoutParams(btnLayout);
		Button cancelBtn = new Button(mContext);
		cancelBtn.setLayoutParams(btnLayout);
		okBtn.setTextColor(Color.parseColor("#333333"));
		cancelBtn.setTextColor(Color.parseColor("#333333"));
		okBtn.setText("确定");
		cancelBtn.setText("取消");

		final AlertDialog dialog = util.getMessageBox(mContext, "版本升级", message,
				okBtn, cancelBtn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The prompt closes before Update() opens the progress dialog, so only one dialog
				// is on screen at a time.
				Update(updateInfo);
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Declining reports Cancel with the same message as a cancelled download.
				mListener.onUpdateComplete(UpdateErrorCode.Cancel, "取消了下载");
			}
		});
	}
	
}
