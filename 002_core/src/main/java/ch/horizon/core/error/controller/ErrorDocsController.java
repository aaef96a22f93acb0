/*
 * Serves a documentation page for each problem type code issued by GlobalExceptionHandler, handing
 * only the code and message keys to the error-docs template.
 */
package ch.horizon.core.error.controller;

import java.util.Set;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/errors")
public class ErrorDocsController {

    // Wir definieren, welche Fehlertypen unsere Software wirft
    private static final Set<String> SUPPORTED_ERRORS = Set.of("bad-request", "forbidden", "internal-server-error");

    @GetMapping("/{errorCode}")
    public String showErrorDocs(@PathVariable String errorCode, Model model) {
        // Any code outside the set, including arbitrary path input, redirects to the root instead
        // of reaching the template.
        if (!SUPPORTED_ERRORS.contains(errorCode)) {
            return "redirect:/";
        }

        // Wir schicken nur den Code und die Message-Keys an das Template weiter.
        model.addAttribute("errorCode", errorCode);
        // Keys follow error.<code>.title and error.<code>.description, e.g. forbidden gives
        // error.forbidden.title; the template resolves the text.
        model.addAttribute("titleKey", "error." + errorCode + ".title");
        model.addAttribute("descriptionKey", "error." + errorCode + ".description");

        return "error-docs";
    }
}
