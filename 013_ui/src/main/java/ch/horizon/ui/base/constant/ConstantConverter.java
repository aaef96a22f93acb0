/*
 * Converts between a UIConstant shown in a field and the raw value stored in the model. A value is
 * turned back into a constant by a reflective lookup over the static fields of the class given to
 * the constructor.
 */
package ch.horizon.ui.base.constant;

import com.vaadin.flow.data.binder.Result;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.converter.Converter;

/**
 * Vaadin converter between a UIConstant and its value.
 */
public class ConstantConverter<T> implements Converter<UIConstant, T> {

    protected Class constants;

    public ConstantConverter(Class constants) {
        this.constants = constants;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Result<T> convertToModel(UIConstant uiConstant, ValueContext valueContext) {
        if (uiConstant!=null){
            return Result.ok((T) uiConstant.getValue());
        }
        return Result.ok(null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public UIConstant convertToPresentation(T value, ValueContext valueContext) {
        UIConstant uiConstant = ConstantHelper.getFromValue(constants, value);
        if (uiConstant == null) {
            // A value that matches no constant is still shown, wrapped with an empty label.
            uiConstant = new UIConstant(value, "");
        }
        return uiConstant;
    }

}
