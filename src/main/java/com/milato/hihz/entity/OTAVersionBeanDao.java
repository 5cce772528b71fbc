/*
 * Maps OTAVersionBean objects to table rows for greenDAO. Properties, createTable, columns and
 * readEntity all follow the same twelve-column order, so a new column must be added at the same
 * index in all four places. Inserts bind values through bindValues, reads go through readEntity at
 * a cursor offset, and the row id assigned on insert is written back into the entity.
 */
package com.milato.hihz.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "OTAVERSION_BEAN", in the layout greenDAO generates (TABLENAME and Properties are
 * found by reflection).
 */
public class OTAVersionBeanDao extends AbstractDao<OTAVersionBean, Long> {

    public static final String TABLENAME = "OTAVERSION_BEAN";

    public static class Properties {
        /**
         * Property ordinals 0 to 11 are the column indexes that bindValues and readEntity use;
         * "_id" is the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ServiceFileLen = new Property(1, Long.class, "serviceFileLen", false, "SERVICE_FILE_LEN");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
        public final static Property VersionCode = new Property(3, Long.class, "versionCode", false, "VERSION_CODE");
        public final static Property VersionName = new Property(4, String.class, "versionName", false, "VERSION_NAME");
        public final static Property DeviceType = new Property(5, String.class, "deviceType", false, "DEVICE_TYPE");
        public final static Property DownloadName = new Property(6, String.class, "downloadName", false, "DOWNLOAD_NAME");
        public final static Property LcoalPath = new Property(7, String.class, "lcoalPath", false, "LCOAL_PATH");
        public final static Property ServiceName = new Property(8, String.class, "serviceName", false, "SERVICE_NAME");
        public final static Property LocalFileLen = new Property(9, Long.class, "localFileLen", false, "LOCAL_FILE_LEN");
        public final static Property IsOwn = new Property(10, Boolean.class, "isOwn", false, "IS_OWN");
        public final static Property VersionNo = new Property(11, String.class, "versionNo", false, "VERSION_NO");
    }

    public OTAVersionBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false a second create fails with an SQL error; DevOpenHelper only
        // creates on a fresh database or one whose table was just dropped.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"OTAVERSION_BEAN\" ("
                + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"SERVICE_FILE_LEN\" INTEGER,\"URL\" TEXT,"
                + "\"VERSION_CODE\" INTEGER,\"VERSION_NAME\" TEXT,\"DEVICE_TYPE\" TEXT,\"DOWNLOAD_NAME\" TEXT,"
                + "\"LCOAL_PATH\" TEXT,\"SERVICE_NAME\" TEXT,\"LOCAL_FILE_LEN\" INTEGER,\"IS_OWN\" INTEGER,"
                + "\"VERSION_NO\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OTAVERSION_BEAN\"");
    }

    /**
     * Array order is the bind order: index 0 is id and 11 is versionNo, and it must match the
     * CREATE TABLE column order.
     */
    private static Object[] columns(OTAVersionBean e) {
        return new Object[]{e.getId(), e.getServiceFileLen(), e.getUrl(), e.getVersionCode(), e.getVersionName(),
                e.getDeviceType(), e.getDownloadName(), e.getLcoalPath(), e.getServiceName(), e.getLocalFileLen(),
                e.getIsOwn(), e.getVersionNo()};
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OTAVersionBean entity) {
        // Clearing first leaves SQL NULL for every field skipped below, because null values are
        // never bound.
        stmt.clearBindings();
        Object[] values = columns(entity);
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (v instanceof Long) {
                // SQLite parameters are 1-based, hence i + 1; e.g. versionCode at array index 3
                // binds to parameter 4.
                stmt.bindLong(i + 1, (Long) v);
            } else if (v instanceof Boolean) {
                // Booleans are stored as INTEGER 1 or 0, matching the getShort read of IS_OWN.
                stmt.bindLong(i + 1, (Boolean) v ? 1L : 0L);
            } else if (v != null) {
                // Every remaining non-null value from columns is a String, so the cast holds for
                // this entity.
                stmt.bindString(i + 1, (String) v);
            }
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, OTAVersionBean entity) {
        // Wraps the raw statement so that both overloads share one binding path.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A null key column yields a null id, which hasKey treats as not yet inserted.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    private static Long readLong(Cursor c, int i) {
        return c.isNull(i) ? null : c.getLong(i);
    }

    private static String readString(Cursor c, int i) {
        return c.isNull(i) ? null : c.getString(i);
    }

    @Override
    public OTAVersionBean readEntity(Cursor cursor, int offset) {
        OTAVersionBean entity = new OTAVersionBean();
        // Creates an empty entity and fills it through the three-argument overload, so the column
        // offsets live in one place.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor c, OTAVersionBean entity, int offset) {
        // offset is where this entity's first column sits in the cursor, which is non-zero when
        // other columns come first; each field reads at offset plus its Property ordinal.
        entity.setId(readLong(c, offset));
        entity.setServiceFileLen(readLong(c, offset + 1));
        entity.setUrl(readString(c, offset + 2));
        entity.setVersionCode(readLong(c, offset + 3));
        entity.setVersionName(readString(c, offset + 4));
        entity.setDeviceType(readString(c, offset + 5));
        entity.setDownloadName(readString(c, offset + 6));
        entity.setLcoalPath(readString(c, offset + 7));
        entity.setServiceName(readString(c, offset + 8));
        entity.setLocalFileLen(readLong(c, offset + 9));
        // SQL NULL stays null, and any non-zero stored value reads as true.
        entity.setIsOwn(c.isNull(offset + 10) ? null : c.getShort(offset + 10) != 0);
        entity.setVersionNo(readString(c, offset + 11));
    }

    @Override
    protected final Long updateKeyAfterInsert(OTAVersionBean entity, long rowId) {
        // Writes the SQLite row id back so the entity can later be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(OTAVersionBean entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(OTAVersionBean entity) {
        // Throws on a null entity, unlike getKey, which returns null for one.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
