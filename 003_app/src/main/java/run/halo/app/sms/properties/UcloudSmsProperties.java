/*
 * UCloud key pair, project, template and signature content.
 */
package run.halo.app.sms.properties;

import lombok.Data;

@Data
public class UcloudSmsProperties {
    private String publicKey;

    private String privateKey;

    private String projectId;

    private String templateId;

    private String sigContent;
}
