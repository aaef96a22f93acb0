/*
 * Checks the bundled money-flow example catalog without Spring. It expects the four example keys
 * in fixed order, a title, connections and logos for each example, and its key found again from
 * its own document. Every station logo must resolve to a classpath resource under
 * /META-INF/resources.
 */
package ch.horizon.ui.finance.view.flowdiagram;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class MoneyFlowExampleCatalogTest {

    @Test
    void loadsEveryBundledExampleWithServedLogos() {
        assertThat(MoneyFlowExampleCatalog.all())
                .extracting(MoneyFlowExampleCatalog.Example::key)
                .containsExactly("private", "budget", "business", "reporting");
        for (var example : MoneyFlowExampleCatalog.all()) {
            assertThat(example.title()).isNotBlank();
            assertThat(example.document().connections()).isNotEmpty();
            assertThat(example.logos()).isNotEmpty();
            assertThat(MoneyFlowExampleCatalog.exampleKeyFor(example.document())).isEqualTo(example.key());
            for (var station : example.document().stations()) {
                var logo = MoneyFlowExampleCatalog.logoFor(example.document(), station);
                // Stations without a logo give null and are skipped. Any other path must exist
                // under /META-INF/resources, the place servlet containers serve static files from
                // in jars.
                if (logo != null) {
                    assertThat(getClass().getResource("/META-INF/resources" + logo)).as(logo).isNotNull();
                }
            }
        }
    }
}
