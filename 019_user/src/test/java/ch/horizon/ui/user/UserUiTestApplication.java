package ch.horizon.ui.user;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The parts as the program joins them, with the stand-ins of ch.horizon.shell.test.ShellTestSupport
 * (from the shell's test-jar) for what the application part adds.
 */
@SpringBootApplication(scanBasePackages = "ch.horizon")
public class UserUiTestApplication {
}
