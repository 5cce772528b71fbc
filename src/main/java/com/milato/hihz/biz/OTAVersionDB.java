/*
 * Singleton access layer for OTAVersionBean rows, through the OTAVersionBeanDao from the shared
 * DaoSession. Each lookup first detaches all cached entities, then queries by device type, version
 * number or id. It returns the first match or a count, or null or -1 when nothing fits.
 */
package com.milato.hihz.biz;

import android.text.TextUtils;

import com.milato.hihz.entity.OTAVersionBean;
import com.milato.hihz.entity.OTAVersionBeanDao;
import com.milato.hihz.utils.DBUtil;

import java.util.List;

public class OTAVersionDB {

    private static OTAVersionDB instance = null;
    private OTAVersionBeanDao mOTAVersionBeanDao = null;

    private OTAVersionDB(){
        // Taken once, when the singleton is first built. Every method uses this DAO.
        mOTAVersionBeanDao = DBUtil.getInstance().getDaoSession().getOTAVersionBeanDao();
    }

    public static OTAVersionDB getInstance(){
        if(instance == null){
            instance = new OTAVersionDB();
        }
        return instance;
    }

    /**
     * 根据设备类型获取实体
     */
    public OTAVersionBean getEntityByType(String deviceType){
        if(!TextUtils.isEmpty(deviceType) && mOTAVersionBeanDao != null){
            // detachAll empties the DAO's identity scope, so the query builds entities from the
            // stored rows instead of reusing cached instances changed elsewhere.
            mOTAVersionBeanDao.detachAll();
            List<OTAVersionBean> list = mOTAVersionBeanDao.queryBuilder()
                    .where(OTAVersionBeanDao.Properties.DeviceType.eq(deviceType)).list();
            if(list != null && list.size() > 0){
                // When several rows share the device type, the first one the query returns wins.
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * 根据设备类型和版本号获取实体
     */
    public OTAVersionBean getEntity(String deviceType,String versionNo){
        if(!TextUtils.isEmpty(deviceType) && mOTAVersionBeanDao != null){
            mOTAVersionBeanDao.detachAll();
            // Both conditions must hold, and versionNo is not checked for emptiness.
            List<OTAVersionBean> list = mOTAVersionBeanDao.queryBuilder().where(
                    OTAVersionBeanDao.Properties.DeviceType.eq(deviceType),
                    OTAVersionBeanDao.Properties.VersionNo.eq(versionNo)
            ).list();
            if(list != null && list.size() > 0){
                return list.get(0);
            }
        }
        return null;
    }

    public OTAVersionBean getEntityByID(long id){
        mOTAVersionBeanDao.detachAll();
        List<OTAVersionBean> list = mOTAVersionBeanDao.queryBuilder()
                .where(OTAVersionBeanDao.Properties.Id.eq(id)).list();
        if(list != null && list.size() > 0){
            return list.get(0);
        }
        return null;
    }

    public int getCountByType(String deviceType){
        if(!TextUtils.isEmpty(deviceType) && mOTAVersionBeanDao != null){
            mOTAVersionBeanDao.detachAll();
            List<OTAVersionBean> list = mOTAVersionBeanDao.queryBuilder()
                    .where(OTAVersionBeanDao.Properties.DeviceType.eq(deviceType)).list();
            if(list != null){
                return list.size();
            }
        }
        return 0;
    }

    /**
     * A missing id means the row was never stored, so it is inserted and greenDAO assigns the key.
     * Otherwise the row with that id is updated. The result is always true.
     */
    public boolean addOrUpdateEntityByType(OTAVersionBean entity){
        if(entity == null || entity.getId() == null){
            mOTAVersionBeanDao.insert(entity);
        }else{
            mOTAVersionBeanDao.update(entity);
        }
        return true;
    }

    public long getIDByType(String deviceType){
        if(!TextUtils.isEmpty(deviceType) && mOTAVersionBeanDao != null){
            mOTAVersionBeanDao.detachAll();
            List<OTAVersionBean> list = mOTAVersionBeanDao.queryBuilder()
                    .where(OTAVersionBeanDao.Properties.DeviceType.eq(deviceType)).list();
            if(list != null && list.size() > 0){
                return list.get(0).getId();
            }
        }
        // -1 means no row matches the device type.
        return -1;
    }

    public void addEntity(OTAVersionBean entity){
        mOTAVersionBeanDao.insert(entity);
    }

    public void updateEntity(OTAVersionBean entity){
        mOTAVersionBeanDao.update(entity);
    }
}
