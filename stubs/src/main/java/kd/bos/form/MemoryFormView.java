package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.MemoryDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

/**
 * Stand-in of the host platform: a form view over one data object (host). It draws nothing; it
 * remembers the enabled flags and the messages for the host to read, and every control it hands
 * out is an entry grid.
 */
public class MemoryFormView implements IFormView {
    private final IDataModel model;
    private final String entityId;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public MemoryFormView(DynamicObject data) {
        this.model = new MemoryDataModel(data);
        this.entityId = data.getDynamicObjectType().getName();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public Control getControl(String key) {
        return controls.computeIfAbsent(key, it -> new EntryGrid());
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public void updateView(String key) {
        // Nothing is drawn: the model already holds the values.
    }

    @Override
    public void updateView(String key, int row) {
        // See updateView(String).
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    /** Host: the enabled flag last set on that field of that row, or null when none was set. */
    public Boolean getEnable(String key, int row) {
        return enabled.get(key + "#" + row);
    }

    /** Host: the tip messages shown, oldest first. */
    public List<String> getTips() {
        return tips;
    }

    /** Host: the error messages shown, oldest first. */
    public List<String> getErrors() {
        return errors;
    }
}
