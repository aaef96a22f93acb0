/*
 * Spring bean that returns RetirementAssumptions.defaults() on every call.
 */
package ch.horizon.finance.model.util;

import org.springframework.stereotype.Component;

@Component
public class RetirementAssumptionProvider {

    public RetirementAssumptions getRetirementAssumptions() {
        return RetirementAssumptions.defaults();
    }
}
