/*
 * Marks a view with a new-message dot by appending a MessageReminderView to the nearest ancestor
 * that is neither a LinearLayout nor a ScrollView, so the dot can draw over its siblings. The flag
 * counts as present only while that view is the container's last child, and both the check and the
 * remove test for exactly that.
 */
package com.yy.gamesdk.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * 主要入口是传递一个元素，然后获取到自己的Layout， 然后取得最后一个子元素，是MessageReminderView直接删除就是
 * 取消标志，添加一个MessageReminderView就是显示标志。 
 *
 */

public class MessageReminder {
    private Context mContext;
    public MessageReminder(Context ctx) {
        mContext = ctx;
    }

    public void setNewMessageFlag(View dockView, boolean lefttop, int x, int y) {
        ViewGroup layout = getMatrixLayout(dockView);
        if (layout != null) {
            // Nothing checks for an existing dot: calling twice appends two dots, and one removal
            // takes off only the last.
            layout.addView(getView(dockView, lefttop, x, y));
        }
    }

    public View getMessageReminder(View dockView) {
        ViewGroup layout = getMatrixLayout(dockView);
        if (layout != null) {
            // Returns the last child whatever its type; getChildAt gives null for an empty
            // container.
            View t = layout.getChildAt(layout.getChildCount() - 1);
            return t;
        }
        return null;
    }

    // 用户移除
    public void removeNewMessageFlag(View dockView) {
        ViewGroup layout = getMatrixLayout(dockView);
        if (layout != null) {
            View t = layout.getChildAt(layout.getChildCount() - 1);
            if (t != null && t instanceof MessageReminderView) layout.removeView(t);
        }
    }
    public boolean checkNewMessageFlag(View dockView) {
        ViewGroup layout = getMatrixLayout(dockView);
        if (layout != null) {
            View t = layout.getChildAt(layout.getChildCount() - 1);
            if (t != null && t instanceof MessageReminderView) {
                return true;
            }
        }
        return false;
    }

    public ViewGroup getMatrixLayout(View dockView) {
        ViewParent t = dockView.getParent();
        while (t != null) {
            // Skips linear and scroll containers and returns the first other ancestor, or null
            // once the root is passed.
            if (t instanceof LinearLayout || t instanceof ScrollView) {
                t = t.getParent();
                continue;
            }
            else {
                return (ViewGroup) t;
            }
        }
        return null;
    }
    public MessageReminderView getView(View dockView, boolean lefttop, int x, int y) {
        MessageReminderView v = new MessageReminderView(mContext);
        v.setLocationAndMargin(lefttop, x, y);
        v.setDock(dockView);
        return v;
    }
}
