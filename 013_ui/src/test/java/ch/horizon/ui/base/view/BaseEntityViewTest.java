/*
 * Builds a minimal entity stack inside the test: a Note entity, an empty search, a repository, a
 * service, a form and a routed view over them. The test adds, saves and deletes a note through the
 * view's buttons and confirm dialog. After each step it checks both the repository and the grid.
 * Config scans only this class's package and nested types for entities and repositories, so the
 * stack does not depend on anything else.
 */
package ch.horizon.ui.base.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.ui.base.form.BaseEntityForm;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.browserless.SpringBrowserlessTest;
import com.vaadin.browserless.ViewPackages;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.Route;

import jakarta.persistence.Entity;
import jakarta.validation.constraints.NotBlank;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.stereotype.Service;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * A small entity edited through a form in a base entity view, saved and deleted as a user does it.
 */
@SpringBootTest(classes = BaseEntityViewTest.Config.class)
@ViewPackages(classes = BaseEntityViewTest.class)
class BaseEntityViewTest extends SpringBrowserlessTest {

    @Autowired
    private NoteRepository repository;
    /**
     * AppIdentity is replaced by a Mockito mock, so the context needs no real bean of that type.
     */
    @MockitoBean
    private AppIdentity appIdentity;

    @Test
    void formSavesAndDeletesThroughTheView() {
        NoteView view = navigate(NoteView.class);

        // The add button prepares the form for a new note before the name is typed.
        test(view.getAddButton()).click();
        test(view.form.name).setValue("First note");
        test($(Button.class).withClassName("entity-form-action-save").single()).click();

        // getFirst holds only because no other note exists at this point. The grid shows the saved
        // note right after the save.
        assertEquals("First note", repository.findAll().getFirst().getName());
        assertEquals(1, test(view.getGrid()).size());

        Note saved = repository.findAll().getFirst();
        // Deletion needs the note open in the form, so the view is reached again with the note's
        // id.
        navigate(NoteView.class, saved.getId());
        test($(Button.class).withClassName("entity-form-action-delete").single()).click();
        // Delete asks for confirmation first; the dialog's confirm button carries out the removal.
        test($(Button.class).withClassName("confirm-dialog__confirm").single()).click();

        assertTrue(repository.findAll().isEmpty());
        assertEquals(0, test(view.getGrid()).size());
    }

    @EnableAutoConfiguration
    @EntityScan(basePackageClasses = BaseEntityViewTest.class)
    @EnableJpaRepositories(basePackageClasses = BaseEntityViewTest.class, considerNestedRepositories = true,
            repositoryBaseClass = BaseRepositoryJpaSpec.class)
    @Import({NavigationService.class, NoteService.class})
    static class Config {
    }

    @Entity
    public static class Note extends AbstractBaseEntity {
        /**
         * NotBlank rejects an empty or blank name wherever the entity is validated.
         */
        @NotBlank
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Returns the name as the note's label; it is null until a name is set.
         */
        @Override
        public String getLabel() {
            return name;
        }
    }

    /**
     * Adds no criteria; it exists because the service and the view need a search type.
     */
    public static class NoteSearch extends BaseSearch {
    }

    interface NoteRepository extends BaseRepository<Note> {
    }

    @Service
    static class NoteService extends BaseEntityService<Note, NoteSearch> {
        private final NoteRepository repository;

        NoteService(NoteRepository repository) {
            this.repository = repository;
        }

        @Override
        protected BaseRepository<Note> getBaseRepository() {
            return repository;
        }

        @Override
        protected BaseSpecifications<Note, NoteSearch> getBaseSpecifications() {
            // An anonymous subclass with no overrides, so searches use BaseSpecifications exactly
            // as it is.
            return new BaseSpecifications<>() {
            };
        }
    }

    static class NoteForm extends BaseEntityForm<Note> {
        final TextField name = new TextField();

        NoteForm() {
            super(Note.class);
            // initializeForm receives the name field, which is the only field this form edits.
            initializeForm(name);
        }
    }

    @Route("notes")
    public static class NoteView extends BaseEntityView<Note, Note, NoteSearch, NoteService> {
        final NoteForm form = new NoteForm();

        public NoteView(NoteService service, NavigationService navigationService) {
            super(Note.class, NoteSearch.class, service, navigationService);
            Grid<Note> grid = new Grid<>();
            // The grid has a single column keyed name; initializeView joins the grid with the
            // form.
            grid.addColumn(Note::getName).setKey("name");
            initializeView(grid, form);
        }

        @Override
        public String getI18nPrefix() {
            return "note.view.";
        }
    }
}
