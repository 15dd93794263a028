/*
 * Builds a tree of Node objects from a flat JSON object in which each key is a parent id and each
 * value maps child ids to child data. Parsing starts at key "0" and descends depth-first through
 * addChildren. Each child becomes a Region for kind 1 or a Category otherwise, and each level is
 * then sorted by its sort value. The parsed JSON is held in the root field for the whole walk.
 */
package com.renvarix.encuentra24.network.ad;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.ads.add.adapters.Category2;
import com.renvarix.encuentra24.model.Category;
import com.renvarix.encuentra24.model.Node;
import com.renvarix.encuentra24.model.Region;
import com.renvarix.encuentra24.net.client.ResponseParser;

import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TreeDropDownParser extends ResponseParser {

    /**
     * 1 selects Region nodes; any other value selects Category nodes.
     */
    private final int kind;
    private JSONObject root;

    @Override
    public Object parseResponse(final String response) {
        return parseTree(response);
    }

    public TreeDropDownParser(int kind) {
        this.kind = kind;
    }

    public TreeDropDownResult parseTree(final String response) {

        AppLogger.debug("JSON TREE_DROP_DOWN: " + response);

        TreeDropDownResult result = new TreeDropDownResult();

        if (response != null) {
            try {
                // Stored before the walk because addChildren looks up every level's children here
                // by parent key.
                root = new JSONObject(response);

                Node rootNode = new Node();
                result.setTree(rootNode);

                // A response without a "0" key still succeeds, but with a root node that has no
                // children.
                addChildren(rootNode, "0");

                result.setSuccess(true);

            } catch (Exception e) {
                AppLogger.error("Error while parsing tree drop down:" + e.getMessage());
                e.printStackTrace();
                result.setSuccess(false);
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    private void addChildren(final Node parent, final String parentKey) throws JSONException {

        // A parent key that is absent or does not map to an object means the parent has no
        // children, which also ends the recursion.
        JSONObject child = root.optJSONObject(parentKey);
        if (child == null) return;

        Iterator<String> keys = child.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            // getJSONObject throws if a child value is not an object, and the exception fails the
            // whole parse in parseTree.
            JSONObject aux = child.getJSONObject(key);

            // kind 1 builds a region tree, anything else a category tree
            Category2 category2 ;
            if( kind == 1 ){
                category2 = new Region(key, aux);
            } else {
                category2 = new Category(key, aux);
            }

            Node node = new Node(category2, parent);
            parent.addChild(node);

            // Leaves are never looked up, so any entry keyed by a leaf's id is ignored.
            if (!category2.isLeaf()) {
                addChildren(node, key);
            }
        }

        // sort the children by its "sort" value
        Collections.<Node>sort(parent.getChildren(), (o1, o2) -> compareBySort(o1, o2));

    }

    /**
     * Orders nodes ascending by getSort; for example, sorts 3 and 10 give -7, so 3 comes first.
     * Nodes without data compare as equal.
     */
    @SuppressWarnings("rawtypes")
    private static int compareBySort(Node o1, Node o2) {
        if (o1.getData() == null || o2.getData() == null) {
            return 0;
        }
        return o1.getData().getSort() - o2.getData().getSort();
    }

}
