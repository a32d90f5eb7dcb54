#!/usr/bin/env bash
# Builds the plug-in and starts Realfire under Equinox from the Maven-resolved bundles:
#   1. mvn package: compiles, copies the Eclipse bundles to target/eclipse/plugins and the
#      plug-in's libraries to target/eclipse/lib (maven-dependency-plugin in pom.xml);
#   2. launcher/EquinoxLayout.java, which the build runs: assembles the plug-in com.raldefen.realfire.core as a directory bundle,
#      wraps the two Maven jars that are not usable bundles, writes target/eclipse/configuration/config.ini;
#   3. starts the licence-server stand-in (stubs/licenseserver, refuses every request) and the Salesforce
#      stand-in (stubs/salesforce) on localhost;
#   4. runs the application com.raldefen.realfire.Application under Equinox (launcher/EquinoxMain.java)
#      with its workspace in run-ws/, under xvfb-run when there is no DISPLAY, pointing
#      realfire.licenseServerBaseUrl, realfire.webBaseUrl and realfire.checkIpUrl at the stand-in.
# Usage: launcher/run.sh [more Equinox/application arguments, e.g. -clearPersistedState]
# Environment: REALFIRE_WS (workspace folder, default run-ws), REALFIRE_LICENSE_PORT (default 9010),
#              REALFIRE_SALESFORCE_PORT (default 8765),
#              REALFIRE_JAVA_OPTS (more JVM options, e.g. -Dname=value),
#              REALFIRE_SKIP_BUILD=1 (reuse target/ as the last build left it).
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
WS=${REALFIRE_WS:-run-ws}
case "$WS" in /*) ;; *) WS="$ROOT/$WS" ;; esac
PORT=${REALFIRE_LICENSE_PORT:-9010}
SF_PORT=${REALFIRE_SALESFORCE_PORT:-8765}

if [ "${REALFIRE_SKIP_BUILD:-0}" != 1 ]; then
  rm -rf target/eclipse
  mvn -q -B -DskipTests package
fi


# The licence-server stand-in; stopped when this script ends.
LOG=target/eclipse/licenseserver.log
java stubs/licenseserver/LicenseServerStandIn.java "$PORT" > "$LOG" 2>&1 &
STANDIN=$!
trap 'kill $STANDIN 2>/dev/null || true' EXIT
for _ in $(seq 1 60); do
  if grep -q listening "$LOG"; then break; fi
  if ! kill -0 $STANDIN 2>/dev/null; then echo "licence-server stand-in did not start:" >&2; cat "$LOG" >&2; exit 1; fi
  sleep 0.5
done
echo "licence-server stand-in on http://localhost:$PORT (log: $LOG)"

# The Salesforce stand-in (stubs/salesforce, built with the tests); connections log in to it through
# realfire.salesforceLoginUrl, e.g. as admin@standin.test / standin-pass1.
SF_LOG=target/eclipse/salesforce.log
java -cp "target/test-classes:target/eclipse/lib/*" sfstandin.SalesforceStandIn "$SF_PORT" stubs/salesforce/org.json > "$SF_LOG" 2>&1 &
SF=$!
trap 'kill $STANDIN $SF 2>/dev/null || true' EXIT
for _ in $(seq 1 60); do
  if grep -q listening "$SF_LOG"; then break; fi
  if ! kill -0 $SF 2>/dev/null; then echo "Salesforce stand-in did not start:" >&2; cat "$SF_LOG" >&2; exit 1; fi
  sleep 0.5
done
echo "Salesforce stand-in on http://localhost:$SF_PORT (log: $SF_LOG)"

# The dataloader the app would download, here the build's stand-in (stubs/dataloader), where the app looks for it.
mkdir -p "$WS/rfcommon/cache/dataloader" && cp target/dataloader/*.jar "$WS/rfcommon/cache/dataloader/"

OSGI_JAR=$(ls target/eclipse/plugins/org.eclipse.osgi-*.jar)
# shellcheck disable=SC2206
CMD=(java ${REALFIRE_JAVA_OPTS:-}
  -Drealfire.licenseServerBaseUrl="http://localhost:$PORT"
  -Drealfire.webBaseUrl="http://localhost:$PORT"
  -Drealfire.checkIpUrl="http://localhost:$PORT/"
  -Drealfire.salesforceLoginUrl="http://localhost:$SF_PORT"
  -cp "$OSGI_JAR" launcher/EquinoxMain.java
  -configuration "$ROOT/target/eclipse/configuration"
  -data "$WS"
  -application com.raldefen.realfire.Application
  -consoleLog -clean "$@")
if [ -z "${DISPLAY:-}" ]; then
  CMD=(xvfb-run -a -s "-screen 0 1280x1024x24" "${CMD[@]}")
fi
echo "workspace: $WS"
# Exit code 23 is the workbench asking for a restart.
while :; do
  rc=0
  "${CMD[@]}" || rc=$?
  [ "$rc" = 23 ] || break
  echo "restarting (exit code 23)"
done
exit "$rc"
