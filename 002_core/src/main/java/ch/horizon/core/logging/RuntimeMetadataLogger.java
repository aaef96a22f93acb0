/*
 * Logs one structured info event when the Spring application reports ready. The event records the
 * configured application name and environment, plus the JVM version, VM name, processor count and
 * maximum heap size, and is built through StructuredLogEvent's operational path.
 */
package ch.horizon.core.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public final class RuntimeMetadataLogger
    implements ApplicationListener<ApplicationReadyEvent> {

  private static final Logger LOG = LoggerFactory.getLogger(RuntimeMetadataLogger.class);

  private final String appName;
  private final String environment;

  /**
   * horizon.app.name has no placeholder default, so it must be configured, while environment falls
   * back to local.
   */
  public RuntimeMetadataLogger(
      @Value("${horizon.app.name}") String appName,
      @Value("${horizon.environment:local}") String environment) {
    this.appName = appName;
    this.environment = environment;
  }

  @Override
  public void onApplicationEvent(ApplicationReadyEvent event) {
    // maxMemory reports Long.MAX_VALUE when the JVM has no heap limit, and that value is logged as
    // is.
    Runtime runtime = Runtime.getRuntime();
    StructuredLogEvent.operational("APPLICATION_RUNTIME_READY", "startup")
        .with(StructuredLogField.APP, appName)
        .with(StructuredLogField.ENVIRONMENT, environment)
        .with(StructuredLogField.JAVA_VERSION, Runtime.version().toString())
        .with(StructuredLogField.JAVA_VM, System.getProperty("java.vm.name", "unknown"))
        .with(StructuredLogField.AVAILABLE_PROCESSOR_COUNT, runtime.availableProcessors())
        .with(StructuredLogField.MAX_MEMORY_BYTES, runtime.maxMemory())
        .logInfo(LOG, "Application runtime ready");
  }
}
