/*
 * Forbidden (HTTP 403) extension error that uses the theme name both in the message and as the
 * problem-detail argument.
 */
package run.halo.app.infra.ui;

import org.springframework.http.HttpStatus;

import run.halo.app.extension.exception.ExtensionException;

public class UIThemeProtectedException extends ExtensionException {

    public UIThemeProtectedException(String name) {
        super(HttpStatus.FORBIDDEN,
            "Built-in UI theme " + name + " cannot be modified or deleted.",
            null,
            "problemDetail.uiTheme.builtinProtected",
            new Object[] {name}
        );
    }
}
