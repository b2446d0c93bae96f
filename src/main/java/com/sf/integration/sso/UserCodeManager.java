/*
 * Extends C2UserIdManager so that the reported id becomes USER_CODE followed by the user code
 * looked up from the parent's numeric id. It also maps a user code back to that id. The DAO is
 * fetched lazily from BeanFactory on first use.
 */
package com.sf.integration.sso;

import com.sf.framework.server.core.integration.C2UserIdManager;
import com.sf.integration.BeanFactory;
import com.sf.integration.cas.dao.ICASUserDao;

import javax.servlet.http.HttpSession;

public class UserCodeManager extends C2UserIdManager {

    private ICASUserDao userDao;

    /**
     * 获取用户ID，以USER_CODE开头
     */
    @Override
    public String getUserId(HttpSession session) {
        String userId = super.getUserId(session);
        if (userId != null) {
            // Long.parseLong throws NumberFormatException if the parent's id is not numeric.
            return "USER_CODE" + getUserDao().getUserCode(Long.parseLong(userId));
        } else {
            return null;
        }
    }

    /**
     * 根据USER_CODE获取用户ID
     */
    protected String getUserIdByUserCode(String userCode) {
        return String.valueOf(getUserDao().getUserId(userCode));
    }

    private ICASUserDao getUserDao() {
        if (userDao == null) {
            synchronized (this) {
                if (userDao == null) {
                    userDao = BeanFactory.getBean(BeanFactory.BEAN_CAS_USER_DAO, true);
                }
            }
        }
        return userDao;
    }

}
