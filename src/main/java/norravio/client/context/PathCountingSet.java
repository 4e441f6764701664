/*
 * Reference-counted set of absolute paths stored in a PathTrie, with every method under the
 * instance lock. Each addPath call must be matched by a removePath call for the same path. An
 * entry leaves the trie when its count drops to 0. hasPath asks the trie's prefixMatch instead of
 * checking for an exact entry.
 */
package norravio.client.context;

import com.google.common.base.Preconditions;

import javax.annotation.concurrent.ThreadSafe;

import norravio.client.common.NorravioPath;
import norravio.client.data.PathTrie;

import org.apache.log4j.Logger;

@ThreadSafe
public final class PathCountingSet {
    private static Logger logger_ = Logger.getLogger(PathCountingSet.class);

    /**
     * Mutable count stored in the trie; it is touched only while the outer lock is held.
     */
    private static final class Counter {
        private int counter_;

        public Counter(int i) {
            counter_ = i;
        }

        public void inc() {
            ++counter_;
        }

        public void dec() {
            --counter_;
        }

        public int getValue() {
            return counter_;
        }
    }

    private final PathTrie<Counter> innerTrie_ = new PathTrie<Counter>();

    public synchronized int addPath(NorravioPath path) {
        Preconditions.checkNotNull(path);

        // Keys are absolute paths, so different forms of the same path share one counter.
        Counter counter = innerTrie_.get(path.toAbsolutePath());

        if (counter != null) {
            counter.inc();
            if (logger_.isTraceEnabled()) {
                logger_.trace("+++++Inc counting path: " + path
                        + " Counter is " + counter.getValue());
            }
        } else {
            if (logger_.isTraceEnabled()) {
                logger_.trace("+++++Add counting path: " + path);
            }
            // The first add starts at 1. Example: adding the same path twice returns 1, then 2.
            counter = new Counter(1);
            innerTrie_.put(path.toAbsolutePath(), counter);
        }
        return counter.getValue();
    }

    public synchronized int removePath(NorravioPath path) {
        Preconditions.checkNotNull(path);

        Counter counter = innerTrie_.get(path.toAbsolutePath());
        // Removing a path that was never added throws NullPointerException with the given message.
        Preconditions.checkNotNull(counter, "%s is lost", path);
        counter.dec();

        Preconditions.checkState(counter.getValue() >= 0);

        // Example: the count is 2, one remove leaves 1 and keeps the entry, and a second remove
        // reaches 0 and deletes it.
        if (counter.getValue() == 0) {
            if (logger_.isTraceEnabled()) {
                logger_.trace("-----Remove counting path: " + path);
            }
            innerTrie_.remove(path.toAbsolutePath());
        } else {
            if (logger_.isTraceEnabled()) {
                logger_.trace("-----Dec counting path: " + path
                        + " Counter is " + counter.getValue());
            }
        }
        return counter.getValue();
    }

    public synchronized boolean hasPath(NorravioPath path) {
        boolean hasPath = false;
        // A null path gives false instead of throwing.
        if (path != null) {
            hasPath = innerTrie_.prefixMatch(path.toAbsolutePath());
        }
        return hasPath;
    }
}
