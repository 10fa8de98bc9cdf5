#!/usr/bin/env bash
# Assembles the Eclipse workbench that hosts the suite's IDE plug-ins and starts it under Xvfb.
#   ide/workbench.sh [workspace]            start the workbench on a workspace (default target/ide/workspace)
#   ide/workbench.sh --scenario build       run the scenario application instead (ide/scenario): checks
#                                           the suite's bundles, builds a COBOL project with the stand-in
#                                           compiler, writes target/ide/scenario-result.txt and a screenshot
#   ide/workbench.sh --scenario debug       the debug scenario: builds a COBOL program, sets COBOL line
#                                           breakpoints, debugs it through the COBOL launch type
#   ide/workbench.sh --scenario editor      the editor scenario: COBOL editor behind the licence check,
#                                           project decorator, preference pages, new JCL wizard, Generate DDL
#   ide/workbench.sh --scenario deploy      the deploy scenario: deploy settings editor, ETP archive export,
#                                           cloud deploy to the stand-in of stubs/cloud (its proxy and trust
#                                           settings in WORKBENCH_VMARGS, extra JVM options of the workbench)
# The workbench jars come from Maven Central (ide/pom.xml); the suite's bundle jars are put together
# from the root build's classes (CLASSES, default target/classes) and NNN_*/src/main/bundle/<name>/.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
WB=${WB:-$ROOT/target/ide}
CLASSES=${CLASSES:-$ROOT/target/classes}
SCENARIO=
if [ "${1:-}" = "--scenario" ]; then SCENARIO=$2; shift 2; fi
WS=${1:-$WB/workspace}

if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1280x1024x24" "$0" ${SCENARIO:+--scenario "$SCENARIO"} "$WS"
fi

# 1. the workbench's jars, the four plain jars of them wrapped as bundles
if [ ! -f "$WB/plugins/.done" ]; then
  mvn -B -q -f "$ROOT/ide/pom.xml" dependency:copy-dependencies -DoutputDirectory="$WB/plugins" \
      -Dmdep.excludeArtifactIds=org.eclipse.jdt.launching.macosx,animal-sniffer-annotations
  rm -f "$WB"/plugins/org.eclipse.jdt.launching.macosx-*.jar "$WB"/plugins/animal-sniffer-annotations-*.jar
  wrap() { # wrap <symbolic name> <version> <jar>...
    local bsn=$1 ver=$2; shift 2
    local d; d=$(mktemp -d)
    for j in "$@"; do (cd "$d" && unzip -o -q "$WB/plugins/$j" -x 'META-INF/*'); rm "$WB/plugins/$j"; done
    local pkgs; pkgs=$(cd "$d" && find . -name '*.class' -printf '%h\n' | sort -u | sed 's|^\./||; s|/|.|g' | sed "s/\$/;version=\"$ver\"/" | paste -sd, -)
    printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: %s\nDynamicImport-Package: *\n' \
      "$bsn" "$ver" "$pkgs" | awk '{l=$0; print substr(l,1,70); l=substr(l,71); while (length(l)) {print " " substr(l,1,69); l=substr(l,70)}}' > "$d.mf"
    (cd "$d" && jar cfm "$WB/plugins/$bsn-$ver.jar" "$d.mf" .)
    rm -rf "$d" "$d.mf"
  }
  (cd "$WB/plugins" && wrap org.apache.batik.css 1.19.0 batik-*.jar xmlgraphics-commons-*.jar \
    && wrap org.w3c.css.sac 1.3.0 xml-apis-ext-*.jar \
    && wrap org.commonmark 0.24.0 commonmark-0.24.0.jar \
    && wrap org.commonmark-gfm-tables 0.24.0 commonmark-ext-gfm-tables-*.jar)
  touch "$WB/plugins/.done"
fi

# 2. the suite's bundle jars: manifest, plugin.xml, icons and the classes of the exported packages
rm -rf "$WB/bundles" && mkdir -p "$WB/bundles"
if [ -n "$SCENARIO" ]; then
  rm -rf "$WB/scenario-classes"
  javac -nowarn -d "$WB/scenario-classes" -cp "$CLASSES:$(ls "$WB"/plugins/*.jar | paste -sd:)" $(find "$ROOT/ide/scenario/src" -name '*.java')
