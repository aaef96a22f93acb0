/*
 * A UIConstant with Integer values; both arguments go straight to the superclass.
 */
package ch.horizon.ui.base.constant;

public class UIConstantInt extends UIConstant<Integer> {

    public UIConstantInt(Integer value, String label) {
        super(value, label);
    }

}
