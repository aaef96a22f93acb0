/*
 * Posts CSP violation reports to /csp-report without authentication. The remote address is set per
 * request, so the throttling can be checked per client.
 */
package ch.horizon.shell.security;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ch.horizon.shell.ShellTestApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest(classes = ShellTestApplication.class)
@AutoConfigureMockMvc
class CspReportControllerTest {

    private static final String REPORT = """
            {"csp-report":{"effective-directive":"script-src","blocked-uri":"eval",
            "source-file":"https://example.com/VAADIN/build/FlowClient-1.js"}}""";

    @Autowired
    private MockMvc mockMvc;

    @Test
    void reportsAreTakenAnonymouslyOversizedOnesRefusedAndFloodsThrottledPerClient() throws Exception {
        report(REPORT, "10.0.0.1").andExpect(status().isNoContent());
        // Malformed JSON still gets 204.
        report("{not json", "10.0.0.1").andExpect(status().isNoContent());
        // A short array of 21 entries is refused with 413, just like a body one character over
        // MAX_REPORT_BODY_CHARS.
        report("[" + "{},".repeat(20) + "{}]", "10.0.0.1").andExpect(status().is(413));
        report(" ".repeat(CspReportController.MAX_REPORT_BODY_CHARS + 1), "10.0.0.1").andExpect(status().is(413));
        // The loop starts at 4 to count the four requests above, refused ones included; with these
        // 16 more, the first client has sent 20.
        for (int i = 4; i < 20; i++) {
            report(REPORT, "10.0.0.1").andExpect(status().isNoContent());
        }
        // The 21st request from the first client is expected to be throttled with 429, while the
        // second address is still accepted, so the count is kept per remote address.
        report(REPORT, "10.0.0.1").andExpect(status().isTooManyRequests());
        report(REPORT, "10.0.0.2").andExpect(status().isNoContent());
    }

    private ResultActions report(String body, String clientAddress) throws Exception {
        return mockMvc.perform(post("/csp-report").contentType("application/csp-report").content(body)
                .with(request -> {
                    request.setRemoteAddr(clientAddress);
                    return request;
                }));
    }
}
