/*
 * User lookup backed by a code-to-id map that Spring injects through setUsers, which must run
 * before any lookup. getUserId reads the map directly, and getUserCode searches it for an id.
 */
package example;

import com.sf.integration.cas.dao.ICASUserDao;

import java.util.Map;

/** The example's casUserDao: user codes and ids given in the Spring context. */
public class ExampleUserDao implements ICASUserDao {

    private Map<String, Long> users;

    public void setUsers(Map<String, Long> users) {
        this.users = users;
    }

    public Long getUserId(String username) {
        return users.get(username);
    }

    public String getUserCode(long userid) {
        // This is a linear scan. When ids repeat, the first code in the map's iteration order
        // wins, and an id that no entry holds gives null.
        for (Map.Entry<String, Long> user : users.entrySet()) {
            if (user.getValue() == userid) {
                return user.getKey();
            }
        }
        return null;
    }
}
