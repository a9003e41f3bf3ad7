/*
 * Static helpers for an Android SDK, nearly all built on one application Context that is found by
 * reflection on the process's ActivityThread and then cached. That Context feeds receiver
 * registration, SharedPreferences, assets, resource-id lookups, toasts and the dialog builders.
 * Other helpers read activity and application data from APK archives, parse /proc/cpuinfo into a
 * cached static array, and persist Java-serialized objects either as Base64 text in preferences or
 * as raw files. The rest cover storage space, dp/px conversion and request-signature building.
 * getGlobalApplicationContext must be able to succeed before any method that uses it is called.
 */
package com.yy.gamesdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.sdk.common.UuidManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

public class util {



	/**
	 * 获取全局Contex
	 */
	static Context gApplicaiontContex = null;
	/**
	 * Returns the cached Context if there is one. Otherwise it calls
	 * ActivityThread.currentActivityThread() by reflection, throws NullPointerException when no
	 * ActivityThread exists, and takes getApplication() from it. Only a non-null Context result is
	 * cached, so a null return leaves the cache empty and the next call tries again. Callers in
	 * this class use the result without a null check.
	 */
	public static Context getGlobalApplicationContext()
	{
		if ( gApplicaiontContex != null )
		{
			return gApplicaiontContex;
		}
		Object ActivityThread  = RefInvoke.invokeStaticMethod("android.app.ActivityThread", "currentActivityThread",null,null);
		//必须先实例化一个ActivityThread对象
		if ( ActivityThread == null )
		{
			throw new NullPointerException();
		}
		Object app = RefInvoke.invokeMethod("android.app.ActivityThread", "getApplication", ActivityThread,null,null);
		if ( app != null && ( app instanceof Context ) )
		{
			gApplicaiontContex = (Context)app;
			return gApplicaiontContex;
		}
		return null;
	}


	/**
	 * 在全局Context上注册只收本应用广播的接收器：Android 13起不导出，之前以本应用的签名权限保护
	 */
	public static void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// On API 33 and above the receiver is registered with the not-exported flag. Below that,
		// the broadcast permission is the package name plus a fixed suffix, so only senders
		// holding that permission can deliver. The null scheduler means onReceive runs on the main
		// thread.
		Context context = getGlobalApplicationContext();
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
		{
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}


	/**
	 * 获取全局 ActivityThread
	 */
	static Object gMainThread = null;
	/**
	 * Caches the ActivityThread object itself, unlike the Context cache above. It throws
	 * NullPointerException when the process has none, so a non-null cached value is the only way
	 * to return early.
	 */
	public static Object GetMainThread(){
		if ( gMainThread != null )
		{
			return gMainThread;
		}
		gMainThread = RefInvoke.invokeStaticMethod("android.app.ActivityThread", "currentActivityThread",new Class[]{},new Object[]{});
		if ( gMainThread == null )
		{
			throw new NullPointerException();
		}
		return gMainThread;
	}


	//获取当前的Activity
	public static Activity GetCurrentActivity()
	{
		Object mThread = GetMainThread();
		// Reads the thread's mNewActivities record, then that record's activity field. The result
		// is null when no record is present.
		Object ar = RefInvoke.getFieldOjbect("android.app.ActivityThread", mThread, "mNewActivities");
		Activity activity = ar == null ? null : (Activity)RefInvoke.getFieldOjbect("android.app.ActivityThread$ActivityClientRecord", ar, "activity");
		return activity;
	}

	/**
	 * 获取手机号码
	 */
	public static String getTelephoneNumber()
	{
		// The platform may return null or an empty string when the line number is unknown.
		TelephonyManager tm=(TelephonyManager)getGlobalApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}

	//获取所有的Activities
	public static Activity[] GetAllRunningActivities()
	{
		// The array is sized from the mActivities map before the loop walks its values, which are
		// ActivityClientRecord objects. A slot holds null when a record's activity field is null.
		Object mThread = GetMainThread();
		Map mActivities = (Map)RefInvoke.getFieldOjbect("android.app.ActivityThread", mThread, "mActivities");

		Activity [] as = new Activity[mActivities.size()];
		if ( mActivities.size() > 0 )
		{
			int i = 0;
			for ( Object ar : mActivities.values() )
			{
				Activity a = (Activity) RefInvoke.getFieldOjbect( "android.app.ActivityThread$ActivityClientRecord", ar, "activity");
				as[ i++ ] = a;
			}
		}
		return as;
	}

