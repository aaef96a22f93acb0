/*
 * Reads desktop-trust.properties from a bundle directory, validates its origin and issuer URIs and
 * the required bundle files, and builds the command-line arguments for the desktop runtime. read
 * is the only place that validates these values, so arguments should only be used on a record that
 * read returned.
 */
package ch.horizon.app.desktop;

import ch.horizon.app.desktop.authority.DesktopSigningKeys;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

record DesktopPackageConfiguration(URI origin, URI issuer) {
	static DesktopPackageConfiguration read(Path bundle) throws Exception {
		var properties = new Properties();
		try (var input = Files.newInputStream(bundle.resolve("desktop-trust.properties"))) { properties.load(input); }
		// The file must contain exactly the keys origin and issuer; any extra or missing key
		// rejects the bundle.
		if (!properties.stringPropertyNames().equals(Set.of("origin", "issuer"))) throw new DesktopGrantException();
		var origin = URI.create(properties.getProperty("origin"));
		var issuer = URI.create(properties.getProperty("issuer"));
		validate(origin, true);
		validate(issuer, false);
		// The bundled public key must have a modulus of at least 2048 bits.
		if (DesktopSigningKeys.publicKey(bundle.resolve("desktop-public.der")).getModulus().bitLength() < 2048) throw new DesktopGrantException();
		if (!Files.isExecutable(bundle.resolve("finavita-keychain")) || !Files.isRegularFile(bundle.resolve("desktop-runtime.properties"))) throw new DesktopGrantException();
		return new DesktopPackageConfiguration(origin, issuer);
	}

	private static void validate(URI uri, boolean origin) {
		var loopback = "http".equals(uri.getScheme()) && "127.0.0.1".equals(uri.getHost());
		if (!("https".equals(uri.getScheme()) || loopback) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
				|| origin && !Set.of("", "/").contains(uri.getPath())) throw new DesktopGrantException();
	}

	/**
	 * Points Spring at the bundled runtime properties as a file URI, activates the desktop
	 * profile, and sets the identity properties that DesktopRuntimeConfiguration injects.
	 */
	String[] arguments(Path bundle) {
		return new String[] { "--spring.config.location=" + bundle.resolve("desktop-runtime.properties").toUri(), "--spring.profiles.active=desktop",
				"--finavita.desktop.identity.enabled=true", "--finavita.desktop.identity.origin=" + origin, "--finavita.desktop.identity.issuer=" + issuer,
				"--finavita.desktop.identity.public-key=" + bundle.resolve("desktop-public.der") };
	}
}
