package ch.horizon.ui.base.workbench.mobile;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;

import java.io.Serializable;

/** One label/value fact rendered on a compact mobile entity card. */
record MobileEntityCardField<T>(SerializableSupplier<String> labelSupplier,
                                SerializableFunction<T, Component> componentProvider,
                                boolean fullWidth,
                                boolean inlineLabel) implements Serializable {
}
