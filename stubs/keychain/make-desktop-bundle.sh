#!/bin/sh
# Makes a desktop bundle for running the launcher on this machine with the keychain stand-in
# (development and tests only), together with the signing keys of the matching local desktop
# authority. The key pair is generated on every run; no key is kept in the repository.
#   make-desktop-bundle.sh <new folder>
#   FINAVITA_ORIGIN  the online side the desktop signs in at (default http://127.0.0.1:8080)
#   FINAVITA_ISSUER  the issuer named in the grants, https, never fetched (default https://finavita.invalid)
# Gives <folder>/bundle (for -Dfinavita.desktop.bundle) and <folder>/authority (the private key and
# authority.properties, for the web application that issues the grants).
set -eu
[ "$#" -eq 1 ] || { echo "usage: $0 <new folder>" >&2; exit 64; }
origin=${FINAVITA_ORIGIN:-http://127.0.0.1:8080}
issuer=${FINAVITA_ISSUER:-https://finavita.invalid}
here=$(cd "$(dirname "$0")" && pwd)
umask 077
mkdir "$1"
target=$(cd "$1" && pwd)
bundle=$target/bundle authority=$target/authority
mkdir "$bundle" "$authority"

openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$authority/desktop-private.pem" 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in "$authority/desktop-private.pem" -outform DER -out "$authority/desktop-private.der"
openssl pkey -in "$authority/desktop-private.pem" -pubout -outform DER -out "$authority/desktop-public.der"
rm "$authority/desktop-private.pem"
cp "$authority/desktop-public.der" "$bundle/desktop-public.der"
cp "$here/finavita-keychain" "$bundle/finavita-keychain"
chmod 700 "$bundle/finavita-keychain"

printf 'origin=%s\nissuer=%s\n' "$origin" "$issuer" > "$bundle/desktop-trust.properties"

cat > "$authority/authority.properties" <<EOF
finavita.desktop.authority.enabled=true
finavita.desktop.authority.issuer=$issuer
finavita.desktop.authority.public-key=$authority/desktop-public.der
finavita.desktop.authority.private-key=$authority/desktop-private.der
EOF

# The only Spring configuration of the desktop application: the launcher reads no
# application.properties, so this holds the settings the application needs as well.
cat > "$bundle/desktop-runtime.properties" <<'EOF'
# The desktop persistence contract (DesktopConfiguration)
spring.jpa.hibernate.ddl-auto=validate
spring.sql.init.mode=never
spring.flyway.enabled=false
spring.h2.console.enabled=false
horizon.seed.enabled=false
horizon.seed.mode=none
server.forward-headers-strategy=none

spring.application.name=finavita
horizon.app.name=finavita
horizon.mail.base-url=http://127.0.0.1
horizon.mail.provider=console
spring.messages.basename=i18n/messages
spring.messages.fallback-to-system-locale=false
horizon.security.csp.mode=compat
horizon.security.csp.report-only=false
horizon.security.csp.directives=default-src 'self'; script-src 'self' 'unsafe-inline' 'unsafe-eval'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self' data:; connect-src 'self' ws: wss:; frame-ancestors 'none'; base-uri 'self'; form-action 'self'; report-uri /csp-report
horizon.pwa.name=Finavita
horizon.pwa.short-name=Finavita
horizon.pwa.theme-color=#08110b
horizon.pwa.background-color=#08110b
vaadin.allowed-packages=ch.horizon,com.github.appreciated
# Cookies ignore the port: with the authority on 127.0.0.1 too, one session cookie name would
# make each server drop the other's session in the middle of the sign-in.
server.servlet.session.cookie.name=FINAVITA_DESKTOP_SESSION
EOF

echo "bundle:    $bundle"
echo "authority: $authority"
