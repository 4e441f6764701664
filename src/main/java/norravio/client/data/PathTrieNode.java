/*
 * One node of a path trie: it holds an optional value, a link to its parent and a map from path
 * component to child node. Children are looked up by component with getChild and created on demand
 * by addChild. The parent link and key let a caller walk upward and detach a node from its parent
 * through removeChild. A null value counts as no value in hasValue.
 */
package norravio.client.data;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import norravio.client.common.DirectoryUtils;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

@NotThreadSafe
public final class PathTrieNode<V> {
    private V value_ = null;
    private final PathTrieNode<V> parent_;
    private final String key_;
    /**
     * Stays null until the first addChild; getChild, numChildren, containsKey and removeChild all
     * treat null as an empty map.
     */
    private Map<String, PathTrieNode<V>> children_;

    public PathTrieNode(PathTrieNode<V> parent, String key) {
        parent_ = parent;
        key_ = key;
    }

    public V getValue() {
        return value_;
    }

    public void setValue(V value) {
        value_ = value;
    }

    public PathTrieNode<V> getParent() {
        return parent_;
    }

    public String getKey() {
        return key_;
    }

    public PathTrieNode<V> getChild(String pathComponent) {
        if (null != children_) {
            PathTrieNode<V> child = children_.get(pathComponent);
            return child;
        } else {
            return null;
        }
    }

    public boolean hasValue() {
        return value_ != null;
    }

    public int numChildren() {
        return (children_ == null) ? 0 : children_.size();
    }

    public boolean isLeaf() {
        return numChildren() == 0;
    }

    @SuppressWarnings("unused")
    public boolean containsKey(String key) {
        return (null != children_) && children_.containsKey(key);
    }

    /**
     * Would reuse the child if it exists, add a new one if it doesn't exist.
     * @param pathComponent
     * @return The same child you just have gotten or the new one.
     */
    public PathTrieNode<V> addChild(String pathComponent) {
        if (children_ == null) {
            // Whether component lookups ignore case is fixed when the map is first built; with a
            // case-insensitive map, adding "Docs" and then "docs" yields a single child.
            if (DirectoryUtils.CASE_SENSITIVE) {
                children_ = new HashMap<String, PathTrieNode<V>>();
            } else {
                children_ = new CaseInsensitiveMap<String, PathTrieNode<V>>();
            }
        }
        // Reusing an existing child keeps shared prefixes in one node, so /a/b/x and /a/b/y share
        // the nodes for a and b.
        PathTrieNode<V> child = getChild(pathComponent);
        if (null == child) {
            // The child records this node as its parent so a caller can later walk back up and
            // prune it.
            child = new PathTrieNode<V>(this, pathComponent);
            children_.put(pathComponent, child);
        }
        return child;
    }

    public void removeChild(String key) {
        if (null != children_) {
            children_.remove(key);
        }
    }
}
