/*
 * Carries the position parsed from the reply; it reads 0 whenever no position was parsed.
 */
package com.renvarix.encuentra24.api.adposition;

import com.renvarix.encuentra24.net.client.ServiceResponse;

public class AdPositionResponse extends ServiceResponse {

    private int position = 0;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
