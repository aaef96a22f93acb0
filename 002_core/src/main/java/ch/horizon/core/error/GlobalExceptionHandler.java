/*
 * Maps exceptions thrown from Spring MVC handlers to problem-detail responses with a fixed German
 * title and detail, a type URI and a timestamp. Spring picks the most specific matching handler,
 * so IllegalArgumentException yields 400, the two access-denial exceptions yield 403, and
 * everything else falls through to the catch-all 500. Only the catch-all logs, emitting a
 * structured issue-candidate event with the exception attached. No handler copies the exception
 * message into the response.
 */
package ch.horizon.core.error;

import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;

import java.net.URI;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authorization.AuthorizationDeniedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class GlobalExceptionHandler extends ResponseEntityExceptionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * Base for the problem type URIs, set through horizon.error.base-url, with a built-in default
     * when the property is absent.
     */
    @Value("${horizon.error.base-url:https://errors.example}")
    private String errorBaseUrl;

    @ExceptionHandler(IllegalArgumentException.class)
    public ProblemDetail handleIllegalArgumentException(IllegalArgumentException ex) {
        ProblemDetail problem = ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST, "Die Anfrage enthält ungültige Parameter.");
        problem.setTitle("Ungültige Parameter");
        problem.setType(createErrorUri("bad-request"));
        problem.setProperty("timestamp", Instant.now());

        return problem;
    }

    /**
     * Catch unauthorized
     */
    @ExceptionHandler({AccessDeniedException.class, AuthorizationDeniedException.class})
    public ProblemDetail handleAccessDeniedException(Exception ex) {
        ProblemDetail problem = ProblemDetail.forStatusAndDetail(HttpStatus.FORBIDDEN, "Du hast keine Berechtigung für diese Aktion.");
        problem.setTitle("Zugriff verweigert");
        problem.setType(createErrorUri("forbidden"));
        problem.setProperty("timestamp", Instant.now());

        return problem;
    }

    /**
     * Catch all
     */
    @ExceptionHandler(Exception.class)
    public ProblemDetail handleGenericException(Exception ex) {
        // The throwable is passed to the log call so the log line can carry its details, while the
        // response body below reveals nothing of ex.
        StructuredLogEvent.issueCandidate(IssueCandidateEventCode.UNHANDLED_HTTP_EXCEPTION)
                .logError(LOG, "Unhandled HTTP exception", ex);

        ProblemDetail problem = ProblemDetail.forStatusAndDetail(HttpStatus.INTERNAL_SERVER_ERROR, "Ein unerwarteter Systemfehler ist aufgetreten.");
        problem.setTitle("Interner Serverfehler");
        problem.setType(createErrorUri("internal-server-error"));
        problem.setProperty("timestamp", Instant.now());

        return problem;
    }

    /**
     * Builds base + "/errors/" + code, e.g. forbidden gives <base>/errors/forbidden, the path
     * ErrorDocsController serves. A base that forms an invalid URI makes URI.create throw
     * IllegalArgumentException.
     */
    private URI createErrorUri(String errorCode) {
        return URI.create(errorBaseUrl + "/errors/" + errorCode);
    }
}
