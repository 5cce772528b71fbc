package com.milato.hihz.utils;

import android.content.Context;

import com.milato.hihz.entity.DaoMaster;
import com.milato.hihz.entity.DaoSession;

/**
 * Holds the app's greenDAO session (database "hihz.db").
 */
public class DBUtil {

    private static DBUtil instance;
    private DaoSession mDaoSession;

    public static synchronized DBUtil getInstance() {
        if (instance == null) {
            instance = new DBUtil();
        }
        return instance;
    }

    public void init(Context context) {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "hihz.db");
        mDaoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }
}
