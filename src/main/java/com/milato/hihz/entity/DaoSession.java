/*
 * Builds a greenDAO session holding a single DAO, the one for OTAVersionBean. The constructor
 * clones that DAO's config from the supplied map, gives the clone an identity scope of the
 * requested type, and registers the DAO under the entity class, so generic session calls can find
 * it.
 */
package com.milato.hihz.entity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig oTAVersionBeanDaoConfig;

    private final OTAVersionBeanDao oTAVersionBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own identity scope instead of sharing the cache held in
        // the map's config; a map without this entry makes get return null and the clone call
        // fail.
        oTAVersionBeanDaoConfig = daoConfigMap.get(OTAVersionBeanDao.class).clone();
        oTAVersionBeanDaoConfig.initIdentityScope(type);

        oTAVersionBeanDao = new OTAVersionBeanDao(oTAVersionBeanDaoConfig, this);

        registerDao(OTAVersionBean.class, oTAVersionBeanDao);
    }
    
    /**
     * Empties the identity-scope cache, so later loads read rows from the database instead of
     * returning instances held in memory.
     */
    public void clear() {
        oTAVersionBeanDaoConfig.clearIdentityScope();
    }

    public OTAVersionBeanDao getOTAVersionBeanDao() {
        return oTAVersionBeanDao;
    }

}
