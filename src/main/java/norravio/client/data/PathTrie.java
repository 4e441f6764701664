package norravio.client.data;

import com.google.common.base.Preconditions;

import java.io.File;

import net.jcip.annotations.NotThreadSafe;

/**
 * 路径树, 按路径分量存储值, 并支持前缀判定.
 * @param <V>
 */
@NotThreadSafe
public final class PathTrie<V> {
    /**
     * String.split takes a regex, so a backslash separator must be escaped; the '/' separator
     * needs no escaping.
     */
    private static final String FILE_SEPARATOR_REGRULE = (File.separatorChar == '\\') ? "\\\\"
            : File.separator;

    /**
     * Root node has an empty key and no value but can have children.
     */
    private final PathTrieNode<V> root_ = new PathTrieNode<V>(null, "");

    public PathTrie() {
    }

    public void put(File path, V value) {
        Preconditions.checkNotNull(path);
        PathTrieNode<V> node = root_;
        // An absolute path such as "/a/b" splits into "", "a", "b"; empty parts from leading or
        // doubled separators are skipped.
        String[] pathComponents = path.getAbsolutePath().split(FILE_SEPARATOR_REGRULE);
        for (String component : pathComponents) {
            if (!component.isEmpty()) {
                node = node.addChild(component);
            }
        }
        // A path with no non-empty parts stores its value on the root node.
        node.setValue(value);
    }

    /**
     * @param path
     * @return The node whose path is the specific given one. NULL if there
     *         isn't such a node.
     */
    private PathTrieNode<V> getChild(File path) {
        // Walks the same components as put, so the root path resolves to the root itself.
        PathTrieNode<V> node = root_;
        String[] pathComponents = path.getAbsolutePath().split(FILE_SEPARATOR_REGRULE);
        for (String component : pathComponents) {
            if (!component.isEmpty()) {
                node = node.getChild(component);
                if (null == node) {
                    return null;
                }
            }
        }
        return node;
    }

    /**
     * Only would remove the node whose path is the same with the specific path, and cut the way up
     * to its root if no other nodes depends on it.
     * @return False if the given path can't be matched, true otherwise.
     */
    public Boolean remove(File path) {
        Preconditions.checkNotNull(path);
        PathTrieNode<V> node = getChild(path);
        if (null == node) {
            return false;
        }
        // Pruning goes upward while the node has no value and no children, and never removes the
        // root.
        node.setValue(null);
        while ((node != root_) && !node.hasValue() && (node.numChildren() == 0)) {
            String subKey = node.getKey();
            node = node.getParent();
            node.removeChild(subKey);
        }
        // Also true when the matched node held no value and was only a prefix.
        return true;
    }

    /**
     * @param path
     * @return The node value if there is a node whose path is the specific given path.
     */
    public V get(File path) {
        Preconditions.checkNotNull(path);
        PathTrieNode<V> node = getChild(path);
        if (null == node) {
            return null;
        }
        return node.getValue();
    }

    /**
     * If the parameter is null, this function will always
     * return true.
     *
     * @param path
     * @return Whether this trie has a node for the given path, i.e. the given path is a prefix of
     *         some stored path.
     */
    public boolean prefixMatch(File path) {
        // A null path counts as a prefix of everything.
        if (null == path) {
            return true;
        }
        // Intermediate nodes exist without values, so any prefix of a stored path matches.
        return null != getChild(path);
    }
}
