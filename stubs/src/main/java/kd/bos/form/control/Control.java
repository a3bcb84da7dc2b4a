package kd.bos.form.control;

/**
 * Stand-in of the host platform: a control on a form.
 */
public class Control {
}
