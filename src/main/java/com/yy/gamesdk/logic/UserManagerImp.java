/*
 * Keeps the list of locally remembered accounts and the single last-used account. The constructor
 * loads the list from a JSON array file. saveUser and removeUser change the in-memory list and
 * rewrite that file. The last account is stored separately as one JSON object under
 * "LAST_ACCOUNT". userToJsonObject and buildUseInfo convert each account to and from JSON,
 * choosing GuestInfo or YYUserInfo from the "type" field. It also draws a full-screen recovery
 * image for a guest id and code, saved as retrievecode.png, which getRetrieveCode decodes back.
 */
package com.yy.gamesdk.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.yy.gamesdk.data.GuestInfo;
import com.yy.gamesdk.data.UserComparator;
import com.yy.gamesdk.data.UserInfo;
import com.yy.gamesdk.data.YYUserInfo;
import com.yy.gamesdk.utils.PathUtil;
import com.yy.gamesdk.utils.Singleton;
import com.yy.gamesdk.utils.StringUtil;
import com.yy.gamesdk.utils.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManagerImp implements IUserManager {
	/**
	 * Kept sorted by UserComparator after every update; saveUser, removeUser, removeAllUser and
	 * the background write all lock on this object while touching it.
	 */
	private List<UserInfo> mUserInfos = new ArrayList<UserInfo>();
	private static final Singleton<UserManagerImp> SINGLETOR = new Singleton<UserManagerImp>() {

		@Override
		protected UserManagerImp create() {
			return new UserManagerImp();
		}

	};
	public UserManagerImp() {

		// If the file content does not parse as a JSON array, stringToUserList catches the error
		// and the list starts empty.
		mUserInfos = readUserInfosFromFile();

	}

	public static UserManagerImp getInstance() {
		return SINGLETOR.get();
	}

	@Override
	public List<UserInfo> getUsers() {
		// Returns the live list, not a copy, so callers see later additions, removals and
		// re-sorting.
		return mUserInfos;
	}

	/**
	 * Returns null when nothing is stored, when parsing throws, or when the stored "type" is
	 * neither "guest" nor "yy", since buildUseInfo then returns null.
	 */
	public UserInfo getLastUserInfo() {
		try {
			String json = util.getString("LAST_ACCOUNT");
			if (!StringUtil.isNullOrEmpty(json)) {
				return buildUseInfo(new JSONObject(json));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void saveUserToLast(UserInfo userInfo) {
		// Drops the first guest entry from the list and rewrites the file before recording the new
		// last account, so remembering any account, including another guest, removes the older
		// guest.
		removeGuestInfo();
		util.saveString("LAST_ACCOUNT", userToJsonObject(userInfo).toString());
	}

	@Override
	public synchronized void saveUser(final UserInfo userInfo) {
		if (userInfo != null) {
			updateUserInfo(userInfo);
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (UserManagerImp.this) {
						writeUserInfoToFile(mUserInfos);
					}
				}
			}).start();

		}

	}

	/**
	 * A stored entry equal to userInfo is updated in place through setUserInfo, otherwise userInfo
	 * is added; both paths re-sort. Returning right after the sort keeps the for-each loop from
	 * continuing over a list it has just reordered.
	 */
	private void updateUserInfo(UserInfo userInfo) {
		getInstance().saveUserToLast(userInfo);
		
		for (final UserInfo info : mUserInfos) {

			if (userInfo.equals(info)) {
				info.setUserInfo(userInfo);
				Collections.sort(mUserInfos, new UserComparator());
				return;
			}
		}
		mUserInfos.add(userInfo);
		Collections.sort(mUserInfos, new UserComparator());	

	}

	@Override
	public void saveRetrieveCode(String userId, String retrieveCode) {
		createRetrieveCodeImage(userId, retrieveCode);
	}

	@Override
	public synchronized void removeUser(UserInfo userInfo) {
		UserInfo temp = null;
		for (final UserInfo info : mUserInfos) {
			if (info.equals(userInfo)) {
				temp = info;
				break;
			}
		}

		if (temp != null) {
			mUserInfos.remove(temp);
		}

		writeUserInfoToFile(mUserInfos);
	}

	public synchronized void removeAllUser() {
		mUserInfos.clear();
		// Writing an empty string reads back as an empty list, because parsing it as a JSON array
		// throws and stringToUserList catches that.
		util.writeStringToFile("", PathUtil.getUserInfoPath());
	}

	/**
	 * 写入用户到本地文件保存
	 */
	private boolean writeUserInfoToFile(List<UserInfo> users) {
		String json = usersToJson(users);
		// Runs on the calling thread; every shown caller holds this object's lock.
		util.writeStringToFile(json, PathUtil.getUserInfoPath());
		return true;
	}

	/**
	 * 从本地文件读取之前的用户信息
	 */
	private List<UserInfo> readUserInfosFromFile() {
		String json = util.readStringFromFile(PathUtil.getUserInfoPath());
		List<UserInfo> userInfos = stringToUserList(json);
		return  userInfos ;
	}

	private String usersToJson(List<UserInfo> users) {
		JSONArray jsonArray = new JSONArray();
		for (UserInfo info : users) {
			JSONObject userJson = userToJsonObject(info);
			jsonArray.put(userJson);
		}
		return jsonArray.toString();
	}

	private JSONObject userToJsonObject(UserInfo info) {
		JSONObject userJson = new JSONObject();
		try {
			userJson.put("userId", info.userId);
			userJson.put("nickName", info.nickName);
			userJson.put("favicon", info.favicon);
			userJson.put("cellphone", info.cellphone);
			userJson.put("email", info.email);
			userJson.put("sex", info.sex);
			userJson.put("time", info.time);
			// Only guest and YY accounts get a "type" field, and buildUseInfo rebuilds any other
			// entry as null.
			if (info instanceof GuestInfo) {
				GuestInfo guestInfo = (GuestInfo) info;
				userJson.put("type", "guest");
				userJson.put("pwd", guestInfo.pwd);
				userJson.put("flag", guestInfo.flag);

			} else if (info instanceof YYUserInfo) {
				YYUserInfo yyInfo = (YYUserInfo) info;
				userJson.put("type", "yy");
				userJson.put("passport", yyInfo.passport);
				userJson.put("yyuid", yyInfo.yyuid);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userJson;
	}

	private List<UserInfo> stringToUserList(String json) {

		List<UserInfo> users = new ArrayList<UserInfo>();
		try {
			JSONArray arrays = new JSONArray(json);
			if(arrays!=null){
				for (int i = 0; i < arrays.length(); i++) {
					JSONObject jsonObject = arrays.getJSONObject(i);
					// An entry with an unknown type comes back as null and is still added to the
					// list.
					UserInfo info = buildUseInfo(jsonObject);		
					users.add(info);
				}	
			}
			

		} catch (Exception e) {
			// A parse error part-way through returns the entries read before it.
			e.printStackTrace();
		}
		return users;
	}

	private UserInfo buildUseInfo(JSONObject jsonObject) {
		// The opt getters give "" or 0 for missing keys instead of throwing, so a file lacking
		// some fields still loads. A missing "type" becomes "" and the method returns null.
		String type = jsonObject.optString("type");
		UserInfo baseInfo = null;
		if (type.equals("guest")) {
			GuestInfo tmpInfo = new GuestInfo();
			tmpInfo.pwd = jsonObject.optString("pwd");
			tmpInfo.flag = jsonObject.optInt("flag");
			baseInfo = tmpInfo;
		} else if (type.equals("yy")) {
			YYUserInfo tmpInfo = new YYUserInfo();
			tmpInfo.passport = jsonObject.optString("passport");
			tmpInfo.yyuid = jsonObject.optLong("yyuid");
			baseInfo = tmpInfo;
		} else {
			return null;
		}

		baseInfo.userId = jsonObject.optString("userId");
		baseInfo.nickName = jsonObject.optString("nickName");
		baseInfo.favicon = jsonObject.optString("favicon");
		baseInfo.cellphone = jsonObject.optString("cellphone");
		baseInfo.email = jsonObject.optString("email");
		baseInfo.sex = jsonObject.optInt("sex");
		baseInfo.time = jsonObject.optLong("time");
		// Every account rebuilt from storage is marked FROM_LOCAL.
		baseInfo.frome = UserInfo.FROM_LOCAL;
		return baseInfo;
	}

	@Override
	public void removeGuestInfo() {
		// Stops after the first guest found, so one call removes at most one guest entry, and
		// removeUser rewrites the file immediately.
		for (int i = 0; i < mUserInfos.size(); i++) {
			UserInfo info = mUserInfos.get(i);
			if (info instanceof GuestInfo) {
				removeUser(info);
				break;
			}
		}

	}

	@Override
	public GuestInfo getGuestInfo() {
		// Looks only at the last-used account, not the list; the result is null unless that
		// account was a guest.
		UserInfo userInfo = getLastUserInfo();
		
		if(userInfo != null){
			if(userInfo instanceof GuestInfo){
				userInfo = (GuestInfo)userInfo;
			}else{
				userInfo = null;
			}
		}
			

		return (GuestInfo) userInfo;
	}

	@Override
	public Bitmap getRetrieveCode() {
		// Same path that createRetrieveCodeImage saves to; returns null when no image has been
		// saved.
		String retrievepath = PathUtil.getAvailableStoragePath() + "retrievecode.png";
		File file = new File(retrievepath);

		Bitmap bitmap = null;
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(retrievepath);
		}

		return bitmap;
	}

	/**
	 * 生成找回密码图片
	 */
	private void createRetrieveCodeImage(String userId, String retrieveCode) {
		// Draws a screen-sized image in three bands. The top colored band holds the centered logo.
		// The bottom colored band holds the wrapped description. The white middle band holds four
		// centered lines: a title, the user id, a second title and the code.
		Context context = util.getGlobalApplicationContext();
		int sceenHeight = util.getScreenHeightPx(context);
		int screenWidth = util.getScreenWidthPx(context);
		Bitmap mBitmap = Bitmap.createBitmap(screenWidth, sceenHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(mBitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();

		// 设置颜色
		paint.setColor(Color.parseColor("#4B9FE0"));
		// 设置风格为实线
		paint.setStyle(Paint.Style.FILL);
		// 设置抗锯齿
		paint.setAntiAlias(true);

		// 上部区域
		Drawable iconIv = context.getResources().getDrawable(util.getResourseIdByName("drawable", "yyg_logo128_wenzi"));

		int iconTBPading = util.dp2px(context, 16);
		// The top band is the logo height plus 16dp above and below; with a 100px logo and 48px
		// padding it is 196px tall.
		Rect iconRect = new Rect(0, 0, screenWidth, iconIv.getIntrinsicHeight() + iconTBPading * 2);
		canvas.drawRect(iconRect, paint);

		// Centers the logo horizontally: a 300px logo on a 1080px width gives left = 390.
		int iconLeft = (iconRect.width() - iconIv.getIntrinsicWidth()) / 2;
		iconIv.setBounds(iconLeft, iconTBPading, iconLeft + iconIv.getIntrinsicWidth(),
				iconTBPading + iconIv.getIntrinsicHeight());
		iconIv.draw(canvas);

		// 底部区域
		String descText = "此图为YY游戏平台临时账号恢复码,用于恢复你创建的临时账号";
		int descTBPading = util.dp2px(context, 16);
		TextPaint textPaint = new TextPaint();
		textPaint.setARGB(0xff, 0x00, 0x00, 0x00);
		textPaint.setTextSize(util.dp2px(context, 16));
		textPaint.setAntiAlias(true);
		// setColor after setARGB overrides the black, so the description is drawn in white on the
		// colored band.
		textPaint.setColor(Color.WHITE);

		// The wrap width is the screen width minus twice the icon padding, matching the left
		// offset used by translate below.
		StaticLayout descTextlayout = new StaticLayout(descText, textPaint, iconRect.width() - iconTBPading * 2,
				Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
		// The bottom band is the text height plus padding above and below, anchored to the screen
		// bottom: 1920 - 150 - 96 gives y = 1674.
		int descRectY = sceenHeight - descTextlayout.getHeight() - descTBPading * 2;
		Rect descRect = new Rect(0, descRectY, screenWidth, sceenHeight);

		canvas.drawRect(descRect, paint);
		// save and restore keep the translate from shifting the middle-band drawing that follows.
		canvas.save();
		canvas.translate(iconTBPading, descRectY + descTBPading);
		descTextlayout.draw(canvas);
		canvas.restore();

		int centerTopY = iconRect.height();
		int centerBottom = sceenHeight - descRect.height();
		Rect centerRect = new Rect(0, centerTopY, screenWidth, centerBottom);
		paint.setColor(Color.WHITE);
		canvas.drawRect(centerRect, paint);
		textPaint.setTextSize(util.dp2px(context, 24));

		int centerPadingTop = util.dp2px(context, 16);
		int fontHeight = util.getFontHeight(textPaint);
		// Centers four text rows with three 16dp gaps vertically in the middle band. With a 1478px
		// band, fontHeight 72 and gap 48, (1478 - 288 - 144) / 2 = 523, so the first baseline is
		// at 196 + 523 = 719.
		int aczhanghaoTextY = iconRect.height() + (centerRect.height() - fontHeight * 4 - centerPadingTop * 3) / 2;

		textPaint.setColor(Color.parseColor("#4B9FE0"));
		String actitleStr = "临时账号";
		// Titles go in rows 0 and 2 and values in rows 1 and 3, each row one fontHeight + gap
		// apart; fontHeight was measured at the 24dp size and is reused for the 20dp rows.
		canvas.drawText(actitleStr, (screenWidth - textPaint.measureText(actitleStr)) / 2, aczhanghaoTextY, textPaint);

		String passtitleStr = "恢复码";
		canvas.drawText(passtitleStr, (screenWidth - textPaint.measureText(passtitleStr)) / 2,
				aczhanghaoTextY + (fontHeight + centerPadingTop) * 2, textPaint);

		textPaint.setTextSize(util.dp2px(context, 20));
		textPaint.setColor(Color.BLACK);
		canvas.drawText(userId, (screenWidth - textPaint.measureText(userId)) / 2,
				aczhanghaoTextY + fontHeight + centerPadingTop, textPaint);

		canvas.drawText(retrieveCode, (screenWidth - textPaint.measureText(retrieveCode)) / 2,
				aczhanghaoTextY + (fontHeight + centerPadingTop) * 3, textPaint);

		util.saveBitmapToSdCard(mBitmap, (PathUtil.getAvailableStoragePath() + "retrievecode.png"));
	}

	/**
	 * Falls back in order: nickname, then "guest" for guests, then the passport, then the numeric
	 * yyuid for YY accounts; null or any other type without a nickname gives "".
	 */
	public static String getDisplayName(UserInfo UserInfo) {
		String result = "";
		if (UserInfo == null) {
			result = "";
		} else if (!StringUtil.isNullOrEmpty(UserInfo.nickName)) {
			result = UserInfo.nickName;
		} else if (UserInfo instanceof GuestInfo) {
			result = "guest";
		} else if (UserInfo instanceof YYUserInfo) {
			YYUserInfo info = (YYUserInfo) UserInfo;
			if (!StringUtil.isNullOrEmpty(info.passport)) {
				result = info.passport;
			} else {
				result = info.yyuid + "";
			}
		} 
		return result;
	}
}
