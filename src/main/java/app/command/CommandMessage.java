/*
 * Pairs a CameraAction with an untyped payload whose type depends on the action.
 */
package app.command;

public class CommandMessage {
    public CameraAction action;

    public Object payload;

    public CommandMessage(CameraAction action, Object payload) {
        this.action = action;
        this.payload = payload;
    }

}
