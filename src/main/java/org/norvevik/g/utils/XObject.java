package org.norvevik.g.utils;

/**
 * Base of the wrapper classes. It holds the Google object that the wrapper's methods forward to:
 * the one in the box, or none for a null box until setGInstance gives one.
 */
public class XObject implements XGettable {
    private Object gInstance;

    public XObject(XBox xBox) {
        if (xBox != null) {
            gInstance = xBox.getGInstance();
        }
    }

    @Override
    public Object getGInstance() {
        return gInstance;
    }

    public void setGInstance(Object gInstance) {
        this.gInstance = gInstance;
    }
}
