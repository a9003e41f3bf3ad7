/*
 * Builds a drop-down PopupWindow listing saved users, one inflated row per UserInfo, and passes
 * row taps and forget-icon taps to the listeners the caller supplied. The popup is built once in
 * the constructor; showView toggles it under an anchor and hideView dismisses it. Each row is
 * tagged with its UserInfo, so the select listener reads the chosen user from the clicked view.
 */
package com.yy.gamesdk.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.yy.gamesdk.data.UserInfo;
import com.yy.gamesdk.logic.UserManagerImp;
import com.yy.gamesdk.utils.util;

import java.util.List;

public class UserListView {
	Context context;
	PopupWindow popupWindow;
	LinearLayout mainView;
	View.OnClickListener selectListener;
	View.OnClickListener deleteListener;
	public UserListView(Context ctx, List<UserInfo> userList, View.OnClickListener selectl, View.OnClickListener deletel){
		context = ctx;
		selectListener = selectl;
		deleteListener = deletel;
		// 创建一个PopupWindow
		createPopWindow(userList);
	}
	public void showView(View anchor) {

		if (popupWindow != null) {
			// A second call while the popup is open closes it, so one button can toggle the list.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}else {
				// The width follows the anchor each time the popup opens, and the null background
				// set in createPopWindow is replaced by an empty BitmapDrawable before showing.
				popupWindow.setWidth(anchor.getWidth());
				popupWindow.setAnimationStyle(util.getResourseIdByName("style","PopupAnimation"));
				popupWindow.setOutsideTouchable(true);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.showAsDropDown(anchor);
			}
		}
	}

	public void hideView() {
		if(popupWindow != null){
			popupWindow.dismiss();
		}
	}

	public boolean isShowing() {
		return popupWindow != null && popupWindow.isShowing();
	}

	/**
	 * 创建一个PopWindow
	 */
	@SuppressWarnings("deprecation")
	private void createPopWindow(List<UserInfo> userList) {
		popupWindow = new PopupWindow(context);
		popupWindow.setContentView(getUserListView(userList));
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setOutsideTouchable(true);
	}

	private View getUserListView(List<UserInfo> userList){
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View listDlg = li.inflate(getLayoutID("yyg_pop_list"), null);
		mainView = (LinearLayout)listDlg.findViewById(getViewID("lv_pop_list"));
		// An empty list yields an empty popup; layout and view IDs are looked up by name through
		// util.
		for (UserInfo u: userList) {
			View userItem = li.inflate(getLayoutID("yyg_pop_list_item"), null);
			TextView uname = (TextView)userItem.findViewById(getViewID("tv_pop_list_item_uname"));
			String name = UserManagerImp.getDisplayName(u);
			uname.setText(name);
			userItem.setTag(u);
			userItem.setOnClickListener(itemSelectListener);

			ImageView forgetImg = (ImageView)userItem.findViewById( getViewID("img_pop_list_item_forget"));
			// The forget icon carries both the user and its row, so the row can be removed when
			// the icon is tapped.
			forgetImg.setTag(new UserViewItem(u,userItem));
			forgetImg.setOnClickListener(itemDeleteListener);
			mainView.addView(userItem);
		}
		return listDlg;
	}
	private class UserViewItem {
		public UserInfo user;
		public View item;
		public UserViewItem(UserInfo u, View i){
			user = u;
			item = i;
		}
	}

	View.OnClickListener itemSelectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (selectListener != null)
				selectListener.onClick(v);
		}
	};
	View.OnClickListener itemDeleteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			UserViewItem tmpItem = (UserViewItem)v.getTag();
			mainView.removeView(tmpItem.item);
			// Retagging with the bare UserInfo lets the caller's delete listener read the user the
			// same way as the select listener; by then the row is already gone from the list.
			v.setTag(tmpItem.user);
			if (deleteListener != null)
				deleteListener.onClick(v);
		}
	};

	public int getLayoutID(String shortName){
		return util.getResourseIdByName("layout", shortName);
	}
	public int getViewID(String shortName){
		return util.getResourseIdByName("id", shortName);
	}
}
