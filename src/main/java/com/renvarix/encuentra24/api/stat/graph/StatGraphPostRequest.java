/*
 * Builds a POST request for graph data from the chosen graph type, the fields the user filled in,
 * and an optional region. Each field adds one parameter named after the field, and the way its
 * value is sent depends on the field type. The country id and the type are always sent.
 */
package com.renvarix.encuentra24.api.stat.graph;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.activities.fields.StatFieldView;
import com.renvarix.encuentra24.model.Data;
import com.renvarix.encuentra24.model.Region;
import com.renvarix.encuentra24.net.client.ApiRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StatGraphPostRequest extends ApiRequest{

    public StatGraphPostRequest(String type, List<StatFieldView> fields, Region region){
        this.setServiceName("STAT_GRAPH_POST");
        this.setMethod("POST");
        this.setUrl("https://www.classifieds.example/api.php/v1/stat/graph");
        this.addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        this.addParam("type", type);

        //add graph params
        for(StatFieldView fieldView : fields){
            // Type 0 sends the field's single value as it is.
            if(fieldView.getStatField().getType() == 0) {
                this.addParam(fieldView.getStatField().getField(), fieldView.getStatField().getValue());
            }
            else if (fieldView.getStatField().getType() == 1){
                // Type 1 is a range, and a field with no slider data adds no parameter.
                Data data = fieldView.getStatField().getSliderValue();
                if (data != null) {
                    // The range is sent as an object, e.g. from 5 and to 10 give
                    // {"from":5,"to":10}.
                    JSONObject value = new JSONObject();
                    try {
                        value.put("from",data.getFrom());
                        value.put("to",data.getTo());

                    } catch (JSONException e) {
                        // If a put fails, the object is still added with whatever keys were set.
                        e.printStackTrace();
                    }
                    // Fields of any type other than 0 or 1 add nothing.
                    this.addParam(fieldView.getStatField().getField(),value);
                }
            }
        }

        //add region param
        if (region != null){
            // With no region, the "region" parameter is left out.
            this.addParam("region", region.getSlug());
        }

    }
}
