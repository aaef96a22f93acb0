/*
 * Builds every consulting cockpit dialog handler from one Bindings record. bindings only packs its
 * arguments. handlers feeds method references from the cockpit service (loading and persistence),
 * the view callbacks (text and labels) and the dialog completion (save completion and
 * active-projection checks) into each dialog support's factory, then returns the nine handlers in
 * a Handlers record. The one link between handlers is that the scenario handler receives the
 * baseline handler's openBaselineDialog, so the baseline handler must exist first.
 */
package ch.horizon.ui.finance.view.consulting.dialogs;

import ch.horizon.ui.finance.service.consulting.ConsultingCockpitService;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingViewCallbackSupport;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingCockpitInteractionSupport;

/**
 * Static-only; the private constructor prevents instances.
 */
public final class ConsultingCockpitDialogHandlerSupport {
    private ConsultingCockpitDialogHandlerSupport() {
    }

    /**
     * Stores the arguments as given, with no checks.
     */
    public static Bindings bindings(ConsultingCockpitService cockpitService,
                                    ConsultingDialogChromeSupport.Chrome dialogChrome,
                                    ConsultingViewCallbackSupport.Bindings viewCallbacks,
                                    ConsultingDialogLifecycleSupport.Completion dialogCompletion,
                                    Runnable clearFilters,
                                    Runnable refreshCases,
                                    ConsultingCockpitInteractionSupport.Bindings interactions) {
        return new Bindings(
                cockpitService,
                dialogChrome,
                viewCallbacks,
                dialogCompletion,
                clearFilters,
                refreshCases,
                interactions
        );
    }

