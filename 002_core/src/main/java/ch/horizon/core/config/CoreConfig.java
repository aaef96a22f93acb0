package ch.horizon.core.config;

import java.time.Clock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides core application infrastructure beans.
 */
@Configuration
public class CoreConfig {

    /**
     * Provides a UTC clock as the application-wide time source.
     *
     * @return system UTC clock
     */
    @Bean
    public Clock clock() {
        // Inject this Clock instead of reading system time, so that LocalDateTime.now(clock)
        // yields UTC values.
        return Clock.systemUTC();
    }
}
