/*
 * Turns the keyword suggestion reply into a KeywordSuggestionResponse with one list that mixes
 * plain keywords and category suggestions. The reply is an object with an optional keyword array
 * of strings and an optional category array of label and value objects. They are read in that
 * order, so keywords come first.
 */
package com.renvarix.encuentra24.api.keywordsuggestion;

import com.renvarix.encuentra24.model.SuggestionKeyword;
import com.renvarix.encuentra24.net.client.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeywordSuggestionParser extends ResponseParser {

    public KeywordSuggestionParser() {
        super();
    }

    public KeywordSuggestionResponse parseKeywords(String requestContent)
    {
        KeywordSuggestionResponse response = new KeywordSuggestionResponse();

        try
        {
            List<SuggestionKeyword> keywordSuggestions = new ArrayList<>();

            // A null reply still counts as success and keeps the response's initial empty list.
            if (requestContent != null)
            {
                JSONObject json = new JSONObject(requestContent);
                JSONArray keywords = json.optJSONArray("keyword");
                // A missing or non-array keyword entry is skipped without error.
                if (keywords != null)
                {
                    for(int i = 0; i < keywords.length(); ++i)
                    {
                        // Plain keywords carry an empty value string.
                        String keywordString = keywords.getString(i);
                        // type 1: plain keyword
                        SuggestionKeyword keyword = new SuggestionKeyword(keywordString, "", 1);
                        keywordSuggestions.add(keyword);
                    }
                }

                JSONArray categories = json.optJSONArray("category");
                if (categories != null)
                {
                    for(int i = 0; i < categories.length(); ++i)
                    {
                        JSONObject category = categories.getJSONObject(i);
                        if (category != null) {
                            // type 2: category suggestion
                            SuggestionKeyword keyword = new SuggestionKeyword(category.optString("label"), category.optString("value"), 2);
                            keywordSuggestions.add(keyword);
                        }
                    }
                }

                // The list is stored only after both arrays are read. Any exception before this
                // point leaves the initial empty list and skips setSuccess(true); the exception is
                // only printed.
                response.setSuggestions(keywordSuggestions);
            }

            response.setSuccess(true);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return response;
    }

    @Override
    public Object parse(String requestContent) {
        return parseKeywords(requestContent);
    }
}
