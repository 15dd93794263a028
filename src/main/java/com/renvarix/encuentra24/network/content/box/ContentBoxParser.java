/*
 * Reads a content box reply into a ContentBoxResponse holding the box's HTML; a null body returns
 * the response untouched, while invalid JSON or a missing "content" key is logged and marked as
 * failure, leaving the content null.
 */
package com.renvarix.encuentra24.network.content.box;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

public class ContentBoxParser extends ResponseParser {

    /**
     * Expects {"content": "<html>"}; a missing "content" fails the parse.
     */
    public ContentBoxResponse parse(String response) {
        ContentBoxResponse result = new ContentBoxResponse();

        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                result.setContent(json.getString("content"));
                result.setSuccess(true);
            } catch (Exception e) {
                AppLogger.error("Error while parsing content box:" + e.getMessage());
                result.setSuccess(false);
            }
        }
        return result;
    }
}
