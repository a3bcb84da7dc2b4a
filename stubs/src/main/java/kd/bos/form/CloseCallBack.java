package kd.bos.form;

/**
 * Stand-in of the host platform: what a form calls back when a child form closes.
 */
public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }
}
