package com.yy.sdk.call.data;

import java.util.ArrayList;
import java.util.List;

/** mInfo holds the action at index 0 and the value at index 1. */
public class CallExChangeInfo {
    public int mSSrcId;
    public List<String> mInfo = new ArrayList<String>();
}
