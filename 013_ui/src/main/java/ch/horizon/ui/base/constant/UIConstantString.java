/*
 * A UIConstant with String values; both arguments go straight to the superclass.
 */
package ch.horizon.ui.base.constant;

public class UIConstantString extends UIConstant<String> {

    public UIConstantString(String value, String label) {
        super(value, label);
    }

}
