/*
 * Implements Jetty's SessionCache as a thin pass-through to a SessionManager and keeps no sessions
 * of its own. Creation, id renewal and lookup all resolve to getManagedSession on that manager,
 * and presence checks go to isIdInUse. Delete invalidates the managed session it finds. The
 * lifecycle, eviction, persistence and listener members are fixed stubs that ignore their input
 * and report constants.
 */
package si.elmevo.common.httpserver;

import java.util.Collections;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.session.ManagedSession;
import org.eclipse.jetty.session.SessionCache;
import org.eclipse.jetty.session.SessionContext;
import org.eclipse.jetty.session.SessionData;
import org.eclipse.jetty.session.SessionDataStore;
import org.eclipse.jetty.session.SessionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettySessionCache implements SessionCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(JettySessionCache.class);

    /**
     * The only state in the class; every session operation is delegated to it.
     */
    private SessionManager sessionManager;

    public JettySessionCache(SessionManager sessionManager) {
        super();
        this.sessionManager = sessionManager;
    }

    @Override
    public void initialize(SessionContext context) {
    }

    @Override
    public void shutdown() {
    }

    /**
     * Does not build a session from the time or maxInactiveMs arguments; it returns what the
     * manager already holds for the id, or null when get fails.
     */
    @Override
    public ManagedSession newSession(String id, long time, long maxInactiveMs) {
        return get(id);
    }

    @Override
    public ManagedSession newSession(SessionData data) {
        return get(data.getId());
    }

    /**
     * Only the new id is looked up; the old and extended ids are not used here.
     */
    @Override
    public ManagedSession renewSessionId(String oldId, String newId, String oldExtendedId, String newExtendedId) throws Exception {
        return get(newId);
    }

    @Override
    public ManagedSession get(String id) {
        // Exceptions from the manager are logged and turned into a null result instead of being
        // propagated.
        try {
            return this.sessionManager.getManagedSession(id);
        } catch (Exception e) {
            LOGGER.error("Error fetching session", e);
        }
        return null;
    }

    @Override
    public void release(ManagedSession session) throws Exception {
    }

    /**
     * Copies every attribute of the given session onto the manager's session for that id,
     * overwriting same-named attributes; unlike get, this method lets exceptions propagate.
     */
    @Override
    public void add(String id, ManagedSession session) throws Exception {
        ManagedSession managedSession = this.sessionManager.getManagedSession(id);
        for (Map.Entry<String, Object> entry : session.asAttributeMap().entrySet()) {
            managedSession.setAttribute(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void commit(ManagedSession session) throws Exception {
    }

    /**
     * contains and exists give the same answer, both from isIdInUse, because no local store exists
     * to differ from the manager.
     */
    @Override
    public boolean contains(String id) throws Exception {
        return this.sessionManager.isIdInUse(id);
    }

    @Override
    public boolean exists(String id) throws Exception {
        return this.sessionManager.isIdInUse(id);
    }

    /**
     * Invalidates the session instead of only unmapping it, and returns the invalidated session.
     */
    @Override
    public ManagedSession delete(String id) throws Exception {
        ManagedSession managedSession = this.sessionManager.getManagedSession(id);
        managedSession.invalidate();
        return managedSession;
    }

    @Override
    public void checkInactiveSession(ManagedSession session) {

    }

    /**
     * Returns an empty set whatever the candidates are, so this cache never reports a session as
     * expired.
     */
    @Override
    public Set<String> checkExpiration(Set<String> candidates) {
        return Collections.emptySet();
    }

    @Override
    public void setSessionDataStore(SessionDataStore sessionDataStore) {

    }

    /**
     * No data store is kept: setSessionDataStore discards its argument, and this method always
     * returns null.
     */
    @Override
    public SessionDataStore getSessionDataStore() {
        return null;
    }

    @Override
    public void setEvictionPolicy(int evictSecs) {

    }

    /**
     * Eviction and save settings are ignored; the getters report 0 or false regardless of what the
     * setters received.
     */
    @Override
    public int getEvictionPolicy() {
        return 0;
    }

    @Override
    public void setSaveOnInactiveEviction(boolean saveOnEvict) {

    }

    @Override
    public boolean isSaveOnInactiveEviction() {
        return false;
    }

    @Override
    public void setSaveOnCreate(boolean saveOnCreate) {

    }

    @Override
    public boolean isSaveOnCreate() {
        return false;
    }

    @Override
    public void setRemoveUnloadableSessions(boolean removeUnloadableSessions) {

    }

    @Override
    public boolean isRemoveUnloadableSessions() {
        return false;
    }

    @Override
    public void setFlushOnResponseCommit(boolean flushOnResponseCommit) {

    }

    @Override
    public boolean isFlushOnResponseCommit() {
        return false;
    }

    @Override
    public void setInvalidateOnShutdown(boolean invalidateOnShutdown) {

    }

    @Override
    public boolean isInvalidateOnShutdown() {
        return false;
    }

    @Override
    public void start() throws Exception {
    }

    @Override
    public void stop() throws Exception {
    }

    /**
     * Lifecycle state is constant: running, started and starting all report true, while stopping,
     * stopped and failed report false, and start and stop do nothing.
     */
    @Override
    public boolean isRunning() {
        return true;
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public boolean isStarting() {
        return true;
    }

    @Override
    public boolean isStopping() {
        return false;
    }

    @Override
    public boolean isStopped() {
        return false;
    }

    @Override
    public boolean isFailed() {
        return false;
    }

    /**
     * Listeners are never registered; both add and remove report false.
     */
    @Override
    public boolean addEventListener(EventListener listener) {
        return false;
    }

    @Override
    public boolean removeEventListener(EventListener listener) {
        return false;
    }

    @Override
    public SessionManager getSessionManager() {
        return null;
    }
}
