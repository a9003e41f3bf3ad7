/*
 * Orders users newest login first; for example time 200 sorts before time 100, and equal times
 * return 0.
 */
package com.yy.gamesdk.data;

import java.util.Comparator;

public class UserComparator implements Comparator<UserInfo> {
    @Override
    public int compare(UserInfo lhs, UserInfo rhs) {
        if (lhs.time > rhs.time) {
            return -1;
        } else if (lhs.time < rhs.time) {
            return 1;
        } else {
            return 0;
        }
    }
}
