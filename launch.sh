#!/bin/bash
# Starts the Eclipse IDE workbench with the package plug-in and the stand-ins bundle.
#   ./launch.sh        the IDE, for a person (workspace and server home kept under target/)
#   ./launch.sh test   the tests inside that IDE, in a fresh workspace; exits non-zero on failure
# Needs `mvn -B package` first (mvn -B verify runs the test mode itself).
set -e
cd "$(dirname "$0")"
T=$PWD/target MODE=${1:-ide}
CFG=$T/eclipse/$MODE/config
if [ "$MODE" = test ]; then
  WS=$T/eclipse/test/workspace HOME_DIR=$T/eclipse/test/server-home
  rm -rf "$WS" "$HOME_DIR"
else
  WS=$T/workspace HOME_DIR=$T/server-home
fi
mkdir -p "$CFG" "$HOME_DIR"

# Debian's SWT jar with a manifest that states its real version (see eclipse/swt-MANIFEST.MF)
SWT=$T/eclipse/swt.jar
if [ ! -f "$SWT" ]; then
  tmp=$(mktemp -d); mkdir "$tmp/META-INF"
  cp eclipse/swt-MANIFEST.MF "$tmp/META-INF/MANIFEST.MF"
  cp /usr/share/java/swt4.jar "$SWT"
  zip -q -d "$SWT" META-INF/MANIFEST.MF
  (cd "$tmp" && zip -q "$SWT" META-INF/MANIFEST.MF)
  rm -rf "$tmp"
fi

M=$T/maven-bundles
{
  sed -e "s|^MAVEN:|$M/|" -e "s|^REBUILT-SWT$|$SWT|" eclipse/bundles-ide.txt
  echo /usr/share/java/commons-lang3.jar
  for j in guava-30.1.1-jre failureaccess-1.0.1 org.eclipse.xtext.xbase.lib-2.29.0 \
           org.eclipse.xtend.lib-2.29.0 org.eclipse.xtend.lib.macro-2.29.0; do echo "$M/$j.jar"; done
  echo "$T/io.toro.coder.stubs-stubs.jar@4:start"
  echo "$T/io.toro.coder.package.ui.jar"
  if [ "$MODE" = test ]; then
    echo "$T/io.toro.coder.package.ui.tests-tests.jar"
  fi
} > "$CFG/../bundles.txt"
{
  printf 'osgi.bundles='
  sep=
  while read -r line; do
    path=${line%%@*}; spec=
    [ "$path" != "$line" ] && spec="@${line#*@}"
    printf '%sreference\\:file\\:%s%s' "$sep" "$path" "$spec"
    sep=$',\\\n  '
  done < "$CFG/../bundles.txt"
  printf '\nosgi.bundles.defaultStartLevel=4\n'
  echo 'osgi.framework=file\:/usr/lib/eclipse/plugins/org.eclipse.osgi_3.18.200.jar'
  echo 'eclipse.application=org.eclipse.ui.ide.workbench'
  echo 'osgi.configuration.cascaded=false'
} > "$CFG/config.ini"
# the plug-in registry cache survives -clean: keep only config.ini
find "$CFG" -mindepth 1 ! -name config.ini -exec rm -rf {} +

XVFB=
if [ -z "$DISPLAY" ]; then
  for d in $(seq 90 120); do [ -e /tmp/.X11-unix/X$d ] || break; done
  Xvfb :$d -screen 0 1280x1024x24 -nolisten tcp >/dev/null 2>&1 &
  XVFB=$!; export DISPLAY=:$d
  trap 'kill $XVFB 2>/dev/null' EXIT
  sleep 2
fi

JAVA=(java -Dio.toro.server.home="$HOME_DIR" -Dosgi.install.area=file:$T/eclipse/install/
  -Dosgi.framework=file:/usr/lib/eclipse/plugins/org.eclipse.osgi_3.18.200.jar
  -jar /usr/lib/eclipse/plugins/org.eclipse.equinox.launcher_1.6.400.jar
  -configuration "file:$CFG/" -data "$WS" -application org.eclipse.ui.ide.workbench -consoleLog -clean -nosplash)
export NO_AT_BRIDGE=1 GDK_BACKEND=x11
if [ "$MODE" = test ]; then
  timeout 1200 "${JAVA[@]}" 2>&1 | tee "$T/eclipse/test/output.log" || true
  # the runner's closing line, again after the workbench's own shutdown output
  result=$(grep -E '^[0-9]+ passed, [0-9]+ failed$' "$T/eclipse/test/output.log" | tail -n 1)
  echo "${result:-0 passed, 1 failed}"
  [[ "$result" =~ ^[1-9][0-9]*\ passed,\ 0\ failed$ ]]
else
  "${JAVA[@]}" "${@:2}"
fi
