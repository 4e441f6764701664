/*
 * Runs a command through the registered interceptors in the order they were added, each receiving
 * the previous one's output, and stops at the first that returns null. Both methods lock on the
 * instance, so adding an interceptor never overlaps a run of the chain, and concurrent process
 * calls run one after another.
 */
package norravio.client.interceptors;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import norravio.client.context.ICommand;

import org.apache.log4j.Logger;

@ThreadSafe
public final class Interceptors
{
    private static final Logger logger_ = Logger.getLogger(Interceptors.class);

    @GuardedBy("this")
    private final List<IInterceptor> interceptors = new ArrayList<IInterceptor>();

    /**
     * @param item command
     * @return null if the item is dropped
     */
    public synchronized ICommand process(ICommand item) {
        // With no interceptors registered the command comes back unchanged.
        for (IInterceptor interceptor : interceptors) {
            ICommand input = item;
            item = interceptor.process(item);
            if (item == null) {
                if (logger_.isTraceEnabled()) {
                    logger_.trace("Droped item " + input
                            + " by intercepter '"
                            + interceptor.getClass().getName() + "'");
                }
                // Later interceptors are not consulted once one drops the item.
                return null;
            }
        }
        return item;
    }

    public synchronized void addInterceptor(IInterceptor filter)
    {
        assert filter != null;
        interceptors.add(filter);
    }
}
