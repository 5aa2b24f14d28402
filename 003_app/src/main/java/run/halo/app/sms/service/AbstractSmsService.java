/*
 * Base of the SMS provider services: each is built with the SMS settings and sends one code to
 * one phone. Vendor services send to their vendor's address unless the setting
 * halo.sms.endpoint-override names another one (such as a local stand-in gateway).
 */
package run.halo.app.sms.service;

import java.net.URI;

import org.springframework.util.StringUtils;

import run.halo.app.sms.properties.SmsProperties;

public abstract class AbstractSmsService {
    private static volatile String endpointOverride;

    protected SmsProperties properties;

    protected AbstractSmsService(SmsProperties properties) {
        this.properties = properties;
    }

    /**
     * Sends the code; any failure is thrown.
     */
    public abstract void sendSms(String phone, String code) throws Exception;

    /**
     * Sets the address (scheme://host:port) that replaces every vendor address; blank keeps
     * the vendors' own.
     */
    public static void setEndpointOverride(String endpoint) {
        endpointOverride = endpoint;
    }

    /**
     * The vendor address, or the override when one is set.
     */
    protected static URI endpoint(String vendorAddress) {
        return URI.create(StringUtils.hasText(endpointOverride) ? endpointOverride
            : vendorAddress);
    }
}
