/*
 * The principal name Spring Security gives an anonymous caller.
 */
package run.halo.app.infra;

public final class AnonymousUserConst {

    public static final String PRINCIPAL = "anonymousUser";

    private AnonymousUserConst() {
    }

    public static boolean isAnonymousUser(String name) {
        return PRINCIPAL.equals(name);
    }
}
