/*
 * Runs a Swing launcher window that starts, stops, backs up and restores an embedded Spring Boot
 * web application and opens it in the browser. main checks that there are no arguments, locates
 * the bundle directory from a system property and hands off to launch. launch builds the launcher
 * on the event dispatch thread. show takes an exclusive lock file so that only one launcher owns
 * the store, then builds the panel with callbacks into this class. Work passed to submit runs on a
 * single worker thread, which calls back into the EDT through onUi for every dialog and status
 * change. The fields context, origin, failureKey and busy are shared between those two threads.
 */
package ch.horizon.app.desktop;

import ch.horizon.Application;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.IntConsumer;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.server.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.StandardEnvironment;

public final class DesktopLauncher {
    private final Path root;
    private final DesktopKeychain keys;
    private final SpringApplication application;
    private final String[] arguments;
    /**
     * Called with exit status 0 at the end of exit; the private constructor passes System::exit,
     * so that call ends the JVM.
     */
    private final IntConsumer terminate;
    private final JFrame window;
    private final DesktopText text = new DesktopText(Locale.getDefault());
    private DesktopLauncherPanel panel;
    /**
     * Written only inside onUi blocks; quit reads it to ignore quit requests while a submitted
     * operation is running.
     */
    private boolean busy;
    /**
     * Message key shown if the running operation throws. submit resets it before each operation,
     * and operations overwrite it as they go, so the error names the last stage reached.
     */
    private String failureKey = "actionFailed";
    /**
     * The single thread runs submitted operations strictly one after another, in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Non-null exactly while the web application is running; setStatus reports this to the panel
     * as the running flag.
     */
    private ConfigurableApplicationContext context;
    private URI origin;
    /**
     * Both are held open for the launcher's lifetime so the lock stays taken; exit releases them.
     */
    private FileChannel channel;
    private FileLock lock;

    private DesktopLauncher(
            SpringApplication application,
            Path root,
            DesktopKeychain keys,
            String[] arguments
    ) {
        this(application, root, keys, arguments, System::exit, new JFrame("Finavita"));
    }

    DesktopLauncher(
            SpringApplication application,
            Path root,
            DesktopKeychain keys,
            String[] arguments,
            IntConsumer terminate,
            JFrame window
    ) {
        this.application = application;
        this.root = root;
        this.keys = keys;
        // A copy, so later changes to the caller's array do not alter the arguments passed to
        // application.run.
        this.arguments = arguments.clone();
        this.terminate = terminate;
        this.window = window;
    }

    public static void main(String[] args) {
        Path bundle = null;
        try {
            if (args.length != 0) {
                throw new DesktopStorageException(
                        "Dieser Launcher akzeptiert keine Startargumente.");
            }
            // toRealPath requires the directory to exist and resolves links. A missing property
            // makes Path.of throw, and that lands in the catch below.
            bundle = Path.of(System.getProperty("finavita.desktop.bundle")).toRealPath();
            var configuration = DesktopPackageConfiguration.read(bundle);
            // Make the bundled keychain helper location available to the application.
            System.setProperty(
                    "finavita.desktop.keychain-helper",
                    bundle.resolve("finavita-keychain").toString());
            var application = new SpringApplication(Application.class);
            var environment = new StandardEnvironment();
            // With the OS environment and JVM system property sources removed, neither environment
            // variables nor -D properties can supply Spring configuration; only the application's
            // own sources and the passed arguments remain.
            environment.getPropertySources().remove(StandardEnvironment.SYSTEM_ENVIRONMENT_PROPERTY_SOURCE_NAME);
            environment.getPropertySources().remove(StandardEnvironment.SYSTEM_PROPERTIES_PROPERTY_SOURCE_NAME);
            application.setEnvironment(environment);
            launch(
                    application,
                    DesktopStore.defaultRoot(),
                    new MacOsDesktopKeychain(bundle.resolve("finavita-keychain")),
                    configuration.arguments(bundle));
        } catch (Exception ex) {
            // Every failure in main, including rejected arguments, produces the same generic
            // package error and exit status 1.
            onUi(() -> {
                javax.swing.JOptionPane.showMessageDialog(
                        null,
                        new DesktopText(Locale.getDefault()).get("packageError"),
                        "Finavita",
                        javax.swing.JOptionPane.ERROR_MESSAGE);
                return null;
            });
            System.exit(1);
        }
    }

