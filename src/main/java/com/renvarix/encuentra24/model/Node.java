/*
 * Builds a tree of Category2 items that also serves as the parent type for an expandable recycler
 * list. Each node keeps its own children list and a link to its parent. It caches a display path
 * made of the ancestors' names joined with " > ". Descendant checks work by comparing these paths,
 * and nodes under the root inherit the image of their top-level ancestor. Two nodes are equal when
 * their data objects are equal.
 */
package com.renvarix.encuentra24.model;

import com.bignerdranch.expandablerecyclerview.model.Parent;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.ads.add.adapters.Category2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Node<T extends Category2> implements Parent<Node<T>>, Serializable {

    /**
     * getChildren and getChildList both hand out this same list, so callers that change it change
     * the tree itself.
     */
    private final List<Node<T>> children = new ArrayList<>();
    private Node<T> parent = null;
    private T data = null;
    private String path;
    private int resourceImage = -1;
    private Node<T> selectedChildNode = null;

    public Node() {

    }

    private Node(T data) {
        this.data = data;
    }

    /**
     * Only stores the parent link. The caller must still call addChild on the parent, or the
     * parent will not list this node.
     */
    public Node(T data, Node<T> parent) {
        this.data = data;
        this.parent = parent;
    }

    public List<Node<T>> getChildren() {
        return children;
    }

    public Node<T> getParent() {
        return parent;
    }

    public Node<T> getSelectedChildNode() {
        return selectedChildNode;
    }

    public void setSelectedChildNode(Node<T> node) {
        selectedChildNode = node;
    }

    public void addChild(Node<T> child) {
        children.add(child);
    }

    public T getData() {
        return data;
    }

    public boolean isRoot() {
        return (parent == null);
    }

    public boolean isLeaf() {
        return children.size() == 0;
    }

    public int countChildren() {
        return children.size();
    }

    public Node getChildAt(int location) {
        return children.get(location);
    }

    /**
     * The result is cached on the first call and never rebuilt. The root gives "", a child of the
     * root gives just its name (the parent path is empty, so no separator is added), and deeper
     * nodes give paths like "Cars > Sedan".
     */
    public String getPath() {
        if (path == null) {
            if (this.isRoot()) {
                path = "";
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(this.parent.getPath());
                if (sb.length() > 0) {
                    sb.append(" > ");
                }
                // A null name becomes an empty segment instead of the word "null".
                sb.append(StringUtils.nullToEmpty(this.getData().getName()).trim());

                path = sb.toString();
            }
        }
        return path;
    }

    /**
     * The value -1 marks a resource that has not been computed yet. Nodes directly under the root,
     * or with no parent, use their own data's image. Deeper nodes recurse upward, so each of them
     * ends with its top-level ancestor's image.
     */
    public int getImageResource() {
        if (resourceImage == -1) {
            if (getParent() == null || getParent().isRoot()) {
                resourceImage = data.getImageResource();
            } else {
                resourceImage = getParent().getImageResource();
            }
        }
        return resourceImage;
    }

    /**
     * Compares cached paths, so a node is never a descendant of itself. The root's empty path
     * matches every other node. Adding the separator to the prefix check means "Cars > Sedan"
     * counts as under "Cars", but "Carsport" does not.
     */
    public boolean isDescendantOf(Node node) {
        if (node == null) {
            return false;
        }
        if (getPath() != null) {
            if (getPath().equals(node.getPath())) {
                return false;
            } else {
                return node.getPath().isEmpty() || getPath().startsWith(node.getPath() + " > ");
            }
        } else {
            return false;
        }
    }

    /**
     * Runs a depth-first, pre-order search that includes the starting node itself. The root is
     * skipped because it has no data. The first node whose slug matches is returned, or null if
     * none matches.
     */
    public static Node findChildWithSlug(Node parent, String slug) {
        if (!parent.isRoot()) {
            if (slug.equals(parent.getData().getSlug())) {
                return parent;
            }
        }
        for (Object obj : parent.getChildren()) {
            Node aux = findChildWithSlug((Node) obj, slug);
            if (aux != null) {
                return aux;
            }
        }
        return null;
    }

    /**
     * Joins the trimmed child names with ", " and then cuts at the last separator, which removes
     * the trailing one. For example, "Cars, Boats, " becomes "Cars, Boats". With no children the
     * result is "".
     */
    public String getChildsNames() {
        StringBuilder names = new StringBuilder();
        if (children.size() > 0) {
            for (Node child : children) {
                names.append(child.getData().getName().trim());
                names.append(", ");
            }
            return names.substring(0, names.lastIndexOf(", "));
        } else {
            return names.toString();
        }
    }

    @Override
    public List<Node<T>> getChildList() {
        return children;
    }

    @Override
    public boolean isInitiallyExpanded() {
        // Every group in the expandable list starts out collapsed.
        return false;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof Node)) {
            return false;
        }

        Node node = (Node) o;
        // Equality depends only on the data. A node with null data is never equal to anything, not
        // even to itself.
        return (this.data != null && this.data.equals(node.data));
    }

    @Override
    public int hashCode() {
        return 37 + data.hashCode();
    }
}