fi
for b in "$ROOT"/[0-9][0-9][0-9]_*/src/main/bundle/*/ ${SCENARIO:+"$ROOT/ide/scenario/bundle/"}; do
  bsn=$(sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p' "$b/META-INF/MANIFEST.MF")
  d="$WB/stage/$bsn"; rm -rf "$d"; mkdir -p "$d"
  (cd "$b" && find . -type f ! -path './META-INF/MANIFEST.MF' -exec cp --parents {} "$d" \;)
  for p in $(awk '/^Export-Package:/{f=1;sub(/^Export-Package:/,"")} f&&/^[A-Z]/&&!/^Export-Package/{f=0} f' "$b/META-INF/MANIFEST.MF" | tr -d ' ,'); do
    src="$CLASSES/${p//.//}"
    [ "$bsn" = com.welbenex.ecd.scenario ] && src="$WB/scenario-classes/${p//.//}"
    [ -d "$src" ] || continue
    mkdir -p "$d/${p//.//}" && find "$src" -maxdepth 1 -type f -exec cp {} "$d/${p//.//}/" \;
  done
  jar cfm "$WB/bundles/$bsn.jar" "$b/META-INF/MANIFEST.MF" -C "$d" .
  # a bundle that reads its own files from its folder (Eclipse-BundleShape: dir) is installed unpacked
  if grep -q '^Eclipse-BundleShape: *dir' "$b/META-INF/MANIFEST.MF"; then
    mkdir -p "$WB/bundles/$bsn" && (cd "$WB/bundles/$bsn" && unzip -q "../$bsn.jar") && rm "$WB/bundles/$bsn.jar"
  fi
done

# 3. config.ini: every jar a bundle, the start levels the workbench needs
mkdir -p "$WB/configuration"
{
  printf 'osgi.bundles='
  for j in "$WB"/plugins/*.jar "$WB"/bundles/*; do
    case "$(basename "$j")" in
      org.apache.felix.scr-*) printf 'reference:file:%s@2:start,' "$j" ;;
      org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) printf 'reference:file:%s@2:start,' "$j" ;;
      org.eclipse.core.runtime-*) printf 'reference:file:%s@start,' "$j" ;;
      org.eclipse.osgi-*) ;;
      *) printf 'reference:file:%s,' "$j" ;;
    esac
  done | sed 's/,$//'
  printf '\nosgi.bundles.defaultStartLevel=4\neclipse.product=org.eclipse.platform.ide\n'
  printf 'eclipse.application=%s\n' "${SCENARIO:+com.welbenex.ecd.scenario.$SCENARIO}"
  printf 'eclipse.pluginCustomization=%s\n' "$WB/plugin_customization.ini"
} > "$WB/configuration/config.ini"
sed -i 's/^eclipse.application=$/eclipse.application=org.eclipse.ui.ide.workbench/' "$WB/configuration/config.ini"
# the COBOL compiler the builder runs: the stand-in of stubs/ unless COBOL_COMMAND names one
printf 'com.welbenex.ecd.core/cobol_command=%s\n' "${COBOL_COMMAND:-$ROOT/stubs/ecobol}" > "$WB/plugin_customization.ini"

rm -f "$WB/scenario-result.txt"
java ${WORKBENCH_VMARGS:-} -Dscenario.out="$WB" -Dscenario.classes="$CLASSES" -Dosgi.install.area="file:$WB/" -Dosgi.framework="file:$(ls "$WB"/plugins/org.eclipse.osgi-*.jar)" \
  -jar "$(ls "$WB"/plugins/org.eclipse.equinox.launcher-*.jar)" -configuration "$WB/configuration" -data "$WS" -consoleLog -nosplash -clean
if [ -n "$SCENARIO" ]; then
  cat "$WB/scenario-result.txt"
  grep -qx 'RESULT OK' "$WB/scenario-result.txt"
fi
