#!/usr/bin/env bash
# Starts the host: Equinox with the Eclipse runtime, EMF, the stand-ins bundle and the plug-in.
# The plug-in's start is refused by the licence check (logged, code 9); the host keeps running.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests package
host="$PWD/bundle/target/host"
mkdir -p "$host"
bundles=""
launcher=""
for jar in $(tr ':' ' ' < bundle/target/host.classpath) "$PWD/bundle/target/com.ibm.xtools.emf.core-1.0.0.jar"; do
  name=$(unzip -p "$jar" META-INF/MANIFEST.MF | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
  case "$name" in
    "") continue ;;
    org.eclipse.osgi) launcher="$jar"; continue ;;
    org.apache.felix.scr|org.eclipse.core.runtime|com.ibm.xtools.emf.core) start="@start" ;;
    *) start="" ;;
  esac
  bundles="$bundles${bundles:+,}reference\\:file\\:$jar$start"
done
cat > "$host/config.ini" <<INI
osgi.bundles=$bundles
osgi.instance.area=$host/workspace
eclipse.ignoreApp=true
osgi.noShutdown=true
INI
exec java -jar "$launcher" -configuration "$host" -consoleLog -clean