	// 将父类类型对象的字段值复制到子类类型对象中
	public static void LightCopy(Object oa, Object ob)
	{
		// Whichever object's class is a supertype of the other's becomes the source. For example,
		// with oa a Base and ob a Derived extending Base, oa's Base fields are written into ob.
		// Objects of the same class copy from oa to ob, and unrelated classes return with nothing
		// copied.
		Object srclass = null;
		Object destclass = null;
		Class c1 = oa.getClass();
		Class c2 = ob.getClass();
		if ( c1.isAssignableFrom( c2 ) )
		{
			srclass = oa;
			destclass = ob;
		}
		else if ( c2.isAssignableFrom( c1 ) )
		{
			srclass = ob;
			destclass = oa;
		}
		else{
			return;
		}
		Class class1 = srclass.getClass();
		// Walks from the source class up to, but not including, Object. Only fields the source
		// type declares are copied, so fields that exist only in the subclass keep their values.
		// Each field that fails to copy is printed and skipped.
		while ((class1 != null) && (!class1.getName().equals(Object.class.getName()) ) ) {
			for (Field field : class1.getDeclaredFields()) {
				field.setAccessible(true);
				try {
					field.set(destclass, field.get(srclass));
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			class1 = class1.getSuperclass();
		}

	}

	/**
	 * Parses the archive file at the path rather than an installed package. Returns null when the
	 * file can't be parsed or declares no activities.
	 */
	public static  ActivityInfo[] GetApkActivityInfos(String ApkPath)
	{
		Context context = getGlobalApplicationContext();
		PackageManager mPackageManager = context.getPackageManager();
		try{
			PackageInfo packInfo = mPackageManager.getPackageArchiveInfo(ApkPath, PackageManager.GET_ACTIVITIES);

			if ( packInfo != null && packInfo.activities != null )
			{
				return packInfo.activities;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Matches on ActivityInfo.name, the fully qualified class name. An unparsable archive or one
	 * without activities ends in the catch and yields null.
	 */
	public static ActivityInfo GetActivityInfo(String ApkPath,String activity)
	{
		Context context = getGlobalApplicationContext();
		PackageManager mPackageManager = context.getPackageManager();
		try{
			PackageInfo packInfo = mPackageManager.getPackageArchiveInfo(ApkPath, PackageManager.GET_ACTIVITIES);


			for ( int i = 0; i < packInfo.activities.length; i++ )
			{
				ActivityInfo ai = packInfo.activities[ i ];
				if ( ai.name.equals(activity) )
				{
					return ai;
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * An unparsable archive makes packInfo null, and the resulting exception is caught, so this
	 * returns null.
	 */
	public static ApplicationInfo GetApplicationInfo(String ApkPath)
	{
		Context context = getGlobalApplicationContext();
		PackageManager mPackageManager = context.getPackageManager();
		try{
			PackageInfo packInfo = mPackageManager.getPackageArchiveInfo(ApkPath, PackageManager.GET_ACTIVITIES);
			return packInfo.applicationInfo;

		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static void CreateDir ( String dir )
	{
		// The result of mkdirs is ignored, and an existing path is left untouched even if it is a
		// plain file.
		File file = new File(dir);
		if( !file.exists() )
		{
			file.mkdirs();
		}
	}

	public static void CreateDirForFile ( String path )
	{
		// Creates only the parent directories. A bare file name has no parent, so nothing is done.
		File file = new File(path);
		file = file.getParentFile();
		if ( file != null )
		{
			if( !file.exists() )
			{
				file.mkdirs();
			}
		}
	}

	public static String GetAssetContent( String fileName )
	{
		try
		{
			Context context = getGlobalApplicationContext();
			// Reads with the default charset and joins lines with no separator, so an asset
			// holding "a\nb" yields "ab". Any failure returns null.
			InputStreamReader in = new InputStreamReader(context.getAssets().open (fileName));
			BufferedReader bufReader= new BufferedReader(in);
			String line="";
			String result="";
			while((line = bufReader.readLine()) != null)
				result += line;

			return result;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static InputStream GetAssetsStream( String fileName )
	{
		try {
			Context context = getGlobalApplicationContext();
			// The caller owns the returned stream and must close it. Returns null on IOException.
			InputStream ss = context.getAssets().open(fileName);
			return ss;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}


	public static String GetAssetsPath( String fileName )
	{
		Context context = getGlobalApplicationContext();
		// Returns the asset's contents as text in the default charset, not a path. The asset is
		// resolved through Java class-resource lookup of "/assets/" plus the name, not through
		// AssetManager.
		InputStream ss = context.getClass().getResourceAsStream("/assets/" + fileName);
		try {
			String ns = new String(InputStreamToByte(ss));
			return ns;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 复制apk assets里面的文件到指定目录
	 *
	 * @param filename
	 *            :String assets中的文件名
	 * @param destpath
	 *            :String 目标目录
	 * @return 复制后的文件路径
	 */
	public static String CopyAssetFile(String filename,String destpath) {
		Context context = getGlobalApplicationContext();
		AssetManager assetManager = context.getAssets();
		String finalPath = "";
		try {
			InputStream in = assetManager.open(filename);
			// With destpath "/data/x" and filename "a/b.txt" the result is "/data/x//a/b.txt". The
			// doubled slash resolves like a single one. Nested asset names get their directories
			// created by the next call.
			finalPath = destpath + "//" + filename;
			CreateDirForFile( finalPath );
			OutputStream out = new FileOutputStream(finalPath);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.flush();
			out.close();
			return finalPath;
		} catch (Exception e) {
			// The catch still returns finalPath, which is empty if the asset failed to open and
			// set otherwise, so a non-empty return does not prove the copy finished.
			Log.e("tag", e.getMessage());
		}
		return finalPath;
	}

	/**
	 * Reads one byte at a time until end of stream. The input stream is left open for the caller.
	 */
	private static byte[] InputStreamToByte(InputStream is) throws IOException
	{
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		int ch;
		while((ch = is.read())!=-1)
		{
			bytestream.write(ch);
		}
		byte imgdata[] = bytestream.toByteArray();
		bytestream.close();
		return imgdata;
	}




	/**
	 * True only for the exact decimal form of num: "7" matches 7, "07" does not, and "-3" matches
	 * -3.
	 */
	public static boolean IsNumer(String str, int num) {
		if( str != null && str.length() > 0 )
		{
			return str.equals( String.valueOf(num));
		}
		return false;
	}

	/**
	 * Returns -1 when the archive can't be read. A parsed archive with no theme attribute gives
	 * the field's default of 0.
	 */
	public static int GetApplicationThemeId(String apkPath)
	{
		int resId = -1;
		ApplicationInfo ai = GetApplicationInfo( apkPath );

		if ( ai != null )
		{
			resId = ai.theme;
		}
		return resId;
	}

	public static int GetActivityThemeId(String apkPath, String activityName)
	{
		int resId = -1;
		ActivityInfo ai = GetActivityInfo(apkPath, activityName);

		if ( ai != null )
		{
			resId = ai.theme;
		}
		return resId;
	}

	/**
	 * Slot 0 holds the vendor ("ARM" or "INTEL"), slot 1 the architecture version or x86 family
	 * number, and slot 2 an extension ("neon" or "atom"). Integer -1 marks a slot as unset, and
	 * slot 1 being -1 means the parse has not yet succeeded.
	 */
	static Object []mArmArchitecture = {-1,-1,-1};
	public static boolean IsArmArchitecture()
	{
		Object [] info = GetCpuArchitecture();
		if( info[ 0 ] != null && info[ 0 ].equals("ARM") )
		{
			return true;
		}

		return false;
	}

	public static boolean IsArmV7Architecture()
	{
		Object [] info = GetCpuArchitecture();
		if( info[ 0 ] != null && info[ 0 ].equals("ARM") )
		{
			// equals(7) compares against a boxed Integer, so only an Integer 7 stored in slot 1
			// matches.
			return info[ 1 ].equals(7);
		}

		return false;
	}

	public static Object [] GetCpuArchitecture()
	{
		// The cache is keyed on slot 1 alone. If a parse never sets it, every call reopens
		// /proc/cpuinfo.
		if ( ((Integer)mArmArchitecture[1]) != -1 )
			return mArmArchitecture;

		try {
			InputStream is = new FileInputStream("/proc/cpuinfo");
			InputStreamReader ir = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(ir);

			try {
				String line;
				String nameProcessor = "Processor";
				String nameFeatures = "Features";
				String nameModel = "model name";
				String nameCpuFamily = "cpu family"; // x86
				while ((line = br.readLine()) != null) {
					// Lines with no colon, more than one colon, or nothing after the colon (for
					// example "Features:") split into a length other than 2 and are skipped.
					String[] pairs = line.split(":");
					if (pairs.length != 2)
						continue;

					String key = pairs[0].trim();
					String val = pairs[1].trim();

					// The key compare is case-sensitive, so lower-case "processor : 0" lines fall
					// through. For "ARMv7 Processor rev 10 (v7l)", indexOf gives 0 plus 4, the
					// digit scan collects "7", and slot 1 becomes 7. If no digits follow,
					// parseInt("") throws, and the outer catch ends parsing with whatever slots
					// were already set.
					if (key.compareTo(nameProcessor) == 0) {
						String n = "";
						int idxArmV = val.indexOf("ARMv") + "ARMv".length();
						for (int i = idxArmV; i < val.length(); i++) {
							String c = "" + val.charAt(i);
							if (c.matches("\\d") == true)
								n += c;
							else
								break;
						}
						mArmArchitecture[ 0 ] = "ARM";
						mArmArchitecture[ 1 ] = Integer.parseInt(n);
					} else if (key.compareToIgnoreCase(nameFeatures) == 0) {
						if (val.contains("neon"))
							mArmArchitecture[ 2 ] = "neon";
					} else if (key.compareToIgnoreCase(nameModel) == 0) {
						// An Intel model name overrides slot 0 and sets slot 2. The "cpu family"
						// value, for example "6", is parsed into slot 1.
						if (val.contains("Intel")) {
							mArmArchitecture[ 0 ] = "INTEL";
							mArmArchitecture[ 2 ] = "atom";
						}
					} else if (key.compareToIgnoreCase(nameCpuFamily) == 0) {
						mArmArchitecture[ 1 ] = Integer.parseInt(val);
					}
				}

			} finally {
				br.close();
				ir.close();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mArmArchitecture;
	}


	/**
	 * 获取全局的SharedPreferences
	 * @return
	 * 	SharedPreferences
	 */
	public static SharedPreferences getSharedPreferences()
	{
		// All preference-backed helpers below read and write this private "YYGameSDK" file.
		SharedPreferences prefs = getGlobalApplicationContext().getSharedPreferences("YYGameSDK", Context.MODE_PRIVATE );
		return prefs;
	}

	/**
	 * 获取游戏服务器专用的SharedPreferences
	 * @return
	 * 	SharedPreferences
	 */
	public static SharedPreferences getGameServerSharedPreferences()
	{
		// Uses a separate private file, "YYGameServer", which the helpers below never touch.
		SharedPreferences prefs = getGlobalApplicationContext().getSharedPreferences("YYGameServer", Context.MODE_PRIVATE );
		return prefs;
	}

	public static void saveString(String key, String value)
	{
		// commit writes synchronously, and its boolean result is ignored.
		getSharedPreferences().edit().putString(key, value).commit();
	}

	public static String getString(String key)
	{
		// A missing key reads back as "", and getBoolean returns false for a missing key.
		return getSharedPreferences().getString(key, "");
	}


	public static void saveBoolean(String key, boolean b)
	{
		getSharedPreferences().edit().putBoolean(key, b).commit();

	}

	public static boolean getBoolean(String key)
	{
		return getSharedPreferences().getBoolean(key, false);
	}

	/**
	 * 将Object序列化并保存到配置项中.注意，该方法不能用于存储大量数据，否则可能会影响程序正常运行
	 * @param key 配置项的name
	 * @param object 任意一个实现了java.io.Serializable接口的复杂对象
	 */
	public static void saveObject(String key, Object object)
	{
		// The object graph must be Serializable. Otherwise writeObject throws, the error is
		// printed, and nothing is stored. The bytes are Base64 encoded and saved with saveString
		// under the same key.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			String objectBase64 = new String(BASE64Coder.encode(baos.toByteArray()));
			saveString(key, objectBase64);
			oos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				baos.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}


	}

	/**
	 * 从配置文件中读取之前存储的Object，通过参数key来索引
	 * @param key 配置项的name
	 * @return Object 返回读取到的对象，如果没有读取到或发生错误，返回null
	 */
	public static Object getObject(String key)
	{
		// When StringUtil reports the stored text as null or empty, this returns null without
		// decoding. Deserialization errors also return null.
		String objectBase64 = getString(key);
		if ( StringUtil.isNullOrEmpty(objectBase64))
		{
			return null;
		}
		else
		{
			Object result = null;
			byte[] buf = BASE64Coder.decodeBuffer(objectBase64);
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			try
			{
				ObjectInputStream ois = new ObjectInputStream(bais);
				result = ois.readObject();
				ois.close();
			}
			catch (StreamCorruptedException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					bais.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			return result;
		}

	}

	/**
	 *  return the object from file
	 */
	public static <T> T getObjectFromFile(String filePath)
	{
		// The cast is unchecked because of erasure, so a wrong stored type surfaces as
		// ClassCastException at the caller's assignment, not here. A missing file returns null.
		T info = null;
		File appRecord = new File(filePath);
		if ( appRecord.exists() )
		{
			try
			{
				FileInputStream fis = new FileInputStream(appRecord);
				ObjectInputStream ois = new ObjectInputStream(fis);
				info = (T) ois.readObject();
				ois.close();
			}
			catch (StreamCorruptedException e)
			{
				e.printStackTrace();
			} catch (OptionalDataException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return info;

	}

	/**
	 * 将复杂对象保存到一个指定的文件中，如果该文件已存在，则覆盖
	 * @param object 任意一个实现了Serializable接口的类的对象
	 * @param filePath 要存储到的文件名
	 */
	public static <T> void saveObjectToFile(T object, String filePath)
	{
		// Overwrites any existing file. The parent directory must already exist, or
		// FileNotFoundException is printed and nothing is written.
		File file = new File(filePath);
		try
		{
			ObjectOutputStream oout = new ObjectOutputStream(new FileOutputStream(file));
			oout.writeObject(object);
			oout.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}



	/**
	 * Uses the external storage root when it is mounted, otherwise the app's internal files
	 * directory. The trailing slash lets callers append file names directly, as in
	 * ".../yygamesdk/cfg".
	 */
	public static String getConfigPath()
	{
		String appDir=null;
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			appDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		else
		{
			appDir = getGlobalApplicationContext().getFilesDir().getAbsolutePath();
		}

		appDir += "/yygamesdk/";
		CreateDir(appDir);
		return appDir;
	}

	/**
	 * 获取SD卡剩余容量
	 *
	 * @return byte
	 */
	public static long getExternalStorageRemainSize()
	{
		// Returns -1 when external storage is not mounted, which keeps it distinct from 0 bytes
		// free. Both factors are long, so a size such as 4096 × 1,000,000 = 4,096,000,000 bytes
		// does not overflow int.
		String status= Environment.getExternalStorageState ();
		//判断SDcard是否可用
		if(!Environment.MEDIA_MOUNTED.equals(status))
		{
			return -1;
		}
		//取得sdcard文件路径
		File pathFile = Environment.getExternalStorageDirectory();

		android.os.StatFs statfs = new android.os.StatFs(pathFile.getPath());
		//获取SDCard上每个block的SIZE
		long nBlocSize = statfs.getBlockSize();
		long nAvailaBlock = statfs.getAvailableBlocks();

		return nAvailaBlock*nBlocSize ;
	}

	/**
	 * 获取内置数据区剩余容量
	 *
	 * @return byte
	 */
	public static long getInnerDataRemainSize()
	{

		// Same block arithmetic as above, with no mount check because the data directory is always
		// present.
		File rootFile = Environment.getDataDirectory(); //内置剩余容量位于Data目录
		android.os.StatFs statfs = new StatFs(rootFile.getPath());
		long nBlocSize = statfs.getBlockSize();
		long nAvailaBlock = statfs.getAvailableBlocks();

		return nAvailaBlock*nBlocSize;

	}

	/**
	 * Looks up the name and type in the app's own package and returns 0 when no such resource
	 * exists. The layout, id, string and drawable helpers only fix the type argument.
	 */
	public static int getResourseIdByName(String className,String name)
	{
		Context context = getGlobalApplicationContext();
		Resources r = context.getResources();
		int id = r.getIdentifier(name, className, context.getPackageName() );
		return id;
	}

	public static int getLayoutID(String shortName)
	{
		return getResourseIdByName("layout", shortName );
	}

	public static int getViewID(String shortName)
	{
		return getResourseIdByName("id", shortName );
	}

	public static int getStringID(String shortName)
	{
		return getResourseIdByName( "string", shortName );
	}

	public static int getDrawbleID(String drawbleId)
	{
		return getResourseIdByName("drawable", drawbleId);
	}








	/**
	 * 显示一个进度条的提示框
	 * @param activity 显示对话框的依赖activity
	 * @param text 提示的内容
	 * @param cancelable 该对话框是否可以取消显示
	 * @return 返回生成的对话框
	 */
	public static AlertDialog showProgressDlg(Activity activity, String text, boolean cancelable)
	{
		//弹出一个进度指示框
		LayoutInflater inflater= LayoutInflater.from(getGlobalApplicationContext());
		// The view is inflated from the "yyg_checkupdate" layout with the application context, and
		// its "text" view receives the message.
		View progressView= inflater.inflate(getResourseIdByName("layout","yyg_checkupdate"), null);
		TextView tv= (TextView) progressView.findViewById(getResourseIdByName("id","text"));
		tv.setText(text);
		AlertDialog dialog= new AlertDialog.Builder(activity).create();
		dialog.setCancelable(cancelable);
		dialog.show();
		// The content is set after show() because AlertDialog installs its own content when first
		// shown, which would replace a view set earlier.
		dialog.setContentView(progressView);
		// 设置外部点击不消失
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * 改变进度条提供框中的提供信息
	 * @param dlg 进度条对话框句柄
	 * @param text 要显示的内容
	 */
	public static void setProgressDlgText(AlertDialog dlg, String text)
	{
		// Works on any dialog whose content has a view with id "text", including the message box
		// below. Otherwise it does nothing.
		TextView tv= (TextView) dlg.findViewById(getResourseIdByName("id","text"));
		if ( tv != null )
		{
			tv.setText(text);
		}
	}

	/**
	 * 显示一个带按钮的提示框，可以显示标题和提示内容，根据参数获取一个AlertDialog
	 * @param title 提示框的标题
	 * @param text 提示框的内容
	 * @param buttons 要显示的按钮
	 * @return 返回生成的提示框
	 */
	public static AlertDialog getMessageBox(Activity activity, String title, String text, Button ...buttons)
	{
		//弹出一个消息提示框
		LayoutInflater inflater= LayoutInflater.from(getGlobalApplicationContext());
		// Buttons go into "button_list" in argument order, with a 1-pixel-wide, full-height
		// separator between neighbours. Three buttons give button, separator, button, separator,
		// button, and none leaves the list empty. Each button must not already have a parent.
		View messageBoxView= inflater.inflate(getResourseIdByName("layout","yyg_messagebox"), null);
		TextView tvTitle= (TextView) messageBoxView.findViewById(getResourseIdByName("id","title"));
		TextView tvText= (TextView) messageBoxView.findViewById(getResourseIdByName("id","text"));
		LinearLayout linearLayout= (LinearLayout) messageBoxView.findViewById(getResourseIdByName("id","button_list"));
		for(int i=0;i<buttons.length;++i)
		{
			Button button= buttons[i];
			int resId= getResourseIdByName("drawable", "yyg_graybtn_selector");

			// The drawable is fetched for each button, so every button gets its own Drawable
			// instance instead of sharing one.
			button.setBackgroundDrawable(getGlobalApplicationContext().getResources().getDrawable(resId));
			linearLayout.addView(button);
			if (i < buttons.length-1)
			{
				LinearLayout seperator= new LinearLayout(getGlobalApplicationContext());
				ViewGroup.LayoutParams layoutParam= new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
				seperator.setLayoutParams(layoutParam);
				seperator.setBackgroundColor(getGlobalApplicationContext().getResources().getColor(getResourseIdByName("color","yyg_clr_lightgray2")));
				linearLayout.addView(seperator);
			}
		}
		AlertDialog dialog= new AlertDialog.Builder(activity).create();
		dialog.show();
		// 设置外部点击不消失,不可以取消掉
		dialog.setCanceledOnTouchOutside(false);
		// Neither an outside touch nor back dismisses the dialog, so one of the supplied buttons
		// has to dismiss it.
		dialog.setCancelable(false);
		tvTitle.setText(title);
		tvText.setText(text);
		// As with the progress dialog, the window content is set after show() so AlertDialog's own
		// layout does not override it.
		dialog.getWindow().setContentView(messageBoxView);
		return dialog;
	}

	public static void toast_short(String text)
	{
		// Uses the application context, so the toast does not depend on any activity. It must be
		// called from a thread that has a Looper.
		Toast.makeText(getGlobalApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	public static void toast_long(String text)
	{
		Toast.makeText(getGlobalApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	public static android.os.IBinder GetActivityToken( Activity activity )
	{
		// Reads the Activity's private mToken field by reflection. This is the binder the system
		// uses to identify that activity's window.
		IBinder token = (IBinder) RefInvoke.getFieldOjbect("android.app.Activity", activity, "mToken");
		return token;
	}


	public static Properties loadConfig(String file)
	{
		// Never returns null: on any failure the Properties comes back empty. Properties.load
		// reads the file as ISO-8859-1.
		Properties properties = new Properties();
		try
		{
			FileInputStream s= new FileInputStream(file);
			properties.load(s);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return properties;
	}


	/**
	 * 获取MetaData数据
	 * @return MetaData，如果该应用没有配置MetaData，则返回null
	 */
	public static Bundle getMetaDataValue()
	{
		// Returns null when the app declares no meta-data or the package lookup fails, because
		// that exception is swallowed.
		Bundle metaData = null;
		PackageManager packageManager = getGlobalApplicationContext().getPackageManager(); // 获取packagemanager
		ApplicationInfo applicationInfo;
		try
		{
			// 注意后面一定要带GET_META_DATA，不然获取不到meta-data
			applicationInfo = packageManager.getApplicationInfo(
					getGlobalApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo != null && applicationInfo.metaData != null )
			{
				metaData = applicationInfo.metaData;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return metaData;
	}

	/**
	 * 获取当前时间，格式为yyyyMMddHHmmss
	 * @return 返回当前时间
	 */

	public static String getCurrentTimeSec(){
		// Produces 14 digits (four-digit year, then month, day, 24-hour hour, minute and second)
		// in the default locale and time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		return df.format( new Date());
	}

	/**
	 * Six fields are joined with "&" in fixed order, and appkey is used only as the HMAC key. A
	 * null argument becomes the text "null" through string concatenation.
	 */
	public static String generateSig(String regType, String appid ,String id1 ,String id2,String id3,String stat, String appkey){
		HMAC_SHA1Signature hmac_sha1Signature = new HMAC_SHA1Signature(appkey);
		String sig = hmac_sha1Signature.getSignature(
				regType + "&" +appid +"&"+id1+"&" +id2+"&"+id3 + "&" + stat);
		try{
			sig = URLEncoder.encode(sig, "UTF-8");
		}catch (UnsupportedEncodingException e ){
			e.printStackTrace();
		}

		// URLEncoder uses form encoding, so these replacements turn "+" into "%20", "*" into "%2A"
		// and "%7E" back into "~", matching RFC 3986 percent-encoding.
		return  sig.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/*
		保存字符串到文件。
	 */
	public static void writeStringToFile( String string, String path) {
		try {
			// Truncates or creates the file and writes UTF-8. Errors are printed and the call
			// returns normally.
			OutputStreamWriter write = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			BufferedWriter writer=new BufferedWriter(write);
			writer.write(string);
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	public static String readStringFromFile(String filepath) {
		File inputFile = new File(filepath);
		String str = "";
		if (inputFile != null) {
			StringBuffer inputBuffer = new StringBuffer();
			try {

				BufferedReader in = new BufferedReader(
						new InputStreamReader(new FileInputStream(inputFile),"UTF-8"));
				// Reads in 64K-character chunks. str is only assigned after the whole read
				// completes, so a missing or unreadable file returns "".
				final char[] buffer = new char[64 * 1024];
				int readSize = 0;
				while ((readSize = in.read(buffer)) > 0) {
					inputBuffer.append(buffer, 0, readSize);
				}
				str = inputBuffer.toString();
				in.close();

			} catch (Exception e) {
				e.getStackTrace();
			}
		}
		return str;

	}

	  public static int px2dp(Context context, float pxValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 before the int cast rounds positive results to nearest: 100 px at density 1.5
	    // is 66.67 + 0.5 = 67.17, which gives 67.
	    return (int) (pxValue / scale + 0.5f);
	  }

	  public static int dp2px(Context context, float dpValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    // For example, 10 dp at density 2.75 is 27.5 + 0.5 = 28.0, which gives 28 px.
	    return (int) (dpValue * scale + 0.5f);
	  }
	  
	  public static int getScreenWidthPx(Context context) {
		  DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		  return metrics.widthPixels;
	  }
	  
	  public static int getScreenHeightPx(Context context) {
		  DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		  return metrics.heightPixels;
	  }

	  /**
	   * Unlike the two helpers above, this takes its metrics from the cached application context.
	   */
	  public static DisplayMetrics getDisplayMetrics() {
		  return getGlobalApplicationContext().getResources().getDisplayMetrics();
	  }

	public static Bitmap drawableToBitmap(Drawable drawable) {

		// The bitmap is sized to the intrinsic size, so a drawable reporting -1 makes createBitmap
		// throw. Opaque drawables use RGB_565 at 2 bytes per pixel and others ARGB_8888 at 4, so
		// 100×100 is 20,000 versus 40,000 bytes.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// Bounds must be set before draw, since a drawable paints only within its bounds.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static boolean saveBitmapToSdCard(Bitmap bm, String path)
	{
		// Does nothing and returns false unless PathUtil reports the card available. Any existing
		// file is deleted first, and the parent directory must already exist.
		if ( PathUtil.isSDCardAvailable() )
		{
			File f= new File( path );
			if (f.exists() )
			{
				f.delete();
			}
			try
			{
				FileOutputStream out= new FileOutputStream(f);
				// PNG is lossless, so the quality value of 90 has no effect on the output.
				bm.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.flush();
				out.close();
				return true;
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return false;
	}


	/**
	 * 获取字体的+-2的高度
	 * @return
	 */
	public static int getFontHeight(Paint paint)
	{
		Paint.FontMetrics fm = paint.getFontMetrics();
		// top is negative above the baseline. With top -15.2 and descent 4.1 the span is 19.3,
		// ceil gives 20, and the result is 22.
		return (int) Math.ceil(fm.descent - fm.top) + 2;
	}

	/**
	 * 获取手机唯一标识
	 */
	public static String getMid() {
		// Delegates to UuidManager, passing the cached application context.
		return UuidManager.fetchUUid(util.getGlobalApplicationContext());
	}
	/**
	 * 获取SDK版本号
	 */
	public static String getSDKVersion() {
		// A fixed string, not read from the manifest or build configuration.
		return "4.0.0";
	}
}
