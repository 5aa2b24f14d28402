/*
 * The licence activation service that PrivateSiteAuthorizationConfigurers is given. Nothing in the
 * application calls it, so it has no members and grants nothing.
 */
package run.halo.app.license;

import org.springframework.stereotype.Component;

@Component
public class ActivationService {
}
