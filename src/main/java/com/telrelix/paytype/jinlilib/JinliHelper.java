package com.telrelix.paytype.jinlilib;

import android.content.Context;
import android.os.Handler;

public class JinliHelper {

    private static Context mContext;
    private static Handler mHandler;

    /**
     * @return the mHandler
     */
    public static Handler getmHandler() {
        return mHandler;
    }

    /**
     * @param mHandler the mHandler to set
     */
    public static void setHandler(Handler mHandler) {
        JinliHelper.mHandler = mHandler;
    }

    /**
     * @return the mContext
     */
    public static Context getContext() {
        return mContext;
    }

    /**
     * @param mContext the mContext to set
     */
    public static void setContext(Context mContext) {
        JinliHelper.mContext = mContext;
    }
}
