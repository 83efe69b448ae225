package st.ata.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.logging.Logger;

/**
 * Logs calls slower than a threshold. Timing is switched on by the system property
 * {@code st.ata.util.TimingProxy.<configName>} holding the threshold in milliseconds; without it
 * {@link #newInstance} returns the target itself.
 */
public final class TimingProxy implements InvocationHandler {

    private static final String CLASSNAME = TimingProxy.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

    private final Object mTarget;
    private final String mTag;
    private final long mThreshold;

    private TimingProxy(Object target, String tag, long threshold) {
        mTarget = target;
        mTag = tag;
        mThreshold = threshold;
    }

    /**
     * {@code target} itself unless timing is on for {@code configName}; then a proxy implementing
     * every interface of the target's class and its superclasses.
     */
    public static Object newInstance(Object target, String tag, String configName) {
        // A missing or non-numeric property yields null, which turns timing off.
        Long threshold = Long.getLong(CLASSNAME + "." + configName);
        if (threshold == null || target == null) {
            return target;
        }
        LinkedHashSet ifs = new LinkedHashSet();
        // Superclasses and superinterfaces are walked, so the proxy can be cast to any interface
        // the target has.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            addInterfaces(c, ifs);
        }
        return Proxy.newProxyInstance(target.getClass().getClassLoader(),
                                      (Class[]) ifs.toArray(new Class[ifs.size()]),
                                      new TimingProxy(target, tag, threshold.longValue()));
    }

    private static void addInterfaces(Class c, LinkedHashSet ifs) {
        Class[] a = c.getInterfaces();
        for (int i = 0; i < a.length; i++) {
            // The set drops repeats, which Proxy.newProxyInstance rejects, and keeps a stable
            // order.
            if (ifs.add(a[i])) addInterfaces(a[i], ifs);
        }
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        // Measured in finally, so calls that throw are logged too.
        long start = System.currentTimeMillis();
        try {
            return m.invoke(mTarget, args);
        } catch (InvocationTargetException e) {
            // Unwrapped so callers see the target's own exception.
            throw e.getCause();
        } finally {
            long ms = System.currentTimeMillis() - start;
            // A threshold of 0 logs every call.
            if (ms >= mThreshold) {
                LOGGER.info(mTag + ": " + m.getName() + " took " + ms + " ms");
            }
        }
    }
}
