/*
 * Builds the POST that submits a repost for one ad. It sends either an upgrade position or the
 * values of the edited repost fields.
 */
package com.renvarix.encuentra24.network.ad.repost;

import com.renvarix.encuentra24.ads.reposition.RepostFieldView;
import com.renvarix.encuentra24.net.client.ApiRequest;

import java.util.List;

import org.json.JSONArray;

public class PostAdRepostRequest extends ApiRequest {

    public PostAdRepostRequest(long adid, List<RepostFieldView> adFields, boolean withUpgrade, String position) {
        super();

        setServiceName("SERVICE_POST_AD_REPOST");
        setMethod("POST");

        addParam("adid", String.valueOf(adid));

        // With an upgrade, only "changestatus" is sent and adFields is ignored.
        if( withUpgrade )
            addParam("changestatus", position);
        else if( adFields != null){
            adFields.forEach(adField -> {
                // Each field sends its single value if set, otherwise its values as a JSON array,
                // otherwise an empty string, so every field listed gets a key.
                if( adField.getRepostField().getValue() != null ){
                    addParam(adField.getFieldName(), adField.getRepostField().getValue());
                }else if( adField.getRepostField().getValues() != null ) {
                    JSONArray arr = new JSONArray();

                    for (String s : adField.getRepostField().getValues()) {
                        arr.put(s);
                    }

                    addParam(adField.getFieldName(), arr);
                }else{
                    addParam(adField.getFieldName(), "");
                }

            });
        }

        setUrl("https://www.marketplace.example/api.php/v1/ad/repost");
    }

}
