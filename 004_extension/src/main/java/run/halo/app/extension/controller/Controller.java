/*
 * A configured controller, as built by ControllerBuilder.
 */
package run.halo.app.extension.controller;

public interface Controller {

    String getName();
}
