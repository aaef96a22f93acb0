package ch.horizon.system;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.context.annotation.ComponentScan;

/**
 * Test configuration: the system slice's repositories, specifications and services.
 */
@SpringBootConfiguration
@ComponentScan("ch.horizon.system")
public class SystemTestApplication {
}
