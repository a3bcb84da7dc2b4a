package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Stand-in of the host platform: an open form.
 */
public interface IFormView {

    IDataModel getModel();

    Control getControl(String key);

    String getEntityId();

    void updateView(String key);

    void updateView(String key, int row);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);
}
