#!/usr/bin/env bash
# Starts the stand-in Paper server (stubs/paper) in ./run with the built plugin and the stand-ins
# for CraftEngine and CraftEngineRecipe, and hands it this terminal as its console.
# WITHOUT="CraftEngine" (or CraftEngineRecipe, or both) leaves those stand-ins out.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p run/plugins
cp target/WoodworkingSaw-*.jar run/plugins/
for stub in CraftEngine CraftEngineRecipe; do
    rm -f "run/plugins/$stub.jar"
    [[ " ${WITHOUT:-} " == *" $stub "* ]] || cp "stubs/${stub,,}/target/$stub.jar" run/plugins/
done
cd run
exec java -jar ../stubs/paper/target/paper-api-1.0.jar
