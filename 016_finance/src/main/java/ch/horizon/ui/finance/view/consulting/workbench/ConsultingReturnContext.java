package ch.horizon.ui.finance.view.consulting.workbench;

import ch.horizon.ui.finance.view.consulting.workflow.ConsultingPlanningPhase;

import com.vaadin.flow.router.QueryParameters;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

/**
 * Canonical consulting return destination.
 *
 * @param caseId selected consulting case
 * @param phase workflow phase within the cockpit
 * @param projectionId optional selected projection
 */
public record ConsultingReturnContext(long caseId, ConsultingPlanningPhase phase, Long projectionId) {
  public ConsultingReturnContext(long caseId, ConsultingPlanningPhase phase) {
    this(caseId, phase, null);
  }

  /**
   * Rejects a zero or negative case id, a null phase, and a projection id that is present but not
   * positive. A null projection id means no projection is selected. Every instance built by parse
   * or forProjection therefore holds these rules.
   */
  public ConsultingReturnContext {
    if (caseId <= 0 || phase == null || projectionId != null && projectionId <= 0) {
      throw new IllegalArgumentException("Invalid consulting return context");
    }
  }

  /**
   * Converts the canonical context into URL query parameters.
   *
   * @return parameter set containing stable case and phase keys
   */
  public QueryParameters parameters() {
    // Insertion order fixes the key order to case, phase, projection, so the same context always
    // yields the same query string.
    var parameters = new LinkedHashMap<String, String>();
    parameters.put("case", Long.toString(caseId));
    parameters.put("phase", phase.key());
    if (projectionId != null) {
      parameters.put("projection", projectionId.toString());
    }
    return QueryParameters.simple(parameters);
  }

  /**
   * Converts the canonical context into a consulting route target.
   *
   * @return consulting route with encoded query parameters
   */
  public String location() {
    // For example, case 42 with projection 7 gives "consulting?case=42&phase=…&projection=7".
    return "consulting?" + parameters().getQueryString();
  }

  /**
   * Parses untrusted consulting query parameters into a canonical context.
   *
   * @param parameters route query parameters
   * @return parsed context when case and phase are present and valid
   */
  public static Optional<ConsultingReturnContext> parse(QueryParameters parameters) {
    var rawCaseIds = parameters.getParameters().getOrDefault("case", List.of());
    var rawPhases = parameters.getParameters().getOrDefault("phase", List.of());
    // Requires exactly one case and one phase value, so a repeated or missing key is rejected. The
    // pattern allows 1 to 19 digits with no leading zero, which rules out zero, signs and blanks
    // before parsing.
    if (rawCaseIds.size() != 1
        || rawPhases.size() != 1
        || !rawCaseIds.getFirst().matches("[1-9][0-9]{0,18}")) {
      return Optional.empty();
    }
    try {
      var caseId = Long.parseLong(rawCaseIds.getFirst());
      var rawProjectionIds = parameters.getParameters().getOrDefault("projection", List.of());
      // The projection key is optional, but it may appear at most once and must follow the same
      // digit rule.
      if (rawProjectionIds.size() > 1
          || !rawProjectionIds.isEmpty()
              && !rawProjectionIds.getFirst().matches("[1-9][0-9]{0,18}")) {
        return Optional.empty();
      }
      var projectionId = rawProjectionIds.isEmpty() ? null : Long.valueOf(rawProjectionIds.getFirst());
      // An unknown phase key gives an empty result, not an exception.
      return Arrays.stream(ConsultingPlanningPhase.values())
          .filter(phase -> phase.key().equals(rawPhases.getFirst()))
          .findFirst()
          .map(phase -> new ConsultingReturnContext(caseId, phase, projectionId));
    } catch (NumberFormatException exception) {
      // A 19-digit value can still exceed Long.MAX_VALUE (9223372036854775807). The parse then
      // fails, and the input is treated as invalid.
      return Optional.empty();
    }
  }

  /**
   * Derives a projection target context from the current consulting query and the projection's owner.
   *
   * @param parameters current route query parameters; the phase is only taken over when their case matches the owner
   * @param ownerCaseId case that owns the target projection
   * @return owner-bound target context, defaulting to calculation when the query belongs to another case
   */
  public static Optional<ConsultingReturnContext> forProjection(
      QueryParameters parameters, Long ownerCaseId) {
    return forProjection(parameters, ownerCaseId, null);
  }

  /**
   * Derives a projection target context with an explicit selected projection identity.
   *
   * @param parameters current route query parameters; the phase is only taken over when their case matches the owner
   * @param ownerCaseId case that owns the target projection
   * @param projectionId selected projection identity
   * @return owner-bound target context, defaulting to calculation when the query belongs to another case
   */
  public static Optional<ConsultingReturnContext> forProjection(
      QueryParameters parameters, Long ownerCaseId, Long projectionId) {
    // Returns empty here because the constructor would throw for these owner ids.
    if (ownerCaseId == null || ownerCaseId <= 0) {
      return Optional.empty();
    }
    // The phase is taken over only when the query parses and names the owner case. An unparseable
    // query, or one for another case, starts at CALCULATE. A non-positive projectionId still makes
    // the constructor throw.
    var sourcePhase = parse(parameters)
        .filter(context -> context.caseId() == ownerCaseId)
        .map(ConsultingReturnContext::phase)
        .orElse(ConsultingPlanningPhase.CALCULATE);
    return Optional.of(new ConsultingReturnContext(ownerCaseId, sourcePhase, projectionId));
  }
}
