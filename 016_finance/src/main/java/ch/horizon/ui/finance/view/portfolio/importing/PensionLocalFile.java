package ch.horizon.ui.finance.view.portfolio.importing;

import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;

import java.util.Map;
import java.util.function.Consumer;

import tools.jackson.databind.json.JsonMapper;

/**
 * Bridges the client-side file selection module to a payload receiver.
 */
@Tag("horizon-pension-file")
@JsModule("./horizon-pension-file.js")
public final class PensionLocalFile extends Component {

    private final Consumer<String> receiver;

    /**
     * Creates the local-file selector component around one payload receiver.
     */
    public PensionLocalFile(final Consumer<String> receiver) {
        this.receiver = receiver;
    }

    /**
     * Passes the display and error strings to the file-selection module as JSON.
     */
    public void setLabels(final Map<String, String> labels) {
        // A new mapper is built on every call. The module receives the labels as a JSON string
        // attribute.
        getElement().setAttribute("labels", JsonMapper.builder().build().writeValueAsString(labels));
    }

    /**
     * Hands the payload sent by the browser to the receiver.
     */
    @ClientCallable
    public void receive(final String payload) {
        // Any client can invoke this with any string, so the receiver must validate the payload
        // itself.
        receiver.accept(payload);
    }
}
