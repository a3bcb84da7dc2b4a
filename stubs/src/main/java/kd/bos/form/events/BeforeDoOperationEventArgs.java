package kd.bos.form.events;

/**
 * Stand-in of the host platform: the event raised before a form runs an operation.
 */
public class BeforeDoOperationEventArgs {
    private final Object source;

    public BeforeDoOperationEventArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