    /**
     * Java evaluates the receiver of each bound method reference here, so the service, callbacks
     * and completion present in bindings at this call are captured. Each call builds a fresh,
     * independent set of handlers.
     */
    public static Handlers handlers(Bindings bindings) {
        // The delete-success Runnable combines refreshCases with the view's showSuccess. The case
        // handler runs it only after deleteEmptyCase returns without the blocked-deletion
        // exception.
        ConsultingCaseDialogSupport.Handler caseDialogHandler = ConsultingCaseDialogSupport.handler(
                bindings.dialogChrome(),
                bindings.viewCallbacks()::text,
                bindings.cockpitService()::createCase,
                bindings.cockpitService()::updateCase,
                bindings.cockpitService()::deleteEmptyCase,
                bindings.clearFilters(),
                bindings.dialogCompletion()::completeDialogSave,
                ConsultingDialogLifecycleSupport.deleteSuccess(
                        bindings.refreshCases(),
                        bindings.viewCallbacks()::showSuccess
                ),
                bindings.viewCallbacks()::showDeleteBlockedError
        );
        // requireActiveProjection serves as the predicate that gates the proposal dialog. When it
        // returns false, openCreateProposalDialog returns without creating a dialog.
        ConsultingCaseDialogSupport.ProposalHandler proposalDialogHandler = ConsultingCaseDialogSupport.proposalHandler(
                bindings.dialogChrome(),
                bindings.viewCallbacks()::text,
                bindings.viewCallbacks()::defaultProposalName,
                bindings.cockpitService()::createProposalProjection,
                bindings.dialogCompletion()::completeDialogSave,
                bindings.dialogCompletion()::requireActiveProjection
        );
        // Both the baseline and proposal handlers take the same requireActiveProjection check. The
        // baseline handler also loads scenarios and the editable projection through the service.
        ConsultingBaselineDialogSupport.Handler baselineDialogHandler = ConsultingBaselineDialogSupport.handler(
                bindings.dialogChrome(),
                bindings.cockpitService()::loadScenarios,
                bindings.cockpitService()::loadProjectionForEditing,
                bindings.viewCallbacks()::text,
                bindings.viewCallbacks()::projectionTypeLabel,
                bindings.viewCallbacks()::currencyLabel,
                bindings.viewCallbacks()::withdrawalStrategyLabel,
                bindings.cockpitService()::updateProjectionBasics,
                bindings.cockpitService()::createBaselineProjection,
                bindings.dialogCompletion()::completeDialogSave,
                bindings.dialogCompletion()::requireActiveProjection
        );
        // The link handler is given only completeDialogSave, unlike the persona, portfolio and
        // real-estate handlers, which also take completeCaseUpdate.
        ConsultingLinkDialogSupport.Handler linkDialogHandler = ConsultingLinkDialogSupport.handler(
                bindings.dialogChrome(),
                bindings.cockpitService()::loadPersonas,
                bindings.cockpitService()::loadPortfolios,
                bindings.cockpitService()::loadRealEstates,
                bindings.viewCallbacks()::portfolioLabel,
                bindings.viewCallbacks()::text,
                bindings.cockpitService()::addPersonaToProjection,
                bindings.cockpitService()::addPortfolioToProjection,
                bindings.cockpitService()::addRealEstateToProjection,
                bindings.dialogCompletion()::completeDialogSave
        );
        // Persona, portfolio and real-estate handlers receive both completeDialogSave and
        // completeCaseUpdate, alongside their update, create or remove service calls.
        ConsultingPersonaDialogSupport.Handler personaDialogHandler = ConsultingPersonaDialogSupport.handler(
                bindings.dialogChrome(),
                bindings.viewCallbacks()::text,
                bindings.viewCallbacks()::genderLabel,
                bindings.viewCallbacks()::civilStatusLabel,
                bindings.viewCallbacks()::retirementModeLabel,
                bindings.viewCallbacks()::cantonLabel,
                bindings.cockpitService()::updatePersona,
                bindings.cockpitService()::createPersonaAndAddToProjection,
                bindings.cockpitService()::removePersonaFromProjection,
                bindings.dialogCompletion()::completeDialogSave,
                bindings.dialogCompletion()::completeCaseUpdate
        );
        ConsultingPortfolioDialogSupport.Handler portfolioDialogHandler = ConsultingPortfolioDialogSupport.handler(
                bindings.dialogChrome(),
                bindings.viewCallbacks()::text,
                bindings.cockpitService()::updateProjectionPortfolio,
                bindings.cockpitService()::removePortfolioFromProjection,
                bindings.cockpitService()::setPrimaryCashMember,
                bindings.dialogCompletion()::completeDialogSave,
                bindings.dialogCompletion()::completeCaseUpdate
        );
        // The real-estate and cashflow handlers use the static projectionPortfolioLabel from
        // ConsultingPortfolioDialogSupport rather than a view callback for portfolio labels.
        ConsultingRealEstateDialogSupport.Handler realEstateDialogHandler = ConsultingRealEstateDialogSupport.handler(
                bindings.dialogChrome(),
                bindings.viewCallbacks()::text,
                bindings.viewCallbacks()::currencyLabel,
                ConsultingPortfolioDialogSupport::projectionPortfolioLabel,
                bindings.cockpitService()::updateProjectionRealEstate,
                bindings.cockpitService()::createRealEstateAndAddToProjection,
                bindings.cockpitService()::removeRealEstateFromProjection,
                bindings.dialogCompletion()::completeDialogSave,
                bindings.dialogCompletion()::completeCaseUpdate
        );
        // This is the only handler here given completeOptionalDialogSave in place of
        // completeDialogSave. It receives save and delete calls for employment income, recurring
        // streams and financial goals.
        ConsultingCashflowDialogSupport.Handler cashflowDialogHandler = ConsultingCashflowDialogSupport.handler(
                bindings.dialogChrome(),
                bindings.viewCallbacks()::text,
                bindings.viewCallbacks()::currencyLabel,
                ConsultingPortfolioDialogSupport::projectionPortfolioLabel,
                bindings.viewCallbacks()::recurringStreamTypeLabel,
                bindings.viewCallbacks()::streamCategoryLabel,
                bindings.viewCallbacks()::financialGoalTypeLabel,
                bindings.viewCallbacks()::financialGoalPriorityLabel,
                bindings.cockpitService()::saveEmploymentIncome,
                bindings.cockpitService()::saveRecurringStream,
                bindings.cockpitService()::saveFinancialGoal,
                bindings.cockpitService()::deleteEmploymentIncome,
                bindings.cockpitService()::deleteRecurringStream,
                bindings.cockpitService()::deleteFinancialGoal,
                bindings.dialogCompletion()::completeOptionalDialogSave,
                bindings.dialogCompletion()::completeCaseUpdate
        );
        // Receives scrollToStep from the interactions' scrollNavigator and a reference bound to
        // the baselineDialogHandler instance built above. Moving this before the baseline
        // handler's creation would not compile.
        ConsultingScenarioDialogSupport.Handler scenarioDialogHandler = ConsultingScenarioDialogSupport.handler(
                bindings.dialogChrome(),
                bindings.cockpitService()::loadProjectionForEditing,
                bindings.cockpitService()::loadScenarioAssetParameters,
                bindings.viewCallbacks()::text,
                bindings.viewCallbacks()::scenarioCategoryLabel,
                bindings.viewCallbacks()::currencyLabel,
                bindings.viewCallbacks()::assetClassLabel,
                bindings.cockpitService()::updateScenarioAssumptions,
                bindings.dialogCompletion()::completeDialogSave,
                bindings.interactions().scrollNavigator()::scrollToStep,
                baselineDialogHandler::openBaselineDialog
        );
        // The component order must match the Handlers record declaration, since records are built
        // positionally.
        return new Handlers(
                caseDialogHandler,
                proposalDialogHandler,
                baselineDialogHandler,
                linkDialogHandler,
                personaDialogHandler,
                portfolioDialogHandler,
                realEstateDialogHandler,
                cashflowDialogHandler,
                scenarioDialogHandler
        );
    }

    /**
     * Groups every dependency that handlers reads from.
     */
    public record Bindings(
            ConsultingCockpitService cockpitService,
            ConsultingDialogChromeSupport.Chrome dialogChrome,
            ConsultingViewCallbackSupport.Bindings viewCallbacks,
            ConsultingDialogLifecycleSupport.Completion dialogCompletion,
            Runnable clearFilters,
            Runnable refreshCases,
            ConsultingCockpitInteractionSupport.Bindings interactions
    ) {
    }

    /**
     * One field per dialog handler, in the order handlers builds them.
     */
    public record Handlers(
            ConsultingCaseDialogSupport.Handler caseDialogHandler,
            ConsultingCaseDialogSupport.ProposalHandler proposalDialogHandler,
            ConsultingBaselineDialogSupport.Handler baselineDialogHandler,
            ConsultingLinkDialogSupport.Handler linkDialogHandler,
            ConsultingPersonaDialogSupport.Handler personaDialogHandler,
            ConsultingPortfolioDialogSupport.Handler portfolioDialogHandler,
            ConsultingRealEstateDialogSupport.Handler realEstateDialogHandler,
            ConsultingCashflowDialogSupport.Handler cashflowDialogHandler,
            ConsultingScenarioDialogSupport.Handler scenarioDialogHandler
    ) {
    }
}
