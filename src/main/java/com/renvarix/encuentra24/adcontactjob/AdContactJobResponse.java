/*
 * Carries only the success flag and errors inherited from ServiceResponse and adds no fields of
 * its own.
 */
package com.renvarix.encuentra24.adcontactjob;

import com.renvarix.encuentra24.net.client.ServiceResponse;

public class AdContactJobResponse extends ServiceResponse {
    public AdContactJobResponse() {
        super();
    }
}
