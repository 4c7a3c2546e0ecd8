package de.dalbeto.android.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * INI text: "[SECTION]" lines start a section, "KEY=VALUE" lines set a property in it. Other lines
 * are skipped. The sections and their properties keep their order.
 */
public class INIFile {

    private final Map<String, Map<String, String>> _sections = new LinkedHashMap<String, Map<String, String>>();

    /**
     * Parses the given text; null gives an empty file.
     */
    public INIFile(String text) {
        if (text == null) return;
        String section = null;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                addSection(section);
            } else if (section != null && eq > 0) {
                setStringProperty(section, line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    public void addSection(String section) {
        if (!_sections.containsKey(section)) _sections.put(section, new LinkedHashMap<String, String>());
    }

    public void setStringProperty(String section, String key, String value) {
        addSection(section);
        _sections.get(section).put(key, value);
    }

    public void setIntegerProperty(String section, String key, int value) {
        setStringProperty(section, key, Integer.toString(value));
    }

    /**
     * Null when the section or the key is missing.
     */
    public String getStringProperty(String section, String key) {
        Map<String, String> properties = _sections.get(section);
        return properties != null ? properties.get(key) : null;
    }

    /**
     * The default when the property is missing or no number.
     */
    public int getIntegerProperty(String section, String key, int defaultValue) {
        try {
            return Integer.parseInt(getStringProperty(section, key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> section : _sections.entrySet()) {
            text.append('[').append(section.getKey()).append("]\n");
            for (Map.Entry<String, String> property : section.getValue().entrySet()) {
                text.append(property.getKey()).append('=').append(property.getValue()).append('\n');
            }
        }
        return text.toString();
    }
}
