/*
 * Carries the root Node built by TreeDropDownParser. The root is created without data and only
 * holds the top-level children.
 */
package com.renvarix.encuentra24.network.ad;

import com.renvarix.encuentra24.model.Node;
import com.renvarix.encuentra24.net.client.ServiceResponse;

public class TreeDropDownResult extends ServiceResponse {

    private Node tree;

    public Node getTree() {
        return tree;
    }

    public void setTree(Node tree) {
        this.tree = tree;
    }

}