    static void launch(
            SpringApplication application,
            Path root,
            DesktopKeychain keys,
            String[] arguments
    ) {
        // Swing objects must be created on the EDT. The look and feel is set before the window's
        // components are built so they pick it up, and onUi blocks main until this finishes.
        onUi(() -> {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            new DesktopLauncher(application, root, keys, arguments).show();
            return null;
        });
    }

    private void show() {
        try {
            var directory = root.getParent();
            // The owner-only permission applies only to directories created by this call, not to
            // ones that already exist.
            Files.createDirectories(
                    directory,
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
            if (Files.isSymbolicLink(directory)) {
                throw new DesktopStorageException("Ungültiges Anwendungsverzeichnis.");
            }
            // NOFOLLOW_LINKS makes opening fail if launcher.lock is a symbolic link, so the lock
            // cannot be redirected to another file.
            channel = FileChannel.open(
                    directory.resolve("launcher.lock"),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS);
            // tryLock does not wait. It returns null when another process holds the lock.
            lock = channel.tryLock();
            if (lock == null) {
                throw new DesktopStorageException(
                        "Finavita ist bereits geöffnet. Bitte das vorhandene Finavita-Fenster verwenden.");
            }
        } catch (Exception ex) {
            // Any exception in the block above, not only a held lock, ends here and shows the same
            // already-open warning. lock is still null here, so only the channel needs closing.
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (Exception ignored) {
                // Preserve the user-facing lifecycle error.
            }
            messageDialog(text.get("alreadyOpen"), "Finavita", JOptionPane.WARNING_MESSAGE);
            // The launcher gives up without a window. Shutting down the executor keeps its
            // non-daemon thread from holding the JVM open.
            worker.shutdown();
            window.dispose();
            return;
        }
        // Closing the window does nothing by itself, so every close request goes through the quit
        // confirmation.
        window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                quit();
            }
        });
        var integration = desktop();
        if (integration != null
                && integration.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            integration.setQuitHandler((event, response) -> {
                // The system quit request is always cancelled; quit decides whether to exit and
                // does so through exit, which releases the lock.
                response.cancelQuit();
                quit();
            });
        }
        panel = new DesktopLauncherPanel(
                text,
                this::submit,
                this::start,
                this::stop,
                this::backup,
                this::restore,
                this::confirmedExit,
                this::refreshPresentation);
        panel.diagnostics(diagnostics());
        window.setTitle(text.get("windowTitle"));
        window.setContentPane(new JScrollPane(panel));
        window.setMinimumSize(new Dimension(480, 560));
        window.getRootPane().setDefaultButton(panel.primary());
        window.pack();
        window.setLocationRelativeTo(null);
        window.setVisible(true);
        // The CURRENT entry marks an initialized store. If it exists, the application starts at
        // once on the worker; otherwise the panel shows the new-store state.
        if (Files.exists(root.resolve("CURRENT"), LinkOption.NOFOLLOW_LINKS)) {
            submit(this::start);
        } else {
            setStatus("newStore");
        }
    }

    private void refreshPresentation() {
        window.setTitle(text.get("windowTitle"));
        if (panel != null) {
            panel.diagnostics(diagnostics());
        }
    }

    /**
     * Marks the launcher busy on the EDT, blocking until that is done, and then queues the
     * operation. An exception in the operation is reported through the failureKey current at that
     * moment, and busy is cleared in every case.
     */
    private void submit(Runnable operation) {
        onUi(() -> {
            busy = true;
            if (panel != null) {
                panel.busy(true);
            }
            return null;
        });
        worker.submit(() -> {
            try {
                failureKey = "actionFailed";
                operation.run();
            } catch (Exception ex) {
                setStatus(failureKey);
                onUi(() -> {
                    messageDialog(text.get(failureKey), "Finavita", JOptionPane.ERROR_MESSAGE);
                    return null;
                });
            } finally {
                onUi(() -> {
                    busy = false;
                    if (panel != null) {
                        panel.busy(false);
                    }
                    return null;
                });
            }
        });
    }

    /**
     * If nothing is running, this first sets up an uninitialized store, then insists on the
     * recovery-code acknowledgement, then starts Spring. When the application is already running,
     * it only opens the browser again.
     */
    private void start() {
        failureKey = "startFailed";
        if (context == null) {
            if (!Files.exists(root.resolve("CURRENT"), LinkOption.NOFOLLOW_LINKS)) {
                if (!confirm(text.get("setupConfirm"), "setup")) {
                    return;
                }
                setStatus("codeSaving");
                // Returns null on cancel and also when the chosen file already exists, so an
                // existing file is never overwritten.
                var codeFile = choose(true, text.get("codeFileTitle"), text.get("codeFileName"));
                if (codeFile == null) {
                    setStatus("newStore");
                    return;
                }
                // The acknowledgement requirement is recorded before initialize writes the code
                // file.
                DesktopFirstRunAcknowledgement.requireCodeConfirmation(root);
                try (var store = maintenanceStore()) {
                    store.initialize(codeFile);
                }
            }
            // While this marker file exists next to the store, every start asks for the
            // acknowledgement. A refusal returns without starting, so the user is asked again on
            // the next start.
            if (Files.exists(
                    root.getParent().resolve("code-confirmation-required"),
                    LinkOption.NOFOLLOW_LINKS)) {
                setStatus("codePending");
                if (!recoverySaved()) {
                    setStatus("codePending");
                    return;
                }
                DesktopFirstRunAcknowledgement.confirmCode(root);
            }
            setStatus("starting");
            // SpringApplication runs headless by default, which would disable the Desktop and
            // Swing calls this launcher makes.
            application.setHeadless(false);
            try {
                context = application.run(arguments);
                var port = ((ServletWebServerApplicationContext) context)
                        .getWebServer()
                        .getPort();
                origin = URI.create("http://127.0.0.1:" + port + "/desktop?open");
            } catch (RuntimeException ex) {
                // Clearing the context lets a later start try again from scratch.
                context = null;
                setStatus("startFailed");
                throw ex;
            }
        }
        setStatus("running");
        try {
            // When desktop integration is unsupported, desktop() returns null and the resulting
            // exception is caught here too. The message gets origin as its argument.
            desktop().browse(origin);
        } catch (Exception ex) {
            message(text.get("browserFailed", origin));
        }
    }

    /**
     * Safe to call when nothing is running: it then only sets the stopped status. Closing the
     * context shuts down the embedded web server.
     */
    private void stop() {
        failureKey = "stopFailed";
        if (context != null) {
            setStatus("stopping");
            context.close();
            context = null;
            origin = null;
        }
        setStatus("stopped");
    }

    /**
     * Returns true when nothing runs or the user agreed to stop the application. A false result
     * makes backup and restore return without changing the status.
     */
    private boolean stopped() {
        if (context == null) {
            return true;
        }
        if (!confirm(text.get("stopConfirm"), "stopContinue")) {
            return false;
        }
        stop();
        return true;
    }

    private void backup() {
        if (!stopped()) {
            return;
        }
        failureKey = "backupFailed";
        // In save mode choose rejects an existing file, so this name is only a suggestion for a
        // new file.
        var target = choose(true, text.get("backupTitle"), "Finavita-Sicherung.zip");
        if (target == null) {
            setStatus("maintenanceCancelled");
            return;
        }
        try (var store = maintenanceStore()) {
            store.backup(target);
        }
        setStatus("backupDone");
        message(text.get("backupDone"));
    }

    private void restore() {
        if (!stopped()) {
            return;
        }
        failureKey = "restoreFailed";
        var archive = choose(false, text.get("restoreTitle"), null);
        // The confirmation is asked only after a file was chosen, because the || short-circuits on
        // a null archive.
        if (archive == null || !confirm(text.get("restoreConfirm"), "restoreAction")) {
            setStatus("maintenanceCancelled");
            return;
        }
        var code = recoveryCode();
        if (code == null) {
            setStatus("maintenanceCancelled");
            return;
        }
        try (var store = maintenanceStore()) {
            store.restore(archive, code);
        } finally {
            // Clears the recovery code from memory even when restore throws.
            Arrays.fill(code, '\0');
        }
        setStatus("restoreDone");
        message(text.get("restoreDone"));
    }

    /**
     * Runs entirely on the EDT. It returns null when the dialog is not approved, and in save mode
     * also when the target already exists, after a warning.
     */
    private Path choose(boolean save, String title, String name) {
        return onUi(() -> {
            var chooser = fileChooser();
            chooser.setDialogTitle(title);
            chooser.setLocale(text.locale());
            if (name != null) {
                chooser.setSelectedFile(new File(name));
            }
            var result = save ? chooser.showSaveDialog(window) : chooser.showOpenDialog(window);
            if (result != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            var selected = chooser.getSelectedFile().toPath();
            if (save && Files.exists(selected, LinkOption.NOFOLLOW_LINKS)) {
                messageDialog(text.get("fileExists"), "Finavita", JOptionPane.WARNING_MESSAGE);
                return null;
            }
            return selected;
        });
    }

    /**
     * Both the OK button and the ticked checkbox are required; closing the dialog counts as not
     * saved.
     */
    private boolean recoverySaved() {
        return onUi(() -> {
            var saved = new JCheckBox(text.get("codeAcknowledgement"));
            var result = confirmDialog(new Object[] {
                    text.get("codeSaved"),
                    text.get("codeSeparate"),
                    text.get("codeAccess"),
                    text.get("codeLoss"),
                    saved,
            }, text.get("codeContinue"));
            return result == JOptionPane.OK_OPTION && saved.isSelected();
        });
    }

    private char[] recoveryCode() {
        return onUi(() -> {
            // 36 columns. getPassword hands back a char array that restore clears after use, and
            // the field's own text is emptied in finally.
            var input = new JPasswordField(36);
            try {
                return confirmDialog(
                        new Object[] {text.get("codeInput"), input},
                        text.get("restoreAction")
                ) == JOptionPane.OK_OPTION ? input.getPassword() : null;
            } finally {
                input.setText("");
            }
        });
    }

    /**
     * Package-private factories that the package-private constructor's callers can override to
     * replace the store, file chooser and desktop integration.
     */
    DesktopStore maintenanceStore() {
        return new DesktopStore(root, keys);
    }

    JFileChooser fileChooser() {
        return new JFileChooser();
    }

    Desktop desktop() {
        // Null when the platform has no Desktop support; show checks for this, while start relies
        // on its catch.
        return Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
    }

    /**
     * Button 0 carries the title and counts as OK_OPTION (0), and button 1 is Cancel (1), which is
     * also preselected. Closing the dialog returns CLOSED_OPTION (-1), which callers treat like
     * Cancel.
     */
    int confirmDialog(Object content, String title) {
        return JOptionPane.showOptionDialog(
                window,
                content,
                title,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                new Object[] {title, text.get("cancel")},
                text.get("cancel"));
    }

    void messageDialog(Object content, String title, int type) {
        JOptionPane.showMessageDialog(window, content, title, type);
    }

    private void quit() {
        // A quit request while busy is dropped without a prompt. Once confirmed, exit is queued on
        // the worker behind any pending work.
        if (!busy && confirm(text.get("quitConfirm"), "quit")) {
            submit(this::exit);
        }
    }

    /**
     * Calls exit on the calling thread instead of going through submit.
     */
    private void confirmedExit() {
        if (confirm(text.get("quitConfirm"), "quit")) {
            exit();
        }
    }

    /**
     * stop must come before releasing the lock, so that no running application is left without the
     * lock. If releasing fails, the user is told and the launcher stays open with its worker
     * alive.
     */
    private void exit() {
        stop();
        try {
            lock.close();
            channel.close();
        } catch (Exception ex) {
            message(text.get("exitFailed"));
            return;
        }
        worker.shutdown();
        onUi(() -> {
            window.dispose();
            return null;
        });
        terminate.accept(0);
    }

    /**
     * getImplementationVersion comes from the jar manifest and is null when there is none; the
     * value is passed to the text as is.
     */
    private String diagnostics() {
        return text.get(
                "diagnostics",
                Application.class.getPackage().getImplementationVersion(),
                System.getProperty("os.arch"),
                Runtime.version());
    }

    /**
     * The panel gets the running flag, a flag for an uninitialized store (no CURRENT entry), and
     * the message key.
     */
    private void setStatus(String key) {
        onUi(() -> {
            if (panel != null) {
                panel.state(
                        context != null,
                        !Files.exists(root.resolve("CURRENT"), LinkOption.NOFOLLOW_LINKS),
                        key);
            }
            return null;
        });
    }

    private void message(String value) {
        onUi(() -> {
            messageDialog(value, "Finavita", JOptionPane.INFORMATION_MESSAGE);
            return null;
        });
    }

    private boolean confirm(String value, String action) {
        return onUi(() -> confirmDialog(value, text.get(action)) == JOptionPane.OK_OPTION);
    }

    /**
     * On the EDT the action runs directly; from any other thread invokeAndWait blocks until it has
     * run. Every exception, including one thrown by the action itself, is replaced by a
     * DesktopStorageException with a fixed message and no cause.
     */
    private static <T> T onUi(Callable<T> action) {
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                return action.call();
            }
            var task = new FutureTask<>(action);
            SwingUtilities.invokeAndWait(task);
            return task.get();
        } catch (Exception ex) {
            throw new DesktopStorageException(
                    "Der lokale Bedienungsdialog ist nicht verfügbar.");
        }
    }
}
