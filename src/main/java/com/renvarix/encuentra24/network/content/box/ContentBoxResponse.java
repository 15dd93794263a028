/*
 * Carries one content box's HTML from ContentBoxParser to the screen that asked for it; content
 * stays null unless the parse found a "content" value.
 */
package com.renvarix.encuentra24.network.content.box;

import com.renvarix.encuentra24.net.client.ServiceResponse;

public class ContentBoxResponse extends ServiceResponse {

    private String content;

    /**
     * The box's HTML.
     */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
