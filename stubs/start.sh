#!/usr/bin/env bash
# Starts FenroVel on this machine:
#   bash stubs/start.sh main                    Application.kt's main(): the local API and the chat UI server
#   bash stubs/start.sh ide [PROJECT [FILE]]    the plugin in the stand-in IDE (commands on standard input)
# Builds when the sources changed, prepares the Node.js dist stand-in and the chat UI stand-in in $HOME,
# and runs with -Duser.home=$HOME (so HOME=/some/tmp runs against a temporary home).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
mode=${1:-}
case "$mode" in
  main) main=com.fenrovel.fenrovel.ApplicationKt ;;
  ide) main=com.intellij.idea.StandInIde ;;
  *) echo "usage: bash stubs/start.sh main | ide [PROJECT [FILE]]" >&2; exit 2 ;;
esac
shift
classpath=$root/target/classpath.txt
if [ ! -f "$classpath" ] || [ -n "$(find "$root/src/main" "$root/stubs" "$root/pom.xml" -newer "$classpath" -print -quit)" ]; then
  mvn -B -q -f "$root/pom.xml" -DskipTests compile dependency:build-classpath \
    -Dmdep.outputFile="$classpath" -Dmdep.includeScope=runtime
fi
bash "$root/stubs/node-dist.sh" "$root/target/node-dist"
mkdir -p "$HOME/.jetbrains-fenrovel/nodejs/standalone"
cp "$root/stubs/chat-ui/standalone/server.js" "$HOME/.jetbrains-fenrovel/nodejs/standalone/"
exec java -Duser.home="$HOME" -Dfenrovel.node.dist="file:$root/target/node-dist" -Djava.awt.headless=true \
  -cp "$root/target/classes:$(cat "$classpath")" "$main" "$@"
