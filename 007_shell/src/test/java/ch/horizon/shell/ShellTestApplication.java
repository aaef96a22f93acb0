package ch.horizon.shell;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Core, tenant, subscription, user, security, ui and shell as the program joins them, with the
 * stand-ins of ch.horizon.shell.test.ShellTestSupport for what the application part adds.
 */
@SpringBootApplication(scanBasePackages = "ch.horizon")
public class ShellTestApplication {
}
