/*
 * Sets up greenDAO for the single OTAVersionBean table: DevOpenHelper opens the database, a
 * DaoMaster wraps it, and newSession hands out DaoSessions that share its DAO configs.
 */
package com.milato.hihz.entity;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Entry to the greenDAO schema: creates the tables and hands out DaoSessions.
 */
public class DaoMaster extends AbstractDaoMaster {

    public static final int SCHEMA_VERSION = 1;

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Every DAO class has to be registered here, or sessions get no config for it.
        registerDaoClass(OTAVersionBeanDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Session scope keeps one entity instance per key within each session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Creates the tables; on a schema change drops and recreates them. */
    public static class DevOpenHelper extends DatabaseOpenHelper {

        public DevOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            OTAVersionBeanDao.createTable(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Dropping the table loses every saved OTA record; SCHEMA_VERSION must be raised
            // whenever the table layout changes, or onUpgrade never runs.
            OTAVersionBeanDao.dropTable(db, true);
            onCreate(db);
        }
    }
}
