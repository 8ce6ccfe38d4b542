/*
 * Presents a live Jetty ManagedSession through the SessionData API, so anything that reads session
 * data sees the session's current state rather than a stored copy. Attribute, id, timing and
 * timeout reads all go straight to the wrapped session. Most setters do nothing, so the session
 * remains the only place state is kept; the exceptions are the attribute writers and
 * setMaxInactiveMs. The data always reports itself as clean and just saved, so nothing is ever
 * written back from this object.
 */
package si.elmevo.common.httpserver;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.session.ManagedSession;
import org.eclipse.jetty.session.SessionData;

public class JettySessionData extends SessionData {

    /**
     * The wrapped session that every delegating getter and attribute method reads from and writes
     * to.
     */
    private ManagedSession session;

    public JettySessionData(ManagedSession session) {
        // The session's timeout in seconds becomes milliseconds for the base class, e.g. 1800 s
        // becomes 1,800,000 ms; the last accessed time is passed as both the accessed and
        // last-accessed values.
        super(session.getId(), null, null, session.getCreationTime(), session.getLastAccessedTime(), session.getLastAccessedTime(), session.getMaxInactiveInterval() * 1000L);
        this.session = session;
    }

    @Override
    public long getLastSaved() {
        // Returns the current time on each call, so the data always looks freshly saved.
        return System.currentTimeMillis();
    }

    @Override
    public void setLastSaved(long lastSaved) {
        // ignore
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public void setDirty(boolean dirty) {
        // ignore
    }

    @Override
    public Object getAttribute(String name) {
        return session.getAttribute(name);
    }

    @Override
    public Set<String> getKeys() {
        // Copies the key set into an insertion-ordered set, so callers iterate a snapshot that
        // later session changes do not alter.
        return new LinkedHashSet<String>(session.asAttributeMap().keySet());
    }

    @Override
    public Object setAttribute(String name, Object value) {
        // Reads the previous value before overwriting it, so the caller gets the old value as the
        // base class contract expects.
        Object old = session.getAttribute(name);
        session.setAttribute(name, value);
        return old;
    }

    @Override
    public void putAllAttributes(Map<String, Object> attributes) {
        for (Map.Entry<String, Object> entry : attributes.entrySet())
            session.setAttribute(entry.getKey(), entry.getValue());
    }

    @Override
    public void clearAllAttributes() {
        for (Map.Entry<String, Object> entry : session.asAttributeMap().entrySet())
            session.removeAttribute(entry.getKey());
    }

    @Override
    public Map<String, Object> getAllAttributes() {
        Map<String, Object> attributes = new LinkedHashMap<String, Object>();
        // Builds a new ordered map by reading each key back from the session, giving the caller a
        // copy rather than the session's own map.
        for (Map.Entry<String, Object> entry : session.asAttributeMap().entrySet()) {
            String key = entry.getKey();
            Object value = session.getAttribute(key);
            attributes.put(key, value);
        }
        return attributes;
    }

    @Override
    public String getId() {
        return session.getId();
    }

    @Override
    public void setId(String id) {
        // ignore
    }

    @Override
    public String getContextPath() {
        return null;
    }

    @Override
    public void setContextPath(String contextPath) {
        // ignore
    }

    @Override
    public String getVhost() {
        return null;
    }

    @Override
    public void setVhost(String vhost) {
        // ignore
    }

    @Override
    public String getLastNode() {
        return null;
    }

    @Override
    public void setLastNode(String lastNode) {
        // ignore
    }

    @Override
    public long getExpiry() {
        // Expiry is derived rather than stored, e.g. last accessed at 10,000 ms with a 30 s
        // timeout gives 10,000 + 30,000 = 40,000 ms.
        return session.getLastAccessedTime() + session.getMaxInactiveInterval() * 1000L;
    }

    @Override
    public void setExpiry(long expiry) {
        // ignore
    }

    @Override
    public void calcAndSetExpiry(long time) {
        // ignore
    }

    @Override
    public void calcAndSetExpiry() {
        // ignore
    }

    @Override
    public long getCreated() {
        return session.getCreationTime();
    }

    @Override
    public void setCreated(long created) {
        // ignore
    }

    @Override
    public long getCookieSet() {
        // The cookie time is reported as the session's creation time.
        return session.getCreationTime();
    }

    @Override
    public void setCookieSet(long cookieSet) {
        // ignore
    }

    @Override
    public long getAccessed() {
        return session.getLastAccessedTime();
    }

    @Override
    public void setAccessed(long accessed) {
        // ignore
    }

    @Override
    public long getLastAccessed() {
        return session.getLastAccessedTime();
    }

    @Override
    public void setLastAccessed(long lastAccessed) {
        // ignore
    }

    @Override
    public long getMaxInactiveMs() {
        return session.getMaxInactiveInterval() * 1000L;
    }

    @Override
    public void setMaxInactiveMs(long maxInactive) {
        // Integer division truncates to whole seconds, e.g. 1500 ms sets a 1 s timeout and 999 ms
        // sets 0.
        session.setMaxInactiveInterval((int) (maxInactive / 1000L));
    }

}
