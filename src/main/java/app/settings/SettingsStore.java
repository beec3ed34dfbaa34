package app.settings;

import outline.OutlineConfig;

import points.PointMode;
import points.PointSet;

import provider.SettingsProvider;

import values.ChoiceValue;
import values.FloatValue;
import values.PdfNames;
import values.PropertyBag;
import values.ValueList;

/**
 * Settings kept in a property dictionary: points, mode, scale and outline.
 */
public class SettingsStore implements SettingsProvider {

    /**
     * This is the backing dictionary. Some getters write default entries into it.
     */
    private final PropertyBag settings;

    public static final String MODE_SINGLE = "S";

    public static final String MODE_DOUBLE = "D";

    public SettingsStore() {
        this.settings = new PropertyBag();
    }

    /**
     * Keeps the given bag itself, so changes made here show up in it.
     */
    public SettingsStore(PropertyBag settings) {
        this.settings = settings;
    }

    @Override
    public PropertyBag getSettings() {
        return settings;
    }

    /**
     * When POINTS is absent, three DEFAULT entries are stored first, so this getter changes the
     * settings.
     */
    public PointSet getPoints() {
        ValueList points = (ValueList) settings.get(PdfNames.POINTS);
        if (points == null) {
            points = new ValueList();
            points.add(ChoiceValue.DEFAULT);
            points.add(ChoiceValue.DEFAULT);
            points.add(ChoiceValue.DEFAULT);
            settings.put(PdfNames.POINTS, points);
        }
        return new PointSet(points.toFloatArray(), PointMode.SMOOTH);
    }

    public String getMode() {
        String mode = settings.getString(PdfNames.MODE);
        // Falls back to MODE_SINGLE without storing it.
        return mode != null ? mode : MODE_SINGLE;
    }

    public float getScale() {
        return settings.getFloat(PdfNames.SCALE, 1.0f);
    }

    /**
     * When OUTLINE is absent, a one-entry list holding ON is stored. The stored list is then
     * wrapped in a new outer list at index 0.
     */
    public OutlineConfig getOutline() {
        ValueList outline = (ValueList) settings.get(PdfNames.OUTLINE);
        if (outline == null) {
            outline = new ValueList();
            outline.add(ChoiceValue.ON);
            settings.put(PdfNames.OUTLINE, outline);
        }
        ValueList outlineList = new ValueList();
        outlineList.add(outline);
        return new OutlineConfig(outlineList, 0);
    }

    /**
     * A null argument stores null under POINTS.
     */
    public void setPoints(PointSet points) {
        ValueList pointList = null;
        if (points != null) {
            pointList = new ValueList();
            float[] values = points.values;
            pointList.items.clear();
            for (float value : values) {
                pointList.add(new FloatValue(value));
            }
            // When present, the mode is appended after the float values, so the list holds the
            // values first and the mode last.
            if (points.mode != null) {
                pointList.add(points.mode);
            }
        }
        settings.put(PdfNames.POINTS, pointList);
    }

    public void setMode(String mode) {
        settings.setString(PdfNames.MODE, mode);
    }

    public void setScale(float scale) {
        settings.setFloat(PdfNames.SCALE, scale);
    }

    public void setOutline(ValueList outline) {
        settings.put(PdfNames.OUTLINE, outline == null ? null : outline);
    }
}
