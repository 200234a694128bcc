// Stand-in for the ksoap2 library (org.ksoap2): a named property value of a SoapObject.
package org.ksoap2.serialization;

public class PropertyInfo {

    private String name;
    private Object type;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    void copyTo(PropertyInfo other) {
        other.name = name;
        other.type = type;
        other.value = value;
    }
}
