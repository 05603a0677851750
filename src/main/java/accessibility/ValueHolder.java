/*
 * Holds one object reference, possibly null, that is fixed at construction and returned unchanged.
 */
package accessibility;

/**
 * 将任意类型的值包装为对象的简单容器
 */
public class ValueHolder {
    private final Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
